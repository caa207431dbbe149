/*
 * A bar element for a PopupBox whose background depends on the screen's barsOnTop flag, with the
 * default layout and a fixed type name.
 */
package unnamed;

final class BottomBar
        extends Element {

    /* GLOBALS */

    private Background cachedBackground;
    private final PopupBox screen;

    /* CTORS */

    BottomBar(PopupBox screen, String type) {
        super(type);
        this.screen = screen;
    }


    /* GETTERS */

    public final String getTypeName() {
        return "screenbottombar";
    }

    public final Layout getLayoutManager() {
        return Layouts.DEFAULT;
    }

    public final ColorScheme getBackground() {

        if (screen.barsOnTop) {

            // The Background is built on first use and then reused on later calls; when bars are
            // not on top, the empty scheme is returned instead.
            if (cachedBackground == null) {
                cachedBackground = new Background(Alignment.END,
                                                  FixedPoint.ONE,
                                                  -1);
            }
            return cachedBackground;
        }
        return ColorSchemes.EMPTY;
    }
}
