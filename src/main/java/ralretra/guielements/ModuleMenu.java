/*
 * Provides the Swing Module menu, which empties and refills itself each time it opens with a
 * Select Port submenu and an IP Address submenu. The port submenu lists the serial ports found by
 * ModuleSerialPort as check items and ticks the one Module reports as current. It sends each
 * item's port name as the action command to the stored listener. The IP submenu shows a
 * placeholder, probes the port on a background thread, and then shows Module's IP address. With
 * serial access switched off, both submenus are added disabled and empty.
 */
package ralretra.guielements;

import ralretra.DSLog;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;
import ralretra.io.Module;
import ralretra.io.ModuleSerialPort;

import java.awt.event.ActionListener;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu for choosing the module's serial port and showing its IP address.
 */

public class ModuleMenu {

    private JMenu moduleMenu;
    private ActionListener listener;
    /**
     * Read each time the menu opens, so a change takes effect on the next opening.
     */
    private boolean serialAccess = true;

    public ModuleMenu() {
        createMenu();
    }

    public ModuleMenu(ActionListener listener) {
        // Setting the listener after createMenu is harmless, because it is read only when the port
        // submenu is built as the menu opens.
        createMenu();
        this.listener = listener;
    }

    public void setSerialAccess(boolean b) {
        serialAccess = b;
    }

    public boolean isAllowedSerialPortAccess() {
        return serialAccess;
    }

    private void createMenu() {
        moduleMenu = new JMenu();
        // Rebuild the submenus each time the menu opens so the port list is current
        moduleMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                moduleMenu.removeAll();
                moduleMenu.add(portMenu().getComponent());
                moduleMenu.add(ipMenu().getComponent());
            }
        });

        moduleMenu.setText("Module");
    }

    public JMenu getComponent() {
        return moduleMenu;
    }

    private JMenu portMenu() {
        JMenu pm = new JMenu();
        pm.setText("Select Port");
        if (serialAccess) {
            String p = Module.getPort();
            ModuleSerialPort sp = new ModuleSerialPort();
            String[] pl = sp.getPortList();
            for (String s : pl) {
                JCheckBoxMenuItem item = new JCheckBoxMenuItem();
                item.setText(s);
                // The port name is the action command, so the listener learns which port was
                // chosen from the command alone.
                item.setActionCommand(s);
                item.addActionListener(listener);
                // The current port is the one shown ticked.
                if (p.equals(s)) {
                    item.setState(true);
                } else {
                    item.setState(false);
                }
                pm.add(item);
            }
        } else {
            // Reached only when serialAccess is false, so this disables the submenu, which has no
            // items.
            pm.setEnabled(serialAccess);
        }
        return pm;
    }

    private JMenu ipMenu() {
        JMenu ipm = new JMenu();
        ipm.setText("IP Address");
        if (serialAccess) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem();
            item.setText("ip: fetching...     ");
            ipm.add(item);
            // Runs off the event thread so probing the port does not block the menu; the result is
            // discarded and the label is set on the event thread.
            CompletableFuture.supplyAsync(() -> {
                // Callback mapping each message type from the serial port to a DSLog level: DONE
                // is logged as OK, and any unlisted type as INFO.
                ModuleSerialPort msp = new ModuleSerialPort((s, t, extras) -> {
                    switch (t) {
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
                        default:
                            DSLog.logMessage(s, DSLog.MessageType.INFO, null);
                            break;
                    }
                });
                try {
                    msp.checkPortExists();
                } catch (SerialPortDoesNotExistException ex) {
                    // Whether the port is missing, fails its test or passes, the label is set to
                    // Module.getIp(); only the discarded return value differs.
                    SwingUtilities.invokeLater(() -> item.setText(Module.getIp()));
                    return false;
                }
                try {
                    msp.testPort();
                } catch (SerialPortTestExecption ex) {
                    SwingUtilities.invokeLater(() -> item.setText(Module.getIp()));
                    return false;
                }
                SwingUtilities.invokeLater(() -> item.setText(Module.getIp()));
                return true;
            });
        } else {
            ipm.setEnabled(serialAccess);
        }
        return ipm;
    }

}
