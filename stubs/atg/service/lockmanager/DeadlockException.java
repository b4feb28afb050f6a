/* Stand-in for the host container's lock manager deadlock failure: waiting would close a cycle of waiting owners. */
package atg.service.lockmanager;

public class DeadlockException extends LockManagerException {
  public DeadlockException(String pMessage) { super(pMessage); }
}
