package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.service.pipeline.PipelineResult;

/**
 * Clears the event date of the processed event object, except on the
 * first pass.
 */

public class ConvertUpdateToInsertProcessor extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ConvertUpdateToInsertProcessor.java#2 $$Change: 651448 $";
  
  //------------------------------------
  /**
   * The DimensionProcessorTools component used by all 
   * DimensionProcessors.
   */
  DimensionProcessorTools mDimensionProcessorTools;
  public DimensionProcessorTools getDimensionProcessorTools()
  {
    return mDimensionProcessorTools;
  }
  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools)
  {
    mDimensionProcessorTools = pDimensionProcessorTools;
  }

  //------------------------------------
  /**
   * The property name of the property that contains the event date.
   */
  String mEventDatePropertyName;
  public String getEventDatePropertyName()
  {
    return mEventDatePropertyName;
  }
  public void setEventDatePropertyName(String pEventDatePropertyName)
  {
    mEventDatePropertyName = pEventDatePropertyName;
  }

  //--------------------------------------------------------------------------
  /**
   * Sets the event date of the given event to null, unless this is
   * the first pass.
   */
  public int runProcess(Object pParam, PipelineResult pResult)
    throws ProcessorException, Exception
  {
    if (isLoggingDebug()) {
      logDebug("ConvertUpdateToInsertProcessor runProcess called");
    }

    // On the first pass, do no work
    if (getDimensionProcessorTools().firstPass(pParam)) {
      if (isLoggingDebug()) {
        logDebug("Returning CHANGE_TYPE_CONVERTED (1) in first pass, but did not do any work");
      }
      return 1;
    }

    // Set event's date to null
    DynamicBeans.setPropertyValue(pParam, getEventDatePropertyName(), null);

    if (isLoggingDebug()) {
      logDebug("Returning CHANGE_TYPE_CONVERTED (1)");
    }
    // Both paths return the same code, so the pipeline cannot tell whether the date was cleared.
    return 1;
  }

}
