package unnamed;

// Virtual element nested in the screen responsible for obtaining internal properties.
final class ScreenValueProxy extends Element {

    /* GLOBALS */

    private final PopupBox screen;


    /* CTORS */

    ScreenValueProxy(PopupBox screen) {
        this.screen = screen;
    }


    /* CONCRETE */

    protected final Object getValue(final String key, boolean inherit) {
        // Values are read from the owning screen.
        return screen.getValue(key, inherit);
    }
}
