/* Stand-in for the host container's lock manager failure. */
package atg.service.lockmanager;

public class LockManagerException extends Exception {
  public LockManagerException(String pMessage) { super(pMessage); }
}
