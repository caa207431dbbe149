package unnamed;

// An element that holds other elements.
public class ContainerBase extends Element {

    public ContainerBase(String type) {
        super(type);
    }
}
