/*
 * Base for elements that display text. It stores the text, requests layout when the text changes
 * and exposes it as the "text" attribute. getFont builds a Font from an inherited face and size
 * plus style bits ORed over every ancestor. The result is cached until UIManager.styleVersion
 * changes or focus changes. setFontStyle overrides what this element reports for "font-style".
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class TextElement extends ElementBase
{

    private Integer fontStyleValue = null;
    private Integer fontStyle = null;
    private Integer fontSize = null;
    protected String text;
    private Font font;
    /**
     * Style version at which the cached font was built.
     */
    private int fontVersion;

    public TextElement(String type)
    {
        super(type);
    }

    @Override
    public boolean setAttribute(String name, String raw)
    {
        if ("text".equals(name))
        {
            setText(raw);
            return true;
        }
        return super.setAttribute(name, raw);
    }

    @Override
    public final Object getAttributeValue(String name)
    {
        if ("text".equals(name))
        {
            return text;
        }
        return super.getAttributeValue(name);
    }

    @Override
    public boolean isFocusable()
    {
        return false;
    }

    public final void setFontStyle(int style)
    {
        // Takes effect when the cached font is next rebuilt; neither a layout nor a cache reset is
        // requested here.
        fontStyle = new Integer(style);
    }

    public final String getText()
    {
        return text;
    }

    /**
     * Overridable source of the text to display; the base version returns the stored text.
     */
    protected String getTextValue()
    {
        return text;
    }

    public TextElement setText(String textValue)
    {
        text = textValue;
        // Changed text needs measuring again, hence the layout request.
        requestLayout();
        return this;
    }

    // Font styles are combined over the whole parent chain
    protected final Font getFont()
    {
        // Rebuilds the font when no font is cached or the global style version has moved on.
        if (font == null || fontVersion != ISIMUI.core.UIManager.styleVersion)
        {
            fontVersion = ISIMUI.core.UIManager.styleVersion;
            int face = 0;
            Object face_val = resolveProperty("font-face", true);
            if (face_val != null)
            {
                // A missing face, style or size stays 0, which MIDP defines as FACE_SYSTEM,
                // STYLE_PLAIN and SIZE_MEDIUM.
                face = ((Integer) face_val).intValue();
            }
            int styles = 0;
            Object styles_val;
            for (Element parent = this; parent != null; parent = parent.parent)
            {
                styles_val = parent.resolveProperty("font-style", false);
                if (styles_val != null)
                {
                    // Bits accumulate, so an ancestor's STYLE_BOLD combined with this element's
                    // STYLE_ITALIC yields bold italic.
                    styles |= ((Integer) styles_val).intValue();
                }
            }
            int size = 0;
            Object size_val = resolveProperty("font-size", true);
            if (size_val != null)
            {
                size = ((Integer) size_val).intValue();
            }
            font = Font.getFont(face, styles, size);

        }

        return font;

    }

    @Override
    protected final Object getAttribute(String name)
    {
        Object value = null;
        if (fontStyle != null && "font-style".equals(name))
        {
            value = fontStyle;
        } else
        {
            value = super.getAttribute(name);
        }

        return value;
    }

    @Override
    public void setFocused(boolean focused)
    {
        // The cache is dropped so that the focused state can resolve different font properties.
        font = null;
        super.setFocused(focused);
    }
}
