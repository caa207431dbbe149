package unnamed;

// Focus group that lets the popup's soft keys trigger its menu items.
final class KeyHandler extends FocusGroup {

    private final PopupBox owner2;

    // Constructor.
    KeyHandler(PopupBox owner, Element parent, boolean wrap) {
        super(parent, false);
        this.owner2 = owner;
    }


    // Dispatch any event handlers.
    public final boolean handleKey(final byte state, final int button) {

        // Events the focus group handled are not looked at again here.
        if (!super.handleKey(state, button)) {
            switch(state) {
                case 10:
                case 12: {
                    // Only buttons 32 and 64 look up a soft-key item. A missing item is ignored.
                    if (button == 32 || button == 64) {
                        MenuItem actionItem;
                        // Do not process key if softkey label not found
                        if ((actionItem = owner2.getSoftKeyItem(button)) != null) {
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
