/*
 * Works out which warehouse properties of a dimension record differ from their production values.
 * runProcess skips the work on the first pass. Otherwise it compares each entry of the record's
 * warehouse-properties map with the same-named property on the warehouse item and stores the
 * differing entries under the changed-overwrite property. It returns 2 when nothing differs and 1
 * otherwise.
 */
package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DiffProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DiffProcessor.java#2 $$Change: 651448 $";
  DimensionProcessorTools mDimensionProcessorTools;
  String mChangedOverwritePropertiesPropertyName;
  String mWarehouseItemPropertyName;
  String mWarehousePropertiesPropertyName;
  
  /**
   * The two codes runProcess can return: 1 for changes found or for the first pass, and 2 for no
   * changes.
   */
  public int[] getRetCodes()
  {
    return new int[] { 1, 2 };
  }
  
  public DimensionProcessorTools getDimensionProcessorTools()
  {
    return this.mDimensionProcessorTools;
  }
  
  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools)
  {
    this.mDimensionProcessorTools = pDimensionProcessorTools;
  }
  
  public String getChangedOverwritePropertiesPropertyName()
  {
    return this.mChangedOverwritePropertiesPropertyName;
  }
  
  public void setChangedOverwritePropertiesPropertyName(String pChangedOverwritePropertiesPropertyName)
  {
    this.mChangedOverwritePropertiesPropertyName = pChangedOverwritePropertiesPropertyName;
  }
  
  public String getWarehouseItemPropertyName()
  {
    return this.mWarehouseItemPropertyName;
  }
  
  public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName)
  {
    this.mWarehouseItemPropertyName = pWarehouseItemPropertyName;
  }
  
  public String getWarehousePropertiesPropertyName()
  {
    return this.mWarehousePropertiesPropertyName;
  }
  
  public void setWarehousePropertiesPropertyName(String pWarehousePropertiesPropertyName)
  {
    this.mWarehousePropertiesPropertyName = pWarehousePropertiesPropertyName;
  }
  
  public int runProcess(Object pParam, PipelineResult pResult)
    throws ProcessorException, Exception
  {
    if (isLoggingDebug()) {
      logDebug("DiffProcessor runProcess called");
    }
    // On the first pass the comparison is skipped and 1 is returned, so the following processors
    // run as if changes existed.
    if (getDimensionProcessorTools().firstPass(pParam))
    {
      if (isLoggingDebug()) {
        logDebug("Returning CHANGES_FOUND (1) in first pass, but did not do any work");
      }
      return 1;
    }
    Map warehouseProperties = (Map)DynamicBeans.getPropertyValue(
      pParam, 
      getWarehousePropertiesPropertyName());
    
    RepositoryItem warehouseItem = (RepositoryItem)DynamicBeans.getPropertyValue(
      pParam, 
      getWarehouseItemPropertyName());
    
    Map changedOverwriteProperties = new HashMap();
    
    // Keys are warehouse property names and values are production values. The warehouse item must
    // be non-null whenever this map has entries.
    Iterator warehousePropertiesIter = warehouseProperties.entrySet().iterator();
    while (warehousePropertiesIter.hasNext())
    {
      Map.Entry warehouseProperty = (Map.Entry)warehousePropertiesIter.next();
      String warehousePropertyName = (String)warehouseProperty.getKey();
      Object productionValue = warehouseProperty.getValue();
      Object warehouseValue = warehouseItem.getPropertyValue(warehousePropertyName);
      // A property differs when exactly one side is null, or when both are set and the production
      // value's equals rejects the warehouse value; two nulls count as equal. Example: {name=A,
      // size=null} against an item with name=B and size=null gives {name=A}.
      if (((productionValue == null) && (warehouseValue != null)) || ((warehouseValue == null) && (productionValue != null)) || ((productionValue != null) && (warehouseValue != null) && (!productionValue.equals(warehouseValue)))) {
        // The production value is kept, not the warehouse one.
        changedOverwriteProperties.put(warehousePropertyName, productionValue);
      }
    }
    // Set even when empty, so the following processors always find this record's map.
    DynamicBeans.setPropertyValue(pParam, getChangedOverwritePropertiesPropertyName(), changedOverwriteProperties);
    if (changedOverwriteProperties.size() == 0)
    {
      if (isLoggingDebug()) {
        logDebug("Returning NO_CHANGES_FOUND (2)");
      }
      return 2;
    }
    if (isLoggingDebug()) {
      logDebug("Returning CHANGES_FOUND (1)");
    }
    return 1;
  }
}
