package unnamed;

// A bar background placed at one end of its container with the given weight and colour.
final class Background extends AlignedScheme {

    static final Background NONE = new Background(Alignment.START, 0, -1);

    Background(Alignment alignment, int weight, int color) {
        super(alignment, weight, color);
    }
}
