/*
 * Event handler that repaints the UI canvas and returns true; the constructor argument is ignored.
 */
package Quadelix;

import ISIMUI.core.UIManager;
import unnamed.EventHandler;

final class RepaintAction implements EventHandler
{

    RepaintAction( ResponseHandler handler )
    {
    }

    public final boolean onEvent()
    {
        UIManager.getCanvas().repaint();
        return true;
    }
}
