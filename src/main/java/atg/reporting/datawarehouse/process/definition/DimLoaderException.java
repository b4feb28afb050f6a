package atg.reporting.datawarehouse.process.definition;

/**
 * This is an exception class for dimension loader
 * 
 */
public class DimLoaderException extends Exception {
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimLoaderException.java#2 $$Change: 651448 $";

  /**
   * Default constructor.
   */
  public DimLoaderException() {
    // Message and cause both stay null.
    super();
  }

  /**
   * Constructor.
   * @param pString the Exception message
   */
  public DimLoaderException(String pString) {
    super(pString);
  }

  /**
   * Constructor.
   * @param pRootCause the root cause
   */
  public DimLoaderException(Throwable pRootCause) {
    // The message becomes the cause's toString(), or null when the cause is null.
    super(pRootCause);
  }

  /**
   * Constructor.
   * @param pString the Exception message
   * @param pRootCause the root cause
   */
  public DimLoaderException(String pString, Throwable pRootCause) {
    // Keeps the given message rather than deriving one from the cause.
    super(pString, pRootCause);
  }

  /**
   * Serial Version ID
   */
  static final long serialVersionUID = -8025402357316805747L;
}
