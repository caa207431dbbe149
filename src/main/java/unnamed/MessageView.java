package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;

/**
 * Shows HTML text: each word its own text item in the style of its tags, links and images between
 * them, all flowed left to right and wrapped at the width; "break" elements start a new line.
 */
public final class MessageView extends Element implements Layout {

    private String text;

    public MessageView() {
        super("message");
    }

    public final boolean setAttribute(String name, String value) {
        if ("text".equals(name)) {
            setText(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final Object getAttributeValue(String name) {
        return "text".equals(name) ? text : super.getAttributeValue(name);
    }

    public final MessageView withText(String html) {
        setText(html);
        return this;
    }

    public final void setText(String html) {
        text = html;
        clearChildren();
        if (html != null) {
            try {
                Tokenizer.parse(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8", new HtmlTagHandler(this));
            } catch (Exception e) {
                appendText(this, html, Font.STYLE_PLAIN);
            }
        }
        requestLayout();
    }

    // Adds each word of text as a text item with the given font style.
    static void appendText(MessageView view, String text, int style) {
        Tokenizer words = new Tokenizer(text, " \t\r\n");
        while (words.hasMoreTokens()) {
            TextItem word = new TextItem();
            word.scrollable = false;
            word.setFontStyle(style);
            word.setText(words.nextToken());
            view.append(word);
        }
    }

    public final Layout getLayoutManager() {
        return this;
    }

    public final void measure(Element parent, int width, Size size) {
        size.width = width;
        size.height = flow(width, false);
    }

    public final void layout(Element parent) {
        flow(getWidth(), true);
    }

    // Places the children in lines of the given width; returns the height they take.
    private int flow(int width, boolean place) {
        Insets insets = getInsets();
        int space = 4;
        int left = insets.left;
        int right = width - insets.right;
        int x = left;
        int y = insets.top;
        int lineHeight = 0;
        for (Element child = getFirstChild(); child != null; child = child.nextSibling) {
            if ("break".equals(child.getType())) {
                y += lineHeight;
                x = left;
                lineHeight = 0;
                continue;
            }
            Size size = child.measure(right - left);
            int childWidth = Math.min(size.width, right - left);
            if (x > left && x + childWidth > right) {
                y += lineHeight;
                x = left;
                lineHeight = 0;
            }
            if (place) {
                child.setBounds(x, y, childWidth, size.height);
            }
            x += childWidth + space;
            lineHeight = Math.max(lineHeight, size.height);
        }
        return y + lineHeight + insets.bottom;
    }
}
