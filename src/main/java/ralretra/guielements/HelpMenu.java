/*
 * Builds the Swing Help menu: an About submenu whose single item shows the version read from
 * InternalData, then a separator and a Check for updates item. That item does only what listeners
 * added with setUpdateItemAction do.
 */
package ralretra.guielements;

import ralretra.InternalData;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 *Contains The GUI element help Menu items
 * 
 */
public class HelpMenu {

    private JMenu helpMenu;
    private JMenuItem update;
    private ActionListener listener;

    public HelpMenu() {
        init();
    }

    public HelpMenu(ActionListener l) {
        listener = l;
        init();
    }

    public void setActionListener(ActionListener l) {
        listener = l;
    }

    public JMenu getComponent() {
        return helpMenu;
    }

    private void init() {
        helpMenu = new JMenu();
        helpMenu.setText("Help");

        JMenu aboutItem = new JMenu();
        aboutItem.setText("About");

        JMenuItem version = new JMenuItem();
        // The version is read once, when the menu is built, and the label is not updated
        // afterward.
        version.setText("Version: " + new InternalData().version);

        aboutItem.add(version);

        helpMenu.add(aboutItem);

        helpMenu.add(new JSeparator());
        update = new JMenuItem();
        update.setText("Check for updates");
        helpMenu.add(update);
    }

    public void setUpdateItemAction(ActionListener l) {
        update.addActionListener(l);
    }
}
