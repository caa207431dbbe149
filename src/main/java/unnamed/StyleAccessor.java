/*
 * Exposes a bar screen's style as an Element: layout, margin, border, padding, align and gap are
 * read from the screen's attributes on each call, and the background is chosen by bar position.
 */
package unnamed;

final class StyleAccessor extends Element {

    private final Screen source;

    StyleAccessor(Screen bar) {
        source = bar;
    }



    public final Layout getLayout() {
        return (Layout)source.getAttribute("layout", false);
    }


    /**
     * Uses the top-bar background when barsOnTop is set and the bottom-bar one otherwise, rather
     * than a screen attribute.
     */
    public final ColorScheme getBackground() {
        return (source.barsOnTop) ? TopBarStyle.background : BottomBarStyle.background;
    }


    public final Insets getMargin() {
        return (Insets)source.getAttribute("margin", false);
    }


    public final Insets getBorder() {
        return (Insets)source.getAttribute("border", false);
    }


    public final Insets getPadding() {
        return (Insets)source.getAttribute("padding", false);
    }

	public final Alignment getAlign() {
		return (Alignment)source.getAttribute("align", false);
	}

	public final Gap getGap() {
		return (Gap)source.getAttribute("gap", false);
	}
	
	
    
}
