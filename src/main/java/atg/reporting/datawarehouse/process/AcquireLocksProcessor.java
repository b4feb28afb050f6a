package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.service.pipeline.PipelineResult;

/**
 * This processor will acquire all locks that the process
 * needs to insert/update a dimension.
 */

public class AcquireLocksProcessor extends BasePipelineProcessor
{	
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/AcquireLocksProcessor.java#2 $$Change: 651448 $";
	
	/**
	 *  The tools required by DimensionProcessors
	 */
	DimensionProcessorTools mDimensionProcessorTools;
  	
  public DimensionProcessorTools getDimensionProcessorTools() {
		return mDimensionProcessorTools;
	}

	public void setDimensionProcessorTools(
			DimensionProcessorTools pDimensionProcessorTools) {
		mDimensionProcessorTools = pDimensionProcessorTools;
	}
	
	/**
	 * The name of the property of the processed object that holds the
	 * MultiLockManager with all locks needed for inserting/updating
	 * dimension data
	 */
	String mLockManagerPropertyName;
	
	/**
	 * @return the property name of the lock manager.
	 */
	public String getLockManagerPropertyName(){
		return mLockManagerPropertyName;
	}
	
	/**
	 * Set lock manager property name
	 * @param pLockManagerPropertyName - the lock manager property name
	 */
	public void setLockManagerPropertyName(String pLockManagerPropertyName){
		this.mLockManagerPropertyName = pLockManagerPropertyName;
	}
	
  public int runProcess(Object pParam, PipelineResult pResult)
      throws Exception
  {
    // When firstPass reports true, no locks are taken. The method still returns 1, so the pipeline
    // moves on exactly as it would after acquiring them.
    if (getDimensionProcessorTools().firstPass(pParam)) {
      if (isLoggingDebug()) {
        logDebug("Returning LOCKS_ACQUIRED (1) in first pass, but did not do any work");
      }
      return 1;
    }

    // The named property must hold a MultiLockManager. Any other type fails the cast with
    // ClassCastException, and a null value makes the next call throw NullPointerException.
    MultiLockManager multiLockManager = 
      (MultiLockManager)DynamicBeans.getPropertyValue(pParam, getLockManagerPropertyName());

    // If not the first pass, acquire the locks
    multiLockManager.acquireAllLocks();
    
    if (isLoggingDebug()) {
      logDebug("Returning LOCKS_ACQUIRED (1)");
    }
    // Both paths return 1, the only code declared by getRetCodes in BasePipelineProcessor.
    return 1;
  }
  
}
