package unnamed;

// Layout data: where a child sits in the room its container gives it.
class AlignedScheme extends ColorScheme {

    final Alignment alignment;
    final int weight;

    AlignedScheme(Alignment alignment) {
        this(alignment, FixedPoint.ONE, -1);
    }

    AlignedScheme(Alignment alignment, int weight, int color) {
        super(color);
        this.alignment = alignment;
        this.weight = weight;
    }
}
