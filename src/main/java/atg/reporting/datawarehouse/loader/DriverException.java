/*
 * Checked exception for pipeline driver failures, into which DimensionPipelineDriver wraps
 * pipeline and property errors and FilePipelineDriver wraps I/O errors.
 */
package atg.reporting.datawarehouse.loader;

import atg.core.exception.ContainerException;

/**
 * Exception thrown by pipeline drivers.
 *
 */
public class DriverException extends ContainerException {
 
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/DriverException.java#2 $$Change: 651448 $";

  /**
   * Fixed serialization version, so serialized instances stay compatible as long as this value is
   * kept.
   */
  static final long serialVersionUID = -8025402357316805747L;
  
  public DriverException() {
    super();
  }
  
  public DriverException(String pMessage) {
    super(pMessage);
  }
  
  /**
   * Takes its message from the cause, so pRootCause must not be null or a NullPointerException is
   * thrown here.
   */
  public DriverException(Throwable pRootCause) {
    super(pRootCause.getMessage(), pRootCause);
  }
  
  public DriverException(String pMessage, Throwable pRootCause) {
    super(pMessage, pRootCause);
  }
  
}
