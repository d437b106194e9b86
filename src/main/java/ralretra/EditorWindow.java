/*
 * Drives the main editing window: it wires menus and toolbar buttons to actions that open, save,
 * swap and reopen projects. Each project is a pair of a source (.dsi) file and an XML project
 * (.dsj) file, and their paths persist in InternalData as current and previous entries, with the
 * string "default" marking that none is set. Compile actions run Compile on a background future
 * against the editor text and a website directory resolved from the project directory, and log its
 * messages to DSLog; build and run also finds a module over serial, rewrites its firmware when the
 * version differs, then compiles and uploads. A document listener keeps the tag list in step with
 * edits by comparing the text before each change with the text after it, and most actions that
 * replace the editor text first ask to save unsaved edits and stop when that prompt is cancelled.
 */
package ralretra;

import ralretra.compile.Compile;
import ralretra.compile.Types;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.HexFormatException;
import ralretra.exception.OpenFileException;
import ralretra.exception.SaveFileException;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;
import ralretra.exception.XMLFileException;
import ralretra.finddialogue.FindDialogue;
import ralretra.finddialogue.FindDialogueListener;
import ralretra.finddialogue.SearchEvent;
import ralretra.guielements.EditMenu;
import ralretra.guielements.FileDialogues;
import ralretra.guielements.FileMenu;
import ralretra.guielements.HelpMenu;
import ralretra.guielements.ModuleMenu;
import ralretra.guielements.PrefsForm;
import ralretra.guielements.TagEditContext;
import ralretra.guielements.TagSearchContext;
import ralretra.guielements.TagUtils;
import ralretra.guielements.VersionPrompt;
import ralretra.io.DScriptFileHandeler;
import ralretra.io.ExternalHexParser;
import ralretra.io.FileUtils;
import ralretra.io.FirmwareUpdater;
import ralretra.io.InternalHexParser;
import ralretra.io.Module;
import ralretra.io.ModuleSerialPort;
import ralretra.io.VersionChecker;
import ralretra.io.XMLFileHandeler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.io.FilenameUtils;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * Implements FindDialogueListener so the find dialogues opened from the menu or the toolbar send
 * their searches back to this window, which runs them against the editor.
 */
public class EditorWindow extends EditorWindowBase implements FindDialogueListener{
    /**
     * The three menus are final and assigned once in the constructor; fileMenu is also used later
     * to rebuild the recent-projects list after opens and saves.
     */
    private final FileMenu fileMenu;
    private final EditMenu editMenu;
    private final ModuleMenu moduleMenu;
    
    /**
     * Symbol map from the most recent compile, written by the compile futures and read when the
     * debug button opens a ByteCodeFrame; it stays null until a compile has run.
     */
    private String map;

    
    /**
     * Builds the window and connects every control; with debug true it also wires the byte-code
     * viewer button and the firmware burn button.
     */
    EditorWindow(boolean debug){
        super(debug);
        if(debug){
            debug_Button.addActionListener((ActionEvent e) -> {
                // The frame is built with whatever map is stored at click time, so it shows the
                // last compile that finished.
                ByteCodeFrame bf = new ByteCodeFrame(map);
                bf.setVisible(true);
            });
            burn_button.addActionListener(new burnFirmware());
        }
        // The last project is loaded before the SymbolDocumentListener is attached, so the tag
        // list is filled from that load in one pass and the listener's first snapshot of the
        // previous text is the loaded file.
        openLastKnownProject();
        checkLastKnownSerialPort();
        symbolList.addListSelectionListener(new TagSelectionListener());
        // The listener copies the current document text in its constructor, so it has to be
        // created after the initial file is in the editor.
        editor_SyntaxTextArea.getDocument().addDocumentListener(new SymbolDocumentListener());
        
        /*adds the file menu to the form*/
        fileMenu = new FileMenu();
        //add listeners to the all the menu item
        fileMenu.setNewMenuItemAction(new NewButtonAction());
        fileMenu.setOpenMenuItemAction(new OpenButtonAction());
        fileMenu.setSaveMenuItemAction(new SaveButtonAction());
        fileMenu.setSaveAsMenuItemAction(new SaveAsButtonAction());
        fileMenu.setRecentMenuItemAction(new RecentItemButtonPressed());
        // Each click builds a new PrefsForm whose submit listener is the handler from the base
        // class.
        fileMenu.setPrefMenuActionListener((ActionEvent e) -> {
            PrefsForm f = new PrefsForm(new EditorWindowBase.PrefFormSubmitListener());
            f.setVisible(true);
        });
        jMenuBar1.add(fileMenu.getComponent());
        
        
        editMenu = new EditMenu();
        //set the edit button listeners
        editMenu.setCommentButtonAction((ActionEvent e) -> {
            editor_SyntaxTextArea.commentSelectedText();
        });
        editMenu.setUncommentButtonAction((ActionEvent e) -> {
            editor_SyntaxTextArea.unCommentSelectedText();
        });
        editMenu.setUndoButtonAction((ActionEvent e) -> {
            editor_SyntaxTextArea.undoLastAction();
        });
        editMenu.setRedoButtonAction((ActionEvent e) -> {
            editor_SyntaxTextArea.redoLastAction();
        });
        editMenu.setFindButtonAction((ActionEvent e) -> {
            // A new FindDialogue is built on each click; this window, as the FindDialogueListener,
            // is passed to it so its searches reach searchEvent.
            new FindDialogue(this,true,this).setVisible(true);
        });
        jMenuBar1.add(editMenu.getComponent());
        
        //set up module menu
        moduleMenu = new ModuleMenu((ActionEvent e) -> {
            // Each port item's action command is the port name; choosing one sets it on Module,
            // clears the log and probes the port in the background.
            Module.setPort(e.getActionCommand());
            DSLog.clearLog();
            CompletableFuture.supplyAsync(()->{
                // findModule runs its own future, and get() blocks this outer worker thread, not
                // the event thread, until the probe ends.
                CompletableFuture<Boolean> fm = findModule();
                try {
                    if(!fm.get()){
                        // A negative answer or an exception from the probe clears the module so no
                        // details from an earlier module remain.
                        Module.clearModule();
                        DSLog.logMessage("Could not find a module", DSLog.MessageType.ERROR, null);
                        return false;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Module.clearModule();
                    DSLog.logMessage("Could not find a module", DSLog.MessageType.ERROR, null);
                    return false;
                }
                // The port is stored as last known only after a module answered on it, so a port
                // that failed is not probed on the next start.
                new InternalData().setLastKnownPort(Module.getPort());
                return false;
            });
        });
        jMenuBar1.add(moduleMenu.getComponent());
        
        /*set up the help menu*/
        HelpMenu helpMenu = new HelpMenu();
        jMenuBar1.add(helpMenu.getComponent());
        helpMenu.setUpdateItemAction((ActionEvent e) -> {
            // Passing true makes the check show a message even when no update exists.
            checkForUpdates(true);
        });
        
        // The toolbar buttons get fresh instances of the same action classes used by the File
        // menu, so both routes behave the same.
        new_Button.addActionListener(new NewButtonAction());
        open_Button.addActionListener(new OpenButtonAction());
        save_Button.addActionListener(new SaveButtonAction());
        swap_Button.addActionListener(new SwapButtonAction());
        comment_Button.addActionListener(e -> {
            editor_SyntaxTextArea.commentSelectedText();
        });
        uncomment_Button.addActionListener(e -> {
            editor_SyntaxTextArea.unCommentSelectedText();
        });
        find_Button.addActionListener(e -> {
            new FindDialogue(this,true,this).setVisible(true);
        });
        
        undo_button.addActionListener(e -> {
            editor_SyntaxTextArea.undoLastAction();
        });
        
        redo_button.addActionListener(e -> {
            editor_SyntaxTextArea.redoLastAction();
        });
        
        compile_Button.addActionListener(new CompileButtonAction());
        
        setWebsite_jButton.addActionListener(new WebButtonAction());
        
        compileAll_button.addActionListener(new CompileAllButtonAction());
        // Clearing the edit flag last keeps the startup loading from counting as unsaved edits.
        editor_SyntaxTextArea.clearEditFlag();
    }
    
    /**
     * If there was a serial port specified for a module then this will set 
     * the current module to be that port.
     */
    private void checkLastKnownSerialPort(){
        /*check for previous port, if there is no previous port then just 
        put the module name in the label*/
        Module.setPort(new InternalData().getLastKnownPort());
        // An empty stored port means none was remembered; only the module label is set and no
        // probe runs.
        if(Module.getPort().equals("")){
            module_TextField.setText(Module.getIDString());
        }
        else{
            // With a stored port the probe runs in a background future, so the window can open
            // without waiting on serial I/O.
            CompletableFuture.supplyAsync(()->{
                CompletableFuture<Boolean> fm = findModule();
                try {
                    if(!fm.get()){
                        Module.clearModule();
                        module_TextField.setText(Module.getIDString());
                        DSLog.logMessage("Could not find a module", DSLog.MessageType.ERROR, null);
                        return true;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Module.clearModule();
                    module_TextField.setText(Module.getIDString());
                    DSLog.logMessage("Could not find a module", DSLog.MessageType.ERROR, null);
                    return false;
                }
                return false;
            });
        }
    }
    
    /**
     * Opens the last known project if it was specified in the internal data
     * file
     */
    private void openLastKnownProject(){
        // The title starts as "New Project" and is replaced only when the stored project opens.
        setTitle("New Project");
            //find out if there is a last known open file
        InternalData d = new InternalData();
        // "default" is the value InternalData holds when there is no current project or source.
        if (d.getCurrentProject().equals("default")) {
            //do nothing
            editor_SyntaxTextArea.requestFocusInWindow();
        } else {
            if (d.getCurrentSource().equals("default")) {
                //do nothing
                editor_SyntaxTextArea.requestFocusInWindow();
            } else {
                //open last know file since we know it exists
                try {
                    // The source opens first; if it or the project XML fails, the method returns
                    // with the edit flag cleared, keeping the "New Project" title.
                    openDSI(d.getCurrentSource());
                    // The project XML holds the web directory relative to the project file; it is
                    // turned into an absolute path for the text field.
                    website_jTextField.setText(FileUtils.getAbsoluteWebsitePathFtomPoject(d.getCurrentProject(),
                            new XMLFileHandeler(d.getCurrentProject()).getWebDirectoryFromXML()));
                } catch (OpenFileException | XMLFileException ex) {
                    editor_SyntaxTextArea.clearEditFlag();
                    return;
                }
                setTitle(d.getCurrentProject());
                symbolList.clearSymbolList();
                symbolList.updateSymbolList(TagUtils.getTagsFromText(editor_SyntaxTextArea.getDocumentText()));
                editor_SyntaxTextArea.requestFocusInWindow();
                editor_SyntaxTextArea.discardAllEdits();
                editor_SyntaxTextArea.setCaretPosition(0);
                editor_SyntaxTextArea.clearEditFlag();
            }
        }
    }
    
    /**
     * Check for an updated version on dscript.
     * @param noUpdateDisplay if true and no update available are avalible 
     * return a message box
     */
    public void checkForUpdates(boolean noUpdateDisplay) {

        // The version check involves a web read, so it runs in a background future and the caller
        // does not wait for its result.
        CompletableFuture.supplyAsync(() -> {
            VersionChecker vc = new VersionChecker();
            String d = new InternalData().version;
            try {
                // The installed version string from InternalData is compared with the published
                // one; when out of date, both are shown in a VersionPrompt.
                if (vc.checkIfIsOutOfDate(d)) {
                    VersionPrompt vp = new VersionPrompt(d, vc.readVerFromWebFile());
                    vp.setVisible(true);
                    return true;
                } else if (noUpdateDisplay) {
                    JOptionPane.showMessageDialog(null, "No updates available", "Updates", JOptionPane.PLAIN_MESSAGE);
                }
            } catch (IOException ex) {
                // A failed read is only logged; the future completes with false and no dialog
                // appears.
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
        }
        );
    }
    
    /**
     * Loads a source file into the editor, then rebuilds the tag list from the whole text and
     * resets undo history, caret and edit flag so the loaded text counts as unedited. It returns
     * true on success, and read failures surface as OpenFileException before anything in the
     * editor changes.
     */
    private boolean openDSI(String pth) throws OpenFileException{
        editor_SyntaxTextArea.setDocumentText(new DScriptFileHandeler().readFileAtDir(pth));
        symbolList.clearSymbolList();
        // The tag list is cleared and rebuilt from the full text rather than updated change by
        // change.
        symbolList.updateSymbolList(TagUtils.getTagsFromText(editor_SyntaxTextArea.getDocumentText()));
        editor_SyntaxTextArea.requestFocusInWindow();
        editor_SyntaxTextArea.discardAllEdits();
        editor_SyntaxTextArea.setCaretPosition(0);
        editor_SyntaxTextArea.clearEditFlag();
        return true;
    }
    
    /**
     * Tries to find a module on the selected serial port
     * @return CompletableFuture that completes with true if a module was found
     */
    private CompletableFuture<Boolean> findModule() {
        // The label is set on the calling thread before the background work starts, so
        // "Searching..." shows at once.
        module_TextField.setText("Searching...");
        // The ModuleSerialPort callback receives the messages that checkPortExists and testPort
        // emit; DONE becomes an OK log entry and any type not listed is logged as information.
        return CompletableFuture.supplyAsync(()->{
   
            /*Create a listener to recive messeges from the serial port*/
            ModuleSerialPort msp = new ModuleSerialPort((s,t,extras) -> {
                //note: this will be called by testPort and checkPort to update the GUI on what is going on.
                switch(t){
                    case INFO:
                        DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                        break;
                    case WARNING:
                        DSLog.logMessage(s, DSLog.MessageType.WARNING, null);
                        break;
                    case ERROR:
                        DSLog.logMessage(s, DSLog.MessageType.ERROR, null);
                        break;
                    case DONE:
                        DSLog.logMessage(s, DSLog.MessageType.OK, null);
                        break;
                    //shouldn't be more that one but just in case...
                    default:
                        DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                        break;
                }
            });
            
            //check for port
            try{
                // Existence is checked first so a missing port fails without a test exchange; each
                // failure restores the module label and completes with false.
                msp.checkPortExists();
            }catch(SerialPortDoesNotExistException ex){
                module_TextField.setText(Module.getIDString());
                //there was an exception thrown during the listening process
                return false;
            }
            try{
                msp.testPort();
            }catch(SerialPortTestExecption ex){
                module_TextField.setText(Module.getIDString());
                return false;
            }

            // Reached only when both checks passed; the label is reset from Module's ID string as
            // on the failure paths.
            module_TextField.setText(Module.getIDString());
            return true;
        });
    }
    
    /**
     * Returns the editor's current selection for the FindDialogueListener interface.
     */
    @Override
    public String getSelectedSearchText(){
        return editor_SyntaxTextArea.getSelectedText();
    }

    /**
     * Runs the dialogue's request against the editor with the SearchContext carried by the event.
     */
    @Override
    public void searchEvent(SearchEvent e) {
        
        SearchEvent.Type type = e.getType();
        SearchContext context = e.getContext();
        SearchResult result;
        
        // An unknown search type falls through to FIND, which runs a plain find.
        switch (type) {
            default: 
                // Shouldn't happen
            case FIND:
                result = SearchEngine.find(editor_SyntaxTextArea, context);
                // A missed find or replace gives the look-and-feel's error feedback rather than a
                // dialog.
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(editor_SyntaxTextArea);
                }
                break;
            case REPLACE:
                result = SearchEngine.replace(editor_SyntaxTextArea, context);
                if (!result.wasFound()) {
                    UIManager.getLookAndFeel().provideErrorFeedback(editor_SyntaxTextArea);
                }
                break;
            case REPLACE_ALL:
                result = SearchEngine.replaceAll(editor_SyntaxTextArea, context);
                // Replace-all always reports its count, including zero, for example "0 occurrences
                // replaced.".
                JOptionPane.showMessageDialog(null, result.getCount() +
                        " occurrences replaced.");
                break;
        }
    }
   
      /**
       * Asks whether to save unsaved edits and returns the chosen JOptionPane option; callers
       * treat CANCEL_OPTION as a signal to abort their own action. A Yes can still come back as
       * CANCEL_OPTION when the fallback Save As dialog is cancelled, and save errors propagate as
       * exceptions.
       */
      @Override
    public int promptForSave() throws SaveFileException, XMLFileException {
        int option = JOptionPane.showConfirmDialog(null, "Save changes?","Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        switch(option){
            case JOptionPane.YES_OPTION:
                InternalData d = new InternalData();
                //get current info in the form
                String dsj = d.getCurrentProject();
                String dsi = d.getCurrentSource();
                // Both stored files must still exist for an in-place save; if either is missing, a
                // Save As dialog picks new locations instead.
                if (FileUtils.doesFileExist(dsj) && FileUtils.doesFileExist(dsi)) {
                    // The web directory in the text field is written into the project XML as a
                    // path relative to the project file.
                    new DScriptFileHandeler().saveDocumentToFile(editor_SyntaxTextArea.getDocumentText(), dsi);
                    new XMLFileHandeler(dsj).createDSJWithWebDirectory(FileUtils.getRelativePathFromDSFileToWebDir(dsj,website_jTextField.getText()));
                } else if (!doSaveAsDialog()) {
                    //a cancelled save dialog cancels the action too
                    return JOptionPane.CANCEL_OPTION;
                }
                // Reached only after a save finished, so the cleared flag matches saved text.
                editor_SyntaxTextArea.clearEditFlag();
                return option;
            case JOptionPane.NO_OPTION:
                return option;
            case JOptionPane.CANCEL_OPTION:
                return option;
            default:
                //closing the dialog is treated as cancel
                return JOptionPane.CANCEL_OPTION;
        } 
    }
    
    /**
     * Starts an empty project: after any save prompt, the current project, source and directory
     * move to previous and current is reset to "default".
     */
    private class NewButtonAction implements ActionListener {

        /**
         * One InternalData instance is made per action object and reused on every click.
         */
        InternalData d = new InternalData();

        @Override
        public void actionPerformed(ActionEvent e) {
            if (editor_SyntaxTextArea.isEditFlag()) {
                try{
                    int m = promptForSave();
                    switch (m) {
                        case JOptionPane.CANCEL_OPTION:
                            return;
                        default:
                    }
                }catch(SaveFileException | XMLFileException ex){
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                    return;
                }
            }
            //set the previous files to current files
            d.setPreviousProject(d.getCurrentProject());
            // Moving current into previous lets the swap button go back to the project just
            // closed.
            d.setPreviousProjectDir(d.getCurrentProjectDir());
            d.setPreviousSource(d.getCurrentSource());

            //set up default file name in internal data
            d.setCurrentProject("default");
            d.setCurrentSource("default");
            d.setCurrentProjectDir("default");

            editor_SyntaxTextArea.clearDocumentText();
            website_jTextField.setText("");
            setTitle("New Project");
            editor_SyntaxTextArea.requestFocusInWindow();
            editor_SyntaxTextArea.clearEditFlag();
            // The tag list is cleared explicitly since the emptied editor has no tags.
            symbolList.clearSymbolList();
        }
    }
    
    /**
     * Opens a project chosen in a dialog; the chosen file's extension decides whether the project
     * XML or the source leads the open.
     */
    private class OpenButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (editor_SyntaxTextArea.isEditFlag()) {
                try{
                    int m = promptForSave();
                    switch (m) {
                        case JOptionPane.CANCEL_OPTION:
                            return;
                        default:
                    }
                }catch(SaveFileException | XMLFileException ex){
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                    return;
                }
            }
            
            //get current file locations, display file dialogue
            ProjectDetails fd = new FileDialogues().openFileLocationDialogue();
            InternalData d = new InternalData();
            // A null result means the dialog was cancelled, and nothing has changed yet.
            if (fd == null) {
                return;
            }
            
            // For a .dsj the web directory is read first and a missing source is created empty
            // before opening; for a .dsi the source opens and a default project XML is written at
            // the .dsj path the details give.
            switch (fd.getExtension()) {
                case "dsj":
                    try {
                        //read the dsj first, so a missing or unreadable one changes nothing
                        String web = new XMLFileHandeler(fd.getFullDSJPath()).getWebDirectoryFromXML();
                        //if no dsi then create a dsi, then open it
                        if (!FileUtils.doesFileExist(fd.getFullDSIPath())) {
                            new DScriptFileHandeler().saveDocumentToFile("", fd.getFullDSIPath());
                        }
                        // InternalData is changed only after this open and the web path succeed,
                        // so a failure leaves current and previous as they were.
                        openDSI(fd.getFullDSIPath());
                        //open dsj
                        website_jTextField.setText(FileUtils.getAbsoluteWebsitePathFtomPoject(fd.getFullDSJPath(), web));
                        //set internal data
                        d.setPreviousProject(d.getCurrentProject());
                        d.setPreviousSource(d.getCurrentSource());
                        d.setPreviousProjectDir(d.getCurrentProjectDir());
                        d.setCurrentProject(fd.getFullDSJPath());
                        d.setCurrentSource(fd.getFullDSIPath());
                        d.setCurrentProjectDir(fd.getDirectoryOfProject());
                    } catch (SaveFileException ex) {
                        // SaveFileException can only come from creating the missing source here,
                        // which is why this message is specific.
                        JOptionPane.showMessageDialog(null, "Error opening dsj file, no matching dsi and was unable to create one", "Error", JOptionPane.PLAIN_MESSAGE);
                        return;
                    } catch (OpenFileException | XMLFileException ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                    break;
                case "dsi":
                    try {
                        //open dsi
                        openDSI(fd.getFullDSIPath());
                        //create a default dsj
                        XMLFileHandeler xfh = new XMLFileHandeler(fd.getFullDSJPath());
                        // The default XML is written before the web directory is read, so the read
                        // below has a file to parse.
                        xfh.createDefaultDSJ();
                        website_jTextField.setText(FileUtils.getAbsoluteWebsitePathFtomPoject(fd.getFullDSJPath(),
                                xfh.getWebDirectoryFromXML()));
                        //set internal data
                        d.setPreviousProject(d.getCurrentProject());
                        d.setPreviousSource(d.getCurrentSource());
                        d.setPreviousProjectDir(d.getCurrentProjectDir());
                        d.setCurrentProject(fd.getFullDSJPath());
                        d.setCurrentSource(fd.getFullDSIPath());
                        d.setCurrentProjectDir(fd.getDirectoryOfProject());
                    } catch (OpenFileException | XMLFileException ex) {
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                    break;
                default:
                    
            }
            
            // Recording the project updates InternalData's recent list, which is read back to
            // rebuild the File menu.
            setTitle(fd.getFullDSJPath());
            //update recent menu item in the file menu
            d.setRecentProject(fd.getFullDSJPath());
            fileMenu.updateRecentProjectsMenu(new InternalData().getRecentProjects());
            editor_SyntaxTextArea.requestFocusInWindow();
        }
    }
    
    /**
     * Saves in place when an open project's two files both exist, and otherwise falls back to Save
     * As.
     */
    private class SaveButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            DScriptFileHandeler sfh = new DScriptFileHandeler();
            InternalData d = new InternalData();
            try {
                //if there is no project then do save as
                if (new InternalData().getCurrentProject().equals("default")) {
                    // "default" means no project yet, so there are no paths to write; the Save As
                    // dialog chooses them.
                    if (!doSaveAsDialog()) {
                        return;
                    }
                } else {
                    //if there is a project get current info in the form
                    String dsj = d.getCurrentProject();
                    String dsi = d.getCurrentSource();
                    if (FileUtils.doesFileExist(dsj) && FileUtils.doesFileExist(dsi)) {
                        // The project XML is written first, then the source; either failure jumps
                        // to the error dialog and skips clearing the edit flag.
                        new XMLFileHandeler(dsj).createDSJWithWebDirectory(FileUtils.getRelativePathFromDSFileToWebDir(dsj, website_jTextField.getText()));
                        sfh.saveDocumentToFile(editor_SyntaxTextArea.getDocumentText(), dsi);
                    } else if (!doSaveAsDialog()) {
                        //the dscript dialogue to select where the files should go was cancelled
                        return;
                    }
                }
            } catch (SaveFileException | XMLFileException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                return;
            }
            // Reached only when a save completed, so a failed or cancelled save keeps the unsaved
            // marker.
            editor_SyntaxTextArea.clearEditFlag();
        }

    }

    /**
     * Always asks for a new location, even when the current project could be saved in place.
     */
    private class SaveAsButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                if (!doSaveAsDialog()) {
                    return;
                }
            } catch (SaveFileException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                return;
            } catch (XMLFileException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                return;
            }
            editor_SyntaxTextArea.clearEditFlag();
        }

    }
    
    /**
     * Preforms a save as dialog. This is a common action called from both save
     * and save as menu items
     * @return false if the dialog was cancelled, an overwrite declined or the saved files could
     * not be opened again
     * @throws SaveFileException
     * @throws XMLFileException
     */
    private boolean doSaveAsDialog() throws SaveFileException, XMLFileException {
        // Both InternalData and the file handler are local, so each call reads the stored paths
        // fresh.
        InternalData d = new InternalData();
        DScriptFileHandeler sfh = new DScriptFileHandeler();

        ProjectDetails sfd = new FileDialogues().saveFileLocationDialog();
        if (sfd == null) {
            return false;
        }
        //given the file details create a dsj and dsi file at the specified location
        String dsi_name = "";
        // Each name stays empty unless its file already exists, so the overwrite dialogue is told
        // only about files that would be replaced.
        String dsj_name = "";
        if (FileUtils.doesFileExist(sfd.getFullDSIPath())) {
            dsi_name = sfd.getDSIName();
        }
        if (FileUtils.doesFileExist(sfd.getFullDSJPath())) {
            dsj_name = sfd.getDSJName();
        }
        //prompt the user if they want to overwrite the files
        if (!(((dsi_name.equals("") && dsj_name.equals("")) || new FileDialogues().fileOverwriteCheckDialogue(dsi_name, dsj_name))) ) {
            // Example: if only the .dsj exists, dsi_name is "" and the overwrite dialogue gets ""
            // and the .dsj name; declining returns false here with nothing written. If neither
            // file exists no prompt is shown.
            return false;
        }
        // The source is written first, then the project XML with the web path made relative to the
        // new project file.
        sfh.saveDocumentToFile(editor_SyntaxTextArea.getDocumentText(), sfd.getFullDSIPath());
        new XMLFileHandeler(sfd.getFullDSJPath()).createDSJWithWebDirectory(FileUtils.getRelativePathFromDSFileToWebDir(sfd.getFullDSJPath(), website_jTextField.getText()));
        //open file created above in the ide
        try {
            // Reopening from disk loads the saved copy and rebuilds tags and undo history from it;
            // failures here come after both files were already written.
            openDSI(sfd.getFullDSIPath());
            website_jTextField.setText(FileUtils.getAbsoluteWebsitePathFtomPoject(sfd.getFullDSJPath(),
                    new XMLFileHandeler(sfd.getFullDSJPath()).getWebDirectoryFromXML()));
        } catch (OpenFileException ex) {
            JOptionPane.showMessageDialog(null, "Error while creating dsi file", "Error", JOptionPane.PLAIN_MESSAGE);
            return false;
        } catch (XMLFileException ex) {
            JOptionPane.showMessageDialog(null, "Error while creating dsj file", "Error", JOptionPane.PLAIN_MESSAGE);
            return false;
        }
        
        // only update the previous files if current files are not default.
        if(!d.getCurrentProject().equals("default")){
            // Skipping "default" keeps a real previous project rather than replacing it with the
            // placeholder.
            d.setPreviousProject(d.getCurrentProject());
            d.setPreviousSource(d.getCurrentSource());
            d.setPreviousProjectDir(d.getCurrentProjectDir());
        }
        d.setCurrentProject(sfd.getFullDSJPath());
        d.setCurrentSource(sfd.getFullDSIPath());
        d.setCurrentProjectDir(sfd.getDirectoryOfProject());
        //update recent menu item 
        d.setRecentProject(sfd.getFullDSJPath());
        fileMenu.updateRecentProjectsMenu(d.getRecentProjects());
        setTitle(sfd.getFullDSJPath());
        return true;
    }

    /**
     * Toggles between the current and previous projects, trading their stored paths after the
     * previous source opens.
     */
    private class SwapButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            //set up internal data
            InternalData d = new InternalData();

            //get names and paths
            String pr_pr = d.getPreviousProject();
            // A previous project of "default" means none is recorded, so there is nothing to swap
            // to.
            if(pr_pr.equals("default")){
                return;
            }
            // The save prompt runs before any file is opened, and cancelling it leaves everything
            // as it was.
            if(editor_SyntaxTextArea.isEditFlag()){
                try{
                    int m = promptForSave();
                    switch(m){
                        case JOptionPane.CANCEL_OPTION:
                            return;
                        default:    
                    }
                }catch(SaveFileException | XMLFileException ex){
                    JOptionPane.showMessageDialog(null, ex.getMessage(),"Error",JOptionPane.PLAIN_MESSAGE);
                    return;
                }
            }
            String pr_sr = d.getPreviousSource();
            String pr_dr = d.getPreviousProjectDir();

            String cu_pr = d.getCurrentProject();
            String cu_sr = d.getCurrentSource();
            String cu_dr = d.getCurrentProjectDir();

            // If the previous files fail to open, InternalData is left unchanged.
            try{
                //open the file specified in pr_sr
                openDSI(pr_sr);
                website_jTextField.setText(FileUtils.getAbsoluteWebsitePathFtomPoject(pr_pr,
                        new XMLFileHandeler(pr_pr).getWebDirectoryFromXML()));
            }catch(OpenFileException | XMLFileException ex){
                JOptionPane.showMessageDialog(null, ex.getMessage(),"Error",JOptionPane.PLAIN_MESSAGE);
                return;
            }
            
            //update form title
            setTitle(pr_pr);
            
            //update internal data 
            d.setCurrentProject(pr_pr);
            d.setCurrentSource(pr_sr);
            d.setCurrentProjectDir(pr_dr);
            
            // Previous receives the paths that were current before the open, so a second swap
            // returns to the first project.
            d.setPreviousProject(cu_pr);
            d.setPreviousSource(cu_sr);
            d.setPreviousProjectDir(cu_dr);
            
            editor_SyntaxTextArea.requestFocusInWindow();

        }
    }
    
    /**
     * Compiles the program in the editor
     */
    private class CompileButtonAction implements ActionListener {
        
        /**
         * Each click clears the log and starts a new compile of the editor text.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            DSLog.clearLog();
            // The website field may be relative; resolving it against the project directory turns
            // "/proj" and "web" into "/proj/web", while an absolute field value comes back
            // unchanged from Path.resolve.
            Path b_pth = Paths.get(new InternalData().getCurrentProjectDir());
            Path w_pth = b_pth.resolve(Paths.get(website_jTextField.getText()));
            // Compile buttons and serial access stay off for the whole build and are turned back
            // on in both the normal and the exceptional completion below.
            setCompileButtonsEnabledState(false);
            moduleMenu.setSerialAccess(false);
            CompletableFuture.supplyAsync(()->{
                Compile comp = new Compile();
                DSLog.logInfo("Compiling...");
                // Compiler messages are mapped to log types; syntax errors and warnings also move
                // the editor to the reported line.
                comp.addListener(t -> {
                    switch (t.getMessageType()) {
                        case SYNTAX_ERROR:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.INFO, null);
                            editor_SyntaxTextArea.gotoLine(t.getLineNumber());
                            break;
                        case WARNING:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.WARNING, null);
                            editor_SyntaxTextArea.gotoLine(t.getLineNumber());
                            break;
                        case FAIL:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.ERROR, null);
                            break;
                        case OK:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.OK, null);
                            break;
                        case WEB_ERROR:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.ERROR, null);
                            break;
                        case WEB_WARNING:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.WARNING, null);
                            break;
                        default:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.INFO, null);
                            break;
                    }
                });
                // The compile reads the editor text and uses the resolved website path; its map is
                // kept for the debug viewer.
                boolean state = comp.compileAll(editor_SyntaxTextArea.getText(),w_pth.toString());
                map = comp.getMap();
                return state;
            }).thenAccept((Boolean s) -> {
                setCompileButtonsEnabledState(true);
                moduleMenu.setSerialAccess(true);
            }).exceptionally((Throwable ex) -> {
                // Without this handler an exception thrown during the compile would leave the
                // buttons disabled.
                setCompileButtonsEnabledState(true);
                moduleMenu.setSerialAccess(true);
                return null;
            });
        
                                    
        }
    }
    
    /**
     * Build and run as four chained stages: find a module, make sure its firmware matches,
     * compile, then upload. A stage returns false to make the later stages pass false along
     * without work.
     */
    private class CompileAllButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            DSLog.clearLog();
            // The updater callback maps its events to DSLog entries; extras are passed on only for
            // new-progress and progress-update events.
            FirmwareUpdater fu = new FirmwareUpdater((s,t,extras) -> {
               switch(t){
                    case INFO:
                        DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                        break;
                    case WARNING:
                        DSLog.logMessage(s, DSLog.MessageType.WARNING, null);
                        break;
                    case ERROR:
                        DSLog.logMessage(s, DSLog.MessageType.ERROR, null);
                        break;
                    case DONE:
                        DSLog.logMessage(s, DSLog.MessageType.OK, null);
                        break;
                    case PROGRESS_NEW:
                        DSLog.logMessage(s, DSLog.MessageType.PROGRESS_NEW, extras);
                        break;
                    case PROGRESS_UPDATE:
                        DSLog.logMessage(s, DSLog.MessageType.PROGRESS_UPDATE, extras);
                        break;
                   case PROGRESS_END:
                       DSLog.logMessage(s, DSLog.MessageType.PROGRESS_END, null);
                       break;
                   case PROGRESS_CANCEL:
                       DSLog.logMessage(s, DSLog.MessageType.PROGRESS_CANCEL, null);
                   break;
                   default:
                       DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                       break;
               }
            }); 
            // Controls are disabled before any stage runs and turned back on at every end of the
            // chain below.
            setCompileButtonsEnabledState(false);
            moduleMenu.setSerialAccess(false);
            // The website path is resolved the same way as in the compile-only action.
            Path b_pth = Paths.get(new InternalData().getCurrentProjectDir());
            Path w_pth = b_pth.resolve(Paths.get(website_jTextField.getText()));
            // Final so the later stage lambdas share this one compiler and can read its outputs
            // after compileAll.
            final Compile comp = new Compile();

                // The listener is attached before the chain starts, so every compile message
                // reaches the log and the editor.
                comp.addListener((t) -> {
                    switch (t.getMessageType()) {
                        case SYNTAX_ERROR:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.INFO, null);
                             editor_SyntaxTextArea.gotoLine(t.getLineNumber());
                            break;
                        case WARNING:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.WARNING, null);
                             editor_SyntaxTextArea.gotoLine(t.getLineNumber());
                            break;
                        case FAIL:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.ERROR, null);
                            break;
                        case OK:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.OK, null);
                            break;
                        case WEB_ERROR:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.ERROR, null);
                            break;
                        case WEB_WARNING:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.WARNING, null);
                            break;
                        default:
                            DSLog.logMessage(t.getMessage(), DSLog.MessageType.INFO, null);
                            break;
                    }
                });

            // The first stage blocks its worker on the probe result; a negative or interrupted
            // probe logs and yields false.
            CompletableFuture.supplyAsync(()->{
                CompletableFuture<Boolean> fm = findModule();
                try{
                    if( ! fm.get()){
                        DSLog.logMessage("Could not find a module to upload code to, Build and run canceled",DSLog.MessageType.ERROR, null);
                        return false;
                    }
                }catch(InterruptedException | ExecutionException ex){
                    DSLog.logMessage("Could not find a module to upload code to, Build and run canceled",DSLog.MessageType.ERROR, null);
                    return false;
                }
                 return true;
            }).thenApply(s->{
                //check if correct firmware is installed
                if(!s){
                    return false;
                }
                else{
                    InternalHexParser hfh;
                    // The module ID picks which firmware image the InternalHexParser loads, for
                    // example ID 0x22 selects "ds2824"; an unknown ID stops the build here.
                    switch(Module.getId()){
                        case 0x1E:
                            hfh = new InternalHexParser("ds3484");
                        break;
                        case 0x1F:
                            hfh = new InternalHexParser("ds1242");
                        break;
                        case 0x22:
                            hfh = new InternalHexParser("ds2824");
                        break;
                        case 0x23:
                            hfh = new InternalHexParser("ds378");
                        break;
                        case 0x24:
                            hfh = new InternalHexParser("tcp184");
                        break;
                        default:
                            DSLog.logInfo("The ID of the module connected is not known.");
                            return false;
                    }
                    // Firmware is rewritten only when the module's high and low version bytes
                    // differ from the two bytes InternalData gives; with bytes {2,5} and a module
                    // reporting 2 and 5, the stage returns true at once.
                    byte [] vb = new InternalData().getVersionAsBytes();
                    if((Module.getV_high() == vb[0]) && (Module.getV_low() == vb[1])){
                        //version numbers match continue
                        return true;
                    } else{
                        //update firmware
                        try {
                            fu.updateSystemFirmware(hfh.getCodes());
                            // After a firmware update the module is probed again, so the following
                            // stages run against the updated module.
                            CompletableFuture<Boolean> fm = findModule();
                            if( ! fm.get()){
                                DSLog.logMessage("Could not find a module to upload code to, Build and run canceled",DSLog.MessageType.ERROR, null);
                                return false;
                            }
                        } catch (FirmwareProgramException ex) {
                            // Failures in this stage are only logged; returning false skips
                            // compile and upload.
                            DSLog.logInfo(ex.getProgram_error());
                            return false;
                        } catch (InterruptedException ex) {
                            return false;
                        } catch (ExecutionException ex) {
                            return false;
                        }
                    }
                    return true;
                }
            }).thenApply(s->{
                if(!s){
                    return false;
                }else{
                    DSLog.logInfo("Building program");
                    // s is reused for the compile result, and map is stored even when the build
                    // failed.
                    s= comp.compileAll(editor_SyntaxTextArea.getText(), w_pth.toString());
                    map = comp.getMap();
                    // Upload proceeds only if compileAll returned true and the compiler's error
                    // level equals the EOF level's value; any other level stops here.
                    if(!s)
                        return false;
                    else if(comp.getErrLevel().getValue()  != Types.ErrLevels.EOF.getValue())
                        return false;
                    else
                        return true;
                }
            }).thenAccept(s->{
                // Every branch of this stage turns the controls back on, and the exceptionally
                // handler below does the same when any stage throws.
                if(!s){
                    setCompileButtonsEnabledState(true);
                    moduleMenu.setSerialAccess(true);
                    return;
                }else{
                    //upload to module
                    try {
                        // The upload sends the compiled web data and program code together with
                        // their sizes.
                        fu.uploadToModule(comp.getWeb(), comp.getWebSize(), comp.getPCode(), comp.getProgSize());
                    } catch (FirmwareProgramException ex) {
                        DSLog.logMessage(ex.getProgram_error(), DSLog.MessageType.ERROR, null);
                        setCompileButtonsEnabledState(true);
                        moduleMenu.setSerialAccess(true);
                        return;
                    }
                    setCompileButtonsEnabledState(true);
                    moduleMenu.setSerialAccess(true);
                    return;
                }
            }).exceptionally(s->{
                //Error during compile or upload
                setCompileButtonsEnabledState(true);
                moduleMenu.setSerialAccess(true);
                return  null;
            }); 
        }
    }
    
    /**
     * Lets the user pick the website directory shown in the text field.
     */
    private class WebButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            //get users selected web dir
            Path web_dir = Paths.get(new FileDialogues().webFileLocationDialogue());
            // The dialog reports cancellation as the literal "cancel", which leaves the field
            // unchanged.
            if (web_dir.toString().equals("cancel")) {
                return;
            }
            // The chosen path is stored as given; compiles later resolve it against the project
            // directory.
            website_jTextField.setText(web_dir.toString());
        }
    }
    
    private class RecentItemButtonPressed implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (editor_SyntaxTextArea.isEditFlag()) {
                try{
                    int m = promptForSave();
                    switch (m) {
                        case JOptionPane.CANCEL_OPTION:
                            return;
                        default:
                    }
                }catch(SaveFileException | XMLFileException ex){
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                    return;
                }
            }
            // The menu item's text is taken as the project path; the source path swaps its
            // extension for ".dsi" and the directory is its parent, for example "/w/blink.dsj"
            // gives "/w/blink.dsi" and "/w".
            JMenuItem item = (JMenuItem) e.getSource();
            String dsj = item.getText();
            //get dsi from dsj
            String dsi = FilenameUtils.removeExtension(dsj);
            dsi = dsi + ".dsi";
            String dir =  new File(dsj).getAbsoluteFile().getParent();
            
            try{
                //open the file specified in dsi, which also rebuilds the tag list
                openDSI(dsi);
               //create and set absoule website path 
                website_jTextField.setText(FileUtils.getAbsoluteWebsitePathFtomPoject(dsj,
                        new XMLFileHandeler(dsj).getWebDirectoryFromXML()));
            }catch(OpenFileException | XMLFileException ex){
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.PLAIN_MESSAGE);
                return;
            }
            
            editor_SyntaxTextArea.requestFocusInWindow();
            editor_SyntaxTextArea.discardAllEdits();
            editor_SyntaxTextArea.setCaretPosition(0);
            editor_SyntaxTextArea.clearEditFlag();
            /*Update internal data to new project*/
            InternalData d = new InternalData();
            // The old current paths move to previous only after the open succeeded, as in the
            // other open actions.
            String cu_pr = d.getCurrentProject();
            String cu_sr = d.getCurrentSource();
            String cu_dr = d.getCurrentProjectDir();
            d.setCurrentProject(dsj);
            d.setCurrentSource(dsi);
            d.setCurrentProjectDir(dir);
            d.setPreviousProject(cu_pr);
            d.setPreviousSource(cu_sr);
            d.setPreviousProjectDir(cu_dr);
            setTitle(dsj);
        }
    }
    
    /**
     * Burns an external hex file onto the connected module
     */
    private class burnFirmware implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Maps updater events to DSLog entries the same way as the build-and-run action.
            FirmwareUpdater fu = new FirmwareUpdater((s,t,extras) -> {
               switch(t){
                    case INFO:
                        DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                        break;
                    case WARNING:
                        DSLog.logMessage(s, DSLog.MessageType.WARNING, null);
                        break;
                    case ERROR:
                        DSLog.logMessage(s, DSLog.MessageType.ERROR, null);
                        break;
                    case DONE:
                        DSLog.logMessage(s, DSLog.MessageType.OK, null);
                        break;
                    case PROGRESS_NEW:
                        DSLog.logMessage(s, DSLog.MessageType.PROGRESS_NEW, extras);
                        break;
                    case PROGRESS_UPDATE:
                        DSLog.logMessage(s, DSLog.MessageType.PROGRESS_UPDATE, extras);
                        break;
                    case PROGRESS_END:
                        DSLog.logMessage(s, DSLog.MessageType.PROGRESS_END, null);
                        break;
                    case PROGRESS_CANCEL:
                        DSLog.logMessage(s, DSLog.MessageType.PROGRESS_CANCEL, null);
                        break;
                    default:
                        DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                        break;
               }
            });
            DSLog.clearLog();
            try {
                // The hex file is parsed on the event thread before the future starts, so format
                // and read errors are reported before any serial work.
                ExternalHexParser hfh = new ExternalHexParser();
                // The serial probe and the burn run in a background future so the window stays
                // responsive.
                CompletableFuture.supplyAsync(()->{
                    CompletableFuture<Boolean> fm = findModule();
                    try {
                        boolean serial_port_found = fm.get();
                        if (!serial_port_found) {
                            DSLog.logInfo("Unable to find serial port.");
                            return false;
                        }
                        // The parsed image is burned only after a module answered on the port.
                        fu.burnHex(hfh.getCodes());
                    } catch (InterruptedException | ExecutionException ex1) {
                        Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex1);
                        DSLog.logInfo("Unable to find serial port.");
                        return false;
                    } catch (FirmwareProgramException ex1) {
                        Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex1);
                        DSLog.logInfo(ex1.getProgram_error());
                        return false;
                    }
                    return true;
                });
            } catch (HexFormatException ex) {
                DSLog.logInfo(ex.getMessage());
            } catch (IOException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    //jumps to the selected tag in the editor
    private class TagSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Events fired while the selection is still changing are ignored.
            if (!e.getValueIsAdjusting()) {
                JList source = (JList) e.getSource();
                // clearSelection below fires another event with no selected value, which this
                // check stops; clearing also lets the same tag be picked again later.
                if (source.getSelectedValue() != null) {
                    String selected = (String) source.getSelectedValue();
                    // TagUtils finds the tag's line in the current text, and the editor jumps
                    // there.
                    TagSearchContext ct = TagUtils.findLineOfTag(editor_SyntaxTextArea.getDocumentText(), selected);
                    editor_SyntaxTextArea.gotoTag(ct);
                    source.clearSelection();
                }
            }
        }
    }
    
    /**
     * Keeps the tag list in step with edits. Insert events can read the new text from the
     * document, but a removal event can no longer see the removed text, so prev keeps a copy of
     * the document from before each change.
     */
    private class SymbolDocumentListener implements DocumentListener {

        /**
         * Document text plus an appended "\n", refreshed after every insert and remove; the extra
         * newline lets indexOf('\n', offset) find a line end even on the last line.
         */
        private String prev;
        /**
         * Matches CRLF, CR or LF, and decides whether a change spans more than one line.
         */
        private final Pattern EOL_PATTERN = Pattern.compile("\r\n|\r|\n");
        private List<String> lines;
        private Matcher matcher;
        /**
         * The lookbehind cuts after each '\n' and keeps it on its piece, for example "a: 1\nb\n"
         * splits into "a: 1\n" and "b\n".
         */
        private static final String SPLIT_ON_NEWLINE_REGEX = "(?<=[\\n])";
        
        public SymbolDocumentListener(){
            prev = editor_SyntaxTextArea.getDocumentText().concat("\n");
        }
        
        @Override
        public void insertUpdate(DocumentEvent e) {
            //check if the insert involved multiple lines of code
            try{
                // Multi-line inserts are scanned line by line for new tags; single-line ones are
                // checked against the one line they touch.
                if(isMultiLineInsert(e)){
                    //set list of edits multi line tag and update the entire tag list
                    try {
                        symbolList.updateSymbolList(checkMultiLineInsert(e));
                    } catch (BadLocationException ex) {
                        Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }else{
                    //check if edit was inside a tag, 
                    try {
                        symbolList.updateSymbolList(isEditWithinSymbol(e));
                    } catch (BadLocationException ex) {
                        Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }catch(BadLocationException ex){
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
            //set prev to current doc text can -------------> MARK FOR POSSIBLE OPTIMIZATION <-------------
            try {
                // The snapshot is refreshed even when the tag update failed, so the next event
                // compares against current text.
                prev = e.getDocument().getText(0, e.getDocument().getLength()).concat("\n");
            } catch (BadLocationException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // A removal is classed by the selection as it lies in prev; with no selection, as for
            // one Backspace, the range is empty and the single-line path runs.
            if(isMultiLineRemove()){
                try {
                    symbolList.updateSymbolList(checkRemovedLines(e));
                } catch (BadLocationException ex) {
                    Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }else{
                try {
                    symbolList.updateSymbolList(isEditWithinSymbol(e));
                } catch (BadLocationException ex) {
                    Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            //-----------> MARK FOR POSSIBLE OPTIMIZATION <-------------
            try {
                prev = e.getDocument().getText(0, e.getDocument().getLength()).concat("\n");
            } catch (BadLocationException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Attribute changes do not alter text, so the tag list is left alone.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        
        }

        private boolean isMultiLineRemove(){
            //test prev to see if text is selected
            //-----------> MARK FOR POSSIBLE OPTIMIZATION <-------------
            matcher = EOL_PATTERN.matcher(prev.substring(editor_SyntaxTextArea.getSelectionStart(), editor_SyntaxTextArea.getSelectionEnd()));
            // The selection offsets index prev, which still holds the text being removed.
            if(matcher.find()){
                //multiline
                return true;
            }
            return false;
        } 
        
        
        private boolean isMultiLineInsert(DocumentEvent e) throws BadLocationException{
            //test to see if the text being inserted into the form has any line terminating characters
            matcher = EOL_PATTERN.matcher(e.getDocument().getText(e.getOffset(), e.getLength()));
            // The inserted range is read from the document, which already contains it.
            if(matcher.find()){
                return true;
            }
            return false;
        }
        
        /**
         * When this method is called we are guaranteed that multiple lines were sent.
         * @param e the document event that occured
         */
        private List<TagEditContext> checkMultiLineInsert(DocumentEvent e) throws BadLocationException{
            // Returns null rather than an empty list when no line qualifies.
            List<TagEditContext> contexts = null;
            String insertedText = e.getDocument().getText(e.getOffset(), e.getLength());
            lines = Arrays.asList(insertedText.split(SPLIT_ON_NEWLINE_REGEX));
            for(String ln : lines){
                // Only lines with a colon are candidates; TagUtils.processLine returns null for
                // lines it rejects as tags.
                if((ln != null) && ln.contains(":")){
                    //contains a tag
                    //check if valid
                    ln = TagUtils.processLine(ln);
                    if(ln != null){
                        if(contexts == null){
                            contexts = new ArrayList<>();
                        }
                        // An insert has no previous tag, so the old value is null.
                        TagEditContext context = new TagEditContext(null, ln);
                        context.setEditType(TagEditContext.EditType.INSERT_TAG);
                        contexts.add(context);
                    }
                }
                //not a tag
            }
            return contexts;
        }
        
        /**
         * Builds REMOVE or REPLACE contexts for tagged lines in the span of prev that a multi-line
         * removal covered, or returns null when none.
         */
        private List<TagEditContext> checkRemovedLines(DocumentEvent e) throws BadLocationException{
            List<TagEditContext> contexts = null;
            //guaranteed that only whole lines of code are removed
            //find line end on previous
            //----------->MARK FOR POSSIBLE OPTIMIZATION <-------------------
            int end = prev.indexOf('\n',editor_SyntaxTextArea.getSelectionEnd());
            // move the line by line counter to the start of the line
            int length = 0;
            // The span ends at the first newline in prev at or after the old selection end, and
            // starts at the start of the line holding the removal offset; text before that offset
            // is unchanged, so a line start from the current document also indexes prev. length
            // counts characters of earlier lines in the span.
            lines = Arrays.asList(prev.substring(editor_SyntaxTextArea.getLineStartOffset(editor_SyntaxTextArea.getLineOfOffset(e.getOffset())),end).split(SPLIT_ON_NEWLINE_REGEX));

            //check each line for : and check if valid 
            for(String ln : lines){
                if(ln != null){
                    int ind = ln.indexOf(':');
                    int temp_len =  ln.length();
                    if(ind != -1){
                        //line contains a tag
                        ln = TagUtils.processLine(ln);
                        if(ln != null){
                            ind = ln.indexOf(':');
                            if(ind != -1){
                                // If the colon in the processed line lies past what remains of the
                                // removal, it was not removed, for example a 3-character removal
                                // on a line whose processed colon is at index 6; that line is
                                // re-read from the document and becomes REPLACE or REMOVE.
                                // Otherwise the whole tag went and is removed.
                                TagEditContext context;
                                //if index of tag is passed end of line - remove selection then the edit it wasnt a delete... was a insert 
                                if(ind > e.getLength() - length){
                                    //get current line and if valid process it then add to the list of edits
                                    int lnum = editor_SyntaxTextArea.getLineOfOffset(e.getOffset());
                                    int lso = editor_SyntaxTextArea.getLineStartOffset(lnum);
                                    int leo = editor_SyntaxTextArea.getLineEndOffset(lnum);
                                    String new_tag = TagUtils.processLine(e.getDocument().getText(lso, leo - lso));
                                    if(new_tag != null){
                                        if(contexts == null){
                                            contexts = new ArrayList<>();
                                        }
                                        context = new TagEditContext(ln, new_tag);
                                        context.setEditType(TagEditContext.EditType.REPLACE_TAG);
                                    }else{
                                        //the current line is no longer a tag line
                                        if(contexts == null){
                                            contexts = new ArrayList<>();
                                        }
                                        context = new TagEditContext(ln, new_tag);
                                        context.setEditType(TagEditContext.EditType.REMOVE_TAG);
                                    } 
                                }else{
                                    //Remove previous tag can pass in prev to array list
                                    if(contexts == null){
                                            contexts = new ArrayList<>();
                                        }
                                        context = new TagEditContext(ln, null);
                                        context.setEditType(TagEditContext.EditType.REMOVE_TAG);
                                }
                                contexts.add(context);
                            }
                            //processed line doesnt contain a tag - continue
                        }
                    }
                    // The raw line length is added, since the span indexes raw text rather than
                    // processed lines.
                    length += temp_len;
                }
            }
            return contexts;
        }

        /**
         * Classifies a single-line edit by comparing the line as it was in prev with the same line
         * now, and returns null when the tag list needs no change.
         */
        private TagEditContext isEditWithinSymbol(DocumentEvent e) throws BadLocationException, StringIndexOutOfBoundsException{
            //check if the insertion point is within a tag
            int edit_offset = e.getOffset();
            int line_number = editor_SyntaxTextArea.getLineOfOffset(edit_offset);
            int line_start = editor_SyntaxTextArea.getLineStartOffset(line_number);
            int line_end = editor_SyntaxTextArea.getLineEndOffset(line_number);

            //-----------> MARK FOR POSSIBLE OPTIMIZATION <-------------
            int index = prev.indexOf('\n', edit_offset);
            // The old line runs from the current line start to the next newline in prev at or
            // after the edit offset.
            String previous_tag = prev.substring(line_start,index);
            //is this line a valid tag?
            previous_tag = TagUtils.processLine(previous_tag);
            if(previous_tag == null){
                //this line wasn't a tag - might be now
                String new_tag = TagUtils.processLine(e.getDocument().getText(line_start, line_end - line_start));
                if(new_tag == null)
                    return null;
                else{
                    //line is now a valid tag
                    TagEditContext context = new TagEditContext(previous_tag, new_tag);
                    // previous_tag is null on this path, so the context carries only the new tag.
                    context.setEditType(TagEditContext.EditType.INSERT_TAG);
                    return context;
                }
                
            }else{
                //this was a tag
                int idx = previous_tag.indexOf(':');
                // An edit from the line start through the colon position touches the tag name;
                // edits after the colon take the else branch and leave the list as is.
                if((e.getOffset() >= (line_start)) && (e.getOffset() <= (line_start+idx))){
                    //inserting into the name
                    //might be a replace, delete or avoid
                    String new_tag = TagUtils.processLine(e.getDocument().getText(line_start, line_end - line_start));
                    TagEditContext context = new TagEditContext(previous_tag, new_tag);
                    // null from processLine means the line is no longer a tag; a processed line
                    // without a colon is also treated as a removal.
                    if(new_tag == null){
                        context.setEditType(TagEditContext.EditType.REMOVE_TAG);
                        return context;
                    }else if(new_tag.contains(":")){
                        //still a tag
                        context.setEditType(TagEditContext.EditType.REPLACE_TAG);
                    }else{
                        context.setEditType(TagEditContext.EditType.REMOVE_TAG);
                    }
                    return context;
                }else{
                    //inserting into address of tag
                    return null;
                }
            }
        }
    }
}
