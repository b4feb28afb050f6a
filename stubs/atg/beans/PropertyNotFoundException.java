/* Stand-in for the host container's exception for a property a dynamic bean does not have. */
package atg.beans;

import java.beans.IntrospectionException;

public class PropertyNotFoundException extends IntrospectionException {
  public PropertyNotFoundException(String pMessage) { super(pMessage); }

  public PropertyNotFoundException(String pMessage, Throwable pCause) {
    super(pMessage);
    initCause(pCause);
  }
}
