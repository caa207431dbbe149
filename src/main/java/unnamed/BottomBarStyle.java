package unnamed;

// The background of bars placed at the bottom.
final class BottomBarStyle {

    static final ColorScheme background = ColorSchemes.LIGHT;
}
