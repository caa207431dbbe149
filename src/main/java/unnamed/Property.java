package unnamed;

// A list-valued property of a Node: the records it holds, in order.
public final class Property extends NodeList {

    // The number of records.
    public final int getInt() {
        return size();
    }

    final void retain(Node value) {
        if (!contains(value)) {
            append(value);
        }
    }

    final void release(Node value) {
        remove(value);
    }

    // Re-sorts the records by the given kind of compare.
    final void reset(int kind) {
        sort(kind);
    }

    // The records that the filter keeps, or all of them without one.
    final Items evaluate(ItemKey filter) {
        return new Items(this, filter);
    }
}
