package ISIMUI.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Desktop;

/**
 * The base of a toolkit MIDlet. The first start builds the canvas and the desktop, loads the
 * styles, lets the MIDlet fill the desktop and calls onAdded; every start shows the canvas.
 */
public abstract class ISIMMIDlet extends MIDlet {

    private static ISIMMIDlet instance;
    private MainCanvas canvas;

    public static ISIMMIDlet getDefault() {
        return instance;
    }

    public final MIDlet getMIDlet() {
        return this;
    }

    public final String getAppVersion() {
        return getAppProperty("MIDlet-Version");
    }

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new MainCanvas(this);
            Desktop desktop = UIManager.start(canvas);
            initDesktopStyles();
            initDesktopContent(desktop);
            onAdded();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        onRemoved();
    }

    // Ends the MIDlet.
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public abstract void initDesktopStyles();

    public abstract void initDesktopContent(Desktop desktop);

    public abstract void onAdded();

    public abstract void onRemoved();
}
