package unnamed;

// A filter over the entries of a list: matches gives 1 for an entry to keep, 0 otherwise.
public interface ItemKey {

    int matches(Object item);
}
