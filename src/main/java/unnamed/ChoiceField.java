package unnamed;

/**
 * A set of options, each an item with a "value" attribute and a text label, written in the markup
 * or inflated from a bound list. It keeps the selected value and runs its onchange action when the
 * user picks an option.
 */
public class ChoiceField extends ListView {

    private String value;
    private String onChange;

    public ChoiceField(String type) {
        super(type);
    }

    public boolean setAttribute(String name, String value) {
        if ("value".equals(name)) {
            setSelectedValue(value);
            return true;
        }
        if ("onchange".equals(name)) {
            onChange = value;
            return true;
        }
        return super.setAttribute(name, value);
    }

    public Object getAttributeValue(String name) {
        if ("value".equals(name) || "selected".equals(name)) {
            return value;
        }
        return super.getAttributeValue(name);
    }

    public final void setSelectedValue(String value) {
        this.value = value;
        requestLayout();
    }

    final Element getSelectedOption() {
        for (Element option = getFirstChild(); option != null; option = option.nextSibling) {
            if (value != null && value.equals(option.getAttributeValue("value"))) {
                return option;
            }
        }
        return null;
    }

    // The label of the selected option: its own text or its first text child's.
    final String getSelectedLabel() {
        Element option = getSelectedOption();
        while (option != null && !(option instanceof TextElement)) {
            option = option.getFirstChild();
        }
        return option != null ? ((TextElement) option).getText() : null;
    }

    boolean choose(Element option) {
        Object chosen = option.getAttributeValue("value");
        setSelectedValue(chosen != null ? chosen.toString() : null);
        if (onChange != null) {
            Script.executeScript(onChange, this);
        }
        return true;
    }
}
