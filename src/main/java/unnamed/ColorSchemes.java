/*
 * Shared background fills; EMPTY holds -1, so ColorScheme.paint draws nothing for it.
 */
package unnamed;

// The backgrounds of the bars.
final class ColorSchemes {

    static final ColorScheme EMPTY = new ColorScheme(-1);
    static final ColorScheme LIGHT = new ColorScheme(0xdde4ee);
    static final ColorScheme DARK = new ColorScheme(0x1f4e8c);
    static final ColorScheme DEFAULT = new ColorScheme(0xffffff);
}
