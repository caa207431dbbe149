package unnamed;

// An element that shows content of its own, such as text.
public abstract class ElementBase extends Element {

    public ElementBase(String type) {
        super(type);
    }
}
