package unnamed;

/**
 * Places the layers of the desktop: screens over the whole display, popup boxes centred at the
 * height they need, menu popups where they were opened. Any other container gives its children
 * its whole area.
 */
final class ScreenLayout implements Layout {

    static final ScreenLayout INSTANCE = new ScreenLayout();

    public final void measure(Element parent, int width, Size size) {
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                Size childSize = child.measure(width);
                size.width = Math.max(size.width, childSize.width);
                size.height = Math.max(size.height, childSize.height);
            }
        }
    }

    public final void layout(Element parent) {
        int width = parent.getWidth();
        int height = parent.getHeight();
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (child instanceof PopupBox) {
                int popupWidth = width - width / 8;
                int popupHeight = Math.min(height, child.measure(popupWidth).height);
                child.setBounds((width - popupWidth) / 2, (height - popupHeight) / 2, popupWidth, popupHeight);
            } else if (child instanceof MenuPopup) {
                ((MenuPopup) child).place(width, height);
            } else {
                child.setBounds(0, 0, width, height);
            }
        }
    }
}
