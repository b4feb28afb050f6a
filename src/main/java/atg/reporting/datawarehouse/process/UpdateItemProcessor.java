package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is responsible updating values of a warehouse item.
 * 
 */
public class UpdateItemProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/UpdateItemProcessor.java#2 $$Change: 651448 $";

  //------------------------------------------
  // property:  DataWarehouseRepository
  //------------------------------------------
  //! Repository for data warehouse items
  MutableRepository mDataWarehouseRepository;
  
  /**
   * return Data Warehouse Repository reference
   */
  public MutableRepository getDataWarehouseRepository()
  {
    return mDataWarehouseRepository;
  }

  public void setDataWarehouseRepository(MutableRepository pDataWarehouseRepository)
  {
    mDataWarehouseRepository = pDataWarehouseRepository;
  }
  
  
  //------------------------------------------
  // property:  DimensionProcessorTools
  //------------------------------------------

  DimensionProcessorTools mDimensionProcessorTools;
  
  /**
    * Returns the DimensionProcessorTools
    */
  public DimensionProcessorTools getDimensionProcessorTools()
  {
    return mDimensionProcessorTools;
  }


  /**
   * Sets the DimensionProcessorTools
   */
  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools)
  {
    mDimensionProcessorTools = pDimensionProcessorTools;
  }
    
  
  //-------------------------------------
  // property LastUpdateProperty 
  //-------------------------------------

  String mLastUpdateProperty;
  
  /**
   * Returns property to use to set last update date.
   */
  public String getLastUpdateProperty()
  {
    // Unlike UpdateDeletedItemProcessor, this name has no default value and stays null until it is
    // set.
    return mLastUpdateProperty;
  }
  
  /**
   * Sets name of property to use to set last update date.
   */
  public void setLastUpdateProperty(String pLastUpdateProperty)
  {
    mLastUpdateProperty = pLastUpdateProperty;
  }

  
  //-------------------------------------
  // property: ChangedOverwritePropertiesPropertyName 
  //-------------------------------------

  String mChangedOverwritePropertiesPropertyName;
  
  /**
   * Returns map property name holding all values to use for property overwrite.
   */
  public String getChangedOverwritePropertiesPropertyName()
  {
    return mChangedOverwritePropertiesPropertyName;
  }
  
  /**
   * Sets name of map property name holding all values to use for property overwrite.
   */
  public void setChangedOverwritePropertiesPropertyName(String pChangedOverwritePropertiesPropertyName)
  {
    mChangedOverwritePropertiesPropertyName = pChangedOverwritePropertiesPropertyName;
  }

  
  //-------------------------------------
  // property ItemIdPropertyName 
  //-------------------------------------

  String mItemIdPropertyName;
  
  /**
   * Returns the item id property name.
   */
  public String getItemIdPropertyName()
  {
    return mItemIdPropertyName;
  }
  
  /**
   * Sets the item id property name.
   */
  public void setItemIdPropertyName(String pItemIdPropertyName)
  {
    mItemIdPropertyName = pItemIdPropertyName;
  }

  
  //-------------------------------------
  // property LookupDatePropertyName 
  //-------------------------------------

  String mLookupDatePropertyName;
  
  /**
   * Returns the lookup date property name.
   */
  public String getLookupDatePropertyName()
  {
    return mLookupDatePropertyName;
  }
  
  /**
   * Sets the name of the lookup date property name.
   */
  public void setLookupDatePropertyName(String pLookupDatePropertyName)
  {
    mLookupDatePropertyName = pLookupDatePropertyName;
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
   * Sets the warehouse item property name.
   */
  public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName)
  {
    mWarehouseItemPropertyName = pWarehouseItemPropertyName;
  }
  
  // ---------------------------------------------
  // property: WarehouseItemDescriptionPropertyName
  // ---------------------------------------------
  String mWarehouseItemDescriptionPropertyName;

  /*
   * Retrieves the warehouse item description property name.
   */
  public String getWarehouseItemDescriptionPropertyName()
  {
    return mWarehouseItemDescriptionPropertyName;
  }
    
  /*
   * Sets the warehouse item description property name.
   * 
   * @param pWarehouseItemDescriptionPropertyName the warehouse item description property name.
   */
  public void setWarehouseItemDescriptionPropertyName(String pWarehouseItemDescriptionPropertyName)
  {
    mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
  }

  /**
   * This method is called when values of an existing warehouse item need to be overwritten.
   * The last update property is set to the lookup date.
   */
  @Override
  public int runProcess (Object pParam, PipelineResult pResult)
    throws ProcessorException, Exception
  {
    if(isLoggingDebug())
    {
      logDebug("UpdateItemProcessor runProcess called");
    }
    
    // Always 1. The first pass returns the same code without doing any work, so callers cannot
    // tell the two apart.
    int retCode = 1;
    
    String itemId = (String)DynamicBeans.getPropertyValue(pParam, getItemIdPropertyName());
    DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem)DynamicBeans.getPropertyValue(pParam, getWarehouseItemDescriptionPropertyName());

    // The first pass only registers a lock for the row named by the item name and id; no item is
    // read or written. The description item must be non-null here.
    if (getDimensionProcessorTools().firstPass(pParam))
    {
      //
      // Call requireLock and pass form to keep track of the row in the first pass.
      //
      getDimensionProcessorTools().requireLock(pParam, dimDwRepositoryItem.getItemName(), itemId);

      if(isLoggingDebug())
      {
        logDebug("Returning ITEM_UPDATED (" + retCode
            + ") in first pass, but did not do any work");
      }
      
      return retCode;
    }
    
    //
    // For all passes after the first, do the real work
    //

    // order of lookup processing
    //  1) return 'existing' warehouse item from pipeline
    //  2) return warehouse item from warehouse repository
    
    RepositoryItem warehouseItem = (RepositoryItem)DynamicBeans.getPropertyValue(pParam, getWarehouseItemPropertyName());
    MutableRepositoryItem mutableWarehouseItem = null;

    MutableRepository dataWarehouseRepository = getDataWarehouseRepository();    
    // The last update is stamped with this lookup date, not an event date or the current time.
    Date lookupDate = (Date)DynamicBeans.getPropertyValue(pParam, getLookupDatePropertyName());

    // A pipeline item that is already mutable is changed in place; otherwise a writable copy is
    // fetched by id and descriptor name, and the writes go to it.
    if (warehouseItem instanceof MutableRepositoryItem)
    {
      // if the warehouse item is from the pipeline, just cast and use 
      mutableWarehouseItem = (MutableRepositoryItem)warehouseItem;
    }
    else
    {
      // if warehouse item is from repository, get item for update
      mutableWarehouseItem = dataWarehouseRepository.getItemForUpdate(
          warehouseItem.getRepositoryId(), 
          warehouseItem.getItemDescriptor().getItemDescriptorName());
    }
    
    //
    // first, overwrite all properties as requested from the pipeline parameter
    //
    
    // retrieve values to overwrite on warehouse item from parameter
    Map changedOverwriteProperties = (Map)DynamicBeans.getPropertyValue(pParam, getChangedOverwritePropertiesPropertyName());

    // The map must be non-null, or entrySet throws NullPointerException. An empty map still leads
    // to the last-update write, updateItem and commitNeeded. Keys are cast to String and used as
    // property names; values are written unchanged.
    Iterator changedOverwritePropertyIter = changedOverwriteProperties.entrySet().iterator();
    // Entries are applied in the map's iteration order. The last-update write after the loop
    // overrides any map entry for that same property name.
    while (changedOverwritePropertyIter.hasNext())
    {
      Map.Entry changedOverwriteProperty = (Map.Entry) changedOverwritePropertyIter.next();
      String changeOverwritePropertyName = (String) changedOverwriteProperty.getKey();
      Object changeOverwritePropertyValue = changedOverwriteProperty.getValue();
      
      mutableWarehouseItem.setPropertyValue(changeOverwritePropertyName, changeOverwritePropertyValue);
      
      if (isLoggingDebug())
      {
        logDebug("Set changed property '" + changeOverwritePropertyName +
                    "' with value of '" + changeOverwritePropertyValue + "'");
      }
    }
      
    // set last update on warehouse item
    mutableWarehouseItem.setPropertyValue(getLastUpdateProperty(), lookupDate);
    // Every overwrite and the last update are persisted together in one updateItem call.
    // commitNeeded follows it only on passes after the first.
    dataWarehouseRepository.updateItem(mutableWarehouseItem);
    getDimensionProcessorTools().commitNeeded(pParam);

    if(isLoggingDebug())
    {
      logDebug("Returning ITEM_UPDATED(" + retCode +")");
    }
    
    return retCode;
  }
}
