/*
 * Checks the recent-project list kept by InternalData and the version bytes it reports. The list
 * holds the newest project first, moves a repeated project to the front, keeps at most five
 * entries and empties when cleared.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class InternalDataTest {

    @Test
    void recentProjectsAreNewestFirstWithoutRepeatsAndAtMostFive() {
        InternalData d = new InternalData();
        // Clearing first makes the list start empty, whatever this instance held before.
        d.clearRecentItems();
        for (String p : new String[] {"a", "b", "c", "d", "e", "f"}) {
            d.setRecentProject(p);
        }
        // Six projects against a limit of five: "a", the oldest, is dropped.
        assertEquals(List.of("f", "e", "d", "c", "b"), d.getRecentProjects());
        d.setRecentProject("d");
        // Adding "d" again moves it to the front and leaves one copy, so the list still holds
        // five.
        assertEquals(List.of("d", "f", "e", "c", "b"), d.getRecentProjects());
        d.clearRecentItems();
        assertEquals(List.of(), d.getRecentProjects());
    }

    @Test
    void versionComesFromVersionTxt() {
        assertArrayEquals(new byte[] {3, 0}, new InternalData().getVersionAsBytes());
    }
}
