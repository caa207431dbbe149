/*
 * Key handling first runs the inherited focus and navigation logic, then falls back to
 * handleAction for soft-key menu selection.
 */
package unnamed;

final class LinkedFocusGroup extends FocusGroup {

    LinkedFocusGroup(Screen bar, Element container, boolean cyclic) {
	super(container, false);
    }

    public final boolean handleKey(byte event, int key) {
	if (!super.handleKey(event, key)) {
	    return handleAction(event, key);
	}
	return true;
    }

}
