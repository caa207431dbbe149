package unnamed;

// Space between the children of a container.
public final class Gap {

    public final int horizontalGap;
    public final int verticalGap;

    public Gap(int horizontalGap, int verticalGap) {
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
    }
}
