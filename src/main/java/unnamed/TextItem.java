/*
 * A single-line text element that sizes itself to its font. When the text is wider than its
 * content area, it slides the text sideways with a ScrollTask scheduled on Timers. layoutContent
 * computes the aligned text origin and rebuilds the slider, focus events start or stop it, and
 * paintText draws at the current origin.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem
        extends TextElement {

    protected int textX, textY;
    protected int availableHeight;

    // Slide only if the item has input focus
    private boolean focusSlideOnly = true;

    private int homeX;
    private int slideDirection = 1;
    private Task slider;

    protected boolean scrollable = true;

    public TextItem() {
        this("text");
    }

    public TextItem(String type) {
        super(type);
    }


    public boolean setAttribute(String key, String value) {
        if ("focusslideonly".equals(key)) {
            this.focusSlideOnly = Booleans.parse(value);
            return true;
        }
        return super.setAttribute(key, value);
    }

    public final Layout getLayoutManager() {
        return null;
    }

    public final Size measure(int extent) {
        Size size;
        // When fits rejects the extent, the empty size is used instead of measuring the text.
        if (fits(extent)) {
            size = super.measure(extent);
            String text = getText();
            Font font;
            if ( (font = getFont()) != null) {
                Size minSize = getMinSize();
                // The text width replaces the minimum width inside the inherited size: with
                // minimum 10, base width 14 and text 50 wide, width becomes 14 + 50 - 10 = 54.
                // Null text is measured as one space.
                int width = Math.max(minSize.width,
                                     text != null ? font.stringWidth(text) :
                                                    font.charWidth(' '));
                size.width += width - minSize.width;
                int height  = Math.max(minSize.height, font.getHeight());
                size.height += height - minSize.height;
            }
        } else
            size = getEmptySize();
        return size;
    }


    public final Element append(Element child) {
        return null;
    }


    protected void layoutContent() {

        final Insets insets = getInsets();
        // availableHeight is the height minus vertical insets, the vertical extent for alignment.
        availableHeight = getHeight() - insets.top - insets.bottom;
        this.textX = insets.left;
        this.textY = insets.top;

        String text;
        if ( (text = getTextValue()) != null) {

            Font font                       = getFont();
            final Alignment thisAlign       = getAlignment();
            final int textWidth             = font.stringWidth(text);
            final int targetWidth           = getWidth() - insets.left - insets.right;

            if (thisAlign != null) {
                textX += thisAlign.offsetX(targetWidth, textWidth);
                textY += thisAlign.offsetY(availableHeight, font.getHeight());
            }
            homeX = textX;

            // Any previous slider is unscheduled before a new one may be made, so a relayout does
            // not leave the old task running.
            if (slider != null) {
                Timers.INSTANCE.remove(slider);
                slider = null;
            }

            if (textWidth > targetWidth && scrollable) {
                final int overflow = textWidth - targetWidth;
                // The range spans overflow pixels: with left inset 2 and text 30 px too wide, left
                // = min(textX, -28) and right = left + 30.
                int left        = Math.min(this.textX, -overflow + insets.left);
                int right       = left + overflow;
                slideDirection  = 1;
                slider          = new ScrollTask(this, left, right);
                // The slider is always built but starts now only if sliding is not limited to
                // focus or the item already has focus; otherwise onFocus schedules it.
                if (!focusSlideOnly || isFocused()) {
                    Timers.INSTANCE.schedule(slider);
                }
            }
        }
        invalidate();
    }


    public void paint(Graphics g) {
        paintBackground(g);
    }

    protected void paintText(Graphics g) {

        final String text   = getTextValue();
        int width;
        if (text != null) {

            Color fgnd;
            if ( (fgnd = getForeground()) != null) {
                g.setColor(fgnd.getRgb());
            } else {
                g.setColor(0);
            }

            final Insets insets = getInsets();
            g.setFont(getFont());
            int fontWidth   = getFont().stringWidth(text);

            width            = getWidth() - insets.left - insets.right;
            // Non-scrollable overflowing text is shifted left by the overflow plus 4 so its end
            // stays visible: width 100 and text 130 draw at textX - 34.
            if (fontWidth > width && !scrollable) {
                g.drawString(text,
                             textX - (fontWidth - width) - 4,
                             textY, 0);
            } else {
                g.drawString(text, textX,
                             textY, 0);
            }
        }
    }


    protected void onFocus(Element prev) {
        if (scrollable && slider != null) {
            Timers.INSTANCE.remove(slider);
            Timers.INSTANCE.schedule(slider);
        }
    }

    protected void onBlur(Element next) {
        if (scrollable && slider != null) {
            Timers.INSTANCE.remove(slider);
            // Blur stops sliding, puts the text back at its aligned start and resets the direction
            // to 1.
            textX = homeX;
            slideDirection = 1;
        }
    }


/* SCROLLER */

    static int reverseDirection(TextItem t,
                                 int direction) {
        // Flips the stored direction between 1 and -1 and returns the new value; the passed
        // direction is ignored.
        return t.slideDirection = -t.slideDirection;
    }

    static int getSlideDirection(TextItem t) {
        return t.slideDirection;
    }
}
