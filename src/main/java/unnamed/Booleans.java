package unnamed;

// Reads the true/false of markup attributes.
final class Booleans {

    static boolean parse(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
    }
}
