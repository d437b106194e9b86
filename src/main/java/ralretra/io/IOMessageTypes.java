package ralretra.io;

/**
 * Holds enums for the different IO message types.
 */
public class IOMessageTypes {
 
    /**
     * Enum for different IO message types
     */
    public enum IOMessage{
        
        INFO,
        WARNING,
        ERROR,
        DONE,
        PROGRESS_NEW,
        PROGRESS_UPDATE,
        PROGRESS_END,
        PROGRESS_CANCEL
    }
}
