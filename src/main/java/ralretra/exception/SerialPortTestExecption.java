/*
 * Checked exception with no state of its own. It forwards the message, cause and the suppression
 * and stack-trace flags to Exception. Handlers can tell it apart only by its type and by the text
 * of its message.
 */
package ralretra.exception;

//*************************************************************************
public class SerialPortTestExecption
	extends Exception
{
    //*********************************************************************

    public SerialPortTestExecption()
    {
	super();
    }

    //---------------------------------------------------------------------

    public SerialPortTestExecption(
	String message)
    {
	super(message);
    }

    //---------------------------------------------------------------------

    public SerialPortTestExecption(
	String message,
	Throwable cause)
    {
	super(message, cause);
    }

    //---------------------------------------------------------------------

    public SerialPortTestExecption(
	Throwable cause)
    {
	super(cause);
    }

    //---------------------------------------------------------------------

    public SerialPortTestExecption(
	String message,
	Throwable cause,
	boolean enableSuppression,
	boolean writableStackTrace)
    {
	// Passing false for enableSuppression stops suppressed exceptions from being added, and
	// passing false for writableStackTrace skips the stack trace.
	super(message, cause, enableSuppression, writableStackTrace);
    }

}

//*************************************************************************
