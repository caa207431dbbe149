package unnamed;

// The screen of a choice's options. Its cancel menu goes back to the form unchanged.
final class InnerChoiceScreen extends Screen {

    private final ChoiceScreen choice;

    InnerChoiceScreen(ChoiceScreen choice, String type) {
        super(type);
        this.choice = choice;
    }

    // Bindings and ids of the options resolve through the form that holds the choice.
    final Element getLogicalParent() {
        return choice;
    }

    // Each time the options show, the soft keys are "Выбор" and "Отмена" again.
    protected final void onEnter() {
        setupDefaultMenus();
    }

    protected final boolean handleMenuEvent(Menu menu, boolean isOpen, boolean propagate) {
        if (!isOpen) {
            ChoiceScreen.restoreSavedScreen(choice);
            return false;
        }
        return super.handleMenuEvent(menu, isOpen, propagate);
    }
}
