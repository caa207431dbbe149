package unnamed;

// Space between the children of a container.
public final class Gap extends ColorScheme {

    public final int horizontalGap;
    public final int verticalGap;

    public Gap(int horizontalGap, int verticalGap, int color) {
        super(color);
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
    }
}
