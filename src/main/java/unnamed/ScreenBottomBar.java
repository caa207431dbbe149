package unnamed;

public final class ScreenBottomBar extends Element
{

    private final boolean topBar;
    private AlignedScheme bottomBarLayout;
    private final Screen owner;

    public ScreenBottomBar(Screen screen, String type, boolean topBar)
    {
        super(type);
        owner = screen;
        this.topBar = topBar;
    }

    @Override
    public final Layout getLayoutManager()
    {
        return BarLayout.INSTANCE;
    }

    @Override
    public final ColorScheme getLayoutData()
    {
        // With bars on top, the bar gets aligned layout data, start for the top bar and end for
        // the bottom one, built once and cached. Otherwise it gets LIGHT or DARK.
        if (owner.barsOnTop)
        {
            if (bottomBarLayout == null)
            {
                bottomBarLayout = new AlignedScheme(topBar ? Alignment.START : Alignment.END, FixedPoint.ONE, -1);
            }
            return bottomBarLayout;
        }
        if (topBar)
        {
            return ColorSchemes.LIGHT;
        }
        return ColorSchemes.DARK;
    }
}
