package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.service.pipeline.PipelineResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * calls lookupProductionItem on dimensionProcessorTools, using
 * item ID property from pInput.
 * 
 * <p>This is essentially the repository lookup part of the insert new item pipeline.</p>
 * 
 * @beaninfo
 * displayname: DW Production Item Lookup
 * description: Looks up an item in the production repository.
 * 
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ProductionItemLookupProcessor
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ProductionItemLookupProcessor.java#2 $$Change: 651448 $";


  //============================================================================
  /*=========================================
   * Instance Variables and properties
   *=========================================*/

  //-------------------------------------
  //
  // Properties
  //
  //-------------------------------------

  /**
   * The return codes of this processor: 1 if production items exist,
   * 2 if they do not.
   */
  public int[] getRetCodes()
  {
    // These codes match what runProcess returns. A new array is built on each call, so a caller
    // changing it has no effect here.
    return new int[] {1, 2};
  }


  //-------------------------------------
  // property: dimensionPropertyManager
  //-------------------------------------

  DimensionPropertyManager mDimensionPropertyManager;

  public DimensionPropertyManager getDimensionPropertyManager()
  {
    return mDimensionPropertyManager;
  }


  public void setDimensionPropertyManager(DimensionPropertyManager pDimensionPropertyManager)
  {
    mDimensionPropertyManager = pDimensionPropertyManager;
  }

  //-------------------------------------
  // property: dimensionProcessorTools
  //-------------------------------------

  DimensionProcessorTools mDimensionProcessorTools;

  public DimensionProcessorTools getDimensionProcessorTools()
  {
    return mDimensionProcessorTools;
  }


  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools)
  {
    mDimensionProcessorTools = pDimensionProcessorTools;
  }

  //-------------------------------------
  // property: itemIdPropertyName
  //-------------------------------------

  String mItemIdPropertyName;
  public String getItemIdPropertyName()
  {
    return mItemIdPropertyName;
  }


  /**
   * <p>
   * The name of the property in the parameters object for
   * the item's unique ID.
   */
  public void setItemIdPropertyName(String pItemIdPropertyName)
  {
    mItemIdPropertyName = pItemIdPropertyName;
  }

  //-------------------------------------
  // property: lookupDatePropertyName
  //-------------------------------------

  String mLookupDatePropertyName;
  public String getLookupDatePropertyName()
  {
    return mLookupDatePropertyName;
  }


  /**
   * <p>
   * The name of the property in the parameters object for
   * the date of the dimension item's production item looked up.
   */
  public void setLookupDatePropertyName(String pLookupDatePropertyName)
  {
    mLookupDatePropertyName = pLookupDatePropertyName;
  }

  //-------------------------------------
  // property: warehouseItemDescriptionPropertyName
  //-------------------------------------

  String mWarehouseItemDescriptionPropertyName;

  public String getWarehouseItemDescriptionPropertyName()
  {
    return mWarehouseItemDescriptionPropertyName;
  }


  /**
   * <p>
   * The name of the property in the parameters object for the
   * DimDWRepositoryItem object describing the item.
   */
  public void setWarehouseItemDescriptionPropertyName(String pWarehouseItemDescriptionPropertyName)
  {
    mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
  }

  //-------------------------------------
  // property: productionPropertiesPropertyName
  //-------------------------------------

  String mProductionPropertiesPropertyName;

  public String getProductionPropertiesPropertyName()
  {
    return mProductionPropertiesPropertyName;
  }


  /**
   * <p>
   * The name of the property in the parameters object for the
   * Map of all production properties and their values.<br /><br />
   *
   * After this processor finds production items, that property will contain a Map instance
   * containing all properties and values for the dimension object.
   */
  public void setProductionPropertiesPropertyName(String pProductionPropertiesPropertyName)
  {
    mProductionPropertiesPropertyName = pProductionPropertiesPropertyName;
  }

  //-------------------------------------
  //
  // Methods
  //
  //-------------------------------------

  //---------------------------------------------------------------------------
  /**
   * <p>
   * Based on a pipeline context parameter containing the item ID for a dimension table,
   * this method calls lookupProductionItem on the
   * {@link DimensionProcessorTools} to obtain the production properties of the item.
   * If any production items are found, it populates the productionPropertiesPropertyName
   * property of the parameter with a map containing all properties of the
   * item and their values, stores the lookup date and returns 1; otherwise it returns 2.
   * </p><p>
   * 
   * On the second pass, if the production properties are already set in the
   * parameter, it returns 1 without doing the lookup again.
   * </p>
   *    
   * @param pInput contains all parameters
 * @return 1 if production items exist, 2 otherwise
   */
  public int runProcess(Object pInput,PipelineResult pResult)
    throws Exception
  {
    //---------------------------------------------------
    // if it's a second pass and we already know if it
    // exists, then return it.
    //---------------------------------------------------
    if (getDimensionProcessorTools().secondPass(pInput))
      try {
        // On the second pass, a non-null properties map left by the first pass means the item was
        // already found, so the lookup is skipped. A missing property or a null value falls
        // through and the lookup runs again.
        Object lookupProperty = DynamicBeans.getPropertyValue(pInput,getProductionPropertiesPropertyName());

        if (lookupProperty != null) {
          if (this.isLoggingDebug())
            logDebug("Returning PRODUCTION_ITEMS_EXIST (1) in second pass from first pass");
          return 1;
}
      }
      catch (PropertyNotFoundException pnfe) {
        // not looked up yet; do the lookup below
      }

    //------------------------------------
    // get input params
    //------------------------------------
    String itemId = (String) DynamicBeans.getPropertyValue(pInput,getItemIdPropertyName());

    // The item description tells lookupProductionItem which production item to read.
    DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem) DynamicBeans.getPropertyValue(pInput,getWarehouseItemDescriptionPropertyName());

    //-------------------------------------------------
    // do the lookup
    //-------------------------------------------------
    DimensionProcessorTools dimensionProcessorTools = getDimensionProcessorTools();

    // The lookup date is taken before the lookup and is stored only if items are found.
    // InsertNewItemProcessor writes the value it reads from its lookupDatePropertyName into the
    // last update property.
    Date lookupDate = new Date();

    // This is a fresh map for each run. lookupProductionItem fills it and returns the number of
    // production objects found.
    Map productionProperties = new HashMap();

    int prodObjectsCount = dimensionProcessorTools.lookupProductionItem(productionProperties,
        itemId, dimDwRepositoryItem);

    //------------------------------------
    // if no item found, return 2
    //------------------------------------
    if (prodObjectsCount == 0) {
      if (this.isLoggingDebug())
        logDebug("Returning PRODUCTION_ITEMS_DO_NOT_EXIST (2)");
      // Neither the properties map nor the lookup date is stored here, so a second pass repeats
      // the lookup.
      return 2;
}
    //-------------------------------------
    // if there is an item, then store the 
    // production properties in the pipeline
    //-------------------------------------
    DynamicBeans.setPropertyValue(pInput,getProductionPropertiesPropertyName(),productionProperties);

    // The lookup date is stored only alongside a successful lookup, after the properties map.
    DynamicBeans.setPropertyValue(pInput,getLookupDatePropertyName(),lookupDate);

    if (this.isLoggingDebug())
      logDebug("Returning PRODUCTION_ITEMS_EXIST (1)");
    // Code 1 means production items exist, and the properties map is now in the input for later
    // processors.
    return 1;
  }
}
