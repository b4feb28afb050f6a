package atg.reporting.datawarehouse.extractor;

import atg.nucleus.ServiceException;
import atg.repository.MutableCompositeKeyRepository;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.service.scheduler.SingletonSchedulableService;

/**
 * Extractor service that implements an extract method 
 * take a data warehouse repository and data warehouse 
 * extract repository.  It also is a singleton schedulable 
 * service for convenient extraction.  The extractors 
 * property contains Extractor objects, that each implement 
 * extract methods that load data from a data warehouse 
 * repository into a data warehouse extract repository.  
 *
 */
public class ExtractorService extends SingletonSchedulableService implements Extractor {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/extractor/ExtractorService.java#2 $$Change: 651448 $";

  /**
   * Run in array order by extract; a null value is read as an empty array by getExtractors.
   */
  private Extractor[] mExtractors;
  private MutableCompositeKeyRepository mDataWarehouseRepository;
  private MutableCompositeKeyRepository mDataWarehouseExtractRepository;
  private Scheduler mScheduler;
  private Schedule mSchedule;

  /**
   * @param pExtractors An array of Extractor objects to execute
   *                    in order to implement an Extractor process.
   */
  public void setExtractors(Extractor[] pExtractors) {
    mExtractors = pExtractors;
  }

  /**
   * @return The extractors that execute as part of this service.
   */
  public Extractor[] getExtractors() {
    // A null array is replaced by an empty one, so extract runs no extractors instead of throwing
    // NullPointerException.
    if (mExtractors == null) {
      mExtractors = new Extractor[0];
    }
    return mExtractors;
  }

  public void setDataWarehouseRepository(MutableCompositeKeyRepository pDataWarehouseRepository) {
    mDataWarehouseRepository = pDataWarehouseRepository;
  }

  /**
   * @return The data warehouse repository to load and execute reports
   * on (i.e. the data source).
   */
  public MutableCompositeKeyRepository getDataWarehouseRepository() {
    return mDataWarehouseRepository;
  }

  public void setDataWarehouseExtractRepository(MutableCompositeKeyRepository pDataWarehouseExtractRepository) {
    mDataWarehouseExtractRepository = pDataWarehouseExtractRepository;
  }

  /**
   * @return The data warehouse extract repository that contains
   * extracted summary information for reporting.
   */
  public MutableCompositeKeyRepository getDataWarehouseExtractRepository() {
    return mDataWarehouseExtractRepository;
  }

  /**
   * If a scheduler and schedule are also set, then extraction 
   * is run on that schedule.
   *
   * @param pScheduler Scheduler to schedule ExtractorService to be run.
   */
  public void setScheduler(Scheduler pScheduler) {
    mScheduler = pScheduler;
  }

  /**
   * @return The scheduler to which this extractor is scheduled.
   */
  public Scheduler getScheduler() {
    return mScheduler;
  }

  /**
   * Provide the schedule execution of this service.
   *
   * @param pSchedule Schedule which determines when ExtractorService runs.
   */
  public void setSchedule(Schedule pSchedule) {
    mSchedule = pSchedule;
  }

  /**
   * @return The schedule to which this service is scheduled.
   */
  public Schedule getSchedule() {
    return mSchedule;
  }

  /**
   * -1 means no job is registered; start and stop both test it so a job is never added twice or
   * removed when absent.
   */
  private int mScheduledJobId = -1;  

  /**
   * If this ExtractorService is scheduled (i.e. both schedule and 
   * scheduler properties are set), then the ExtractorService will 
   * be registered with the schedule to run extraction on the given 
   * schedule.
   */
  public void doStartService() throws ServiceException {
    // Without a configured lock name, the component's absolute name is used as the lock name.
    if (getLockName() == null) {
      setLockName(getAbsoluteName());
    }
    // Registers only when both schedule and scheduler are set, and only once; starting again
    // without a stop adds no second job.
    if (getSchedule() != null && getScheduler() != null && mScheduledJobId == -1)  {
      ScheduledJob job = new ScheduledJob
        (getName(), // the JobName
         "Run the ExtractorService", // the JobDescription
         getAbsoluteName(), // the source name
         getSchedule(), // the Schedule
         this, // the SchedulableService
         3); // the thread method

      // The returned id is kept so doStopService removes exactly this job.
      mScheduledJobId = getScheduler().addScheduledJob(job);
    }
  }

  /**
   * If this ExtractorService is scheduled, it will be removed
   * from its schedule on doStopService()
   */
  public void doStopService() throws ServiceException {
    if (getScheduler() != null && mScheduledJobId != -1) {
      getScheduler().removeScheduledJob(mScheduledJobId);
      // Reset so that a later start registers a new job.
      mScheduledJobId = -1;
    }
  }

  /**
   * The extract method executes all Extractor components (with the 
   * given data warehouse repository) and throws an 
   * ExtractorException on failure.
   *
   * From the Extractor interface definition:
   *
   * @param pDataWarehouseRepository The data warehouse repository where normalized dimension and fact data is loaded.
   * @param pDataWarehouseExtractRepository The data warehouse extraction repository to load to.
   */
  public synchronized void extract(MutableCompositeKeyRepository pDataWarehouseRepository, MutableCompositeKeyRepository pDataWarehouseExtractRepository) throws ExtractorException {
    // Iterates over a copy, so changes to the configured array's elements during a run don't
    // affect it. The first extractor that throws stops the loop; the remaining ones don't run.
    Extractor[] extractors = getExtractors().clone();
    for (int i = 0; i < extractors.length; i++) {
      extractors[i].extract(pDataWarehouseRepository, pDataWarehouseExtractRepository);
    }
  }

  /**
   * The extract method executes all Extractor components (with 
   * the preset data warehouse repository and extract repository) 
   * and throws an ExtractorException on failure.
   */
  public void extract() throws ExtractorException {
    // The configured repositories are passed on as they are, null if never set.
    extract(getDataWarehouseRepository(), getDataWarehouseExtractRepository());
  }

  /**
   * Runs the extraction as the scheduled job; failures are logged.
   *
   * @param pScheduler The Scheduler calling this method.
   * @param pJob The ScheduledJob information.
   */
  public void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
    try {
      // A scheduled run never throws ExtractorException back to the scheduler; the failure is
      // logged only when error logging is on.
      extract();
    }
    catch (ExtractorException ee) {
      if (isLoggingError()) {
        logError(ee);
      }
    }
  }

}
