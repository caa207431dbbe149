package unnamed;

public class MenuItem
        extends ActionItem {
    public MenuItem() {
        this("menuitem");
    }

    public MenuItem(String type) {
        super(type);
    }


    public boolean select() {

        // Invoke the action, then close the enclosing menu tree
        Element parent = this.parent;
        super.select();
        if (parent != null && parent instanceof MenuPopup) {
            ((MenuPopup)parent).getMenu().close();
        }
        return true;
    }
}
