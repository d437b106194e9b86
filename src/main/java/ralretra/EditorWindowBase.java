/*
 * Abstract Swing window for editing and compiling scripts, laid out as a toolbar above a
 * horizontal split. The left side of that split is a vertical split of a syntax-highlighting
 * editor over a read-only log pane, and the right side is a symbol list. The constructor builds
 * every component, applies fonts from PrefsBundle, registers a "text/dScript" token maker and
 * hands the log pane to DSLog. Opening the window restores its size, position and both divider
 * ratios from InternalData. Closing calls the subclass's promptForSave when the editor's edit flag
 * is set, disposes the other frames and writes geometry and ratios into InternalData. The divider
 * listeners keep those ratios current, and toolbar buttons carry action commands but get no
 * listeners in this class.
 */
package ralretra;

import ralretra.exception.SaveFileException;
import ralretra.exception.XMLFileException;
import ralretra.guielements.PrefFormActionListener;
import ralretra.guielements.PrefsBundle;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

public abstract class EditorWindowBase extends javax.swing.JFrame {
    
    /**
     * Platform menu-shortcut modifier mask, read once when the class loads; nothing in this class
     * reads it, so it is there for subclasses.
     */
    protected static final int MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    
    /**
     * Divider positions stored as fractions of the pane's width (outer split) or height (inner
     * split), for example 0.75. They start at 0, are loaded when the window opens, are updated by
     * user drags and are handed to InternalData on close.
     */
    private double splitPane1pc = 0, splitPane2pc = 0;
    
    /**
     * Last seen width of jSplitPane1 and height of jSplitPane2. The property listeners compare
     * against them to tell a user drag (size unchanged) from a divider move caused by resizing.
     */
    private double prw = 0, prh = 0;
    /**
     * The result is read as a JOptionPane option: CANCEL_OPTION aborts the close, and YES_OPTION
     * or NO_OPTION let it proceed. Any other value leaves the close operation at
     * DO_NOTHING_ON_CLOSE while the rest of the closing handler still runs. Either exception
     * cancels the close after an error dialog.
     */
    abstract int promptForSave() throws SaveFileException, XMLFileException;
    
    /**
     * initComponents must run first because setFont and every line after it use the fields it
     * creates. The debug flag only shows or hides the debug and burn buttons.
     */
    public EditorWindowBase(boolean debug) {
        initComponents();
        setFont();
        debug_Button.setVisible(debug);
        burn_button.setVisible(debug);
        // The mapping ties the style key to the token maker's class name and must be registered
        // before setSyntaxEditingStyle asks for the same key. Otherwise the area finds no token
        // maker for "text/dScript".
        AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
        atmf.putMapping("text/dScript", "ralretra.DScriptTokenMaker");
        editor_SyntaxTextArea.setSyntaxEditingStyle("text/dScript");
        editor_TextScrollPane.setLineNumbersEnabled(true);
        editor_SyntaxTextArea.setMarginLineEnabled(false);
        // After this call, DSLog output has the read-only log pane as its target.
        DSLog.setLogTextPane(log_TextArea);
        // Taken after pack, these are the packed sizes. The first divider event then has a
        // baseline: if the size has changed by then, the event only refreshes the baseline and
        // leaves the ratio alone.
        prw = jSplitPane1.getWidth();
        prh = jSplitPane2.getHeight();
    }
    
    /**
     * Keeps compile and compile-and-run in step, so callers can disable both together (for example
     * while a build runs) and enable them again afterwards.
     */
    protected void setCompileButtonsEnabledState(boolean state){
        compileAll_button.setEnabled(state);
        compile_Button.setEnabled(state);
    }
    
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        syntaxTextEditor1 = new ralretra.guielements.SyntaxTextEditor();
        jSplitPane1 = new javax.swing.JSplitPane();
        jSplitPane2 = new javax.swing.JSplitPane();
        editor_TextScrollPane = new org.fife.ui.rtextarea.RTextScrollPane();
        editor_SyntaxTextArea = new ralretra.guielements.SyntaxTextEditor();
        jScrollPane3 = new javax.swing.JScrollPane();
        log_TextArea = new javax.swing.JTextPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        symbolList = new ralretra.guielements.TagList();
        jToolBar1 = new javax.swing.JToolBar();
        new_Button = new javax.swing.JButton();
        open_Button = new javax.swing.JButton();
        save_Button = new javax.swing.JButton();
        swap_Button = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        undo_button = new javax.swing.JButton();
        redo_button = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        find_Button = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        comment_Button = new javax.swing.JButton();
        uncomment_Button = new javax.swing.JButton();
        jSeparator4 = new javax.swing.JToolBar.Separator();
        module_TextField = new javax.swing.JTextField();
        jSeparator5 = new javax.swing.JToolBar.Separator();
        compile_Button = new javax.swing.JButton();
        compileAll_button = new javax.swing.JButton();
        setWebsite_jButton = new javax.swing.JButton();
        website_jTextField = new javax.swing.JTextField();
        debug_Button = new javax.swing.JButton();
        burn_button = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();

        syntaxTextEditor1.setColumns(20);
        syntaxTextEditor1.setRows(5);
        jScrollPane2.setViewportView(syntaxTextEditor1);

        // The window never closes by itself. formWindowClosing switches this to DISPOSE_ON_CLOSE
        // only when closing may go ahead, and JFrame applies the close operation after the
        // listeners have run for the same event.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocationByPlatform(true);
        setMinimumSize(new java.awt.Dimension(800, 400));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // A pixel start value only; formWindowOpened replaces it with the stored fraction.
        jSplitPane1.setDividerLocation(1700);
        jSplitPane1.setDividerSize(7);
        // The listener receives every property change, and the handler filters for
        // "dividerLocation".
        jSplitPane1.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jSplitPane1PropertyChange(evt);
            }
        });

        jSplitPane2.setDividerLocation(500);
        jSplitPane2.setDividerSize(7);
        // In a vertical split the "left" component is the top pane and the "right" one the bottom,
        // so the editor sits above the log.
        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jSplitPane2PropertyChange(evt);
            }
        });

        editor_SyntaxTextArea.setColumns(20);
        editor_SyntaxTextArea.setRows(5);
        editor_SyntaxTextArea.setTabSize(4);
        editor_SyntaxTextArea.setWrapStyleWord(false);
        editor_TextScrollPane.setViewportView(editor_SyntaxTextArea);

        jSplitPane2.setLeftComponent(editor_TextScrollPane);

        log_TextArea.setEditable(false);
        log_TextArea.setFont(new java.awt.Font("Consolas", 0, 12)); // NOI18N
        jScrollPane3.setViewportView(log_TextArea);

        jSplitPane2.setRightComponent(jScrollPane3);

        // The outer split keeps its default horizontal orientation, so the editor and log stack
        // sits left of the symbol list.
        jSplitPane1.setLeftComponent(jSplitPane2);

        symbolList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        symbolList.setFocusable(false);
        // Selection is painted as a white background with black text, and the list never takes
        // focus.
        symbolList.setSelectionBackground(new java.awt.Color(255, 255, 255));
        symbolList.setSelectionForeground(new java.awt.Color(0, 0, 0));
        jScrollPane1.setViewportView(symbolList);

        jSplitPane1.setRightComponent(jScrollPane1);

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setBorderPainted(false);
        jToolBar1.setOpaque(false);

        // The icon paths start with a slash, so they resolve from the classpath root. A missing
        // resource yields a null URL, and constructing the ImageIcon then fails.
        new_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/new.png"))); // NOI18N
        new_Button.setToolTipText("New");
        // Each toolbar button gets an action command string for listeners to dispatch on; the burn
        // button below is the only one without one.
        new_Button.setActionCommand("new");
        new_Button.setBorderPainted(false);
        new_Button.setFocusable(false);
        new_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        new_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(new_Button);

        open_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/open.png"))); // NOI18N
        open_Button.setToolTipText("Open");
        open_Button.setActionCommand("open");
        open_Button.setBorderPainted(false);
        open_Button.setFocusable(false);
        open_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        open_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(open_Button);

        save_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/save.png"))); // NOI18N
        save_Button.setToolTipText("Save");
        save_Button.setActionCommand("save");
        save_Button.setBorderPainted(false);
        save_Button.setFocusable(false);
        save_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        save_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(save_Button);

        swap_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/swap.gif"))); // NOI18N
        swap_Button.setToolTipText("Swich to previous project");
        swap_Button.setActionCommand("swap");
        swap_Button.setBorderPainted(false);
        swap_Button.setFocusable(false);
        swap_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        swap_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(swap_Button);
        jToolBar1.add(jSeparator1);

        undo_button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/undo.png"))); // NOI18N
        undo_button.setToolTipText("Undo");
        undo_button.setActionCommand("undo");
        undo_button.setBorderPainted(false);
        undo_button.setFocusable(false);
        undo_button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        undo_button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(undo_button);

        redo_button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/redo.png"))); // NOI18N
        redo_button.setToolTipText("Redo");
        redo_button.setActionCommand("redo");
        redo_button.setBorderPainted(false);
        redo_button.setFocusable(false);
        redo_button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        redo_button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(redo_button);
        jToolBar1.add(jSeparator3);

        find_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/find.png"))); // NOI18N
        find_Button.setToolTipText("Find");
        find_Button.setActionCommand("find");
        find_Button.setBorderPainted(false);
        find_Button.setFocusable(false);
        find_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        find_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(find_Button);
        jToolBar1.add(jSeparator2);

        comment_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/com.png"))); // NOI18N
        comment_Button.setToolTipText("Comment");
        comment_Button.setActionCommand("comment");
        comment_Button.setBorderPainted(false);
        comment_Button.setFocusable(false);
        comment_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        comment_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(comment_Button);

        uncomment_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/uncom.png"))); // NOI18N
        uncomment_Button.setToolTipText("Uncomment");
        uncomment_Button.setActionCommand("uncomment");
        uncomment_Button.setBorderPainted(false);
        uncomment_Button.setFocusable(false);
        uncomment_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        uncomment_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(uncomment_Button);
        jToolBar1.add(jSeparator4);

        module_TextField.setFocusable(false);
        // The width is capped at 200 so the toolbar's layout cannot stretch the module field.
        module_TextField.setMaximumSize(new java.awt.Dimension(200, Integer.MAX_VALUE));
        module_TextField.setPreferredSize(new java.awt.Dimension(200, 26));
        jToolBar1.add(module_TextField);
        jToolBar1.add(jSeparator5);

        compile_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/compile.png"))); // NOI18N
        compile_Button.setToolTipText("Compile");
        compile_Button.setActionCommand("compile");
        compile_Button.setBorderPainted(false);
        compile_Button.setFocusable(false);
        compile_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        compile_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(compile_Button);

        compileAll_button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/run.png"))); // NOI18N
        compileAll_button.setToolTipText("Compile and run");
        compileAll_button.setActionCommand("compile run");
        compileAll_button.setBorderPainted(false);
        compileAll_button.setFocusable(false);
        compileAll_button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        compileAll_button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(compileAll_button);

        // Unlike the other buttons, this one gets no explicit minimum or maximum size settings,
        // like the website field after it.
        setWebsite_jButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/web.png")));
        setWebsite_jButton.setToolTipText("Select website");
        setWebsite_jButton.setActionCommand("web");
        setWebsite_jButton.setBorderPainted(false);
        setWebsite_jButton.setFocusable(false);
        setWebsite_jButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        setWebsite_jButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(setWebsite_jButton);

        website_jTextField.setToolTipText("Website project location");
        website_jTextField.setAutoscrolls(false);
        jToolBar1.add(website_jTextField);

        debug_Button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/debug.png"))); // NOI18N
        debug_Button.setToolTipText("View byte code");
        debug_Button.setActionCommand("debug");
        debug_Button.setBorderPainted(false);
        debug_Button.setFocusable(false);
        debug_Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        debug_Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(debug_Button);

        burn_button.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ralretra/Icons/firmware.png"))); // NOI18N
        burn_button.setToolTipText("Burn firmware");
        burn_button.setBorderPainted(false);
        burn_button.setFocusable(false);
        burn_button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        burn_button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(burn_button);

        // The menu bar is installed empty here; any menus are added elsewhere.
        setJMenuBar(jMenuBar1);

        // Horizontally the toolbar sits between container gaps and the split pane spans the full
        // width. Vertically the toolbar has a fixed height of 25, a related gap follows, and the
        // split pane takes all remaining height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 1079, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jSplitPane1, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // The save prompt appears only when the editor's edit flag is set; an unedited editor goes
        // straight to the dispose path.
        if(editor_SyntaxTextArea.isEditFlag()){
            try {
                switch(promptForSave()){
                    case JOptionPane.CANCEL_OPTION:
                        return;
                    case JOptionPane.YES_OPTION:
                    case JOptionPane.NO_OPTION:
                        // The case intentionally falls through so that YES and NO both switch to
                        // dispose. The execution then continues past the switch to the cleanup
                        // below.
                        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                }
            } catch (SaveFileException | XMLFileException ex) {
                // The dialog has no parent (null), and returning here keeps DO_NOTHING_ON_CLOSE,
                // so the window stays open.
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                return;
            }
        }else{
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        }
        // Frame.getFrames returns every frame the application created, so all windows except this
        // one are disposed here. This one is disposed by JFrame once the listener returns.
        Frame[] frames = JFrame.getFrames();
        for(Frame f : frames){
            if(!f.equals(this)){
                f.dispose();
            }
        }
        // The geometry and ratios go into a fresh InternalData through its setters.
        // formWindowOpened reads them back from another fresh instance, so whether they last
        // between runs depends on InternalData.
        InternalData data = new InternalData();
        data.setWindowWidth(evt.getWindow().getSize().width);
        data.setWindowHeight(evt.getWindow().getSize().height);
        data.setWindowX(evt.getWindow().getLocation().x);
        data.setWindowY(evt.getWindow().getLocation().y);
        data.setSplitPane1PC(splitPane1pc);
        data.setSplitPane2PC(splitPane2pc);
    }//GEN-LAST:event_formWindowClosing

    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        InternalData data = new InternalData();
        int width = data.getWindowWidth();
        int height = data.getWindowHeight();
        int x_pos = data.getWindowX();
        int y_pos = data.getWindowY();
        // The stored ratios feed the proportional setDividerLocation. It places the divider at
        // (size minus divider size) times the ratio: 0.8 on a 1000-pixel pane with divider size 7
        // gives (993 × 0.8) = 794. Ratios outside 0 to 1 make both it and setResizeWeight throw
        // IllegalArgumentException.
        splitPane1pc = data.getSplitPane1PC();
        splitPane2pc = data.getSplitPane2PC();
        // Each call fires a dividerLocation change into the matching listener below.
        jSplitPane1.setDividerLocation(splitPane1pc);
        jSplitPane2.setDividerLocation(splitPane2pc);
        // A resize weight equal to the ratio hands out extra or lost space in the same proportion,
        // so the divider keeps roughly its fraction when setSize changes the window below.
        jSplitPane2.setResizeWeight(splitPane2pc);
        jSplitPane1.setResizeWeight(splitPane1pc);
        evt.getWindow().setSize(new Dimension(width, height));
        evt.getWindow().setLocation(x_pos, y_pos);
    }//GEN-LAST:event_formWindowOpened

    private void jSplitPane1PropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_jSplitPane1PropertyChange
        if(evt.getPropertyName().equals("dividerLocation")){
            // Divider moves caused by a pane resize don't change the stored ratio
            if(prw != jSplitPane1.getWidth()){
                prw = jSplitPane1.getWidth();
            }else{
                prw = jSplitPane1.getWidth();
                // When the width is unchanged, the move came from the user or from code. The ratio
                // is the new location over the full width: a drag to 900 on a 1200-pixel pane
                // gives 0.75. With resize weight 0.75, a later gain of 100 pixels gives 75 to the
                // left side.
                double width = jSplitPane1.getWidth();
                // Casting to int unboxes the Integer new value. It is then widened to double so
                // the division below is floating-point rather than integer division.
                double size = (int) evt.getNewValue();
                 splitPane1pc = size / width;
                 jSplitPane1.setResizeWeight(splitPane1pc);
            }
        }
    }//GEN-LAST:event_jSplitPane1PropertyChange

    /**
     * Mirrors the jSplitPane1 handler, but for the vertical split it uses height instead of width.
     * A drag to 300 on a 400-pixel pane stores 0.75.
     */
    private void jSplitPane2PropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_jSplitPane2PropertyChange
        if(evt.getPropertyName().equals("dividerLocation")){
            if(prh != jSplitPane2.getHeight()){
                prh = jSplitPane2.getHeight();
            }else{
                prh = jSplitPane2.getHeight();
                double height = jSplitPane2.getHeight();
                double size = (int) evt.getNewValue();
                 splitPane2pc = size / height;
                 jSplitPane2.setResizeWeight(splitPane2pc);
            }
        }
    }//GEN-LAST:event_jSplitPane2PropertyChange

    /**
     * An inner (non-static) class, so each instance is bound to the window that created it. When
     * the preferences form is submitted, it reloads fonts from a fresh PrefsBundle.
     */
    protected class PrefFormSubmitListener implements PrefFormActionListener{

        @Override
        public void prefFormSubmitted() {
            // Calls the private font loader rather than a Component font setter, which the
            // qualified name makes explicit.
            EditorWindowBase.this.setFont();
        }
    }
    /**
     * Reads preferences afresh on each call. The name "Default" selects the bundled regular,
     * italic and bold TrueType files, scaled to the preferred size. Any other name builds plain,
     * bold and italic fonts by name, with the size truncated to int. The three fonts then go to
     * the syntax scheme, the symbol list and the log pane.
     */
    private void setFont(){
        PrefsBundle prefs = new PrefsBundle();
        Font fontp, fontb, fonti;
        if(prefs.font_name.equals("Default")){
            try {
                // The resource path has no leading slash, so it resolves relative to the
                // ralretra package.
                InputStream is = EditorWindowBase.class.getResourceAsStream("UbuntuMono-R.ttf");
                // createFont returns a 1-point font, so deriveFont must scale it to the preferred
                // size before use.
                Font font = Font.createFont(Font.TRUETYPE_FONT, is);
                is.close();
                fontp = font.deriveFont(prefs.font_size);
                is = EditorWindowBase.class.getResourceAsStream("UbuntuMono-RI.ttf");
                font = Font.createFont(Font.TRUETYPE_FONT, is);
                is.close();
                fonti = font.deriveFont(prefs.font_size);
                is = EditorWindowBase.class.getResourceAsStream("UbuntuMono-B.ttf");
                font = Font.createFont(Font.TRUETYPE_FONT, is);
                is.close();
                fontb = font.deriveFont(prefs.font_size);
                setSyntaxScheme(fontb, fonti, fontp);
                symbolList.setFont(fontp);
                log_TextArea.setFont(fontp);
            } catch (FontFormatException ex) {
                // If a bundled font cannot be read or parsed, the error is logged and the editor,
                // list and log keep their current fonts.
                Logger.getLogger(EditorWindowBase.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(EditorWindowBase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else {
            // With a name that isn't installed, Font still builds a font, falling back to a
            // logical font.
            fontp = new Font(prefs.font_name, Font.PLAIN, (int)prefs.font_size);
            fontb = new Font(prefs.font_name, Font.BOLD, (int)prefs.font_size);
            fonti = new Font(prefs.font_name, Font.ITALIC, (int)prefs.font_size);
            setSyntaxScheme(fontb, fonti, fontp);
            symbolList.setFont(fontp);
            log_TextArea.setFont(fontp);
        }
    }
    /**
     * Italic goes to every comment token type, bold to reserved words, and plain to separators,
     * whitespace, numbers, strings, operators, variables and identifiers. Token types not listed
     * keep the scheme's default fonts.
     */
    protected void setSyntaxScheme(Font fb, Font fi, Font fp){
        SyntaxScheme ss = editor_SyntaxTextArea.getDefaultSyntaxScheme();
        ss.getStyle(Token.COMMENT_EOL).font = fi;
        ss.getStyle(Token.COMMENT_DOCUMENTATION).font = fi;
        ss.getStyle(Token.COMMENT_MULTILINE).font = fi;
        ss.getStyle(Token.COMMENT_MARKUP).font = fi;
        ss.getStyle(Token.COMMENT_KEYWORD).font = fi;
        ss.getStyle(Token.SEPARATOR).font = fp;
        ss.getStyle(Token.WHITESPACE).font = fp;
        ss.getStyle(Token.LITERAL_NUMBER_DECIMAL_INT).font = fp;
        ss.getStyle(Token.LITERAL_STRING_DOUBLE_QUOTE).font = fp;
        ss.getStyle(Token.OPERATOR).font = fp;
        ss.getStyle(Token.VARIABLE).font = fp;
        ss.getStyle(Token.IDENTIFIER).font = fp;
        ss.getStyle(Token.RESERVED_WORD).font = fb;
        // updateUI makes the gutter recompute its layout with the new line-number font.
        editor_TextScrollPane.getGutter().setLineNumberFont(fp);
        editor_TextScrollPane.getGutter().updateUI();
        editor_SyntaxTextArea.setFont(fp);
        editor_SyntaxTextArea.setSyntaxScheme(ss);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    protected javax.swing.JButton burn_button;
    protected javax.swing.JButton comment_Button;
    protected javax.swing.JButton compileAll_button;
    protected javax.swing.JButton compile_Button;
    protected javax.swing.JButton debug_Button;
    /**
     * The main editor. Its edit flag decides whether closing prompts for a save, and its default
     * syntax scheme is rewritten by setSyntaxScheme.
     */
    protected ralretra.guielements.SyntaxTextEditor editor_SyntaxTextArea;
    protected org.fife.ui.rtextarea.RTextScrollPane editor_TextScrollPane;
    protected javax.swing.JButton find_Button;
    protected javax.swing.JMenuBar jMenuBar1;
    protected javax.swing.JScrollPane jScrollPane1;
    /**
     * syntaxTextEditor1 is created and placed in this scroll pane by initComponents, but the
     * scroll pane is never added to the layout.
     */
    protected javax.swing.JScrollPane jScrollPane2;
    protected javax.swing.JScrollPane jScrollPane3;
    protected javax.swing.JToolBar.Separator jSeparator1;
    protected javax.swing.JToolBar.Separator jSeparator2;
    protected javax.swing.JToolBar.Separator jSeparator3;
    protected javax.swing.JToolBar.Separator jSeparator4;
    protected javax.swing.JToolBar.Separator jSeparator5;
    /**
     * Outer horizontal split; its width and divider fraction are tracked through prw and
     * splitPane1pc.
     */
    protected javax.swing.JSplitPane jSplitPane1;
    /**
     * Inner vertical split; its height and divider fraction are tracked through prh and
     * splitPane2pc.
     */
    protected javax.swing.JSplitPane jSplitPane2;
    protected javax.swing.JToolBar jToolBar1;
    /**
     * Read-only log pane that receives DSLog output. Its font follows the plain editor font after
     * setFont runs.
     */
    protected javax.swing.JTextPane log_TextArea;
    /**
     * Not focusable, with its width capped at 200 by initComponents.
     */
    protected javax.swing.JTextField module_TextField;
    protected javax.swing.JButton new_Button;
    protected javax.swing.JButton open_Button;
    protected javax.swing.JButton redo_button;
    protected javax.swing.JButton save_Button;
    protected javax.swing.JButton setWebsite_jButton;
    protected javax.swing.JButton swap_Button;
    /**
     * Single-selection list beside the editor; it cannot take focus and uses the plain editor
     * font.
     */
    protected ralretra.guielements.TagList symbolList;
    protected ralretra.guielements.SyntaxTextEditor syntaxTextEditor1;
    protected javax.swing.JButton uncomment_Button;
    protected javax.swing.JButton undo_button;
    /**
     * Editable text field in the toolbar, next to the select-website button.
     */
    protected javax.swing.JTextField website_jTextField;
    // End of variables declaration//GEN-END:variables
}
