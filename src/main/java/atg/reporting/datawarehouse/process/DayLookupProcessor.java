/*
 * Attaches a day dimension item to each pipeline record, based on a date read from that record.
 * runProcess reads a Date through the timestamp property path and asks the time loader for a
 * matching day item. When there is none, it has the loader create one inside its own new
 * transaction, then writes the item back under the day dimension property. checkProperties reports
 * every unset required property in a single ServiceException.
 */
package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.transaction.TransactionManager;

public class DayLookupProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DayLookupProcessor.java#2 $$Change: 651448 $";
  
  private TimeRepositoryLoader mTimeRepositoryLoader;
  private String mTimestampPropertyName;
  private String mDayDimensionPropertyName;
  TransactionManager mTransactionManager;
  
  public TimeRepositoryLoader getTimeRepositoryLoader()
  {
    return this.mTimeRepositoryLoader;
  }
  
  public void setTimeRepositoryLoader(TimeRepositoryLoader pTimeRepositoryLoader)
  {
    this.mTimeRepositoryLoader = pTimeRepositoryLoader;
  }
  
  public String getTimestampPropertyName()
  {
    return this.mTimestampPropertyName;
  }
  
  public void setTimestampPropertyName(String pTimestampPropertyName)
  {
    this.mTimestampPropertyName = pTimestampPropertyName;
  }
  
  public String getDayDimensionPropertyName()
  {
    return this.mDayDimensionPropertyName;
  }
  
  public void setDayDimensionPropertyName(String pDayDimensionPropertyName)
  {
    this.mDayDimensionPropertyName = pDayDimensionPropertyName;
  }
  
  public TransactionManager getTransactionManager()
  {
    return this.mTransactionManager;
  }
  
  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    this.mTransactionManager = pTransactionManager;
  }
  
  /**
   * Collects the name of each of the four required properties that is still null and fails with
   * all of them at once. For example, unset timestampPropertyName and transactionManager give
   * "Properties are not set: timestampPropertyName, transactionManager".
   */
  public void checkProperties()
    throws ServiceException
  {
    ArrayList unsetProperties = new ArrayList();
    if (getTimeRepositoryLoader() == null) {
      unsetProperties.add("timeRepositoryLoader");
    }
    if (getTimestampPropertyName() == null) {
      unsetProperties.add("timestampPropertyName");
    }
    if (getDayDimensionPropertyName() == null) {
      unsetProperties.add("dayDimensionPropertyName");
    }
    if (getTransactionManager() == null) {
      unsetProperties.add("transactionManager");
    }
    if (unsetProperties.size() != 0)
    {
      String message = "Properties are not set: ";
      Iterator it = unsetProperties.iterator();
      // The first name goes in without a separator, so commas appear only between names.
      if (it.hasNext()) {
        message = message + it.next();
      }
      while (it.hasNext()) {
        message = message + ", " + it.next();
      }
      if (isLoggingError()) {
        logError(message);
      }
      throw new ServiceException(message);
    }
  }
  
  public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception
  {
    // The property name may be a nested sub-property path. The value found there must be a Date
    // for this cast to succeed.
    Date date = (Date)DynamicBeans.getSubPropertyValue(pParam, getTimestampPropertyName());
    
    // A hit means the day already exists, so the common path opens no transaction at all.
    Object day = getTimeRepositoryLoader().lookupDayItem(date);
    if (day == null)
    {
      // REQUIRES_NEW makes the load commit on its own, apart from any transaction the caller
      // holds.
      TransactionDemarcation td = new TransactionDemarcation();
      
      // Starts true so that an exception thrown before the load completes leaves the finally block
      // rolling back.
      boolean rollback = true;
      try
      {
        td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
        
        day = getTimeRepositoryLoader().loadDayItem(date);
        rollback = false;
      }
      catch (Exception e)
      {
        // Load errors are logged and rethrown, so the record fails rather than getting a null
        // day.
        if (isLoggingError()) {
          logError(e);
        }
        throw e;
      }
      finally
      {
        try
        {
          // Commits when rollback is false and rolls back otherwise.
          td.end(rollback);
        }
        catch (TransactionDemarcationException tde)
        {
          if (isLoggingError()) {
            logError(tde);
          }
          // A failed commit fails the record too; after a failed load its error goes on.
          if (!rollback) {
            throw tde;
          }
        }
      }
    }
    // Written both when the day was found and when it was just loaded.
    DynamicBeans.setSubPropertyValue(pParam, getDayDimensionPropertyName(), day);
    
    // Every path that does not throw returns 1.
    return 1;
  }
}
