package atg.reporting.datawarehouse.process;

/** 
 * ProcessorConstants
 * 

 */
public abstract interface ProcessorConstants
{

  //============================================================================
  /*=========================================
   * Constants
   *=========================================*/

  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ProcessorConstants.java#2 $$Change: 651448 $";

/**
   * This is the standard return code.
   */
  public static final int RETCODE_OK = 1;

/**
   * This is the alternative return code.
   */
  public static final int RETCODE_NOT_OK = 2;
}
