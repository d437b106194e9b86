package ralretra;

import java.awt.Color;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The log pane of the editor window. Each message is a line coloured by its type; a progress
 * message keeps one line that is redrawn as the progress moves. Callers may be worker threads, so
 * the pane is only changed on the Swing event thread.
 */
public final class DSLog {

    /**
     * The kinds of message the log shows.
     */
    public enum MessageType {
        INFO,
        WARNING,
        ERROR,
        OK,
        PROGRESS_NEW,
        PROGRESS_UPDATE,
        PROGRESS_END,
        PROGRESS_CANCEL
    }

    /**
     * Width of the bar in cells; a full bar is 40 '#' characters.
     */
    private static final int PROGRESS_CELLS = 40;

    private static JTextPane logPane;
    /**
     * Start and length of the progress line in the pane's document; the start is -1 when no
     * progress line is open.
     */
    private static int progressStart = -1;
    private static int progressLength = 0;
    /**
     * Never below 1, so bar() never divides by zero.
     */
    private static long progressMax = 1;

    private DSLog() {
    }

    /**
     * Set the pane that the log writes to
     * @param pane the log pane of the editor window
     */
    public static void setLogTextPane(JTextPane pane) {
        logPane = pane;
    }

    /**
     * Removes every message from the log
     */
    public static void clearLog() {
        onEventThread(() -> {
            logPane.setText("");
            // The stored start would point into text that is gone, so no progress line stays open.
            progressStart = -1;
        });
    }

    public static void logInfo(String message) {
        logMessage(message, MessageType.INFO, null);
    }

    public static void logError(String message) {
        logMessage(message, MessageType.ERROR, null);
    }

    /**
     * Logs a message. PROGRESS_NEW opens a progress line whose maximum is extras "MAX",
     * PROGRESS_UPDATE moves it to extras "PROG", PROGRESS_END completes it and PROGRESS_CANCEL
     * marks it cancelled.
     *
     * @param message the text of the line, may be null for progress messages
     * @param type the kind of message
     * @param extras the progress values, null for other messages
     */
    public static void logMessage(String message, MessageType type, HashMap extras) {
        onEventThread(() -> {
            switch (type) {
                case PROGRESS_NEW:
                    // extras must hold a Number under "MAX"; a maximum below 1 is raised to 1.
                    progressMax = Math.max(1, ((Number) extras.get("MAX")).longValue());
                    // Forgets any open line, so the new bar starts at the end of the log rather
                    // than redrawing the old one.
                    progressStart = -1;
                    drawProgress(0, "");
                    break;
                case PROGRESS_UPDATE:
                    // extras must hold a Number under "PROG"; bar() clamps it into 0..max. With no
                    // open line, a new one is opened at the end of the log.
                    drawProgress(((Number) extras.get("PROG")).longValue(), "");
                    break;
                case PROGRESS_END:
                    drawProgress(progressMax, "");
                    // The full bar stays in the log, and later messages go after it.
                    progressStart = -1;
                    break;
                case PROGRESS_CANCEL:
                    // -1 keeps the current bar and only adds the note. With no open line, nothing
                    // is drawn.
                    drawProgress(-1, " cancelled");
                    progressStart = -1;
                    break;
                default:
                    append(message + "\n", colourOf(type));
                    break;
            }
        });
    }

    /**
     * With no pane set, every message is dropped.
     */
    private static void onEventThread(Runnable r) {
        if (logPane == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // Calls made off the event thread are queued, so messages from one thread keep their
            // order.
            SwingUtilities.invokeLater(r);
        }
    }

    private static Color colourOf(MessageType type) {
        switch (type) {
            case WARNING:
                return new Color(0xB0, 0x60, 0x00);
            case ERROR:
                return Color.RED;
            case OK:
                return new Color(0x00, 0x80, 0x00);
            default:
                return Color.BLACK;
        }
    }

    private static void append(String text, Color colour) {
        StyledDocument doc = logPane.getStyledDocument();
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setForeground(set, colour);
        try {
            // Always appends at the end. Text after an open progress line leaves its start offset
            // unchanged, so the line can still be redrawn in place.
            doc.insertString(doc.getLength(), text, set);
        } catch (BadLocationException ex) {
            Logger.getLogger(DSLog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Draws the open progress line, or opens one at the end of the log, as a bar and a percentage,
     * e.g. "[##########------------------------------]  25%". A negative value keeps the bar as it
     * is and only adds the note.
     */
    private static void drawProgress(long value, String note) {
        // A cancel or other negative value with no open line draws nothing.
        if (progressStart == -1 && value < 0) {
            return;
        }
        StyledDocument doc = logPane.getStyledDocument();
        String line;
        try {
            if (progressStart == -1) {
                // Opens the line at the current end of the document.
                progressStart = doc.getLength();
                progressLength = 0;
                line = bar(0);
            } else {
                // Drops the trailing newline, so a note is added to the old bar. Example: a bar is
                // 47 characters and the stored length is 48.
                line = doc.getText(progressStart, progressLength - 1);
                doc.remove(progressStart, progressLength);
            }
            if (value >= 0) {
                line = bar(value);
            }
            line = line + note + "\n";
            SimpleAttributeSet set = new SimpleAttributeSet();
            // Plain progress is blue; a line with a note such as " cancelled" is red.
            StyleConstants.setForeground(set, note.isEmpty() ? Color.BLUE : Color.RED);
            doc.insertString(progressStart, line, set);
            // Includes the newline, so the next redraw removes the whole line.
            progressLength = line.length();
        } catch (BadLocationException ex) {
            Logger.getLogger(DSLog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static String bar(long value) {
        long v = Math.min(Math.max(value, 0), progressMax);
        // With max 200 and value 50: 50*40/200 = 10 cells and 50*100/200 = 25, shown as "  25%".
        int cells = (int) (v * PROGRESS_CELLS / progressMax);
        return "[" + "#".repeat(cells) + "-".repeat(PROGRESS_CELLS - cells) + "] "
                + String.format("%3d%%", v * 100 / progressMax);
    }
}
