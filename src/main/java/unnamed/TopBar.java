/*
 * An element for a PopupBox that uses the default layout and draws no background when bars are on
 * top, otherwise the default color scheme.
 */
package unnamed;

final class TopBar
        extends Element {

    private final PopupBox screen;

    TopBar(PopupBox screen) {
        this.screen = screen;
    }


    public final Layout getLayoutManager() {
        return Layouts.DEFAULT;
    }

    public final ColorScheme getBackground() {
        if (screen.barsOnTop) {
            return Background.NONE;
        } else {
            return ColorSchemes.DEFAULT;
        }
    }
}
