package unnamed;

// The background of bars placed on top.
final class TopBarStyle {

    static final ColorScheme background = ColorSchemes.DARK;
}
