package unnamed;

/**
 * The options of a choice screen. Picking one takes the user back to the form; opening the choice
 * puts the focus on the option selected now.
 */
final class ChoiceRadioGroup extends ChoiceField implements ChangeListener {

    private final ChoiceScreen choice;

    ChoiceRadioGroup(ChoiceScreen choice, String type) {
        super(type);
        this.choice = choice;
        ChoiceScreen.setChangeListener(choice, this);
    }

    final boolean choose(Element option) {
        ChoiceScreen.setSelectedItem(choice, option);
        ChoiceScreen.restoreSavedScreen(choice);
        return super.choose(option);
    }

    public final void onChange(Element source) {
        Element selected = getSelectedOption();
        if (selected != null) {
            getFocusGroup().setFocused(selected);
        }
    }
}
