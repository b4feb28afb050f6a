package atg.reporting.datawarehouse.loader;

/**
 * ReaderDriverException -
 *  - a class that indicates that an exception occurred during processing
 * of a Reader
 *
 *  This Exception keeps track of the line number of the file reader where the
 * Exception occurred.
 */
public class ReaderDriverException
  extends DriverException
{
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/ReaderDriverException.java#2 $$Change: 651448 $";

  //-------------------------------------
  // member variables
  //-------------------------------------
  private int mLineNumber;

  //-------------------------------------
  // properties
  //-------------------------------------
  /**
   * Returns line number.
   */
  public int getLineNumber() {
    // ReaderPipelineDriver passes the count of lines fully handled before the failure. That makes
    // this the zero-based index of the failing line, so a failure on the first line reports 0.
    return mLineNumber;
  }

  //-------------------------------------
  /**
   * Create a new ReaderDriverException with the given line number.
   * @param pLineNumber line number.
   */
  public ReaderDriverException(int pLineNumber)
  {
    super();
    mLineNumber = pLineNumber;
  }

  /**
   * Create a new ReaderDriverException with the passed in parameters.
   * @param pMessage message string
   * @param pLineNumber line number
   */
  public ReaderDriverException(String pMessage,
                               int pLineNumber)
  {
    super(pMessage);
    mLineNumber = pLineNumber;
  }

  /**
   * Create a new ReaderDriverException with the passed in parameters.
   * @param pRootCause root cause of exception
   * @param pLineNumber line number
   */
  public ReaderDriverException(Throwable pRootCause,
                               int pLineNumber)
  {
    // ReaderPipelineDriver passes either the source exception of a failed pipeline run or the
    // IOException raised while reading.
    super(pRootCause);
    mLineNumber = pLineNumber;
  }

  /**
   * Create a new ReaderDriverException with the passed in arguments.
   * @param pMessage message string
   * @param pRootCause root cause of exception
   * @param pLineNumber line number
   */
  public ReaderDriverException(String pMessage,
                               Throwable pRootCause,
                               int pLineNumber)
  {
    super(pMessage, pRootCause);
    mLineNumber = pLineNumber;
  }
}
