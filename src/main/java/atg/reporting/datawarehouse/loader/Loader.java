package atg.reporting.datawarehouse.loader;

import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.repository.rql.RqlStatement;
import atg.service.ServerName;
import atg.service.lockmanager.ClientLockManager;
import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;
import atg.service.lockmanager.TimeExceededException;
import atg.service.scheduler.RelativeSchedule;
import atg.service.scheduler.Schedulable;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.file.LocalFileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * This component processes files inserting their contents into a
 * database.
 * <p>
 * Several Loader services can be running on the same application server or on
 * many servers simultaneously receiving instructions about what to load from a
 * shared queue. The Loader creates an entry in a shared repository to track
 * loads in progress.
 * </p>
 */
public class Loader
  extends GenericService
  implements Schedulable
{
  /**
   * The class version string.
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/Loader.java#2 $$Change: 651448 $";

  /**
   * Passed as the records processed count to keep the value already stored in
   * the load progress item.
   */
  protected static int USE_EXISTING_VALUE = -1;

  /**
   * The name of the resource bundle with messages.
   */
  static final String sResourceBundleName = "atg.reporting.datawarehouse.loader.Resources";

  /**
   * Property descriptor attribute name for specifying a maximum length 
   */
  static final String ATTR_MAX_LENGTH = "maxLength";

  //-------------------------------------
  // Properties
  //-------------------------------------
  /**
   * The pipeline driver that transforms files.
   */
  protected ReaderPipelineDriver mPipelineDriver;

  /**
   * Set the pipeline driver used to transform loaded files.
   * 
   * @beaninfo description: The pipeline driver used to transform loaded files.
   */
  public void setPipelineDriver(ReaderPipelineDriver pPipelineDriver)
  {
    mPipelineDriver = pPipelineDriver;
  }

  /**
   * Get the pipeline driver used to transform loaded files.
   */
  public ReaderPipelineDriver getPipelineDriver()
  {
    return mPipelineDriver;
  }

  /**
   * The repository that holds the load progress items
   */
  protected MutableRepository mLoaderRepository;

  /**
   * Set the repository to use for holding all the loader information.
   * 
   * @beaninfo description: Repository to use for holding all the loader
   *           information.
   */
  public void setLoaderRepository(MutableRepository pLoaderRepository)
  {
    mLoaderRepository = pLoaderRepository;
  }

  /**
   * Get the repository that holds the load progress items
   */
  public MutableRepository getLoaderRepository()
  {
    return mLoaderRepository;
  }

  /**
   * The lock manager to use for locking and unlocking the load progress items.
   */
  protected ClientLockManager mClientLockManager;

  /**
   * Set the lock manager to use for locking load progress items.
   * 
   * @beaninfo description: Lock manager to use for locking load progress items.
   */
  public void setClientLockManager(ClientLockManager pClientLockManager)
  {
    mClientLockManager = pClientLockManager;
  }

  /**
   * Get the lock manager to use for locking the load progress items.
   */
  public ClientLockManager getClientLockManager()
  {
    return mClientLockManager;
  }

  /**
   * The transaction manager to use for database updates.
   */
  protected TransactionManager mTransactionManager;

  /**
   * Set the transaction manager to use for database updates.
   */
  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    mTransactionManager = pTransactionManager;
  }

  public TransactionManager getTransactionManager()
  {
    return mTransactionManager;
  }

  /**
   * The file system in which to load the files.
   */
  protected VirtualFileSystem mFileSystem;

  /**
   * A file system in which to load the files.
   * 
   * @beaninfo description: A file system in which to load the files.
   */
  public void setFileSystem(VirtualFileSystem pFileSystem)
  {
    mFileSystem = pFileSystem;
  }

  /**
   * Get the file system from which to load the files.
   */
  public VirtualFileSystem getFileSystem()
  {
    if (mFileSystem == null) {
      mFileSystem = new LocalFileSystem(getDefaultRoot());
    }
    return mFileSystem;
  }

  /**
   * The default root: used when no VirtualFileSystem is set.
   */
  protected File mDefaultRoot;

  /**
   * Set the default root: used when no VirtualFileSystem is set.
   * 
   * @beaninfo description: Default root: used when no fileSystem is set.
   */
  public void setDefaultRoot(File pDefaultRoot)
  {
    mDefaultRoot = pDefaultRoot;
  }

  /**
   * Get the default root.
   */
  public File getDefaultRoot()
  {
    if (mDefaultRoot == null) {
      mDefaultRoot = new File("/");
    }
    return mDefaultRoot;
  }

  /**
   * The scheduler property.
   */
  private Scheduler mScheduler;

  /**
   * Set the scheduler property.
   * 
   * @beaninfo description: Scheduler property.
   */
  public void setScheduler(Scheduler pScheduler)
  {
    mScheduler = pScheduler;
  }

  /**
   * Get the scheduler property.
   */
  public Scheduler getScheduler()
  {
    return mScheduler;
  }

  /**
   * The runSchedule property.
   */
  private Schedule mRunSchedule;

  /**
   * The scheduled job ID for the job that scheduled starting the Loader.
   */
  private int mRunScheduledJobId = -1;

  /**
   * Set the schedule for when the Loader should process all loads in the queue.
   * 
   * @beaninfo description: Schedule for when the Loader should process all loads in the
   *           queue.
   */
  public void setRunSchedule(Schedule pRunSchedule)
  {
    mRunSchedule = pRunSchedule;
  }

  /**
   * Get the schedule for when the Loader should process all loads in the queue.
   */
  public Schedule getRunSchedule()
  {
    return mRunSchedule;
  }

  /**
   * The stopSchedule property.
   */
  private Schedule mStopSchedule;

  /**
   * The scheduled job ID for the job that scheduled stopping the Loader.
   */
  private int mStopScheduledJobId = -1;

  /**
   * Set the schedule for when the Loader should stop processing loads.
   * 
   * @beaninfo description: Schedule for when the Loader should stop processing
   *           loads.
   */
  public void setStopSchedule(Schedule pStopSchedule)
  {
    mStopSchedule = pStopSchedule;
  }

  /**
   * Get the schedule for when the Loader should stop processing loads.
   */
  public Schedule getStopSchedule()
  {
    return mStopSchedule;
  }

  /**
   * True while scheduled loading is allowed.
   */
  private boolean mScheduledLoadingAllowed = false;

  /**
   * Return true if the Loader is allowed to go ahead with the scheduled running
   * of the loader.
   */
  public boolean isScheduledLoadingAllowed() {
    return mScheduledLoadingAllowed;
  }

  /**
   * the No Load Sleep Time field.
   */
  protected long mNoLoadSleepMillis = 10 * 60 * 1000;

  /**
   * Set the amount of time to sleep when there are no files to load.
   * 
   * @beaninfo description: Amount of time to sleep when there are no loads to
   *           process.
   */
  public void setNoLoadSleepMillis(long pNoLoadSleepMillis)
  {
    mNoLoadSleepMillis = pNoLoadSleepMillis;
  }

  /**
   * Get the amount of time to to sleep when there are no files to load.
   */
  public long getNoLoadSleepMillis()
  {
    return mNoLoadSleepMillis;
  }

  /**
   * The lock timeout when trying to get the lock on a load to update its
   * progress.
   */
  protected long mLoadProgressLockTimeoutMillis = 3000;

  /**
   * Set the lock timeout when trying to get the lock on a load to update its
   * progress.
   * 
   * @beaninfo description: The time that the loader will wait to get the lock on a load
   *           to update its progress before giving up.
   */
  public void setLoadProgressLockTimeoutMillis(
      long pLoadProgressLockTimeoutMillis)
  {
    mLoadProgressLockTimeoutMillis = pLoadProgressLockTimeoutMillis;
  }

  /**
   * Get the lock timeout when trying to get the lock on a load to update its
   * progress.
   * */
  public long getProgressLockTimeoutMillis()
  {
    return mLoadProgressLockTimeoutMillis;
  }

  /**
   * The lock timeout when locking a queue to get the next item to process.
   */
  protected long mQueueLockTimeoutMillis = 5 * 60 * 1000;

  /**
   * Set the lock timeout when locking a queue to get the next item to process.
   * 
   * @beaninfo description: The time that the loader will wait attempting to
   *           lock a queue to get the next item to process before giving up.
   */
  public void setQueueLockTimeoutMillis(long pQueueLockTimeoutMillis)
  {
    mQueueLockTimeoutMillis = pQueueLockTimeoutMillis;
  }

  /**
   * Get the lock timeout when locking a queue to get the next item to process.
   */
  public long getQueueLockTimeoutMillis()
  {
    return mQueueLockTimeoutMillis;
  }

  /**
   * If true, a global lock is required on a load progress item before any
   * processing of that load progress item is permitted.
   */
  protected boolean mGlobalLockRequred = true;

  /**
   * Set to true if a lock is required on a queue before any processing of that
   * queue is permitted, and a lock is required on a load progress item before
   * any processing of that load progress item is permitted.
   * 
   * @beaninfo description: If true, a lock is required on a queue before any
   *           processing of that queue is permitted, and a lock is required on
   *           a load progress item before any processing of that load progress
   *           item is permitted.
   */
  public void setGlobalLockRequired(boolean pGlobalLockRequired)
  {
    mGlobalLockRequred = pGlobalLockRequired;
  }

  /**
   * If true, a lock is required on a queue before any
   * processing of that queue is permitted, and a lock is required on
   * a load progress item before any processing of that load progress
   * item is permitted.
   */
  public boolean isGlobalLockRequired()
  {
    return mGlobalLockRequred;
  }

  /**
   * If true, the record that throws an exception will be skipped. Defaults to
   * false.
   */
  boolean mSkipRecordOnError;

  /**
   * Set to true to skip the record that throws an error. Defaults to false.
   * 
   * @param pSkipRecordOnError
   *          True if a record that causes an error should be skipped, false
   *          otherwise
   *          
   * @beaninfo description: If true, skips over a record that throws an error.
   */
  public void setSkipRecordOnError(boolean pSkipRecordOnError)
  {
    mSkipRecordOnError = pSkipRecordOnError;
  }

  /**
   * If true, the record that throws an exception will be skipped. Defaults to
   * false.
   */
  public boolean isSkipRecordOnError()
  {
    return mSkipRecordOnError;
  }

  /**
   * The number of records to load per transaction.
   */
  protected int mTransactionBatchSize = 100;

  /**
   * Set the number of records to load before each transaction is committed.
   * 
   * @beaninfo description: The number of records to load before each transaction is
   *           committed.
   */
  public void setTransactionBatchSize(int pTransactionBatchSize)
  {
    mTransactionBatchSize = pTransactionBatchSize;
  }

  /**
   * Get the number of records to load before each transaction is committed.
   */
  public int getTransactionBatchSize()
  {
    return mTransactionBatchSize;
  }

  /**
   * The name of the queue to use.
   */
  private String mQueueName;

  /**
   * Set the name of the queue to pull loads from.
   * 
   * @beaninfo description: The name of the queue to pull loads from.
   */
  public void setQueueName(String pQueueName)
  {
    mQueueName = pQueueName;
  }

  /**
   * Get the name of the queue to pull loads from.
   */
  public String getQueueName()
  {
    return mQueueName;
  }

  /**
   * The charset name to use for reading the files. If null, the default
   * platform charset is used.
   */
  private String mCharset;

  /**
   * Set the charset name to use for reading the files. If null, the default
   * platform charset is used.
   * 
   * @beaninfo description: Charset name to use for reading the files, if null
   *           the default platform charset is used.
   */
  public void setCharset(String pCharset)
  {
    mCharset = pCharset;
  }

  /**
   * Get the charset name to use for reading the files. If null, the default
   * platform charset is used.
   */
  public String getCharset()
  {
    return mCharset;
  }

  /**
   * The server name of the Dynamo server on which this Loader is running.
   */
  private ServerName mServerName;

  /**
   * Set the server name of the Dynamo server on which this Loader is running.
   * 
   * @beaninfo description: A ServerName component
   */
  public void setServerName(ServerName pServerName)
  {
    mServerName = pServerName;
  }

  /**
   * Get the server name of the Dynamo server on which this Loader is running.
   */
  public ServerName getServerName()
  {
    if (mServerName == null) {
      mServerName = (ServerName) Nucleus.getGlobalNucleus().resolveName("/atg/dynamo/service/ServerName");
    }
    return mServerName;
  }

  /**
   * Return a string that represents the owner of a load.
   */
  public String getOwner()
  {
    ServerName serverName = getServerName();
    return (serverName == null                 ?
             ""                                :
             serverName.getServerName() + ":" + getAbsoluteName());
  }

  /**
   * Property: Collection of LoadStatusListeners that should be notified when
   * the status of a load changes.
   */
  private List mLoadStatusListeners = new LinkedList();

  /**
   * Get the listeners that should be notified when a load's status changes.
   * @return an array of current LoadStatusListeners, or an empty array if there
   * are no listeners registered.
   */
  public LoadStatusListener[] getLoadStatusListeners()
  {
    LoadStatusListener[] listeners;
    synchronized (mLoadStatusListeners) {
      listeners = new LoadStatusListener[mLoadStatusListeners.size()];
      mLoadStatusListeners.toArray(listeners);
    }
    return listeners;
  }

  /**
   * Add a LoadStatusListener to the list of listeners that should be notified when
   * the status of a load changes.
   */
  public void addLoadStatusListener(LoadStatusListener pListener)
  {
    synchronized (mLoadStatusListeners) {
      mLoadStatusListeners.add(pListener);
    }
  }

  /**
   * Remove a LoadStatusListener from the list of listeners that should be notified when
   * the status of a load changes.
   */
  public void removeLoadStatusListener(LoadStatusListener pListener)
  {
    synchronized (mLoadStatusListeners) {
      mLoadStatusListeners.remove(pListener);
    }
  }

  // Repository properties
  /**
   * The name of the item descriptor for queue entries.
   */
  protected String mQueueEntryItemDescriptorName = "queueEntry";

  /**
   * Set the name of the item descriptor for queue entries.
   * 
   * @beaninfo description: The name of the item descriptor for queue entries.
   */
  public void setQueueEntryItemDescriptorName(String pQueueEntryItemDescriptorName)
  {
    mQueueEntryItemDescriptorName = pQueueEntryItemDescriptorName;
  }

  /**
   * Get the name of the item descriptor for queue entries.
   */
  public String getQueueEntryItemDescriptorName()
  {
    return mQueueEntryItemDescriptorName;
  }

  /**
   * The name of the item descriptor for load progress items.
   */
  protected String mLoaderProgressItemDescriptorName = "loaderProgress";

  /**
   * Set the name of item descriptor for load progress items.
   * 
   * @beaninfo description: The name of the item descriptor for loader progress
   *           items.
   */
  public void setLoaderProgressItemDescriptorName(
      String pLoaderProgressItemDescriptorName)
  {
    mLoaderProgressItemDescriptorName = pLoaderProgressItemDescriptorName;
  }

  /**
   * Get the name of the item descriptor for load progress items.
   */
  public String getLoaderProgressItemDescriptorName()
  {
    return mLoaderProgressItemDescriptorName;
  }

  /**
   * Gets the {@link atg.repository.RepositoryView repository view} instance 
   * for the specified item descriptor.
   */
  public RepositoryView getLoaderProgressRepositoryView()
    throws RepositoryException
  {
    return getLoaderRepository().getView(getLoaderProgressItemDescriptorName());
  }

  // Queries
  private String mLoadsInProgressRQL = null;

  /**
   * @param pLoadsInProgressRQL
   *          The RQL string to get the loads in progress.
   */
  public void setLoadsInProgressRQL(String pLoadsInProgressRQL)
  {
    mLoadsInProgressRQL = pLoadsInProgressRQL;
  }

  /**
   * @return the RQL string to get the loads in progress. If not set, it is
   *         built from the property names and the current queue.
   */
  public String getLoadsInProgressRQL()
  {
    if (mLoadsInProgressRQL == null) {
      try {
        mLoadsInProgressRQL = getLoadProgressStatusPropertyName() + " = " +
                              "\"" + getStatusInProgressValue() + "\"" +
                              " AND " + getLoadProgressQueuePropertyName() +
                              " = " + getQueue().getRepositoryId();
      } catch (RepositoryException re) {
        if (isLoggingError())
          logError(re);
      }
    }
    return mLoadsInProgressRQL;
  }

  /**
   * @return An array of RepositoryItems that match 'mLoadsInProgressRQL'.
   * @throws RepositoryException
   */
  protected RepositoryItem[] getLoadsInProgress()
    throws RepositoryException
  {
    RqlStatement loadsInProgressStatement = RqlStatement.parseRqlStatement(getLoadsInProgressRQL(), true);
    RepositoryItem[] loadsInProgress = loadsInProgressStatement.executeQuery(getLoaderProgressRepositoryView(), null);
    return loadsInProgress;
  }

  private String mLoadsFailedRQL = null;

  /**
   * @param pLoadsFailedRQL
   *          The RQL string to get the "failed" loads.
   */
  public void setLoadsFailedRQL(String pLoadsFailedRQL)
  {
    mLoadsFailedRQL = pLoadsFailedRQL;
  }

  /**
   * @return the RQL string to get the "failed" loads. If not set, it is built
   *         from the property names and the current queue.
   */
  public String getLoadsFailedRQL()
  {
    if (mLoadsFailedRQL == null) {
      try {
        mLoadsFailedRQL = getLoadProgressStatusPropertyName() + " = " +
                          "\"" + getStatusFailedValue() + "\"" +
                          " AND " + getLoadProgressQueuePropertyName() +
                          " = " + getQueue().getRepositoryId();
      } catch (RepositoryException re) {
        if (isLoggingError())
          logError(re);
      }
    }
    return mLoadsFailedRQL;
  }

  /**
   * @return An array of RepositoryItems that match 'mLoadsFailedRQL'.
   * @throws RepositoryException
   */
  protected RepositoryItem[] getLoadsFailed()
    throws RepositoryException
  {
    RqlStatement loadsFailedStatement = RqlStatement.parseRqlStatement(getLoadsFailedRQL(), true);
    RepositoryItem[] loadsFailed = loadsFailedStatement.executeQuery(getLoaderProgressRepositoryView(),null);
    return loadsFailed;
  }

  /**
   * Load Progress properties.
   */
  private String mLoadProgressFilenamePropertyName = "filename";

  public void setLoadProgressFilenamePropertyName(String pLoadProgressFilenamePropertyName)
  {
    mLoadProgressFilenamePropertyName = pLoadProgressFilenamePropertyName;
  }

  /**
   * Get the filename property of the loadProgress item.
   */
  public String getLoadProgressFilenamePropertyName()
  {
    return mLoadProgressFilenamePropertyName;
  }

  private String mLoadProgressRecordsProcessedPropertyName = "recordsProcessed";

  public void setLoadProgressRecordsProcessedPropertyName(String pLoadProgressRecordsProcessedPropertyName)
  {
    mLoadProgressRecordsProcessedPropertyName = pLoadProgressRecordsProcessedPropertyName;
  }

  /**
   * Get the recordsProcessed property of the loadProgress item.
   */
  public String getLoadProgressRecordsProcessedPropertyName()
  {
    return mLoadProgressRecordsProcessedPropertyName;
  }

  protected String mLoadProgressStatusPropertyName = "status";

  public void setLoadProgressStatusPropertyName(String pLoadProgressStatusPropertyName)
  {
    mLoadProgressStatusPropertyName = pLoadProgressStatusPropertyName;
  }

  /**
   * Get the status property of the loadProgress item.
   */
  public String getLoadProgressStatusPropertyName()
  {
    return mLoadProgressStatusPropertyName;
  }

  protected String mLoadProgressStatusDetailPropertyName = "statusDetail";

  public void setLoadProgressStatusDetailPropertyName(String pLoadProgressStatusDetailPropertyName)
  {
    mLoadProgressStatusDetailPropertyName = pLoadProgressStatusDetailPropertyName;
  }

  /**
   *Get the status detail property of the loadProgress item.
   */
  public String getLoadProgressStatusDetailPropertyName()
  {
    return mLoadProgressStatusDetailPropertyName;
  }

  /**
   * Status values.
   */
  protected String mStatusInProgressValue = "in-progress";

  public void setStatusInProgressValue(String pStatusInProgressValue)
  {
    mStatusInProgressValue = pStatusInProgressValue;
  }

  /**
   * Get the in-progress status property value.
   */
  public String getStatusInProgressValue()
  {
    return mStatusInProgressValue;
  }

  protected String mStatusDoneValue = "done";

  public void setStatusDoneValue(String pStatusDoneValue)
  {
    mStatusDoneValue = pStatusDoneValue;
  }

  /**
   * Get the done status property value.
   */
  public String getStatusDoneValue()
  {
    return mStatusDoneValue;
  }

  protected String mStatusFailedValue = "failed";

  public void setStatusFailedValue(String pStatusFailedValue)
  {
    mStatusFailedValue = pStatusFailedValue;
  }

  /**
   * Get the failed status property value.
   */
  public String getStatusFailedValue()
  {
    return mStatusFailedValue;
  }

  protected String mLoadProgressOwnerPropertyName = "owner";

  /**
   * @param pLoadProgressOwnerPropertyName
   *          The name of the owner property in the loadProgress item.
   */
  public void setLoadProgressOwnerPropertyName(String pLoadProgressOwnerPropertyName)
  {
    mLoadProgressOwnerPropertyName = pLoadProgressOwnerPropertyName;
  }

  /**
   * @return The name of the owner property in the loadProgress item.
   */
  public String getLoadProgressOwnerPropertyName()
  {
    return mLoadProgressOwnerPropertyName;
  }

  private String mLoadProgressQueuePropertyName = "queue";

  public void setLoadProgressQueuePropertyName(String pLoadProgressQueuePropertyName)
  {
    mLoadProgressQueuePropertyName = pLoadProgressQueuePropertyName;
  }

  /**
   * @return The name of the queue property in the loadProgress item.
   */
  public String getLoadProgressQueuePropertyName() {
    return mLoadProgressQueuePropertyName;
  }

  private String mLoadProgressStartPropertyName = "startTimestamp";

  /**
   * @param pLoadProgressStartPropertyName
   *          The name of the start timestamp property in the loadProgress item.
   */
  public void setLoadProgressStartPropertyName(String pLoadProgressStartPropertyName)
  {
    mLoadProgressStartPropertyName = pLoadProgressStartPropertyName;
  }

  /**
   * @return The name of the start timestamp property in the loadProgress item.
   */
  public String getLoadProgressStartPropertyName()
  {
    return mLoadProgressStartPropertyName;
  }

  private String mLoadProgressEndPropertyName = "endTimestamp";

  public void setLoadProgressEndPropertyName(String pLoadProgressEndPropertyName)
  {
    mLoadProgressEndPropertyName = pLoadProgressEndPropertyName;
  }

  /**
   * Get the name of the end timestamp property in the loadProgress item.
   */
  public String getLoadProgressEndPropertyName()
  {
    return mLoadProgressEndPropertyName;
  }

  // Queue properties
  private String mQueueItemDescriptorName = "queue";

  public void setQueueItemDescriptorName(String pQueueItemDescriptorName)
  {
    mQueueItemDescriptorName = pQueueItemDescriptorName;
  }

  /**
   * Get the name of the queue item descriptor.
   */
  public String getQueueItemDescriptorName()
  {
    return mQueueItemDescriptorName;
  }

  /**
   * Gets the {@link atg.repository.RepositoryView repository view} instance 
   * for the specified queue item descriptor.
   */
  public RepositoryView getQueueRepositoryView()
    throws RepositoryException
  {
    return getLoaderRepository().getView(getQueueItemDescriptorName());
  }

  private String mQueueNamePropertyName = "name";

  public void setQueueNamePropertyName(String pQueueNamePropertyName)
  {
    mQueueNamePropertyName = pQueueNamePropertyName;
  }

  /**
   * Get the "name" property of the queue item.
   */
  public String getQueueNamePropertyName()
  {
    return mQueueNamePropertyName;
  }

  private String mQueueEntriesPropertyName = "entries";

  public void setQueueEntriesPropertyName(String pQueueEntriesPropertyName)
  {
    mQueueEntriesPropertyName = pQueueEntriesPropertyName;
  }

  /**
   * Get the name of the "entries" property on the queue item.
   */
  public String getQueueEntriesPropertyName()
  {
    return mQueueEntriesPropertyName;
  }

  private String mQueueEntryFilenamePropertyName = "filename";

  public void setQueueEntryFilenamePropertyName(
      String pQueueEntryFilenamePropertyName)
  {
    mQueueEntryFilenamePropertyName = pQueueEntryFilenamePropertyName;
  }

  /**
   * Get the name of the filename property in the queue entry item.
   */
  public String getQueueEntryFilenamePropertyName()
  {
    return mQueueEntryFilenamePropertyName;
  }

  private String mQueueEntryQueuePropertyName = "queue";

  public void setQueueEntryQueuePropertyName(String pQueueEntryQueuePropertyName)
  {
    mQueueEntryQueuePropertyName = pQueueEntryQueuePropertyName;
  }

  /**
   * Get the queue property of a queue entry. Simply the name of the property.
   * 
   * @return 'queue' property.
   */
  public String getQueueEntryQueuePropertyName()
  {
    return mQueueEntryQueuePropertyName;
  }

  //-------------------------------------
  // Service methods
  //-------------------------------------

  /**
   * Start the loader service.
   */
  public void doStartService()
    throws ServiceException
  {
    super.doStartService();

    if (getPipelineDriver() == null) {
      throw new ServiceException("pipelineDriverNotSet");
    }

    if (getLoaderRepository() == null) {
      throw new ServiceException("loaderRepositoryNotSet");
    }

    if (getClientLockManager() == null) {
      throw new ServiceException("clientLockManagerNotSet");
    }

    if (getTransactionManager() == null) {
      throw new ServiceException("transactionManagerNotSet");
    }

    if (getQueueName() == null) {
      throw new ServiceException("queueNameNotSet");
    }

    if (getScheduler() != null) {
      // If there is a schedule to run this service regularly, then register
      // with the scheduling service.
      if (getRunSchedule() != null &&
          mRunScheduledJobId == -1)
      {
        ScheduledJob job =
          new ScheduledJob(getName(),"Start the loader",
                           getAbsoluteName(), getRunSchedule(), this,
                           3);
        mRunScheduledJobId = getScheduler().addScheduledJob(job);
      }

      if (getStopSchedule() != null &&
          mStopScheduledJobId == -1)
      {
        ScheduledJob job =
          new ScheduledJob(getName(),"Stop the loader",
                           getAbsoluteName(), getStopSchedule(), this,
                           1);
        mStopScheduledJobId = getScheduler().addScheduledJob(job);
      }
    }

    ScheduledJob runJob = getScheduler() == null ? null : getScheduler().findScheduledJob(mRunScheduledJobId);
    ScheduledJob stopJob = getScheduler() == null ? null : getScheduler().findScheduledJob(mStopScheduledJobId);

    // If the next stop comes before the next run, the current run period began
    // before startup, so a one time run job is scheduled to start loading.
    if ((runJob != null) &&
        (stopJob != null))
    {
      long nextRunTime = runJob.getNextJobTime();
      long nextStopTime = stopJob.getNextJobTime();
      if (isLoggingDebug()) {
        logDebug("currentTime = " + new Date());
        logDebug("nextRunTime = " + nextRunTime + " " + new Date(nextRunTime));
        logDebug("nextStopTime = " + nextStopTime + " " + new Date(nextStopTime));
      }
      if (nextStopTime < nextRunTime) {
        if (isLoggingDebug())
          logDebug("scheduling one time run job");
        // Start loading in one minute; the regular stop job still ends it.
        ScheduledJob job =
          new ScheduledJob(getName() + " (first job)",
                           "Start the loader (first job)",
                           getAbsoluteName(),
                           new RelativeSchedule(60 * 1000),
                           this,
                           2);
        int jobId = getScheduler().addScheduledJob(job);
        if (isLoggingDebug())
          logDebug("scheduled one time start job: jobId = " + jobId);
      }
    }
  }

  /**
   * Stop the loader service.
   */
  public void doStopService()
    throws ServiceException
  {
    if (getScheduler() != null) {
      // Remove all scheduled jobs.
      if (mRunScheduledJobId != -1) {
        getScheduler().removeScheduledJob (mRunScheduledJobId);
        mRunScheduledJobId = -1;
      }

      if (mStopScheduledJobId != -1) {
        getScheduler().removeScheduledJob (mStopScheduledJobId);
        mStopScheduledJobId = -1;
      }
    }

    mScheduledLoadingAllowed = false;
  }

  // Internal utilities
  protected void notifyLoadStatusListeners(String pLoadId,
                                           String pStatus,
                                           VirtualFile pFile)
  {
    LoadStatusEvent event = new LoadStatusEvent(this, pLoadId, pStatus, pFile);
    Iterator i = mLoadStatusListeners.iterator();
    while (i.hasNext()) {
      LoadStatusListener listener = (LoadStatusListener) i.next();
      listener.handleLoadStatusEvent(event);
    }
  }

  /**
   * Return the lock manager key to use for a given queue or load progress
   * item. The key is made of this component's name, the item descriptor name
   * and the repository id of the item.
   * 
   * @param pItem
   *          a queue item or a load progress item.
   * @return the key to use for locking.
   */
  protected String getLockKey(RepositoryItem pItem)
  {
    // Get the name of the item descriptor for the item being looked at
    // so that we can lock (and unlock) each item for each type of
    // RepositoryView that the item might appear in.
    String itemDescriptorName;
    try {
      itemDescriptorName = pItem.getItemDescriptor().getItemDescriptorName();
    } catch (RepositoryException re) {
      itemDescriptorName = "";
      if (isLoggingWarning())
        logWarning("Caught exception while getting item descriptor name", re);
    }
    return getName() + ":" + itemDescriptorName + ":" + pItem.getRepositoryId();
  }

  /**
   * Attempt to acquire a write lock on the given item. If globalLockRequired
   * is true and the acquired lock is not global, the lock is released again.
   * 
   * @param pLoad
   *          the item to lock.
   * @param pLockTimeoutMillis
   *          how long to wait for the lock.
   * @return true if we acquired the lock, false otherwise
   */
  protected boolean acquireLock(RepositoryItem pLoad,
      long pLockTimeoutMillis)
  {
    boolean global;
    
    String id = getLockKey(pLoad);
    try {
      if (isLoggingDebug())
        logDebug("Attempting to acquire lock " + id);

      global = getClientLockManager().acquireWriteLock(id,
                                                       Thread.currentThread(),
                                                       pLockTimeoutMillis);
      if (global || !isGlobalLockRequired()) {
        if (isLoggingDebug())
          logDebug("Acquired lock " + id);

        return true;
      } else {
        if (isLoggingWarning())
          logWarning(ResourceUtils.getMsgResource("couldNotGetGlobalLock",
                                                  sResourceBundleName, null, id));
        getClientLockManager().releaseWriteLock(id, Thread.currentThread(), true);
      }
    } catch (TimeExceededException tee) {
    } catch (DeadlockException de) {
      if (isLoggingError())
        logError(de);
    } catch (LockManagerException lme) {
      if (isLoggingError())
        logError(lme);
    }

    if (isLoggingDebug())
      logDebug("Failed to acquire lock " + id);
    return false;
  }

  protected boolean releaseLock(RepositoryItem pItem)
  {
    String id = getLockKey(pItem);
    if (isLoggingDebug()) {
      logDebug("Attempting to release lock " + id);
    }

    boolean released = false;
    try {
      getClientLockManager().releaseWriteLock(id, Thread.currentThread(), true);
      released = true;
    } catch (LockManagerException lme) {
      if (isLoggingWarning())
        logWarning("Could not release lock " + id, lme);
    }
    if (isLoggingDebug()) {
      logDebug((released ? "Released" : "Could not release") + " lock " + id);
    }
    return released;
  }

  /**
   * Get the loader queue item, creating it if necessary.
   */
  public RepositoryItem getQueue()
    throws RepositoryException
  {
    RepositoryView view = getQueueRepositoryView();
    QueryBuilder qb = view.getQueryBuilder();
    QueryExpression property = qb.createPropertyQueryExpression(getQueueNamePropertyName());
    QueryExpression value = qb.createConstantQueryExpression(getQueueName());
    Query query = qb.createComparisonQuery(property, value, QueryBuilder.EQUALS);
    RepositoryItem[] queues = view.executeQuery(query, 0, 1);
    RepositoryItem queue = null;
    if (queues == null || queues.length == 0) {
      if (isLoggingWarning())
        logWarning(ResourceUtils.getMsgResource("creatingNewQueue",
                                                sResourceBundleName, null,
                                                getQueueName()));
      MutableRepositoryItem newQueue = getLoaderRepository().createItem(getQueueItemDescriptorName());
      newQueue.setPropertyValue(getQueueNamePropertyName(), getQueueName());
      queue = getLoaderRepository().addItem(newQueue);
    } else {
      queue = queues[0];
      if (queues.length != 1 && isLoggingWarning())
        logWarning(ResourceUtils.getMsgResource("queueNameNotUnique",
                                                sResourceBundleName, null,
                                                getQueueName()));
    }
    return queue;
  }

  /**
   * @return The first queue entry in the queue, or null if the queue is empty.
   */
  public RepositoryItem getQueueEntry()
    throws RepositoryException
  {
    RepositoryItem queue = getQueue();
    RepositoryItem entry = null;
    Set entries = (Set) queue.getPropertyValue(getQueueEntriesPropertyName());
    if (entries != null) {
      Iterator i = entries.iterator();
      if (i.hasNext())
        entry = (RepositoryItem) i.next();
    }
    return entry;
  }

  /**
   * Reset the given loadProgress item back to the state where another Loader
   * could claim the load.
   */
  public boolean releaseLoad(String pLoadProgressId)
    throws RepositoryException
  {
    // No matter what, unlock the loadProgress item so that we won't hold onto
    // it for ever.
    RepositoryItem loadProgress =
      getLoaderRepository().getItem(pLoadProgressId,
                                    getLoaderProgressItemDescriptorName());
    releaseLock(loadProgress);
    return true;
  }

  /**
   * Claim a load for this Loader component to process.
   * 
   * @return The id if a loadProgress item was claimed, null otherwise <br>
   *         <dl>
   *         <dt> Details </dt>
   *         <dd>
   *         This method will attempt to get the next loadProgress item, or the
   *         next queue entry in the queue if no loadProgress item is available.
   *         If a loadProgress item is available, a loadProgress item is
   *         returned and the Owner property is set and saved. If a queue entry
   *         is available to process, a loadProgress item is created for the
   *         queue entry and the Status is set to IN_PROGRESS and the Owner
   *         property is set and saved, and the queue entry is deleted.
   *         </dd>
   *         <dd>
   *         The queue must be locked before trying to access the loadProgress
   *         items from the queue; a loadProgress item can only be observed if
   *         the queue it came from is locked.
   *         </dd>
   *         <dd>
   *         Upon successfully claiming a loadProgress item to process, and
   *         before releasing the lock to the queue, a lock must be acquired on
   *         the loadProgress item.
   *         </dd>
   *         </dl>
   */
  String claimLoad()
    throws RepositoryException
  {
    MutableRepository r = getLoaderRepository();
    String loaderProgress = getLoaderProgressItemDescriptorName();
    String itemId = null;
    RepositoryItem queue = null;
    RepositoryItem queueEntry = null;

    TransactionDemarcation td = new TransactionDemarcation();
    boolean rollback = true;
    try {
      if (isLoggingDebug()) {
        try {
          logDebug("claimLoad: Current transaction status: " + getTransactionManager().getStatus());
        }
        catch (Exception e) {
          logDebug("Exception from getTransManager.getStatus: ", e);
        }
      }
      td.begin (getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);

      queue = getQueue();

      // Lock the queue so that only one Loader at a time takes work from it.
      if (acquireLock (queue, getQueueLockTimeoutMillis())) {
        // First, try to get a queue entry so that we have data from the queue
        // to insert into the loaderProgress item if we do turn out to want
        // work from the queue.
        MutableRepositoryItem mutableLoad = null;
        boolean newItem = false;
        queueEntry = getQueueEntry();
        if (queueEntry != null) {
          String filename = (String)
            queueEntry.getPropertyValue(getQueueEntryFilenamePropertyName());
          newItem = true;
          mutableLoad = r.createItem(loaderProgress);
          mutableLoad.setPropertyValue(getLoadProgressFilenamePropertyName(),
                                       filename);
          mutableLoad.setPropertyValue(getLoadProgressQueuePropertyName(),
                                       queue);
          mutableLoad.setPropertyValue(getLoadProgressStatusPropertyName(),
                                       getStatusInProgressValue());
          mutableLoad.setPropertyValue(getLoadProgressStartPropertyName(),
                                       new Timestamp(System.currentTimeMillis()));
          
          // Now that we have the data from the queue entry, delete it at
          // the same time that the loadProgress item is created, both
          // within the same TransactionDemarcation.
          removeQueueEntry(queueEntry);
        }

        if (mutableLoad == null) {
          RepositoryItem[] loads = getLoadsInProgress();
          if (loads != null) {
            for (int i = 0; i < loads.length && mutableLoad == null; i++) {
              // We now need to lock each load progress item to make sure
              // that some other Loader on some other ATG Server is not
              // trying to claim the same loadProgress item.
              if (acquireLock(loads[i], getProgressLockTimeoutMillis())) {
                boolean release = true;
                try {
                  // Now that we have the lock check the status of the
                  // load progress item to make sure that another Loader
                  // on some other ATG Server is not trying to claim the
                  // same loadProgress item.
                  String status = (String)
                    loads[i].getPropertyValue(getLoadProgressStatusPropertyName());
                  if (getStatusInProgressValue().equals(status)) {
                    mutableLoad = r.getItemForUpdate(loads[i].getRepositoryId(),
                                                     loaderProgress);
                    release = false;
                  }
                } finally {
                  // Release the lock on this item ONLY if we didn't claim it
                  // as the mutableLoad for processing.
                  if (release)
                    releaseLock(loads[i]);
                }
              }
            }
          }
        }

        if (mutableLoad != null) {
          String owner = getOwner();
          mutableLoad.setPropertyValue(getLoadProgressOwnerPropertyName(), owner);

          if (newItem) {
            RepositoryItem item = r.addItem(mutableLoad);
            itemId = item.getRepositoryId();
            // We want to make sure we acquire a lock on the new item that we
            // just created so that someone on some other ATG Server that might
            // be iterating through the queue and trying to lock load progress
            // items can't lock this new item.
            if (!acquireLock(item, getProgressLockTimeoutMillis())) {
              if (isLoggingWarning())
                logWarning("Could not acquire lock on newly created load progress item " + itemId);
            }
          } else {
            itemId = mutableLoad.getRepositoryId();
            r.updateItem(mutableLoad);
          }
          rollback = false;
        }
      } else {
        if (isLoggingWarning())
          logWarning("Failed to acquire lock on queue " + queue);
        td.end(true);
      }
    } catch (TransactionDemarcationException tde) {
      if (isLoggingError())
        logError(tde);
    } finally {
      // End the transaction, then release the queue lock.
      try {
        td.end(rollback);
      } catch (TransactionDemarcationException tde) {
        if (isLoggingError())
          logError(tde);
      } finally {
        if (queue != null &&
            !releaseLock(queue))
          if (isLoggingWarning())
            logWarning("Could not release lock on queue  " + queue);
      }
    }
    // We never need to release the lock on the load progress item if we are
    // returning that load progress item to the caller to process that load.
    return itemId;
  }

  /**
   * Remove the given queue entry from the queue.
   * 
   * @throws RepositoryException
   */
  protected void removeQueueEntry(RepositoryItem pQueueEntry)
    throws RepositoryException
  {
    MutableRepository r = getLoaderRepository();

    RepositoryItem queue = getQueue();
    MutableRepositoryItem mutableQueue = r.getItemForUpdate(queue.getRepositoryId(),
                                                            queue.getItemDescriptor().getItemDescriptorName());

    Collection entries = (Collection) mutableQueue.getPropertyValue(getQueueEntriesPropertyName());
    entries.remove(pQueueEntry);
    r.updateItem(mutableQueue);
    r.removeItem(pQueueEntry.getRepositoryId(),
                 pQueueEntry.getItemDescriptor().getItemDescriptorName());
  }

  /**
   * Remove the given loadProgress from the queue.
   * 
   * @throws RepositoryException
   */
  protected void removeLoaderProgressEntry(RepositoryItem pLoaderProgressEntry)
    throws RepositoryException
  {
    MutableRepository r = getLoaderRepository();
    r.removeItem(pLoaderProgressEntry.getRepositoryId(),
                 pLoaderProgressEntry.getItemDescriptor().getItemDescriptorName());
  }

  protected void finish(String pLoadId, String pStatus, String pStatusDetail,
      int pRecordsProcessed)
    throws RepositoryException
  {
    TransactionDemarcation td = new TransactionDemarcation();
    boolean rollback = true;

    try {
      if (isLoggingDebug()) {
        try {
          logDebug("finish: Current transaction status: " + getTransactionManager().getStatus());
        }
        catch (Exception e) {
          logDebug("Exception from getTransManager.getStatus: ", e);
        }
      }
      td.begin (getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);

      MutableRepositoryItem load =
        getLoaderRepository().getItemForUpdate(pLoadId,
                                               getLoaderProgressItemDescriptorName());
      load.setPropertyValue(getLoadProgressStatusPropertyName(), pStatus);

      if (pStatusDetail != null &&
          pStatusDetail.length() > getStatusDetailMaxLength()) 
        pStatusDetail = pStatusDetail.substring(0,getStatusDetailMaxLength());

      load.setPropertyValue(getLoadProgressStatusDetailPropertyName(),
                            pStatusDetail);
      load.setPropertyValue(getLoadProgressEndPropertyName(),
                            new Timestamp(System.currentTimeMillis()));
      if (pRecordsProcessed != USE_EXISTING_VALUE) {
        load.setPropertyValue(getLoadProgressRecordsProcessedPropertyName(),
                              new Integer(pRecordsProcessed));
      }

      getLoaderRepository().updateItem(load);
      rollback = false;
    } catch (TransactionDemarcationException tde) {
      if (isLoggingError())
        logError(tde);
    } finally {
      // End the transaction, committing unless the update failed.
      try {
        td.end(rollback);
      } catch (TransactionDemarcationException tde) {
        if (isLoggingError())
          logError(tde);
      }
    }
  }

  /**
   * The maximum length of the status detail. While negative, it is read from
   * the maxLength attribute of the status detail property, defaulting to 4096.
   */
  private int mStatusDetailMaxLength = -1;

  public int getStatusDetailMaxLength()
    throws RepositoryException
  {
    if (mStatusDetailMaxLength < 0) {
      // First check the repository and see if the status detail property has a
      // max length.
      RepositoryItemDescriptor lpID = getLoaderRepository().getItemDescriptor(getLoaderProgressItemDescriptorName());
      DynamicPropertyDescriptor detailPD =
        lpID.getPropertyDescriptor(getLoadProgressStatusDetailPropertyName());
      
      Object maxLengthObj = detailPD.getValue(ATTR_MAX_LENGTH);
      mStatusDetailMaxLength = 4096;
      // For this to work correctly, the ATTR_MAX_LENGTH attribute should be an integer!
      if (maxLengthObj != null) {
        try {
          mStatusDetailMaxLength = Integer.parseInt(maxLengthObj.toString());
        } catch (NumberFormatException nfe) {
          if (isLoggingDebug())
            logDebug("Caught a NumberFormatException when trying to read attribute " +
                     ATTR_MAX_LENGTH + " from property " +
                     getLoadProgressStatusDetailPropertyName() +
                     " of item descriptor " +
                     getLoaderProgressItemDescriptorName()
                     , nfe);
        }
      }
    }
    return mStatusDetailMaxLength;
  }

  protected VirtualFile getFile(RepositoryItem pLoad)
    throws IOException, RepositoryException
  {
    String filename = (String)
      pLoad.getPropertyValue(getLoadProgressFilenamePropertyName());

    if (isLoggingDebug()) {
      logDebug("Getting file: " + filename);
    }

    VirtualFile file =  getFileSystem().getFile(filename);

    if (!file.exists()) {
      throw new IOException("fileDoesNotExist");
    }
    if (!file.isFile()) {
      throw new IOException("notAFile");
    }
    if (!file.canRead()) {
      throw new IOException("cannotReadFile");
    }

    return file;
  }

  /**
   * Load the given load into the database, skipping records that were already
   * processed, and mark it done.
   */
  void load(String pLoadProgressId, int pTransactionBatchSize, boolean pSkipRecordOnError)
    throws TransactionDemarcationException, IOException, RepositoryException,
    DriverException
  {
    boolean done = false;
    RepositoryItem loadProgress = null;
    BufferedReader reader = null;
    int recordsProcessed = 0;
    VirtualFile file = null;

    TransactionDemarcation td = null;
    try {
      // Get the file
      try {
        td = new TransactionDemarcation();
        td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
        loadProgress =
          getLoaderRepository().getItem(pLoadProgressId,
                                        getLoaderProgressItemDescriptorName());
        Integer recordsProcessedInt = (Integer)
          loadProgress.getPropertyValue(getLoadProgressRecordsProcessedPropertyName());
        if (recordsProcessedInt != null) {
          recordsProcessed = recordsProcessedInt.intValue();
        }
        file = getFile(loadProgress);
        notifyLoadStatusListeners(pLoadProgressId, getStatusInProgressValue(), file);

      } catch (RepositoryException re) {
        if (isLoggingError())
          logError(re);
        try {
          finish(pLoadProgressId, getStatusFailedValue(), re.getMessage(), 0);
        } catch (RepositoryException re2) {
          if (isLoggingError())
            logError(re2);
        }

      } catch (IOException ioe) {
        if (isLoggingError()) {
          String filename = null;
          if (loadProgress != null) {
            filename = (String)
              loadProgress.getPropertyValue(getLoadProgressFilenamePropertyName());
          }
          logError("Unable to retrieve load progress file '" + filename + "'" + ioe.getMessage());
        }
        try {
          finish(pLoadProgressId, getStatusFailedValue(), ioe.getMessage(), 0);
        } catch (RepositoryException re) {
          if (isLoggingError())
            logError(re);
        }

      } catch (TransactionDemarcationException tde) {
        if (isLoggingError())
          logError(tde);
        try {
          finish(pLoadProgressId, getStatusFailedValue(), tde.getMessage(), 0);
        } catch (RepositoryException re) {
          if (isLoggingError())
            logError(re);
        }

      } finally {
        // No matter what, end the transaction without forcing a rollback.
        if (td != null)
          td.end(false);
      }

      // Process the file only if it could be retrieved.
      if (file != null) {
        Reader rawReader = null;
        InputStream stream = file.getInputStream();
        try {
          if (getCharset() == null) {
            rawReader = new InputStreamReader(stream);
          } else {
            rawReader = new InputStreamReader(stream, getCharset());
          }
        } finally {
          // An unknown charset leaves no reader to close the stream.
          if (rawReader == null)
            stream.close();
        }
        reader = new BufferedReader(rawReader);
        if (isLoggingDebug()) {
          if (recordsProcessed != 0)
            logDebug("Skipping previously processed " + recordsProcessed + " records.");
        }
        boolean eof = false;
        for (int i = 0; i < recordsProcessed && !eof; i++) {
          // Skip the previously processed lines.
          eof = (reader.readLine() == null);
        }
        if (eof) {
          if (isLoggingWarning())
            logWarning(ResourceUtils.getMsgResource("unexpectedEndOfFile",
                                                    sResourceBundleName, null,
                                                    file.getAbsolutePath()));
        } else {
          // TransactionBatches are handled in processBatch().
          while (processBatch(pLoadProgressId,
                              reader,
                              pTransactionBatchSize,
                              pSkipRecordOnError));
          recordsProcessed = USE_EXISTING_VALUE; // ensure that the old value is
          // not overwritten.
        }
        
        reader.close();
        finish(pLoadProgressId, getStatusDoneValue(), null, recordsProcessed);
        notifyLoadStatusListeners(pLoadProgressId, getStatusDoneValue(), file);
        done = true;
      }
    } finally {
      try {
        // No matter what, close the file.
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * @return The id of the claimed load, null if there was nothing to do
   */
  public String load()
  {
    String loadProgressId = null;
    try {
      loadProgressId = claimLoad();
      if (loadProgressId == null) {
        if (isLoggingDebug()) {
          logDebug("Could not claim a load, exiting.");
        }
      } else {
        if (isLoggingDebug()) {
          logDebug("Claimed load " + loadProgressId);
        }
        try {
          // Try to process the load as quickly and as simply as possible.
          load(loadProgressId, getTransactionBatchSize(), false);
        } catch (DriverException de) {
          // We failed; retry one record at a time, skipping error records.
          if (!isSkipRecordOnError()) {
            throw (de);
          }

          if (isLoggingWarning())
            logWarning("Batch failed: Retrying with batchsize=1 and skipping error records");
          load(loadProgressId, 1, true);
        }
      }
    } catch (RepositoryException re) {
      // Log the condition and try to mark the load as having failed.
      if (isLoggingError())
        logError(re);
      try {
        finish(loadProgressId, getStatusFailedValue(), re.getMessage(), 0);
      } catch (RepositoryException re2) {
        if (isLoggingError())
          logError(re2);
      }

    } catch (IOException ioe) {
      // Log the condition and try to mark the load as having failed.
      if (isLoggingError())
        logError(ioe);
      try {
        finish(loadProgressId, getStatusFailedValue(), ioe.getMessage(), 0);
      } catch (RepositoryException re) {
        if (isLoggingError())
          logError(re);
      }

    } catch (TransactionDemarcationException tde) {
      // Log the condition and try to mark the load as having failed.
      if (isLoggingError())
        logError(tde);
      try {
        finish(loadProgressId, getStatusFailedValue(), tde.getMessage(), 0);
      } catch (RepositoryException re) {
        if (isLoggingError())
          logError(re);
      }

    } catch (DriverException de) {
      // processBatch() has already marked the load as having failed, so
      // only log the condition.
      if (isLoggingError())
        logError(de);
    } finally {
      if (loadProgressId != null) {
        try {
          releaseLoad(loadProgressId);
        } catch (RepositoryException re) {
          if (isLoggingError())
            logError(re);
        }
      }
    }
    return loadProgressId;
  }

  /**
   * Load all the available loads in the queue.
   * 
   * @return the number of loads loaded.
   */
  public int loadAllAvailable()
  {
    int count = 0;
    while (load() != null)
      count++;
    return count;
  }

  /**
   * Process a batch of transactions from the reader and pipeline.
   * 
   * @return true if there is more data to read, false otherwise.
   * @throws RepositoryException
   */
  boolean processBatch(String pLoadProgressId, BufferedReader pReader,
      int pBatchSize, boolean pSkipRecordOnError)
    throws TransactionDemarcationException, RepositoryException,
      DriverException
  {
    TransactionDemarcation td = new TransactionDemarcation();
    boolean rollback = true;
    boolean moreLines = true;
    String statusDetail = null;
    int recordsProcessed = 0;
    VirtualFile file = null;
    try {
      if (isLoggingDebug()) {
        try {
          logDebug("processBatch: Current transaction status: " + getTransactionManager().getStatus());
        }
        catch (Exception e) {
          logDebug("Exception from getTransManager.getStatus: ", e);
        }
      }
      td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
      MutableRepositoryItem load =
        getLoaderRepository().getItemForUpdate(pLoadProgressId,
                                               getLoaderProgressItemDescriptorName());

      try {
        file = getFile(load);
      } catch (IOException ioe) {
        // unknown file
      }
      
      Integer recordsProcessedInt = (Integer)
        load.getPropertyValue(getLoadProgressRecordsProcessedPropertyName());
      if (recordsProcessedInt != null) {
        recordsProcessed = recordsProcessedInt.intValue();
      }
      if (isLoggingDebug())
        logDebug("Processing batch starting with record " + recordsProcessed);

      int newRecordsProcessed =
        getPipelineDriver().processReader(pReader,
                                          pBatchSize,
                                          pSkipRecordOnError);
      
      if (newRecordsProcessed == 0) { // this means the last batch -- no need to read in the next batch
        moreLines = false;
      }
      // Only do an update if the transaction isn't marked for rollback
      try {
        if (getTransactionManager().getStatus() != Status.STATUS_MARKED_ROLLBACK) {
          recordsProcessed += newRecordsProcessed;
          if (isLoggingDebug())
            logDebug("Processed " + newRecordsProcessed + " records");
          load.setPropertyValue(getLoadProgressRecordsProcessedPropertyName(), new Integer(recordsProcessed));
          getLoaderRepository().updateItem(load);
          rollback = false;
        } else if (!pSkipRecordOnError) {
          throw new DriverException(ResourceUtils.getMsgResource("rollback",
                                                                 sResourceBundleName, null));
        }
      } catch (SystemException se) {
        throw new DriverException(se);
      }
    } catch (DriverException de) {
      String line = "";
      if (de instanceof ReaderDriverException) {
        line = Integer.toString (((ReaderDriverException) de).getLineNumber());
      }
      statusDetail =
        ResourceUtils.getMsgResource("failureMessage",
                                     sResourceBundleName, null, new Object[] {
                                         line, pLoadProgressId, de.getMessage()
                                     });
      if (isLoggingError())
        logError(ResourceUtils.getMsgResource("batchFailed",
                                              sResourceBundleName, null,
                                              pLoadProgressId,
                                              new Integer(recordsProcessed)),
                 de);
      // Rethrow the exception after putting the load into the failed state.
      throw de;
    } finally {
      td.end(rollback);

      if (rollback) {
        // Update the status of the load whenever the transaction rolled back
        // for some reason.
        finish(pLoadProgressId, getStatusFailedValue(), statusDetail, recordsProcessed);
        notifyLoadStatusListeners(pLoadProgressId, getStatusFailedValue(), file);
      }
    }
    return moreLines;
  }

  /**
   * Callback for the run and stop scheduled jobs. The stop job ends scheduled
   * loading; any other job loads until scheduled loading is no longer allowed.
   */
  public void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob)
  {
    if (pJob.getJobId() == mStopScheduledJobId) {
      // If the stop schedule has just been triggered, mark mScheduledLoadingAllowed as
      // false indicating that the run of the pending loads should be stopped.
      mScheduledLoadingAllowed = false;
    } else {
      mScheduledLoadingAllowed = true;

      // Try to claim and load all available loads.
      while (isScheduledLoadingAllowed()) {
        String loadId = load();
        if (loadId == null) {
          // Sleep when there was nothing to load.
          try {
            Thread.sleep(getNoLoadSleepMillis());
          } catch (InterruptedException tie) {
          }
        }
      }
    }
  }

  /**
   * Create the admin servlet, which shows the queue entries and the load
   * progress items and allows adding, deleting and retrying loads.
   */
  protected Servlet createAdminServlet()
  {
    return new ServiceAdminServlet(this, getNucleus()) {
      
      protected void printAdmin(HttpServletRequest pRequest,
          HttpServletResponse pResponse, ServletOutputStream pOut)
        throws ServletException, IOException
      {
        Loader loader = (Loader) mService;

        String url = formatServiceName(pRequest.getPathInfo(),pRequest);
        int loadsDoneCount = 10;
        int loadsFailedCount = 10;
        String retryId = pRequest.getParameter("retryId");
        String deleteId = pRequest.getParameter("deleteId");
        String loadsDoneCountStr = pRequest.getParameter("loadsDone");
        String loadsFailedCountStr = pRequest.getParameter("loadsFailed");
        String action = pRequest.getParameter("action");

        if (loadsDoneCountStr != null)
          loadsDoneCount = Integer.parseInt(loadsDoneCountStr);
        if (loadsFailedCountStr != null)
          loadsFailedCount = Integer.parseInt(loadsFailedCountStr);

        if (retryId != null) {
          boolean success = retry(retryId);
          pOut.println("<p>");
          if (success)
            pOut.println("Set");
          else
            pOut.println("Could not set");
          pOut.print(" load progress item with id " + escapeHtml(retryId) +
                     " to " + loader.getStatusInProgressValue());
          pOut.println("</p>");
        }

        if ("deleteLoaderProgressEntry".equals(action) &&
            deleteId != null)
        {
          TransactionDemarcation td = new TransactionDemarcation();
          boolean rollback = true;
          try {
            td.begin (loader.getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
            MutableRepository loaderRepository = loader.getLoaderRepository();
            loader.getQueue();
            RepositoryItem removeEntry =
                loaderRepository.getItem(deleteId,
                                         loader.getLoaderProgressItemDescriptorName());
            if (removeEntry != null) {
              loader.removeLoaderProgressEntry(removeEntry);
            }
            rollback = false;
          } catch (RepositoryException re) {
            if (Loader.this.isLoggingError())
              Loader.this.logError(re);
          } catch (TransactionDemarcationException tde) {
            if (Loader.this.isLoggingError())
              Loader.this.logError (tde);
          } finally {
            try {
              td.end(rollback);
            } catch (TransactionDemarcationException tde) {
              if (Loader.this.isLoggingError())
                Loader.this.logError(tde);
            }
          }
        }

        if ("deleteQueueEntry".equals(action) &&
            deleteId != null)
        {
          TransactionDemarcation td = new TransactionDemarcation();
          boolean rollback = true;
          try {
            td.begin (loader.getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
            MutableRepository loaderRepository = loader.getLoaderRepository();
            loader.getQueue();
            RepositoryItem removeEntry =
                loaderRepository.getItem(deleteId,
                                         loader.getQueueEntryItemDescriptorName());
            if (removeEntry != null) {
              loader.removeQueueEntry(removeEntry);
            }
            rollback = false;
          } catch (RepositoryException re) {
            if (Loader.this.isLoggingError())
              Loader.this.logError(re);
          } catch (TransactionDemarcationException tde) {
            if (Loader.this.isLoggingError())
              Loader.this.logError (tde);
          } finally {
            try {
              td.end(rollback);
            } catch (TransactionDemarcationException tde) {
              if (Loader.this.isLoggingError())
                Loader.this.logError(tde);
            }
          }
        }

        if ("addQueueEntry".equals(action)) {
          String filename =
            pRequest.getParameter("filename");

          if (filename != null) {
            TransactionDemarcation td = new TransactionDemarcation();
            boolean rollback = true;
            try {
              td.begin (loader.getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
              MutableRepository loaderRepository = loader.getLoaderRepository();
              RepositoryItem queue = loader.getQueue();
              MutableRepositoryItem entry =
                loaderRepository.createItem(loader.getQueueEntryItemDescriptorName());
              entry.setPropertyValue("creationDate", new Date());
              entry.setPropertyValue(loader.getQueueEntryFilenamePropertyName(), filename);
              entry.setPropertyValue(loader.getQueueEntryQueuePropertyName(), queue);
              loaderRepository.addItem(entry);

              MutableRepositoryItem mutableQueue =
                loaderRepository.getItemForUpdate(queue.getRepositoryId(),
                                                  loader.getQueueItemDescriptorName());
              Set entries = (Set) mutableQueue.getPropertyValue(loader.getQueueEntriesPropertyName());
              if (entries == null) {
                entries = new HashSet();
                mutableQueue.setPropertyValue(loader.getQueueEntriesPropertyName(), entries);
              }
              entries.add(entry);
              loaderRepository.updateItem(mutableQueue);
              rollback = false;
            } catch (RepositoryException re) {
              if (Loader.this.isLoggingError())
                Loader.this.logError(re);
            } catch (TransactionDemarcationException tde) {
              if (Loader.this.isLoggingError())
                Loader.this.logError (tde);
            } finally {
              try {
                td.end(rollback);
              } catch (TransactionDemarcationException tde) {
                if (Loader.this.isLoggingError())
                  Loader.this.logError(tde);
              }        
            }
          }
        }

        pOut.println("<p>");
        try {
          RepositoryItem queue = loader.getQueue();
          Set entries = (Set) queue.getPropertyValue(loader.getQueueEntriesPropertyName());
          if (entries == null ||
              entries.size() == 0)
          {
            pOut.println("<i>No loads in queue.</i><br/>");
          } else {
            try {
            pOut.println("<b>Loads in queue</b>");
            pOut.println("<table>");
            pOut.println("<tr><th>Filename</th><th>Creation Date</th><th>Actions</th></tr>");
            Iterator i = entries.iterator();
            while (i.hasNext()) {
              RepositoryItem item = (RepositoryItem) i.next();
              pOut.print("<tr>");
              printItemRow(pRequest, pResponse,  pOut, item,
                           new String[]{"filename", "creationDate"}, false);
              pOut.print("<td>");
              pOut.print("<a href=\"" +
                         url +
                         "?action=deleteQueueEntry&deleteId=" +
                         item.getRepositoryId() +
                         "\">Delete</a>");
              pOut.print("</td></tr>");
            }
            } finally {
              pOut.println("</table>");
            }
          }

          pOut.println("<form action='" + url + "?action=addQueueEntry' method='POST'>");
          pOut.println("  <table>");
          pOut.println("   <tr>");
          pOut.println("    <td></td><td><input type='text' name='filename' /></td>");
          pOut.println("    <td></td><td><input type='submit' name='Add' value='Add'/></td>");
          pOut.println("   </tr>");
          pOut.println("  </table>");
          pOut.println("</form>");

          RepositoryItem[] loadsInProgress = loader.getLoadsInProgress();
          if (loadsInProgress == null ||
              loadsInProgress.length == 0)
          {
            pOut.println("<i>No loads in progress.</i><br/>");
          } else {
            try {
            pOut.println("<b>Loads in progress</b>");
            pOut.println("<table>");
            pOut.println("<tr><th>Filename</th><th>Start Timestamp</th><th>End Timestamp</th><th>Owner</th><th>Records Processed</th></tr>");
            for (int i = 0; i < loadsInProgress.length; i++) {
              printItemRow(pRequest, pResponse,  pOut, loadsInProgress[i],
                           new String[]{"filename", "startTimestamp",
                                        "endTimestamp", "owner",
                                        "recordsProcessed"});
            }
            } finally {
              pOut.println("</table>");
            }
          }
          
          pOut.println ("<br/>");
          RepositoryItem[] loadsFailed = getLoaderProgressItems(loader.getStatusFailedValue(), loadsFailedCount);
          int totalFailedCount = getCountLoaderProgressItems(loader.getStatusFailedValue());
          if (loadsFailed == null ||
              loadsFailed.length == 0)
          {
            pOut.println("<i>No loads failed.</i><br/>");
          } else {
            try {
            pOut.println("<b>Loads failed[" + totalFailedCount + "]</b>");
            pOut.println("<table>");
            pOut.println("<tr><th>Filename</th><th>Start Timestamp</th><th>End Timestamp</th><th>Owner</th><th>Status Detail</th><th>Records Processed</th><th/><th/></tr>");
            for (int i = 0; i < loadsFailed.length; i++) {
              pOut.print("<tr>");
              printItemRow(pRequest, pResponse,  pOut, loadsFailed[i],
                           new String[]{"filename", "startTimestamp",
                                        "endTimestamp", "owner",
                                        "statusDetail",
                                        "recordsProcessed"}, false);
              pOut.print("<td>");
              pOut.print("<a href=\"" +
                         url +
                         "?action=deleteLoaderProgressEntry&deleteId=" +
                         loadsFailed[i].getRepositoryId() +
                         "\">Delete</a>");
              pOut.print("</td>");
              pOut.print("<td>");
              pOut.print("<a href=\"" +
                         url +
                         "?retryId=" + loadsFailed[i].getRepositoryId() +
                         "\">Return to Queue</a>");
              pOut.print("</td>");
            }
            } finally {
              pOut.println("</table>");
              if (loadsFailedCount == loadsFailed.length) {
                pOut.println("<a href=\"" + url +
                             "?loadsFailed=" +
                             (loadsFailedCount + 10) + "\">More...</a>");
              }
            }
          }

          pOut.println ("<br/>");

          RepositoryItem[] loadsDone = getLoaderProgressItems(loader.getStatusDoneValue(), loadsDoneCount);
          if (loadsDone.length == 0) {
            pOut.println("<i>No loads done.</i><br/>");
          } else {
            try {
            pOut.println("<b>Recently Completed Loads</b>");
            pOut.println("<table>");
            pOut.println("<tr><th>Filename</th><th>Start Timestamp</th><th>End Timestamp</th><th>Owner</th><th>Records Processed</th></tr>");
            for (int i = 0; i < loadsDone.length; i++) {
              printItemRow(pRequest, pResponse,  pOut, loadsDone[i],
                           new String[]{"filename", "startTimestamp",
                                        "endTimestamp", "owner",
                                        "recordsProcessed"});
            }
            } finally {
              pOut.println("</table>");
              if (loadsDoneCount == loadsDone.length) {
                pOut.println("<a href=\"" + url +
                             "?loadsDone=" +
                             (loadsDoneCount + 10) + "\">More...</a>");
              }
            }
          }
        } catch (Throwable t) {
          PrintStream ps = new PrintStream(pOut);
          ps.println("<pre>");
          t.printStackTrace(ps);
          ps.println("</pre>");
          ps.flush();
          if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
          }
        } finally {
          pOut.println("</p>");
        }
      }

      protected void printItemRow(HttpServletRequest pRequest, HttpServletResponse pResponse,  ServletOutputStream pOut, RepositoryItem pItem, String[] pPropertyNames)
        throws ServletException, IOException
      {
        printItemRow(pRequest, pResponse, pOut, pItem, pPropertyNames, true);
      }
      
      protected void printItemRow(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut, RepositoryItem pItem, String[] pPropertyNames, boolean pAddTR)
        throws ServletException, IOException
      {
        if (pAddTR)
          pOut.print("<tr>");
          
        try {
          for (int i = 0; i < pPropertyNames.length; i++) {
            Object value = pItem.getPropertyValue(pPropertyNames[i]);
            pOut.print("<td>");
            if (value != null)
              pOut.print(escapeHtml(value.toString()));
            pOut.print("</td>");
          }
        } finally {
          if (pAddTR)
            pOut.print("</tr>");
        }
      }

      // Escape text so that it is shown literally in the admin page.
      private String escapeHtml(String pValue)
      {
        StringBuilder sb = new StringBuilder(pValue.length());
        for (int i = 0; i < pValue.length(); i++) {
          char c = pValue.charAt(i);
          switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
          }
        }
        return sb.toString();
      }

      protected boolean retry (String pRetryId)
        throws ServletException
      {
        Loader loader = (Loader) mService;
        TransactionDemarcation td = new TransactionDemarcation();
        boolean rollback = true;
        try {
          td.begin (loader.getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
          MutableRepository r = loader.getLoaderRepository();
          MutableRepositoryItem item =
            r.getItemForUpdate(pRetryId,
                               loader.getLoaderProgressItemDescriptorName());
          item.setPropertyValue(loader.getLoadProgressStatusPropertyName(),
                                loader.getStatusInProgressValue());
          r.updateItem(item);
          rollback = false;
        } catch (TransactionDemarcationException tde) {
        } catch (RepositoryException re) {
        } finally {
          try {
            td.end(rollback);
          } catch (TransactionDemarcationException tde) {
          }
        }
        return !rollback;
      }

      protected int getCountLoaderProgressItems(String pStatus) throws ServletException
      {
        Loader loader = (Loader) mService;
        Repository r = loader.getLoaderRepository();
        RepositoryItem[] loads = null;
        int count = 0;
        try {
          RepositoryItemDescriptor rid =
            r.getItemDescriptor(loader.getLoaderProgressItemDescriptorName());
          RepositoryView rv = rid.getRepositoryView();
          QueryBuilder qb = rv.getQueryBuilder();
          QueryExpression pqe = qb.createPropertyQueryExpression(loader.getLoadProgressStatusPropertyName());
          QueryExpression cqe = qb.createConstantQueryExpression(pStatus);
          Query q1 = qb.createComparisonQuery(pqe, cqe, QueryBuilder.EQUALS);
          pqe = qb.createPropertyQueryExpression(loader.getLoadProgressQueuePropertyName());
          cqe = qb.createConstantQueryExpression(loader.getQueue());
          Query q2 = qb.createComparisonQuery(pqe, cqe, QueryBuilder.EQUALS);
          Query q = qb.createAndQuery(new Query[] {q1, q2});
          count = rv.executeCountQuery(q);
        } catch (RepositoryException re) {
          throw new ServletException(re);
        }
        return count;
      }


      protected RepositoryItem[] getLoaderProgressItems(String pStatus, int pHowMany) throws ServletException
      {
        Loader loader = (Loader) mService;
        Repository r = loader.getLoaderRepository();
        RepositoryItem[] loads = null;
        try {
          RepositoryItemDescriptor rid =
            r.getItemDescriptor(loader.getLoaderProgressItemDescriptorName());
          RepositoryView rv = rid.getRepositoryView();
          QueryBuilder qb = rv.getQueryBuilder();
          QueryExpression pqe = qb.createPropertyQueryExpression(loader.getLoadProgressStatusPropertyName());
          QueryExpression cqe = qb.createConstantQueryExpression(pStatus);
          Query q1 = qb.createComparisonQuery(pqe, cqe, QueryBuilder.EQUALS);
          pqe = qb.createPropertyQueryExpression(loader.getLoadProgressQueuePropertyName());
          cqe = qb.createConstantQueryExpression(loader.getQueue());
          Query q2 = qb.createComparisonQuery(pqe, cqe, QueryBuilder.EQUALS);
          Query q = qb.createAndQuery(new Query[] {q1, q2});
          SortDirectives sds = new SortDirectives();
          sds.addDirective(new SortDirective(loader.getLoadProgressStartPropertyName(), SortDirective.DIR_DESCENDING));
          loads = rv.executeQuery(q, 0, pHowMany, sds);
        } catch (RepositoryException re) {
          throw new ServletException(re);
        }
        if (loads == null)
          loads = new RepositoryItem[0];
        return loads;
      }
    };
  }
}
