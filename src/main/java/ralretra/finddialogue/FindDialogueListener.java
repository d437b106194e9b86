/*
 * Supplies the initial search text and receives each dialog action as a SearchEvent.
 */
package ralretra.finddialogue;

public interface FindDialogueListener {
    
    public String getSelectedSearchText();
    public void searchEvent(SearchEvent e);
    
}
