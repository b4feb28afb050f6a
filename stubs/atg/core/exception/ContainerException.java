/* Stand-in for the host container's base checked exception: message and source (cause) exception. */
package atg.core.exception;

public class ContainerException extends Exception {
  public ContainerException() {}
  public ContainerException(String pMessage) { super(pMessage); }
  public ContainerException(Throwable pSource) { super(pSource); }
  public ContainerException(String pMessage, Throwable pSource) { super(pMessage, pSource); }

  /** The exception this one wraps, or null. */
  public Throwable getSourceException() { return getCause(); }
}
