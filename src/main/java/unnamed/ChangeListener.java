package unnamed;

// Told when a choice opens its options.
public interface ChangeListener {

    void onChange(Element source);
}
