/*
 * A menu item that owns a lazily created MenuPopup and forwards lookups, focus state, exit and
 * release to it. select opens a detached popup at this item's bottom-right corner. close climbs
 * through parent popups to the top menu, which hides its own popup.
 */
package unnamed;

import ISIMUI.core.UIManager;

public class Menu extends MenuItem {

    protected MenuPopup popup;

    public Menu() {
        this("menu");
    }


    public Menu(String type) {
        super(type);
    }


    public final Element getChildByType(final String type) {
        // Asking for a menupopup child creates the popup on the first request, so later calls
        // return the same instance.
        if ("menupopup".equals(type)) {
            if (popup == null) {
                popup = new MenuPopup(this);
            }
            return popup;
        }
        return super.getChildByType(type);
    }

    /**
     * Each enclosing MenuPopup adds one, so a menu sitting directly in another menu's popup has
     * depth 1.
     */
    private int getDepth() {
        // detect whether we are top/sub menu
        if (parent instanceof MenuPopup) {
            Menu parentMenu = ((MenuPopup)parent).getMenu();
            return parentMenu.getDepth() + 1;
        }
        return 0;
    }

    // Delegate to the popup.
    public final Element findChild(final String id) {
        Element temp;
        // Try the default first.
        if ( (temp = super.findChild(id)) == null && popup != null) {
            temp = popup.findChild(id);
        }
        return temp;
    }

    public final void setState(FocusGroup group, boolean focused) {
        super.setState(group, focused);
        if (popup != null) {
            popup.setState(group, focused);
        }
    }


    public void openPopup() {
        positionPopup(getX() + getWidth(),
                getY() + getHeight());
    }

    // Runs the popup at the given position.
    public final void positionPopup(final int x, final int y) {

        // Only a top-level menu clears the desktop's menupopup layers first; a submenu skips this,
        // leaving its ancestors' popups alone.
        if (getDepth() == 0) {
            showMenuPopup();
        }

        if (popup != null) {
            popup.position(getFocusGroup(), x, y);
        }
    }

    // Closes the associated menu-popup.
    public final void hidePopup() {
        if (popup != null) {
            popup.hide();
        }
    }

    // Closes the menu, taking care of submenus.
    public void close() {

        // Recursion reaches the top menu, whose close hides its own popup; a submenu's popup is
        // not hidden on this path.
        if (parent != null && parent instanceof MenuPopup) {
            ((MenuPopup)parent).getMenu().close();
        } else {  // top menu, hide the popup
            hidePopup();
        }
    }


    protected static void showMenuPopup() {
        UIManager.getInstance().getDesktop().hideLayers("menupopup");
    }


    public final void onExit() {
        super.onExit();
        hidePopup();
        if (popup != null) {
            popup.onExit();
        }
    }

    public final void release() {
        super.release();
        if (popup != null) {
            popup.release();
            popup = null;
        }
    }

    public boolean select() {
        if (popup != null) {
            // open popup only if it is not visible
            if (popup.parent == null) {
                openPopup();
            }
            return true;
        }
        return super.select();
    }
}
