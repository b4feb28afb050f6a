package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.Date;

/**
 * This class is responsible for updating the start DATE of a warehouse
 * item.  This should only be used when there is an update in the repository
 * that will initialize a new item.
 * 
 */
public class UpdateItemStartDateProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/UpdateItemStartDateProcessor.java#2 $$Change: 651448 $";

  /**
   * Codes are listed in this order by getRetCodes. Only INITIAL_ITEM_UPDATED is returned on the
   * first pass, even though nothing is written there.
   */
  public static final int INITIAL_ITEM_UPDATED = 1;
  public static final int INITIAL_ITEM_NOT_UPDATED = 2;

  /**
   *  Return codes for this processor.
   */
  @Override
  public int[] getRetCodes()
  {
    int[] ret = { INITIAL_ITEM_UPDATED, INITIAL_ITEM_NOT_UPDATED };

    return ret;
  }
  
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

  
  //----------------------------------------------------------------------------
  //------------------ START ATG PIPELINE PROCESSOR ----------------------------
  //----------------------------------------------------------------------------
    
  /**
   * This method is called when a value from an existing warehouse item is needed to be updated
   * with the event date.  This is used to set the start date for a warehouse item.
   */
  @Override
  public int runProcess (Object pParam, PipelineResult pResult)
    throws ProcessorException, Exception
  {
    if(isLoggingDebug())
    {
      logDebug("UpdateItemStartDateProcessor runProcess called");
    }
    
    String itemId = (String)DynamicBeans.getPropertyValue(pParam, getItemIdPropertyName());
    DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem)DynamicBeans.getPropertyValue(pParam, getWarehouseItemDescriptionPropertyName());

    // The first pass only registers a lock for the row named by the item name and id, then returns
    // at once. The description item must be non-null here.
    if (getDimensionProcessorTools().firstPass(pParam))
    {
      //
      // Call requireLock and pass form to keep track of the row in the first pass.
      //
      getDimensionProcessorTools().requireLock(pParam, dimDwRepositoryItem.getItemName(), itemId);

      if(isLoggingDebug())
      {
        logDebug("Returning INITIAL_ITEM_UPDATED (" + INITIAL_ITEM_UPDATED
            + ") in first pass, but did not do any work");
      }
      
      return INITIAL_ITEM_UPDATED;
    }
    

    //
    // For all passes after the first, do the real work
    //

    RepositoryItem warehouseItem = null;
    MutableRepositoryItem mutableWarehouseItem = null;

    warehouseItem = (RepositoryItem)DynamicBeans.getPropertyValue(pParam, getWarehouseItemPropertyName());

    MutableRepository dataWarehouseRepository = getDataWarehouseRepository();    

    Date eventDate = (Date)DynamicBeans.getPropertyValue(pParam, getEventDatePropertyName());
    // The warehouse item must be present on later passes, or this throws NullPointerException.
    Date startDate = (Date) warehouseItem.getPropertyValue(getStartDateProperty());
    Date endDate = (Date) warehouseItem.getPropertyValue(getEndDateProperty());


    // if event date is before end date (or end date is null), and start date is null,
    // set start date to event date
    if ((eventDate != null) && (startDate == null) && ((endDate == null) || (endDate.after(eventDate))))
    {
      // A start date is written only when none is set and the event is strictly before any end
      // date. Example: with no start, an end at t=10 and an event at t=5, the start becomes t=5.
      // With an event at t=10 it is not set, because the end date is not after it.
      if(isLoggingDebug())
      {
        logDebug("Setting " + getStartDateProperty() + " to " + eventDate);
      }
        
      // A writable item is only obtained on this path, so no getItemForUpdate happens when nothing
      // changes. An existing start date is never overwritten.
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

      // set start date on warehouse item
      mutableWarehouseItem.setPropertyValue(getStartDateProperty(), eventDate);
      // commitNeeded is signalled only after a start date has actually been persisted.
      dataWarehouseRepository.updateItem(mutableWarehouseItem);
      getDimensionProcessorTools().commitNeeded(pParam);
        
      if(isLoggingDebug())
      {
        logDebug("Returning INITIAL_ITEM_UPDATED(" + INITIAL_ITEM_UPDATED +")");
      }
      
      return INITIAL_ITEM_UPDATED;
    }
    else if (eventDate != null)
    {
      // start date is already set, do not set start date
      if (startDate != null)
      {
        // A start date that is already set is kept even if the event is earlier; this is reported
        // only as a warning.
        if(isLoggingWarning())
        {
          logWarning("Warehouse item's " + getStartDateProperty() + " not being updated with "
                     + getEventDatePropertyName() + " because " + getStartDateProperty() + " is already set to " + startDate + ", "
                     + getEventDatePropertyName() + ": " + eventDate + " for warehouse item type: " 
                     + warehouseItem.getItemDescriptor().getItemDescriptorName() + " with id: " + warehouseItem.getRepositoryId());
        }
      }
      // end date is not after event date, do not set start date
      else if ((endDate != null) && (! endDate.after(eventDate)))
      {
        // An end date at or before the event date leaves the start date unset, so start can never
        // be written after end.
        if(isLoggingWarning())
        {
          logWarning("Warehouse item's " + getStartDateProperty() + " not being updated with "
                     + getEventDatePropertyName() + " because " + getEndDateProperty() + " is set to " + endDate + ", and is before "
                     + getEventDatePropertyName() + ": " + eventDate + " for warehouse item type: " 
                     + warehouseItem.getItemDescriptor().getItemDescriptorName() + " with id: " + warehouseItem.getRepositoryId());
        }
      }
    }

    // This is also reached with a null event date; that case gives no warning, only this debug
    // output.
    if(isLoggingDebug())
    {
      logDebug("Warehouse item's " + getStartDateProperty() + " not being updated with "
                 + getEventDatePropertyName() + ", " + getStartDateProperty() + ": " + startDate + ", "
                 + getEndDateProperty() + ": " + endDate + ", "
                 + getEventDatePropertyName() + ": " + eventDate);
      logDebug("Returning INITIAL_ITEM_NOT_UPDATD(" + INITIAL_ITEM_NOT_UPDATED +")");
    }
  
    // Every path that writes nothing ends here with INITIAL_ITEM_NOT_UPDATED, and no commit is
    // requested.
    return INITIAL_ITEM_NOT_UPDATED;
  }
}
