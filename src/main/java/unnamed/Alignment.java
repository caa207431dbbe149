package unnamed;

/**
 * Where a block goes inside the room it has, on each axis: at the start, centred, at the end or
 * stretched over all of it. The four directions double as the focus moves of the arrow keys.
 */
public final class Alignment {

    private static final int START_POS = 0, CENTER_POS = 1, END_POS = 2, FILL_POS = 3;

    public static final Alignment START = new Alignment(START_POS, START_POS);
    public static final Alignment END = new Alignment(END_POS, END_POS);
    public static final Alignment CENTER = new Alignment(CENTER_POS, CENTER_POS);
    public static final Alignment FILL = new Alignment(FILL_POS, START_POS);
    public static final Alignment LEFT = new Alignment(START_POS, CENTER_POS);
    public static final Alignment RIGHT = new Alignment(END_POS, CENTER_POS);
    public static final Alignment TOP = new Alignment(FILL_POS, START_POS);
    public static final Alignment UP = new Alignment(START_POS, START_POS);
    public static final Alignment DOWN = new Alignment(START_POS, END_POS);

    private final int horizontal;
    private final int vertical;

    private Alignment(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public final boolean isFill() {
        return horizontal == FILL_POS;
    }

    public final int offsetX(int available, int size) {
        return offset(horizontal, available, size);
    }

    public final int offsetY(int available, int size) {
        return offset(vertical, available, size);
    }

    private static int offset(int position, int available, int size) {
        if (position == CENTER_POS) {
            return Math.max(0, (available - size) / 2);
        }
        if (position == END_POS) {
            return Math.max(0, available - size);
        }
        return 0;
    }
}
