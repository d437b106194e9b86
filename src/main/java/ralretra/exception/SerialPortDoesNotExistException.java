/*
 * Checked exception for a serial port that cannot be found, with a mutable the_port field that a
 * thrower fills in through set_port. None of the five constructors sets the port; they only
 * forward the message, cause and flags to Exception. get_port therefore returns null until
 * set_port has been called.
 */
package ralretra.exception;

//*************************************************************************
public class SerialPortDoesNotExistException
	extends Exception
{
    //*********************************************************************

    private String	the_port;

    //---------------------------------------------------------------------

    public String get_port() {
	return the_port;
    }

    //---------------------------------------------------------------------

    public void set_port(String a_port) {
	the_port = a_port;
    }
    //*********************************************************************

    public SerialPortDoesNotExistException()
    {
	super();
    }

    //---------------------------------------------------------------------

    public SerialPortDoesNotExistException(
	String message)
    {
	super(message);
    }

    //---------------------------------------------------------------------

    public SerialPortDoesNotExistException(
	String message,
	Throwable cause)
    {
	super(message, cause);
    }

    //---------------------------------------------------------------------

    public SerialPortDoesNotExistException(
	Throwable cause)
    {
	super(cause);
    }

    //---------------------------------------------------------------------

    public SerialPortDoesNotExistException(
	String message,
	Throwable cause,
	boolean enableSuppression,
	boolean writableStackTrace)
    {
	// With writableStackTrace false, Exception skips recording the stack trace.
	super(message, cause, enableSuppression, writableStackTrace);
    }

}

//*************************************************************************
