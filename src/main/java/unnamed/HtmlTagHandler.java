package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

class HtmlTagHandler
        implements HtmlHandler {

    /**
     * Nesting counters: a style applies while its depth is non-zero, so nested or repeated tags
     * close correctly.
     */
    short boldDepth;
    short italicDepth;
    short underlineDepth;
    private final MessageView view;
    String pendingText;
    String linkUrl;


    HtmlTagHandler(MessageView view) {
        this.view       = view;
        boldDepth       = 0;
        italicDepth     = 0;
        underlineDepth  = 0;
        pendingText   	= null;
        linkUrl = null;
    }


    public void startDocument() {}


    public void startTag(String name, Hashtable attributes) {

        // Text seen before this tag is emitted with the styles in effect before the tag changes
        // them.
        flushPendingText();

        if ("b".equals(name) || "strong".equals(name)) {
        	++boldDepth;
        }

        else if ("i".equals(name)) {
        	++italicDepth;
        }

        else if ("u".equals(name)) {
            ++underlineDepth;
        }

        else if("a".equals(name)) {
			Object href;
        	// Without href, linkUrl keeps whatever it held, and the link gets no action.
        	if ( (href = attributes.get("href")) != null) {
        	    linkUrl = (String) href;
        	}
        }

        else if ("img".equals(name)) { 
        	Object src;
        	if( (src = attributes.get("src")) != null) {
        	    // Appended immediately. The flush above keeps it after the preceding text.
                view.append(new AnimatedImage().setSource((String)src));
        	}
        }
    }


    public void endTag(String name) {

        boolean paragraph = false;

        if ("a".equals(name)) {
            // Text inside the link becomes the link's own text item and is not emitted as styled
            // text.
            Link link = new Link("hyperlink");
            link.append(new TextItem().setText(pendingText));
            if (linkUrl != null) {
            	link.setAction("goUrl(" + linkUrl + ")");
            	// Cleared so a following link without href gets no action.
            	linkUrl = null;
            }
            view.append(link);
            pendingText = null;
            return;
        }


        // Inside a link, text stays pending for the link's own text item.
        if (linkUrl == null) {
            flushPendingText();
        }

        // paragraph is true only for p and div. These add a spacer and a second break, while <br>
        // adds a single break.
        if ("br".equals(name) || (paragraph = "p".equals(name)) || (paragraph = "div".equals(name))) {
            view.append(new Element("break"));
            if(paragraph) {
                view.append(new TextItem().setText(" "));
                view.append(new Element("break"));
            }
            return;
        }

        if ("b".equals(name) || "strong".equals(name)) {
        	--boldDepth;
        }

        else if ("i".equals(name)) {
        	--italicDepth;
        }

        else if ("u".equals(name)) {
            --underlineDepth;
        }
    }


    public void endDocument() {
        // Text after the last tag is emitted too.
        flushPendingText();
    }


    private void flushPendingText() {

        if (pendingText != null) {

            int style = Font.STYLE_PLAIN;
			if(boldDepth != 0) {
				style |= Font.STYLE_BOLD;
			}

			if (italicDepth != 0) {
				style |= Font.STYLE_ITALIC;
			}

			if(underlineDepth != 0) {
				style |= Font.STYLE_UNDERLINED;
			}

            MessageView.appendText(this.view, pendingText, style);
            pendingText = null;
        }
    }


    public void handleText(String text, boolean whitespace) {
        // Replaces any unflushed text, except inside a link, where it is added to it. It is emitted
        // at the next start or end tag.
        pendingText = (linkUrl != null && pendingText != null) ? pendingText + text : text;
    }
}
