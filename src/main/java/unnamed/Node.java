/*
 * Holds a sparse table of Property entries keyed by name, optional per-key ItemKey bindings, and a
 * Vector of child Elements. getProperty first asks the findOverride hook, then evaluates the
 * stored entry with its binding. Each change made through retain, release, remove, reset or
 * setBinding is broadcast to the children with a numeric code. It also implements Linkable with
 * next and previous links and a compare that treats any two items as equal.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Node
        implements Linkable {

    /* GLOBALS */

    private Hashtable entries;                  // sparse table of properties
    private Hashtable bindings;                 // sparse table of data bindings
    private Vector children;                    // object branches

    private Node next;                          // parent's child linked list
    private Node previous;                      // tracks changes


    /* LIST */

    public final Linkable getPrevious() {
        return previous;
    }

    public final Linkable getNext() {
        return next;
    }

    public final void setPrevious(Linkable previous) {
        this.previous = (Node)previous;
    }

    public final void setNext(Linkable next) {
        this.next = (Node)next;
    }

    public int compare(Linkable item,
                       int kind) {
        return 0;
    }


    /* PROPERTIES */

    public final Object getProperty(final String key) {
        Object result = null;
        // Subclasses can shadow any stored entry through findOverride; a null from it falls back
        // to the stored entry.
        if ( (result = findOverride(key)) == null) {
            result = resolve(key, true);
        }
        return result;
    }

    protected Object findOverride(String key) {
        return null;
    }

    public final String getString(final String key) {
        try {
            // A value that is not a String makes the cast fail, and the caught exception turns
            // that into null.
            return (String)getProperty(key);
        } catch (final Exception e) { }
        return null;
    }


    // Returns the raw entry for the given key.
    public final Property getEntry(final String key) {
        try {
            if (entries == null) return null;
            return(Property)entries.get(key);
        } catch (final Exception e) { }
        return null;
    }

    public final int getIntValue(final String key) {
        Property entry;
        if ( (entry = getEntry(key)) != null)
            return entry.getInt();
        // A missing entry reads as 0, which cannot be told apart from a stored 0.
        return 0;
    }

    private Items resolve(final String key,
                         final boolean flag) {
        Property entry;
        if ( (entry = getEntry(key)) != null) {
            ItemKey binding = null;
            if (bindings != null) {
                binding = (ItemKey)bindings.get(key);
            }
            return entry.evaluate(binding);
        }
        return null;
    }

    public final int retain(final String key, final Node value) {

        if (value == null) return -1;

        // Look up the entry.
        if (entries == null) entries = new Hashtable();
        Property entry;
        // Hashtable holds no null values, so containsKey true with a null entry means the stored
        // value is not a Property; that key is left as it is and -1 is returned.
        if ( (entry = getEntry(key)) == null && !entries.containsKey(key)) {
            entry = new Property();
            entries.put(key, entry);
        }

        if (entry != null) {
            entry.retain(value);
            // Children get code 1 with the retained node, and the return value is the entry's int
            // after retaining.
            dispatch((byte) 1, key, value, null);
            return entry.getInt();
        }

        return -1;
    }


    // Releases an object.
    public final int release(final String key, final Node val) {
        Property entry;
        // Look up the entry.
        if (val != null && entries != null &&
                (entry = getEntry(key)) != null) {
            int cnt = entry.getInt();
            entry.release(val);
            dispatch((byte) 4, key, val, null);
            // This returns one less than the prior value only when release lowered it, so 3
            // dropping to 2 returns 2. An unchanged value, a null node or an unknown key gives -1.
            if(entry.getInt() < cnt) {
                return cnt - 1;
            }
        }
        return -1;
    }

    // Removes an entry.
    public final void remove(final String key) {

        if (entries != null) {
            // Children are notified with code 7 whenever the table exists, even if the key was
            // absent.
            entries.remove(key);

            // Notify any branches.
            dispatch((byte) 7, key, null, null);
        }
    }


    public final void reset(String key, int kind) {

        // Look up the entry.
        Property entry;
        if ( (entry = getEntry(key)) != null) {
            entry.reset(kind);
            // After resetting, the key is evaluated again so children receive the fresh items with
            // code 5.
            dispatch((byte) 5,key,null,resolve(key,true));
        }
    }

    public final void setBinding(String key, ItemKey binding) {
        // Look up the entry.
        Property entry;
        if ( (entry = getEntry(key)) != null) {
            // A null binding drops this key's binding.
            if (binding == null) {
                if (bindings != null) bindings.remove(key);
            } else {
                // Valid data context.
                if (bindings == null) {
                    bindings = new Hashtable();
                }
                bindings.put(key, binding);
            }
            // Code 6 carries the entry evaluated with the new binding, or with null when the
            // binding was dropped.
            dispatch((byte) 6, key, null,
                     entry.evaluate(binding));
        }
    }


    public final void addChild(Element child) {
        if (children == null) {
            children = new Vector();
        } else if (children.contains(child)) return;
        children.addElement(child);
        child.setOwner(this);
        child.onAdded();
    }

    public final void removeChild(Element child) {
        if (children != null) {
            child.setOwner(null);
            children.removeElement(child);
        }
    }

    protected final void propagate(String changedKey) {
        if (children != null) {
            // Children are visited from last added to first, as in dispatch.
            int i = children.size() - 1;
            while(i >= 0) {
                ((Element)children.elementAt(i))
                        .onPropertyChanged(changedKey);
                --i;
            }
        }
    }

    private void dispatch(byte code, String key, Node object,
                          Items fresh) {
        if (children != null) {
            int i = children.size() - 1;
            while(i >= 0) {
                ((Element)children.elementAt(i))
                        .dispatch(code, key, object, fresh);
                --i;
            }
        }
    }
}
