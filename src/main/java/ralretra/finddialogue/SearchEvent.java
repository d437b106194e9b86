/*
 * Event carrying an action Type and its SearchContext from the dialog to its listener.
 */
package ralretra.finddialogue;

import java.util.EventObject;

import org.fife.ui.rtextarea.SearchContext;

public class SearchEvent extends EventObject {
    
    private SearchContext context;
    private Type type;
    
    /**
     * Leaves type and context null; only the three-argument constructor fills them in.
     */
    public SearchEvent(java.lang.Object source) {
        super(source);
    }
    
    public SearchEvent(Object source, Type t, SearchContext c) {
	super(source);
	type = t;
	context = c;
    }
    
    public Type getType() {
	return type;
    }
    
    public SearchContext getContext() {
	return context;
    }
    
    public enum Type {
	FIND, REPLACE,REPLACE_ALL;
    }
}
