/*
 * Renders one child element per item of a bound Items collection. Each child is inflated from the
 * markup held in the "renderer" attribute and then bound to its item node. renderedItems maps each
 * item node to its element, so later commands can find, move or remove that element. Setting
 * "items" rebuilds everything, while handleCommand applies incremental changes for commands whose
 * key matches one of this element's bindings. Layout and alignment are fixed for every list: top
 * alignment with a left-aligned box layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ListView extends Element
{

    /**
     * Shared by all instances and returned through getAttribute.
     */
    private static final Alignment alignment;
    private static final Layout layoutManager;
    /**
     * Holds the renderer markup as bytes. It stays null until a non-empty renderer is set and is
     * rewound before each use.
     */
    private ByteArrayInputStream rendererStream;
    /**
     * Keys are item nodes, and values are the elements rendered for them.
     */
    private final Hashtable renderedItems;

    public ListView()
    {
        this("list");
    }

    public ListView(String type)
    {
        super(type);
        renderedItems = new Hashtable();
    }

    @Override
    public boolean setAttribute(String name, String value)
    {
        if ("renderer".equals(name))
        {
            // A null or empty renderer is rejected, and the previous stream stays in place.
            if (value != null && value.length() != 0)
            {
                this.rendererStream = new ByteArrayInputStream(value.getBytes());
                return true;
            }
            return false;
        }
        return super.setAttribute(name, value);
    }

    @Override
    public final boolean setObjectAttribute(String name, Object value)
    {
        if ("items".equals(name))
        {
            // Null clears the list, and any type other than Items is rejected with false.
            if (value instanceof Items)
            {
                fillItems((Items) value);
                return true;
            }
            if (value == null)
            {
                fillItems(null);
                return true;
            }
            return false;
        }
        return super.setObjectAttribute(name, value);
    }

    @Override
    public final boolean hasAttribute(String name)
    {
        if ("items".equals(name))
        {
            // Reported as present even before any items have been set.
            return true;
        }
        return super.hasAttribute(name);
    }

    @Override
    protected final Object getAttribute(String name)
    {
        if ("layout".equals(name))
        {
            return layoutManager;
        }
        if ("align".equals(name))
        {
            return alignment;
        }
        return super.getAttribute(name);
    }

    private void fillItems(Items items)
    {
        // Existing children are removed first, so a repeated set replaces the list instead of
        // appending to it.
        clearItems();
        if (items != null)
        {
            try
            {
                items.reset();
                while (items.hasNext())
                {
                    Linkable item = items.next();
                    // Each item is appended in order, with no neighbour.
                    renderItem((Node) item, null, false);
                }
            } catch (ClassCastException e)
            {
                // An item that is not a Node stops the fill at that point, and items rendered
                // before it remain.
                e.printStackTrace();
            }
        }
    }

    /**
     * The shared stream is rewound before each inflation, since an earlier item may have consumed
     * it. With no renderer nothing is built and null is returned. The new screen is placed next to
     * the neighbour's screen, or appended if there is no neighbour or it has no screen.
     */
    private Element renderItem(Node item, Node neighbour, boolean after)
    {
        if (rendererStream != null)
        {
            rendererStream.reset();
            return createItemScreen(item, rendererStream, neighbour != null ? getItemScreen(neighbour) : null, after);
        }
        return null;
    }

    private Element createItemScreen(Node item, InputStream source, Element reference, boolean after)
    {
        Element screen;
        // The item is passed to inflate and then bound to the new element.
        screen = ISIMUI.core.UIManager.inflate(source, item);
        screen.bindNode(item);
        if (reference != null)
        {
            insertChild(screen, reference, after);
        } else
        {
            addChild(screen);
        }
        // Rendering the same node again maps it to the new element, while the earlier element
        // stays as a child outside the map.
        renderedItems.put(item, screen);
        return screen;
    }

    private void removeItem(Element el)
    {
        if (el != null)
        {
            // The map entry is found by the element's key, so it is only removed when that key
            // equals the node the element was stored under.
            renderedItems.remove(el.getKey());
            el.destroy();
            el.detach();
        }
    }

    private void clearItems()
    {
        // Focus is dropped before the children are cleared.
        unfocus();
        clearChildren();
        renderedItems.clear();
    }

    private Element getItemScreen(Node item)
    {
        return (Element) renderedItems.get(item);
    }

    @Override
    public final boolean handleCommand(byte type, String key, Node data, Items fields)
    {
        Element last;
        Linkable item;
        if (!isActive())
        {
            // Inactive lists ignore every command.
            return false;
        }
        BindingNode binding;
        // The first binding whose keys match handles the command; an unknown type breaks out of
        // the switch and tries the next binding.
        for (binding = (BindingNode) bindingList.first(); binding != null; binding = binding.nextNode)
        {
            if (binding.matchesKey(key))
            {
                switch (type)
                {
                    default:
                        break;

                    case 1:
                        // Type 1 appends the item's element at the end.
                        renderItem(data, null, false);
                        return true;

                    case 2:
                        // Type 2 inserts before the screen of the following node. If that node is
                        // null or has no screen, the element is appended.
                        Node next = (Node) data.getNext();
                        renderItem(data, next, false);
                        return true;

                    case 3:
                        Node previous = (Node) data.getPrevious();
                        // Type 3 inserts after the screen of the preceding node, or appends if
                        // there is none.
                        renderItem(data, previous, true);
                        return true;

                    case 4:
                        // Type 4 removes the item's screen; a node without one makes this a no-op.
                        removeItem(getItemScreen(data));
                        return true;

                    case 7:
                        clearItems();
                        return true;

                    case 5:
                        last = null;
                        // Type 5 reorders existing screens to match the order of fields. The first
                        // is attached at the front, and each later one goes after the previous;
                        // nodes with no screen are skipped in the loop.
                        fields.reset();
                        if (fields.hasNext())
                        {
                            Element first = getItemScreen((Node) fields.next());
                            last = first;
                            attachFirst(first);
                        }
                        while (fields.hasNext())
                        {
                            Element current = getItemScreen((Node) fields.next());
                            if (current != null)
                            {
                                insertAfter(current, last, true);
                                last = current;
                            }
                        }
                        return true;

                    case 6:
                        // Brings the rendered screens in line with the new item sequence
                        fields.reset();
                        if (fields.hasNext())
                        {
                            // Merge walk over the full node list with two cursors: item, the next
                            // node expected from fields, and currentScreen, the next existing
                            // child. Nodes matching neither are skipped. For example, with screens
                            // for A and C, fields B, C and nodes A, B, C: A's screen is removed, B
                            // is created before C's screen, and C is kept.
                            NodeList nodes = fields.getNodes();
                            item = fields.next();
                            Element currentScreen = getCurrent();
                            for (Linkable node = nodes.first(); node != null; node = node.getNext())
                            {
                                boolean isItem = node.equals(item);
                                boolean isCurrent = currentScreen != null && node.equals(currentScreen.getKey());
                                if (!isCurrent && !isItem)
                                {
                                    continue;
                                }
                                // The node is both expected and already shown, so it is kept and
                                // both cursors advance.
                                if (isCurrent && isItem)
                                {
                                    item = null;
                                    if (fields.hasNext())
                                    {
                                        item = fields.next();
                                    }
                                    currentScreen = currentScreen.nextSibling;
                                } else
                                {
                                    if (!isCurrent && isItem)
                                    {
                                        // Only the item matches, so it is rendered before the
                                        // current screen, or appended when no screens remain; then
                                        // only the item cursor advances.
                                        if (currentScreen != null)
                                        {
                                            if (rendererStream != null)
                                            {
                                                rendererStream.reset();
                                                createItemScreen((Node) item, rendererStream, currentScreen, false);
                                            }
                                        } else
                                        {
                                            renderItem((Node) item, null, false);
                                        }
                                        if (fields.hasNext())
                                        {
                                            item = fields.next();
                                        } else
                                        {
                                            item = null;
                                        }
                                    } else
                                    if (isCurrent && !isItem)
                                    {
                                        // Only the screen matches, so the node is no longer
                                        // wanted; its screen is removed and the screen cursor
                                        // advances.
                                        Element nextScreen = currentScreen.nextSibling;
                                        removeItem(currentScreen);
                                        currentScreen = nextScreen;
                                    }
                                    // Stops early once both cursors are exhausted.
                                    if (item == null && currentScreen == null)
                                    {
                                        break;
                                    }
                                }
                            }

                            return true;
                        } else
                        {
                            // An empty field sequence clears every rendered screen.
                            clearItems();
                            return true;
                        }
                }
            }
        }

        return false;
    }

    static
    {
        alignment = Alignment.TOP;
        layoutManager = new BoxLayout(false, Alignment.LEFT);
    }
}
