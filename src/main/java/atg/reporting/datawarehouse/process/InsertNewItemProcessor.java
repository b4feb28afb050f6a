package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Inserts a new dimension item into the data warehouse repository.
 * The calling chain contains the following parameters:<dl><dt>item ID property name</dt><dd>item ID property</dd>
 * <dt>dimension item property name</dt><dd>DimDWRepositoryItem</dd></dl>
 *
 * <p>
 * On the first pass this processor only requires the lock on the dimension
 * item and returns 1 without doing any work. The insert happens when the
 * processor is rerun on the second pass.
 * </p>
 * 
 * @beaninfo
 * displayname: Insert Item
 * description: Inserts a new item.
 
 */
@SuppressWarnings({"cast","unchecked", "rawtypes"})
public class InsertNewItemProcessor
  extends BasePipelineProcessor
{

  //-------------------------------------
  //
  // Constants
  //
  //-------------------------------------

  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/InsertNewItemProcessor.java#2 $$Change: 651448 $";

  //-------------------------------------
  //
  // Properties
  //
  //-------------------------------------

  //-------------------------------------
  // property: dataWarehouseRepository
  //-------------------------------------

  MutableRepository mDataWarehouseRepository;

  public MutableRepository getDataWarehouseRepository ()
  {
    return mDataWarehouseRepository;
  }

  public void setDataWarehouseRepository (MutableRepository pDataWarehouseRepository)
  {
    mDataWarehouseRepository = pDataWarehouseRepository;
  }

  //-------------------------------------
  // property: dimensionProcessorTools
  //-------------------------------------

  DimensionProcessorTools mDimensionProcessorTools;

  public DimensionProcessorTools getDimensionProcessorTools ()
  {
    return mDimensionProcessorTools;
  }

  public void setDimensionProcessorTools (DimensionProcessorTools pDimensionProcessorTools)
  {
    mDimensionProcessorTools = pDimensionProcessorTools;
  }

  //-------------------------------------
  // property: deletedProperty
  //-------------------------------------
  String mDeletedProperty = "deleted";

  public String getDeletedProperty ()
  {
    return mDeletedProperty;
  }

  /**
   * <p>The name of the property on the dimension item
   * that indicates whether a dimension item is marked deleted.
 * @param pDeletedProperty */
  public void setDeletedProperty (String pDeletedProperty)
  {
    mDeletedProperty = pDeletedProperty;
  }

  //-------------------------------------
  // property: lastUpdateProperty
  //-------------------------------------
  String mLastUpdateProperty = "lastUpdate";

  public String getLastUpdateProperty ()
  {
    return mLastUpdateProperty;
  }

  /**
   * <p>The last update date property of the warehouse item.
 * @param pLastUpdateProperty */
  public void setLastUpdateProperty (String pLastUpdateProperty)
  {
    mLastUpdateProperty = pLastUpdateProperty;
  }

  //-------------------------------------
  // property: mostRecentProperty
  //-------------------------------------
  String mMostRecentProperty;

  public String getMostRecentProperty ()
  {
    return mMostRecentProperty;
  }

  public void setMostRecentProperty (String pMostRecentProperty)
  {
    mMostRecentProperty = pMostRecentProperty;
  }

  //-------------------------------------
  // property: startDateProperty
  //-------------------------------------
  String mStartDateProperty;

  /**
   * Gets the start date property <br/>
   */
  public String getStartDateProperty ()
  {
    return mStartDateProperty;
  }

  /**
   * <p>
   * The name of the property for the start date on the
   * dimension item.
 * @param pStartDateProperty */
  public void setStartDateProperty (String pStartDateProperty)
  {
    mStartDateProperty = pStartDateProperty;
  }

  //-------------------------------------
  // property: eventDatePropertyName
  //-------------------------------------

  String mEventDatePropertyName;

  public String getEventDatePropertyName ()
  {
    return mEventDatePropertyName;
  }

  public void setEventDatePropertyName (String pEventDatePropertyName)
  {
    mEventDatePropertyName = pEventDatePropertyName;
  }

  //-------------------------------------
  // property: itemIdPropertyName
  //-------------------------------------

  String mItemIdPropertyName;

  public String getItemIdPropertyName ()
  {
    return mItemIdPropertyName;
  }

  public void setItemIdPropertyName (String pItemIdPropertyName)
  {
    mItemIdPropertyName = pItemIdPropertyName;
  }

  //-------------------------------------
  // property: lookupDatePropertyName
  //-------------------------------------

  String mLookupDatePropertyName;

  public String getLookupDatePropertyName ()
  {
    return mLookupDatePropertyName;
  }

  public void setLookupDatePropertyName (String pLookupDatePropertyName)
  {
    mLookupDatePropertyName = pLookupDatePropertyName;
  }

  //-------------------------------------
  // property: warehouseItemDescriptionPropertyName
  //-------------------------------------

  String mWarehouseItemDescriptionPropertyName;

  public String getWarehouseItemDescriptionPropertyName ()
  {
    return mWarehouseItemDescriptionPropertyName;
  }

  public void setWarehouseItemDescriptionPropertyName (String pWarehouseItemDescriptionPropertyName)
  {
    mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
  }

  //-------------------------------------
  // property: warehousePropertiesPropertyName
  //-------------------------------------

  String mWarehousePropertiesPropertyName;

  public String getWarehousePropertiesPropertyName ()
  {
    return mWarehousePropertiesPropertyName;
  }

  public void setWarehousePropertiesPropertyName (String pWarehousePropertiesPropertyName)
  {
    mWarehousePropertiesPropertyName = pWarehousePropertiesPropertyName;
  }

  //-------------------------------------
  //
  // Methods
  //
  //-------------------------------------

  //---------------------------------------------------------------------------
  /**
   * <p>
   * Inserts a new warehouse item with the following properties:
   *   startdate property.
   *   lastUpdateProperty property.
   *   mostRecent flag.
   *   deleted flag.
   *   natural key of the dimension table.
   *   warehouseProperties and their values.
   * <p>On first pass, requires the write lock on the dimension
   *  table for the item specified by the "item ID" parameter, and
   *  returns 1.
   * <p>On second pass, it will insert a new version of the dimension item
   * as specified above.  
   * It will then call commitNeeded().
 * @param pInput contains necessary params.
 * @return 1
   */
  public int runProcess (Object pInput, PipelineResult pResult)
       throws ProcessorException, Exception
  {
    //-----------------
    // get input params
    //-----------------
    String itemId = (String) DynamicBeans.getPropertyValue(pInput,getItemIdPropertyName());

    // The item description is read before the pass check because the first pass needs its item
    // name to build the lock request.
    DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem) DynamicBeans.getPropertyValue(pInput,getWarehouseItemDescriptionPropertyName());

    //---------------------------------------------
    // if first pass, require lock and exit
    //---------------------------------------------

    if (getDimensionProcessorTools().firstPass(pInput)) {
      // The first pass only asks for the write lock, keyed by item name and item ID, so that the
      // insert on the rerun happens while that lock is held.
      getDimensionProcessorTools().requireLock(pInput, dimDwRepositoryItem.getItemName(), itemId);

      if (this.isLoggingDebug()) {
        logDebug("Returning NEW_ITEM_INSERTED (1) in first pass, but did not do any work");
      }

      // This returns 1 even though nothing was inserted, so the pipeline takes the same branch on
      // both passes.
      return 1;
    }

    //-------------------------------------------
    // second pass: do the insert
    //-------------------------------------------
    Date eventDate = (Date) DynamicBeans.getPropertyValue(pInput,getEventDatePropertyName());

    // The event date becomes the start date of the new version, and the lookup date becomes its
    // last update date.
    Date lookupDate = (Date) DynamicBeans.getPropertyValue(pInput,getLookupDatePropertyName());

    Map warehouseProperties = (Map) DynamicBeans.getPropertyValue(pInput,getWarehousePropertiesPropertyName());

    MutableRepository dataWarehouseRepository = getDataWarehouseRepository();

    if (this.isLoggingDebug()) {
      logDebug("Inserting new item with " + dimDwRepositoryItem.getNaturalKey() + " of " + itemId);
    }

    // The item is created with the item descriptor named by the dimension description. It is not
    // stored until addItem below.
    MutableRepositoryItem warehouseItem = dataWarehouseRepository.createItem(dimDwRepositoryItem.getItemName());
    warehouseItem.setPropertyValue(getStartDateProperty(), eventDate);

    warehouseItem.setPropertyValue(getLastUpdateProperty(), lookupDate);

    // A freshly inserted version is always flagged as most recent and not deleted.
    warehouseItem.setPropertyValue(getMostRecentProperty(), Boolean.TRUE);

    warehouseItem.setPropertyValue(getDeletedProperty(), Boolean.FALSE);

    // The natural key property name comes from the dimension description, and its value is the
    // incoming item ID.
    warehouseItem.setPropertyValue(dimDwRepositoryItem.getNaturalKey(), itemId);

    // If the map is null, the new item gets only the fixed properties set above.
    if (null != warehouseProperties) {
      Iterator warehousePropertiesIter = warehouseProperties.entrySet().iterator();

      while (warehousePropertiesIter.hasNext()) {
        Map.Entry warehousePropertiesItem = (Map.Entry) warehousePropertiesIter.next();
        // These entries are applied after the fixed properties. A key that names one of them, such
        // as the deleted property, overwrites the value set above.
        warehouseItem.setPropertyValue((String) warehousePropertiesItem.getKey(),warehousePropertiesItem.getValue());
      }
    }

    // commitNeeded is called only after addItem returns. If the add throws, no commit is requested
    // for this input.
    dataWarehouseRepository.addItem(warehouseItem);
    getDimensionProcessorTools().commitNeeded(pInput);

    return 1;
  }

}
