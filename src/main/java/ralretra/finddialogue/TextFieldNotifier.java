package ralretra.finddialogue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to a text field's document and calls setButtons on every change, so a subclass can
 * enable or disable the buttons that depend on the field.
 */
public abstract class TextFieldNotifier implements DocumentListener {

    /**
     * Sets the buttons' state from the field's current text.
     */
    protected abstract void setButtons();

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Both inserting and removing text recheck the buttons.
        setButtons();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        setButtons();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes call the same check, so all three events lead to one behaviour.
        setButtons();
    }
}
