package unnamed;

// A hyperlink in a message: its text, and the action that opens its address.
public final class Link extends ActionItem {

    public Link(String type) {
        super(type);
    }
}
