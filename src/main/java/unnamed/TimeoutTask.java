/*
 * Hides its PopupBox once more than the popup's timeout in milliseconds has passed since
 * construction, checked on each call, then returns true.
 */
package unnamed;

// A task that triggers the dismissal of a PopupBox.
final class TimeoutTask
        extends Task {

    private long startTime;
    private final PopupBox owner;

    TimeoutTask(PopupBox owner) {
        this.owner = owner;
        startTime = System.currentTimeMillis();
    }

    public final boolean check() {
        if (System.currentTimeMillis() - startTime >
                PopupBox.getTimeout(owner)) {
            owner.hide();
            return true;
        }
        return false;
    }
}
