package unnamed;

// Receives the actions that the screens run: onMessage(name, arguments).
public interface DesktopListener {

    boolean onMessage(Object sender, Object[] params);
}
