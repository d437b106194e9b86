package ralretra;

/**
 * The debug window that shows the byte code map of the last build: the address and bytes of each
 * line, the start-up code and the RAM map.
 */
public class ByteCodeFrame extends javax.swing.JFrame {

    /**
     * Creates new form ByteCodeFrame
     * @param map the map of the last build, null before the first build
     */
    public ByteCodeFrame(String map) {
        initComponents();
        // Before the first build there is no map, so the area starts empty.
        map_TextArea.setText(map == null ? "" : map);
        // Moves the caret to the start so the window opens at the first line of the map, not where
        // setText left it.
        map_TextArea.setCaretPosition(0);
    }

    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        map_TextArea = new javax.swing.JTextArea();

        // Closing frees only this window; the editor window stays open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Byte code");

        map_TextArea.setEditable(false);
        // The 100 columns and 30 rows set the size that pack() gives the window.
        map_TextArea.setColumns(100);
        map_TextArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, 0, 12)); // NOI18N
        map_TextArea.setRows(30);
        jScrollPane1.setViewportView(map_TextArea);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea map_TextArea;
    // End of variables declaration//GEN-END:variables
}
