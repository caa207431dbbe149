package unnamed;

// A measured size; layouts chain the sizes of a container's children through next.
public final class Size {

    public int width;
    public int height;
    public Size next;
    public final Element element;

    public Size(int width, int height, Element element) {
        this.width = width;
        this.height = height;
        this.element = element;
    }
}
