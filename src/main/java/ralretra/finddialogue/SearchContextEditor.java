/*
 * Package-private abstract base that owns one SearchContext created at construction and offers
 * setters that forward to it. getContext hands out that same instance, so setter calls made
 * afterwards still change a context that a caller already holds.
 */
package ralretra.finddialogue;

import org.fife.ui.rtextarea.SearchContext;

abstract class SearchContextEditor {
    SearchContext context;
    
    SearchContextEditor() {
	context = new SearchContext();
    }
    
    public SearchContext getContext() {
	return context;
    }
    
    public void setFindForward(boolean ff) {
	context.setSearchForward(ff);
    }

    public void setSearchText(String tex) {
	context.setSearchFor(tex);
    }
    
    public void setReplaceText(String tex) {
	context.setReplaceWith(tex);
    }

    public void setMatchCase(boolean mk) {
	context.setMatchCase(mk);
    }

    public void setSearchElectionOnly(boolean so) {
	context.setSearchSelectionOnly(so);
    }

    public void setWholeWorld(boolean ww) {
	context.setWholeWord(ww);
    }
}
