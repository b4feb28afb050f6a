/* Stand-in for the host container's transaction demarcation failure. */
package atg.dtm;

public class TransactionDemarcationException extends Exception {
  public TransactionDemarcationException(String pMessage) { super(pMessage); }
  public TransactionDemarcationException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
