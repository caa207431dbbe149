package unnamed;

/**
 * A soft-key menu of a screen. A user menu runs its action or opens its popup; a default menu
 * ("Выбор" / "Отмена") hands the key to the screen as a menu event.
 */
final class ScreenMenu extends Menu {

    private final Screen screen;
    final boolean first;
    private final boolean isDefault;

    ScreenMenu(Screen screen, String type, boolean first, boolean isDefault) {
        super(type);
        this.screen = screen;
        this.first = first;
        this.isDefault = isDefault;
        focusable = false;
    }

    static void setState(ScreenMenu menu, boolean state) {
        menu.setVisible(state);
    }

    public final boolean select() {
        if (isDefault) {
            return screen.handleMenuEvent(this, first, first);
        }
        return super.select();
    }
}
