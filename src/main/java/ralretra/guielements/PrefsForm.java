/*
 * Shows the stored font, font size and start-up update choice in a small fixed-size window and
 * writes the user's choices back. The constructor fills the controls from a single PrefsBundle
 * once initComponents has built them. Save copies the controls into that same bundle, stores it
 * with updatePrefs, then calls the listener and closes the window. Cancel and the window's close
 * box only dispose of the window, so nothing is stored.
 */
package ralretra.guielements;

import java.awt.GraphicsEnvironment;

import javax.swing.DefaultComboBoxModel;

/**
 * The File > Preferences window: font, font size and the update check at start-up. Save stores
 * them in PrefsBundle and tells the listener, Cancel closes without storing.
 */
public class PrefsForm extends javax.swing.JFrame {

    /**
     * Called only from Save, after the new values are stored; Cancel and the close box never reach
     * it.
     */
    private final PrefFormActionListener listener;
    /**
     * Supplies the values shown when the form opens and takes the edited values on Save.
     */
    private final PrefsBundle prefs = new PrefsBundle();

    /**
     * Creates new form PrefsForm
     * @param listener told when the preferences were saved
     */
    public PrefsForm(PrefFormActionListener listener) {
        this.listener = listener;
        // Must come first, because the combo box, spinner and check box filled below are created
        // there.
        initComponents();
        // "Default" is the bundled Ubuntu Mono; the other entries are the installed families.
        DefaultComboBoxModel<String> fonts = new DefaultComboBoxModel<>();
        fonts.addElement("Default");
        // Family names come from the local graphics environment, so the list depends on the
        // machine the program runs on.
        for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            fonts.addElement(family);
        }
        font_ComboBox.setModel(fonts);
        // The combo box is not editable, so a stored name missing from the list is rejected and
        // the first entry, "Default", which addElement selected, stays selected.
        font_ComboBox.setSelectedItem(prefs.font_name);
        // The spinner's model works in doubles, so the stored float is widened to match; this
        // replaces the model's starting value of 12.
        size_Spinner.setValue((double) prefs.font_size);
        updates_CheckBox.setSelected(prefs.updates);
        setLocationRelativeTo(null);
    }

    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        font_Label = new javax.swing.JLabel();
        font_ComboBox = new javax.swing.JComboBox<>();
        size_Label = new javax.swing.JLabel();
        size_Spinner = new javax.swing.JSpinner();
        updates_CheckBox = new javax.swing.JCheckBox();
        save_Button = new javax.swing.JButton();
        cancel_Button = new javax.swing.JButton();

        // Closing with the close box behaves like Cancel: the window goes and nothing is stored.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Preferences");
        setResizable(false);

        font_Label.setText("Font");

        size_Label.setText("Font size");

        // Starts at 12 and allows 6 to 72 in steps of 1; the constructor then replaces the start
        // value with the stored size.
        size_Spinner.setModel(new javax.swing.SpinnerNumberModel(12.0d, 6.0d, 72.0d, 1.0d));

        updates_CheckBox.setText("Check for updates at start-up");

        save_Button.setText("Save");
        save_Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                save_ButtonActionPerformed(evt);
            }
        });

        cancel_Button.setText("Cancel");
        cancel_Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancel_ButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels form one column and fields another, 18 pixels apart; the combo box is 220 pixels
        // wide and the spinner 80, and the buttons sit at the right edge with Cancel before Save.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(font_Label)
                            .addComponent(size_Label))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(font_ComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(size_Spinner, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(updates_CheckBox)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(cancel_Button)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(save_Button)))
                .addContainerGap())
        );
        // Each label shares a baseline with its field, and a wider gap separates the check box
        // from the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(font_Label)
                    .addComponent(font_ComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(size_Label)
                    .addComponent(size_Spinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updates_CheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(save_Button)
                    .addComponent(cancel_Button))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void save_ButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_save_ButtonActionPerformed
        prefs.font_name = (String) font_ComboBox.getSelectedItem();
        // The spinner value is read as a Number and narrowed, so 14.0 from the spinner is stored
        // as 14.0f.
        prefs.font_size = ((Number) size_Spinner.getValue()).floatValue();
        prefs.updates = updates_CheckBox.isSelected();
        // The values are stored before the listener runs, and the window is disposed only after
        // the listener returns.
        prefs.updatePrefs();
        listener.prefFormSubmitted();
        dispose();
    }//GEN-LAST:event_save_ButtonActionPerformed

    private void cancel_ButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancel_ButtonActionPerformed
        // Leaves the bundle's fields untouched and stores nothing.
        dispose();
    }//GEN-LAST:event_cancel_ButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancel_Button;
    private javax.swing.JComboBox<String> font_ComboBox;
    private javax.swing.JLabel font_Label;
    private javax.swing.JButton save_Button;
    private javax.swing.JLabel size_Label;
    private javax.swing.JSpinner size_Spinner;
    private javax.swing.JCheckBox updates_CheckBox;
    // End of variables declaration//GEN-END:variables
}
