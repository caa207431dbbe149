package Quadelix;

import ISIMUI.core.UiCore;
import unnamed.EventHandler;

/**
 * Repaints the current UI canvas. The constructor argument is ignored.
 */
final class RepaintListener implements EventHandler {

    RepaintListener(MainCanvas ex) {
    }

    public final boolean onEvent() {
        UiCore.getCanvas().repaint();
        return true;
    }
}
