package atg.reporting.datawarehouse.process.job;

import atg.reporting.datawarehouse.loader.AbstractIntervalLoader;
import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.repository.RepositoryException;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.service.scheduler.SingletonSchedulableService;

/**
 * Scheduled task that loads every time interval of the configured TimeRepositoryLoader. Scheduling
 * comes from SingletonSchedulableService; this class supplies only the task body.
 */
public class TimeIntervalLoaderJob
    extends SingletonSchedulableService
{
  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/TimeIntervalLoaderJob.java#2 $$Change: 651448 $";


  /* configuration properties */

  //-------------------------------------
  // property: timeRepositoryLoader

  TimeRepositoryLoader mTimeRepositoryLoader;

  /**
   * set timeRepositoryLoader<BR>
   *
   * <p>time repository loader
   */

  public void setTimeRepositoryLoader(TimeRepositoryLoader pTimeRepositoryLoader)
  {
    mTimeRepositoryLoader = pTimeRepositoryLoader;
  } //-- void setTimeRepositoryLoader(TimeRepositoryLoader)

  /**
   * get timeRepositoryLoader<BR>
   *
   * <p>time repository loader
   */

  public TimeRepositoryLoader getTimeRepositoryLoader()
  {
    return mTimeRepositoryLoader;
  } //-- TimeRepositoryLoader getTimeRepositoryLoader()



  /* methods */

  //-------------------------------------
  /**
   * load time intervals<BR>
   *
   * <p>Load all time intervals associated with the
   * <code>TimeRepositoryLoader</code> object.
   */

  public void loadTimeIntervals()
  {
    //-------------------------------------
    // 1. load all time-intervals
    //
    TimeRepositoryLoader timeRepositoryLoader = getTimeRepositoryLoader();
    // If no loader is set, or it returns no interval array, the scheduled run does nothing.
    if(timeRepositoryLoader!=null) {
      AbstractIntervalLoader[] intervals = timeRepositoryLoader.getTimeIntervals();

      //-------------------------------------
      // 2. load each time-interval
      //
      if(intervals!=null) {
        for(int i=0; i<intervals.length; i++) {
          AbstractIntervalLoader interval = intervals[i];
          // Each interval loads in array order. A RepositoryException from one interval is logged,
          // and the intervals after it still load.
          try {
            //-- debug
            if(isLoggingDebug())
              logDebug("loading time interval: id="+interval.getId());

            //-- load time interval
            interval.loadInterval();
          } //-- try {
          catch(RepositoryException re) {
            if(isLoggingError()) logError(re);
          } //-- catch(RepositoryException re)
        } //-- for(int i=0; i<intervals.length; i++)
      } //-- if(intervals!=null)
    } //-- if(timeRepositoryLoader!=null)
  } //-- void loadTimeIntervals()


  //-------------------------------------
  /**
   * do scheduled task<BR>
   *
   * <p>Load all time intervals associated with the
   * <code>TimeRepositoryLoader</code> object.
   */

  public void doScheduledTask(Scheduler pScheduler,ScheduledJob pJob)
  {
    //-- load all time intervals for the repository
    loadTimeIntervals();
  } //-- void doScheduledTask(Scheduler,ScheduledJob)


} //-- class TimeIntervalLoaderJob
