package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.reporting.datawarehouse.loader.DimensionPipelineDriver;
import atg.reporting.datawarehouse.loader.DriverException;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.reporting.datawarehouse.process.definition.DimProdRepository;
import atg.reporting.datawarehouse.process.definition.DimProdRepositoryItem;
import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.content.ContentRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.TransactionManager;

/**
 * This class provides access to various workflow properties and services.
 */

public class DimensionProcessorTools
  extends ApplicationLoggingImpl
{
  public static String  CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DimensionProcessorTools.java#2 $$Change: 651448 $";

  MutableRepository     mDataWarehouseRepository;
  DimensionPipelineDriver mDimensionPipelineDriver;
  DimensionPropertyManager mDimensionPropertyManager;
  DimensionRepositoryLookup mDimensionRepositoryLookup;
  
  public MutableRepository getDataWarehouseRepository()
  {
    return mDataWarehouseRepository;
  }

  public void setDataWarehouseRepository(MutableRepository pDataWarehouseRepository)
  {
    mDataWarehouseRepository = pDataWarehouseRepository;
  }

  public DimensionPipelineDriver getDimensionPipelineDriver()
  {
    return mDimensionPipelineDriver;
  }

  public void setDimensionPipelineDriver(DimensionPipelineDriver pDimensionPipelineDriver)
  {
    mDimensionPipelineDriver = pDimensionPipelineDriver;
  }

  public DimensionPropertyManager getDimensionPropertyManager()
  {
    return mDimensionPropertyManager;
  }

  public void setDimensionPropertyManager(DimensionPropertyManager pDimensionPropertyManager)
  {
    mDimensionPropertyManager = pDimensionPropertyManager;
  }

  public DimensionRepositoryLookup getDimensionRepositoryLookup()
  {
    return mDimensionRepositoryLookup;
  }

  public void setDimensionRepositoryLookup(DimensionRepositoryLookup pDimensionRepositoryLookup)
  {
    mDimensionRepositoryLookup = pDimensionRepositoryLookup;
  }

  /** Transaction manager **/
  protected TransactionManager mTransactionManager;

  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    mTransactionManager = pTransactionManager;
  }

  public TransactionManager getTransactionManager()
  {
    return mTransactionManager;
  }

  /** Property to hold change type for insert action **/
  String mInsertChangeTypeValue;

  public String getInsertChangeTypeValue()
  {
    return mInsertChangeTypeValue;
  }

  public void setInsertChangeTypeValue(String pInsertChangeTypeValue)
  {
    mInsertChangeTypeValue = pInsertChangeTypeValue;
  }

  /** Property to hold change type property name **/
  String mChangeTypePropertyName;

  public String getChangeTypePropertyName()
  {
    return mChangeTypePropertyName;
  }

  public void setChangeTypePropertyName(String pChangeTypePropertyName)
  {
    mChangeTypePropertyName = pChangeTypePropertyName;
  }

  /** Property to hold commit needed property name **/
  String mCommitNeededPropertyName;

  public void setCommitNeededPropertyName(String pCommitNeededPropertyName)
  {
    mCommitNeededPropertyName = pCommitNeededPropertyName;
  }

  public String getCommitNeededPropertyName()
  {
    return mCommitNeededPropertyName;
  }

  /** Property to hold the event date property name **/
  String mEventDatePropertyName;

  public String getEventDatePropertyName()
  {
    return mEventDatePropertyName;
  }

  public void setEventDatePropertyName(String pEventDatePropertyName)
  {
    mEventDatePropertyName = pEventDatePropertyName;
  }

  /** Property to hold the item id property name **/
  String mItemIdPropertyName;

  public String getItemIdPropertyName()
  {
    return mItemIdPropertyName;
  }

  public void setItemIdPropertyName(String pItemIdPropertyName)
  {
    mItemIdPropertyName = pItemIdPropertyName;
  }

  /** Property name used to set the itemsBeingProcessed property **/
  String mItemsBeingProcessedPropertyName;

  public String getItemsBeingProcessedPropertyName()
  {
    return mItemsBeingProcessedPropertyName;
  }

  public void setItemsBeingProcessedPropertyName(String pItemsBeingProcessedPropertyName)
  {
    mItemsBeingProcessedPropertyName = pItemsBeingProcessedPropertyName;
  }

  /** Property to hold the item type property name **/
  String mItemTypePropertyName;

  public String getItemTypePropertyName()
  {
    return mItemTypePropertyName;
  }

  public void setItemTypePropertyName(String pItemTypePropertyName)
  {
    mItemTypePropertyName = pItemTypePropertyName;
  }

  /** Property name used to set the lockManager property **/
  String mLockManagerPropertyName;

  public String getLockManagerPropertyName()
  {
    return mLockManagerPropertyName;
  }

  public void setLockManagerPropertyName(String pLockManagerPropertyName)
  {
    mLockManagerPropertyName = pLockManagerPropertyName;
  }

  /** Property name used to set the lookupDate property **/
  String mLookupDatePropertyName;

  public String getLookupDatePropertyName()
  {
    return mLookupDatePropertyName;
  }

  public void setLookupDatePropertyName(String pLookupDatePropertyName)
  {
    mLookupDatePropertyName = pLookupDatePropertyName;
  }

  /** Property name used to set the pipelineChainId property **/
  String mPipelineChainIdPropertyName;

  public String getPipelineChainIdPropertyName()
  {
    return mPipelineChainIdPropertyName;
  }

  public void setPipelineChainIdPropertyName(String pPipelineChainIdPropertyName)
  {
    mPipelineChainIdPropertyName = pPipelineChainIdPropertyName;
  }

  /** Property name used to set the pipelineManager property **/
  String mPipelineManagerPropertyName;

  public String getPipelineManagerPropertyName()
  {
    return mPipelineManagerPropertyName;
  }

  public void setPipelineManagerPropertyName(String pPipelineManagerPropertyName)
  {
    mPipelineManagerPropertyName = pPipelineManagerPropertyName;
  }

  /** Property name used to set the pipelinePass property **/
  String mPipelinePassPropertyName;

  public String getPipelinePassPropertyName()
  {
    return mPipelinePassPropertyName;
  }

  public void setPipelinePassPropertyName(String pPipelinePassPropertyName)
  {
    mPipelinePassPropertyName = pPipelinePassPropertyName;
  }

  /** Property name used to set the productionProperties property **/
  String mProductionPropertiesPropertyName;

  public String getProductionPropertiesPropertyName()
  {
    return mProductionPropertiesPropertyName;
  }

  public void setProductionPropertiesPropertyName(String pProductionPropertiesPropertyName)
  {
    mProductionPropertiesPropertyName = pProductionPropertiesPropertyName;
  }

  /** Property name used to set the productionPropertiesCache property **/
  String mProductionPropertiesCachePropertyName;

  public String getProductionPropertiesCachePropertyName()
  {
    return mProductionPropertiesCachePropertyName;
  }

  public void setProductionPropertiesCachePropertyName(String pProductionPropertiesCachePropertyName)
  {
    mProductionPropertiesCachePropertyName = pProductionPropertiesCachePropertyName;
  }

  /** Property name used to set the repository property **/
  String mRepositoryPropertyName;

  public String getRepositoryPropertyName()
  {
    return mRepositoryPropertyName;
  }

  public void setRepositoryPropertyName(String pRepositoryPropertyName)
  {
    mRepositoryPropertyName = pRepositoryPropertyName;
  }

  /** Property to hold the warehouse properties property name **/
  String mWarehousePropertiesPropertyName;

  public String getWarehousePropertiesPropertyName()
  {
    return mWarehousePropertiesPropertyName;
  }

  public void setWarehousePropertiesPropertyName(String pWarehousePropertiesPropertyName)
  {
    mWarehousePropertiesPropertyName = pWarehousePropertiesPropertyName;
  }

  /**
   * Property to hold the warehouse properties property name for tracking
   * conversion of the production items
   **/
  String mWarehousePropertiesCompletePropertyName = "warehousePropertiesComplete";

  public String getWarehousePropertiesCompletePropertyName()
  {
    return mWarehousePropertiesCompletePropertyName;
  }

  public void setWarehousePropertiesCompletePropertyName(String pWarehousePropertiesCompletePropertyName)
  {
    mWarehousePropertiesCompletePropertyName = pWarehousePropertiesCompletePropertyName;
  }

  // Keys are formatted as: {itemName}:{naturalId}
  private String mUniqueKeySeperator = ":";

  /**
   * The separator used to combine the itemName and the naturalId of the
   * dimension item to create unique keys for locking per item per key.
   */
  public String getUniqueKeySeperator()
  {
    return mUniqueKeySeperator;
  }

  public void setUniqueKeySeperator(String pUniqueKeySeperator)
  {
    mUniqueKeySeperator = pUniqueKeySeperator;
  }

  /**
   * Lookup the production items and add them to the productionProperties.
   */
  public int lookupProductionItem(Map pProductionProperties,
                                String pItemId,
                                DimDWRepositoryItem pDimDwRepositoryItem)
  throws ProcessorException, Exception
  {
    // Counts every production item name mapped to the warehouse item, whether or not a matching
    // object exists. It is checked against zero below.
    int prodItemsCount = 0;
    // Counts only the lookups that returned an item. This is the value returned, so 0 is a valid
    // result and means nothing was found.
    int prodObjectsCount = 0;
    
    List dimProdRepositories = pDimDwRepositoryItem.getDimProdRepositories();
    
    Iterator dimProdRepositoriesIter = dimProdRepositories.iterator();
    while(dimProdRepositoriesIter.hasNext()) {
      DimProdRepository dimProdReposity = (DimProdRepository)dimProdRepositoriesIter.next();
      
      ContentRepository prodRepository = getDimensionPropertyManager().
        queryContentRepository(dimProdReposity.getRepository());
      // Fails on the first unresolved repository. Maps for earlier repositories stay in
      // pProductionProperties, so the caller's map can be partly filled when this throws.
      if (prodRepository == null) {
        throw new ProcessorException("Could not find production repository component matching path: "
                                     + dimProdReposity.getRepository());
      }
      
      // Production items of this repository, keyed by item name
      Map prodRepositoryMap = new HashMap();
      // The map is registered before it is filled, and the caller sees the entries added below.
      // Two repositories with the same nickname overwrite each other, leaving only the later one.
      pProductionProperties.put(dimProdReposity.getNickname(),prodRepositoryMap);
      
      // Lookup each of the production items for this repository
      List dimProdRepositoryItems = dimProdReposity.getDimProdRepositoryItems();
      Iterator dimProdRepositoryItemsIter = dimProdRepositoryItems.iterator();
      while(dimProdRepositoryItemsIter.hasNext()) {
        DimProdRepositoryItem dimProdReposityItem = (DimProdRepositoryItem)dimProdRepositoryItemsIter.next();
        
        String prodItemName = dimProdReposityItem.getItemName();
        prodItemsCount++;
        // The same pItemId is used for every repository and every item name mapped to this
        // warehouse item.
        RepositoryItem prodItem = prodRepository.getItem(pItemId,prodItemName);
        if (prodItem != null) {
          prodObjectsCount++;
        }
        // A missing item is stored as null rather than skipped. The key still shows that the item
        // name was looked up, so check the value and not just containsKey.
        prodRepositoryMap.put(prodItemName,prodItem);
      }      
    }
    
    // Throws only when nothing is mapped at all. Mappings whose items are all missing return 0
    // instead of throwing.
    if (prodItemsCount == 0) {
      throw new ProcessorException("There are no production items mapped to the warehouse item "
                                   + pDimDwRepositoryItem.getItemName());
    }
            
    if (isLoggingDebug()) {
      logDebug("Looked up " + prodItemsCount + " items and found " + prodObjectsCount + " objects");
    }
    
    return prodObjectsCount;
  }

  //
  // Pipeline parameter convienience methods here
  //

  private final static Integer FIRST_PASS_VALUE = new Integer(1);

  private final static Integer SECOND_PASS_VALUE = new Integer(2);

  /**
   * Returns whether or not this is the first pass through the pipeline.
   * 
   * @param pParam -
   *          The dynamic bean.
   */
  boolean firstPass(Object pParam)
  throws ProcessorException, Exception
  {
    // The pass value must be an Integer. A null pass value fails with a NullPointerException at
    // compareTo rather than with the ProcessorException below.
    Integer pipelinePass = (Integer) DynamicBeans.getPropertyValue(pParam, getPipelinePassPropertyName());
    // Only 1 and 2 are accepted, and any other value throws. secondPass is the exact complement,
    // so both methods agree on every accepted value.
    if (pipelinePass.compareTo(FIRST_PASS_VALUE) == 0) {
      return true;
    } else if (pipelinePass.compareTo(SECOND_PASS_VALUE) == 0) {
      return false;
    }

    // We should not reach this point in the code
    throw new ProcessorException("Unknown " + getPipelinePassPropertyName() + " value '"
                                    + pipelinePass.toString() + "'");
  }

  /**
   * Returns whether or not this is the second pass through the pipeline.
   * 
   * @param pParam -
   *          The dynamic bean.
   */
  boolean secondPass(Object pParam)
  throws ProcessorException, Exception
  {
    // Same rules as firstPass: a non-null Integer equal to 1 or 2, and anything else throws.
    Integer pipelinePass = (Integer) DynamicBeans.getPropertyValue(pParam, getPipelinePassPropertyName());
    if (pipelinePass.compareTo(SECOND_PASS_VALUE) == 0) {
      return true;
    } else if (pipelinePass.compareTo(FIRST_PASS_VALUE) == 0) {
      return false;
    }

    // We should not reach this point in the code
    throw new ProcessorException("Unknown " + getPipelinePassPropertyName() + " value '"
                                    + pipelinePass.toString() + "'");
  }

  /**
   * Create a parameter property bean for the item which needs to be inserted
   * with the current parameter pParam as the template and add the required
   * properties used for processing the item through the pipeline.
   */
  Object createInsertItemPipelineParam(Object pParam,
                                       String pRepositoryName,
                                       String pItemType,
                                       String pItemId,
                                       Object pProductionProperties,
                                       Date pLookupDate,
                                       Object pWarehouseProperties,
                                       Boolean pConversionComplete)
  throws Exception
  {
    // Only these properties carry over from pParam. Everything else, such as the commit-needed
    // flag or the item id, starts unset in the new parameter. The lock manager and
    // items-being-processed values travel with it, so an inserted item locks through the same
    // manager as its parent.
    final String[] propertiesToCopy = new String[] { getItemsBeingProcessedPropertyName(),
        getLockManagerPropertyName(), getPipelineChainIdPropertyName(),
        getPipelineManagerPropertyName(), getPipelinePassPropertyName(),
        getProductionPropertiesCachePropertyName() };

    // A plain map serves as the dynamic bean, so each property set below becomes a map entry under
    // its configured name.
    Object newParam = new HashMap();

    // Copy the propertiesToCopy from pParams
    for (int i = 0; i < propertiesToCopy.length; i++) {
      // A property missing from pParam makes the lookup throw, and no new parameter is returned.
      DynamicBeans.setPropertyValue(newParam, propertiesToCopy[i], DynamicBeans.getPropertyValue(
                                                                                              pParam,
                                                                                              propertiesToCopy[i]));
    }

    // Now set the pertinant information
    DynamicBeans.setPropertyValue(newParam, getRepositoryPropertyName(), pRepositoryName);
    DynamicBeans.setPropertyValue(newParam, getItemTypePropertyName(), pItemType);
    DynamicBeans.setPropertyValue(newParam, getItemIdPropertyName(), pItemId);
    DynamicBeans.setPropertyValue(newParam, getProductionPropertiesPropertyName(),pProductionProperties);
    DynamicBeans.setPropertyValue(newParam, getLookupDatePropertyName(), pLookupDate);
    // The change type is always forced to the insert value, whatever change type pParam carried.
    DynamicBeans.setPropertyValue(newParam, getChangeTypePropertyName(), getInsertChangeTypeValue());
    DynamicBeans.setPropertyValue(newParam, getWarehousePropertiesPropertyName(), pWarehouseProperties);
    DynamicBeans.setPropertyValue(newParam,
                                  getWarehousePropertiesCompletePropertyName(),
                                  pConversionComplete);

    return newParam;
  }

  //
  // Locking manager convienience methods here
  //
  String createUniqueKey(String pWarehouseItemName, String pNaturalId)
  {
    // Example: "product" and "prod1" with the default ":" give "product:prod1". The separator must
    // not occur in item names: "a:b" with "c" and "a" with "b:c" both give "a:b:c" and would share
    // one lock.
    return new StringBuffer(pWarehouseItemName).append(getUniqueKeySeperator()).append(
                                                                                            pNaturalId).
      toString();
  }

  void requireLock(Object pParam, String pWarehouseItemName, String pNaturalId)
  throws Exception
  {
    // The lock manager comes from the pipeline parameter, not from this component. Every item of
    // one chain therefore locks through the same manager.
    MultiLockManager multiLockManager = (MultiLockManager) DynamicBeans
                                                                 .getPropertyValue(
                                                                                   pParam,
                                                                                   getLockManagerPropertyName());
    // The lock is taken before the debug message. A failure here leaves nothing logged for this
    // item.
    multiLockManager.requireLock(createUniqueKey(pWarehouseItemName, pNaturalId));
    if (isLoggingDebug()) {
      logDebug("Requiring lock for item: " + pWarehouseItemName + " and naturalItemId: " + pNaturalId);
    }
  }

  /**
   * Marks the pipeline parameter as needing a commit of the current
   * transaction.
   */
  void commitNeeded(Object pParam)
  {
    if (isLoggingDebug()) {
      logDebug("Commit needed for current item in pipeline chain");
    }
    // Add property commitNeeded to the parameter
    try {
      // Only PropertyNotFoundException is caught, and it is logged, not rethrown. The parameter is
      // then left without the flag, so no commit is requested for it.
      DynamicBeans.setPropertyValue(pParam, getCommitNeededPropertyName(), Boolean.TRUE);
    } catch (PropertyNotFoundException pnfe) {
      if (isLoggingError()) {
        logError("Could not set property '" + getCommitNeededPropertyName() + "' to true", pnfe);
      }
    }
  }

  /**
   * Processes the dimension item through the pipeline and returns the current
   * dimension record from the data warehouse.
   * 
   * @param pRepositoryName -
   *          the name of the production repository containing the item to
   *          load.
   * @param pItemDescriptorName -
   *          the name of the item descriptor of the item to load.
   * @param pItemId -
   *          the ID of the production item to load.
   */
    
  public Object loadDimension(String pRepositoryName,
                              String pItemDescriptorName,
                              String pItemId)
  throws ProcessorException
  {
    RepositoryItem dimension = null;

    // Create our transaction, rolled back unless processing succeeds
    TransactionDemarcation td = new TransactionDemarcation();
    // Stays true until processArray returns normally. Any exception before that point rolls the
    // transaction back in the finally block.
    boolean rollback = true;

    // The warehouse repository must also be a GenericService, because its Nucleus absolute name is
    // the key for the mapping lookup.
    String warehouseRepositoryName = ((GenericService)mDataWarehouseRepository).getAbsoluteName();
    // This mapping lookup runs before the transaction begins. A missing mapping throws without
    // opening or ending a transaction.
    DimDWRepositoryItem dimDwRepositoryItem = getDimensionPropertyManager().
      queryDWRepositoryItem(warehouseRepositoryName, pRepositoryName, pItemDescriptorName);
    if (dimDwRepositoryItem == null) {
      throw new ProcessorException("Failed to find matching dimension repository item for production repository '"
                                   + pRepositoryName + "', and production item type '" + pItemDescriptorName + "'");
    }
    try {
      // Every exit after this point reaches td.end in the finally block.
      td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);

      // Process the root item and any children
      getDimensionPipelineDriver().
                processArray(new Object[] { null,
                                            pRepositoryName,
                                            pItemDescriptorName,
                                            pItemId,
                                            getInsertChangeTypeValue() });

      // Got to the end of processing without error --> commit
      rollback = false;

      // Get the item from the warehouse
      dimension =
        getDimensionRepositoryLookup().lookupCurrentItem(dimDwRepositoryItem.getItemName(),
                                                         dimDwRepositoryItem.getNaturalKey(),
                                                         pItemId);
    } catch (DriverException de) {
      // Checked failures are wrapped in ProcessorException. Runtime exceptions pass through
      // unwrapped, but the finally block still ends the transaction.
      throw new ProcessorException(de);
    } catch (RepositoryException re) {
      throw new ProcessorException(re);
    } catch (DimensionLookupException dle) {
      throw new ProcessorException(dle);
    } catch (TransactionDemarcationException tde) {
      throw new ProcessorException(tde);
    } finally {
      try {
        // A failure to end the transaction is only logged. The looked-up item is still returned,
        // so the caller cannot tell whether the commit succeeded.
        td.end(rollback);
      } catch (TransactionDemarcationException tde) {
        if (isLoggingError()) {
          logError(tde);
        }
      }
    }

    // Return the item from the data warehouse
    return dimension;
  }
}
