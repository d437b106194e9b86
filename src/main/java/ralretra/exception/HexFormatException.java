package ralretra.exception;

//*************************************************************************
/**
 * Checked exception for a HEX firmware file that cannot be read: a record out of place, an address
 * out of range or a checksum error. The message says which line.
 */
public class HexFormatException
	extends Exception
{
    //*********************************************************************

    public HexFormatException( String message )
    {
        // The message is the only detail kept; no cause is attached.
        super( message );
    }

}
//*************************************************************************
