package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.Date;

/**
 * This class is responsible for updating the end DATE and deleted flag of a warehouse
 * item.
 * 
 */
public class UpdateDeletedItemProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/UpdateDeletedItemProcessor.java#2 $$Change: 651448 $";

  //------------------------------------------
  // property:  DataWarehouseRepository
  //------------------------------------------
  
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
  // property EventDatePropertyName 
  //-------------------------------------

  String mEventDatePropertyName;
  
  /**
   * Returns the event date property name.
   */
  public String getEventDatePropertyName()
  {
    return mEventDatePropertyName;
  }
  
  /**
   * Sets the event date property name.
   */
  public void setEventDatePropertyName(String pEventDatePropertyName)
  {
    mEventDatePropertyName = pEventDatePropertyName;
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

  
  //-------------------------------------
  // property StartDateProperty 
  //-------------------------------------

  String mStartDateProperty;
  
  /**
   * Returns the start date property.
   */
  public String getStartDateProperty()
  {
    return mStartDateProperty;
  }
  
  /**
   * Sets the start date property.
   */
  public void setStartDateProperty(String pStartDateProperty)
  {
    mStartDateProperty = pStartDateProperty;
  }

  
  //-------------------------------------
  // property EndDateProperty 
  //-------------------------------------

  String mEndDateProperty;
  
  /**
   * Returns the end date property.
   */
  public String getEndDateProperty()
  {
    return mEndDateProperty;
  }
  
  /**
   * Sets the end date property.
   */
  public void setEndDateProperty(String pEndDateProperty)
  {
    mEndDateProperty = pEndDateProperty;
  }

  
  //-------------------------------------
  // property LastUpdateProperty 
  //-------------------------------------
  
  String mLastUpdateProperty = "lastUpdate";
  
  /**
   * Retrieves the name of the last update property.
   */
  public String getLastUpdateProperty()
  {
    return mLastUpdateProperty;
  }
  
  /**
   * Sets the name of the last update date property.
   */
  public void setLastUpdateProperty(String pLastUpdateProperty)
  {
    mLastUpdateProperty = pLastUpdateProperty;
  }
  

  //-------------------------------------
  // property: DeletedProperty
  //-------------------------------------

  String mDeletedProperty;

  /*
   * Retrieves the name of the item deleted property. 
   */
  public String getDeletedProperty()
  {
    return mDeletedProperty;
  }

  /*
   * Sets the name of the item deleted property.
   * 
   * @param pDeletedProperty the name of the item deleted property.
   */
  public void setDeletedProperty(String pDeletedProperty)
  {
    mDeletedProperty = pDeletedProperty;
  }

  //----------------------------------------------------------------------------
  //------------------ START ATG PIPELINE PROCESSOR ----------------------------
  //----------------------------------------------------------------------------
    
  /**
   * This method is called when a value from an existing warehouse item is needed to be updated
   * with the event date.  This is used to set the end date for a warehouse item.
   */
  @Override
  public int runProcess (Object pParam, PipelineResult pResult)
    throws ProcessorException, Exception
  {
    if(isLoggingDebug())
    {
      logDebug("UpdateDeletedItemProcessor runProcess called");
    }
    
    // Always 1, on the first pass and on later passes, so the next processor is chosen the same
    // way whether or not the item was written.
    int retCode = 1;
    
    String itemId = (String)DynamicBeans.getPropertyValue(pParam, getItemIdPropertyName());
    DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem)DynamicBeans.getPropertyValue(pParam, getWarehouseItemDescriptionPropertyName());

    // The first pass only registers a lock for the row named by the item name and id, and returns
    // before any repository read or write. The description item must be non-null here, since its
    // getItemName is called.
    if (getDimensionProcessorTools().firstPass(pParam))
    {
      //
      // Call requireLock and pass form to keep track of the row in the first pass.
      //
      getDimensionProcessorTools().requireLock(pParam, dimDwRepositoryItem.getItemName(), itemId);

      if(isLoggingDebug())
      {
        logDebug("Returning DELETED_ITEM_UPDATED (1) in first pass, but did not do any work");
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

    Date eventDate = (Date)DynamicBeans.getPropertyValue(pParam, getEventDatePropertyName());
    // The warehouse item must be present on later passes; a null here throws NullPointerException
    // before anything is written.
    Date startDate = (Date) warehouseItem.getPropertyValue(getStartDateProperty());

    // An event date equal to the start date passes; only a start date strictly later than the
    // event date is rejected, so the end date written below never falls before the start date. If
    // the start date is null, the check is skipped and the item is closed with any event date. If
    // the start date is set and the event date is null, Date.after throws NullPointerException.
    if(startDate != null && startDate.after(eventDate))
    {
        throw new ProcessorException("Delete eventDate is after warehouse item startDate");
    }

    // A pipeline item that is already mutable is written in place. Otherwise a writable copy is
    // fetched by repository id and descriptor name, and all writes go to that copy, not to the
    // object held in the parameter.
    if (warehouseItem instanceof MutableRepositoryItem)
    {
      // if the warehouse item is from the pipeline, just cast and use 
      mutableWarehouseItem = (MutableRepositoryItem)warehouseItem;
    }
    else
    {
      // if warehouse item is from repository, get item for update
      mutableWarehouseItem = dataWarehouseRepository.getItemForUpdate(warehouseItem.getRepositoryId(), 
                     warehouseItem.getItemDescriptor().getItemDescriptorName());
    }
      
    if(isLoggingDebug())
    {
      logDebug("Setting " + getDeletedProperty() + " to true" +
          " and " + getEndDateProperty() + " and " + getLastUpdateProperty() + " to " + eventDate);
    }
      
    // mark warehouse item as deleted
    mutableWarehouseItem.setPropertyValue(getDeletedProperty(), Boolean.TRUE);
    // set end date on warehouse item
    mutableWarehouseItem.setPropertyValue(getEndDateProperty(), eventDate);
    // The last update takes the event date rather than the current time, matching the end date
    // just written. The property name defaults to "lastUpdate" unless configured.
    mutableWarehouseItem.setPropertyValue(getLastUpdateProperty(), eventDate);
    // All three properties are persisted in one updateItem call. commitNeeded is reached only
    // after that succeeds, and never on the first pass.
    dataWarehouseRepository.updateItem(mutableWarehouseItem);
    getDimensionProcessorTools().commitNeeded(pParam);

    if(isLoggingDebug())
    {
      logDebug("Returning DELETED_ITEM_UPDATED (" + retCode +")");
    }
    
    return retCode;
  }

}
