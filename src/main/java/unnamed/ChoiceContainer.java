package unnamed;

// The field a form shows for a choice: the selected option's label. Fire opens the options.
final class ChoiceContainer extends TextItem {

    private final ChoiceScreen choice;

    ChoiceContainer(ChoiceScreen choice, String type) {
        super(type);
        this.choice = choice;
    }

    public final boolean isFocusable() {
        return choice.isActive();
    }

    protected final String getTextValue() {
        String label = ((ChoiceField) choice.getChild("choiceradiogroup")).getSelectedLabel();
        return label != null ? label : "--";
    }

    public final boolean select() {
        return choice.onShow();
    }
}
