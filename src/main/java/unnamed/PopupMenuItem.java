package unnamed;

// A soft-key item of a popup box: it closes the popup, then runs its action if it has one.
final class PopupMenuItem extends MenuItem {

    private final PopupBox popup;
    final boolean first;

    PopupMenuItem(PopupBox popup, String type, boolean first) {
        super(type);
        this.popup = popup;
        this.first = first;
        focusable = false;
    }

    final Element getLogicalParent() {
        return parent != null ? parent : popup;
    }

    public final boolean select() {
        popup.hide();
        boolean selected = super.select();
        popup.destroy();
        return selected;
    }
}
