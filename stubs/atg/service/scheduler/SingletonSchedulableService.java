/* Stand-in for the host container's singleton scheduled service: its doScheduledTask runs on a schedule, never two runs at once. */
package atg.service.scheduler;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.lockmanager.ClientLockManager;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Start adds a job with the scheduler (if both scheduler and schedule are set); stop removes it.
 * A run is skipped while another run holds the lock: the lock named lockName (default: the
 * absolute name) in the clientLockManager if one is set, else this service's own lock.
 */
public abstract class SingletonSchedulableService extends GenericService implements Schedulable {
  private Scheduler mScheduler;
  private Schedule mSchedule;
  private String mLockName;
  private ClientLockManager mClientLockManager;
  private int mJobId = -1;
  private final ReentrantLock mRunLock = new ReentrantLock();

  public Scheduler getScheduler() { return mScheduler; }
  public void setScheduler(Scheduler pScheduler) { mScheduler = pScheduler; }
  public Schedule getSchedule() { return mSchedule; }
  public void setSchedule(Schedule pSchedule) { mSchedule = pSchedule; }
  public String getLockName() { return mLockName; }
  public void setLockName(String pLockName) { mLockName = pLockName; }
  public ClientLockManager getClientLockManager() { return mClientLockManager; }
  public void setClientLockManager(ClientLockManager pClientLockManager) { mClientLockManager = pClientLockManager; }

  /** The task itself. */
  public abstract void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob);

  public void doStartService() throws ServiceException {
    if (getLockName() == null)
      setLockName(getAbsoluteName());
    if (getScheduler() != null && getSchedule() != null && mJobId == -1)
      mJobId = getScheduler().addScheduledJob(
        new ScheduledJob(getName(), "Run " + getAbsoluteName(), getAbsoluteName(), getSchedule(), this, 3));
  }

  public void doStopService() throws ServiceException {
    if (getScheduler() != null && mJobId != -1) {
      getScheduler().removeScheduledJob(mJobId);
      mJobId = -1;
    }
  }

  public void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
    if (!mRunLock.tryLock()) {
      if (isLoggingDebug())
        logDebug("skipping " + pJob.getJobName() + ": still running");
      return;
    }
    try {
      ClientLockManager locks = getClientLockManager();
      String lockName = getLockName() != null ? getLockName() : getAbsoluteName();
      if (locks == null) {
        doScheduledTask(pScheduler, pJob);
        return;
      }
      try {
        locks.acquireWriteLock(lockName, Thread.currentThread(), 0);
      } catch (Exception e) {
        if (isLoggingDebug())
          logDebug("skipping " + pJob.getJobName() + ": lock " + lockName + " is held");
        return;
      }
      try {
        doScheduledTask(pScheduler, pJob);
      } finally {
        try {
          locks.releaseWriteLock(lockName, Thread.currentThread(), true);
        } catch (Exception e) {
          if (isLoggingError())
            logError(e);
        }
      }
    } finally {
      mRunLock.unlock();
    }
  }
}
