/*
 * Checks that progress lines are rewritten in place among ordinary messages, using one pane and a
 * fixed series of log calls.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DSLogTest {

    private static HashMap<String, Long> extra(String key, long value) {
        HashMap<String, Long> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    @Test
    void progressLinesAreRedrawnInPlaceBetweenMessages() throws Exception {
        JTextPane pane = new JTextPane();
        DSLog.setLogTextPane(pane);
        DSLog.clearLog();
        DSLog.logInfo("Uploading new Website");
        DSLog.logMessage(null, DSLog.MessageType.PROGRESS_NEW, extra("MAX", 200L));
        DSLog.logMessage(null, DSLog.MessageType.PROGRESS_UPDATE, extra("PROG", 50L));
        DSLog.logMessage(null, DSLog.MessageType.PROGRESS_END, null);
        DSLog.logError("Failed at 0x000100");
        // MAX 4 and PROG 1 fill 10 of the 40 cells and print " 25%", since %3d pads 25 to three
        // places.
        DSLog.logMessage(null, DSLog.MessageType.PROGRESS_NEW, extra("MAX", 4L));
        DSLog.logMessage(null, DSLog.MessageType.PROGRESS_UPDATE, extra("PROG", 1L));
        DSLog.logMessage("Done!", DSLog.MessageType.OK, null);
        // Cancel rewrites the progress line that is still open above "Done!", not the end of the
        // log.
        DSLog.logMessage(null, DSLog.MessageType.PROGRESS_CANCEL, null);
        // The log calls were queued with invokeLater from the test thread, so waiting on an empty
        // task lets all of them run first.
        SwingUtilities.invokeAndWait(() -> { });

        String full = "[" + "#".repeat(40) + "] 100%";
        String quarter = "[" + "#".repeat(10) + "-".repeat(30) + "]  25%";
        assertEquals("Uploading new Website\n" + full + "\nFailed at 0x000100\n"
                + quarter + " cancelled\nDone!\n", pane.getText());
    }
}
