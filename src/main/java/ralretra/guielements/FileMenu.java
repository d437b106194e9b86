/*
 * Builds the Swing File menu with New, Open, Save and Save as, then a Recent Projects submenu,
 * then Preferences. The four file items fire ActionEvents with commands such as "new" or "save as"
 * to the constructor's listener, to a replacement set by setButtonListener, or to listeners added
 * per item. Preferences gets listeners only from its own setter. The inner RecentItemsMenu keeps
 * the recent project names in an observable list loaded from InternalData and rebuilds its submenu
 * whenever that list changes, so updateRecentProjectsMenu only replaces the list contents.
 */
package ralretra.guielements;

import ralretra.InternalData;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 *Contains the Menu Items and actions for the File Menu bar
 * 
 */
public class FileMenu{
    /**
     * Listener from the constructor or setButtonListener, kept so setButtonListener can remove it
     * before adding the new one.
     */
    private ActionListener listener;
    private JMenu fileMenu;
    private static final int Mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    private RecentItemsMenu recentItems;
    private final JMenuItem new_MenuItem;
    private final JMenuItem open_MenuItem;
    private final JMenuItem save_MenuItem;
    private final JMenuItem save_as_MenuItem ;
    private final JMenuItem pref_MenuItem;
    private final JPopupMenu.Separator jSeparator1 = new JPopupMenu.Separator();
    private final JPopupMenu.Separator jSeparator2 = new JPopupMenu.Separator();
    
    public FileMenu(){   
        this.save_as_MenuItem = new JMenuItem();
        this.save_MenuItem = new JMenuItem();
        this.open_MenuItem = new JMenuItem();
        this.new_MenuItem = new JMenuItem();
        this.pref_MenuItem=new JMenuItem();
        createFileMenu();
    }
    
    public FileMenu(ActionListener lstn){   
        this.save_as_MenuItem = new JMenuItem();
        this.save_MenuItem = new JMenuItem();
        this.open_MenuItem = new JMenuItem();
        this.new_MenuItem = new JMenuItem();
        this.pref_MenuItem=new JMenuItem();
        this.listener = lstn;
        createFileMenu();
    }

    /**
     * Replaces the listener on the New, Open, Save and Save as items of the menu in use.
     */
    void setButtonListener(ActionListener lstn) {
        // Preferences is not in this list, so it never gets this shared listener, only those
        // passed to setPrefMenuActionListener.
        for (JMenuItem item : new JMenuItem[] {open_MenuItem, save_MenuItem, save_as_MenuItem, new_MenuItem}) {
            item.removeActionListener(listener);
            item.addActionListener(lstn);
        }
        listener = lstn;
    }

    public JMenu getComponent(){
        return fileMenu;
    }

    private void createFileMenu() {

        fileMenu = new JMenu();

        fileMenu.setText("File");

        new_MenuItem.setText("New");
        new_MenuItem.setActionCommand("new");
        fileMenu.add(new_MenuItem);

        open_MenuItem.setText("Open");
        open_MenuItem.setActionCommand("open");
        fileMenu.add(open_MenuItem);

        save_MenuItem.setText("Save");
        save_MenuItem.setActionCommand("save");
        fileMenu.add(save_MenuItem);

        save_as_MenuItem.setText("Save as");
        save_as_MenuItem.setActionCommand("save as");
        fileMenu.add(save_as_MenuItem);

        fileMenu.add(jSeparator1);
        
        // Created here, between the two separators, so the recent list is read from InternalData
        // when the menu is built.
        recentItems = new RecentItemsMenu();
        fileMenu.add(recentItems.getComponent());
        
        pref_MenuItem.setText("Preferences");
        pref_MenuItem.setActionCommand("prefs");
        
        fileMenu.add(jSeparator2);
        fileMenu.add(pref_MenuItem);
        
        if(this.listener!= null)
        {
            open_MenuItem.addActionListener(this.listener);
            save_MenuItem.addActionListener(this.listener);
            save_as_MenuItem.addActionListener(this.listener);
            new_MenuItem.addActionListener(this.listener);

        }

        open_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Mask));
        save_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Mask));
        save_as_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Mask | InputEvent.SHIFT_MASK));
        new_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Mask));
        pref_MenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Mask));

    }
    
    public void setPrefMenuActionListener(ActionListener e){
        pref_MenuItem.addActionListener(e);   
    }

    public void setNewMenuItemAction(ActionListener e){
        new_MenuItem.addActionListener(e);
    }
    
    public void setOpenMenuItemAction(ActionListener e){
        open_MenuItem.addActionListener(e);   
    }
    
    public void setSaveMenuItemAction(ActionListener e){
        save_MenuItem.addActionListener(e);   
    }
    
    public void setSaveAsMenuItemAction(ActionListener e){
        save_as_MenuItem.addActionListener(e);   
    }

    /**
     * Stores the listener in the submenu and rebuilds it, so every recent entry is recreated with
     * this listener. Only one such listener is kept, and each call replaces the last.
     */
    public void setRecentMenuItemAction(ActionListener e){
        recentItems.setActionListener(e);  
    }
    
    /**
     * Each change to the observable list notifies onChanged, which rebuilds the submenu, so it
     * ends up showing the entries of lst in their order.
     */
    public void updateRecentProjectsMenu(List<String> lst){
        List<String> list = recentItems.getModel();
        list.clear();
        list.addAll(lst);
    }
    
    private class RecentItemsMenu implements ListChangeListener<String> {

        private final JMenu recentProjects;
        /**
         * Observable view over the list returned by InternalData.getRecentProjects. Changes made
         * through it also reach that underlying list and notify this class.
         */
        private final ObservableList<String> model;
        /**
         * Listener given to every recent entry; it is null until setActionListener is called, so
         * entries built before then carry no listener.
         */
        private ActionListener action;

        RecentItemsMenu() {
            List<String> lst = new InternalData().getRecentProjects();
            model = FXCollections.observableList(lst);
            model.addListener(this);
            recentProjects = new JMenu();
            recentProjects.setText("Recent Projects");   
            setupRecentProjectsMenuItems();
        }
        
        public void setActionListener(ActionListener e){
            action = e;  
            setupRecentProjectsMenuItems();
        }
        
        /**
         * Rebuilds from scratch: removeAll drops the old items, then it adds one item per name, a
         * separator and Clear Items. Example: two stored names give two entries, a separator and
         * Clear Items. Every entry shares the command "recent", so a listener can tell them apart
         * only by the source item's text.
         */
        private void setupRecentProjectsMenuItems(){            
            recentProjects.removeAll();   
            for(String st : model){
                JMenuItem item = new JMenuItem();
                item.setText(st);
                item.setActionCommand("recent");
                item.addActionListener(action);
                recentProjects.add(item);
            }
            JSeparator sep = new JSeparator();
            recentProjects.add(sep);   
            JMenuItem item = new JMenuItem();
            item.setText("Clear Items");
            // Clearing the model triggers onChanged, which rebuilds the submenu to just the
            // separator and Clear Items. InternalData is then asked to clear its stored list as
            // well.
            item.addActionListener((e) -> {
                model.clear();
                new InternalData().clearRecentItems();
            });
            recentProjects.add(item);  
        }
        
        JMenu getComponent(){
            return recentProjects;
        }
        
        ObservableList<String> getModel(){
            return model;
        }

        /**
         * Ignores what changed and rebuilds the whole submenu from the current model.
         */
        @Override
        public void onChanged(ListChangeListener.Change change) {
            setupRecentProjectsMenuItems();
        }

    }

}
