/*
 * Stacks a container's visible children: measure sums their heights at the full width, and layout
 * pins the top bar to the top, stacks the bottom bars upward from the bottom edge, and gives the
 * band left between them to the content.
 */
package unnamed;

// A screen's or popup's layout: the top bar above, the soft-key bar below, the content between.
final class ContentLayout implements Layout {

    static final ContentLayout INSTANCE = new ContentLayout();

    public final void measure(Element parent, int width, Size size) {
        size.width = width;
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                // The Size comes zeroed from Element.measure, so the heights add up from 0.
                size.height += child.measure(width).height;
            }
        }
    }

    public final void layout(Element parent) {
        int width = parent.getWidth();
        int top = 0;
        int bottom = parent.getHeight();
        Element content = null;
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.isVisible()) {
                continue;
            }
            if ("screentopbar".equals(child.getType())) {
                int height = child.measure(width).height;
                child.setBounds(0, 0, width, height);
                top = height;
            } else if (child instanceof ScreenBottomBar || child instanceof BottomBar) {
                int height = child.measure(width).height;
                // Several bottom bars stack upward: bars of 20 and 30 on a height of 200 sit at
                // 180 and 150.
                bottom -= height;
                child.setBounds(0, bottom, width, height);
            } else {
                // Only the last other visible child keeps the content slot.
                content = child;
            }
        }
        if (content != null) {
            content.setBounds(0, top, width, Math.max(0, bottom - top));
        }
    }
}
