package ralretra.compile;

import ralretra.compile.CompileMessageType.MessageType;

public class CompilerMessage
{

    private final String message;
    /**
     * Line number of the message; Compile always passes 0 for its overall status lines.
     */
    private final long lineNumber;
    private final MessageType messageType;

    public CompilerMessage(String message, long lineNumber, MessageType messageType)
    {
        this.message = message;
        this.lineNumber = lineNumber;
        this.messageType = messageType;
    }

    public String getMessage()
    {
        return message;
    }

    public long getLineNumber()
    {
        return lineNumber;
    }

    public MessageType getMessageType()
    {
        return messageType;
    }

}
