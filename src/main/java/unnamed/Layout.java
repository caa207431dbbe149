package unnamed;

// Measures and places the children of a container.
public interface Layout {

    void measure(Element parent, int width, Size size);

    void layout(Element parent);
}
