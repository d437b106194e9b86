/*
 * Enumerates compiler message kinds, from syntax and web errors to the overall outcome.
 */
package ralretra.compile;

public class CompileMessageType
{
    
    public enum MessageType
    {
        SYNTAX_ERROR,
        WARNING,
        FAIL,
        OK,
        WEB_ERROR,
        WEB_WARNING
    };
    
    
}
