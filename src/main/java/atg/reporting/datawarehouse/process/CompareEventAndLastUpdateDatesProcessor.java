package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.Date;

/**
 * Compares the event date with the lastUpdate date of the warehouse item
 * and returns whether the event occurred after that update.
 */

public class CompareEventAndLastUpdateDatesProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/CompareEventAndLastUpdateDatesProcessor.java#2 $$Change: 651448 $";

  /**
   * The retCodes for this process. Required by the PipelineProcessor
   * interface.
   */
  public int[] getRetCodes()
  {
    // 1 means the event is after the item's last update; 2 means it is not after it.
    int[] ret = { 1,
                  2}; 

    return ret;
  }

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

  /**
   * The property name of the property that contains the warehouse item.
   */
  String mWarehouseItemPropertyName;
  public String getWarehouseItemPropertyName()
  {
    return mWarehouseItemPropertyName;
  }
  public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName)
  {
    mWarehouseItemPropertyName = pWarehouseItemPropertyName;
  }

  /**
   * The name of the lastUpdate date property.
   */
  String mLastUpdateProperty = "lastUpdate";
  public String getLastUpdateProperty()
  {
    return mLastUpdateProperty;
  }
  public void setLastUpdateProperty(String pLastUpdateProperty)
  {
    mLastUpdateProperty = pLastUpdateProperty;
  }

  /**
   * Compare lastUpdate date with event date, and return
   * the correct value.
   */
  public int runProcess(Object pParam, PipelineResult pResult)
    throws ProcessorException, Exception
  {
    if (isLoggingDebug()) {
      logDebug("CompareEventAndLastUpdateDatesProcessor runProcess called");
    }

    // Read pertinent values from the given parameter
    RepositoryItem warehouseItem =
      (RepositoryItem)DynamicBeans.getPropertyValue(pParam, getWarehouseItemPropertyName());
    // The warehouse item, the event date and the item's lastUpdate must all be non-null Dates (the
    // item a RepositoryItem). Otherwise the cast or the comparison throws.
    Date eventDate =
      (Date)DynamicBeans.getPropertyValue(pParam, getEventDatePropertyName());
    Date lastUpdate =
      (Date)warehouseItem.getPropertyValue(getLastUpdateProperty());

    // If the event date is after the last update, the event occurred since that update
    if (eventDate.after(lastUpdate)) {
      if (isLoggingDebug()) {
        logDebug("Returning EVENT_AFTER_UPDATE (1)");
      }
      return 1;
    }

    // otherwise, return EVENT_NOT_AFTER_UPDATE
    if (isLoggingDebug()) {
      logDebug("Returning EVENT_NOT_AFTER_UPDATE (2)");
    }
    return 2;
  }

}
