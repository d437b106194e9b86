package ralretra.guielements;

/**
 * Stores new and old labels for a tag and the type of edit that was last
 * made i.e. no edit, tag replace, tag remove, tag insert. The edit type is
 * used to decide what operation to make to the source code in the editor.
 */
public class TagEditContext{
    
    private final String oldTag;
    private final String newTag;
    /**
     * Starts as NO_EDIT, so TagList ignores the context until setEditType is called.
     */
    private int editType = EditType.NO_EDIT;
    
    /**
     * Edit Type contains the different possible types of
     * edit that can have been made to a tag
     */
    public final class EditType {

        public final static int NO_EDIT = 0;
        public final static int REPLACE_TAG = 1;
        public final static int REMOVE_TAG = 2;
        public final static int INSERT_TAG = 3;

    }

    /**
     * Either name may be null. For example, getTagsFromText passes null as the old tag for
     * inserts.
     */
    public TagEditContext(String ot,String nt){
        oldTag = ot;
        newTag = nt;
    }
    
    /**
     * Get the value of the old tag name
     * @return the old tag name
     */
    public String getOldTag() {
        return oldTag;
    }

     /**
     * Get the value of the new tag name
     * @return the new tag name
     */
    public String getNewTag() {
        return newTag;
    }
    
    /**
     * Get the value of the edit type made to the tag.
     * @return the current edit made to the tag
     */
    public int getEditType() {
        return editType;
    }

    /**
     * Set the edit type that has been made to the tag.
     * @param editType The new edit type.
     */
    public void setEditType(int editType) {
        this.editType = editType;
    }
    
}
