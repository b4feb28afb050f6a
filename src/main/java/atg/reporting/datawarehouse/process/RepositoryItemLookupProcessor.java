package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.core.util.StringUtils;
import atg.repository.Repository;
import atg.repository.RepositoryItem;

import java.util.List;

/**
 * Lookup processor that, when reloadDimension is called, has dimensionProcessorTools load the item
 * from the production repository by natural key. It then repeats searchDimensionItem.
 */
public class RepositoryItemLookupProcessor extends BaseRepositoryItemLookupProcessor {




  //-------------------------------------

  /** Version of this file. */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RepositoryItemLookupProcessor.java#2 $$Change: 651448 $";




  //-------------------------------------
  // Instance variables
  //-------------------------------------

  private DimensionProcessorTools mDimensionProcessorTools;
  private String mProductionRepositoryName;
  private String mProductionItemDescriptorName;
  private String mNaturalKeyPropertyName;
  private boolean mCheckProductionItemBeforeReloading = false;




  //-------------------------------------
  //---------- Setters / getters
  //-------------------------------------

  /**
   * Tools used for reloading. If no entry is found,
   * calls dimensionProcessorTools.loadDimension (production chain)
   * with specified naturalKey value and tries next search.
   *
   */
  public DimensionProcessorTools getDimensionProcessorTools() {
     return mDimensionProcessorTools;
  }

  //-------------------------------------

  /**
   * Tools used for reloading. If no entry is found,
   * calls dimensionProcessorTools.loadDimension (production chain)
   * with specified naturalKey value and tries next search.
   *
   */
  public void setDimensionProcessorTools(DimensionProcessorTools pDimensionProcessorTools) {
     mDimensionProcessorTools = pDimensionProcessorTools;
  }

  //-------------------------------------

  /**
   * Name of production repository (accessible using
   * dimensionProcessorTools.getDimensionPropertyManager().queryContentRepository()),
   * the repository where we want to reload item.
   *
   */
  public String getProductionRepositoryName() {
     return mProductionRepositoryName;
  }

  //-------------------------------------

  /**
   * Name of production repository (accessible using
   * dimensionProcessorTools.getDimensionPropertyManager().queryContentRepository()),
   * the repository where we want to reload item.
   *
   */
  public void setProductionRepositoryName(String pProductionRepositoryName) {
     mProductionRepositoryName = pProductionRepositoryName;
  }

  //-------------------------------------

  /**
   * Production item name to be reloaded.
   *
   */
  public String getProductionItemDescriptorName() {
     return mProductionItemDescriptorName;
  }

  //-------------------------------------

  /**
   * Production item name to be reloaded.
   *
   */
  public void setProductionItemDescriptorName(String pProductionItemDescriptorName) {
     mProductionItemDescriptorName = pProductionItemDescriptorName;
  }

  //-------------------------------------

  /**
   * Natural key property.
   *
   */
  public String getNaturalKeyPropertyName() {
     return mNaturalKeyPropertyName;
  }

  //-------------------------------------

  /**
   * Natural key property.
   *
   */
  public void setNaturalKeyPropertyName(String pNaturalKeyPropertyName) {
     mNaturalKeyPropertyName = pNaturalKeyPropertyName;
  }

  //-------------------------------------

  /**
   * <p>Flag indicating that production repository should be checked
   * for active item before issuing reload command.
   *
   */
  public boolean isCheckProductionItemBeforeReloading() {
    return mCheckProductionItemBeforeReloading;
  }

  //-------------------------------------

  /**
   * <p>Flag indicating that production repository should be checked
   * for active item before issuing reload command.
   *
   */
  public void setCheckProductionItemBeforeReloading(boolean pCheckProductionItemBeforeReloading) {
    mCheckProductionItemBeforeReloading = pCheckProductionItemBeforeReloading;
  }




  //-------------------------------------
  //---------- Operation methods
  //-------------------------------------

  @Override
  public Object reloadDimension(Object pParam) throws Exception {
    // must have a natural key
    if ((mNaturalKeyPropertyName == null) ||

        // and a few another properties
        (mDimensionProcessorTools == null) ||
        (mProductionRepositoryName == null) ||
        (mProductionItemDescriptorName == null)) {

      // reload not ready
      return null;

    }

    // retrieve value of natural key
    Object naturalKey = DynamicBeans.getSubPropertyValue(pParam, mNaturalKeyPropertyName);

    // if no natural key was specified, give up
    if ((naturalKey == null) ||
        StringUtils.isBlank(naturalKey.toString())) {

      // A blank key is treated as missing, so empty or whitespace-only text such as "  " gives up
      // without reloading.
      return null;

    }

    // if checking production repository, perform the search
    if (isCheckProductionItemBeforeReloading()) {
      // If the named production repository cannot be resolved, the check is skipped and the reload
      // still goes ahead.
      Repository repository =
        mDimensionProcessorTools.getDimensionPropertyManager().queryContentRepository(mProductionRepositoryName);
      if (repository != null) {
        RepositoryItem item = repository.getItem(naturalKey.toString(), mProductionItemDescriptorName);
        // Only a stored production item counts. A missing or transient item means there is nothing
        // to load, so no reload is attempted.
        if ((item == null) ||
            item.isTransient()) {
          // if no active item, exit
          return null;
        }
      }
    }

    // call reload of specified dimension
    try {
      // The key is passed as text; for example, Long 42 becomes "42". A ProcessorException from
      // the load is reported as null, the same as not found.
      mDimensionProcessorTools.loadDimension(mProductionRepositoryName,
                                             mProductionItemDescriptorName,
                                             naturalKey.toString());

      // if reload ok, try to find it once again
      return searchDimensionItem(pParam);
    } catch (ProcessorException pe) {
      // result is same as no item found, so return NULL instead of reporting error
      return null;
    }

  }

  //-------------------------------------

  /**
   * If reloading is configured, adds the names of required
   * properties that are not set to the given list.
   */
  @Override
  protected void checkUnsetProperties(List pUnsetProperties) {
    // These checks apply only when at least one reload setting is present. Leaving all three unset
    // disables reloading with no error. Setting only some lists the rest, and the natural key
    // property, as missing.
    if ((mDimensionProcessorTools != null) ||
        (mProductionRepositoryName != null) ||
        (mProductionItemDescriptorName != null)) {

      if (mNaturalKeyPropertyName == null)
        pUnsetProperties.add("naturalKeyPropertyName");
      if (mDimensionProcessorTools == null)
        pUnsetProperties.add("dimensionProcessorTools");
      if (mProductionRepositoryName == null)
        pUnsetProperties.add("productionRepositoryName");
      if (mProductionItemDescriptorName == null)
        pUnsetProperties.add("productionItemDescriptorName");

    }

  }


}
