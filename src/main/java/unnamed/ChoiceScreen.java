/*
 * Implements a choice field that opens a separate selection screen. The constructor keeps a
 * container as this element's own child and builds an inner screen with default menus, a localized
 * title and a focus policy holding a radio group. onShow notifies the change listener, then
 * switches the desktop to the inner screen while stopping the previous screen from cleaning itself
 * up. restoreSavedScreen shows that screen again and restores its flag. The static accessors give
 * package code access to the listener, the selected item and the container.
 */
package unnamed;

public final class ChoiceScreen extends ContainerBase
{

    private final Element choiceContainer;
    private final Screen choiceScreen;
    private final ChoiceField radioGroup;
    /**
     * Meaningful only between onShow and restoreSavedScreen, which sets it back to null.
     */
    private Screen savedScreen;
    private boolean savedCleanupFlag = false;
    private ChangeListener changeListener = null;
    private Element selectedItem;

    public ChoiceScreen()
    {
        this("choice");
    }

    private ChoiceScreen(String type)
    {
        super(type);
        choiceContainer = new ChoiceContainer(this, "choicecontainer");
        // super.addChild is used because this class's addChild discards everything.
        super.addChild(choiceContainer);
        choiceScreen = new InnerChoiceScreen(this, "choicescreen");
        // The inner screen starts with its default menu pair active.
        choiceScreen.setupDefaultMenus();
        // Localized default title, which the "title" attribute replaces.
        choiceScreen.setTitle(ISIMUI.core.UIManager.localize("--\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435--"));
        FocusPolicy focusPolicy = new FocusPolicy();
        choiceScreen.addChild(focusPolicy);
        radioGroup = new ChoiceRadioGroup(this, "choiceradiogroup");
        focusPolicy.addChild(radioGroup);
    }

    @Override
    public final boolean setAttribute(String name, String value)
    {
        // "title" goes to the inner screen rather than to this element.
        if ("title".equals(name))
        {
            choiceScreen.setTitle(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    @Override
    public final Element getChild(String name)
    {
        // The three internal parts are reachable by fixed names.
        if ("choicecontainer".equals(name))
        {
            return choiceContainer;
        }
        if ("choicescreen".equals(name))
        {
            return choiceScreen;
        }
        if ("choiceradiogroup".equals(name))
        {
            return radioGroup;
        }
        return super.getChild(name);
    }

    @Override
    public final Layout getLayoutManager()
    {
        return ScreenLayout.INSTANCE;
    }

    @Override
    public final Element findChild(String name)
    {
        // The inner screen is searched first, then this element's own children.
        Element e = choiceScreen.findChild(name);
        if (e == null)
        {
            return super.findChild(name);
        }
        return e;
    }

    @Override
    public final Element addChild(Element element)
    {
        // Ignores the given element and returns this one, so nothing can be added from outside.
        return this;
    }

    @Override
    public final void destroy()
    {
        super.destroy();
        // The inner screen is never added as a child here, so it is destroyed separately.
        choiceScreen.destroy();
    }

    @Override
    public final boolean onShow()
    {
        Desktop desktop = ISIMUI.core.UIManager.getInstance().getDesktop();
        if (desktop != null)
        {
            if (changeListener != null)
            {
                // The listener receives the container before the screen switch.
                changeListener.onChange(choiceContainer);
            }
            savedScreen = desktop.getCurrentScreen();
            savedCleanupFlag = savedScreen.cleanupWhenRemoved;
            // Screen.onHide destroys a screen whose flag is set, so clearing it keeps the previous
            // screen intact while the choice screen replaces it.
            savedScreen.cleanupWhenRemoved = false;
            desktop.showScreen(choiceScreen);
        }
        return super.onShow();
    }

    static ChangeListener getChangeListener(ChoiceScreen choice)
    {
        return choice.changeListener;
    }

    static Element getSelectedItem(ChoiceScreen choice)
    {
        return choice.selectedItem;
    }

    static Element setSelectedItem(ChoiceScreen choice, Element selected)
    {
        choice.selectedItem = selected;
        return selected;
    }

    static void restoreSavedScreen(ChoiceScreen choice)
    {
        // A second call does nothing, because the saved screen is cleared after it is shown.
        if (choice.savedScreen != null)
        {
            choice.savedScreen.show();
            choice.savedScreen.cleanupWhenRemoved = choice.savedCleanupFlag;
            choice.savedScreen = null;
        }
    }

    static Element getChoiceContainer(ChoiceScreen choice)
    {
        return choice.choiceContainer;
    }

    static ChangeListener setChangeListener(ChoiceScreen choice, ChangeListener changeListener)
    {
        choice.changeListener = changeListener;
        return changeListener;
    }
}
