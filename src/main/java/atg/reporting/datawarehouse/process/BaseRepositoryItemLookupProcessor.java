package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * This is a base lookup for all {@link atg.repository.RepositoryItem} version of lookup processor. This
 * class will return the configured value of a {@link atg.repository.RepositoryItem} based
 * on the passed parameter. Subclasses of this class need to implement the 
 * {@link BaseRepositoryItemLookupProcessor#reloadDimension(Object)} to define what happens if the search for the item in
 * the dimension fails.
 * <P>
 *
 * @beaninfo
 *   description: This is a base lookup for all RepositoryItem version of lookup processor.
 */
public abstract class BaseRepositoryItemLookupProcessor
  extends BasePipelineProcessor implements LookupProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/BaseRepositoryItemLookupProcessor.java#2 $$Change: 651448 $";
  //-------------------------------------
  // Property:alwaysReturnUnspecifiedItem
  //-------------------------------------
  boolean mAlwaysReturnUnspecifiedItem = false;

  /**
   * @beaninfo
   *   description: A boolean, that if true, the lookup will always return the unspecified item.
   * 		Setting this property to true can be helpful for troubleshooting.
   */
  public boolean isAlwaysReturnUnspecifiedItem ()
  {
    return mAlwaysReturnUnspecifiedItem;
  }

  public void setAlwaysReturnUnspecifiedItem (boolean pAlwaysReturnUnspecifiedItem)
  {
    mAlwaysReturnUnspecifiedItem = pAlwaysReturnUnspecifiedItem;
  }
  //-------------------------------------
  // Property:dimensionRepository
  //-------------------------------------
  private MutableRepository mDimensionRepository;
  /**
   * @beaninfo
   *   description: The repository needed to store the dimensions.
   */
  public MutableRepository getDimensionRepository() {
    return mDimensionRepository;
  }
  public void setDimensionRepository(MutableRepository pDimensionRepository) {
    mDimensionRepository = pDimensionRepository;
  }

  //-------------------------------------
  // Property:dimensionItemDescriptorName
  //-------------------------------------
  private String mDimensionItemDescriptorName;
  /**
   * @beaninfo
   *   description: Item descriptor name for the dimension table.
   */
  public String getDimensionItemDescriptorName() {
    return mDimensionItemDescriptorName;
  }
  public void setDimensionItemDescriptorName(String pDimensionItemDescriptorName) {
    mDimensionItemDescriptorName = pDimensionItemDescriptorName;
  }

  //-------------------------------------
  // Property:dimensionItemSearchStatement
  //-------------------------------------
  private String mDimensionItemSearchStatement;
  /**
   * @beaninfo
   *   description: The RQL to be used to search for a dimension.
   */
  public String getDimensionItemSearchStatement() {
    return mDimensionItemSearchStatement;
  }
  public void setDimensionItemSearchStatement(String pDimensionItemSearchStatement) {
    mDimensionItemSearchStatement = pDimensionItemSearchStatement;
  }

  //-------------------------------------
  // Property:unspecifiedRecordId
  //-------------------------------------
  private String mUnspecifiedRecordId;
  /**
   * @beaninfo
   *   description: The repository id of the item used as a placeholder for missing items.
   */
  public String getUnspecifiedRecordId() {
    return mUnspecifiedRecordId;
  }
  public void setUnspecifiedRecordId(String pUnspecifiedRecordId) {
    mUnspecifiedRecordId = pUnspecifiedRecordId;
  }

  //-------------------------------------
  // Property:resultFromString
  //-------------------------------------
  private boolean mResultFromString = false;

  /**
   * @beaninfo
   *   description: A flag that is to be true when the dimension value should be taken from
   * the string representation of the item instead of the item itself.
   */
  public boolean isResultFromString() {
    return mResultFromString;
  }
  public void setResultFromString(boolean pResultFromString) {
    mResultFromString = pResultFromString;
  }

  //-------------------------------------
  // Property:searchProperties
  //-------------------------------------
  private String[] mSearchProperties;
  /**
   * @beaninfo
   *   description: An array of property names that are used to search the dimension table.
   */
  public String[] getSearchProperties() {
    return mSearchProperties;
  }
  public void setSearchProperties(String[] pSearchProperties) {
    mSearchProperties = pSearchProperties;
  }

  //-------------------------------------
  // Property:searchParametersPropertyName
  //-------------------------------------
  private String mSearchParametersPropertyName;
  /**
   * @beaninfo
   *   description: The property name of an array holding the values passed in the search.
   * If this property and the searchProperties is set, only the values in this property
   * is used.
   */
  public String getSearchParametersPropertyName() {
    return mSearchParametersPropertyName;
  }
  public void setSearchParametersPropertyName(String pSearchParametersPropertyName) {
    mSearchParametersPropertyName = pSearchParametersPropertyName;
  }

  //-------------------------------------
  // Property:resultParameterName
  //-------------------------------------
  private String mResultParameterName;
  /**
   * @beaninfo
   *   description: The name of the parameter to hold the result value.
   */
  public String getResultParameterName() {
    return mResultParameterName;
  }
  public void setResultParameterName(String pResultParameterName) {
    mResultParameterName = pResultParameterName;
  }

  //-------------------------------------
  // Property:returnProperty
  //-------------------------------------
  private String mReturnProperty;
  /**
   * @beaninfo
   *   description: The property of the RepositoryItem to be returned.
   */
  public String getReturnProperty() {
    return mReturnProperty;
  }
  public void setReturnProperty(String pReturnProperty) {
    mReturnProperty = pReturnProperty;
  }

  //-------------------------------------
  // Property:reloadDimension
  //-------------------------------------
  private boolean mReloadDimension = true;
  /**
   * @beaninfo
   *   description: A flag that is true if the dimension table is to be reloaded when the item
   * is not found in the first search.
   */
  public boolean isReloadDimension()
  {
    return mReloadDimension;
  }
  public void setReloadDimension(boolean pReloadDimension)
  {
    mReloadDimension = pReloadDimension;
  }

  // ======================================================

  //----------------------------------------
  //  method: runProcess
  //----------------------------------------
  /**
   * This method will implement the {@link atg.service.pipeline.PipelineProcessor#runProcess(java.lang.Object, atg.service.pipeline.PipelineResult)}
   * method. It will call the {@link BaseRepositoryItemLookupProcessor#lookupItem(Object)}
   * method and set the found item in the configured property referred to by the
   * {@link BaseRepositoryItemLookupProcessor#getResultParameterName()} property.
   */
  public int runProcess (Object pParam, PipelineResult pResult)
    throws Exception, PropertyNotFoundException
  {
    // The result may be null when nothing is found and no unspecifiedRecordId is configured.
    Object result = lookupItem(pParam);

    // The result is always written, including a null result.
    setResultParameterValue(pParam, result);

    return 1;
  }

  //----------------------------------------
  //  method: reloadDimension
  //----------------------------------------
  /**
   * This method should implement the action to be performed if the search
   * of the item in the dimension table returns no result. Some
   * possible implementations are reloading the whole dimension or
   * just the changed records.
   */
  public abstract Object reloadDimension(Object pParam) throws Exception;

  //----------------------------------------
  //  method: getUnspecifiedItem
  //----------------------------------------
  public Object getUnspecifiedItem()
    throws Exception
  {
    // Without an unspecifiedRecordId there is no fallback item, and callers get null. A null from
    // getItem also yields null, through getReturnedValue.
    if (mUnspecifiedRecordId != null) {
      RepositoryItem resultItem =
        mDimensionRepository.getItem(
          mUnspecifiedRecordId,
          mDimensionItemDescriptorName);

      return getReturnedValue(resultItem);
    }
    else  {
      return null;
    }
  }

  //----------------------------------------
  //  method: lookupItem
  //----------------------------------------
  /**
   * This method should implement the lookup to be performed for this particular
   * processor.
   * @param pParam the object holding the values used in the search
   */
  public Object lookupItem (Object pParam) throws Exception
  {
    // When true, the search and the reload are both skipped entirely.
    if (isAlwaysReturnUnspecifiedItem()) {
      return getUnspecifiedItem();
    }

    // Search the dimension to check if it's needed create the item
    Object resultItem = searchDimensionItem(pParam);

    // If no item was returned, reload the dimension keys table
    if ((resultItem == null) && isReloadDimension()) {
      // A reload happens only after a miss, and only when reloadDimension is true. Whatever the
      // subclass returns replaces the null search result.
      resultItem = reloadDimension(pParam);
    }

    // If found, return the configured value of the item
    if (resultItem != null)  {
      // returnProperty is applied to reloaded items as well as found ones. If it reads null, the
      // lookup falls through to the unspecified item.
      resultItem = getReturnedValue(resultItem);

      if (resultItem != null) {
        return resultItem;
      }
    }

    // if the new item cannot be retrieved, return the unspecified item.
    return getUnspecifiedItem();
  }


  // ======================================================

  //----------------------------------------
  //  method: checkProperties
  //----------------------------------------
  public void checkProperties()
    throws ServiceException
  {
    // Check for missing properties
    List unsetProperties = new ArrayList();

    // The base class requires only these two properties. Subclasses add further names through
    // checkUnsetProperties before the message is built.
    if(mDimensionRepository == null) {
      unsetProperties.add("dimensionRepository");
    }

    if(mDimensionItemDescriptorName == null) {
      unsetProperties.add("dimensionItemDescriptorName");
    }

    checkUnsetProperties(unsetProperties);

    // throw an Exception if any required property has not been set
    if (unsetProperties.size() != 0) {
      StringBuffer message = new StringBuffer("Required properties are not set: ");
      Enumeration propertiesEnum = Collections.enumeration(unsetProperties);
      // Example message: "Required properties are not set: dimensionRepository,
      // dimensionItemDescriptorName".
      StringUtils.makeList(propertiesEnum, ", ", message);

      if (isLoggingError()) {
        logError(message.toString());
      }
      throw new ServiceException(message.toString());
    }
  }

  //----------------------------------------
  //  method: checkUnsetProperties
  //----------------------------------------
  protected void checkUnsetProperties(List pUnsetProperties) {}

  //----------------------------------------
  //  method: searchDimensionItem
  //----------------------------------------
  /**
   * This msthod will search a dimension using the property values in pParam. It does
   * that using the RQL stored as the {@link BaseRepositoryItemLookupProcessor#mDimensionItemSearchStatement}
   * property. Any null parameter in the search will be replaced by an "IS NULL" statement.
   * @param pParam the object containing the parameters to be used in the search
   * @return the found repository item in case an item were found using the parameter value
   * found in the pParam; null otherwise.
   */
  protected Object searchDimensionItem(Object pParam)
    throws PropertyNotFoundException, RepositoryException
  {
    // Search the dimension to check if it's necessary to create the item
    if (mDimensionItemSearchStatement == null) {
      // With no statement the search always misses, so the result comes from reloadDimension or
      // the unspecified item.
      return null;
    }

    RepositoryView view =
      mDimensionRepository.getView(mDimensionItemDescriptorName);

    if (view == null) {
      return null;
    }

    Object[] paramsArray;
    // searchParametersPropertyName takes precedence over searchProperties, which are then ignored.
    // Its value must be an Object[] or the cast fails.
    if (mSearchParametersPropertyName != null) {
      paramsArray = (Object[])DynamicBeans.getSubPropertyValue(pParam,
          mSearchParametersPropertyName);
    } else if (mSearchProperties != null) {
      paramsArray = new Object[mSearchProperties.length];

      for (int i = 0; i < mSearchProperties.length; i++) {
        paramsArray[i] = DynamicBeans.getSubPropertyValue(pParam, mSearchProperties[i]);
      }
    } else {
      // With neither property set, the statement is run with no parameters.
      paramsArray = new Object[0];
    }

    String rqlString = mDimensionItemSearchStatement;

    // Each null parameter turns its placeholder into a null test, because "= null" matches
    // nothing. For example, "id = ?0 AND name = ?1" with {"a", null} becomes "id = ?0 AND name IS
    // NULL". Only the exact text " = ?n" is rewritten.
    for (int i = 0; i < paramsArray.length; i++) {
      if (paramsArray[i] == null) {
        rqlString =
          StringUtils.replace(rqlString, " = ?" + i, " IS NULL");
      }
    }

    if (isLoggingDebug()) {
      logDebug("Search at " + mDimensionItemDescriptorName
               + " itemDescriptor with RQL:" + rqlString
               + " and parameters:" + Arrays.asList(paramsArray));
    }

    // The array still holds the null entries. The rewritten RQL simply no longer refers to those
    // indexes.
    RepositoryItem[] result =
      RqlStatement.parseRqlStatement(
          rqlString).executeQuery(view, paramsArray);

    Object resultItem = null;

    // When several items match, only the first one returned is used.
    if ((result != null) && (result.length > 0)) {
      resultItem = result[0];
    }

    return resultItem;
  }

  //----------------------------------------
  //  method: setResultParameterValue
  //----------------------------------------
  /**
   * This method will set the resulting item into the return parameter.
   * @param pObject the object containing the parameter to be set with the result
   * @param pValue the value of the found item
   */
  protected void setResultParameterValue(Object pObject, Object pValue)
    throws PropertyNotFoundException
  {
    if (mResultFromString && pValue != null) {
      // The value is stored through its string form; a null value is written as it is.
      DynamicBeans.setSubPropertyValueFromString(pObject, mResultParameterName, pValue.toString());
    } else {
      DynamicBeans.setSubPropertyValue(pObject, mResultParameterName, pValue);
    }
  }

  private Object getReturnedValue(Object pRepositoryItem)
    throws PropertyNotFoundException
  {
    if (pRepositoryItem == null) {
      return null;
    }

    // The name is resolved with getSubPropertyValue, so it is read as a sub-property path of the
    // item.
    if (mReturnProperty != null) {
      return DynamicBeans.getSubPropertyValue(pRepositoryItem, mReturnProperty);
    } else {
      return pRepositoryItem;
    }
  }

}
