package unnamed;

// Runs handlers on the UI thread, after the events already queued there.
public final class UiQueue {

    public static final UiQueue instance = new UiQueue();

    public final void invokeLater(final EventHandler handler) {
        ISIMUI.core.UIManager.runSerially(new Runnable() {
            public void run() {
                handler.onEvent();
            }
        });
    }
}
