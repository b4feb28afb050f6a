package atg.reporting.datawarehouse.process;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.pipeline.PipelineProcessor;

/**
 * This is the base class for all dimension pipeline processors. It currently
 * only adds methods to GenericService.
 * 
 */
public abstract class BasePipelineProcessor
  extends GenericService
  implements PipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/BasePipelineProcessor.java#2 $$Change: 651448 $";

  /**
   * Every subclass that does not override this declares the single return code 1, so its
   * runProcess must return only 1.
   */
  public int[] getRetCodes ()
  {
    return new int[] { 1 };
  }

  //-------------------------------------
  // method: doStartService
  //-------------------------------------
  public void doStartService()
      throws ServiceException
  {
    super.doStartService();
    // Runs after the superclass has started. A subclass can throw ServiceException from
    // checkProperties to fail the start when configuration is missing.
    checkProperties();
  }

  public void checkProperties()
      throws ServiceException
  {
  }
}
