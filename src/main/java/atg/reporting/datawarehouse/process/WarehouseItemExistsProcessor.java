package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.service.pipeline.PipelineResult;

/**
 * This class is responsible for determining whether the
 * pipeline parameter has a particular property set.
 * 
 */
public class WarehouseItemExistsProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/WarehouseItemExistsProcessor.java#2 $$Change: 651448 $";

  /**
   * Codes are listed in this order by getRetCodes.
   */
  public static final int WAREHOUSE_ITEM_EXISTS = 1;
  public static final int WAREHOUSE_ITEM_DOES_NOT_EXIST = 2;

  /**
   *  Return codes for this processor.
   */
  @Override
  public int[] getRetCodes()
  {
    int[] ret = { WAREHOUSE_ITEM_EXISTS, WAREHOUSE_ITEM_DOES_NOT_EXIST};

    return ret;
  }

  
  //-------------------------------------
  // property WarehouseItemPropertyName 
  //-------------------------------------
  String mWarehouseItemPropertyName;
  
  /**
   * Returns the warehouse item property name.
   */
  public String getWarehouseItemPropertyName()
  {
    return mWarehouseItemPropertyName;
  }
  
  /**
   * Sets the name of the warehouse item property name.
   */
  public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName)
  {
    mWarehouseItemPropertyName = pWarehouseItemPropertyName;
  }

  
  //------------------------------------------
  // method: runProcess
  //------------------------------------------

  /**
   * Determine whether warehouse item exists.
   */
  @Override
  public int runProcess (Object pParam, PipelineResult pResult)
    throws Exception
  {
    Object warehouseItem = null;
    
    // Only nullness is tested. Any non-null value counts as an existing item; its type is not
    // checked and no repository lookup is made.
    warehouseItem = DynamicBeans.getPropertyValue(pParam, getWarehouseItemPropertyName());

    // A missing property value and an explicit null both give WAREHOUSE_ITEM_DOES_NOT_EXIST.
    if (warehouseItem == null)
    {
      if (isLoggingDebug())
      {
        logDebug("Returning WAREHOUSE_ITEM_DOES_NOT_EXIST (" + WAREHOUSE_ITEM_DOES_NOT_EXIST + ")");
      }
      return WAREHOUSE_ITEM_DOES_NOT_EXIST;
    }

    if (isLoggingDebug())
    {
      logDebug("Returning WAREHOUSE_ITEM_EXISTS (" + WAREHOUSE_ITEM_EXISTS + ")");
    }
    return WAREHOUSE_ITEM_EXISTS;
  }    
}
