package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.LocalePropertyEditorManager;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.reporting.datawarehouse.process.definition.DimConvProperty;
import atg.reporting.datawarehouse.process.definition.DimDWProperty;
import atg.reporting.datawarehouse.process.definition.DimDWRepository;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.reporting.datawarehouse.process.definition.DimProdProperty;
import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.repository.MutableRepository;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;

import java.beans.PropertyEditor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

//------------------------------------------------------------------------------

/**
 * The ItemConversionProcessor translates item data from the 
 * production system format to the data warehouse system format.
 */

public class ItemConversionProcessor
 extends BasePipelineProcessor 
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ItemConversionProcessor.java#2 $$Change: 651448 $";

  //--------------------------------------------------------------------------
  // property: DimensionProcessorTools
  //--------------------------------------------------------------------------
  DimensionProcessorTools mDimensionProcessorTools;

  /**
   * This is the dimension processor tool set
   * @beaninfo description: Dimension processor tool set
   */
  public DimensionProcessorTools getDimensionProcessorTools() {
    return mDimensionProcessorTools;
  }
  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools) {
    mDimensionProcessorTools = pDimensionProcessorTools;
  }

  //--------------------------------------------------------------------------
  // property: DimensionPropertyManager
  //--------------------------------------------------------------------------
  DimensionPropertyManager mDimensionPropertyManager;

  /**
   * This is the dimension property manager
   * @beaninfo description: Dimension property manager
   */
  public DimensionPropertyManager getDimensionPropertyManager() {
    return mDimensionPropertyManager;
  }
  public void setDimensionPropertyManager(DimensionPropertyManager pDimensionPropertyManager) {
    mDimensionPropertyManager = pDimensionPropertyManager;
  }

  //--------------------------------------------------------------------------
  // property: DataWarehouseRepository
  //--------------------------------------------------------------------------
  MutableRepository mDataWarehouseRepository;

  /**
   * This is the data warehouse repository
   * @beaninfo description: Data warehouse repository
   */
  public MutableRepository getDataWarehouseRepository() {
    return mDataWarehouseRepository;
  }
  public void setDataWarehouseRepository(MutableRepository pDataWarehouseRepository) {
    mDataWarehouseRepository = pDataWarehouseRepository;
  }

  //--------------------------------------------------------------------------
  // property: DimensionRepositoryLookup
  //--------------------------------------------------------------------------
  DimensionRepositoryLookup mDimensionRepositoryLookup;

  /**
   * This is the component that will lookup warehouse repository items in the warehouse
   * @beaninfo description: Warehouse repository item lookup component
   */
  public DimensionRepositoryLookup getDimensionRepositoryLookup() {
    return mDimensionRepositoryLookup;
  }
  public void setDimensionRepositoryLookup(DimensionRepositoryLookup pDimensionRepositoryLookup) {
    mDimensionRepositoryLookup = pDimensionRepositoryLookup;
  }

  //--------------------------------------------------------------------------
  // property: ItemIdPropertyName
  //--------------------------------------------------------------------------
  String mItemIdPropertyName;

  /**
   * This is the name of the property containing the item id
   * @beaninfo description: Name of the property containing the item id
   */
  public String getItemIdPropertyName() {
    return mItemIdPropertyName;
  }
  public void setItemIdPropertyName(String pItemIdPropertyName) {
    mItemIdPropertyName = pItemIdPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: ItemsBeingProcessedPropertyName
  //--------------------------------------------------------------------------
  String mItemsBeingProcessedPropertyName;

  /**
   * This is the name of the property containing the items being processed
   * @beaninfo description: Name of the property containing the items being processed
   */
  public String getItemsBeingProcessedPropertyName() {
    return mItemsBeingProcessedPropertyName;
  }
  public void setItemsBeingProcessedPropertyName(String pItemsBeingProcessedPropertyName) {
    mItemsBeingProcessedPropertyName = pItemsBeingProcessedPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: WarehouseItemDescriptionPropertyName
  //--------------------------------------------------------------------------
  String mWarehouseItemDescriptionPropertyName;

  /**
   * This is the name of the property containing the data warehouse item description
   * @beaninfo description: Name of the property containing the data warehouse item description
   */
  public String getWarehouseItemDescriptionPropertyName() {
    return mWarehouseItemDescriptionPropertyName;
  }
  public void setWarehouseItemDescriptionPropertyName(String pWarehouseItemDescriptionPropertyName) {
    mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: PipelineChainIdPropertyName
  //--------------------------------------------------------------------------
  String mPipelineChainIdPropertyName;

  /**
   * This is the name of the property containing the pipeline chain id
   * @beaninfo description: Name of the property containing the pipeline chain id
   */
  public String getPipelineChainIdPropertyName() {
    return mPipelineChainIdPropertyName;
  }
  public void setPipelineChainIdPropertyName(String pPipelineChainIdPropertyName) {
    mPipelineChainIdPropertyName = pPipelineChainIdPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: PipelineManagerPropertyName
  //--------------------------------------------------------------------------
  String mPipelineManagerPropertyName;

  /**
   * This is the name of the property containing a reference to
   * the pipeline manager component
   * @beaninfo description: Name of the property containing a reference to the pipeline manager
   */
  public String getPipelineManagerPropertyName() {
    return mPipelineManagerPropertyName;
  }
  public void setPipelineManagerPropertyName(String pPipelineManagerPropertyName) {
    mPipelineManagerPropertyName = pPipelineManagerPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: ProductionPropertiesPropertyName
  //--------------------------------------------------------------------------
  String mProductionPropertiesPropertyName;

  /**
   * This is the name of the property where the production properties are located
   * @beaninfo description: Name of the property containing the production properties
   */
  public String getProductionPropertiesPropertyName() {
    return mProductionPropertiesPropertyName;
  }
  public void setProductionPropertiesPropertyName(String pProductionPropertiesPropertyName) {
    mProductionPropertiesPropertyName = pProductionPropertiesPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: ProductionPropertiesCachePropertyName
  //--------------------------------------------------------------------------
  String mProductionPropertiesCachePropertyName;

  /**
   * This is the name of the property where a map of cached, looked 
   * up pipeline parameters is stored
   * @beaninfo description: Name of the property containing a map 
   * of cached, looked up pipeline parameters
   */
  public String getProductionPropertiesCachePropertyName() {
    return mProductionPropertiesCachePropertyName;
  }
  public void setProductionPropertiesCachePropertyName(String pProductionPropertiesCachePropertyName) {
    mProductionPropertiesCachePropertyName = pProductionPropertiesCachePropertyName;
  }

  //--------------------------------------------------------------------------
  // property: RepositoryPropertyName
  //--------------------------------------------------------------------------
  String mRepositoryPropertyName;

  /**
   * This is the name of the property where the production repository name is located
   * @beaninfo description: Name of the property containing the production repository name
   */
  public String getRepositoryPropertyName() {
    return mRepositoryPropertyName;
  }
  public void setRepositoryPropertyName(String pRepositoryPropertyName) {
    mRepositoryPropertyName = pRepositoryPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: WarehousePropertiesPropertyName
  //--------------------------------------------------------------------------
  String mWarehousePropertiesPropertyName;

  /**
   * This is the name of the property where the converted, data warehouse properties will be put
   * @beaninfo description: Name of the property where the converted, data warehouse properties will be put
   */
  public String getWarehousePropertiesPropertyName() {
    return mWarehousePropertiesPropertyName;
  }
  public void setWarehousePropertiesPropertyName(String pWarehousePropertiesPropertyName) {
    mWarehousePropertiesPropertyName = pWarehousePropertiesPropertyName;
  }

  //--------------------------------------------------------------------------
  // property: WarehousePropertiesCompletePropertyName
  //--------------------------------------------------------------------------
  String mWarehousePropertiesCompletePropertyName = "warehousePropertiesComplete";

  /**
   * This is the name of the property where a boolean indicating whether 
   * production properties were converted or not will be put
   * @beaninfo description: Name of the property where a boolean 
   * indicating whether production properties were converted or not will be put
   */
  public String getWarehousePropertiesCompletePropertyName() {
    return mWarehousePropertiesCompletePropertyName;
  }
  public void setWarehousePropertiesCompletePropertyName(String pWarehousePropertiesCompletePropertyName) {
    mWarehousePropertiesCompletePropertyName = pWarehousePropertiesCompletePropertyName;
  }

  /**
   * This class is used to hold various pieces of data related 
   * to the production property and its conversion.
   */
  private class ProductionPropertyData {
    public static final String CLASS_VERSION =
      "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ItemConversionProcessor.java#2 $$Change: 651448 $";

    /**
     * All fields are set once through the public constructor and then only read.
     */
    private Date mLookupDate;
    private Object mProductionProperties;
    private Object mWarehouseProperties;
    /**
     * A Boolean, so it can be passed directly as the child pipeline's completion flag.
     */
    private Boolean mConversionComplete;

    public Date getLookupDate () {
      return mLookupDate;
    }

    public Object getProductionProperties () {
      return mProductionProperties;
    }

    public Boolean getConversionComplete () {
      return mConversionComplete;
    }

    public Object getWarehouseProperties() {
      return mWarehouseProperties;
    }

    private ProductionPropertyData () { }

    public ProductionPropertyData (Date pLookupDate, Object pProductionProperties,
                                   Boolean pConversionComplete,
                                   Object pWarehouseProperties) {
      mLookupDate = pLookupDate;
      mProductionProperties = pProductionProperties;
      mConversionComplete = pConversionComplete;
      mWarehouseProperties = pWarehouseProperties;
    }
  }

  //--------------------------------------------------------------------------
  /**
   * Convert the production properties of an item into data warehouse properties.
   *
   * The parameter is expected to implement a bean with the following:
   * 1. WarehouseItemDescription property
   * 2. ProductionProperties property     
   * 3. RepositoryName property           
   * 4. ItemId property                   
   * 5. itemsBeingProcessed property get and set
   *      This is a map with a unique key for each item being processed, so that
   *      the same item is not converted more than once.
   *
   * The routine uses the WarehouseItemDescription property to find all the data warehouse
   * properties that are part of the data warehouse item.
   * 
   * If a data warehouse property has no conversion component, it must have exactly one
   * production property, and that value is put into the data warehouse property.
   *
   * Otherwise the conversion component is used to compute the value from a context built
   * out of the DimProdProperties and DimConvProperties. If these have a conversion context
   * name, their values are put into a Map under that name, and that Map is the context;
   * if none has a name, the pipeline parameter itself is the context.
   *
   * Converted values that are repository items are replaced by the matching warehouse items.
   * 
   * On return, the WarehouseProperties property of the parameter holds the data 
   * warehouse properties.
   * @param pParam input parameter - should imply DimWarehouseRepositoryItem and 
   * ProductionProperties properties                            
   * @param pResult output parameter                              
   * @return ITEM_CONVERTED (1)
   * @exception Exception if an error occurs.
   */
  @Override
  public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception {  
    // Get our inputs from the passed in object using the appropriate
    // property names we were configured with.
    DimDWRepositoryItem dimDwRepositoryItem = 
      (DimDWRepositoryItem)DynamicBeans.getPropertyValue
        (pParam, getWarehouseItemDescriptionPropertyName());

    // Production properties can be any bean or Map that DynamicBeans can read.
    Object productionProperties = 
      DynamicBeans.getPropertyValue(pParam, getProductionPropertiesPropertyName());
    String repositoryName =
      (String)DynamicBeans.getPropertyValue(pParam, getRepositoryPropertyName());
    // The item id must be a String. It combines with the warehouse item name to form the key for
    // loop detection.
    String itemId = (String)DynamicBeans.getPropertyValue(pParam, getItemIdPropertyName());

    // The map holds only keys; values are always null. Its size is what drives the completion
    // flag.
    Map itemsBeingProcessed = null;
    // Get the map of items being processed. If we are the first pass in this 
    // chain, then we have not yet put anything in the map, so we need to do that.
    // Otherwise, we should have the map, so get it.
    boolean firstPass = getDimensionProcessorTools().firstPass(pParam);
    // The first pass map is local to this call and is not stored on the parameter here.
    if (firstPass) {
      itemsBeingProcessed = new HashMap();
    } else {
      // If we are not the first pass through this processor, we may have done 
      // the conversion already. If all the warehouse properties were created 
      // then, skip all of this and return with an ITEM_CONVERTED.
      Boolean conversionComplete = (Boolean)
        DynamicBeans.getPropertyValue(pParam,
                                      getWarehousePropertiesCompletePropertyName());
      // A second pass after a complete first pass returns at once. The warehouse properties set by
      // the first pass stay on the parameter untouched.
      if (conversionComplete != null && conversionComplete) {
        if (isLoggingDebug()) {
          logDebug("Returning ITEM_CONVERTED (1) in second pass from first pass");
        }
        // The value 1 is ITEM_CONVERTED.
        return 1;
      }
      itemsBeingProcessed = (Map)DynamicBeans.getPropertyValue
        (pParam, getItemsBeingProcessedPropertyName());
      // If we get a null here, the something is amiss, but recover if we can.
      if (itemsBeingProcessed == null) {
        // The recovered map is stored on the parameter so that nested calls and later steps see
        // the same instance.
        itemsBeingProcessed = new HashMap();
        DynamicBeans.setPropertyValue(pParam, getItemsBeingProcessedPropertyName(), 
                                      itemsBeingProcessed);
      }
    }
    // Put our item in the items being processed. The same repository id may be used
    // by different item types and repositories, so build a key unique to this item.
    itemsBeingProcessed.put(getDimensionProcessorTools().createUniqueKey(dimDwRepositoryItem.
                                                                         getItemName(), 
                                                                         itemId), null);

    // Call routine to do the conversion
    Map warehouseProperties = itemConversion(pParam, dimDwRepositoryItem, productionProperties,
                                             repositoryName, itemsBeingProcessed);

    // Put warehouse properties in input parameter
    DynamicBeans.setPropertyValue(pParam,
                                  getWarehousePropertiesPropertyName(),
                                  warehouseProperties);

    // The completion flag is only computed on the first pass, from the map that starts with this
    // item alone. A size of 1 means no referenced item was converted. A size of 3 means two were,
    // and the second pass must convert again to pick up the created warehouse items.
    if (firstPass) {
      // If we only have one item in the list of items being processed, then it 
      // is our item that we put in at the beginning of this routine, and the 
      // conversion is complete. If more than one item is there, then referenced 
      // items were processed too, and the next pass will need to convert again.
      Boolean conversionComplete = 
        itemsBeingProcessed.size() == 1 ? new Boolean(true) : new Boolean(false);
      if (isLoggingDebug()) {
        logDebug("Setting " + getWarehousePropertiesCompletePropertyName() +
                 " to " + conversionComplete);
      }
      // Only the first pass writes the flag; the second pass leaves it as it was.
      DynamicBeans.setPropertyValue(pParam,
                                    getWarehousePropertiesCompletePropertyName(),
                                    conversionComplete);
    }

    if(isLoggingDebug()) {
      logDebug("Returning ITEM_CONVERTED (1)");
    }
    // Every path that does not throw returns ITEM_CONVERTED.
    return 1;
  }


  /**
   * Create an object to be used as the context for dimension converters.
   */
  private Object createContextObject(List pDimProdProperies, List pDimConvProperties, 
                                     Object productionProperties, Object pParam) 
    throws ProcessorException, Exception {
    // The flags are shared by both loops below. Production and conversion properties must
    // therefore agree as one group: either every one has a context name or none has. For example,
    // two named production properties and one unnamed conversion property throw.
    boolean useConversionContext = false;
    // The first property seen, production or conversion, decides the mode for all the others.
    boolean unknownContext = true;
    // By default, the conversion context is the input object.
    Object conversionContext = pParam;

    if ((pDimProdProperies != null) && (pDimProdProperies.size() > 0)){
      Iterator dimProdPropertiesIter = pDimProdProperies.iterator();
      while (dimProdPropertiesIter.hasNext()) {
        DimProdProperty dimProdProperty = (DimProdProperty)dimProdPropertiesIter.next();
        String conversionContextName = dimProdProperty.getConversionContextName();

        // Check to see that all are specified the same way. Either all must have a 
        // context name or none may.
        if (unknownContext) {
          unknownContext = false;
          if (conversionContextName == null) {
            useConversionContext = false;
          } else {
            useConversionContext = true;
            // The Map replaces pParam as the context only once a named property is seen. If both
            // lists are empty or null, pParam is returned.
            conversionContext = new HashMap();
          }
        } else {
          if ((useConversionContext && (conversionContextName == null)) ||
              (!useConversionContext && (conversionContextName != null))) {
            throw new ProcessorException("Mismatch found creating the converter context - " +
                                         "all properties must contain a conversion context name " + 
                                         "or none may.");
          }
        }

        // In unnamed mode nothing is added, and conversion property values are not converted at
        // all; the converter reads from pParam.
        if (conversionContextName != null) {
          // Get the value of the production property from the source of conversion information,
          // and put it into the conversion context using the conversion context name as the key.
          Object productionProperty =
            DynamicBeans.getSubPropertyValue(productionProperties,
                                             dimProdProperty.getPropertyName());

          ((Map)conversionContext).put(conversionContextName, productionProperty);

          if (isLoggingDebug()) {
            logDebug("Added conversion context item named '" + conversionContextName + 
                     "' from property '" + dimProdProperty.getPropertyName() +
                     "' with value of '" + productionProperty + "'");
          }
        }
      }
    }
    
    if ((pDimConvProperties != null) && (pDimConvProperties.size() > 0)) {
      Iterator dimConvPropertiesIter = pDimConvProperties.iterator();
      while (dimConvPropertiesIter.hasNext()) {
        DimConvProperty dimConvProperty = (DimConvProperty)dimConvPropertiesIter.next();
        String conversionContextName = dimConvProperty.getConversionContextName();

        // Check to see that all are specified the same way. Either all must have a 
        // context name or none may.
        if (unknownContext) {
          unknownContext = false;
          if (conversionContextName == null) {
            useConversionContext = false;
          } else {
            useConversionContext = true;
            conversionContext = new HashMap();
          }
        } else {
          if ((useConversionContext && (conversionContextName == null)) ||
              (!useConversionContext && (conversionContextName != null))) {
            throw new ProcessorException("Mismatch found creating the converter context - " +
                                         "all properties must contain a conversion context name " + 
                                         "or none may.");
          }
        }

        if (conversionContextName != null) {
          // Convert the configured string value of the converter property to its type,
          // and put it into the conversion context using the conversion context name as the key.
          Object value = null;
          String strValue = dimConvProperty.getPropertyValue();
          // When the property type is null or its class cannot be loaded, the value stays a
          // String. A load failure is only logged.
          Class type = String.class;
          if (dimConvProperty.getPropertyType() != null) {
            try {
              type = Class.forName(dimConvProperty.getPropertyType());
            }
            catch(ClassNotFoundException cnf) {
              if (isLoggingError()) {
                logError(cnf);
              }
            }
            catch(LinkageError le) {
              if (isLoggingError()) {
                logError(le);
              }
            }
          }
          // For example, the value "5" with type java.lang.Integer becomes Integer 5 under the
          // conversion context name.
          value = convertPropertyValueString(strValue, type);

          ((Map)conversionContext).put(conversionContextName, value);

          if (isLoggingDebug()) {
            logDebug("Added conversion context item named '" + conversionContextName + 
                     "' with value of '" + value + "'");
          }
        }
      }
    }

    return conversionContext;
  }

  /**
   * Convert a string property using the specified type.
   */
  Object convertPropertyValueString(String pValueStr, Class pPropertyType) {
    // Array values are given as comma separated elements.
    if (pPropertyType.isArray())
    {
      Class componentType = pPropertyType.getComponentType();
      // Array values are split on commas. For example, "a,b" with String[] gives {"a", "b"}, and
      // each element is converted to the component type. A null split result returns null.
      String [] values = StringUtils.splitStringAtString(pValueStr,",");
      Object arrayObj = null;

      if (values != null){
        int len = values.length;
        // Array.set also fills arrays of primitives, such as int[].
        arrayObj = Array.newInstance(componentType, len);
        for (int i=0;i < len; i++){
          Array.set(arrayObj, i, convertPropertyValueString(values[i], componentType));
        }
      }
      return arrayObj;
    }
 
    // The editor is chosen by type. setAsText can throw IllegalArgumentException for text it
    // cannot parse, and that propagates.
    PropertyEditor editor = LocalePropertyEditorManager.getPropertyEditor(pPropertyType);

    editor.setAsText(pValueStr);
    return editor.getValue();
  }
  
  /**
   * Looks up the warehouse item referenced by a production repository item, converting
   * the production item and generating the warehouse item as needed.
   */
  private Object getRepositoryReference(Object pParam,
                                        RepositoryItem pConvertedRepItem,
                                        String pRepositoryName,
                                        Map pItemsBeingProcessed) throws Exception {

    // Get a repository pointer into the repository item, so we can get the name of the repository.
    Repository convertedRepItemRep = pConvertedRepItem.getRepository();

    // Start out with an unknown name, and fill it in.
    String convertedRepItemRepName = null;
      
    // For components we can use the component name.
    // Otherwise we use the repository name passed in.
    if (convertedRepItemRep instanceof GenericService) {
      // A repository that is a Nucleus component is named by its absolute path. Otherwise the
      // repository name of the item being converted is used.
      convertedRepItemRepName = ((GenericService)convertedRepItemRep).getAbsoluteName();
    } else {
      convertedRepItemRepName = pRepositoryName;
    }

    if (isLoggingDebug()) {
      logDebug("Got a RepositoryItem after conversion named '" +
               pConvertedRepItem.getItemDescriptor().getItemDescriptorName() +
               "' with repository named '" + convertedRepItemRepName + "' - need to look it up");
    }

    // Fetch the data warehouse repository definition using the repository item type as 
    // the natural key.
    String warehouseRepositoryName =
      ((GenericService)getDataWarehouseRepository()).getAbsoluteName();
    // The warehouse repository must be a GenericService for the name cast above. The definition is
    // keyed by warehouse repository, production repository and item descriptor name.
    DimDWRepositoryItem dimDwRepositoryItemRef =
      getDimensionPropertyManager().queryDWRepositoryItem
      (warehouseRepositoryName,
       convertedRepItemRepName, 
       pConvertedRepItem.getItemDescriptor().getItemDescriptorName());
    // No definition for the referenced type is an error, not a null result.
    if (dimDwRepositoryItemRef == null) {
      throw new ProcessorException("Failed to get a reference item definition for " +
                                   "warehouse repository '" +
                                   warehouseRepositoryName +
                                   "', repository '" +
                                   convertedRepItemRepName +
                                   "', and item type '" +
                                   pConvertedRepItem.getItemDescriptor().getItemDescriptorName());
    }

    // Use the repository id as the natural key to look up the warehouse item.
    String itemId = pConvertedRepItem.getRepositoryId();
    // The production repository id is the natural key value in the warehouse lookup.
    RepositoryItem referencedItem =
      getDimensionRepositoryLookup().lookupCurrentItem
      (dimDwRepositoryItemRef.getItemName(),
       dimDwRepositoryItemRef.getNaturalKey(),
       itemId);

    // If we get a null here, then there was no item that matches the specified dimension,
    // and we need to create one.
    if (referencedItem == null) {
      if (isLoggingDebug()) {
        logDebug("Did not find a warehouseItem for type '" +
                 dimDwRepositoryItemRef.getItemName() +
                 "' and natural id '" + 
                 itemId + "'");
      }
      // In the first pass, we look up and convert the production item directly and cache the
      // result. In the second pass, we call the pipeline chain to create the warehouse item,
      // using the cached data if present.
      if (getDimensionProcessorTools().firstPass(pParam)) {
        // The first pass never creates the warehouse item. It converts the production item and
        // caches the result, then returns null because referencedItem is still null. The property
        // therefore gets null, or the unspecified item if that is configured.
        DimensionProcessorTools dimensionProcessorTools = getDimensionProcessorTools();
        Map productionProperties = new HashMap();
        Date lookupDate = new Date();
        // When no production item is found (count 0), nothing is cached or locked, and null is
        // returned.
        int prodObjectsCount =
          dimensionProcessorTools.lookupProductionItem
          (productionProperties, itemId, dimDwRepositoryItemRef);

        // If we found a production item to base our work upon.
        if (prodObjectsCount > 0) {
          // Get the unique key for this object.
          String newUniqueKey =
            dimensionProcessorTools.createUniqueKey(dimDwRepositoryItemRef.getItemName(), 
                                                    itemId);

          // Look in the map of objects being processed, in case we are in a reference loop here.
          // If yes, complain and get out.
          if (pItemsBeingProcessed.containsKey(newUniqueKey)) {
            // A key already present means this item is already being converted further up the
            // recursion. Returning null breaks the loop, and the property then falls back to the
            // unspecified item when that is allowed.
            if (isLoggingWarning()) {
              logWarning("Reference to production item for warehouseItem type '" +
                         dimDwRepositoryItemRef.getItemName() +
                         "' with natural id '" +
                         itemId + "'" +
                         " causes a reference loop.");
            }
            // The loop check runs before the key is added, so the item that starts the loop is
            // converted only once.
            return null;
          }

          // Put this unique key in the map of items being processed.
          pItemsBeingProcessed.put(newUniqueKey, null);

          // Get a lock on this warehouse item before converting it.
          getDimensionProcessorTools().requireLock
            (pParam, dimDwRepositoryItemRef.getItemName(), itemId);

          if (isLoggingDebug()) {
            logDebug("Recursively calling itemConversion for " + newUniqueKey);
          }
          // The size is taken before the recursive conversion. If it is the same afterwards, the
          // referenced item pulled in no further references, and its cached conversion is marked
          // complete. For example, a size of 2 before and 4 after means two more items were
          // reached, so the flag is FALSE.
          int numberItemsBeingProcessed = pItemsBeingProcessed.size();
          // We have the production information, now we need to convert it, recurring thru 
          // this call.
          Map warehouseProperties =
            itemConversion(pParam, dimDwRepositoryItemRef,
                           productionProperties, convertedRepItemRepName,
                           pItemsBeingProcessed);
          if ( isLoggingDebug() ) {
            logDebug("Recursive itemConversion call complete for " + newUniqueKey);
          }

          // Cache the production properties, so that the second pass can create the
          // warehouseItem without looking everything up again. The conversion is complete
          // if no further items were processed during it.
          cacheProductionProperties(pParam,
                                    newUniqueKey, 
                                    new ProductionPropertyData(lookupDate,
                                                               productionProperties,
                                                               numberItemsBeingProcessed ==
                                                               pItemsBeingProcessed.size() ?
                                                               Boolean.TRUE :
                                                               Boolean.FALSE,
                                                               warehouseProperties));
        }
      } else if (getDimensionProcessorTools().secondPass(pParam)) {
        // In the second pass the warehouse item is still missing, so we call the pipeline 
        // chain to create the object needed by this pipeline chain so we can continue working.
        String newUniqueKey =
          getDimensionProcessorTools().createUniqueKey(dimDwRepositoryItemRef.getItemName(), itemId);
          
        // If we are already here, there is a reference loop we have get out of.
        if (pItemsBeingProcessed.containsKey(newUniqueKey)) {
          if (isLoggingWarning()) {
            logWarning("Reference to production item for warehouseItem type '" +
                       dimDwRepositoryItemRef.getItemName() +
                       "' with natural id '" +
                       itemId + "'" +
                       " causes a reference loop.");
          }
          // As on the first pass, a key already present means a reference loop, and null is
          // returned.
          return null;
        }
          
        // Put the uniquekey of the item being processed in the map. Then get the production 
        // properties, lookup date, lookup boolean and warehouse properties from the cache.
        pItemsBeingProcessed.put(newUniqueKey, null);
        Object productionProperties = null;
        Date lookupDate = null;
        Object warehouseProperties = null;
        // With no cache entry, the child chain gets null production and warehouse properties, a
        // null lookup date and FALSE, so it has to do the lookup itself.
        Boolean conversionComplete = Boolean.FALSE;
        ProductionPropertyData prodPropertyData = findCachedProductionProperties(pParam,
                                                                                 newUniqueKey);
        // If found, get all the above properties.
        if (prodPropertyData != null) {
          productionProperties = prodPropertyData.getProductionProperties();
          lookupDate = prodPropertyData.getLookupDate();
          warehouseProperties = prodPropertyData.getWarehouseProperties();
          conversionComplete = prodPropertyData.getConversionComplete();
        }

        // The child parameter uses the referenced item's own repository name and descriptor name,
        // not those of the item being converted.
        Object newPipelineParam =
          getDimensionProcessorTools().createInsertItemPipelineParam
          (pParam, convertedRepItemRepName,
           pConvertedRepItem.getItemDescriptor().getItemDescriptorName(), itemId,
           productionProperties, lookupDate, warehouseProperties, conversionComplete);

        // Recur into the pipeline chain for the referenced object, then mark that a
        // commit is needed.
        String pipelineChainId =
          (String)DynamicBeans.getPropertyValue(pParam, getPipelineChainIdPropertyName());
        // The chain id and manager come from this parameter, so the child runs in the same
        // pipeline setup.
        PipelineManager pipelineMgr =
          (PipelineManager)DynamicBeans.getPropertyValue(pParam, getPipelineManagerPropertyName());
        try {
          if (isLoggingDebug()) {
            logDebug("Recursively calling pipeline chain for " + newUniqueKey);
          }
          // The same chain id runs again for the referenced item, so this processor is re-entered
          // with the new parameter.
          pipelineMgr.runProcess(pipelineChainId, newPipelineParam);
          // A commit is only flagged after the child chain returns normally.
          getDimensionProcessorTools().commitNeeded(pParam);
          if (isLoggingDebug()) {
            logDebug("Recursive pipeline chain call complete for " + newUniqueKey);
          }
        } catch (RunProcessException rpe) {
          // Only RunProcessException is wrapped with the item context; any other exception from
          // the chain propagates unchanged.
          throw new ProcessorException("Calling pipeline chain '" +
                                       pipelineChainId +
                                       "' to create an object for the missing referenced item type '" +
                                       dimDwRepositoryItemRef.getItemName() +
                                       "' and natural id '" + 
                                       itemId + "'" +
                                       " failed", rpe);
        }
        // Get our newly created warehouseItem.
        referencedItem = 
          getDimensionRepositoryLookup().lookupCurrentItem
          (dimDwRepositoryItemRef.getItemName(),
           dimDwRepositoryItemRef.getNaturalKey(),
           itemId);
        // Just in case...
        if (null == referencedItem) {
          // The child chain must leave a current warehouse item for the natural key, or this
          // conversion fails.
          throw new ProcessorException("Still could not get object " +
                                       "after calling pipeline chain '" +
                                       pipelineChainId +
                                       "' to create object for the missing referenced item type '" +
                                       dimDwRepositoryItemRef.getItemName() +
                                       "' and natural id '" + 
                                       itemId + "'");
        }
      }
    } else {
      if (isLoggingDebug()) {
        logDebug("Found a warehouseItem for type '" +
                 dimDwRepositoryItemRef.getItemName() +
                 "' and natural id '" + 
                 itemId + "'");
      }
    }
    return referencedItem;
  }

  //--------------------------------------------------------------------------
  /**
   * Perform the actual work involved in converting one production item to the 
   * data warehouse format.
   *
   * @param pParam -- pipeline parameter
   * @param pDimDwRepositoryItem -- The dimension definition for the warehouse item 
   * being built
   * @param pProductionProperties -- the production properties we start with for this object 
   * @param pRepositoryName -- the repository of the item to be created
   * @param pItemsBeingProcessed -- map of items being processed. key is item type - 
   * id for our repository, and there is never a value.
   * @return The data warehouse properties, as a map.
   * @exception Exception on any failure.
   */
  private Map itemConversion (Object pParam, DimDWRepositoryItem pDimDwRepositoryItem, 
                              Object pProductionProperties, String pRepositoryName, 
                              Map pItemsBeingProcessed)
    throws Exception {
    // A fresh map is made for each item, so a nested conversion never shares its result with the
    // caller.
    Map warehouseProperties = new HashMap();
    MutableRepository dwRepository = getDataWarehouseRepository();
      
    // Get the list of DW properties for this repository item 
    // definition. These are the properties for the warehouse item to be constructed.
    List dimDwProperties =  pDimDwRepositoryItem.getDimDWProperties();
    // The definition's property list must be non-null. An empty list produces an empty map.
    Iterator dimDwPropertiesIter = dimDwProperties.iterator();

    // Loop thru each of those properties, so we can do the conversion necessary to 
    // obtain each property. Some properties
    // may be straight conversions from production properties to warehouse 
    // properties. Some may be conversions using DimensionConverters, based on production and 
    // conversion properties. Some may involve foreign key relations, referencing warehouse items.
    while (dimDwPropertiesIter.hasNext()) {
      DimDWProperty dimDwProperty = (DimDWProperty)dimDwPropertiesIter.next();

      String conversionComponent = dimDwProperty.getConversionComponent();
      String propertyName = dimDwProperty.getPropertyName();
      List dimProdProperies = dimDwProperty.getDimProdProperties();
      List dimConvProperties = dimDwProperty.getDimConvProperties();
      // The value starts as null, so a path that sets nothing falls through to the unspecified
      // item check.
      Object convertedValue = null;
        
      // If the conversion component is not specified, then the one production 
      // property maps directly to the warehouse property.
      if (conversionComponent == null) {
        // A property without a converter must name exactly one production property. Zero or more
        // than one is a configuration error.
        if (dimProdProperies.size() == 0) {
          throw new ProcessorException("Warehouse property '" +
                                       propertyName +
                                       "' has no conversion component and no production properties.");
        }
        if (dimProdProperies.size() > 1) {
          throw new ProcessorException("Warehouse property '" +
                                       propertyName +
                                       "' has no conversion component and more than 1 " +
                                       "production property.");
        }
        // Get the value of the single production property and use it.
        DimProdProperty dimProdProperty = (DimProdProperty)dimProdProperies.get(0);
        // The value is copied unchanged. A RepositoryItem, List or Set result is still resolved to
        // warehouse items below.
        convertedValue = DynamicBeans.getSubPropertyValue(pProductionProperties, 
                                                          dimProdProperty.getPropertyName());
        if (isLoggingDebug()) {
          logDebug("Straight conversion for dw " + "property " + propertyName + " from " +
                   dimProdProperty.getPropertyName() +
                   " with value of '" + convertedValue + "'");
        }
      } else {
        // Get the dimension converter by path name, build its context from the production
        // and conversion properties, and use it to compute the warehouse property.
        DimensionConverter dimConverter =
          getDimensionPropertyManager().queryDimensionConverter(conversionComponent);
        // An unknown converter path stops the whole conversion.
        if (dimConverter == null) {
          throw new ProcessorException("Could not find dimension coverter matching path: " +
                                       conversionComponent);
        }

        // The context is built separately for each warehouse property, so a Map context is never
        // shared between converters.
        Object conversionContext = 
          createContextObject(dimProdProperies, dimConvProperties, pProductionProperties, pParam);

        convertedValue = dimConverter.convert(conversionContext);

        if (isLoggingDebug()) {
          logDebug("Converter component for dw property " + propertyName + 
                   " using converter '" + conversionComponent + "' which returned value " +
                   "of '" + convertedValue + "'");
        }
      }

      // Now that we have the converted value for the property, we need to perform special 
      // handling if it refers to other items, which is specified as the result having
      // RepositoryItems, or collections of RepositoryItems.

      // If the result was a single RepositoryItem, we need to handle getting the 
      // warehouse item this item represents.
      if (convertedValue instanceof RepositoryItem) {
        // A single referenced item is resolved to its warehouse item, or to null when it cannot be
        // resolved yet.
        convertedValue = getMatchingDimensionItem(pParam,
                                                  (RepositoryItem)convertedValue, 
                                                  pRepositoryName, 
                                                  pItemsBeingProcessed);          
      } else if (convertedValue instanceof List) {
        // The converter's list is copied before members are replaced, so the list it returned is
        // never modified. Replacing through the iterator keeps each element at its position; a
        // member that resolves to null, for example from a reference loop, is stored as null in
        // its slot.
        convertedValue = new ArrayList((List) convertedValue);
        ListIterator iterator = ((List) convertedValue).listIterator();

        while (iterator.hasNext()) {
          Object member = iterator.next();
          if (member instanceof RepositoryItem) {
            Object dimensionItem = getMatchingDimensionItem(pParam,
                                                            (RepositoryItem)member, 
                                                            pRepositoryName, 
                                                            pItemsBeingProcessed);          
            // Items that already belong to a warehouse repository come back as the same instance,
            // and the identity test skips the write for them.
            if (dimensionItem != member) {
              iterator.set(dimensionItem);
            }
          }
        }
      } else if (convertedValue instanceof Set) {
        // A set cannot be updated in place, so matched members are removed through the iterator
        // and their replacements are collected and added only after the loop. Adding during the
        // iteration would make the iterator throw. If two production items map to the same
        // warehouse item, the copy ends up with one element fewer.
        convertedValue = new HashSet((Set) convertedValue);
        Iterator iterator = ((Set) convertedValue).iterator();
        HashSet replacements = new HashSet();

        while (iterator.hasNext()) {
          Object member = iterator.next();
          if (member instanceof RepositoryItem) {
            Object dimensionItem = getMatchingDimensionItem(pParam,
                                                            (RepositoryItem)member, 
                                                            pRepositoryName, 
                                                            pItemsBeingProcessed);          
            if (dimensionItem != member) {
              iterator.remove();
              replacements.add(dimensionItem);
            }
          }
        }
        // Adding only when something was replaced avoids an empty addAll call.
        if (!replacements.isEmpty()) {
          ((Set) convertedValue).addAll(replacements);
        }
      }

      // If convertedValue is null and the property references another warehouse item
      // that allows it, use the unspecified item instead.
      if (convertedValue == null) {
        // Get the component descriptor of the warehouse item so we can tell if this 
        // property should be used with an unspecified item or not.
        RepositoryItemDescriptor dwRepositoryItemDesc = 
          dwRepository.getItemDescriptor(pDimDwRepositoryItem.getItemName());

        // The descriptor is only consulted for null values. A property name missing from the
        // warehouse item type is an error here.
        RepositoryPropertyDescriptor dwRepositoryPropertyDesc =
          (RepositoryPropertyDescriptor)dwRepositoryItemDesc.getPropertyDescriptor(propertyName);

        if (dwRepositoryPropertyDesc == null) {
          // The repository name in the message assumes the warehouse repository is a
          // GenericService.
          throw new ProcessorException("No such property " +
                                       propertyName +
                                       " for " +
                                       pDimDwRepositoryItem.getItemName() +
                                       " item descriptor at " +
                                       ((GenericService)getDataWarehouseRepository()).
                                       getAbsoluteName() +
                                       " repository");
        }
        // This is non-null only for properties that reference another item, so null scalar values
        // stay null.
        RepositoryItemDescriptor dwRepositoryPropertyItemDesc =
          dwRepositoryPropertyDesc.getPropertyItemDescriptor();

        // If it an item of some type, and we can use a null, we do so.
        if ((dwRepositoryPropertyItemDesc != null) && 
            dimDwProperty.isNullAsUnspecifiedItem()) {
          if (isLoggingDebug()) {
            logDebug("Did get a referenced rep item for property named '" +
                     propertyName +
                     "' with the name of '" + 
                     dwRepositoryPropertyItemDesc.getItemDescriptorName() +
                     "' via getComponentItemDesciptor" +
                     " and a yes to null as unspeced item");
          }

          // Fetch the data warehouse repository definition using the repository item type as 
          // the natural key.
          String warehouseRepositoryName =
            ((GenericService)getDataWarehouseRepository()).getAbsoluteName();
          // The two-argument query looks up the definition by warehouse repository and item type
          // alone.
          DimDWRepositoryItem dimDwRepositoryItemRef =
            getDimensionPropertyManager().queryDWRepositoryItem
            (warehouseRepositoryName,
             dwRepositoryPropertyItemDesc.getItemDescriptorName());
          // A null definition for the referenced type is an error here as well.
          if (dimDwRepositoryItemRef == null) {
            throw new ProcessorException("Failed to get a definition for " +
                                         "warehouse repository '" +
                                         warehouseRepositoryName +
                                         "', item type '" +
                                         dwRepositoryPropertyItemDesc.getItemDescriptorName());
          }
          // The unspecified id is taken from the referenced type's definition, so every null
          // reference of that type points at the same item.
          convertedValue =
            getDimensionRepositoryLookup()
            .lookupUnspecifiedItem(dimDwRepositoryItemRef.getItemName(),
                                   dimDwRepositoryItemRef.getUnspecifiedId());
          if (isLoggingDebug()) {
            logDebug("Unspecified item for dw item '" +
                     dwRepositoryPropertyItemDesc.getItemDescriptorName() + 
                     "' has value of '" +
                     convertedValue + "'");
          }
        }
      }

      // Finally, put this property into the warehouse properties.
      DynamicBeans.setPropertyValue(warehouseProperties,
                                    propertyName,
                                    convertedValue);
    }     

    // Put the warehouse properties back into the pipeline parameter.
    DynamicBeans.setPropertyValue(pParam,
                                  getWarehousePropertiesPropertyName(),
                                  warehouseProperties);
    // Nested conversions for referenced items also write their own map to the same parameter
    // property. The value left on pParam is therefore the last one written, and runProcess writes
    // its own result again after this returns.
    return warehouseProperties;
  }

  /**
   * Returns the item itself if its repository is a warehouse repository, otherwise
   * looks up or generates the matching warehouse item.
   */
  private Object getMatchingDimensionItem(Object pParam,
                                          RepositoryItem pRepositoryItem, 
                                          String pRepositoryName, 
                                          Map pItemsBeingProcessed) 
      throws Exception {
    // Get a repository pointer into the repository item, so we can get the name of the repository.
    String convertedRepositoryName =
      ((GenericService)pRepositoryItem.getRepository()).getAbsoluteName();
      
    // Use the repository name to determine whether it is a dimension.
    // If it is not, then do the additional work needed to get the warehouse item.
    DimDWRepository dimDwRepository =
      getDimensionPropertyManager().queryDWRepository(convertedRepositoryName);
    // The item's repository must be a GenericService for the name cast. Items from a repository
    // known as a warehouse repository are used as they are; all others are resolved through
    // getRepositoryReference.
    if (dimDwRepository == null) {
      return getRepositoryReference(pParam, pRepositoryItem, pRepositoryName,
                                    pItemsBeingProcessed);
    } else {
      return pRepositoryItem;
    }
  }

  /**
   * Put production properties etc. into global cache for later pickup.
   */
  private void cacheProductionProperties (Object pParam, Object pUniqueKey, 
                                          ProductionPropertyData pProdPropertyData) 
    throws PropertyNotFoundException {
    // The cache lives on the pipeline parameter, so entries written during the first pass can be
    // read during the second. It is created lazily.
    Map productionPropertiesCache =
                      (Map)DynamicBeans.getPropertyValue
                      (pParam, 
                       getProductionPropertiesCachePropertyName());
                        
    // Create a cache for the information if one does not already exist.
    if (productionPropertiesCache == null) {
      productionPropertiesCache = new HashMap();
      // The new map is stored before use, so later calls find it.
      DynamicBeans.setPropertyValue(pParam, 
                                    getProductionPropertiesCachePropertyName(),
                                    productionPropertiesCache);
    }

    // Store the production properties, lookup date and conversion boolean in the cache.
    productionPropertiesCache.put(pUniqueKey, pProdPropertyData);
  }

  /**
   * Retrieve production properties etc. from global cache.
   */
  private ProductionPropertyData findCachedProductionProperties (Object pParam, 
                                                                 Object pUniqueKey) 
    throws PropertyNotFoundException {
    // This stays null when no cache exists yet.
    ProductionPropertyData prodPropertyData = null;
    Map productionPropertiesCache =
                      (Map)DynamicBeans.getPropertyValue
                      (pParam, 
                       getProductionPropertiesCachePropertyName());

    // Get the cache, if it has been created. If it has not, then there are no 
    // cached properties.
    if (productionPropertiesCache != null) {
      // A later entry for the same key replaces the earlier one. An absent key or cache gives
      // null.
      prodPropertyData = (ProductionPropertyData)productionPropertiesCache.get(pUniqueKey);
    }
    return prodPropertyData;
  }
}
