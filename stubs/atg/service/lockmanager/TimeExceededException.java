/* Stand-in for the host container's lock manager timeout: the lock was not had in the time given. */
package atg.service.lockmanager;

public class TimeExceededException extends LockManagerException {
  public TimeExceededException(String pMessage) { super(pMessage); }
}
