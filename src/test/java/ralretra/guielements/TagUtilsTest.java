/*
 * Checks line-by-line label detection and the offset that TagUtils reports just past a found
 * label.
 */
package ralretra.guielements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TagUtilsTest {

    @Test
    void aLabelIsOneWordBeforeAColonOutsideCommentsAndStrings() {
        assertEquals("loop:", TagUtils.processLine("loop: x = 1"));
        assertNull(TagUtils.processLine("; note: here"));
        assertNull(TagUtils.processLine("s = \"a:b\""));
        // This line has two words before the colon, so it is not a label.
        assertNull(TagUtils.processLine("  goto x:"));
        assertNull(TagUtils.processLine("x = 1"));
    }

    @Test
    void findsTheOffsetJustAfterALabel() {
        // In "ab\nc:\n" the label "c:" starts at offset 3 and ends at 5, the offset returned.
        assertEquals(5, TagUtils.findLineOfTag("ab\nc:\n", "c:").getOffset());
        assertNull(TagUtils.findLineOfTag("ab\nc:\n", "d:"));
    }
}
