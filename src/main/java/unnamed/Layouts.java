package unnamed;

// The layout of plain containers: children one under the other, stretched to the width.
final class Layouts {

    static final Layout DEFAULT = new BoxLayout(false, Alignment.FILL);
    static final Layout ROW = new BoxLayout(true, Alignment.CENTER);
}
