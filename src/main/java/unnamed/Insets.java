package unnamed;

// Space kept free inside an element's edges, in pixels.
public final class Insets {

    public final int top, left, bottom, right;

    public Insets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
