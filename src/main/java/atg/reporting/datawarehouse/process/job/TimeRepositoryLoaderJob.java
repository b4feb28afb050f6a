/*
 * Loads time repository data over a moving window each time the scheduler runs this job.
 * doScheduledTask calls loadTimeRepository, which asks the configured loader to fill from the
 * stored start date up to now plus the duration. It then moves the start date to that end date, so
 * the next run carries on from there. The start date is the only state carried between runs, and
 * it moves only when loadTime returns without a RepositoryException.
 */
package atg.reporting.datawarehouse.process.job;

import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.repository.RepositoryException;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.service.scheduler.SingletonSchedulableService;

import java.util.Date;

//--------------------------------------------------------------------------
/**
 * Scheduled job that loads the time repository from the start date up to
 * the current time plus the configured duration.
 */
public class TimeRepositoryLoaderJob extends SingletonSchedulableService
{
  //-------------------------------------
  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/TimeRepositoryLoaderJob.java#2 $$Change: 651448 $"; //$NON-NLS-1$


  //----------------------------------------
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

  
  //----------------------------------------
  Date mStartDate = new Date();

  /**
   * A value set here only seeds the next run, because each successful load overwrites it with that
   * load's end date.
   */
  public void setStartDate(Date pStartDate)
  {
    mStartDate = pStartDate;
  }
  
  public Date getStartDate()
  {
    return(mStartDate);
  }
  
  //----------------------------------------
  long mDuration;

  /**
   * The duration is in milliseconds and is added to the current time to form the end date; for
   * example, 86400000 makes each load reach one day past now.
   */
  public void setDuration(long pDuration)
  {
    mDuration = pDuration;
  }
  
  public long getDuration()
  {
    return(mDuration);
  }
  
  //----------------------------------------
  public void loadTimeRepository()
  {
    TimeRepositoryLoader timeRepositoryLoader = getTimeRepositoryLoader();
    // With no loader configured the job does nothing, and the start date stays unchanged.
    if (timeRepositoryLoader == null) {
      return;
    }
    Date currentDate = new Date();
    Date startDate = getStartDate();
    Date endDate = new Date(currentDate.getTime()+getDuration());
    try {
      if (isLoggingDebug()) {
	logDebug("loading time date: startDate="+startDate+" endDate="+
		 endDate);
      }
      timeRepositoryLoader.loadTime(startDate, endDate);
      // This happens only after loadTime succeeds, so after a RepositoryException the next run
      // retries from the same start date.
      setStartDate(endDate);
    }
    catch(RepositoryException re) {
      if (isLoggingError()) {
	logError(re);
      }
    }
  }

  //----------------------------------------
  public void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob)
  {
    loadTimeRepository();
  }

  

}
