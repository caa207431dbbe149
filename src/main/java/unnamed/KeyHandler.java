package unnamed;

// Focus group that lets the popup's soft keys trigger its menu items.
final class KeyHandler extends FocusGroup {

    private final PopupBox popup;

    // Constructor.
    KeyHandler(PopupBox popup, Element parent, boolean wrap) {
        super(parent, false);
        this.popup = popup;
    }


    // Dispatch any event handlers.
    public final boolean handleKey(final byte event, final int key) {

        // Events the focus group handled are not looked at again here.
        if (!super.handleKey(event, key)) {
            switch(event) {
                case 10:
                case 12: {
                    // Only keys 32 and 64 look up a soft-key item. A missing item is ignored.
                    if (key == 32 || key == 64) {
                        MenuItem actionItem;
                        // Do not process key if softkey label not found
                        if ((actionItem = popup.getSoftKeyItem(key)) != null) {
                            actionItem.select();
                        }
                    }
                    return true;
                }
            }
        }
        // Always reports the key as consumed.
        return true;
    }

}
