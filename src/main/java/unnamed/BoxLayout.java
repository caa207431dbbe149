package unnamed;

public final class BoxLayout
        implements Layout {

    /* GLOBALS */

    public boolean horizontal;
    private Alignment alignment;


    /* CTORS */

    public BoxLayout() {
        this(true, Alignment.START);
    }

    public BoxLayout(boolean horizontal) {
        this(horizontal, Alignment.START);
    }

    public BoxLayout(boolean horizontal, Alignment alignment) {
        this.horizontal = horizontal;
        this.alignment = alignment;
    }


    /* LAYOUT */

    public final void measure(Element parent, int width,
                              Size size) {
        arrange(parent, false, width, size);
    }

    public final void layout(Element parent) {
        arrange(parent, true, parent.getWidth(), null);
    }

    /**
     * Shared by measure and layout. When place is false, only size is filled; when true,
     * children get bounds and size is unused.
     */
    private void arrange(Element parent, boolean place,
                         int ext, Size size) {

        final Alignment thisAlign = parent.getAlignment();
        final Insets insets = parent.getInsets();
        final Size minSiz     = parent.getMinSize();
        final Gap gap         = parent.getGap();

        ext  -= insets.left + insets.right;
        // The inner height, used to align the block vertically.
        int innerHeight = parent.getHeight() - insets.top - insets.bottom;

        Element child;
        Size temp;

        // Calculate 1D extent of all children.
        int len        = 0;
        int len2       = 0;
        Size hSiz      = null;      // the top of the chain
        Size tSiz      = null;      // current tail of chain
        child  = parent.getFirstChild();
        while (child != null) {

            // Don't include hidden children or line breaks.
            if (!child.isVisible() || "break".equals(child.getType())) {
                child = child.nextSibling;
                continue;
            }

            // Size the child.
            temp = child.measure(ext);

            if (horizontal) {
                // A gap is added only before the second and later children, never before the
                // first.
                len += temp.width + ((hSiz != null)?gap.horizontalGap:0);
                len2 = Math.max(temp.height, len2);
            } else {
                len  = Math.max(temp.width, len);
                len2 += temp.height + ((hSiz != null)?gap.verticalGap:0);
            }

            // Put this on the chain.
            if (hSiz == null) {
                hSiz     = temp;
                tSiz     = temp;
            } else {
                // The measured Size objects are linked through next and reused in the layout pass,
                // together with their element.
                tSiz.next    = temp;
                tSiz         = temp;
            }

            child = child.nextSibling;
        }

        // Just calculate group's minimum requirements
        if (!place) {
            size.width  = insets.left + Math.max(minSiz.width, len)
                    + insets.right;
            size.height  = insets.top + Math.max(minSiz.height, len2)
                    + insets.bottom;
            return;
        }

        // Calculate the cumulative 1D extent aligning children on the other
        // axis (horizontaly for a vertical group, vertically for a horizontal
        // group).
        int offset     = 0;
        int offset2    = 0;
        // With no parent alignment, both offsets stay 0.
        if (thisAlign != null) {
            // Fill widens the cross axis to the full inner area, which the per-child fill below
            // then uses.
            if (thisAlign.isFill()) {
                if (horizontal)
                    len2 = innerHeight;
                else
                    len  = ext;
            }
            offset         = thisAlign.offsetX(ext, len);
            offset2        = thisAlign.offsetY(innerHeight, len2);
            offset         += insets.left;
            offset2        += insets.top;
        }

        int width, height, loc;
        if (horizontal) {

            temp = hSiz;
            while (temp != null) {

                // Set the child.
                child   = temp.element;
                width   = temp.width;
                height  = temp.height;

                // Each child's alignment is applied on the cross axis only. Along the main axis,
                // children are packed in order.
                if (this.alignment.isFill()) {
                    loc     = 0;
                    height  = len2;
                } else {
                    loc     = this.alignment.offsetY(len2, height);
                }

                child.setBounds(offset, offset2 + loc, width, height);


                // Advance the offset by the size of the child and
                // any gap.
                offset += width + gap.horizontalGap;

                // Advance to the sibling.
                temp = temp.next;
            }

        } else {

            // Align vertically
            temp = hSiz;
            while (temp != null) {

                // Set the child.
                child   = temp.element;
                width   = temp.width;
                height  = temp.height;

                if (this.alignment.isFill()) {
                    loc     = 0;
                    width   = len;
                } else {
                    loc     = this.alignment.offsetX(len, width);
                }

                child.setBounds(offset + loc, offset2, width, height);

                // Advance the offset by the size of the child and
                // any gap.
                offset2 += height + gap.verticalGap;

                // Advance to the sibling.
                temp = temp.next;
            }
        }
    }
}
