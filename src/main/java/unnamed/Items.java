/*
 * Walks a NodeList from its head and yields only the entries the filter keeps. The cursor always
 * rests on the next kept entry, so hasNext is just a null check. reset starts the walk again from
 * the list's current head.
 */
package unnamed;

// A pass over the records of a list that a filter keeps.
public final class Items {

    private final NodeList nodes;
    private final ItemKey filter;
    private Linkable cursor;

    Items(NodeList nodes, ItemKey filter) {
        this.nodes = nodes;
        this.filter = filter;
        reset();
    }

    public final void reset() {
        cursor = skip(nodes.first());
    }

    public final boolean hasNext() {
        return cursor != null;
    }

    public final Linkable next() {
        Linkable item = cursor;
        if (item != null) {
            // Move past the returned entry first, then skip forward to the next kept one.
            cursor = skip(item.getNext());
        }
        return item;
    }

    public final NodeList getNodes() {
        return nodes;
    }

    private Linkable skip(Linkable item) {
        // A null filter keeps every entry.
        while (item != null && filter != null && filter.matches(item) == 0) {
            item = item.getNext();
        }
        return item;
    }
}
