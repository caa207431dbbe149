package unnamed;

/**
 * The list of items a menu opens over the screen. Up and down move between the items, fire runs
 * one, a soft key or left closes the popup.
 */
public final class MenuPopup extends Element {

    private final Menu menu;
    private final FocusGroup focusLoop;
    private int anchorX, anchorY;

    MenuPopup(Menu menu) {
        super("menupopup");
        this.menu = menu;
        focusLoop = new FocusGroup(this, true);
    }

    public final Menu getMenu() {
        return menu;
    }

    final Element getLogicalParent() {
        return menu;
    }

    public final FocusGroup getFocusLoop() {
        return focusLoop;
    }

    public final ColorScheme getBackground() {
        ColorScheme background = super.getBackground();
        return background.color == -1 ? ColorSchemes.LIGHT : background;
    }

    // Opens the popup with its corner at x, y of the menu's parent.
    final void position(FocusGroup group, int x, int y) {
        Element origin = menu.parent;
        anchorX = x + (origin != null ? origin.getAbsoluteX() : 0);
        anchorY = y + (origin != null ? origin.getAbsoluteY() : 0);
        show();
        focusLoop.reset();
        requestLayout();
    }

    // Keeps the popup inside the display: to the left of the corner and above the menu if needed.
    final void place(int displayWidth, int displayHeight) {
        Size size = measure(displayWidth);
        int width = Math.min(size.width, displayWidth);
        int height = Math.min(size.height, displayHeight);
        int left = Math.max(0, Math.min(anchorX, displayWidth - width));
        int top = anchorY;
        if (top + height > displayHeight) {
            top = Math.max(0, anchorY - menu.getHeight() - height);
        }
        setBounds(left, top, width, height);
    }

    protected final void onLayout() {
        if (focusLoop.getFocused() == null) {
            focusLoop.reset();
        }
    }
}
