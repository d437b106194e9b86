/*
 * Connects the find/replace dialog built by FindDialogueUI to a FindDialogueListener. Each button
 * or key action packs the current field and checkbox values into a fresh SearchContext and passes
 * it to the listener as a SearchEvent; the dialog performs no search itself. init must run before
 * any button is used, because it stores the listener and installs the actions. The two-argument
 * constructor skips init, leaving the listener null and the buttons without these actions.
 * Document listeners keep the find and replace buttons enabled only while their fields are
 * non-empty.
 */
package ralretra.finddialogue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.fife.ui.rtextarea.SearchContext;

public class FindDialogue extends FindDialogueUI {


    private FindDialogueListener 	listener;
    
    /**
     * Creates new form FindDialogue.
     */
    public FindDialogue(Frame parent, boolean modal) {
	super(parent,modal);
    }

    public FindDialogue(Frame parent, boolean modal, FindDialogueListener l) {
	super(parent,modal);
	init(l);
    }
    
    private void init(FindDialogueListener l) {
	
	listener = l;
	// Prefills the find field from the listener's selection only when it is a single token. Null,
	// multi-line and space-containing selections all become empty: "foo bar" yields "", while
	// "foo" is kept.
	String textToFind = listener.getSelectedSearchText();
	
	if (textToFind == null) textToFind = "";
	if (textToFind.contains("\n")) textToFind = "";
	if (textToFind.contains(" ")) textToFind = "";
	
	find_text.setText(textToFind);
	
	// setAction gives each button its action's name and routes clicks to the inner action classes
	// below.
	cancel_button.setAction(new CancelAction("Cancel"));
	find_next_button.setAction(new FindNextAction("Find Next"));
	find_previous.setAction(new FindPrevAction("Find Previous"));
	replace_button.setAction(new ReplaceAction("Replace"));
	replace_all_button.setAction(new ReplaceAllAction("Replace All"));
	
	// F3 anywhere in the focused dialog runs a find-next and Shift+F3 runs a find-previous. Both
	// are registered on find_next_button's maps under distinct keys, "f next" and "pressed", so
	// the second binding does not overwrite the first.
	find_next_button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
		put(KeyStroke.getKeyStroke("F3"),"f next");
	find_next_button.getActionMap().put("f next", new FindNextAction("Find Next"));
	
	find_next_button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), "pressed");
        find_next_button.getActionMap().put("pressed", new FindPrevAction("Find Previous"));
	
	// Added after find_text.setText, so the prefill itself does not trigger setButtons; the
	// buttons keep their FindDialogueUI state until a field is edited.
	replace_text.getDocument().addDocumentListener(new ReplaceListener());
	find_text.getDocument().addDocumentListener(new FindListener());
    }
    

    /**
     * Built anew for every action, so changes to a checkbox apply to the next search. true
     * searches forward and false searches backward; mark-all is always off.
     */
    private SearchContext buildContext(boolean direction) {
	
	SearchContext context = new SearchContext();
	
	context.setSearchForward(direction);
	context.setMarkAll(false);
	context.setMatchCase(match_case.isSelected());
	context.setWholeWord(whole_word.isSelected());
	context.setSearchFor(find_text.getText());
	context.setReplaceWith(replace_text.getText());
	context.setRegularExpression(match_regex.isSelected());
	
	return context;
    }
    
   
    private class CancelAction extends AbstractAction {

	public CancelAction(String text) {
	    super(text);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    // Closes the dialog without sending the listener any event.
	    dispose();
	}
    }
    
    private class FindNextAction extends AbstractAction {

	public FindNextAction(String text) {
	    super(text);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    SearchEvent event = 
		    new SearchEvent(this, 
				    SearchEvent.Type.FIND, 
				    buildContext(true));
	    
	    listener.searchEvent(event);
	}
    }
    
    private class FindPrevAction extends AbstractAction {

	public FindPrevAction(String text) {
	    super(text);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    // Uses the same FIND type as find-next; only the context's direction, false, tells the
	    // listener to search backward.
	    SearchEvent event = 
		    new SearchEvent(this,
				    SearchEvent.Type.FIND, 
				    buildContext(false));
	    
	    listener.searchEvent(event);
	}
    }

    private class ReplaceAction extends AbstractAction {

	public ReplaceAction(String text) {
	    super(text);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    
            // Replace and Replace All both build a forward context; the listener tells them apart
            // only by the event type.
            SearchEvent event = 
		    new SearchEvent(this, 
				    SearchEvent.Type.REPLACE, 
				    buildContext(true));
	    
	    listener.searchEvent(event);
	}
    }
	    
    private class ReplaceAllAction extends AbstractAction {
	 public ReplaceAllAction(String text) {
	    super(text);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    
            SearchEvent event = 
		    new SearchEvent(this, 
				    SearchEvent.Type.REPLACE_ALL, 
				    buildContext(true));
	    
	    listener.searchEvent(event);
	}
    }

    private class ReplaceListener extends TextFieldNotifier {

	@Override
	protected void setButtons(){

	    // Both replace buttons are enabled exactly when replace_text is non-empty.
	    if (replace_text.getText().equals("")) {
		replace_button.setEnabled(false);
		replace_all_button.setEnabled(false);
	    } else {
		replace_button.setEnabled(true);
		replace_all_button.setEnabled(true);
	    }
	}
    }

    private class FindListener extends TextFieldNotifier {

	@Override
	protected void setButtons(){

	    // Only Find Next follows the find text; Find Previous stays enabled even when the search
	    // string is empty.
	    if (find_text.getText().equals("")) {
		find_next_button.setEnabled(false);
	    } else {
		find_next_button.setEnabled(true);
	    }
	}
    }


}
