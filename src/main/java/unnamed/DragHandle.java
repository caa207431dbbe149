/*
 * Keeps the owning Desktop's canvas under the drag point and uses that canvas as its own
 * background. Adding a child attaches this handle to the desktop root, and removing one hides it;
 * append itself adds nothing.
 */
package unnamed;

// An element that follows drag positions and moves the desktop's canvas.
final class DragHandle
        extends Element {

    /* GLOBALS */

    private Element pendingChild;
    private final Desktop owner;

    /* CTORS */

    // Constructor.
    private DragHandle(Desktop owner, byte key) {
        this.owner = owner;
    }

    DragHandle(Desktop owner) {
        this(owner, (byte) 0);
    }


    /* CONCRETE */

    public final ColorScheme getBackground() {
        return Desktop.getCanvas(owner);
    }


    public final Element append(Element child) {
        return this;
    }


    public final boolean dragTo(byte type, int x, int y) {

        // Subtracting half the width and height centres the canvas on the point: at x=100 with
        // width 40, canvas.x becomes 80.
        Desktop.getCanvas(owner).x = x - getWidth() / 2;
        Desktop.getCanvas(owner).y = y - getHeight() / 2;

        requestRedraw();

        return true;
    }


    protected final void onAdded(Element child) {
        Desktop.getRoot(owner).append(this);
    }

    protected final void onRemoved(Element child) {
        pendingChild = null;
        hide();
    }
}
