/*
 * Checks that setButtonListener rewires the menu already returned by getComponent, rather than
 * building a new one, so a click reaches only the new listener.
 */
package ralretra.guielements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

class FileMenuTest {

    @Test
    void aNewButtonListenerReplacesTheOldOneOnTheMenuInUse() {
        List<String> heard = new ArrayList<>();
        FileMenu menu = new FileMenu(e -> heard.add("old " + e.getActionCommand()));
        JMenu shown = menu.getComponent();
        menu.setButtonListener(e -> heard.add("new " + e.getActionCommand()));
        // Item 1 is expected to send the command "open".
        shown.getItem(1).doClick();
        assertEquals(List.of("new open"), heard);
        assertSame(shown, menu.getComponent());
    }
}
