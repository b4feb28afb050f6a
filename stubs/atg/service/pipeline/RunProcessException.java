/* Stand-in for the host container's pipeline run failure: a missing chain or a processor that threw. */
package atg.service.pipeline;

public class RunProcessException extends Exception {
  public RunProcessException(String pMessage) { super(pMessage); }
  public RunProcessException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
