/*
 * Shows label names in a list whose model keeps them sorted, and keeps the list in step with tag
 * edits. Each edit context is applied by its edit type. A replace swaps the old name for the new
 * one, a remove deletes the old name, and an insert adds the new name. The model is sorted again
 * once per call, after the edits are applied.
 */
package ralretra.guielements;

import java.util.List;

import javax.swing.JList;

/**
 * The label list beside the editor, kept in alphabetical order.
 */
public class TagList extends JList<String> {
    
    /**
     * Created and installed as this list's model in the constructor; every update goes through it.
     */
    private final SortedListModel symbolsModel;
    
    public TagList() {
        super();
        symbolsModel = new SortedListModel();
        this.setModel(symbolsModel);
        
    }
    
    public void clearSymbolList() {
        symbolsModel.clear();
    }
  
    public void updateSymbolList(TagEditContext t)
    {
        if (t == null) return;
        int index;
        switch (t.getEditType()){

            //replace symbol in list
            case TagEditContext.EditType.REPLACE_TAG:
                // When the old name is not listed, the new name is added instead, so a replace
                // also works as an insert.
                index = symbolsModel.indexOf(t.getOldTag());
                if (index != -1) {
                    symbolsModel.setElementAt(t.getNewTag(), index);
                } else {
                    symbolsModel.addElement(t.getNewTag());
                }
                break;

            case TagEditContext.EditType.REMOVE_TAG:
                // Removal is skipped when the old name is not in the list.
                index = symbolsModel.indexOf(t.getOldTag());
                if (index != -1) {
                    symbolsModel.removeElement(t.getOldTag());
                }
                break;

            case TagEditContext.EditType.INSERT_TAG:
                index = symbolsModel.indexOf(t.getNewTag());
                // Names already listed are not added again, so repeated inserts of one label leave
                // a single entry.
                if (index == -1) {
                    symbolsModel.addElement(t.getNewTag());
                }
                break;
            default:
                break;
        }
        symbolsModel.sort();
    }
      
    /**
     * Applies each context in list order with the same rules, so a later edit sees the effect of
     * an earlier one, and sorts only once after the whole batch. A null list is ignored.
     */
    public void updateSymbolList(List<TagEditContext> t)
    {
        int index;
        if (t == null) return;
        for(TagEditContext tag: t){
            switch (tag.getEditType()){
                
                //replace symbol in list
                case TagEditContext.EditType.REPLACE_TAG:
                    index = symbolsModel.indexOf(tag.getOldTag());
                    if (index != -1) {
                        symbolsModel.setElementAt(tag.getNewTag(), index);
                    } else {
                        symbolsModel.addElement(tag.getNewTag());
                    }
                    break;

                case TagEditContext.EditType.REMOVE_TAG:
                    index = symbolsModel.indexOf(tag.getOldTag());
                    if (index != -1) {
                        symbolsModel.removeElement(tag.getOldTag());
                    }
                    break;
                    
                case TagEditContext.EditType.INSERT_TAG:
                    index = symbolsModel.indexOf(tag.getNewTag());
                    if (index == -1) {
                        symbolsModel.addElement(tag.getNewTag());
                    }
                    break;
                default:
                    break;
            }
        }
        symbolsModel.sort();
    }
}
