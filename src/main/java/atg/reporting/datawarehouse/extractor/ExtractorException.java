/*
 * Checked exception that extractors throw from extract; ExtractorService lets it pass out of its
 * extract methods and only catches and logs it when extraction runs as a scheduled task.
 */
package atg.reporting.datawarehouse.extractor;

import atg.core.exception.ContainerException;

/**
 * Extractor exception.
 *
 */
public class ExtractorException extends ContainerException {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/extractor/ExtractorException.java#2 $$Change: 651448 $";

  public ExtractorException() {
    super();
  }
  
  public ExtractorException(String pMessage) {
    super(pMessage);
  }
  
  /**
   * Hands only the cause to the superclass, unlike the cause-only DriverException constructor,
   * which also passes on the cause's message.
   */
  public ExtractorException(Throwable pRootCause) {
    super(pRootCause);
  }
  
  public ExtractorException(String pMessage, Throwable pRootCause) {
    super(pMessage, pRootCause);
  }
  
}
