/*
 * Swing test helpers. onEdt runs a block on the event dispatch thread and returns its result, or
 * rethrows its exception in the caller. find and button search a component tree depth first.
 * answer starts one background thread that waits for each dialog in turn and clicks a button or
 * picks a file; stopAnswering ends that thread. Only the most recent answering thread is kept.
 */
package ralretra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs code on the Swing thread and finds components in a window.
 */
final class Windows {

    /**
     * Unlike Runnable, this action returns a value and may throw checked exceptions.
     */
    interface Action<T> {
        T run() throws Exception;
    }

    /**
     * invokeAndWait blocks until the block has run. The result and any Exception come out through
     * one-element arrays, because the lambda can only capture effectively final variables.
     * invokeAndWait throws an Error if it is called from the event thread itself.
     */
    static <T> T onEdt(Action<T> a) throws Exception {
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = a.run();
            } catch (Exception ex) {
                err[0] = ex;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    /**
     * Each child is tested before its own children, so the first match in component order wins.
     * The root itself is never tested, and the method returns null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The match is on the exact button text, for example "Save"; the result is null if no button
     * has that text.
     */
    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private static Thread answering;

    /**
     * Answers each dialog as it shows, in turn, from a thread of its own: a path is chosen in the
     * dialog's file chooser, any other text names the button to press. Counts the dialogs answered.
     */
    static AtomicInteger answer(String... answers) {
        AtomicInteger answered = new AtomicInteger();
        answering = new Thread(() -> {
            try {
                for (String a : answers) {
                    Window shown = null;
                    // The thread polls every 20 ms. If several dialogs are showing, the last one
                    // in Window.getWindows order is the one answered.
                    while (shown == null) {
                        Thread.sleep(20);
                        for (Window w : Window.getWindows()) {
                            shown = w instanceof Dialog && w.isShowing() ? w : shown;
                        }
                    }
                    Window dialog = shown;
                    // The dialog is counted as soon as it is seen, before the click posted below
                    // has run.
                    answered.incrementAndGet();
                    SwingUtilities.invokeLater(() -> {
                        JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
                        // A leading "/" marks a file path for the chooser: "/tmp/a.txt" selects
                        // that file and approves it, while "OK" clicks the button labelled OK.
                        if (a.startsWith("/")) {
                            chooser.setSelectedFile(new File(a));
                            chooser.approveSelection();
                        } else {
                            button(dialog, a).doClick();
                        }
                    });
                    // Waiting for the dialog to close keeps the same dialog from being answered
                    // again by the next answer.
                    while (dialog.isShowing()) {
                        Thread.sleep(20);
                    }
                }
            } catch (InterruptedException ex) {
                // the test is over
            }
        });
        answering.start();
        return answered;
    }

    /** Stops answering dialogs that did not show. */
    static void stopAnswering() throws InterruptedException {
        // interrupt makes the thread's sleep throw InterruptedException, which ends the loop, and
        // join waits for the thread to finish.
        if (answering != null) {
            answering.interrupt();
            answering.join();
        }
    }
}
