/*
 * Drives the preferences dialog of an EditorWindow on the Swing event thread. Save stores the font
 * name, font size and update flag, so a fresh PrefsBundle reads them back, and it reapplies the
 * font to the editor and log areas. Cancel leaves the stored size as it was. After each test the
 * stored preferences go back to defaults and the window is disposed.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ralretra.guielements.PrefsBundle;
import ralretra.guielements.PrefsForm;

class PrefsFormTest {

    private EditorWindow window;

    /**
     * The defaults are written through updatePrefs so that later tests read "Default", 12 and true
     * rather than values saved here.
     */
    @AfterEach
    void resetPrefs() throws Exception {
        PrefsBundle defaults = new PrefsBundle();
        defaults.font_name = "Default";
        defaults.font_size = 12;
        defaults.updates = true;
        defaults.updatePrefs();
        Windows.onEdt(() -> {
            window.dispose();
            return null;
        });
    }

    @Test
    void saveStoresThePreferencesAndReappliesTheFont() throws Exception {
        window = Windows.onEdt(() -> new EditorWindow(false));
        Windows.onEdt(() -> {
            PrefsForm form = new PrefsForm(window.new PrefFormSubmitListener());
            // Each finder uses the predicate c -> true, so it takes the first combo box, spinner
            // or check box in the form, in component order.
            Windows.find(form.getContentPane(), JComboBox.class, c -> true).setSelectedItem("Monospaced");
            // The spinner is given the double 20.0, and the test expects it to be stored as 20f
            // and applied as point size 20.
            Windows.find(form.getContentPane(), JSpinner.class, c -> true).setValue(20.0);
            Windows.find(form.getContentPane(), JCheckBox.class, c -> true).setSelected(false);
            Windows.button(form.getContentPane(), "Save").doClick();
            return null;
        });
        // A new PrefsBundle is used so the assertions check what Save stored, not the form's own
        // fields.
        PrefsBundle prefs = new PrefsBundle();
        assertEquals("Monospaced", prefs.font_name);
        assertEquals(20f, prefs.font_size);
        assertFalse(prefs.updates);
        assertEquals("Monospaced", window.editor_SyntaxTextArea.getFont().getFamily());
        assertEquals(20, window.editor_SyntaxTextArea.getFont().getSize());
        assertEquals(20, window.log_TextArea.getFont().getSize());

        Windows.onEdt(() -> {
            PrefsForm form = new PrefsForm(window.new PrefFormSubmitListener());
            Windows.find(form.getContentPane(), JSpinner.class, c -> true).setValue(30.0);
            Windows.button(form.getContentPane(), "Cancel").doClick();
            return null;
        });
        // The size is still 20 after the spinner was set to 30, so Cancel stored nothing.
        assertEquals(20f, new PrefsBundle().font_size);
    }
}
