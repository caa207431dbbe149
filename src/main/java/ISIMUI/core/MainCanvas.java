/*
 * Turns MIDP key and pointer callbacks into toolkit events on the desktop and paints the desktop,
 * each step under UIManager.LOCK so the element tree does not change mid-event. Before a paint or
 * a key, the desktop is resized to the canvas when UIManager asked for a layout or when the screen
 * size changed.
 */
package ISIMUI.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Desktop;

/**
 * The full-screen canvas the desktop is drawn on. MIDP keys and pointer events become the
 * toolkit's codes: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 and 32 the first and second soft
 * keys, 1024..524288 the digits 1..9 and 0, 1048576 '*', 512 '#', 2097152 clear; events 10 press,
 * 12 repeat, 21 pointer press, 22 drag.
 */
public final class MainCanvas extends Canvas {

    private final ISIMMIDlet application;
    private Desktop desktop;
    /**
     * Both start at -1, so the first paint or key always lays the desktop out.
     */
    private int laidOutWidth = -1, laidOutHeight = -1;

    MainCanvas(ISIMMIDlet application) {
        this.application = application;
        setFullScreenMode(true);
    }

    final void setDesktop(Desktop desktop) {
        this.desktop = desktop;
    }

    public final Desktop getDesktop() {
        return desktop;
    }

    public final ISIMMIDlet getApplication() {
        return application;
    }

    public final String getPhoneModel() {
        String model = System.getProperty("microedition.platform");
        return model != null ? model : "MIDP";
    }

    // Lays the desktop out again when asked to or when the display size changed.
    final void layoutIfNeeded() {
        // takeLayoutRequest is evaluated first, so a pending request is cleared on every call,
        // even when a size change alone would have caused the layout.
        if (UIManager.takeLayoutRequest() || getWidth() != laidOutWidth || getHeight() != laidOutHeight) {
            laidOutWidth = getWidth();
            laidOutHeight = getHeight();
            desktop.setBounds(0, 0, laidOutWidth, laidOutHeight);
        }
    }

    protected final void paint(Graphics g) {
        synchronized (UIManager.LOCK) {
            try {
                layoutIfNeeded();
                // Resets the clip to the whole canvas before the desktop draws.
                g.setClip(0, 0, getWidth(), getHeight());
                desktop.render(g);
            } catch (RuntimeException e) {
                // The tree changed under the paint (a reply thread); paint again.
                e.printStackTrace();
                repaint();
            }
        }
    }

    final int toolkitCode(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // KEY_NUM1..KEY_NUM9 are consecutive, so digit 5 gives 1024 << 4 = 16384 and digit 9
            // gives 262144; 0 continues the series at 524288.
            return 1024 << (keyCode - KEY_NUM1);
        }
        switch (keyCode) {
            case KEY_NUM0:
                return 524288;
            case KEY_STAR:
                return 1048576;
            case KEY_POUND:
                return 512;
            // These device codes map straight to fixed toolkit codes before any game action is
            // asked for.
            case -6:
                return 64;
            case -7:
                return 32;
            case -8:
                return 2097152;
            case 8:
                return 128;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; such a
        // code ends as 0.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    private void key(byte event, int keyCode) {
        int code = toolkitCode(keyCode);
        // Keys with no toolkit code (0) are dropped without a repaint.
        if (code != 0) {
            synchronized (UIManager.LOCK) {
                layoutIfNeeded();
                desktop.handleKey(event, code);
            }
            // The repaint is only requested here, after the lock is released; the paint itself
            // takes the lock again.
            repaint();
        }
    }

    protected final void keyPressed(int keyCode) {
        key((byte) 10, keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        key((byte) 12, keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (UIManager.LOCK) {
            // Pointer events skip layoutIfNeeded and use the bounds left by the last paint or key.
            desktop.handlePointer((byte) 21, x, y);
        }
        repaint();
    }

    protected final void pointerDragged(int x, int y) {
        synchronized (UIManager.LOCK) {
            desktop.handlePointer((byte) 22, x, y);
        }
        repaint();
    }
}
