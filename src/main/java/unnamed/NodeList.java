/*
 * A doubly linked list whose entries hold their own next and previous links, while the list tracks
 * head, tail and count. append overwrites an entry's links, so an entry can sit in only one list
 * at a time. remove and sort rely on those links staying consistent with head and tail.
 */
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
        // This is a linear scan that compares by identity, not by equals.
        for (Linkable l = head; l != null; l = l.getNext()) {
            if (l == item) {
                return true;
            }
        }
        return false;
    }

    public final void append(Linkable item) {
        // Clearing next ensures the tail never points at a stale entry.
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
        // The membership check stops an entry from another list from rewiring this list's head or
        // tail.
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
        // Detached links let the entry be appended again cleanly.
        item.setNext(null);
        item.setPrevious(null);
        count--;
        return true;
    }

    // Orders the entries by compare of the given kind; equal entries keep their order.
    public final void sort(int kind) {
        Linkable[] items = new Linkable[count];
        int n = 0;
        for (Linkable l = head; l != null; l = l.getNext()) {
            items[n++] = l;
        }
        for (int i = 1; i < n; i++) {
            Linkable item = items[i];
            int j = i;
            // An insertion sort. Because it shifts only on a strictly positive compare, equal
            // entries never pass each other.
            while (j > 0 && items[j - 1].compare(item, kind) > 0) {
                items[j] = items[j - 1];
                j--;
            }
            items[j] = item;
        }
        // The list is rebuilt through append, which resets every link and recounts the entries.
        head = null;
        tail = null;
        count = 0;
        for (int i = 0; i < n; i++) {
            append(items[i]);
        }
    }
}
