/*
 * Holds the single desktop, its listener and a static style table for the whole MIDlet.
 * ISIMMIDlet's first start calls start, which makes the desktop and hands it to the canvas. Style
 * sheets are parsed into selector rules that lookupStyle reads, and screen markup is turned into
 * elements by ScreenLoader through Tokenizer.parse callbacks. invalidateLayout raises a flag that
 * the canvas clears in takeLayoutRequest before resizing the desktop. runSerially runs work under
 * the same LOCK the canvas holds while painting and handling input.
 */
package ISIMUI.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import unnamed.Alignment;
import unnamed.ChoiceScreen;
import unnamed.Color;
import unnamed.Desktop;
import unnamed.DesktopListener;
import unnamed.Element;
import unnamed.FocusPolicy;
import unnamed.Gap;
import unnamed.HtmlHandler;
import unnamed.Insets;
import unnamed.Link;
import unnamed.ListView;
import unnamed.MaskedTextField;
import unnamed.Menu;
import unnamed.MenuItem;
import unnamed.MessageView;
import unnamed.Node;
import unnamed.PopupBox;
import unnamed.Screen;
import unnamed.TextItem;
import unnamed.Tokenizer;

/**
 * The toolkit's core: the desktop and the canvas it is drawn on, the listener that receives the
 * screens' actions, the style sheet, and the loading of screens from their XML.
 */
public final class UIManager {

    // Guards the element tree between painting, keys and timers.
    public static final Object LOCK = new Object();

    // When set, key code 32 is the first soft key and 64 the second; otherwise the other way round.
    public static boolean swapSoftKeys = false;

    private static UIManager instance;
    private static MainCanvas canvas;
    /**
     * Starts true, so the first layoutIfNeeded lays the desktop out.
     */
    private static boolean layoutRequested = true;
    /**
     * Maps a selector such as "text", ".title" or "text:focus" to a Hashtable from property name
     * to parsed value.
     */
    private static final Hashtable styles = new Hashtable();

    private final Desktop desktop;
    private DesktopListener listener;

    private UIManager(Desktop desktop) {
        this.desktop = desktop;
    }

    static Desktop start(MainCanvas mainCanvas) {
        // The canvas is stored before the desktop is made, and the desktop is attached before
        // returning, so the canvas has a desktop by the time startApp shows it. Calling start
        // again replaces both the instance and the canvas's desktop.
        canvas = mainCanvas;
        instance = new UIManager(new Desktop());
        canvas.setDesktop(instance.desktop);
        return instance.desktop;
    }

    public static UIManager getInstance() {
        return instance;
    }

    public static MainCanvas getCanvas() {
        return canvas;
    }

    public final Desktop getDesktop() {
        return desktop;
    }

    public final void setListener(DesktopListener listener) {
        this.listener = listener;
    }

    public final DesktopListener getListener() {
        return listener;
    }

    public final void refresh() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void shutdown() {
        if (instance != null) {
            // Only the desktop's children and the listener are dropped; the instance and the
            // canvas stay, so refresh and getDesktop still work afterwards.
            instance.desktop.clearChildren();
            instance.listener = null;
        }
    }

    public static void invalidateLayout() {
        // The flag is only read by the canvas on its next paint or key, so the repaint is what
        // makes the new layout happen soon.
        layoutRequested = true;
        if (instance != null) {
            instance.refresh();
        }
    }

    static boolean takeLayoutRequest() {
        // Read-and-clear: each request makes this return true once.
        boolean requested = layoutRequested;
        layoutRequested = false;
        return requested;
    }

    // Runs work on the UI thread, after the events queued there.
    public static void runSerially(final Runnable work) {
        Runnable locked = new Runnable() {
            public void run() {
                synchronized (LOCK) {
                    work.run();
                }
            }
        };
        // Without a running MIDlet the work runs at once on the caller's thread, still holding
        // LOCK.
        ISIMMIDlet midlet = ISIMMIDlet.getDefault();
        if (midlet != null) {
            Display.getDisplay(midlet).callSerially(locked);
        } else {
            locked.run();
        }
    }

    // The application's texts are written in its language already.
    public static String localize(String text) {
        return text;
    }

    public static String resolveValue(String value) {
        return localize(value);
    }

    public static FocusPolicy getFocusPolicy(Element element) {
        // The walk starts at the element itself, so a FocusPolicy element returns itself; null
        // means no element on the path up is one.
        for (Element e = element; e != null; e = e.parent) {
            if (e instanceof FocusPolicy) {
                return (FocusPolicy) e;
            }
        }
        return null;
    }


    /* SCREENS */

    public static Screen loadScreen(String name, Node node) {
        try {
            // The name is taken from the resource root.
            return parse(UIManager.class.getResourceAsStream("/" + name), node);
        } catch (IOException e) {
            // The IOException becomes unchecked, with the resource name in front of its message.
            throw new RuntimeException(name + ": " + e.getMessage());
        }
    }

    public static Screen parse(InputStream in, Node node) throws IOException {
        // The root tag must build a Screen, or the cast throws ClassCastException.
        return (Screen) inflate(in, node);
    }

    // Builds the elements of a markup stream, the root bound to node.
    public static Element inflate(InputStream in, Node node) {
        // The loader binds node only to the root element; nested elements are found or built under
        // their parent as tags open.
        ScreenLoader loader = new ScreenLoader(node);
        try {
            Tokenizer.parse(in, "UTF-8", loader);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        // Null when the markup has no tag.
        return loader.root;
    }

    public static PopupBox showPopupScreen(String name, Node node) {
        // Like loadScreen, but the root must be a PopupBox, and the popup is shown before it is
        // returned.
        PopupBox popup = (PopupBox) inflate(UIManager.class.getResourceAsStream("/" + name), node);
        popup.show();
        return popup;
    }

    // A notice with one item that closes it; fire closes it too, and it goes by itself after 5 s.
    public static PopupBox showPopup(String text) {
        PopupBox popup = message(text);
        popup.getFirstMenuItem().setAttribute("shortcuts", "fire");
        popup.setTimeout(5000);
        popup.show();
        return popup;
    }

    // A message with one item, "OK", that closes it.
    public static PopupBox showPopup(String text, int flags) {
        PopupBox popup = message(text);
        popup.show();
        return popup;
    }

    private static PopupBox message(String text) {
        PopupBox popup = new PopupBox();
        popup.setContent(text);
        // The label goes through localize, which returns it unchanged.
        popup.getFirstMenuItem().addChild(new TextItem().setText(localize("OK")));
        return popup;
    }

    // A question: the first item runs the action with node bound, the second closes the popup.
    public static PopupBox showPopup(String text, int flags, String action, Node node) {
        PopupBox popup = new PopupBox();
        popup.setContent(text);
        popup.bindNode(node);
        popup.getFirstMenuItem().addChild(new TextItem().setText(localize("\u0414\u0430")));
        popup.getFirstMenuItem().setAction(action);
        // The second item gets only a label here and no action.
        popup.getSecondMenuItem().addChild(new TextItem().setText(localize("\u041d\u0435\u0442")));
        popup.show();
        return popup;
    }


    /* STYLES */

    public static void loadStyleSheet(String name) {
        InputStream in = UIManager.class.getResourceAsStream("/" + name);
        // A missing resource is ignored and leaves the current rules as they are.
        if (in != null) {
            try {
                loadStyles(in);
                in.close();
            } catch (IOException e) {
                // A read error is only printed; because the stream is read in full before parsing
                // starts, no rule from it is added then.
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes up by one on every reset and every load, so a reader can tell that the rules changed
     * since it last looked.
     */
    public static int styleVersion;

    public static void resetStyles() {
        styleVersion++;
        // All selectors go; lookups return null until styles are loaded again.
        styles.clear();
        invalidateLayout();
    }

    // Reads rules "selector, selector {property: value; ...}"; a later value wins.
    public static void loadStyles(InputStream in) throws IOException {
        // Each byte becomes one char, so the sheet is read as single-byte text.
        StringBuffer css = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            css.append((char) c);
        }
        String text = css.toString();
        int open;
        int from = 0;
        // The selector text runs from the end of the previous rule to this '{', so anything
        // between rules is taken as selectors. Example: "a, .b {color: #ff0000; font-size: large}"
        // puts color new Color(0xff0000) and font-size Font.SIZE_LARGE into the rules of both "a"
        // and ".b".
        while ((open = text.indexOf('{', from)) != -1) {
            int close = text.indexOf('}', open);
            if (close == -1) {
                // An unclosed '{' ends parsing; rules before it are kept.
                break;
            }
            Tokenizer selectors = new Tokenizer(text.substring(from, open), ",");
            while (selectors.hasMoreTokens()) {
                String selector = selectors.nextToken().trim();
                Hashtable rule = (Hashtable) styles.get(selector);
                if (rule == null) {
                    // A selector seen before keeps its table, so a later rule only adds or
                    // overwrites properties.
                    rule = new Hashtable();
                    styles.put(selector, rule);
                }
                // The declarations are split again for each selector, so every selector gets its
                // own value objects.
                Tokenizer declarations = new Tokenizer(text.substring(open + 1, close), ";");
                while (declarations.hasMoreTokens()) {
                    String declaration = declarations.nextToken();
                    int colon = declaration.indexOf(':');
                    if (colon != -1) {
                        String property = declaration.substring(0, colon).trim();
                        Object value = styleValue(property, declaration.substring(colon + 1).trim());
                        // Declarations without a colon, and properties styleValue does not know,
                        // are skipped.
                        if (value != null) {
                            rule.put(property, value);
                        }
                    }
                }
            }
            from = close + 1;
        }
        styleVersion++;
        invalidateLayout();
    }

    private static Object styleValue(String property, String value) {
        if (property.endsWith("color")) {
            // Any property ending in "color" is read as hex, with or without '#'; a non-hex value
            // throws NumberFormatException, which loadStyles does not catch.
            return new Color(Integer.parseInt(value.substring(value.startsWith("#") ? 1 : 0), 16));
        }
        if ("font-size".equals(property)) {
            // Anything other than small or large gives medium.
            return new Integer("small".equals(value) ? Font.SIZE_SMALL
                    : "large".equals(value) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        }
        if ("font-style".equals(property)) {
            int style = Font.STYLE_PLAIN;
            // Words are found by substring, so "bold italic" gives STYLE_BOLD | STYLE_ITALIC.
            style |= value.indexOf("bold") != -1 ? Font.STYLE_BOLD : 0;
            style |= value.indexOf("italic") != -1 ? Font.STYLE_ITALIC : 0;
            style |= value.indexOf("underline") != -1 ? Font.STYLE_UNDERLINED : 0;
            return new Integer(style);
        }
        if ("padding".equals(property)) {
            int[] sides = new int[4];
            Tokenizer numbers = new Tokenizer(value, " px");
            int count = 0;
            while (numbers.hasMoreTokens() && count < 4) {
                sides[count++] = Integer.parseInt(numbers.nextToken());
            }
            // With one number all four sides take it; otherwise sides without a number stay 0, so
            // two numbers fill only sides[0] and sides[1].
            if (count == 1) {
                sides[1] = sides[2] = sides[3] = sides[0];
            }
            return new Insets(sides[0], count == 1 ? sides[0] : sides[3], sides[2], sides[1]);
        }
        if ("gap".equals(property)) {
            // Only the first number is read, and it is used on both axes.
            int gap = Integer.parseInt(new Tokenizer(value, " px").nextToken());
            return new Gap(gap, gap);
        }
        if ("align".equals(property)) {
            // Any other value, including "fill", stretches.
            return "center".equals(value) ? Alignment.CENTER : "right".equals(value) ? Alignment.END
                    : "left".equals(value) ? Alignment.START : Alignment.FILL;
        }
        return null;
    }

    // A style property for an element type and class: the class rule wins over the type rule.
    public static Object lookupStyle(String type, String styleClass, String property, boolean focused) {
        // A focused lookup only reads ":focus" rules and does not fall back to the plain ones.
        // Example: type "text", class "title", focused reads ".title:focus", then "text:focus".
        String state = focused ? ":focus" : "";
        Object value = null;
        if (styleClass != null) {
            value = ruleValue("." + styleClass + state, property);
        }
        // Null when neither rule sets the property.
        return value != null ? value : ruleValue(type + state, property);
    }

    private static Object ruleValue(String selector, String property) {
        Hashtable rule = (Hashtable) styles.get(selector);
        return rule != null ? rule.get(property) : null;
    }


    /**
     * Builds elements from screen markup. A tag is a part of its parent (getChild, getChildByType)
     * or a new element of that type added to it. Attributes with "@{...}" become bindings to the
     * node, applied after the plain ones; "renderer" is kept as it is.
     */
    private static final class ScreenLoader implements HtmlHandler {

        private final Node node;
        /**
         * Elements of tags opened and not yet closed; the top is the parent of the next tag.
         */
        private final Stack open = new Stack();
        Element root;

        ScreenLoader(Node node) {
            this.node = node;
        }

        public void startDocument() {
        }

        public void endDocument() {
        }

        public void handleText(String text, boolean whitespace) {
        }

        public void startTag(String name, Hashtable attributes) {
            Element element;
            if (open.isEmpty()) {
                element = create(name);
                root = element;
                element.bindNode(node);
            } else {
                Element parent = (Element) open.peek();
                element = parent.getChild(name);
                if (element == null) {
                    element = parent.getChildByType(name);
                }
                if (element == null) {
                    element = create(name);
                    parent.addChild(element);
                }
            }
            open.push(element);
            Vector bound = new Vector();
            // Hashtable order is unspecified, so plain attributes are set in any order; only this
            // split guarantees that bindings come after all of them.
            for (Enumeration names = attributes.keys(); names.hasMoreElements();) {
                String attribute = (String) names.nextElement();
                String value = (String) attributes.get(attribute);
                if (value.indexOf("@{") != -1 && !"renderer".equals(attribute)) {
                    bound.addElement(attribute);
                } else {
                    element.setAttribute(attribute, value);
                }
            }
            for (int i = 0; i < bound.size(); i++) {
                String attribute = (String) bound.elementAt(i);
                bind(element, attribute, (String) attributes.get(attribute));
            }
        }

        public void endTag(String name) {
            if (!open.isEmpty()) {
                // The closing tag's name is not checked; each end tag pops one element, and extra
                // end tags are ignored.
                open.pop();
            }
        }

        // "@{key}" alone binds the raw property; anything else is an expression of its keys.
        private static void bind(Element element, String attribute, String value) {
            Vector keys = new Vector();
            int start = value.indexOf("@{");
            // Example: "@{name|f} of @{city}" gives keys name and city and keeps the whole value
            // as the expression; "@{count}" alone gives key count and a null expression. The part
            // after '|' is dropped from the key only.
            while (start != -1) {
                int end = value.indexOf('}', start);
                if (end == -1) {
                    // An unclosed "@{" stops the scan; keys found before it are kept.
                    break;
                }
                String key = value.substring(start + 2, end);
                int bar = key.indexOf('|');
                keys.addElement(bar == -1 ? key : key.substring(0, bar));
                start = value.indexOf("@{", end);
            }
            String[] names = new String[keys.size()];
            keys.copyInto(names);
            boolean raw = names.length == 1 && value.equals("@{" + names[0] + "}");
            element.addBinding(attribute, names, raw ? null : value);
        }

        private static Element create(String type) {
            if ("screen".equals(type)) {
                return new Screen();
            }
            if ("popupbox".equals(type)) {
                return new PopupBox();
            }
            if ("text".equals(type)) {
                return new TextItem();
            }
            if ("textfield".equals(type)) {
                return new MaskedTextField();
            }
            if ("choice".equals(type)) {
                return new ChoiceScreen();
            }
            if ("list".equals(type)) {
                return new ListView();
            }
            if ("menu".equals(type)) {
                return new Menu();
            }
            if ("menuitem".equals(type)) {
                return new MenuItem();
            }
            if ("message".equals(type)) {
                return new MessageView();
            }
            if ("hyperlink".equals(type)) {
                return new Link(type);
            }
            // Any other tag becomes a plain Element of that type.
            return new Element(type);
        }
    }
}
