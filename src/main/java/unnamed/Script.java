package unnamed;

import java.util.Vector;

import ISIMUI.core.ISIMMIDlet;
import ISIMUI.core.UIManager;

/**
 * Runs an action: "name" or "name(arg,arg,...)". An argument "#id.attr" is that attribute of the
 * element with that id on the current screen, "@" the node bound to the acting element, anything
 * else the literal text. The listener gets onMessage(name, args); a name starting with "!" is the
 * toolkit's own ("!exit" ends the MIDlet).
 */
public final class Script {

    public static void executeScript(String script) {
        executeScript(script, null);
    }

    public static void executeScript(String script, Element source) {
        if (script == null || script.length() == 0) {
            return;
        }
        String name = script.trim();
        Vector args = new Vector();
        int open = name.indexOf('(');
        if (open != -1) {
            int close = name.lastIndexOf(')');
            String list = name.substring(open + 1, close > open ? close : name.length());
            name = name.substring(0, open).trim();
            if (list.trim().length() > 0) {
                Tokenizer tokenizer = new Tokenizer(list, ",");
                while (tokenizer.hasMoreTokens()) {
                    args.addElement(resolveArgument(tokenizer.nextToken().trim(), source));
                }
            }
        }
        if ("!exit".equals(name)) {
            ISIMMIDlet.getDefault().exit();
            return;
        }
        Object[] params = new Object[args.size()];
        args.copyInto(params);
        DesktopListener listener = UIManager.getInstance().getListener();
        if (listener != null) {
            listener.onMessage(name, params);
        }
        UIManager.getInstance().refresh();
    }

    private static Object resolveArgument(String arg, Element source) {
        if ("@".equals(arg)) {
            return Element.getNode(source);
        }
        if (arg.startsWith("#")) {
            int dot = arg.indexOf('.');
            String id = dot == -1 ? arg.substring(1) : arg.substring(1, dot);
            Screen screen = UIManager.getInstance().getDesktop().getCurrentScreen();
            Element element = screen != null ? screen.findChild(id) : null;
            if (element == null && source != null && source.getScreen() != null) {
                element = source.getScreen().findChild(id);
            }
            if (element == null) {
                return null;
            }
            return dot == -1 ? element : element.getAttributeValue(arg.substring(dot + 1));
        }
        return arg;
    }
}
