package atg.reporting.summary;

/**
 * Thrown when a summary dimension cannot be computed.
 */
public class ReportSummaryException extends Exception {
  public ReportSummaryException(String pMessage) {
    super(pMessage);
  }

  public ReportSummaryException(Throwable pCause) {
    super(pCause);
  }
}
