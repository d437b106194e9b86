/*
 * Checked exception for firmware programming failures that, besides the usual message and cause,
 * can carry a separate program_error string. No constructor sets that string, so it stays null
 * until setProgram_error is called, and a handler reading getProgram_error must allow for null.
 */
package ralretra.exception;

//*************************************************************************
public class FirmwareProgramException extends Exception
{
    //*********************************************************************

    private String	program_error;

    //---------------------------------------------------------------------

    public String getProgram_error() {
	return program_error;
    }

    //---------------------------------------------------------------------

    public void setProgram_error(String program_error) {
	// Because no constructor accepts this value, it has to be set on the instance after
	// construction, for example just before it is thrown.
	this.program_error = program_error;
    }

    //*********************************************************************

    public FirmwareProgramException()
    {
	super();
    }

    //---------------------------------------------------------------------

    public FirmwareProgramException(
	String message)
    {
	super(message);
    }

    //---------------------------------------------------------------------

    public FirmwareProgramException(
	Throwable cause)
    {
	super(cause);
    }

    //---------------------------------------------------------------------

    public FirmwareProgramException(
	String message,
	Throwable cause)
    {
	super(message, cause);
    }

}

//*************************************************************************
