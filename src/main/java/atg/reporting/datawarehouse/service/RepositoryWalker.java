package atg.reporting.datawarehouse.service;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.reporting.datacollection.RepositoryItemChangeLogEntry;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.datacollection.RotationAwareFormattingFileLogger;
import atg.service.scheduler.Schedulable;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;

/**
 * A component that walks the repository in order to initially 
 * seed the data warehouse.  See RepositoryItemChangeLogEntry for
 * how these log entries are dealt with.
 */

public class RepositoryWalker
  extends GenericService
  implements Schedulable
{

  //-------------------------------------
  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/service/RepositoryWalker.java#2 $$Change: 651448 $"; //$NON-NLS-1$


  //----------------------------------------
  // Private Variables
  //----------------------------------------
  // Cached Rql statement built from rqlString and batchSize
  RqlStatement mStatement;

  // itemDescriptors used in the statement
  RepositoryItemDescriptor[] mItemDescriptors;

  // jobId set when the job is scheduled
  int mJobId = -1;

  //----------------------------------------
  // Properties
  //----------------------------------------

  //----------------------------------------
  // repository property
  protected RepositoryImpl mRepository;

  /**
   * Sets the repository
   */
  public void setRepository(RepositoryImpl pRepository) 
  {
    mRepository = pRepository;
  }
  
  /**
   * Returns the repository.
   */
  public RepositoryImpl getRepository() 
  {
    return(mRepository);
  }

  //----------------------------------------
  // itemDescriptorNames property
  protected String[] mItemDescriptorNames;
  
  /**
   * Sets the ItemDescriptors.
   */
  public void setItemDescriptorNames(String[] pItemDescriptorNames) 
  {
    mItemDescriptorNames = pItemDescriptorNames;
  }
  
  /**
   * Returns the ItemDescriptors.
   */
  public String[] getItemDescriptorNames() 
  {
    return(mItemDescriptorNames);
  }

  //----------------------------------------
  // rqlString property
  String mRqlString = "ALL";
  
  /**
   * Sets the rqlString.
   */
  public void setRqlString(String pRqlString) 
  {
    mRqlString = pRqlString;
  }
  
  /**
   * Returns the rqlString.
   */
  public String getRqlString() 
  {
    return(mRqlString);
  }

  //----------------------------------------
  // logger property

  protected RotationAwareFormattingFileLogger mLogger;

  /**
   * Sets the logger.
   */
  public void setLogger(RotationAwareFormattingFileLogger pLogger) 
  {
    mLogger = pLogger;
  }
  
  /**
   * Returns the logger.
   */
  public RotationAwareFormattingFileLogger getLogger() 
  {
    return(mLogger);
  }

  //----------------------------------------
  protected int mBatchSize = 1000;
  
  /**
   * Sets the batchSize.
   */
  public void setBatchSize(int pBatchSize) 
  {
    mBatchSize = pBatchSize;
  }
  
  /**
   * Returns the batchSize.
   */
  public int getBatchSize() 
  {
    return(mBatchSize);
  }

  //----------------------------------------
  protected String mLogEntryUpdateType = "UPDATE";
  
  /**
   * Sets the logEntryUpdateType.
   */
  public void setLogEntryUpdateType(String pLogEntryUpdateType) 
  {
    mLogEntryUpdateType = pLogEntryUpdateType;
  }
  
  /**
   * Returns the logEntryUpdateType.
   */
  public String getLogEntryUpdateType() 
  {
    return(mLogEntryUpdateType);
  }

  //----------------------------------------
  protected Scheduler mScheduler;
  
  /**
   * Sets the scheduler.
   */
  public void setScheduler(Scheduler pScheduler) 
  {
    mScheduler = pScheduler;
  }
  
  /**
   * Returns the scheduler.
   */
  public Scheduler getScheduler() 
  {
    return(mScheduler);
  }

  //----------------------------------------
  protected Schedule mSchedule;
  
  /**
   * Sets the schedule.
   */
  public void setSchedule(Schedule pSchedule) 
  {
    mSchedule = pSchedule;
  }
  
  /**
   * Returns the schedule.
   */
  public Schedule getSchedule() 
  {
    return(mSchedule);
  }

  //----------------------------------------
  protected String mJobName = "RepositoryWalker doWalk";
  
  /**
   * Sets the jobName.
   */
  public void setJobName(String pJobName) 
  {
    mJobName = pJobName;
  }
  
  /**
   * Returns the jobName.
   */
  public String getJobName() 
  {
    return(mJobName);
  }

  //----------------------------------------
  protected String mJobDescription = "walk the repository";
  
  /**
   * Sets the jobDescription.
   */
  public void setJobDescription(String pJobDescription) 
  {
    mJobDescription = pJobDescription;
  }
  
  /**
   * Returns the jobDescription.
   */
  public String getJobDescription() 
  {
    return(mJobDescription);
  }
  
  //----------------------------------------
  protected boolean mScheduleEnabled;
  
  /**
   * Returns the scheduleEnabled.
   */
  public boolean isScheduleEnabled() 
  {
    return(mScheduleEnabled);
  }
  
  /**
   * Sets the scheduleEnabled.
   */
  public void setScheduleEnabled(boolean pScheduleEnabled) 
  {
    mScheduleEnabled = pScheduleEnabled;
  }

  //----------------------------------------
  // Service Methods
  //----------------------------------------

  /**
   * Start the Service.  Schedule jobs.
   */
  @Override
  public void doStartService()
    throws ServiceException
  {
    // Both properties are checked here so that a missing one stops startup rather than failing
    // later in a walk.
    if (mRepository == null)
      throw new ServiceException("repository property not specified");
    if (mItemDescriptorNames == null)
      throw new ServiceException("itemDescriptorNames property not specified");

    // Set up item descriptors.
    mItemDescriptors = new RepositoryItemDescriptor[mItemDescriptorNames.length];
    // Every name is resolved once, at startup. An unknown descriptor, whether it comes back null
    // or throws, aborts the start, and doWalk relies on the array built here.
    for (int i = 0; i < mItemDescriptorNames.length; i++) {
      try {
  mItemDescriptors[i] = mRepository.getItemDescriptor(mItemDescriptorNames[i]);
  if (mItemDescriptors[i] == null)
    throw new ServiceException("can't find Item Descriptor: "+
          mItemDescriptorNames[i]+" in repository: "+
          mRepository.getRepositoryName());
      }
      catch(RepositoryException e) {
  throw new ServiceException("can't find Item Descriptor: "+
            mItemDescriptorNames[i]+" in repository: "+
            mRepository.getRepositoryName(), e);
      }
    }
    
    // setup scheduled job
    if (isScheduleEnabled()) {
      startScheduledJob();
    }
  }
  
  //--------------------------------------------
  /**
   * Stop the service.
   */
  public void doStopService()
    throws ServiceException
  {
    stopScheduledJob();
  }

  //--------------------------------------------
  /**
   * Adds the walk job to the scheduler unless it is already scheduled.
   */
  protected void startScheduledJob()
  {
    // If the scheduler or the schedule is unset, no job is added and the walker runs only when
    // doWalk is called directly.
    if ( (getScheduler() != null) && (getSchedule() != null) ) {
      // A job id of -1 means no job is held, so a second start does not add a duplicate job.
      if (mJobId != -1)
        return;		// already started
      if (isLoggingDebug()) {
        logDebug("starting scheduled job: "+getJobName());
      }
      ScheduledJob job = new ScheduledJob(getJobName(), getJobDescription(), getAbsoluteName(), getSchedule(), this, 3);
      mJobId = getScheduler().addScheduledJob(job);
    }
  }

  //--------------------------------------------
  /**
   * Stops the scheduled job
   */
  protected void stopScheduledJob()
  {
    if (getScheduler() != null) {
      // With no job held there is nothing to remove.
      if (mJobId == -1)
        return;
      if (isLoggingDebug()) {
        logDebug("stopping scheduled job: "+getJobName());
      }
      getScheduler().removeScheduledJob(mJobId);
      // Resetting the id lets a later start schedule the job again.
      mJobId = -1;
    }
  }

  //--------------------------------------------
  // Schedulable methods
  //--------------------------------------------
  /**
   * Walks the repository on schedule.
   */
  public synchronized void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob)
  {
    // The synchronized modifier keeps scheduled runs on this instance from overlapping. A direct
    // call to doWalk is not covered by this lock.
    doWalk(); 
  }

  //--------------------------------------------
  //--------------------------------------------
  /**
   * Walk the item descriptors, retrieve the item from the
   * repository and output records to the logfile.
   */
  public void doWalk()
  {
    try {
      // The catch is outside the loop, so a RepositoryException on one descriptor skips all the
      // descriptors after it. The log is still rotated.
      for (int i = 0; i < mItemDescriptors.length; i++) {
        RepositoryItemDescriptor desc = mItemDescriptors[i];
        doWalk(desc);
      }
    }
    catch(RepositoryException e) {
      if (isLoggingError()) {
	logError(e);
      }
    }
    // Rotate the log after all of the items are written out
    mLogger.rotate();
  }

  //--------------------------------------------
  /**
   * Walk each item.
   */
  protected void doWalk(RepositoryItemDescriptor pDesc)
    throws RepositoryException
  {

    // This offset is the bound value of ?0 in the RANGE clause. With a batch size of 1000 and 2500
    // items, the queries start at 0, 1000 and 2000 and return 1000, 1000 and 500 items.
    int startIndex = 0;		// start index of the next query
    RepositoryView view = pDesc.getRepositoryView();
    while(true) {
      // Load up basic info regarding query results.
      RepositoryItemChangeLogEntry[] logEntries = 
        doQuery(view, startIndex);

      // A null result ends the walk of this descriptor.
      if (logEntries == null)
        return;
      
      for (int i = 0; i < logEntries.length; i++) {
        RepositoryItemChangeLogEntry logEntry = logEntries[i];
        mLogger.addDataItem(logEntry);
      }
      // only stop looping if we know for sure we've reached the end of
      // the item descriptor
      if ( (logEntries.length < getBatchSize()) ||
	   (getBatchSize() <= 0) )
        return;
      // A full batch leads to one more query. With exactly 2000 items, the third query at 2000
      // returns 0 items and ends the loop.
      startIndex += logEntries.length;
    }
  }

  //--------------------------------------------
  /**
   * Executes the RQL statement against the the view.
   * There will
   * be a limit on the number of items returned per
   * query, set by the property, batchSize
   */
  protected  RepositoryItemChangeLogEntry[] doQuery(RepositoryView view, int startIndex)
    throws RepositoryException
  {
    RepositoryItemChangeLogEntry[] logEntries = null;
    // The start index fills ?0. When the batch size is zero or negative, the statement has no ?0
    // and the value is unused.
    RepositoryItem[] items = getRqlStatement().executeQuery(view, 
                                                            new Integer[] {
          new Integer(startIndex) });
    if (items != null) {
      logEntries = new RepositoryItemChangeLogEntry[items.length];
      // The path and descriptor name are the same for every item in the batch, so they are read
      // once.
      String path = getRepository().getAbsoluteName();
      String descName = view.getItemDescriptor().getItemDescriptorName();
      for (int i = 0; i < items.length; i++) {
        // Each entry carries only the path, item id, descriptor name and event type. The event
        // type defaults to "UPDATE".
        logEntries[i] = new RepositoryItemChangeLogEntry(null);
        logEntries[i].setRepositoryPath(path);
        logEntries[i].setItemId(items[i].getRepositoryId());
        logEntries[i].setItemDescriptorName(descName);
        logEntries[i].setEventType(getLogEntryUpdateType());
      }
    }
    return(logEntries);
      
  }

  //--------------------------------------------
  /**
   * Returns an RqlStatement derived from the rqlString property and
   * a RANGE clause indicating which items are to be selected at the
   * given batchSize.  
   */
  protected RqlStatement getRqlStatement()
    throws RepositoryException
  {
    // The statement is parsed on first use and then shared by all descriptors. Later changes to
    // rqlString or batchSize have no effect. With the defaults it is "ALL RANGE ?0+1000".
    if (mStatement == null) {
      String rqlString = getRqlString();
      // A batch size of zero or less drops the RANGE clause, so a single query returns every
      // match.
      if (getBatchSize() > 0) 
        mStatement = RqlStatement.parseRqlStatement(rqlString+
						    " RANGE ?0+"+
						    getBatchSize());
      else
        mStatement = RqlStatement.parseRqlStatement(rqlString);
    }
    return(mStatement);
  }

  //--------------------------------------------

}
