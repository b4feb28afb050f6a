package atg.reporting.datawarehouse.loader;

import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.Date;
import java.util.Properties;

/**
 * Abstract base-class for time interval loads.  
 *
 */
public abstract class AbstractIntervalLoader {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/AbstractIntervalLoader.java#2 $$Change: 651448 $";

  Repository mTimeRepository;
  String mTimeIntervalItemDescriptorName;
  String mTimeIntervalRqlString;
  /**
   * Stored as a short and boxed to Short both for the lookup query and for the ID property.
   */
  short mId;
  String mDefaultLanguageKey;
  Properties mNames;
  Properties mAbbreviations;

  public void setTimeRepository(Repository pTimeRepository) {
    mTimeRepository = pTimeRepository;
  }

  /**
   * @return The repository to load time intervals into.
   */
  public Repository getTimeRepository() {
    return mTimeRepository;
  }

  public void setTimeIntervalItemDescriptorName(String pTimeIntervalItemDescriptorName) {
    mTimeIntervalItemDescriptorName = pTimeIntervalItemDescriptorName;
  }

  /**
   * @return The time interval repository item descriptor.
   */
  public String getTimeIntervalItemDescriptorName() {
    return mTimeIntervalItemDescriptorName;
  }

  public void setTimeIntervalRqlString(String pTimeIntervalRqlString) {
    mTimeIntervalRqlString = pTimeIntervalRqlString;
  }

  /**
   * @return The RQL string used to look up a time interval by its ID.
   */
  public String getTimeIntervalRqlString() {
    return mTimeIntervalRqlString;
  }

  public void setId(short pId) {
    mId = pId;
  }

  /** 
   * The ID loaded in the time interval repository 
   * (must be unique for this repository).
   *
   * @return The loaded time interval ID.
   */
  public short getId() {
    return mId;
  }

  public void setDefaultLanguageKey(String pDefaultLanguageKey) {
    mDefaultLanguageKey = pDefaultLanguageKey;
  }

  /**
   * @return The default language key with which to get the Names and Abbreviations properties.
   */
  public String getDefaultLanguageKey() {
    return mDefaultLanguageKey;
  }

  public void setNames(Properties pNames) {
    mNames = pNames;
  }

  /**
   * @return The names, keyed by language, to load with the interval.
   */
  public Properties getNames() {
    return mNames;
  }

  public void setAbbreviations(Properties pAbbreviations) {
    mAbbreviations = pAbbreviations;
  }

  /**
   * @return The abbreviations, keyed by language, to load with the interval.
   */
  public Properties getAbbreviations() {
    return mAbbreviations;
  }

  /** 
   * @return The timestamp of the start of the interval.
   */
  public abstract Date getStart();

  /** 
   * @return The timestamp of the end of the interval.
   */
  public abstract Date getEnd();

  /**
   * @return RepositoryItem that matches the time interval id.
   */
  public RepositoryItem lookupInterval()
    throws RepositoryException
  {
    // The interval id is the query's only parameter, so the configured RQL string must refer to it
    // as ?0.
    Object[] params = new Object[] {
      new Short(getId())
    };
    RepositoryView repositoryView = getTimeRepository().getView(getTimeIntervalItemDescriptorName());

    RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getTimeIntervalRqlString(), true);
    RepositoryItem[] results = rqlStatement.executeQuery(repositoryView, params);
    
    // Null and empty results both mean the interval is not loaded yet; if several rows match, only
    // the first is used.
    if ((results == null) || (results.length == 0)) {
      return null;
    }

    return results[0];
  }

  /**
   * Loads the time interval object into the time repository.
   */
  public RepositoryItem loadInterval()
    throws RepositoryException
  {

    // Names must be set, or this throws NullPointerException; a missing entry for the default key
    // stores null as NAME.
    String name = getNames().getProperty(getDefaultLanguageKey());
    String abbreviation = null;
    String abbreviation_en = null;
    Date start = getStart();
    Date end = getEnd();
    Short id = new Short(getId());

    RepositoryItem result = lookupInterval();
    // Abbreviations are optional; without them both abbreviation columns are written as null.
    if (getAbbreviations() != null) {
      abbreviation = getAbbreviations().getProperty(getDefaultLanguageKey());
      abbreviation_en = getAbbreviations().getProperty("en");
    }

    // Inserts when no row has this id and otherwise updates the found row, so repeated loads keep
    // one row per id.
    if (result == null) {
      MutableRepository mutableRepository = (MutableRepository) getTimeRepository();
      MutableRepositoryItem mutableItem = mutableRepository.createItem(getTimeIntervalItemDescriptorName());

      mutableItem.setPropertyValue("ID", id);
      mutableItem.setPropertyValue("NAME", name);
      mutableItem.setPropertyValue("NAME_EN", getNames().getProperty("en"));
      mutableItem.setPropertyValue("ABBREVIATION", abbreviation);
      mutableItem.setPropertyValue("ABBREVIATION_EN", abbreviation_en);
      mutableItem.setPropertyValue("START_TIMESTAMP", start);
      mutableItem.setPropertyValue("END_TIMESTAMP", end);

      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException re) {
        // A failed add is tolerated when a row with this id exists afterwards, for example one
        // added concurrently; that row is returned. The original exception is rethrown only if
        // none exists.
        result = lookupInterval();
        if (result == null) {
          throw re;
        }
      }
    }
    else {
      MutableRepository mutableRepository = (MutableRepository) getTimeRepository();
      MutableRepositoryItem mutableItem = mutableRepository.getItemForUpdate(result.getRepositoryId(), getTimeIntervalItemDescriptorName());

      mutableItem.setPropertyValue("NAME", name);
      mutableItem.setPropertyValue("NAME_EN", getNames().getProperty("en"));
      mutableItem.setPropertyValue("ABBREVIATION", abbreviation);
      mutableItem.setPropertyValue("ABBREVIATION_EN", abbreviation_en);
      mutableItem.setPropertyValue("START_TIMESTAMP", start);
      mutableItem.setPropertyValue("END_TIMESTAMP", end);

      // The row exists, so a failed update reaches the caller.
      mutableRepository.updateItem(mutableItem);
    }
    
    return result;
  }

}
