/*
 * Holds one attribute binding of an owning element and serves as a link in a doubly linked list
 * through the Linkable methods. A binding holds either an expression or a key array. An expression
 * is expanded with properties of the owner's bound node, resolved through the UI manager and set
 * as a string attribute. A single key copies that node property as an object attribute instead.
 * matchesKey lets list walkers such as ListView.handleCommand pick the bindings for a command key,
 * and applyBinding does nothing while Element.getNode(owner) is null.
 */
package unnamed;

public final class BindingNode implements Linkable
{

    /**
     * Attribute set on the owner; also the message of the IllegalArgumentException thrown when the
     * owner rejects the value.
     */
    private final String name;
    /**
     * May be null. Only a one-element array makes applyBinding copy a property, but arrays of any
     * length take part in matchesKey.
     */
    private final String keys[];
    private final String expression;
    private BindingNode previousNode;
    /**
     * Protected so that ListView can walk the binding list directly through this field.
     */
    protected BindingNode nextNode;
    private final Element owner;

    /**
     * The byte argument is ignored; the package constructor always passes 0.
     */
    private BindingNode(Element owner, String name, String keys[], String expression, byte val)
    {
        this.owner = owner;
        this.name = name;
        this.keys = keys;
        this.expression = expression;
    }

    @Override
    public final Linkable getNext()
    {
        return nextNode;
    }

    @Override
    public final Linkable getPrevious()
    {
        return previousNode;
    }

    @Override
    public final void setNext(Linkable next)
    {
        nextNode = (BindingNode) next;
    }

    @Override
    public final void setPrevious(Linkable previous)
    {
        previousNode = (BindingNode) previous;
    }

    /**
     * Calls equals on each stored key, so a null argument never matches, and a null keys array
     * matches nothing.
     */
    protected final boolean matchesKey(String key)
    {
        if (keys != null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                if (keys[i].equals(key))
                {
                    return true;
                }
            }

        }
        return false;
    }

    protected final void applyBinding()
    {
        if (Element.getNode(owner) == null)
        {
            return;
        }
        // The expression takes precedence, so keys are ignored whenever an expression is present.
        if (expression != null)
        {
            String expanded = expandExpression(expression);
            // The expanded text is passed through UIManager.resolveValue before it is set; a false
            // return from the owner becomes an exception.
            if (!owner.setAttribute(name, ISIMUI.core.UIManager.resolveValue(expanded)))
            {
                throw new IllegalArgumentException(name);
            }
        } else
        if (keys != null)
        {
            int attrCount = keys.length;
            // Key arrays with any length other than one set nothing here.
            if (attrCount == 1)
            {
                if (!owner.setObjectAttribute(name, Element.getNode(owner).getProperty(keys[0])))
                {
                    throw new IllegalArgumentException(name);
                }
            }
        }
    }

    // Replaces each "@{property|default}" with the bound node's value
    private String expandExpression(String expr)
    {
        // Only the first marker is replaced in this call, and the text after its closing brace is
        // expanded recursively. For example, with a = "x" and no value for c, "A@{a|d}B@{c}" gives
        // "A" + "x" + expand("B@{c}") = "AxB".
        int start = expr.indexOf("@{");
        if (start != -1)
        {
            int end = expr.indexOf("}", start);
            // A "@{" with no later "}" is left in the text unchanged.
            if (end != -1)
            {
                StringBuffer out = new StringBuffer(expr.substring(0, start));
                String propertyName = expr.substring(start + 2, end);
                String value = null;
                // Text after the first "|" is the default, used when there is no node or getString
                // returns null. For example, "@{size|10}" yields "10" in that case.
                int defaultDelimiter = propertyName.indexOf("|");
                if (defaultDelimiter != -1)
                {
                    if (Element.getNode(owner) != null)
                    {
                        value = Element.getNode(owner).getString(propertyName.substring(0, defaultDelimiter));
                    }
                    if (value == null)
                    {
                        value = propertyName.substring(defaultDelimiter + 1);
                    }
                } else
                if (Element.getNode(owner) != null)
                {
                    value = Element.getNode(owner).getString(propertyName);
                }
                if (value != null)
                {
                    out.append(value);
                }
                out.append(expandExpression(expr.substring(end + 1)));
                expr = out.toString();
            }
        }
        return expr;
    }

    @Override
    public final int compare(Linkable other, int mode)
    {
        return 0;
    }

    static String getName(BindingNode binding)
    {
        return binding.name;
    }

    BindingNode(Element owner, String name, String keys[], String expression)
    {
        this(owner, name, keys, expression, (byte) 0);
    }
}
