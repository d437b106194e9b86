package ralretra.io;

import java.util.HashMap;

/**
 * Receives IO status reports, such as progress, errors or completion, through a single callback.
 */
public interface IONotificationListener {

    
  /**
   * IO notifications are delivered through this callback which provides
   * a string message a IOMessage type and an optional HashMap that can contain
   * extra details
   * @param message
   * @param type
   * @param details 
   */  
  public void ioStatusUpdate(String message, IOMessageTypes.IOMessage type, HashMap details);
}
