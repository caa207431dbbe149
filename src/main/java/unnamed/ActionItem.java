package unnamed;

/**
 * A focusable item that runs its action when selected. Its children (the label) lie in a row. An
 * item inside a choice field is one of its options and picks itself instead.
 */
public class ActionItem extends ContainerBase {

    private String action;

    public ActionItem(String type) {
        super(type);
    }

    public boolean isFocusable() {
        return focusable;
    }

    public Layout getLayoutManager() {
        return Layouts.ROW;
    }

    public boolean setAttribute(String name, String value) {
        if ("action".equals(name)) {
            setAction(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public boolean select() {
        if (parent instanceof ChoiceField) {
            return ((ChoiceField) parent).choose(this);
        }
        if (action != null) {
            Script.executeScript(action, this);
        }
        return true;
    }
}
