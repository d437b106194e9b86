/*
 * Plain checked exception with the four standard Exception constructors and no extra state. A
 * handler learns the reason only from the message and the optional cause, so whatever was rejected
 * has to be written into the message text if the handler is to see it.
 */
package ralretra.exception;

//*************************************************************************
public class NotALabelException
	extends Exception
{
    //*********************************************************************

    public NotALabelException()
    {
        super();
    }

    //*********************************************************************

    public NotALabelException( String message )
    {
        super( message );
    }

    //*********************************************************************

    public NotALabelException( Throwable cause )
    {
        super( cause );
    }

    //*********************************************************************

    public NotALabelException( String message, Throwable cause )
    {
        super( message, cause );
    }

}
//*************************************************************************
