package ralretra.guielements;

/**
 * Tells the user that a newer version of the program is published, naming both versions.
 */
public class VersionPrompt extends javax.swing.JFrame {

    /**
     * Creates new form VersionPrompt
     * @param current the version of this program
     * @param latest the published version
     */
    public VersionPrompt(String current, String latest) {
        // set before initComponents packs the window, so its first size fits the message from any thread
        message = "A new version is available. Current version: " + current + ", latest version: " + latest;
        // initComponents sets the label from message, so message must be assigned before this
        // call.
        initComponents();
        // A null parent centres the prompt on the screen.
        setLocationRelativeTo(null);
    }

    /** The text of message_Label. */
    private final String message;

    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        message_Label = new javax.swing.JLabel();
        ok_Button = new javax.swing.JButton();

        // Closing only frees this prompt; the program keeps running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Updates");

        // The final message field is already set here because the constructor assigns it before
        // calling initComponents.
        message_Label.setText(message);

        ok_Button.setText("OK");
        ok_Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ok_ButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // TRAILING alignment puts the OK button at the right edge, under the end of the message.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(message_Label)
                    .addComponent(ok_Button))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(message_Label)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ok_Button)
                .addContainerGap())
        );

        // The window is sized to the message width, so longer version strings make it wider.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void ok_ButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ok_ButtonActionPerformed
        // OK and closing the window both just dispose it.
        dispose();
    }//GEN-LAST:event_ok_ButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel message_Label;
    private javax.swing.JButton ok_Button;
    // End of variables declaration//GEN-END:variables
}
