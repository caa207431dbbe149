package unnamed;

// Text entry settings shared by all text fields.
final class InputSettings {

    // When set, any key on a text field opens the full-screen editor.
    static boolean editOnAllKeys = false;

    static void setEditOnAllKeys(String value) {
        editOnAllKeys = Booleans.parse(value);
    }
}
