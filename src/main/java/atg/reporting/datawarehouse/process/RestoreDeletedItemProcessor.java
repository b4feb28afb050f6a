/*
 * Restores a soft-deleted warehouse item in two passes over the same pipeline parameter. On the
 * first pass it only requests a dimension lock, keyed by the item name and id read from the
 * parameter, and returns without touching the warehouse. On a later pass it reads the warehouse
 * item and, if its deleted flag is true, sets that flag to false, clears the end date, writes the
 * item back through the data warehouse repository and asks the dimension tools for a commit. Every
 * return path yields 1.
 */
package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

/**
 * This processsor is used to restore a deleted item.  The item must be in 
 * deleted state in the warehouse.
 *
 * 
 * $Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RestoreDeletedItemProcessor.java#2 $
 *		 
 *
 */
public class RestoreDeletedItemProcessor extends BasePipelineProcessor {

    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RestoreDeletedItemProcessor.java#2 $$Change: 651448 $";


/*
 * Properties
 */

  MutableRepository mDataWarehouseRepository;
  public MutableRepository getDataWarehouseRepository() { return mDataWarehouseRepository; }
  public void setDataWarehouseRepository(MutableRepository pDataWarehouseRepository) {mDataWarehouseRepository = pDataWarehouseRepository; }

  DimensionProcessorTools mDimensionProcessorTools;
  public DimensionProcessorTools getDimensionProcessorTools() { return mDimensionProcessorTools; }
  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools) {mDimensionProcessorTools = pDimensionProcessorTools; }

  
  /**
   * Names the parameter property holding the id; in the shown code it is used only as part of the
   * lock key.
   */
  String mItemIdPropertyName;
  public String getItemIdPropertyName() { return mItemIdPropertyName; }
  public void setItemIdPropertyName(String pItemIdPropertyName) {mItemIdPropertyName = pItemIdPropertyName; }

  /**
   * Names the parameter property holding the warehouse RepositoryItem; it is read only after the
   * first pass.
   */
  String mWarehouseItemPropertyName;
  public String getWarehouseItemPropertyName() { return mWarehouseItemPropertyName; }
  public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName) {mWarehouseItemPropertyName = pWarehouseItemPropertyName; }
  
  /**
   * Names the parameter property holding the DimDWRepositoryItem whose item name forms the other
   * part of the lock key.
   */
  String mWarehouseItemDescriptionPropertyName;
  public String getWarehouseItemDescriptionPropertyName() { return mWarehouseItemDescriptionPropertyName; }
  public void setWarehouseItemDescriptionPropertyName(String pWarehouseItemDescriptionPropertyName) {mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName; }    

  /**
   * Names a property on the warehouse item itself, not on the parameter; it is set to null when
   * the item is restored.
   */
  String mEndDateProperty;
  public String getEndDateProperty() { return mEndDateProperty; }
  public void setEndDateProperty(String pEndDateProperty) {mEndDateProperty = pEndDateProperty; }    
  
  
  /**
   * Also a property of the warehouse item; its value must be a non-null Boolean, because it is
   * unboxed.
   */
  String mDeletedProperty;
  public String getDeletedProperty() { return mDeletedProperty; }
  public void setDeletedProperty(String pDeletedProperty) {mDeletedProperty = pDeletedProperty; }    
  

  /**
   * Entry point to the processor
   */
  public int runProcess(Object pParam, PipelineResult pResult) throws ProcessorException, Exception {
          
    if (isLoggingDebug()) logDebug("RestoreDeletedItemProcessor runProcess called");

    //get item records
    String id = (String) DynamicBeans.getPropertyValue(pParam, getItemIdPropertyName());
    // This is read on every pass, although only the first pass uses it.
    DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem) DynamicBeans.getPropertyValue(pParam, getWarehouseItemDescriptionPropertyName());

    //start the dimension lock in the first pass
    if (getDimensionProcessorTools().firstPass(pParam)) {
      // The lock is requested here, before any warehouse read, so every later pass runs while the
      // lock is held.
      getDimensionProcessorTools().requireLock(pParam, dimDwRepositoryItem.getItemName(), id);
      if (isLoggingDebug()) logDebug("Returning DELETED_ITEM_RESTORED (1) in first pass, but did not do any work");
      return 1;
    }

    //get item records
    RepositoryItem warehouseItem = (RepositoryItem) DynamicBeans.getPropertyValue(pParam, getWarehouseItemPropertyName());
    
    //is it deleted?
    Boolean deleted = (Boolean) warehouseItem.getPropertyValue(getDeletedProperty());
    // A null deleted value throws a NullPointerException on unboxing. An item that is not deleted
    // is left unchanged and no commit is requested.
    if (deleted) {
    
      //get item for update
      MutableRepositoryItem mutableWarehouseItem = null;
      MutableRepository dataWarehouseRepository = getDataWarehouseRepository();
      // A mutable item from the parameter is edited in place. Otherwise a writable copy is fetched
      // by id and descriptor name, so the configured repository must own the item.
      if (warehouseItem instanceof MutableRepositoryItem) {
        mutableWarehouseItem = (MutableRepositoryItem)warehouseItem;
      } else {
        mutableWarehouseItem = dataWarehouseRepository.getItemForUpdate(warehouseItem.getRepositoryId(), warehouseItem.getItemDescriptor().getItemDescriptorName());
      }
            
      //set to not deleted
      if (isLoggingDebug()) logDebug("Setting " + getDeletedProperty() + " to false and " + getEndDateProperty() + " to null and ");
      mutableWarehouseItem.setPropertyValue(getDeletedProperty(), Boolean.FALSE);
  
      //clear end date
      mutableWarehouseItem.setPropertyValue(getEndDateProperty(), null);
      
      //update the item in the repository
      dataWarehouseRepository.updateItem(mutableWarehouseItem);
    
      //commit
      getDimensionProcessorTools().commitNeeded(pParam);
    }
    
    //return for processing chain
    if (isLoggingDebug()) logDebug("Returning DELETED_ITEM_RESTORED (1)");
    // The same code as the first pass, so the chain continues the same way whether or not a
    // restore happened.
    return 1;
  }

}
