package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.content.ContentRepository;
import atg.service.pipeline.PipelineResult;

/**
 * Looks up the item in its production repository and, if the item's actual
 * item type differs from the given one, replaces the item type so the
 * correct warehouse item is updated.
 */
public class ConvertItemTypeProcessor extends BasePipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ConvertItemTypeProcessor.java#2 $$Change: 651448 $";

  // ------------------------------------------------------------
  /**
   * The DimensionPropertyManager component used to find the production repository.
   */
  DimensionPropertyManager mDimensionPropertyManager;
  
  public void setDimensionPropertyManager(DimensionPropertyManager pDimensionPropertyManager) 
  {
    this.mDimensionPropertyManager = pDimensionPropertyManager;
  }
  
  public DimensionPropertyManager getDimensionPropertyManager() 
  {
    return mDimensionPropertyManager;
  }

  // ---------------------------------------------------------------------------
  /**
   * The name of the property that contains the repository name.
   */
  String mRepositoryPropertyName;
  
  /**
   * @beaninfo 
   * description: The name of the property that contains the repository name.
   */
  public String getRepositoryPropertyName()
  {
    return mRepositoryPropertyName;
  }
  
  public void setRepositoryPropertyName (String pRepositoryPropertyName)
  {
    mRepositoryPropertyName = pRepositoryPropertyName;
  }

  // ---------------------------------------------------------------------------
  /**
   * The name of the property that contains the item id.
   */
  String mItemIdPropertyName;
  
  /**
   * @beaninfo 
   * description: The name of the property that contains the item id.
   */
  public String getItemIdPropertyName()  {
    return mItemIdPropertyName;
  }
  
  public void setItemIdPropertyName (String pItemIdPropertyName)  {
    mItemIdPropertyName = pItemIdPropertyName;
  }

  // ---------------------------------------------------------------------------
  /**
   * The name of the property that contains the item type.
   */
  String mItemTypePropertyName;
  
  /**
   * @beaninfo 
   * description: The name of the property that contains the item type.
   */
  public String getItemTypePropertyName()
  {
    return mItemTypePropertyName;
  }
  
  public void setItemTypePropertyName (String pItemTypePropertyName)
  {
    mItemTypePropertyName = pItemTypePropertyName;
  }
    
  // ---------------------------------------------------------------------------
  /**
   * Look up the item in the production repository. If its item type differs
   * from the given item type, override the item type property with the
   * production item type.
   */
  public int runProcess(Object pParam, PipelineResult pResult) throws ProcessorException, Exception
  {
    // Get parameter values required for conversion.
    String productionRepositoryName =
      (String) DynamicBeans.getPropertyValue(pParam, getRepositoryPropertyName());
    // All three values are cast to String, so each property must hold a String or null.
    String itemType = 
      (String) DynamicBeans.getPropertyValue(pParam, getItemTypePropertyName());
    String itemId = 
      (String) DynamicBeans.getPropertyValue(pParam, getItemIdPropertyName());
    
    if (isLoggingDebug()) {
      logDebug ("productionRepositoryName = " + productionRepositoryName);
      logDebug ("itemType = " + itemType);
      logDebug ("itemId = " + itemId);
    }
    
    // Get the production repository configured with the given path.
    ContentRepository prodRepository = 
      getDimensionPropertyManager().queryContentRepository(productionRepositoryName);
    
    // A missing production repository is fatal. A missing or unreadable item is not.
    if (prodRepository == null) {
      throw new ProcessorException ("Could not find production repository " +
                                    "component matching path: " + productionRepositoryName);
    }
    
    // Retrieve the item from the production repository.
    RepositoryItem prodItem = null;
    // A RepositoryException is swallowed and returns 1 with the item type unchanged. The pipeline
    // continues with whatever type it was given.
    try {
        prodItem = prodRepository.getItem(itemId, itemType);
    }
    catch (RepositoryException re) {
        // If the item cannot be retrieved, leave the item type unchanged.
        return 1;
    }
    // A null item, meaning there is no item with this id under the given type, also leaves the
    // type as given.
    if (prodItem != null)  {
        
      if (isLoggingDebug()) {
        logDebug ("prodItem = " + prodItem);
      }
      
      // Now that we have the repository item, get its item type. 
      // If this item type does not match the given itemType, then set
      // the given itemType property to the new type.
      RepositoryItemDescriptor prodItemDesc = prodItem.getItemDescriptor();
      String prodItemType = prodItemDesc.getItemDescriptorName();
      
      // The lookup by the given type can return an item whose own descriptor has a different name.
      // The name comparison is case-sensitive. Writing the production name back into pParam means
      // every later processor works with the item's actual type.
      if (!prodItemType.equals(itemType)) {
        if (isLoggingDebug()) {
          logDebug ("converting " + itemType + " to " + prodItemType);
        }
        DynamicBeans.setPropertyValue(pParam, getItemTypePropertyName(), prodItemType);
      }
    }

    // Every path that does not throw returns 1, whether or not the type was changed.
    return 1;
  }
}
