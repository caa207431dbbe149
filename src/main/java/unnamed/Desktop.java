package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The root of what the display shows: the current screen, with the popups opened over it in the
 * order they were opened. Keys go to the top layer.
 */
public final class Desktop extends Element {

    private final ColorScheme canvas = new ColorScheme(0xffffff);
    private Screen currentScreen;

    public Desktop() {
        super("desktop");
    }

    public final Layout getLayoutManager() {
        return ScreenLayout.INSTANCE;
    }

    public final ColorScheme getBackground() {
        return canvas;
    }

    public final Screen getCurrentScreen() {
        return currentScreen;
    }

    // The layer on top: the last popup opened, else the current screen.
    public final Element getTopScreen() {
        Element top = getFirstChild();
        while (top != null && top.nextSibling != null) {
            top = top.nextSibling;
        }
        return top;
    }

    // Reply threads show and hide too, so the layers change between paints only.
    public final void showScreen(Screen screen) {
        synchronized (ISIMUI.core.UIManager.LOCK) {
            if (screen == currentScreen) {
                return;
            }
            Screen old = currentScreen;
            currentScreen = screen;
            attachFirst(screen);
            if (old != null && old.parent == this) {
                old.detach();
                old.onExit();
                old.onHide();
            }
            screen.onEnter();
            requestLayout();
        }
    }

    // Shows a screen in place of the current one, or a popup over everything.
    final void showElement(Element element) {
        synchronized (ISIMUI.core.UIManager.LOCK) {
            if (element instanceof Screen) {
                showScreen((Screen) element);
            } else if (element.parent != this) {
                addChild(element);
                element.onEnter();
            }
        }
    }

    // Takes a layer off the desktop; false when it was not shown.
    final boolean removeElement(Element element) {
        synchronized (ISIMUI.core.UIManager.LOCK) {
            if (element == null || element.parent != this) {
                return false;
            }
            element.detach();
            if (element == currentScreen) {
                currentScreen = null;
            }
            requestLayout();
            return true;
        }
    }

    // Closes the open layers of the named type, such as "menupopup" before a new menu opens.
    public final void hideLayers(String type) {
        Element layer = getFirstChild();
        while (layer != null) {
            Element next = layer.nextSibling;
            if (type.equals(layer.getType())) {
                layer.hide();
            }
            layer = next;
        }
    }

    public final FocusGroup getFocusGroup() {
        Element top = getTopScreen();
        return top != null ? top.getFocusLoop() : null;
    }

    /**
     * A key for the top layer. A menu popup closes on a soft key or left that nothing took; on a
     * screen, up and down scroll the content when the focus did not move.
     */
    public final boolean handleKey(byte event, int key) {
        Element top = getTopScreen();
        FocusGroup group = getFocusGroup();
        if (group == null) {
            return false;
        }
        Element before = group.getFocused();
        boolean handled = group.handleKey(event, key);
        if (top instanceof MenuPopup && (key == 32 || key == 64 || key == 4)
                && (event == 10 || !handled)) {
            ((MenuPopup) top).getMenu().close();
            return true;
        }
        if (top instanceof Screen && (key == 1 || key == 2) && group.getFocused() == before) {
            for (Element content = top.getFirstChild(); content != null; content = content.nextSibling) {
                if (content instanceof ScreenStyle) {
                    ((ScreenStyle) content).scrollBy(key == 1 ? -16 : 16);
                    requestRedraw();
                }
            }
        }
        return handled;
    }

    public final boolean handlePointer(byte event, int px, int py) {
        Element top = getTopScreen();
        return top != null && top.getFocusLoop() != null && top.getFocusLoop().handlePointer(event, px, py);
    }

    public final void paint(Graphics g) {
        canvas.paint(g, canvas.x, canvas.y, getWidth(), getHeight());
    }

    static ColorScheme getCanvas(Desktop desktop) {
        return desktop.canvas;
    }

    static Element getRoot(Desktop desktop) {
        return desktop;
    }
}
