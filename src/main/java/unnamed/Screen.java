/*
 * Implements a full screen. A style container receives all added children, and the top and bottom
 * bars are created lazily. A title item sits in the top bar. The bottom bar can hold up to four
 * soft-key menus: two user menus and two defaults with localized labels. setupDefaultMenus and
 * showUserMenus switch which pair is active, and handleMenuEvent moves between the pairs as a menu
 * opens or closes. After each layout the focus group is reset if it lacks a visible focused
 * element. onHide destroys the screen when cleanupWhenRemoved is set.
 */
package unnamed;

public class Screen extends Element
{

    private final FocusGroup focusLoop;
    private final Element container;
    private ScreenBottomBar topBar;
    private ScreenBottomBar bottomBar;
    private TextItem titleItem;
    /**
     * Read by onHide; ChoiceScreen clears it temporarily while its own screen is shown.
     */
    public boolean cleanupWhenRemoved = false;
    /**
     * Read by getLayoutManager and by ScreenBottomBar.getLayoutData.
     */
    public boolean barsOnTop = false;
    private ScreenMenu firstMenu;
    private ScreenMenu secondMenu;
    /**
     * Created by setupDefaultMenus with the same names as the user menus, but getChild returns
     * only the user menus.
     */
    private ScreenMenu defaultFirstMenu;
    private ScreenMenu defaultSecondMenu;

    public Screen()
    {
        this("screen");
    }

    public Screen(String type)
    {
        super(type);
        container = new ScreenStyle(this);
        // super.addChild is used because this class's addChild redirects into the container.
        super.addChild(container);
        focusLoop = new LinkedFocusGroup(this, this, false);
    }

    @Override
    public final Element getChild(String name)
    {
        if ("screentopbar".equals(name))
        {
            return getTopBar();
        }
        if ("screenbottombar".equals(name))
        {
            return getBottomBar();
        }
        if ("screenfirstmenu".equals(name))
        {
            return getFirstMenu();
        }
        if ("screensecondmenu".equals(name))
        {
            return getSecondMenu();
        }
        return super.getChild(name);
    }

    public final boolean setAttribute(String name, String raw)
    {
        if ("title".equals(name))
        {
            setTitle(raw);
            return true;
        }
        if ("focusloop".equals(name))
        {
            focusLoop.setCyclic(Booleans.parse(raw));
            return true;
        }
        if ("cleanupwhenremoved".equals(name))
        {
            cleanupWhenRemoved = Booleans.parse(raw);
            return true;
        }
        if ("barsontop".equals(name))
        {
            barsOnTop = Booleans.parse(raw);
            // getLayoutManager depends on this flag, so a new layout is requested.
            requestLayout();
            return true;
        }
        return super.setAttribute(name, raw);
    }

    public final void setTitle(String title)
    {
        if (title == null)
        {
            // A null title detaches and forgets the title item, so the next non-null title creates
            // a new one.
            if (titleItem != null)
            {
                titleItem.detach();
                titleItem = null;
            }
        } else
        {
            if (titleItem == null)
            {
                titleItem = new TextItem();
                // Creating the item may also create the top bar.
                getTopBar().addChild(titleItem);
            }
            titleItem.setText(title);
        }
    }

    @Override
    public final FocusGroup getFocusLoop()
    {
        return focusLoop;
    }

    @Override
    public final Layout getLayoutManager()
    {
        if (barsOnTop)
        {
            return BarLayout.INSTANCE;
        }
        return ContentLayout.INSTANCE;
    }

    @Override
    public final Insets getHorizontalAlign()
    {
        return DEFAULT_HORIZONTAL_ALIGN;
    }

    @Override
    public final Insets getVerticalAlign()
    {
        return DEFAULT_VERTICAL_ALIGN;
    }

    @Override
    public final Insets getSizePolicy()
    {
        return DEFAULT_SIZE_POLICY;
    }

    @Override
    public final Alignment getAnchor()
    {
        return DEFAULT_ANCHOR;
    }

    @Override
    public final ColorScheme getBackground()
    {
        return DEFAULT_BACKGROUND;
    }

    @Override
    protected final Object getAttribute(String propertyName)
    {
        if ("layout".equals(propertyName))
        {
            // This attribute reports ScreenLayout regardless of barsOnTop, unlike
            // getLayoutManager.
            return ScreenLayout.INSTANCE;
        }
        return super.getAttribute(propertyName);
    }

    private ScreenBottomBar getTopBar()
    {
        if (topBar == null)
        {
            // true marks the top bar, which ScreenBottomBar uses to choose start alignment or the
            // LIGHT scheme.
            topBar = new ScreenBottomBar(this, "screentopbar", true);
            super.addChild(topBar);
        }
        return topBar;
    }

    public final boolean hasBottomBar()
    {
        // Checks for the bar without creating it.
        return bottomBar != null;
    }

    public final ScreenBottomBar getBottomBar()
    {
        if (bottomBar == null)
        {
            bottomBar = new ScreenBottomBar(this, "screenbottombar", false);
            super.addChild(bottomBar);
        }
        return bottomBar;
    }

    // Key code 32 or 64 stands for the first soft key, depending on the key layout
    public final Menu getSoftKeyItem(int keyCode)
    {
        if (ISIMUI.core.UIManager.swapSoftKeys && keyCode == 32 || !ISIMUI.core.UIManager.swapSoftKeys && keyCode == 64)
        {
            if (firstMenu != null && firstMenu.isVisible())
            {
                return firstMenu;
            }
            // Falls back to the default menu, which stays null until setupDefaultMenus has run.
            return defaultFirstMenu;
        }
        if (secondMenu != null && secondMenu.isVisible())
        {
            return secondMenu;
        }
        return defaultSecondMenu;
    }

    public final Menu getFirstMenu()
    {
        if (firstMenu == null)
        {
            // The final false distinguishes user menus from the default pair, which is created
            // with true.
            firstMenu = new ScreenMenu(this, "screenfirstmenu", true, false);
            getBottomBar().addChild(firstMenu);
        }
        return firstMenu;
    }

    public final Menu getSecondMenu()
    {
        if (secondMenu == null)
        {
            secondMenu = new ScreenMenu(this, "screensecondmenu", false, false);
            getBottomBar().addChild(secondMenu);
        }
        return secondMenu;
    }

    /**
     * Sets the user menus to state false and the default pair to state true. The defaults are
     * created once with localized labels. showUserMenus sets the opposite states.
     */
    protected final void setupDefaultMenus()
    {
        if (firstMenu != null)
        {
            ScreenMenu.setState(firstMenu, false);
        }
        if (secondMenu != null)
        {
            ScreenMenu.setState(secondMenu, false);
        }
        if (defaultFirstMenu == null)
        {
            defaultFirstMenu = new ScreenMenu(this, "screenfirstmenu", true, true);
            // The label goes through UIManager.localize before it is set.
            defaultFirstMenu.addChild((new TextItem()).setText(ISIMUI.core.UIManager.localize("\u0412\u044B\u0431\u043E\u0440")));
            getBottomBar().addChild(defaultFirstMenu);
        }
        ScreenMenu.setState(defaultFirstMenu, true);
        if (defaultSecondMenu == null)
        {
            defaultSecondMenu = new ScreenMenu(this, "screensecondmenu", false, true);
            defaultSecondMenu.addChild((new TextItem()).setText(ISIMUI.core.UIManager.localize("\u041E\u0442\u043C\u0435\u043D\u0430")));
            getBottomBar().addChild(defaultSecondMenu);
        }
        ScreenMenu.setState(defaultSecondMenu, true);
    }

    protected final void showUserMenus()
    {
        if (defaultFirstMenu != null)
        {
            ScreenMenu.setState(defaultFirstMenu, false);
        }
        if (defaultSecondMenu != null)
        {
            ScreenMenu.setState(defaultSecondMenu, false);
        }
        if (firstMenu != null)
        {
            ScreenMenu.setState(firstMenu, true);
        }
        if (secondMenu != null)
        {
            ScreenMenu.setState(secondMenu, true);
        }
    }

    public final void show()
    {
        try
        {
            // Any exception is swallowed, including one raised when getDesktop returns null.
            ISIMUI.core.UIManager.getInstance().getDesktop().showScreen(this);
        } catch (Exception e)
        {
            return;
        }
    }

    protected final void onLayout()
    {
        super.onLayout();
        Element focused = focusLoop.getFocused();
        if (focused == null || focused != null && !focused.isVisible())
        {
            focusLoop.reset();
        }
    }

    public final Element addChild(Element element)
    {
        return container.addChild(element);
    }

    public final void clearChildren()
    {
        // Only the container's children are removed; the bars and menus stay.
        container.clearChildren();
    }

    @Override
    public final boolean handleKey(byte eventType, int keyCode, int modifiers)
    {
        // The screen itself consumes no key events.
        return false;
    }

    protected boolean handleMenuEvent(Menu menu, boolean isOpen, boolean propagate)
    {
        // On opening with propagate, the key event goes to the display's focus group, and user
        // menus are shown only if the group handled it and its focused element is not a Menu.
        // Without propagate, the menu popup is shown and user menus are always activated. Opening
        // always returns true. On closing, the defaults are restored only when menu.popup is
        // non-null, and false is returned.
        if (isOpen)
        {
            boolean allow = true;
            if (propagate)
            {
                FocusGroup focusGroup = getDisplay().getFocusGroup();
                if (focusGroup != null)
                {
                    allow = focusGroup.handleKey((byte) 10, 16) && !(focusGroup.getFocused() instanceof Menu);
                }
            } else
            {
                Menu.showMenuPopup();
            }
            if (allow)
            {
                showUserMenus();
            }
            return true;
        }
        if (menu.popup != null)
        {
            setupDefaultMenus();
        }
        return false;
    }

    protected final void onHide()
    {
        if (cleanupWhenRemoved)
        {
            destroy();
        }
    }

    /**
     * Static accessors give package code access to the private menu fields.
     */
    static ScreenMenu getDefaultFirstMenu(Screen screen)
    {
        return screen.defaultFirstMenu;
    }

    static ScreenMenu getFirstMenuOf(Screen screen)
    {
        return screen.firstMenu;
    }
}
