/*
 * Pipeline step that does no work: runProcess only logs the class and value of its parameter when
 * debug logging is on, then returns 1, the value ProcessorConstants names RETCODE_OK, so the chain
 * always follows the standard return code.
 */
package atg.reporting.datawarehouse.process;

import atg.service.pipeline.PipelineResult;

/** 
 * NoOpProcessor
 * 

 */
public class NoOpProcessor
  extends BasePipelineProcessor
{

  //-------------------------------------
  //
  // Constants
  //
  //-------------------------------------

  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/NoOpProcessor.java#2 $$Change: 651448 $";

  //============================================================================
  /*=========================================
   * Constructors
   *=========================================*/
  public NoOpProcessor()
  {
  }

  //============================================================================
  /*=========================================
   * Methods
   *=========================================*/

  //-------------------------------------
  /**
   * This processor only logs the parameter if debug is enabled.
   *
   * @see atg.service.pipeline.PipelineProcessor#runProcess(java.lang.Object,
   *      atg.service.pipeline.PipelineResult)
   **/

  public int runProcess(Object pParam,PipelineResult pPipelineResult)
    throws Exception
  {
    // The parameter is only touched inside this check; with debug on, a null parameter raises
    // NullPointerException from getClass(), while with debug off it is never read.
    if (this.isLoggingDebug())
      logDebug("Parameter (" + pParam.getClass().getName() + "): " + pParam);
    return 1;
}
}
