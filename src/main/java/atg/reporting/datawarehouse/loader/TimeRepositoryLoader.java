package atg.reporting.datawarehouse.loader;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.Date;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.ReadableInstant;

/**
 * This component is used to load the time dimensions into the
 * Time repository directly from a set of dates.  The correct
 * time dimension entry for each date will be added to the repository
 * if it doesn't already exist in the repository, otherwise the
 * repository id of the already-existing equivalent time dimension
 * item will be returned.
 *
 * The timezone used for date calculations is defined via
 * the DateTimeZoneID property, which must be the ID of a Joda Time
 * DateTimeZone.  If the caller does not provide this property when
 * configuring the component, the JVM's timezone will be used.
 */
public class TimeRepositoryLoader
  extends GenericService
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/TimeRepositoryLoader.java#2 $$Change: 651448 $";

  /**
   * Repository used to store time dimension information 
   **/
  
  Repository mTimeRepository;
  public void setTimeRepository(Repository pTimeRepository) { mTimeRepository = pTimeRepository; }
  public Repository getTimeRepository() { return mTimeRepository; }
  
  /**
   * The ID of a Joda Time DateTimeZone (i.e. a timezone name) used
   * to generate timezone offsets used when converting between millis
   * and Date objects.
   **/
  
  // the default is this JVM's timezone
  String mDateTimeZoneID = DateTimeZone.getDefault().toString();
  
  /**
   * The default ID is the JVM zone as it was when this component was constructed. Later changes to
   * the JVM default do not affect it.
   */
  public void setDateTimeZoneID(String pDateTimeZoneID)
  {
    mDateTimeZoneID = pDateTimeZoneID;
  }
  
  public String getDateTimeZoneID()
  {
    return mDateTimeZoneID;
  }
  
  /**
   * An array of interval loaders.
   **/
  
  AbstractIntervalLoader[] mTimeIntervals;
  
  public void setTimeIntervals(AbstractIntervalLoader[] pTimeIntervals)
  {
    mTimeIntervals = pTimeIntervals;
  }
  
  public AbstractIntervalLoader[] getTimeIntervals()
  {
    return mTimeIntervals;
  }
  
  /**
   * The "itemDescriptorName" property used to query for year items in the 
   * time dimension repository.
   **/
  String mYearItemDescriptorName;
  
  public void setYearItemDescriptorName(String pYearItemDescriptorName)
  {
    mYearItemDescriptorName = pYearItemDescriptorName;
  }

  public String getYearItemDescriptorName()
  {
    return mYearItemDescriptorName;
  }
  
  String mMonthItemDescriptorName;
  
  public void setMonthItemDescriptorName(String pMonthItemDescriptorName)
  {
    mMonthItemDescriptorName = pMonthItemDescriptorName;
  }

  public String getMonthItemDescriptorName()
  {
    return mMonthItemDescriptorName;
  }
    
  String mQuarterItemDescriptorName;

  public void setQuarterItemDescriptorName(String pQuarterItemDescriptorName)
  {
    mQuarterItemDescriptorName = pQuarterItemDescriptorName;
  }
  
  public String getQuarterItemDescriptorName()
  {
    return mQuarterItemDescriptorName;
  }
  
  String mWeekItemDescriptorName;

  public void setWeekItemDescriptorName(String pWeekItemDescriptorName)
  {
    mWeekItemDescriptorName = pWeekItemDescriptorName;
  }
  
  public String getWeekItemDescriptorName()
  {
    return mWeekItemDescriptorName;
  }
  
  String mDayItemDescriptorName;

  public void setDayItemDescriptorName(String pDayItemDescriptorName)
  {
    mDayItemDescriptorName = pDayItemDescriptorName;
  }
  
  public String getDayItemDescriptorName()
  {
    return mDayItemDescriptorName;
  }
  
  String mHourItemDescriptorName;

  public void setHourItemDescriptorName(String pHourItemDescriptorName)
  {
    mHourItemDescriptorName = pHourItemDescriptorName;
  }
  
  public String getHourItemDescriptorName()
  {
    return mHourItemDescriptorName;
  }
  
  String mTODItemDescriptorName;

  public void setTODItemDescriptorName(String pTODItemDescriptorName)
  {
    mTODItemDescriptorName = pTODItemDescriptorName;
  }
  
  public String getTODItemDescriptorName()
  {
    return mTODItemDescriptorName;
  }
  
  /**
   * The RQL queries used when loading each time dimension.
   **/
  String mYearRqlString;
  
  public void setYearRqlString(String pYearRqlString)
  {
    mYearRqlString = pYearRqlString;
  }

  public String getYearRqlString()
  {
    return mYearRqlString;
  }
  
  String mMonthRqlString;
  
  public void setMonthRqlString(String pMonthRqlString)
  {
    mMonthRqlString = pMonthRqlString;
  }

  public String getMonthRqlString()
  {
    return mMonthRqlString;
  }
    
  String mQuarterRqlString;

  public void setQuarterRqlString(String pQuarterRqlString)
  {
    mQuarterRqlString = pQuarterRqlString;
  }
  
  public String getQuarterRqlString()
  {
    return mQuarterRqlString;
  }
  
  String mWeekRqlString;

  public void setWeekRqlString(String pWeekRqlString)
  {
    mWeekRqlString = pWeekRqlString;
  }
  
  public String getWeekRqlString()
  {
    return mWeekRqlString;
  }
  
  String mDayRqlString;
  
  public void setDayRqlString(String pDayRqlString)
  {
    mDayRqlString = pDayRqlString;
  }
  
  public String getDayRqlString()
  {
    return mDayRqlString;
  }
  
  String mHourRqlString;
  
  public void setHourRqlString(String pHourRqlString)
  {
    mHourRqlString = pHourRqlString;
  }
  
  public String getHourRqlString()
  {
    return mHourRqlString;
  }
  
  String mTODRqlString;
  
  public void setTODRqlString(String pTODRqlString)
  {
    mTODRqlString = pTODRqlString;
  }
  
  public String getTODRqlString()
  {
    return mTODRqlString;
  }
  
  /** 
   * Return the Joda Time DateTimeZone that should be used
   * for any DateTime-related operations, i.e. any conversions between
   * millis and Date objects must use this same TimeZone.
   **/
  
  public DateTimeZone getDateTimeZone()
  {
    DateTimeZone dateTimeZone = null;
    String id = getDateTimeZoneID();
    // A null ID yields a null zone, which the Joda constructors used in this class treat as the
    // JVM default zone.
    if (id != null) {
      // forID throws IllegalArgumentException for an unknown ID. Because the zone is resolved
      // again on every call, a bad DateTimeZoneID fails at the first date calculation, not when
      // the property is set.
      dateTimeZone = DateTimeZone.forID(id);
    }
    return dateTimeZone;
  }
   
  /** 
   * Query the given itemDescriptorName with the given RQL String
   * and parameters.  The first item matching the query will be
   * returned, or null if there is none.
   **/
  private RepositoryItem queryItem(String pItemDescriptorName,
                                   String pRqlString,
                                   Object[] pParams)
    throws RepositoryException
  {
    RepositoryView repositoryView =
      getTimeRepository().getView(pItemDescriptorName);
    RqlStatement rqlStatement =
      RqlStatement.parseRqlStatement(pRqlString, true);
    // Every lookup in this class passes exactly one value. If several items match, only the first
    // one returned is used.
    RepositoryItem[] results = rqlStatement.executeQuery(repositoryView, pParams);
    // A null result and an empty result both mean no match.
    if ((results != null) && (results.length != 0)) {
      return results[0];
    }
    return null;
  }
  
  /**
   * Find the Year that is equivalent to the given Instant's year.
   **/
  RepositoryItem lookupYear(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    // The year is read in the configured zone. An instant in the first minutes of a year in UTC
    // can still belong to the previous year in a zone behind UTC.
    int yearOfEra = dateTime.getYearOfEra();
 
    // set the time of the DateMidnight back to the beginning of
    // the year
    DateMidnight timestamp = new DateMidnight(yearOfEra, 1, 1, getDateTimeZone());
    
    // The query parameter is the year's first midnight in the configured zone, and loadYear stores
    // that same instant as YEAR_TIMESTAMP. The RQL takes it as its single positional parameter. If
    // the zone ID changes between runs, the same year gets a different key, and a later load
    // creates a second Year item.
    RepositoryItem result =
      queryItem(getYearItemDescriptorName(), getYearRqlString(),
                new Object[]{timestamp.toDate()});
    
    return result;
  }
  
  /**
   * Set up and store the entries for the Year that contains the
   * given Instant, if the Time repository does not already contain a
   * Year entry for that Year.  Returns the existing Year item or the
   * newly-created Year item if the input Instant falls within a Year.
   **/
  RepositoryItem loadYear(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    // set the time of the DateMidnight back to the beginning of
    // the year
    DateMidnight timestamp = 
      new DateMidnight(yearOfEra, 1, 1, getDateTimeZone());
        
    // Look up first so that repeated loads of any instant in the same year return one item. The
    // timestamp above is needed only when the item has to be created.
    RepositoryItem result = lookupYear(pTimestamp);
    
    if (result == null) {
      
      // Creating an item needs a MutableRepository, and the cast throws ClassCastException
      // otherwise. Lookups need only a plain Repository, so a load against a read-only repository
      // fails only when the item is missing.
      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getYearItemDescriptorName());
      
      // assign the properties that are provided to the
      // Year
      mutableItem.setPropertyValue("YEAR_TIMESTAMP", timestamp.toDate());
      mutableItem.setPropertyValue("YEAR_OF_ERA", new Integer(yearOfEra));
      
      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the Year may have been added in the meantime; look it up
        // again before giving up
        result = lookupYear(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Find the Quarter that is equivalent to the given Instant's 
   * year/quarter.
   **/
  RepositoryItem lookupQuarter(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    int monthOfYear = dateTime.getMonthOfYear();
    int quarterOfYear = 0;
    // Joda months are always 1 to 12, so one branch always matches and quarterOfYear never stays
    // 0. Example: month 8 gives quarter 3.
    if ((monthOfYear >= 1) && (monthOfYear <= 3)) {
      quarterOfYear = 1;
    }
    else if ((monthOfYear >= 4) && (monthOfYear <= 6)) {
      quarterOfYear = 2;
    }
    else if ((monthOfYear >= 7) && (monthOfYear <= 9)) {
      quarterOfYear = 3;
    }
    else if ((monthOfYear >= 10) && (monthOfYear <= 12)) {
      quarterOfYear = 4;
    }
    
    // set the time of the DateMidnight back to the start of the quarter
    DateMidnight timestamp = 
      new DateMidnight(yearOfEra, (quarterOfYear - 1)*3 + 1, 1, getDateTimeZone());
        
    // Quarters are keyed by midnight on the first day of the quarter's first month, in the
    // configured zone.
    RepositoryItem result =
      queryItem(getQuarterItemDescriptorName(), getQuarterRqlString(),
                new Object[]{timestamp.toDate()});
    
    return result;
  }
  
  /**
   * Set up and store the entries for the Quarter that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that Quarter.
   *
   * If the caller knows the ID of the parent Year item, they can
   * provide that ID and save us the cost of finding it from the
   * Instant. Returns the existing Quarter item or the newly-created
   * Quarter item if the input Instant falls within a new Quarter.
   **/
  RepositoryItem loadQuarter(ReadableInstant pTimestamp, String pYearId)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
    int monthOfYear = dateTime.getMonthOfYear();
    int quarterOfYear = 0;
    // Same month-to-quarter mapping as lookupQuarter. The two must agree for the stored key to be
    // found again.
    if ((monthOfYear >= 1) && (monthOfYear <= 3)) {
      quarterOfYear = 1;
    }
    else if ((monthOfYear >= 4) && (monthOfYear <= 6)) {
      quarterOfYear = 2;
    }
    else if ((monthOfYear >= 7) && (monthOfYear <= 9)) {
      quarterOfYear = 3;
    }
    else if ((monthOfYear >= 10) && (monthOfYear <= 12)) {
      quarterOfYear = 4;
    }

    // (quarter - 1) * 3 + 1 is the quarter's first month: quarter 1 starts in month 1, quarter 3
    // in month 7, quarter 4 in month 10.
    DateMidnight timestamp
      = new DateMidnight(yearOfEra, (quarterOfYear - 1)*3 + 1, 1, getDateTimeZone());
    
    RepositoryItem result = lookupQuarter(pTimestamp);
    
    if (result == null) {
    
      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getQuarterItemDescriptorName());
    
      // A supplied pYearId is stored as given and is not checked against the instant's year.
      String yearId = pYearId;
      if (yearId == null) {
        // The Year is resolved from the quarter's first midnight, which always lies in the same
        // calendar year as the input.
        RepositoryItem yearItem = loadYear(timestamp);
        yearId = yearItem.getRepositoryId();
      }
    
      // QOY_ID holds the quarter number as text, "1" to "4", next to the numeric QTR_OF_YEAR.
      String qoyId = String.valueOf(quarterOfYear);
      
      // assign the properties that are provided to the
      // Quarter
      mutableItem.setPropertyValue("YEAR_ID", yearId);
      mutableItem.setPropertyValue("QOY_ID", qoyId);
      mutableItem.setPropertyValue("QTR_TIMESTAMP", timestamp.toDate());
      mutableItem.setPropertyValue("QTR_OF_YEAR", new Integer(quarterOfYear));

      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the Quarter may have been added in the meantime; look it up
        // again before giving up
        result = lookupQuarter(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Find the Month that is equivalent to the given Instant's 
   * year/quarter/month.
   **/
  RepositoryItem
    lookupMonth(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    int monthOfYear = dateTime.getMonthOfYear();
    
    // set the time of the DateMidnight back to the beginning of
    // the Month
    DateMidnight timestamp = 
      new DateMidnight(yearOfEra, monthOfYear, 1, getDateTimeZone());
        
    // Months are keyed by midnight on day 1 of the month in the configured zone.
    RepositoryItem result =
      queryItem(getMonthItemDescriptorName(), getMonthRqlString(),
                new Object[]{timestamp.toDate()});
    
    return result;
  }
  
  /**
   * Set up and store the entries for the Month that contains the 
   * given Instant, if the Time repository does not already contain
   * an entry for that Month.  Returns the existing Month item or 
   * the newly-created Month item if the input Instant falls within
   * a new Month.
   *
   * If a caller knows the IDs of the Year and Quarter that contain
   * that Month, they can provide those IDs and save us the cost of
   * finding those parent IDs from the Instant.
   **/
  RepositoryItem loadMonth(ReadableInstant pTimestamp, String pYearId, String pQtrId)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
    int monthOfYear = dateTime.getMonthOfYear();

    // set the time of the DateMidnight back to the beginning of
    // the Month
    DateMidnight timestamp = 
      new DateMidnight(yearOfEra, monthOfYear, 1, getDateTimeZone());
    
    RepositoryItem result = lookupMonth(pTimestamp);
    
    if (result == null) {

      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getMonthItemDescriptorName());
      
      String yearId = pYearId;
      if (yearId == null) {
        RepositoryItem yearItem = loadYear(timestamp);
        yearId = yearItem.getRepositoryId();
      }

      // MOY_ID is the month number as text, "1" to "12". QTR_ID and YEAR_ID hold parent repository
      // IDs instead.
      String moyId = String.valueOf(timestamp.getMonthOfYear());
      
      // The Quarter is loaded after the Year and is handed yearId, so a missing Year is resolved
      // once here and not again inside loadQuarter. A supplied pQtrId is stored as given.
      String qtrId = pQtrId;
      if (qtrId == null) {
        RepositoryItem quarterItem = loadQuarter(timestamp, yearId);
        qtrId = quarterItem.getRepositoryId();
      }
      
      // assign the properties that are provided to the
      // Month
      mutableItem.setPropertyValue("YEAR_ID", yearId);
      mutableItem.setPropertyValue("QTR_ID", qtrId);
      mutableItem.setPropertyValue("MOY_ID", moyId);
      mutableItem.setPropertyValue("MONTH_TIMESTAMP", timestamp.toDate());
      mutableItem.setPropertyValue("MONTH_OF_YEAR", new Integer(monthOfYear));
      
      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the Month may have been added in the meantime; look it up
        // again before giving up
        result = lookupMonth(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
    }
    
    return result;
  }

  /**
   * Find the Week that is equivalent to the given Instant's 
   * year/quarter/month/week.
   **/
  RepositoryItem
    lookupWeek(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    // set the time of the DateMidnight back to the beginning of
    // the Week; the DateMidnight may be in a month or year different
    // from the input instant's, DateMidnight is safe and will calculate
    // that for us while we subtract
    DateMidnight timestamp = 
      new DateMidnight(dateTime.getYearOfEra(),
                       dateTime.getMonthOfYear(),
                       dateTime.getDayOfMonth(),
                       getDateTimeZone()).minus(new Period(0, 0, 0, dateTime.getDayOfWeek() - 1, 0, 0, 0, 0));
    
    // The Week key is midnight of the Monday that starts the ISO week. Joda numbers days 1
    // (Monday) to 7 (Sunday), so a Thursday (4) steps back 3 days and a Monday steps back 0. That
    // Monday may fall in the previous month or year. loadWeek derives the same Monday, and both
    // must stay in step or lookups will miss stored Weeks.
    RepositoryItem result =
      queryItem(getWeekItemDescriptorName(), getWeekRqlString(),
                new Object[]{timestamp.toDate()});
    
    return result;
  }
  
  /**
   * Set up and store the entries for the Week that contains
   * the given Instant, if the Time repository does not already
   * contain an entry for that Week.
   *
   * If a caller knows the ID of the Year that contain that Week,
   * they can provide that ID and save us the cost of finding that
   * parent ID from the Instant.  Returns the existing Week item
   * or the newly-created Week item if the input Instant falls
   * within a new Week.
   **/
  RepositoryItem loadWeek(ReadableInstant pTimestamp, String pYearId)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int weekOfWeekyear = dateTime.getWeekOfWeekyear();

    // set the time of the DateMidnight back to the beginning of
    // the Week; the DateMidnight may be in a month or year different
    // from the input instant's, DateMidnight is safe and will calculate
    // that for us while we subtract
    DateMidnight timestamp = 
      new DateMidnight(dateTime.getYearOfEra(),
                       dateTime.getMonthOfYear(),
                       dateTime.getDayOfMonth(),
                       getDateTimeZone()).minus(new Period(0, 0, 0, dateTime.getDayOfWeek() - 1, 0, 0, 0, 0));
    
    RepositoryItem result = lookupWeek(pTimestamp);
    
    // Only a Year is linked. A Week may span two months or two quarters, and no Month or Quarter
    // link is set.
    if (result == null) {
    
      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getWeekItemDescriptorName());
    
      String yearId = pYearId;
      if (yearId == null) {
        RepositoryItem yearItem = loadYear(timestamp);
        yearId = yearItem.getRepositoryId();
      }

      // assign the properties that are provided to the
      // Week
      mutableItem.setPropertyValue("YEAR_ID", yearId);

      // YEAR_ID is the calendar year of the Monday, while WEEK_OF_YEAR counts weeks within the ISO
      // week-year. Around the turn of the year these can differ: a Monday late in December can
      // carry week 1.
      mutableItem.setPropertyValue("WEEK_TIMESTAMP", timestamp.toDate());
      mutableItem.setPropertyValue("WEEK_OF_YEAR", new Integer(weekOfWeekyear));
      
      
      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the Week may have been added in the meantime; look it up
        // again before giving up
        result = lookupWeek(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
    }
    
    return result;
  }
 
  /**
   * Find the Day that is equivalent to the given Instant's 
   * year/quarter/month/day.
   **/
  RepositoryItem
    lookupDay(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    int monthOfYear = dateTime.getMonthOfYear();
    
    int dayOfMonth = dateTime.getDayOfMonth();
    
    // set the time of the DateMidnight back to the beginning of
    // the Day
    DateMidnight timestamp = 
      new DateMidnight(yearOfEra, monthOfYear, dayOfMonth, getDateTimeZone());
        
    // Days are keyed by the day's midnight in the configured zone, so one instant can map to
    // different Days under different zones.
    RepositoryItem result =
      queryItem(getDayItemDescriptorName(), getDayRqlString(),
                new Object[]{timestamp.toDate()});
    
    return result;
  }
  
  /**
   * Set up and store the entries for the Day that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that day.  Returns the existing Day item or the
   * newly-created Day item if the input Instant falls within a new
   * Day.
   **/
  RepositoryItem loadDay(ReadableInstant pTimestamp, String pYearId, String pQtrId, String pMonthId, String pWeekId)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    int monthOfYear = dateTime.getMonthOfYear();
    
    int dayOfMonth = dateTime.getDayOfMonth();
    
    // set the time of the DateMidnight back to the beginning of
    // the Day
    DateMidnight timestamp = 
      new DateMidnight(yearOfEra, monthOfYear, dayOfMonth, getDateTimeZone());
        
    // Parents are resolved only after this lookup misses, so loading an existing Day costs a
    // single query.
    RepositoryItem result = lookupDay(pTimestamp);

    if (result == null) {
    
      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getDayItemDescriptorName());

      // calculate the property values that should be persisted for
      // the day
      int dayOfWeek = timestamp.getDayOfWeek();
      // dayOfWeek is ISO, 1 (Monday) to 7 (Sunday), and dayOfYear runs 1 to 365, or 366 in a leap
      // year. Both are read from the day's midnight, which is the same day as the input.
      int dayOfYear = timestamp.getDayOfYear();

      // pYearId and pQtrId flow into loadMonth, and pYearId also into loadWeek. With all IDs null,
      // each chain resolves its own parents from the day's midnight.
      String monthId = pMonthId;
      if (monthId == null) {
        RepositoryItem monthItem = loadMonth(timestamp, pYearId, pQtrId);
        monthId = monthItem.getRepositoryId();
      }
      String weekId = pWeekId;
      if (weekId == null) {
        RepositoryItem weekItem = loadWeek(timestamp, pYearId);
        weekId = weekItem.getRepositoryId();
      }
      
      // DOW_ID is the ISO day number as text, so Monday is "1" and Sunday is "7".
      String dowId = String.valueOf(dayOfWeek);
      
      // assign the properties that are provided to the
      // Day
      mutableItem.setPropertyValue("WEEK_ID", weekId);
      mutableItem.setPropertyValue("MONTH_ID", monthId);
      mutableItem.setPropertyValue("DOW_ID", dowId);
      mutableItem.setPropertyValue("DAY_TIMESTAMP", timestamp.toDate());
      mutableItem.setPropertyValue("DAY_OF_WEEK", new Integer(dayOfWeek));
      mutableItem.setPropertyValue("DAY_OF_MONTH", new Integer(dayOfMonth));
      mutableItem.setPropertyValue("DAY_OF_YEAR", new Integer(dayOfYear));
      
      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the Day may have been added in the meantime; look it up
        // again before giving up
        result = lookupDay(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
      
    }
    
    return result;
  }
  
  /**
   * Find the Hour that is equivalent to the given Instant's 
   * year/quarter/month/day/hour.
   **/
  RepositoryItem
    lookupHour(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    int monthOfYear = dateTime.getMonthOfYear();
    
    int dayOfMonth = dateTime.getDayOfMonth();
    
    int hourOfDay = dateTime.getHourOfDay();
    
    // set the time back to the beginning of the Hour
    DateTime timestamp = 
      new DateTime(yearOfEra, monthOfYear, dayOfMonth, hourOfDay,
                   0, 0, 0, getDateTimeZone());
        
    // Hours are keyed by the start of the hour in the configured zone, held in a DateTime because
    // it is not midnight. Example: 14:37:12 becomes 14:00:00.000.
    RepositoryItem result =
      queryItem(getHourItemDescriptorName(), getHourRqlString(),
                new Object[]{timestamp.toDate()});
    
    return result;
  }
  
  /**
   * Set up and store the entries for the Hour that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that hour.
   *
   * If the caller knows (or has already created) the ID of the day
   * that the hour occurs in, they can provide that ID and save us
   * the cost of finding that parent from the Instant.
   *
   * Returns the existing Hour item or the newly-created Hour item
   * if the input Instant falls within a new Hour.
   **/
  RepositoryItem loadHour(ReadableInstant pTimestamp, String pYearId, String pQtrId, String pMonthId, String pWeekId, String pDayId)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    int yearOfEra = dateTime.getYearOfEra();
 
    int monthOfYear = dateTime.getMonthOfYear();
    
    int dayOfMonth = dateTime.getDayOfMonth();
    
    int hourOfDay = dateTime.getHourOfDay();
    
    // set the time back to the beginning of the Hour
    DateTime timestamp = 
      new DateTime(yearOfEra, monthOfYear, dayOfMonth, hourOfDay, 0, 0, 0,
                   getDateTimeZone());
        
    // As with Day, an existing Hour is returned after one query and no parent is touched.
    RepositoryItem result = lookupHour(pTimestamp);
    
    if (result == null) {
    
      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getHourItemDescriptorName());

      // Only the Day is linked. The other parent IDs are passed through to loadDay and take effect
      // only when the Day itself has to be created.
      String dayId = pDayId;
      if (dayId == null) {
        RepositoryItem dayItem = loadDay(timestamp, pYearId, pQtrId, pMonthId, pWeekId);
        dayId = dayItem.getRepositoryId();
      }
      
      // assign the properties that are provided to the
      // Hour
      mutableItem.setPropertyValue("DAY_ID", dayId);
      mutableItem.setPropertyValue("HOUR_TIMESTAMP", timestamp.toDate());
      mutableItem.setPropertyValue("HOUR_OF_DAY", new Integer(hourOfDay));
      
      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the Hour may have been added in the meantime; look it up
        // again before giving up
        result = lookupHour(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Find the TimeOfDay with minute equivalent to
   * the given Instant's minute of the day
   **/
  RepositoryItem
    lookupTimeOfDay(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 
    
    // now that we have a Joda DateTime, we can query the minute 
    // with respect to the day
    int minuteOfDay = dateTime.getMinuteOfDay();
    
    // Time-of-day items are keyed by minute of day alone, 0 to 1439, and are shared by every date.
    // The minute is taken in the configured zone. Example: 14:05 is minute 845.
    RepositoryItem result =
      queryItem(getTODItemDescriptorName(), getTODRqlString(),
                new Object[]{new Integer(minuteOfDay)});

    return result;
  }

  /**
   * Set up and store the entries for the minute of day of the given
   * Instant, if the Time repository does not already contain
   * an entry for that minute of day.
   *
   * Returns the existing TimeOfDay item or the newly-created
   * TimeOfDay item if the input Instant's minute of day does not
   * already have an entry.
   */
  RepositoryItem loadTimeOfDay(ReadableInstant pTimestamp)
    throws RepositoryException
  {
    // create an equivalent Joda DateTime, to use Joda's
    // DateTimeZone conversion code
    DateTime dateTime = new DateTime(pTimestamp.toInstant(),
                                     getDateTimeZone()); 

    RepositoryItem result = lookupTimeOfDay(pTimestamp);
    
    if (result == null) {
    
      MutableRepository mutableRepository = (MutableRepository)getTimeRepository();
      MutableRepositoryItem mutableItem =
        mutableRepository.createItem(getTODItemDescriptorName());
                                
      // calculate the values for the halfdayOfDay and hourOfHalfday
      // attributes; if the hour part of the input Instant's time is
      // between 0 and 11 (inclusive), the halfdayOfDay is 0, otherwise
      // it is 1
      int halfdayOfDay = 0;
      int hourOfHalfday = dateTime.getHourOfDay();
      // Example: hour 15 gives half-day 1 and hour 3; hour 12 gives half-day 1 and hour 0; hour 0
      // gives half-day 0 and hour 0.
      if (hourOfHalfday > 11) {
        halfdayOfDay = 1;
        hourOfHalfday = hourOfHalfday - 12;
      }
      
      // assign the properties that are provided to the
      // TimeOfDay
      mutableItem.setPropertyValue("HOUR_OF_DAY", new Integer(dateTime.getHourOfDay()));
      mutableItem.setPropertyValue("MIN_OF_HOUR", new Integer(dateTime.getMinuteOfHour()));
      mutableItem.setPropertyValue("MIN_OF_DAY", new Integer(dateTime.getMinuteOfDay()));
      mutableItem.setPropertyValue("HALFDAY_OF_DAY", new Integer(halfdayOfDay));
      mutableItem.setPropertyValue("HOUR_OF_HALFDAY", new Integer(hourOfHalfday));
      
      try {
        result = mutableRepository.addItem(mutableItem);
      }
      catch (RepositoryException rExc) {
        // the TimeOfDay may have been added in the meantime; look it up
        // again before giving up
        result = lookupTimeOfDay(pTimestamp);
        if (result == null) {
          throw rExc;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Load the Hour items (and their parent items) for every hour
   * between the two given instants.
   **/
  void loadTime(ReadableInstant pInstant1, ReadableInstant pInstant2)
    throws RepositoryException
  {
    DateTime date1
      = new DateTime(pInstant1.toInstant(), getDateTimeZone());
    DateTime date2
      = new DateTime(pInstant2.toInstant(), getDateTimeZone());
    DateTime startDateTime = null;
    DateTime endDateTime = null;

    if (date1.equals(date2)) {
      return;
    }
    
    // The instants may come in either order. Equal ones have already returned, so one branch
    // always runs and start is strictly before end below.
    if (date1.isBefore(date2)) {
      startDateTime = date1;
      endDateTime = date2;
    }
    else if (date2.isBefore(date1)) {
      startDateTime = date2;
      endDateTime = date1;
    }
    
    // Step of one hour. The walk starts at the earlier instant itself, not at the start of its
    // hour, and stops before the later one. So 09:30 to 12:00 visits 09:30, 10:30 and 11:30 and
    // loads hours 9, 10 and 11. Each hour step adds 3,600,000 ms of elapsed time, whatever DST
    // changes the zone has.
    Period step = new Period(0, 0, 0, 0, 1, 0, 0, 0);
    DateTime currentDateTime;
    for (currentDateTime = startDateTime;
         currentDateTime.isBefore(endDateTime);
         currentDateTime = currentDateTime.plus(step)) {
      // Each call finds or creates the Hour and, when it is missing, any missing Day, Month,
      // Quarter, Week and Year above it. Parents are looked up again for every hour.
      loadHour(currentDateTime, null, null, null, null, null);
    }
  }

  
  /**
   * Find the Year that is equivalent to the given Date's year.
   *
   * @param pTimestamp The Date used to extract the corresponding year
   * from.
   *
   * @return The Year item corresponding to the given Date.
   **/
  public RepositoryItem lookupYearItem(Date pTimestamp)
    throws RepositoryException
  {
    // Joda's Instant treats a null Date as the current moment, so every Date-based method below
    // works on "now" instead of failing on null.
    return lookupYear(new Instant(pTimestamp));
  }

  /**
   * Find the Year ID that is equivalent to the given Date's year.
   *
   * @param pTimestamp The Date used to extract the corresponding year
   * from.
   *
   * @return The ID of the Year in which the item described by the
   * given date exists.
   **/
  public String lookupYear(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupYearItem(pTimestamp);
    // The ID forms return null exactly when the item form returns null.
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }
  
  /**
   * Set up and store the entries for the Year that contains the
   * given Instant, if the Time repository does not already contain a
   * Year entry for that Year.
   *
   * @param pTimestamp The Date used to load the corresponding year's
   * repository items.
   *
   * @return The newly-created Year item if the input Instant falls
   * within a new Year, otherwise the already-in-place Year item.
   **/
  public RepositoryItem loadYearItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadYear(new Instant(pTimestamp));
  }
  
  /**
   * Set up and store the entries for the Year that contains the
   * given Instant, if the Time repository does not already contain a
   * Year entry for that Year.
   *
   * @param pTimestamp The Date used to load the corresponding year's
   * repository items.
   *
   * @return The newly-created Year ID, if the given Instant falls
   * within a new Year, otherwise the Year ID corresponding to the
   * already-in-place Year item.
   **/
  public String loadYear(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadYearItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Find the Quarter that is equivalent to the given Instant's 
   * year/quarter.
   *
   * @param pTimestamp The Date used to extract the corresponding Quarter
   * from.
   *
   * @return The Quarter item corresponding to the given Date.
   **/
  public RepositoryItem lookupQuarterItem(Date pTimestamp)
    throws RepositoryException
  {
    return lookupQuarter(new Instant(pTimestamp));
  }
  
  /**
   * Find the Quarter ID that is equivalent to the given Instant's 
   * year/quarter.
   *
   * @param pTimestamp The Date used to extract the corresponding Quarter
   * from.
   *
   * @return The ID of the Quarter in which the item described by the
   * given date exists.
   **/
  public String lookupQuarter(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupQuarterItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Set up and store the entries for the Quarter that contains
   * the given Instant, if the Time repository does not already
   * contain an entry for that Quarter.
   *
   * @param pTimestamp The Date used to load the corresponding Quarter's
   * repository items.
   *
   * @return The newly-created Quarter item, if the given Instant falls
   * within a new Quarter, otherwise the already-in-place Quarter item.
   **/
  public RepositoryItem loadQuarterItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadQuarter(new Instant(pTimestamp), null);
  }

  /**
   * Set up and store the entries for the Quarter that contains
   * the given Instant, if the Time repository does not already
   * contain an entry for that Quarter.
   *
   * @param pTimestamp The Date used to load the corresponding Quarter's
   * repository items.
   *
   * @return The newly-created Quarter ID, if the given Instant falls
   * within a new Quarter, otherwise the Quarter ID corresponding to
   * the already-in-place Quarter item.
   **/
  public String loadQuarter(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadQuarterItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Find the Month that is equivalent to the given Instant's 
   * year/quarter/month.
   **/
  public RepositoryItem lookupMonthItem(Date pTimestamp)
    throws RepositoryException
  {
    return lookupMonth(new Instant(pTimestamp));
  }
  
  /**
   * Find the Month ID that is equivalent to the given Instant's 
   * year/quarter/month.
   **/
  public String lookupMonth(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupMonthItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Set up and store the entries for the Month that contains 
   * the given Instant, if the Time repository does not already
   * contain an entry for that Month.
   *
   * @param pTimestamp The Date used to load the corresponding Month's
   * repository items.
   *
   * @return The newly-created Month item, if the given Instant falls
   * within a new Month, otherwise the already-in-place Month item.
   **/
  public RepositoryItem loadMonthItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadMonth(new Instant(pTimestamp), null, null);
  }

  /**
   * Set up and store the entries for the Month that contains 
   * the given Instant, if the Time repository does not already
   * contain an entry for that Month.
   *
   * @param pTimestamp The Date used to load the corresponding Month's
   * repository items.
   *
   * @return The newly-created Month ID, if the given Instant falls
   * within a new Month, otherwise the Month ID corresponding to
   * the already-in-place Month item.
   **/
  public String loadMonth(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadMonthItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Find the Week that is equivalent to the given Instant's 
   * year/quarter/month/week.
   **/
  public RepositoryItem lookupWeekItem(Date pTimestamp)
    throws RepositoryException
  {
    return lookupWeek(new Instant(pTimestamp));
  }
  
  /**
   * Find the Week ID that is equivalent to the given Instant's 
   * year/quarter/month/week.
   **/
  public String lookupWeek(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupWeekItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }
  
  /**
   * Set up and store the entries for the Week that contains
   * the given Instant, if the Time repository does not already
   * contain an entry for that Week.
   *
   * @param pTimestamp The Date used to load the corresponding Week's
   * repository items.
   *
   * @return The newly-created Week item, if the given Instant falls
   * within a new Week, otherwise the already-in-place Week item.
   **/
  public RepositoryItem loadWeekItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadWeek(new Instant(pTimestamp), null);
  }
  
  /**
   * Set up and store the entries for the Week that contains
   * the given Instant, if the Time repository does not already
   * contain an entry for that Week.
   *
   * @param pTimestamp The Date used to load the corresponding Week's
   * repository items.
   *
   * @return The newly-created Week ID, if the given Instant falls
   * within a new Week, otherwise the Week ID corresponding to the
   * already-in-place Week item.
   **/
  public String loadWeek(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadWeekItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }
 
 /**
   * Find the Day that is equivalent to the given Instant's 
   * year/quarter/month/day.
   **/
  public RepositoryItem lookupDayItem(Date pTimestamp)
    throws RepositoryException
  {
    return lookupDay(new Instant(pTimestamp));
  }
  
  /**
   * Find the Day ID that is equivalent to the given Instant's 
   * year/quarter/month/day.
   **/
  public String lookupDay(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupDayItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Set up and store the entries for the Day that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that day.  Returns the existing Day item or the
   * newly-created Day item if the input Instant falls within a new
   * Day.
   **/
  public RepositoryItem loadDayItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadDay(new Instant(pTimestamp), null, null, null, null);
  }
  
  /**
   * Set up and store the entries for the Day that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that day.  Returns the ID of the existing Day item
   * or of the newly-created Day item if the input Instant falls
   * within a new Day.
   **/
  public String loadDay(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadDayItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Find the Hour that is equivalent to the given Instant's 
   * year/quarter/month/day/hour.
   **/
  public RepositoryItem lookupHourItem(Date pTimestamp)
    throws RepositoryException
  {
    return lookupHour(new Instant(pTimestamp));
  }
  
  /**
   * Find the Hour ID that is equivalent to the given Instant's 
   * year/quarter/month/day/hour.
   **/ 
  public String lookupHour(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupHourItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }

  /**
   * Set up and store the entries for the Hour that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that hour.
   **/
  public RepositoryItem loadHourItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadHour(new Instant(pTimestamp), null, null, null, null, null);
  }
  
  /**
   * Set up and store the entries for the Hour that contains the
   * given Instant, if the Time repository does not already contain
   * an entry for that hour.
   **/
  public String loadHour(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadHourItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }
  
  /**
   * Find the TimeOfDay with minute equivalent to
   * the given Instant's minute of the day
   **/
  public RepositoryItem lookupTimeOfDayItem(Date pTimestamp)
    throws RepositoryException
  {
    return lookupTimeOfDay(new Instant(pTimestamp));
  }
  
  /**
   * Find the TimeOfDay ID with minute equivalent to
   * the given Instant's minute of the day
   **/
  public String lookupTimeOfDay(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = lookupTimeOfDayItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }
  
  /**
   * Set up and store the entry for the given Instant's minute
   * of the day, if the Time repository does not already
   * contain an entry for that minute of day.  Returns the
   * existing TimeOfDay item or the newly-created TimeOfDay
   * item if the input Instant's minute of day does not already
   * have an entry.
   **/
  public RepositoryItem loadTimeOfDayItem(Date pTimestamp)
    throws RepositoryException
  {
    return loadTimeOfDay(new Instant(pTimestamp));
  }
  
  /**
   * Set up and store the entry for the given Instant's minute
   * of the day, if the Time repository does not already
   * contain an entry for that minute of day.  Returns the ID of
   * the existing TimeOfDay item or of the newly-created TimeOfDay
   * item if the input Instant's minute of day does not already
   * have an entry.
   **/
  public String loadTimeOfDay(Date pTimestamp)
    throws RepositoryException
  {
    RepositoryItem item = loadTimeOfDayItem(pTimestamp);
    if (item != null) {
      return item.getRepositoryId();
    }
    return null;
  }
  
  /**
   * Load the Hour items (and their parent items) for every hour
   * between the two given dates.
   **/
  public void loadTime(Date pDate1, Date pDate2)
    throws RepositoryException
  {
    // Both dates go through the same null-means-now conversion, so a null end date loads hours
    // from the start up to the present.
    loadTime(new Instant(pDate1), new Instant(pDate2));
  }
  
}
