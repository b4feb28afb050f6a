package atg.reporting.datawarehouse.loader;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.RunProcessException;

/**
 * This class drives a pipeline chain on a single thread.  Classes that
 * extend this class should add a process method to retrieve objects and process
 * them.  Note that if parameter objects are passed into the pipeline chain
 * with a forked context, which is usually the case, then the parameter object
 * classes should extend <code>PipelineReporter</code> or otherwise handle
 * properly the pipeline context from the pipeline.
 */
public class PipelineDriver
  extends GenericService
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  //-------------------------------------
  //Static variables
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/PipelineDriver.java#2 $$Change: 651448 $";

  //-------------------------------------
  static final String sResourceBundleName = "atg.reporting.datawarehouse.loader.Resources";

  //-------------------------------------
  private PipelineManager mPipelineManager;
  private String mPipelineChainId;

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  /**
   * property: pipelineManager
   */
  public void setPipelineManager( PipelineManager pPipelineManager) { mPipelineManager = pPipelineManager; }
  public PipelineManager getPipelineManager() { return mPipelineManager; }
  
  //-------------------------------------
  /**
   * property: pipelineChainId
   */
  public void setPipelineChainId( String pPipelineChainId) { mPipelineChainId = pPipelineChainId; }
  public String getPipelineChainId() { return mPipelineChainId; }
  
  //-------------------------------------
  /**
   * This method ensures that the component is properly configured.
   */
  public void doStartService()
    throws ServiceException
  {
    // The base service is started first, before this class's own configuration checks.
    super.doStartService();
    
    // Both properties are required because process() uses them unchecked. Failing at startup
    // surfaces a misconfiguration before any object is processed.
    if (getPipelineManager() == null)
    {
      // The message comes from the "propertyUndefined" entry in the loader resource bundle, with
      // the property name as its argument.
      throw new ServiceException(
        ResourceUtils.getMsgResource( 
          "propertyUndefined", 
          sResourceBundleName,
          null, 
          "pipelineManager"));
    }
    
    if (getPipelineChainId() == null)
    {
      throw new ServiceException(
        ResourceUtils.getMsgResource( 
          "propertyUndefined", 
          sResourceBundleName,
          null, 
          "pipelineChainId"));
    }
  }

  //-------------------------------------
  /**
   * This method processes an object by running it through the pipeline chain.  
   * Override this in a subclass to implement the retrieval of objects.
   */
  protected void process( Object pParam)
    throws DriverException
  {
    try
    {
      // pParam is handed to the configured chain as the pipeline parameter. The chain's return
      // value is discarded.
      getPipelineManager().runProcess( getPipelineChainId(), pParam);
    }
    catch (RunProcessException rpe)
    {
      // RunProcessException is wrapped with its cause, so callers deal with DriverException alone.
      // Runtime exceptions from the chain pass through unwrapped.
      throw new DriverException( rpe);
    }
  }
}
