package unnamed;

public final class ScreenBottomBar extends Element
{

    private final boolean softKeyLayout;
    private AlignedScheme bottomBarLayout;
    private final Screen owner;

    public ScreenBottomBar(Screen container, String style, boolean layoutFlag)
    {
        super(style);
        owner = container;
        softKeyLayout = layoutFlag;
    }

    @Override
    public final Layout getLayoutManager()
    {
        return BarLayout.INSTANCE;
    }

    @Override
    public final ColorScheme getLayoutData()
    {
        // With bars on top, the bar gets aligned layout data, start for the soft-key bar and end
        // for the other, built once and cached. Otherwise it gets LIGHT or DARK.
        if (owner.barsOnTop)
        {
            if (bottomBarLayout == null)
            {
                bottomBarLayout = new AlignedScheme(softKeyLayout ? Alignment.START : Alignment.END, FixedPoint.ONE, -1);
            }
            return bottomBarLayout;
        }
        if (softKeyLayout)
        {
            return ColorSchemes.LIGHT;
        }
        return ColorSchemes.DARK;
    }
}
