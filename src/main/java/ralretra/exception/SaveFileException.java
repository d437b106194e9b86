/*
 * Checked exception for a failed save that can report which file was involved, alongside the
 * message and cause. The file name is stored only through the (message, file) constructor. The
 * other five constructors store the empty string, so a handler can test getFile for emptiness
 * instead of null.
 */
package ralretra.exception;

public class SaveFileException extends Exception {
    //*********************************************************************

    private final String file;

    //*********************************************************************

    public SaveFileException() { 
	super();
        file  = "";
    }

    //*********************************************************************

    public SaveFileException( String message ) {
	super( message );
        file  = "";
    }

    //*********************************************************************

    public SaveFileException( String message, String file ) {
	super( message );
	this.file = file;
    }

    //*********************************************************************

    public SaveFileException( String message, Throwable cause ) {
	super( message, cause );
        file  = "";
    }

    //*********************************************************************

    public SaveFileException( Throwable cause ) {
	super( cause );
        file  = "";
    }

    //*********************************************************************

    public SaveFileException( String message,
                              Throwable cause, 
                              boolean enableSuppression, 
                              boolean writableStackTrace) {
	// Forwards both flags to Exception; a caller can pass false for writableStackTrace to skip
	// filling in the stack trace.
	super( message, cause, enableSuppression, writableStackTrace );
        file  = "";
    }

    //*********************************************************************
    
    public String getFile() {
        return file;
    }

    //*********************************************************************
    
}
