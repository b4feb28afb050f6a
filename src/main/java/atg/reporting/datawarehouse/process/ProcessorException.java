/*
 * Checked exception for pipeline processors, extending ContainerException; its four constructors
 * forward a message, a root cause, or both to the superclass. InsertNewItemProcessor.runProcess
 * declares it in its throws clause.
 */
package atg.reporting.datawarehouse.process;

import atg.core.exception.ContainerException;

public class ProcessorException
  extends ContainerException
{

  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ProcessorException.java#2 $$Change: 651448 $";

  //============================================================================
  /*=========================================
   * Static methods, initializers and variables
   *=========================================*/
  static final long serialVersionUID = 1220342158670894076L;


  //============================================================================
  /*=========================================
   * Constructors
   *=========================================*/

  public ProcessorException()
  {
  }


  public ProcessorException(String pMessage)
  {
    super(pMessage);
  }


  public ProcessorException(Throwable pRootCause)
  {
    super(pRootCause);
  }


  /**
   * Pairs a descriptive message with the underlying cause so both reach ContainerException.
   */
  public ProcessorException(String pMessage,Throwable pRootCause)
  {
    super(pMessage,pRootCause);
  }

}
