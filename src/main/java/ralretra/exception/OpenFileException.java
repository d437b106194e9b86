/*
 * Checked exception that can name the file involved, besides the message and cause. Only the
 * (message, file) constructor stores a file name. Every other constructor sets it to the empty
 * string, so getFile returns null only when null was passed to that constructor.
 */
package ralretra.exception;

public class OpenFileException extends Exception {
    //*********************************************************************

    private final String file;

    //*********************************************************************

    public OpenFileException() { 
	super();
        file  = "";
    }

    //*********************************************************************

    public OpenFileException( String message ) {
	super( message );
        file  = "";
    }

    //*********************************************************************

    public OpenFileException( String message, String file ) {
	super( message );
	this.file = file;
    }

    //*********************************************************************

    public OpenFileException( String message, Throwable cause ) {
	super( message, cause );
        file  = "";
    }

    //*********************************************************************

    public OpenFileException( Throwable cause ) {
	super( cause );
        file  = "";
    }

    //*********************************************************************

    public OpenFileException( String message,
                              Throwable cause, 
                              boolean enableSuppression, 
                              boolean writableStackTrace) {
	// Passes the suppression and stack-trace flags straight to Exception; with writableStackTrace
	// false, no stack trace is recorded.
	super( message, cause, enableSuppression, writableStackTrace );
        file  = "";
    }

    //*********************************************************************
    
    public String getFile() {
        return file;
    }

    //*********************************************************************
    
}
