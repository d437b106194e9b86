package ralretra.guielements;

/**
 * Where a tag was found in the editor text: its name, its line index and the offset just after the
 * label. Made by TagUtils.findLineOfTag, read by SyntaxTextEditor.gotoTag.
 */
public class TagSearchContext {

    private final int offset;

    /**
     * tag and line are accepted but not kept.
     */
    public TagSearchContext(String tag, int line, int offset) {
        // Only the offset is read, by SyntaxTextEditor.gotoTag.
        this.offset = offset;
    }

    /**
     * Get the offset in the document just after the label
     * @return the offset of the tag
     */
    public int getOffset() {
        // Example: in "int32 a\nmain:" the offset for main: is 7 + 1 + 5 = 13.
        return offset;
    }
}
