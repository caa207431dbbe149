package unnamed;

/**
 * The content area of a screen: its children one under the other. When they are taller than the
 * area, it scrolls so that the focused element stays in view.
 */
final class ScreenStyle extends Element {

    private final Screen screen;

    ScreenStyle(Screen screen) {
        super("screencontent");
        this.screen = screen;
    }

    public final Layout getLayoutManager() {
        return Layouts.DEFAULT;
    }

    private int contentHeight() {
        int bottom = 0;
        for (Element child = getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                bottom = Math.max(bottom, child.getY() + child.getHeight());
            }
        }
        return bottom;
    }

    protected final void onLayout() {
        scrollBy(0);
        Element focused = screen.getFocusLoop().getFocused();
        if (focused != null) {
            scrollIntoView(focused);
        }
    }

    final void scrollIntoView(Element element) {
        int top = 0;
        Element e = element;
        while (e != null && e != this) {
            top += e.getY();
            e = e.parent;
        }
        if (e == null) {
            return;
        }
        int bottom = top + element.getHeight();
        if (bottom > scrollY + getHeight()) {
            scrollY = bottom - getHeight();
        }
        if (top < scrollY) {
            scrollY = top;
        }
    }

    // Moves the view by step pixels, kept within the content.
    final void scrollBy(int step) {
        scrollY = Math.max(0, Math.min(scrollY + step, contentHeight() - getHeight()));
    }
}
