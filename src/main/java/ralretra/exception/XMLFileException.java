/*
 * Checked exception for XML file problems that can name the file, besides the message and cause.
 * Only the (message, file) constructor stores a name; the others store the empty string. getFile
 * is null only if the thrower passed null explicitly.
 */
package ralretra.exception;

public class XMLFileException extends Exception {
    //*********************************************************************

    private final String file;

    //*********************************************************************

    public XMLFileException() { 
	super();
        file  = "";
    }

    //*********************************************************************

    public XMLFileException( String message ) {
	super( message );
        file  = "";
    }

    //*********************************************************************

    public XMLFileException( String message, String file ) {
	super( message );
	this.file = file;
    }

    //*********************************************************************

    public XMLFileException( String message, Throwable cause ) {
	super( message, cause );
        file  = "";
    }

    //*********************************************************************

    public XMLFileException( Throwable cause ) {
	super( cause );
        file  = "";
    }

    //*********************************************************************

    public XMLFileException( String message,
                              Throwable cause, 
                              boolean enableSuppression, 
                              boolean writableStackTrace) {
	// Both flags go unchanged to Exception; false for writableStackTrace yields an exception with
	// no recorded stack.
	super( message, cause, enableSuppression, writableStackTrace );
        file  = "";
    }

    //*********************************************************************
    
    public String getFile() {
        return file;
    }

    //*********************************************************************
    
}
