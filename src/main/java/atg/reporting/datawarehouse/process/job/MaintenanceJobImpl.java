package atg.reporting.datawarehouse.process.job;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.rql.RqlStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Finds items whose reference property is null or points to id 0 and whose search property is set.
 * Each one is linked to the item MaintenanceService finds for it. Setters that change the query
 * text rebuild it if it was already built.
 */
public class MaintenanceJobImpl
  extends GenericService
  implements MaintenanceJob
{

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/MaintenanceJobImpl.java#2 $$Change: 651448 $";

  private boolean mValid;

  /**
   * Return the value of property 'valid'.
   * 
   * @return the value of property 'valid'
   */
  @Override
  public boolean isValid ()
  {
    return mValid;
  }

  /* Job name */
  private String mName;

  /**
   * Return the value of property 'name'.
   * 
   * @return the value of property 'name'
   */
  @Override
  public String getName ()
  {
    return mName;
  }

  /**
   * Set the value of property 'name'.
   * 
   * @param pName the name to set
   */
  public void setName (String pName)
  {
    mName = pName;
  }

  /**
   * {@link MutableRepository} to be used during the maintenance process
   */
  private MutableRepository mRepository;

  /**
   * Return the value of property 'repository'.
   * 
   * @return the value of property 'repository'
   */
  public MutableRepository getRepository ()
  {
    return mRepository;
  }

  /**
   * Set the value of property 'repository'.
   * 
   * @param pRepository the repository to set
   */
  public void setRepository (MutableRepository pRepository)
  {
    this.mRepository = pRepository;
  }

  /**
   * Item descriptor to be used when being accessed through the repository.
   */
  private String mItemDescriptorName;

  /**
   * Return the value of property 'itemDescriptorName'.
   * 
   * @return the value of property 'itemDescriptorName'
   */
  public String getItemDescriptorName ()
  {
    return mItemDescriptorName;
  }

  /**
   * Set the value of property 'itemDescriptorName'.
   * 
   * @param pItemDescriptorName the itemDescriptorName to set
   */
  public void setItemDescriptorName (String pItemDescriptorName)
  {
    this.mItemDescriptorName = pItemDescriptorName;
  }

  /**
   * Name of the search property on the item descriptor.
   */
  private String mSearchPropertyName;

  /**
   * Return the value of property 'searchPropertyName'.
   * 
   * @return the value of property 'searchPropertyName'
   */
  public String getSearchPropertyName ()
  {
    return mSearchPropertyName;
  }

  /**
   * Set the value of property 'searchPropertyName'.
   * 
   * @param pSearchPropertyName the searchPropertyName to set
   */
  public void setSearchPropertyName (String pSearchPropertyName)
  {
    mSearchPropertyName = pSearchPropertyName;
    if (mSearchStatement != null) {
      // search statement is already initialized -- rebuild it
      updateSearchStatement();
    }
  }

  /**
   * Name of the property that reference the target item.
   */
  private String mReferencePropertyName;

  /**
   * Return the value of property 'referencePropertyName'.
   * 
   * @return the value of property 'referencePropertyName'
   */
  public String getReferencePropertyName ()
  {
    return mReferencePropertyName;
  }

  /**
   * Set the value of property 'referencePropertyName'.
   * 
   * @param pReferencePropertyName the referencePropertyName to set
   */
  public void setReferencePropertyName (String pReferencePropertyName)
  {
    mReferencePropertyName = pReferencePropertyName;
    if (mSearchStatement != null) {
      // search statement is already initialized -- rebuild it
      updateSearchStatement();
    }
  }

  /**
   * Name of the time stamp property on the item descriptor.
   */
  private String mDateTimestampPropertyName;

  /**
   * Return the value of property 'dateTimestampPropertyName'.
   * 
   * @return the value of property 'dateTimestampPropertyName'
   */
  public String getDateTimestampPropertyName ()
  {
    return mDateTimestampPropertyName;
  }

  /**
   * Set the value of property 'dateTimestampPropertyName'.
   * 
   * @param pDateTimestampPropertyName the dateTimestampPropertyName to set
   */
  public void setDateTimestampPropertyName (String pDateTimestampPropertyName)
  {
    mDateTimestampPropertyName = pDateTimestampPropertyName;
    // The timestamp filter is on exactly when a timestamp property name is set. Switching it
    // changes the query's placeholders: the date takes ?0 and the RANGE start moves to ?1.
    mValidateTime = (mDateTimestampPropertyName != null);
    if (mSearchStatement != null) {
      // search statement is already initialized -- rebuild it
      updateSearchStatement();
    }
  }

  /**
   * Only items whose time stamp lies within this number of days before now
   * are picked.
   */
  private int mMaintenanceExpirationDays = 3;

  /**
   * Return the value of property 'maintenanceExpirationDays'.
   * 
   * @return the value of property 'maintenanceExpirationDays'
   */
  public int getMaintenanceExpirationDays ()
  {
    return mMaintenanceExpirationDays;
  }

  /**
   * Set the value of property 'maintenanceExpirationDays'.
   * 
   * @param pMaintenanceExpirationDays
   *          the maintenanceExpirationDays to set
   */
  public void setMaintenanceExpirationDays (int pMaintenanceExpirationDays)
  {
    // No rebuild is needed, because the day count only feeds the date parameter, which is computed
    // on each query.
    mMaintenanceExpirationDays = pMaintenanceExpirationDays;
  }

  /**
   * Lookup pairs used to find the reference item.
   * <p>
   * pairs (lookup parameter name -> maintenance item property name)
   */
  private Map mLookupMap;

  /**
   * Return the value of property 'lookupMap'.
   * 
   * @return the value of property 'lookupMap'
   */
  public Map getLookupMap ()
  {
    return mLookupMap;
  }

  /**
   * Set the value of property 'lookupMap'.
   * 
   * @param pLookupMap the lookupMap to set
   */
  public void setLookupMap (Map pLookupMap)
  {
    this.mLookupMap = pLookupMap;
  }

  /**
   * Properties copied from the reference item to the maintenance item.
   * <p>
   * pairs (target property name -> source property name)
   */
  private Map mCopyProperties;

  /**
   * Return the value of property 'copyProperties'.
   * 
   * @return the value of property 'copyProperties'
   */
  public Map getCopyProperties ()
  {
    return mCopyProperties;
  }

  /**
   * Set the value of property 'copyProperties'.
   * 
   * @param pCopyProperties the copyProperties to set
   */
  public void setCopyProperties (Map pCopyProperties)
  {
    this.mCopyProperties = pCopyProperties;
  }

  /**
   * Batch size
   */
  private int mBatchSize = 100;

  /**
   * @see atg.reporting.datawarehouse.process.job.MaintenanceJob#getBatchSize()
   */
  @Override
  public int getBatchSize ()
  {
    return mBatchSize;
  }

  /**
   * Set the value of property 'batchSize'.
   * 
   * @param pBatchSize the batchSize to set
   */
  public void setBatchSize (int pBatchSize)
  {
    // A value of 0 or less drops the RANGE clause, so one query returns every match.
    // MaintenanceService also stops after one pass when this is 0.
    this.mBatchSize = pBatchSize;
    if (mSearchStatement != null) {
      // search statement is already initialized -- rebuild it
      updateSearchStatement();
    }
  }

  /**
   * Used for further customizing of search query This string is added to the
   * default query with 'AND' operator.
   */
  private String mAdditionalStatement;

  /**
   * Return the value of property 'additionalStatement'.
   * 
   * @return the value of property 'additionalStatement'
   */
  public String getAdditionalStatement ()
  {
    return mAdditionalStatement;
  }

  /**
   * Set the value of property 'additionalStatement'.
   * 
   * @param pAdditionalStatement the additionalStatement to set
   */
  public void setAdditionalStatement (String pAdditionalStatement)
  {
    this.mAdditionalStatement = pAdditionalStatement;
    if (mSearchStatement != null) {
      // search statement is already initialized -- rebuild it
      updateSearchStatement();
    }
  }

  /**
   * Whether to validate the date timestamp.
   */
  private boolean mValidateTime = false;

  /**
   * The search query.
   */
  private RqlStatement mSearchStatement = null;

  /**
   * @see atg.nucleus.GenericService#doStartService()
   */
  @Override
  public void doStartService ()
    throws ServiceException
  {
    super.doStartService();
    checkProperties();
  }

  /**
   * @see atg.reporting.datawarehouse.process.job.MaintenanceJob#getMaintenanceItems(int)
   */
  @Override
  public RepositoryItem[] getMaintenanceItems (int pStartIndex)
    throws Exception
  {
    RqlStatement statement = getSearchStatement();
    // A statement that could not be parsed fails the job with its reason, logged when it was built.
    if (statement == null) {
      throw new RepositoryException("No search statement for " + mItemDescriptorName);
    }
    ArrayList paramList = new ArrayList();
    // Parameter order must match the placeholders from updateSearchStatement: the cutoff date
    // first, then the start index.
    if (mValidateTime) {
      DateTime now = new DateTime();
      // With 3 expiration days, the cutoff is now minus 3 days, and only items stamped at or after
      // it match.
      paramList.add(now.minusDays(getMaintenanceExpirationDays()).toDate());
    }
    // The start index is passed only when the query has a RANGE clause to consume it.
    if (mBatchSize > 0) {
      paramList.add(new Integer(pStartIndex));
    }
    Object params[] = new Object[paramList.size()];
    paramList.toArray(params);
    return statement.executeQuery(
      mRepository.getView(mItemDescriptorName), params);
  }

  /**
   * @see atg.reporting.datawarehouse.process.job.MaintenanceJob#getLookupParameters(atg.repository.RepositoryItem,
   *      java.lang.String[])
   */
  @Override
  public Object[] getLookupParameters (RepositoryItem pItem,
                                       String[] pLookupParameters)
    throws Exception
  {
    // A null or empty name list gives an empty parameter array rather than an error.
    if ((pLookupParameters == null) || (pLookupParameters.length == 0)) {
      return new Object[0];
    }
    Object[] result = new Object[pLookupParameters.length];
    for (int i = 0; i < pLookupParameters.length; i++) {
      // Every requested name must be a key in the lookup map. Otherwise this throws, and
      // MaintenanceService rolls back the whole job.
      if (!mLookupMap.containsKey(pLookupParameters[i])) {
        String msg = "Can not get required property \"" + pLookupParameters[i]
          + "\" from item " + pItem;
        throw new IllegalArgumentException(msg);
      }
      String keyValue = (String) mLookupMap.get(pLookupParameters[i]);
      // The map value is a property path on the maintenance item and may be nested.
      result[i] = DynamicBeans.getSubPropertyValue(pItem, keyValue);
    }
    return result;
  }

  /**
   * @see MaintenanceJob#updateMaintenanceItem(RepositoryItem, RepositoryItem)
   */
  @Override
  public void updateMaintenanceItem (RepositoryItem pMaintenanceItem,
                                     RepositoryItem pUpdateItem)
    throws Exception
  {
    // Once the reference is set, the item no longer matches the search query, which selects only
    // null or id-0 references. MaintenanceService relies on this when it advances its start index.
    DynamicBeans.setSubPropertyValue(pMaintenanceItem,
                                     mReferencePropertyName,
                                     pUpdateItem);
    // The copy map is keyed by the target property on the maintenance item, and each value is the
    // source path on the update item.
    copyProperties(pMaintenanceItem, pUpdateItem);
    // The change is written through the mutable form of the item.
    mRepository.updateItem(RepositoryUtils
      .getMutableRepositoryItem(pMaintenanceItem));
  }

  /**
   * Check required properties.
   * 
   * @throws ServiceException if some properties are not set
   */
  public void checkProperties ()
    throws ServiceException
  {
    List requiredProperties = new ArrayList();

    if (mName == null) {
      requiredProperties.add("name");
    }
    if (mRepository == null) {
      requiredProperties.add("repository");
    }
    if (mItemDescriptorName == null) {
      requiredProperties.add("itemDescriptorName");
    }
    if (mSearchPropertyName == null) {
      requiredProperties.add("searchPropertyName");
    }
    if (mReferencePropertyName == null) {
      requiredProperties.add("referencePropertyName");
    }

    // Stays false while any required property is unset; the exception below then stops the service
    // from starting.
    mValid = requiredProperties.isEmpty();

    if (!requiredProperties.isEmpty()) {
      StringBuffer message = new StringBuffer("Required properties are not set: ");
      Enumeration propertiesEnum = Collections.enumeration(requiredProperties);
      StringUtils.makeList(propertiesEnum, ", ", message);
      if (isLoggingError()) {
        logError(message.toString());
      }
      throw new ServiceException(message.toString());
    }
  }

  //
  // Helper methods
  //
  /**
   * Returns the search statement. If the search query (RqlStatement) was not
   * initialized yet, initializes it from the parameters.
   */
  protected RqlStatement getSearchStatement ()
  {
    // Built on first use from the current properties. Later setter calls rebuild it.
    if (mSearchStatement == null) {
      updateSearchStatement();
    }
    return mSearchStatement;
  }

  /**
   * Updates the search statement when parameters that can modify it change.
   */
  private void updateSearchStatement ()
  {
    StringBuffer buf = new StringBuffer();
    // Example: with reference "ref", search "key", timestamp "ts" and batch 100, the query is
    // ((ref IS NULL) OR (ref.id = 0)) AND ( NOT (key IS NULL)) AND (ts >= ?0) ORDER BY id RANGE
    // ?1+100.
    buf.append("((").append(mReferencePropertyName).append(" IS NULL) OR (").append(
      mReferencePropertyName).append(".id = 0)) ");
    buf.append("AND");
    buf.append(" ( NOT (").append(mSearchPropertyName).append(" IS NULL))");
    if (mValidateTime) {
      buf.append(" AND (").append(mDateTimestampPropertyName).append(
        " >= ?0)");
    }
    if (mAdditionalStatement != null) {
      buf.append(" AND (").append(mAdditionalStatement).append(")");
    }
    // A fixed order by id keeps RANGE windows consistent from one batch query to the next.
    buf.append(" ORDER BY id");
    if (mBatchSize > 0) {
      // The start-index placeholder is ?1 when the date parameter occupies ?0, and ?0 otherwise.
      buf.append(" RANGE ").append(mValidateTime ? "?1+" : "?0+").append(
        mBatchSize);
    }
    if (isLoggingDebug()) {
      logDebug("search statement for " + mItemDescriptorName + " : \""
        + buf.toString() + "\"");
    }
    // If parsing fails, mSearchStatement keeps its previous value, which is null on the first
    // build; getMaintenanceItems then fails.
    try {
      mSearchStatement = RqlStatement.parseRqlStatement(buf.toString());
    }
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Could not initialize RQL statement \"" + buf.toString()
          + "\"", re);
      }
    }
  }

  /**
   * Copies property values
   * 
   * @param pDestItem the destination item
   * @param pItem the source item
   * @throws PropertyNotFoundException
   */
  private void copyProperties (RepositoryItem pDestItem, RepositoryItem pItem)
    throws PropertyNotFoundException
  {
    // A null or empty copy map leaves the maintenance item's other properties untouched.
    if ((mCopyProperties == null) || (mCopyProperties.size() == 0)) {
      return;
    }
    Iterator it = mCopyProperties.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      String property = (String) entry.getValue();
      // The value is read from the source by its path and written to the target under the map key;
      // either may be nested.
      Object value = DynamicBeans.getSubPropertyValue(pItem, property);
      DynamicBeans.setSubPropertyValue(pDestItem, key, value);
    }
  }
}
