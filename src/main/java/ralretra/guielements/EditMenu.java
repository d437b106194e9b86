/*
 * Builds the Swing Edit menu with groups for Undo and Redo, then Cut, Copy and Paste, then Comment
 * and Uncomment, then Find. Cut, Copy and Paste run the standard DefaultEditorKit text actions
 * directly. The other five items only fire ActionEvents with command strings to whatever listeners
 * are attached. A listener can come from the constructor, be swapped with setListener, or be added
 * per item through the setter methods.
 */
package ralretra.guielements;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

/**
 * Contains the Menu Item and actions for the Edit Menu bar 
 * 
 */
public class EditMenu{
    /**
     * Listener from the constructor or from setListener, kept so setListener can remove it before
     * adding the replacement; null after the no-argument constructor.
     */
    private ActionListener listener;
    private JMenu editMenu;
    /**
     * Platform menu shortcut modifier from the AWT toolkit (Ctrl on Windows, Command on macOS),
     * combined with each item's key to form its accelerator.
     */
    private static final int Mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    //Menu Items
    private final JMenuItem cut_MenuItem;
    private final JMenuItem copy_MenuItem;
    private final JMenuItem paste_MenuItem ;
    private final JMenuItem redo_MenuItem;
    private final JMenuItem undo_MenuItem;
    private final JMenuItem comment_MenuItem;
    private final JMenuItem uncomment_MenuItem = new JMenuItem();
    private final JMenuItem find_MenuItem;
    
    /**
     * Builds the menu with no listener, so the five command items do nothing until setListener or
     * a setter attaches one.
     */
    public EditMenu(){
        this.comment_MenuItem = new JMenuItem();
        this.undo_MenuItem = new JMenuItem();
        this.redo_MenuItem = new JMenuItem();
        this.paste_MenuItem = new JMenuItem();
        this.copy_MenuItem = new JMenuItem();
        this.cut_MenuItem = new JMenuItem();
        this.find_MenuItem = new JMenuItem();
        createEditMenu();
    }
    
     public EditMenu(ActionListener lstn){
        this.comment_MenuItem = new JMenuItem();
        this.undo_MenuItem = new JMenuItem();
        this.redo_MenuItem = new JMenuItem();
        this.paste_MenuItem = new JMenuItem();
        this.copy_MenuItem = new JMenuItem();
        this.cut_MenuItem = new JMenuItem();
        this.find_MenuItem = new JMenuItem();
        // Stored before createEditMenu runs, because that method attaches the listener only if
        // this field is already non-null.
        this.listener = lstn;
        createEditMenu();
    }
    
    /**
     * Replaces the listener on the Undo, Redo, Comment, Uncomment and Find items of the menu in
     * use.
     */
    void setListener(ActionListener lstn) {
        // Cut, Copy and Paste are left out because they run their editor-kit actions and take no
        // listener. Listeners added through the per-item setters stay attached.
        for (JMenuItem item : new JMenuItem[] {undo_MenuItem, redo_MenuItem, comment_MenuItem, uncomment_MenuItem, find_MenuItem}) {
            item.removeActionListener(listener);
            item.addActionListener(lstn);
        }
        listener = lstn;
    }

    public JMenu getComponent(){
        return editMenu;
    }

    private void createEditMenu() {

        editMenu = new JMenu();

        editMenu.setText("Edit");

        JPopupMenu.Separator jSeparator1 = new JPopupMenu.Separator();
        JPopupMenu.Separator jSeparator2 = new JPopupMenu.Separator();
        JPopupMenu.Separator jSeparator3 = new JPopupMenu.Separator();


        redo_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Mask | InputEvent.SHIFT_MASK));
        redo_MenuItem.setText("Redo");
        // A shared listener tells these items apart by the action command, receiving "redo",
        // "undo", "comment", "uncomment" or "find".
        redo_MenuItem.setActionCommand("redo");

        undo_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Mask));
        undo_MenuItem.setText("Undo");
        undo_MenuItem.setActionCommand("undo");

        comment_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, Mask));
        comment_MenuItem.setText("Comment");
        comment_MenuItem.setActionCommand("comment");

        uncomment_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, Mask | InputEvent.SHIFT_MASK));
        uncomment_MenuItem.setText("Uncomment");
        uncomment_MenuItem.setActionCommand("uncomment");

        find_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Mask));
        find_MenuItem.setText("Find");
        find_MenuItem.setActionCommand("find");
        
        // DefaultEditorKit's text actions act on the most recently focused text component, so
        // these items need no listener of their own.
        Action cutAction = new DefaultEditorKit.CutAction();
        // setAction takes the item's label from the action's NAME, so this value is what shows and
        // the setText call just before setAction is overwritten.
        cutAction.putValue(Action.NAME, "Cut");
        cut_MenuItem.setText("Cut");
        cut_MenuItem.setAction(cutAction);
        // Must come after setAction, which resets the accelerator from the action's
        // ACCELERATOR_KEY, and that key is unset here.
        cut_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Mask));
        
        Action copyAction = new DefaultEditorKit.CopyAction();
        copyAction.putValue(Action.NAME, "Copy");
        copy_MenuItem.setText("Copy");
        copy_MenuItem.setAction(copyAction);
        copy_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Mask));

        Action pasteAction = new DefaultEditorKit.PasteAction();
        pasteAction.putValue(Action.NAME, "Paste");
        paste_MenuItem.setText("Paste");
        paste_MenuItem.setAction(pasteAction);
        paste_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Mask));


        if(this.listener!= null)
        {
            undo_MenuItem.addActionListener(this.listener);
            redo_MenuItem.addActionListener(this.listener);
            comment_MenuItem.addActionListener(this.listener);
            uncomment_MenuItem.addActionListener(this.listener);
            find_MenuItem.addActionListener(this.listener);
        }
        
        editMenu.add(undo_MenuItem);
        editMenu.add(redo_MenuItem);
        editMenu.add(jSeparator1);
        editMenu.add(cut_MenuItem);
        editMenu.add(copy_MenuItem);
        editMenu.add(paste_MenuItem);
        editMenu.add(jSeparator2);
        editMenu.add(comment_MenuItem);
        editMenu.add(uncomment_MenuItem);
        editMenu.add(jSeparator3);
        editMenu.add(find_MenuItem);
    }

    /**
     * Adds a listener rather than replacing one: each call attaches one more, and setListener does
     * not remove listeners added here. The four setters below behave the same way.
     */
    public void setUndoButtonAction(ActionListener e){
        undo_MenuItem.addActionListener(e);
    }

    public void setRedoButtonAction(ActionListener e){
        redo_MenuItem.addActionListener(e);
    } 
    
    public void setCommentButtonAction(ActionListener e){
        comment_MenuItem.addActionListener(e);
    }
    
    public void setUncommentButtonAction(ActionListener e){
        uncomment_MenuItem.addActionListener(e);
    } 
    
    public void setFindButtonAction(ActionListener e){
        find_MenuItem.addActionListener(e);
    } 

}
