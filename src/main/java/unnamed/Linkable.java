package unnamed;

// An entry of a doubly linked NodeList that can be ordered against another entry.
public interface Linkable {

    Linkable getNext();

    Linkable getPrevious();

    void setNext(Linkable next);

    void setPrevious(Linkable previous);

    // Negative, zero or positive as this entry goes before, with or after the other, by kind.
    int compare(Linkable other, int kind);
}
