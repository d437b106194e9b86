/*
 * Drives a real EditorWindow through its buttons, menus and dialogs and checks the editor text,
 * title, label list, files on disk and stored settings. Before each test two small projects are
 * written to a fresh folder. The stored settings then point at blink, with other as the only
 * recent project, so the window opens on blink. Every window action runs on the Swing event thread
 * through Windows.onEdt, and dialog answers are queued before the click that opens the dialog.
 * After each test the window is disposed and the current project is set back to "default".
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.finddialogue.FindDialogue;

/**
 * The editor window's jobs, run through its own buttons and menus as a user does.
 */
class EditorWindowTest {

    /**
     * JUnit gives each test a new folder, so files written by one test are not seen by the next.
     */
    @TempDir
    Path dir;

    private EditorWindow window;
    /**
     * Full paths, which are also the window titles and the texts of the recent project menu items.
     */
    private String blinkDsj;
    private String otherDsj;

    @BeforeEach
    void projects() throws Exception {
        Files.createDirectories(dir.resolve("blink/web"));
        // blink has one label, main:, and its project names a web folder relative to the project
        // folder.
        Files.writeString(dir.resolve("blink/blink.dsi"), "int32 a\nmain:\n a = 1\n goto main\n");
        Files.writeString(dir.resolve("blink/blink.dsj"), "<dScript><web>web</web></dScript>");
        Files.createDirectories(dir.resolve("other"));
        // other defines zeta: before alpha:, so its label list shows the sorting.
        Files.writeString(dir.resolve("other/other.dsi"), "zeta:\nalpha:\n goto zeta\n");
        Files.writeString(dir.resolve("other/other.dsj"), "<dScript><web></web></dScript>");
        blinkDsj = dir.resolve("blink/blink.dsj").toString();
        otherDsj = dir.resolve("other/other.dsj").toString();

        // The settings are stored before the window exists, so the window built below starts on
        // blink.
        InternalData d = new InternalData();
        d.setCurrentProject(blinkDsj);
        d.setCurrentSource(dir.resolve("blink/blink.dsi").toString());
        d.setCurrentProjectDir(dir.resolve("blink").toString());
        d.setPreviousProject("default");
        // Leaves other as the only recent project, so its path is the menu text that click looks
        // for.
        d.clearRecentItems();
        d.setRecentProject(otherDsj);
        d.setLastKnownPort("");
        window = Windows.onEdt(() -> new EditorWindow(false));
    }

    @AfterEach
    void close() throws Exception {
        // Stops the queued dialog answering first; resetting the stored project afterwards keeps
        // this test's temporary folder out of the settings.
        Windows.stopAnswering();
        Windows.onEdt(() -> {
            window.dispose();
            return null;
        });
        new InternalData().setCurrentProject("default");
    }

    /**
     * Copies the label list model into a list so it can be compared with List.of.
     */
    private List<Object> labels() {
        ListModel model = window.symbolList.getModel();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            out.add(model.getElementAt(i));
        }
        return out;
    }

    /**
     * Walks the menu bar by visible text: path[0] names a top menu and each later name an item of
     * the menu found before it, such as File, Recent Projects and then a path. Where several items
     * match, the last one wins, and the click runs on the event thread.
     */
    private void click(String... path) throws Exception {
        Windows.onEdt(() -> {
            JMenuItem item = null;
            for (int m = 0; m < window.jMenuBar1.getMenuCount(); m++) {
                if (window.jMenuBar1.getMenu(m).getText().equals(path[0])) {
                    item = window.jMenuBar1.getMenu(m);
                }
            }
            for (int i = 1; i < path.length; i++) {
                JMenu menu = (JMenu) item;
                for (int k = 0; k < menu.getItemCount(); k++) {
                    // JMenu.getItem returns null for separators, so those entries are skipped.
                    if (menu.getItem(k) != null && menu.getItem(k).getText().equals(path[i])) {
                        item = menu.getItem(k);
                    }
                }
            }
            item.doClick();
            return null;
        });
    }

    @Test
    void startReopensTheLastProject() {
        // The title is the project file's path, and the web folder stored as "web" is shown
        // resolved against the project folder.
        assertEquals(blinkDsj, window.getTitle());
        assertEquals("int32 a\nmain:\n a = 1\n goto main\n", window.editor_SyntaxTextArea.getText());
        assertEquals(dir.resolve("blink/web").toString(), window.website_jTextField.getText());
        assertEquals(List.of("main:"), labels());
        // A freshly loaded file counts as unedited.
        assertFalse(window.editor_SyntaxTextArea.isEditFlag());
    }

    @Test
    void saveWritesTheSourceKeepsABackupAndStoresTheWebFolderRelative() throws Exception {
        Windows.onEdt(() -> {
            window.editor_SyntaxTextArea.append("; saved\n");
            // A folder outside the project shows how the web folder is stored: dir/site, seen from
            // dir/blink, becomes ../site.
            window.website_jTextField.setText(dir.resolve("site").toString());
            window.save_Button.doClick();
            return null;
        });
        assertEquals("int32 a\nmain:\n a = 1\n goto main\n; saved\n", Files.readString(dir.resolve("blink/blink.dsi")));
        // The .dbk backup keeps the text the file had before this save.
        assertEquals("int32 a\nmain:\n a = 1\n goto main\n", Files.readString(dir.resolve("blink/blink.dbk")));
        assertTrue(Files.readString(dir.resolve("blink/blink.dsj")).contains("<web>../site</web>"));
        assertFalse(window.editor_SyntaxTextArea.isEditFlag());
    }

    @Test
    void recentProjectOpensAndSwapReturnsToThePreviousOne() throws Exception {
        // The recent project item's text is the project file's full path.
        click("File", "Recent Projects", otherDsj);
        assertEquals(otherDsj, window.getTitle());
        assertEquals("zeta:\nalpha:\n goto zeta\n", window.editor_SyntaxTextArea.getText());
        // other.dsi lists zeta: first, yet the label list is alphabetical.
        assertEquals(List.of("alpha:", "zeta:"), labels());
        // Opening another project records the one it replaced as the previous project.
        assertEquals(blinkDsj, new InternalData().getPreviousProject());

        Windows.onEdt(() -> {
            // Swap opens the previous project and records the one it left as the new previous
            // project.
            window.swap_Button.doClick();
            return null;
        });
        assertEquals(blinkDsj, window.getTitle());
        assertEquals(List.of("main:"), labels());
        assertEquals(otherDsj, new InternalData().getPreviousProject());

        click("File", "Recent Projects", "Clear Items");
        // Clear Items empties the stored recent list, not only the menu.
        assertTrue(new InternalData().getRecentProjects().isEmpty());
    }

    @Test
    void newClearsTheProject() throws Exception {
        Windows.onEdt(() -> {
            window.new_Button.doClick();
            return null;
        });
        // A new project has no file: the stored current project becomes "default" while blink is
        // kept as the previous project.
        assertEquals("New Project", window.getTitle());
        assertEquals("", window.editor_SyntaxTextArea.getText());
        assertEquals(List.of(), labels());
        assertEquals("default", new InternalData().getCurrentProject());
        assertEquals(blinkDsj, new InternalData().getPreviousProject());
    }

    @Test
    void closingStoresTheWindowGeometry() throws Exception {
        Windows.onEdt(() -> {
            window.setBounds(30, 40, 950, 610);
            // A WINDOW_CLOSING event is what the close box sends; handling it stores the bounds
            // set above and disposes the window, as the asserts below check.
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        InternalData d = new InternalData();
        assertEquals(950, d.getWindowWidth());
        assertEquals(610, d.getWindowHeight());
        assertEquals(30, d.getWindowX());
        assertEquals(40, d.getWindowY());
        assertFalse(window.isDisplayable());
    }

    @Test
    void labelListFollowsTypingPastingAndDeletingLines() throws Exception {
        Windows.onEdt(() -> {
            // The first append leaves loop: without a newline, the second completes that line and
            // adds two more, and the list stays sorted.
            window.editor_SyntaxTextArea.append("loop:");
            window.editor_SyntaxTextArea.append("\nbeta:\ngamma:\n");
            return null;
        });
        assertEquals(List.of("beta:", "gamma:", "loop:", "main:"), labels());
        Windows.onEdt(() -> {
            String text = window.editor_SyntaxTextArea.getText();
            int start = text.indexOf("beta:");
            // indexOf("gamma:") + 7 ends just past "gamma:\n", so both whole lines are removed.
            window.editor_SyntaxTextArea.select(start, text.indexOf("gamma:") + 7);
            // text was read before the deletion, but its main: lies before the removed lines, so
            // that offset still holds for the insert that follows.
            window.editor_SyntaxTextArea.replaceSelection("");
            // rename main: to remain:
            window.editor_SyntaxTextArea.insert("re", text.indexOf("main:"));
            return null;
        });
        assertEquals(List.of("loop:", "remain:"), labels());
    }

    @Test
    void clickingALabelMovesTheCaretToIt() throws Exception {
        Windows.onEdt(() -> {
            // Index 0 is main:, the only label, and the caret goes just after its colon, at offset
            // 13 for "int32 a\nmain:".
            window.symbolList.setSelectedIndex(0);
            return null;
        });
        assertEquals("int32 a\nmain:".length(), window.editor_SyntaxTextArea.getCaretPosition());
    }

    @Test
    void editButtonsCommentUndoAndRedo() throws Exception {
        Windows.onEdt(() -> {
            // Offsets 0 to 12 cover "int32 a\n" and "main", so two lines are touched and both get
            // a ';', which means main: is no longer a label.
            window.editor_SyntaxTextArea.select(0, 12);
            window.comment_Button.doClick();
            return null;
        });
        assertEquals(";int32 a\n;main:\n a = 1\n goto main\n", window.editor_SyntaxTextArea.getText());
        assertEquals(List.of(), labels());
        Windows.onEdt(() -> {
            window.uncomment_Button.doClick();
            return null;
        });
        assertEquals("int32 a\nmain:\n a = 1\n goto main\n", window.editor_SyntaxTextArea.getText());
        assertEquals(List.of("main:"), labels());
        Windows.onEdt(() -> {
            // Clearing the undo history first makes the next undo remove only the typed "x", not
            // the comment edits.
            window.editor_SyntaxTextArea.discardAllEdits();
            window.editor_SyntaxTextArea.setCaretPosition(window.editor_SyntaxTextArea.getText().length());
            window.editor_SyntaxTextArea.replaceSelection("x");
            window.undo_button.doClick();
            return null;
        });
        assertEquals("int32 a\nmain:\n a = 1\n goto main\n", window.editor_SyntaxTextArea.getText());
        Windows.onEdt(() -> {
            window.redo_button.doClick();
            return null;
        });
        assertTrue(window.editor_SyntaxTextArea.getText().endsWith("main\nx"));
    }

    @Test
    void replaceFindsTheNextMatchAndReplacesIt() throws Exception {
        Windows.onEdt(() -> {
            // the selected word fills the find field
            window.editor_SyntaxTextArea.select(6, 7);
            // Offsets 6 to 7 select the "a" of "int32 a"; the replacement field is the content
            // pane's other JTextField.
            FindDialogue find = new FindDialogue(window, false, window);
            JTextField findText = Windows.find(find.getContentPane(), JTextField.class, f -> f.getText().equals("a"));
            Windows.find(find.getContentPane(), JTextField.class, f -> f != findText).setText("count");
            window.editor_SyntaxTextArea.setCaretPosition(0);
            // Whole-word matching leaves the a inside main untouched, so starting from offset 0
            // the two Replace clicks change only the two standalone a's.
            Windows.button(find.getContentPane(), "Match Whole Word").doClick();
            Windows.button(find.getContentPane(), "Replace").doClick();
            Windows.button(find.getContentPane(), "Replace").doClick();
            find.dispose();
            return null;
        });
        assertEquals("int32 count\nmain:\n count = 1\n goto main\n", window.editor_SyntaxTextArea.getText());
    }

    @Test
    void cancellingTheSaveDialogKeepsTheUnsavedText() throws Exception {
        Windows.onEdt(() -> {
            // A new project has no file yet, so Save must ask where to write, and the queued
            // Cancel closes that dialog.
            window.new_Button.doClick();
            window.editor_SyntaxTextArea.append("keep:\n");
            return null;
        });
        Windows.answer("Cancel");
        Windows.onEdt(() -> {
            window.save_Button.doClick();
            return null;
        });
        // Nothing was written, so the text still counts as edited.
        assertTrue(window.editor_SyntaxTextArea.isEditFlag());

        // Yes to "Save changes?", then the save dialog is cancelled: New does not go on
        Windows.answer("Yes", "Cancel");
        Windows.onEdt(() -> {
            window.new_Button.doClick();
            return null;
        });
        // Cancelling the save dialog stops New as well, so the unsaved text is still there.
        assertEquals("keep:\n", window.editor_SyntaxTextArea.getText());
        assertTrue(window.editor_SyntaxTextArea.isEditFlag());
    }

    @Test
    void openingAProjectWithoutItsSourceCreatesAnEmptyOne() throws Exception {
        // bare.dsj has no .dsi beside it.
        Files.writeString(dir.resolve("other/bare.dsj"), "<dScript><web></web></dScript>");
        String bareDsj = dir.resolve("other/bare.dsj").toString();
        // an error message would be the second dialog
        AtomicInteger answered = Windows.answer(bareDsj, "OK");
        Windows.onEdt(() -> {
            window.open_Button.doClick();
            return null;
        });
        // Only the file chooser took an answer, so opening went ahead without an error message.
        assertEquals(1, answered.get());
        // Opening created the missing source file, empty.
        assertEquals("", Files.readString(dir.resolve("other/bare.dsi")));
        assertEquals(bareDsj, window.getTitle());
        assertEquals("", window.editor_SyntaxTextArea.getText());
        assertEquals(List.of(), labels());
    }

    @Test
    void openingAMissingProjectChangesNothing() throws Exception {
        String ghostDsj = dir.resolve("other/ghost.dsj").toString();
        // The file chooser gets a path that does not exist, and the OK answers the error message
        // that follows.
        AtomicInteger answered = Windows.answer(ghostDsj, "OK");
        Windows.onEdt(() -> {
            window.open_Button.doClick();
            return null;
        });
        // Both answers were used, so the error message did appear.
        assertEquals(2, answered.get());
        // No source file is created for a missing project file, and the open project stays as it
        // was.
        assertFalse(Files.exists(dir.resolve("other/ghost.dsi")));
        assertEquals("int32 a\nmain:\n a = 1\n goto main\n", window.editor_SyntaxTextArea.getText());
        assertEquals(List.of("main:"), labels());
        assertEquals(blinkDsj, window.getTitle());
    }
}
