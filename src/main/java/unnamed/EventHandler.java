package unnamed;

// Work handed to the UI thread.
public interface EventHandler {

    boolean onEvent();
}
