/*
 * Builds a popup container with the same structure as Screen. All added children go into a proxy
 * element inside a content pane. A lazily created bottom bar holds up to two soft-key menu items,
 * and a key-handling focus group manages focus. setContent replaces the proxy's children with a
 * message view or a given element, and the style getters return fixed defaults. A timeout other
 * than -1 queues a TimeoutTask on entering. Hiding destroys the box when cleanup is set, then
 * calls onShow and refreshes the UI manager.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PopupBox extends ContainerBase
{

    /**
     * Centered aligned scheme, returned both by getLayoutData and as the "layout-data" attribute.
     */
    private static final ColorScheme LAYOUT_DATA;
    /**
     * -1 means that no timeout is set; the value is read through getTimeout.
     */
    private int timeout = -1;
    private final FocusGroup focusLoop;
    private final Element contentPane;
    private final Element contentProxy;
    private Element bottomBar;
    private boolean cleanupWhenRemoved = false;
    public boolean barsOnTop = false;
    private PopupMenuItem firstMenuItem;
    private PopupMenuItem secondMenuItem;

    public PopupBox()
    {
        this("popupbox");
    }

    private PopupBox(String type)
    {
        super(type);
        contentPane = new TopBar(this);
        // super.addChild is used because this class's addChild redirects into the proxy.
        super.addChild(contentPane);
        contentProxy = new ScreenValueProxy(this);
        // The proxy sits inside the content pane and receives all content.
        contentPane.addChild(contentProxy);
        focusLoop = new KeyHandler(this, this, false);
    }

    @Override
    public final Element getChild(String name)
    {
        // The bar and the menu items are created on their first lookup by name.
        if ("popupboxbottombar".equals(name))
        {
            return getBottomBar();
        }
        if ("popupboxfirstmenuitem".equals(name))
        {
            return getFirstMenuItem();
        }
        if ("popupboxsecondmenuitem".equals(name))
        {
            return getSecondMenuItem();
        }
        return super.getChild(name);
    }

    @Override
    public final boolean setAttribute(String name, String raw)
    {
        if ("focusloop".equals(name))
        {
            // Switches whether focus movement wraps around the focus group.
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

    private Element getBottomBar()
    {
        if (bottomBar == null)
        {
            bottomBar = new BottomBar(this, "popupboxbottombar");
            // Added through super so the bar becomes a direct child rather than content of the
            // proxy.
            super.addChild(bottomBar);
        }
        return bottomBar;
    }

    @Override
    public final FocusGroup getFocusLoop()
    {
        return focusLoop;
    }

    @Override
    public final boolean isFocusable()
    {
        // The popup itself never takes focus; its focus group handles focus inside it.
        return false;
    }

    @Override
    protected final Object getAttribute(String propertyName)
    {
        if ("layout".equals(propertyName))
        {
            return ScreenLayout.INSTANCE;
        }
        if ("layout-data".equals(propertyName))
        {
            return LAYOUT_DATA;
        }
        return super.getAttribute(propertyName);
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
    public final Layout getLayoutManager()
    {
        if (barsOnTop)
        {
            return BarLayout.INSTANCE;
        }
        return ContentLayout.INSTANCE;
    }

    @Override
    public final ColorScheme getLayoutData()
    {
        return LAYOUT_DATA;
    }

    @Override
    public final Color getForeground()
    {
        return null;
    }

    @Override
    public final Image[] getImages()
    {
        return null;
    }

    public final void setTimeout(int millis)
    {
        timeout = millis;
    }

    public final void setContent(Object content)
    {
        // The previous content is always cleared, and values of other types leave the proxy empty.
        contentProxy.clearChildren();
        if (content instanceof String)
        {
            contentProxy.addChild(new MessageView().withText((String) content));
        } else
        if (content instanceof Element)
        {
            contentProxy.addChild((Element) content);
        }
    }

    @Override
    protected final void onLayout()
    {
        super.onLayout();

        Element element = focusLoop.getFocused();
        // After layout, the focus group is reset when nothing is focused or when the focused
        // element is hidden.
        if (element == null || element != null && !element.isVisible())
        {
            focusLoop.reset();
        }
    }

    @Override
    public final Element addChild(Element element)
    {
        return contentProxy.addChild(element);
    }

    // Key code 32 or 64 stands for the first soft key, depending on the key layout
    public final MenuItem getSoftKeyItem(int keyCode)
    {
        if (ISIMUI.core.UIManager.swapSoftKeys && keyCode == 32 || !ISIMUI.core.UIManager.swapSoftKeys && keyCode == 64)
        {
            // An absent or hidden item yields null; there is no default item to fall back on.
            if (firstMenuItem != null && firstMenuItem.isVisible())
            {
                return firstMenuItem;
            }
        } else
        if (secondMenuItem != null && secondMenuItem.isVisible())
        {
            return secondMenuItem;
        }
        return null;
    }

    public final MenuItem getFirstMenuItem()
    {
        if (firstMenuItem == null)
        {
            // Creating the first item also creates the bottom bar if it does not exist yet.
            firstMenuItem = new PopupMenuItem(this, "popupboxfirstmenuitem", true);
            getBottomBar().addChild(firstMenuItem);
        }
        return firstMenuItem;
    }

    public final MenuItem getSecondMenuItem()
    {
        if (secondMenuItem == null)
        {
            secondMenuItem = new PopupMenuItem(this, "popupboxsecondmenuitem", false);
            getBottomBar().addChild(secondMenuItem);
        }
        return secondMenuItem;
    }

    @Override
    protected final void onEnter()
    {
        // -1 means no timeout was set. Only with a timeout is a TimeoutTask queued on entering.
        if (timeout != -1)
        {
            Timers.INSTANCE.schedule(new TimeoutTask(this));
        }
    }

    @Override
    protected final void onHide()
    {
        if (cleanupWhenRemoved)
        {
            // The box is destroyed first when cleanup is set; onShow and the refresh run in either
            // case.
            destroy();
        }
        onShow();
        ISIMUI.core.UIManager.getInstance().refresh();
    }

    static int getTimeout(PopupBox popup)
    {
        return popup.timeout;
    }

    static
    {
        LAYOUT_DATA = new AlignedScheme(Alignment.CENTER);
    }
}
