package unnamed;

// A container that decides how the focus enters the elements under it.
public final class FocusPolicy extends Element {

    public FocusPolicy() {
        super("focuspolicy");
    }

    final boolean allowsFocus(Element element, boolean moving) {
        return element.isActive() && element.isVisible();
    }

    // The policy's own container is never a focus target; the elements under it are.
    final boolean isFocusTarget(Element element) {
        return element == this;
    }

    final boolean isContainer(Element element) {
        return element.getFirstChild() != null;
    }
}
