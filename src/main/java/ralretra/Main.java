package ralretra;

import ralretra.guielements.PrefsBundle;

/**
 * Starts the IDE. With the argument "debug" the window also shows the View byte code and Burn
 * firmware buttons.
 */
public class Main {

    public static void main(String[] args) {
        // Only "debug" as the exact first argument turns on debug mode; any other argument is
        // ignored.
        boolean debug = args.length > 0 && args[0].equals("debug");
        // Builds and shows the window on the Swing event thread.
        java.awt.EventQueue.invokeLater(() -> {
            EditorWindow window = new EditorWindow(debug);
            window.setVisible(true);
            // The update check setting is read after the window is shown.
            if (new PrefsBundle().updates) {
                window.checkForUpdates(false);
            }
        });
    }
}
