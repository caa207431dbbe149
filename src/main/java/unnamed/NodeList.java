package unnamed;

// A doubly linked list of entries that carry their own links.
public class NodeList {

    private Linkable head;
    private Linkable tail;
    private int count;

    public final Linkable first() {
        return head;
    }

    public final int size() {
        return count;
    }

    public final boolean contains(Linkable item) {
        for (Linkable l = head; l != null; l = l.getNext()) {
            if (l == item) {
                return true;
            }
        }
        return false;
    }

    public final void append(Linkable item) {
        item.setNext(null);
        item.setPrevious(tail);
        if (tail == null) {
            head = item;
        } else {
            tail.setNext(item);
        }
        tail = item;
        count++;
    }

    public final boolean remove(Linkable item) {
        if (!contains(item)) {
            return false;
        }
        Linkable previous = item.getPrevious();
        Linkable next = item.getNext();
        if (previous == null) {
            head = next;
        } else {
            previous.setNext(next);
        }
        if (next == null) {
            tail = previous;
        } else {
            next.setPrevious(previous);
        }
        item.setNext(null);
        item.setPrevious(null);
        count--;
        return true;
    }

    // Orders the entries by compare of the given kind; equal entries keep their order.
    public final void sort(int kind) {
        Linkable unsorted = head;
        head = null;
        tail = null;
        count = 0;
        while (unsorted != null) {
            Linkable item = unsorted;
            unsorted = unsorted.getNext();
            Linkable after = tail;
            while (after != null && after.compare(item, kind) > 0) {
                after = after.getPrevious();
            }
            Linkable before = after == null ? head : after.getNext();
            item.setPrevious(after);
            item.setNext(before);
            if (after == null) {
                head = item;
            } else {
                after.setNext(item);
            }
            if (before == null) {
                tail = item;
            } else {
                before.setPrevious(item);
            }
            count++;
        }
    }
}
