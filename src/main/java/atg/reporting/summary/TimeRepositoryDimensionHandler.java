/*
 * Maps a log record's date property to the time repository item at the configured level.
 * computeDimension reads the property and checks that it is a non-null Date. It then opens a new
 * transaction and calls the loader method that matches the level. The transaction commits only
 * when the load returns normally. Otherwise it rolls back, and the failure reaches the caller as a
 * ReportSummaryException.
 */
package atg.reporting.summary;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.repository.RepositoryItem;

import java.util.Date;

import javax.transaction.TransactionManager;

//--------------------------------------------------------------------------
/**
 * Computes a time dimension by loading the time repository item for the
 * configured level from a date property of the log record.
 */
public class TimeRepositoryDimensionHandler extends SimpleDimensionHandler {

  //-------------------------------------
  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/summary/TimeRepositoryDimensionHandler.java#2 $$Change: 651448 $"; //$NON-NLS-1$

  //--------------------------------------------
  /**
   * Time levels
   */
  public static int HOUR = 0;
  /**
   * computeDimension compares the level against these codes, and any value outside 0 to 5 falls
   * back to the hour load, the same as HOUR.
   */
  public static int DAY = 1;
  public static int MONTH = 2;
  public static int WEEK = 3;
  public static int QUARTER = 4;
  public static int YEAR = 5;

  //--------------------------------------------
  TimeRepositoryLoader mTimeRepositoryLoader;

  /**
   * Sets the TimeRepositoryLoader
   */
  public void setTimeRepositoryLoader(TimeRepositoryLoader pTimeRepositoryLoader)
  {
    mTimeRepositoryLoader = pTimeRepositoryLoader;
  }
  
  /**
   * Returns the TimeRepositoryLoader
   */
  public TimeRepositoryLoader getTimeRepositoryLoader()
  {
    return(mTimeRepositoryLoader);
  }

  //--------------------------------------------
  int mLevel = HOUR;
  /**
   * Expects one of the level constants and defaults to HOUR.
   */
  public void setLevel(int pLevel) {
    mLevel = pLevel;
  }

  public int getLevel() {
    return mLevel;
  }
  
  //--------------------------------------------
  TransactionManager mTransactionManager;

  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  /**
   * Supplies the manager for the transaction that computeDimension begins around each load.
   */
  public void setTransactionManager(TransactionManager transactionManager) {
    mTransactionManager = transactionManager;
  }

  //--------------------------------------------
  /**
   * @param pLogRecord the repository item that must be 
   * consumed
   * @return the dimension object to associate the log record with
   */
  public Object computeDimension(RepositoryItem pLogRecord) 
      throws ReportSummaryException
    {
    // The property is read directly from the item, and a null or non-Date value is rejected before
    // any transaction begins.
    Object key = pLogRecord.getPropertyValue(getDimensionIdentifierPropertyName());
    if (key == null)
      throw new ReportSummaryException("key must not be null");
    if (!(key instanceof Date))
      throw new ReportSummaryException("key must be an instance of date");

    Object result = null;
    TimeRepositoryLoader timeRepositoryLoader = getTimeRepositoryLoader();
    int level = getLevel();
    TransactionDemarcation td = new TransactionDemarcation();
    // rolled back unless the load completes
    boolean rollback = true;
    try {
      try {
        // REQUIRES_NEW suspends any transaction the caller has, so the time item is loaded and
        // committed apart from it.
        td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
        // For example, level MONTH passes the date to loadMonth, while level 7 matches no branch
        // and uses loadHour.
        if (level == YEAR)
          result = timeRepositoryLoader.loadYear((Date)key);
        else if (level == QUARTER)
          result = timeRepositoryLoader.loadQuarter((Date)key);
        else if (level == MONTH)
          result = timeRepositoryLoader.loadMonth((Date)key);
        else if (level == WEEK)
          result = timeRepositoryLoader.loadWeek((Date)key);
        else if (level == DAY)
          result = timeRepositoryLoader.loadDay((Date)key);
        else if (level == HOUR)
          result = timeRepositoryLoader.loadHour((Date)key);
        else
          result = timeRepositoryLoader.loadHour((Date)key);
        // This line is reached only if the load threw nothing, so td.end commits; an earlier
        // exception leaves rollback true.
        rollback = false;
      }
      catch(Exception e) {
        throw new ReportSummaryException(e);
      }
    }
    finally {
      try { 
        // This runs on both paths, and if ending the transaction fails, that exception replaces
        // any exception from the try block.
        td.end(rollback);
      }
      catch(TransactionDemarcationException tde) {
        throw new ReportSummaryException(tde);
      }
     }

    return(result);
  }

}
