/*
 * Forms the element tree from hand-kept singly linked child lists, and each structural or state
 * change calls requestLayout on the UI manager while visual changes call requestRedraw. Style
 * properties come from the UI manager's style sheet, keyed by type name and style class, with a
 * focused variant tried first, and getValue can climb the parents for inherited ones. Data binding
 * hangs off owner: an element bound to a Node reapplies its BindingNodes, and changes pass down
 * only into children with no node of their own. Sizing runs measure then setBounds, which hands
 * the children to the layout manager, and render then paints the tree recursively in translated,
 * clipped coordinates.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of every element of the toolkit: a node of the element tree (parent, first child and
 * sibling links), its bounds, its attributes and style, the bindings to a data node, focus and
 * painting.
 */
public class Element {

    /**
     * One zero Insets shared by the three defaults below and by getInsets when no padding is
     * styled.
     */
    private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);
    public static final Insets DEFAULT_HORIZONTAL_ALIGN = NO_INSETS;
    public static final Insets DEFAULT_VERTICAL_ALIGN = NO_INSETS;
    public static final Insets DEFAULT_SIZE_POLICY = NO_INSETS;
    public static final Alignment DEFAULT_ANCHOR = Alignment.FILL;
    // Screens and popups show the bar colour where their parts leave room.
    public static final ColorScheme DEFAULT_BACKGROUND = new ColorScheme(ColorSchemes.DARK.color);
    /**
     * Returned by getGap when the style sheet holds no Gap.
     */
    private static final Gap NO_GAP = new Gap(0, 0);

    private final String type;
    private String id;
    private String styleClass;
    /**
     * Created lazily for the first attribute that is not one of the names setAttribute handles
     * itself.
     */
    private Hashtable attributes;

    /**
     * Children form a singly linked list from firstChild through nextSibling, so finding a
     * predecessor or the last child walks the list.
     */
    public Element parent;
    public Element nextSibling;
    private Element firstChild;

    // The data node this element (and, through the parent chain, its children) is bound to.
    private Node owner;
    /**
     * BindingNodes made by addBinding, linked through nextNode and reapplied by applyBindings and
     * onPropertyChanged.
     */
    protected final NodeList bindingList = new NodeList();

    private int x, y, width, height;
    /**
     * Vertical scroll of the children: render shifts them up by it, getAbsoluteY subtracts it for
     * each ancestor, and handlePointer adds it back before hit-testing.
     */
    protected int scrollY;

    private boolean visible = true;
    private boolean enabled = true;
    private boolean checked = false;
    private boolean focused = false;
    private boolean destroyed = false;
    protected boolean focusable = true;
    /**
     * Key code of the single shortcut: 16 when the shortcuts attribute is fire, else 0 for none;
     * matchesKey and attachFocusGroup test it.
     */
    private int shortcuts = 0;

    public Element() {
        this("element");
    }

    public Element(String type) {
        this.type = type;
    }


    /* IDENTITY */

    public final String getType() {
        return type;
    }

    // The name the style sheet knows this element by.
    public String getTypeName() {
        return type;
    }

    /**
     * Only this element's own node; getNode also searches the logical parents.
     */
    public final Object getKey() {
        return owner;
    }

    public static Node getNode(Element element) {
        // Walks logical parents, so a popup finds the node of the item that opened it.
        for (Element e = element; e != null; e = e.getLogicalParent()) {
            if (e.owner != null) {
                return e.owner;
            }
        }
        return null;
    }

    // A popup's logical parent is the item that opened it.
    Element getLogicalParent() {
        return parent;
    }


    /* ATTRIBUTES */

    public boolean setAttribute(String name, String value) {
        // These names set fields directly and never reach the table; every name returns true.
        if ("id".equals(name)) {
            id = value;
        } else if ("visible".equals(name)) {
            setVisible(Booleans.parse(value));
        } else if ("enabled".equals(name)) {
            enabled = Booleans.parse(value);
            requestLayout();
        } else if ("checked".equals(name)) {
            setChecked(Booleans.parse(value));
        } else if ("style".equals(name) || "class".equals(name)) {
            setStyle(value);
        } else if ("focusable".equals(name)) {
            focusable = Booleans.parse(value);
        } else if ("shortcuts".equals(name)) {
            // Any other value, null included, clears the shortcut to 0.
            shortcuts = "fire".equals(value) ? 16 : 0;
        } else {
            if (attributes == null) {
                attributes = new Hashtable();
            }
            // A null value removes the entry, since a Hashtable cannot hold null values.
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }
        return true;
    }

    // A bound object: strings go through setAttribute, other objects are refused.
    public boolean setObjectAttribute(String name, Object value) {
        // Null counts as a string so that it can clear the attribute.
        if (value == null || value instanceof String) {
            return setAttribute(name, (String) value);
        }
        return false;
    }

    public boolean hasAttribute(String name) {
        return attributes != null && attributes.containsKey(name);
    }

    public Object getAttributeValue(String name) {
        // Only id and checked are answered from fields; visible, enabled and the other names
        // handled in setAttribute are not in the table, so they return null.
        if ("id".equals(name)) {
            return id;
        }
        if ("checked".equals(name)) {
            // Returned as the text true or false.
            return String.valueOf(checked);
        }
        return attributes != null ? attributes.get(name) : null;
    }

    public final void setStyle(String styleClass) {
        // Both the style and the class attribute land here, replacing the class used in style
        // lookups.
        this.styleClass = styleClass;
        requestLayout();
    }

    // A style property of this element alone: the element's own value, else the style sheet's.
    protected Object getAttribute(String name) {
        // While focused, the focused variant of the style is tried first and the plain one is the
        // fallback.
        Object value = focused ? ISIMUI.core.UIManager.lookupStyle(getTypeName(), styleClass, name, true) : null;
        return value != null ? value : ISIMUI.core.UIManager.lookupStyle(getTypeName(), styleClass, name, false);
    }

    final Object getAttribute(String name, boolean inherit) {
        return getValue(name, inherit);
    }

    // With inherit set, a property missing here is looked up in the parents.
    protected Object getValue(String key, boolean inherit) {
        // Inheritance follows parent rather than getLogicalParent.
        Object value = getAttribute(key);
        if (value == null && inherit && parent != null) {
            value = parent.getValue(key, true);
        }
        return value;
    }

    protected final Object resolveProperty(String key, boolean inherit) {
        return getValue(key, inherit);
    }


    /* STATE */

    public boolean isVisible() {
        // A cleared visible flag hides the element whatever its type.
        if (!visible) {
            return false;
        }
        // A section shows its content only while it is checked.
        return !"section".equals(type) || checked;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        requestLayout();
    }

    public final boolean isActive() {
        // Disabled or destroyed elements are skipped by collectFocusable and take no fire in
        // handleKey.
        return enabled && !destroyed;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        requestLayout();
    }

    public final boolean isChecked() {
        return checked;
    }

    public final boolean isEditable() {
        return enabled;
    }

    // Done once destroyed or no longer on the desktop.
    public final boolean isDone() {
        // Climbs logical parents to the root, so an element whose chain is cut off anywhere is
        // done even if never destroyed.
        Element root = this;
        while (root.getLogicalParent() != null) {
            root = root.getLogicalParent();
        }
        return destroyed || !(root instanceof Desktop);
    }

    // Plain containers take no focus; items that do say so.
    public boolean isFocusable() {
        return false;
    }

    public final boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        // The flag also makes getAttribute try the focused style.
        this.focused = focused;
        requestRedraw();
    }

    // Event 30 is focus gained, 31 focus lost.
    public final void dispatchEvent(byte event) {
        if (event == 30) {
            setFocused(true);
            onFocus(null);
            // Finds the nearest ScreenStyle ancestor through parent links and scrolls the newly
            // focused element into view; with none, nothing scrolls.
            Element scroller = this;
            while (scroller != null && !(scroller instanceof ScreenStyle)) {
                scroller = scroller.parent;
            }
            if (scroller != null) {
                ((ScreenStyle) scroller).scrollIntoView(this);
            }
        } else if (event == 31) {
            setFocused(false);
            onBlur(null);
        }
    }

    protected void onFocus(Element previous) {
    }

    protected void onBlur(Element next) {
    }

    public void setState(FocusGroup group, boolean state) {
        // The group argument is ignored; only the flag changes.
        setFocused(state);
    }

    public final void unfocus() {
        FocusGroup group = getFocusGroup();
        // Clears focus only when the focused element lies in this subtree by logical parents, so
        // focus inside a popup opened from here counts too.
        if (group != null && group.getFocused() != null && group.getFocused().isDescendantOf(this)) {
            group.clearFocus();
        }
    }

    final boolean isDescendantOf(Element ancestor) {
        // Starts at the element itself, so an element counts as its own descendant.
        for (Element e = this; e != null; e = e.getLogicalParent()) {
            if (e == ancestor) {
                return true;
            }
        }
        return false;
    }


    /* TREE */

    public final Element getFirstChild() {
        return firstChild;
    }

    public Element getChild(String name) {
        return null;
    }

    public Element getChildByType(String type) {
        return null;
    }

    public Element addChild(Element child) {
        return insertChild(child, null, true);
    }

    public Element append(Element child) {
        return addChild(child);
    }

    // Places child after the reference element when after is set, else before it; with no
    // reference the child goes last.
    public final Element insertChild(Element child, Element reference, boolean after) {
        // Inserting an element relative to itself does nothing.
        if (child == null || child == reference) {
            return child;
        }
        // Detaching first unlinks the child from any former parent, so moving a child within the
        // same parent works too.
        child.detach();
        child.parent = this;
        // A null reference, or one that is not a child here, makes this an append at the end.
        if (reference == null || reference.parent != this) {
            Element last = firstChild;
            while (last != null && last.nextSibling != null) {
                last = last.nextSibling;
            }
            if (last == null) {
                firstChild = child;
            } else {
                last.nextSibling = child;
            }
        } else if (!after) {
            // previousOf walks from firstChild, so inserting before costs one pass over the
            // siblings.
            Element before = previousOf(reference);
            child.nextSibling = reference;
            if (before == null) {
                firstChild = child;
            } else {
                before.nextSibling = child;
            }
        } else {
            child.nextSibling = reference.nextSibling;
            reference.nextSibling = child;
        }
        requestLayout();
        return child;
    }

    public final void insertAfter(Element child, Element reference, boolean keepBindings) {
        insertChild(child, reference, true);
    }

    public final void attachFirst(Element child) {
        if (child != null) {
            // With no children firstChild is null and insertChild appends, which gives the same
            // result.
            insertChild(child, firstChild, false);
        }
    }

    private Element previousOf(Element child) {
        Element previous = null;
        // Stops at child: null for the first child, and the last child when child is not in the
        // list.
        for (Element e = firstChild; e != null && e != child; e = e.nextSibling) {
            previous = e;
        }
        return previous;
    }

    public final void detach() {
        if (parent != null) {
            Element p = parent;
            Element previous = p.previousOf(this);
            if (previous == null) {
                // Previous is null when this is the first child, so firstChild moves on to the
                // next sibling.
                if (p.firstChild == this) {
                    p.firstChild = nextSibling;
                }
            } else {
                previous.nextSibling = nextSibling;
            }
            // The parent is kept in p because the field is cleared below.
            p.requestLayout();
        }
        // Cleared even with no parent, so the element never keeps a stale sibling link.
        parent = null;
        nextSibling = null;
    }

    public void clearChildren() {
        // Each pass unlinks the current first child, so the loop ends once the list is empty; each
        // child is destroyed with its subtree.
        while (firstChild != null) {
            Element child = firstChild;
            child.detach();
            child.destroy();
        }
        requestLayout();
    }

    // Finds the element with this id in this subtree.
    public Element findChild(String id) {
        // Depth first in sibling order; the first match wins, this element included.
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            Element found = e.findChild(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Screen getScreen() {
        // Follows logical parents, so a popup reports the screen of the item that opened it.
        for (Element e = this; e != null; e = e.getLogicalParent()) {
            if (e instanceof Screen) {
                return (Screen) e;
            }
        }
        return null;
    }

    public final Desktop getDisplay() {
        // Always the UI manager's desktop, whether or not this element is shown on it.
        return ISIMUI.core.UIManager.getInstance().getDesktop();
    }

    // The focus group that manages this element: that of the nearest popup or screen.
    public FocusGroup getFocusGroup() {
        for (Element e = this; e != null; e = e.getLogicalParent()) {
            FocusGroup group = e.getFocusLoop();
            if (group != null) {
                return group;
            }
        }
        return null;
    }

    public FocusGroup getFocusLoop() {
        return null;
    }

    public final Element getCurrent() {
        // The same as getFirstChild.
        return firstChild;
    }


    /* LIFECYCLE */

    public void destroy() {
        // Marks, unbinds and recurses through the whole subtree without detaching anything, which
        // is why clearChildren detaches first.
        destroyed = true;
        if (owner != null) {
            owner.removeChild(this);
        }
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            e.destroy();
        }
    }

    public void release() {
        destroy();
    }

    // Called by a Node when this element is bound to it.
    final void setOwner(Node node) {
        owner = node;
    }

    final void onAdded() {
        // Reapplies the bindings of this element and of its descendants that have no node of their
        // own.
        applyBindings();
    }

    public void onExit() {
    }

    protected void onEnter() {
    }

    protected void onHide() {
    }

    public boolean onShow() {
        // Select and the key and pointer handlers pass this result on as handled.
        return false;
    }

    protected void onLayout() {
    }

    public void show() {
        // The desktop replaces the current screen for a Screen and stacks any other element on
        // top.
        getDisplay().showElement(this);
    }

    public final void hide() {
        Desktop desktop = getDisplay();
        // onExit and onHide run only when the desktop actually removed this element, so hiding a
        // layer that is not shown does nothing.
        if (desktop != null && desktop.removeElement(this)) {
            onExit();
            onHide();
        }
    }

    public boolean select() {
        return onShow();
    }


    /* BINDINGS */

    public final void bindNode(Node node) {
        // Binding the same node again does nothing; otherwise the old node drops this element
        // before the new one takes it, and null just unbinds.
        if (owner != node) {
            if (owner != null) {
                owner.removeChild(this);
            }
            if (node != null) {
                node.addChild(this);
            }
        }
    }

    public final void addBinding(String name, String[] keys, String expression) {
        BindingNode binding = new BindingNode(this, name, keys, expression);
        bindingList.append(binding);
        // Applied at once so the element shows the bound value before any change arrives.
        binding.applyBinding();
    }

    // Applies the bindings of this element and of its children that share its node.
    private void applyBindings() {
        for (BindingNode b = (BindingNode) bindingList.first(); b != null; b = b.nextNode) {
            b.applyBinding();
        }
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            // Children bound to a node of their own are skipped; only those sharing this element's
            // node are refreshed.
            if (e.owner == null) {
                e.applyBindings();
            }
        }
    }

    public final void onPropertyChanged(String key) {
        for (BindingNode b = (BindingNode) bindingList.first(); b != null; b = b.nextNode) {
            // Only bindings whose matchesKey accepts the changed key are reapplied.
            if (b.matchesKey(key)) {
                b.applyBinding();
            }
        }
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            if (e.owner == null) {
                e.onPropertyChanged(key);
            }
        }
        // Layout is requested after every change, matched or not.
        requestLayout();
    }

    public final void dispatch(byte code, String key, Node object, Items fresh) {
        // A command this element handles stops there; otherwise it goes down to children without a
        // node of their own.
        if (!handleCommand(code, key, object, fresh)) {
            for (Element e = firstChild; e != null; e = e.nextSibling) {
                if (e.owner == null) {
                    e.dispatch(code, key, object, fresh);
                }
            }
        }
        requestLayout();
    }

    public boolean handleCommand(byte type, String key, Node data, Items fields) {
        return false;
    }


    /* KEYS */

    public boolean handleKey(byte event, int key) {
        // Passes modifiers as 0.
        return handleKey(event, key, 0);
    }

    // Fire (16) on a focusable element selects it.
    public boolean handleKey(byte event, int key, int modifiers) {
        // Only event 10 with key 16 selects, and only on a focusable, active element.
        if (event == 10 && key == 16 && isFocusable() && isActive()) {
            return select();
        }
        return false;
    }

    public boolean handlePointer(byte event, int px, int py) {
        // Event 21 on a focusable element focuses it in its group, then selects it.
        if (event == 21 && isFocusable()) {
            FocusGroup group = getFocusGroup();
            if (group != null) {
                group.setFocused(this);
            }
            return select();
        }
        if (event == 21 && firstChild != null) {
            // Converts to content coordinates: an element at 10, 40 scrolled by 30 turns a point
            // at 15, 50 into 5, 40.
            Element child = getChildAt(px - x, py - y + scrollY);
            if (child != null) {
                return child.handlePointer(event, px - x, py - y + scrollY);
            }
        }
        return false;
    }

    public final Element getChildAt(int px, int py) {
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            // First visible child in sibling order whose half-open bounds hold the point; overlaps
            // go to the earlier sibling.
            if (e.isVisible() && px >= e.x && py >= e.y && px < e.x + e.width && py < e.y + e.height) {
                return e;
            }
        }
        return null;
    }

    public final boolean matchesKey(int key, byte event) {
        // Matches only event 10 with exactly the stored key; 0 means none, so key 0 never matches.
        return shortcuts != 0 && event == 10 && key == shortcuts;
    }

    public final boolean acceptsEvent(byte event) {
        return event == 10 || event == 12;
    }

    public boolean handleAction(byte event, int key) {
        return select();
    }

    public final boolean needsFocusGroup() {
        return false;
    }

    // Hands the group every element of this subtree that has shortcuts.
    public final void attachFocusGroup(FocusGroup group, boolean reset) {
        // A hidden element is not added, but its children are still visited.
        if (shortcuts != 0 && isVisible()) {
            group.addChild(this);
        }
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            e.attachFocusGroup(group, reset);
        }
    }

    /**
     * Finds the next (or, backwards, the previous) focusable element of root's subtree in tree
     * order, starting after from (or at the start when from is null). Hidden or disabled subtrees
     * and the soft-key bars are skipped.
     */
    public final Element findNext(Element root, Element from, Element unused, boolean forward,
                                  Alignment align, boolean focusableOnly, boolean visibleOnly,
                                  boolean activeOnly) {
        // All candidates are gathered in tree order first, so each call walks root's whole
        // subtree.
        java.util.Vector order = new java.util.Vector();
        root.collectFocusable(order, root);
        if (order.isEmpty()) {
            return null;
        }
        // A from that is not among the candidates counts as no starting point.
        int index = from == null ? -1 : order.indexOf(from);
        if (from != null && index < 0) {
            index = -1;
        }
        if (forward) {
            // With three candidates, forward from index 2 gives 3 and returns null, so there is no
            // wrap-around; backward with no start gives index 2.
            index = index < 0 ? 0 : index + 1;
        } else {
            index = index < 0 ? order.size() - 1 : index - 1;
        }
        if (index < 0 || index >= order.size()) {
            return null;
        }
        return (Element) order.elementAt(index);
    }

    private void collectFocusable(java.util.Vector order, Element root) {
        // An invisible or inactive element keeps its whole subtree out of focus.
        if (!isVisible() || !isActive()) {
            return;
        }
        // Bottom bars are skipped with their subtree unless the walk starts at them.
        if (this != root && (this instanceof ScreenBottomBar || this instanceof BottomBar)) {
            return;
        }
        // Root itself is never a candidate.
        if (this != root && isFocusable()) {
            order.addElement(this);
        }
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            e.collectFocusable(order, root);
        }
    }


    /* LAYOUT */

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getAbsoluteX() {
        // Sums x over the parents; unlike getAbsoluteY, no scroll is subtracted.
        int ax = x;
        for (Element e = parent; e != null; e = e.parent) {
            ax += e.x;
        }
        return ax;
    }

    public final int getAbsoluteY() {
        int ay = y;
        for (Element e = parent; e != null; e = e.parent) {
            // A child at y 50 in a parent at y 20 scrolled by 30 ends at 40, matching render.
            ay += e.y - e.scrollY;
        }
        return ay;
    }

    public Layout getLayoutManager() {
        Object layout = getAttribute("layout");
        // A Layout object in the style sheet wins; anything else falls back to Layouts.DEFAULT.
        return layout instanceof Layout ? (Layout) layout : Layouts.DEFAULT;
    }

    public Insets getHorizontalAlign() {
        return DEFAULT_HORIZONTAL_ALIGN;
    }

    public Insets getVerticalAlign() {
        return DEFAULT_VERTICAL_ALIGN;
    }

    public Insets getSizePolicy() {
        return DEFAULT_SIZE_POLICY;
    }

    public Alignment getAnchor() {
        return DEFAULT_ANCHOR;
    }

    public ColorScheme getBackground() {
        Object color = getAttribute("background-color");
        // A new ColorScheme on each call when a Color is styled; otherwise the shared EMPTY, which
        // paints nothing.
        return color instanceof Color ? new ColorScheme(((Color) color).getRgb()) : ColorSchemes.EMPTY;
    }

    public ColorScheme getLayoutData() {
        return ColorSchemes.EMPTY;
    }

    public Color getForeground() {
        // Inherited, so the text colour comes from the nearest ancestor that sets one.
        return (Color) getValue("color", true);
    }

    public final Color getColor() {
        return getForeground();
    }

    public Image[] getImages() {
        return null;
    }

    public final Alignment getAlignment() {
        Object align = getAttribute("align");
        return align instanceof Alignment ? (Alignment) align : Alignment.FILL;
    }

    public final Insets getInsets() {
        Object padding = getAttribute("padding");
        return padding instanceof Insets ? (Insets) padding : NO_INSETS;
    }

    public Gap getGap() {
        Object gap = getAttribute("gap");
        return gap instanceof Gap ? (Gap) gap : NO_GAP;
    }

    public Size getMinSize() {
        // Zero at this level, so a leaf measures to its padding alone.
        return new Size(0, 0, this);
    }

    public final Size getEmptySize() {
        return new Size(0, 0, this);
    }

    public final boolean fits(int extent) {
        // The extent is ignored; only visibility decides.
        return isVisible();
    }

    public Size measure(int extent) {
        if (!fits(extent)) {
            return getEmptySize();
        }
        Size size = new Size(0, 0, this);
        Layout layout = getLayoutManager();
        // With children the layout manager sizes them; a leaf is padding around its minimum size,
        // so padding 2 on each side around 10 by 8 gives 14 by 12.
        if (layout != null && firstChild != null) {
            layout.measure(this, extent, size);
        } else {
            Insets insets = getInsets();
            Size min = getMinSize();
            size.width = insets.left + min.width + insets.right;
            size.height = insets.top + min.height + insets.bottom;
        }
        return size;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        Layout layout = getLayoutManager();
        // Layout runs down the tree through this call: the layout's setBounds on each child
        // recurses, then layoutContent and onLayout run here.
        if (layout != null && firstChild != null) {
            layout.layout(this);
        }
        layoutContent();
        onLayout();
    }

    protected void layoutContent() {
    }

    public final void requestLayout() {
        // Only marks layout as needed in the UI manager; nothing is measured here.
        ISIMUI.core.UIManager.invalidateLayout();
    }

    public final void requestRedraw() {
        ISIMUI.core.UIManager.getInstance().refresh();
    }

    public final void invalidate() {
        requestRedraw();
    }

    public final void repaint(int x, int y, int width, int height) {
        requestRedraw();
    }

    public final void advance() {
        requestRedraw();
    }


    /* PAINT */

    // Paints this element and its visible children, each in its own coordinates.
    public final void render(Graphics g) {
        // Skips hidden or zero-sized elements together with all their children.
        if (!isVisible() || width <= 0 || height <= 0) {
            return;
        }
        // The caller's clip is saved because clipRect only narrows it, and setClip below puts it
        // back.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.translate(x, y);
        g.clipRect(0, 0, width, height);
        paint(g);
        paintText(g);
        // Children are drawn shifted up by scrollY inside this element's clip, while the element's
        // own paint is not scrolled.
        g.translate(0, -scrollY);
        for (Element e = firstChild; e != null; e = e.nextSibling) {
            e.render(g);
        }
        // Undoes both translations at once: back by x, and by y less scrollY.
        g.translate(-x, scrollY - y);
        g.setClip(cx, cy, cw, ch);
    }

    public void paint(Graphics g) {
        paintBackground(g);
    }

    protected void paintText(Graphics g) {
    }

    // Drawn after the background; text items draw their caret within paintText.
    protected void paintCaret(Graphics g) {
    }

    protected final void paintBackground(Graphics g) {
        ColorScheme background = getBackground();
        if (background != null) {
            // Drawn at 0, 0 because render has already translated to this element.
            background.paint(g, 0, 0, width, height);
        }
    }
}
