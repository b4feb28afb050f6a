package atg.reporting.datawarehouse.process;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.text.MessageFormat;

/**
 * This class provides an interface into the data warehouse for looking up
 * information about dimension tables records.
 * 
 */

public class DimensionRepositoryLookup extends GenericService
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DimensionRepositoryLookup.java#2 $$Change: 651448 $";

  /**
   * Every query and item fetch in this class goes through this repository, so it must be set
   * before any lookup.
   */
  private Repository    mDataWarehouseRepository;
 
  public Repository getDataWarehouseRepository()
  {
    return mDataWarehouseRepository;
  }

  public void setDataWarehouseRepository(Repository pDataWarehouseRepository)
  {
    mDataWarehouseRepository = pDataWarehouseRepository;
  }

  /** The RQL statement used to search for the most recent item in the warehouse **/
  private String         mSearchCurrentStatement;

  /**
   * The MessageFormat version of mSearchCurrentStatement.
   */
  private MessageFormat  mSearchCurrentStatementFormat;

  /**
   * The RQL statement used to search for the most recent item in the
   * warehouse.
   */
  public String getSearchCurrentStatement()
  {
    return mSearchCurrentStatement;
  }

  public void setSearchCurrentStatement(String pSearchCurrentStatement)
  {
    mSearchCurrentStatement = pSearchCurrentStatement;

    // Create the message format version
    mSearchCurrentStatementFormat = new MessageFormat(mSearchCurrentStatement);
  }

  private String mUnspecifiedRecordId;

  /**
   * The ID of a record in the warehouse repository which explicitly states
   * that the field has not been specified.
   */
  public String getUnspecifiedRecordId()
  {
    return mUnspecifiedRecordId;
  }

  public void setUnspecifiedRecordId(String pUnspecifiedRecordId)
  {
    mUnspecifiedRecordId = pUnspecifiedRecordId;
  }

  String mStartDateProperty = "startDate";

  public String getStartDateProperty()
  {
    return mStartDateProperty;
  }

  public void setStartDateProperty(String pStartDateProperty)
  {
    mStartDateProperty = pStartDateProperty;
  }

  String mEndDateProperty = "endDate";

  public String getEndDateProperty()
  {
    return mEndDateProperty;
  }

  public void setEndDateProperty(String pEndDateProperty)
  {
    mEndDateProperty = pEndDateProperty;
  }

  String mLastUpdateProperty = "lastUpdate";

  public String getLastUpdateProperty()
  {
    return mLastUpdateProperty;
  }

  public void setLastUpdateProperty(String pLastUpdateProperty)
  {
    mLastUpdateProperty = pLastUpdateProperty;
  }

  String mDeletedProperty = "deleted";

  public String getDeletedProperty()
  {
    return mDeletedProperty;
  }

  public void setDeletedProperty(String pDeletedProperty)
  {
    mDeletedProperty = pDeletedProperty;
  }

  String mMostRecentProperty = "mostRecent";

  public String getMostRecentProperty()
  {
    return mMostRecentProperty;
  }

  public void setMostRecentProperty(String pMostRecentProperty)
  {
    mMostRecentProperty = pMostRecentProperty;
  }

  /**
   * This finds the current version of the dimension item given the item type,
   * the natural key, and the natural key identifier.
   * 
   * @param pItemDescriptorName -
   *          The item descriptor of the item to look for.
   * @param pNaturalKey -
   *          The property used to uniquely identify the item within the
   *          owning dimension table.
   * @param pNaturalId -
   *          The unique identifier used to specify the item within the
   *          owning dimension table.
   * @return The requested RepositoryItem if it is found.
   */
  public RepositoryItem lookupCurrentItem(String pItemDescriptorName,
                                          String pNaturalKey,
                                          String pNaturalId)
  throws RepositoryException, DimensionLookupException
  {
    // An unknown item descriptor is reported as DimensionLookupException rather than left to fail
    // later in the query.
    RepositoryView view = mDataWarehouseRepository.getView(pItemDescriptorName);
    if (view == null) {
      throw new DimensionLookupException("Item descriptor " + pItemDescriptorName + " is not valid");
    }
    // Format the prepared statment string with all of the passed in
    // parameters
    String searchCurrentStatement = mSearchCurrentStatementFormat.format(new Object[] { pNaturalKey });

    // Create the RQL statement
    RqlStatement searchCurrentStatementRql = RqlStatement.parseRqlStatement(searchCurrentStatement,
                                                                            true);

    // Now execute the query against the repository, we only expect one result
    // (at least for active items).
    RepositoryItem[] result = searchCurrentStatementRql.executeQuery(view, new Object[] { pNaturalId });

    // Both a null and an empty result mean no current record, and the caller gets null.
    if (result == null || result.length == 0) {
      return null;
    } else if (result.length > 1) {
      if (isLoggingWarning()) {
        logWarning("More than one current item found for item type '" + pItemDescriptorName
                      + "' with natural key of '" + pNaturalKey + "' set to '" + pNaturalId + "'");
      }
    }

    return result[0];
  }

  /**
   * Looks for the unspecified record of an item type using the configured
   * unspecified record id. This method assumes that there is an item in the
   * dimension table which has the same ID for all item types.
   * 
   * @param pItemDescriptorName -
   *          The item descriptor which specifies the unspecified record.
   * @return Null if the unspecified record id is missing or the
   *         RepositoryItem of the specific item type as specified by
   *         unspecifiedRecordId.
   */
  public RepositoryItem lookupUnspecifiedItem(String pItemDescriptorName)
  throws RepositoryException
  {
    // With no configured id, null is returned without querying the repository.
    if (mUnspecifiedRecordId != null) {
      return mDataWarehouseRepository.getItem(mUnspecifiedRecordId,
                                              pItemDescriptorName);
    } else {
      return null;
    }
  }

  /**
   * Looks for the unspecified record of an item type. This method allows a
   * specific id to be defined as the unspecified case for an item; if it is
   * null the configured unspecified record id is used.
   * 
   * @param pItemDescriptorName -
   *          The item descriptor which specifies the unspecified record.
   * @param pUnspecifiedRecordId -
   *          The id of the item which specifies the unspecified case for the
   *          item type.
   * @return Null if no unspecified record id is available, otherwise the
   *         RepositoryItem of the specific item type with that id.
   */
  public RepositoryItem lookupUnspecifiedItem(String pItemDescriptorName,
                                              String pUnspecifiedRecordId)
  throws RepositoryException
  {
    // A null id falls back to the configured unspecified record id, which may itself be null and
    // then yields null.
    if (pUnspecifiedRecordId == null) {
      return lookupUnspecifiedItem(pItemDescriptorName);
    }
    // A non-null id always overrides the configured one, even when both are set.
    return mDataWarehouseRepository.getItem(pUnspecifiedRecordId,
                                            pItemDescriptorName);
  }
}
