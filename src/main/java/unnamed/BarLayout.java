/*
 * Measures and places the children of a bar: the bar takes the full width offered and the height
 * of its tallest visible child plus insets.
 */
package unnamed;

/**
 * Lays a bar's children in a row: the second soft-key menu at the right end, everything else from
 * the left, all as high as the highest.
 */
final class BarLayout implements Layout {

    static final BarLayout INSTANCE = new BarLayout();

    public final void measure(Element parent, int width, Size size) {
        Insets insets = parent.getInsets();
        int height = 0;
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                height = Math.max(height, child.measure(width).height);
            }
        }
        size.width = width;
        size.height = height + insets.top + insets.bottom;
    }

    public final void layout(Element parent) {
        Insets insets = parent.getInsets();
        int left = insets.left;
        int right = parent.getWidth() - insets.right;
        int height = parent.getHeight() - insets.top - insets.bottom;
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.isVisible()) {
                continue;
            }
            // Each child gets its measured width, capped by the room left between the two ends, so
            // once the bar is full, later children get width 0.
            int width = Math.min(child.measure(right - left).width, Math.max(0, right - left));
            if (child instanceof ScreenMenu && !((ScreenMenu) child).first) {
                // Right-end menus are placed from the right inward, so a second one sits to the
                // left of the first.
                right -= width;
                child.setBounds(right, insets.top, width, height);
            } else {
                child.setBounds(left, insets.top, width, height);
                left += width;
            }
        }
    }
}
