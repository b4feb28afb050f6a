/* Stand-in for the host container's scheduler: runs each ScheduledJob on its own thread at the times its Schedule gives. */
package atg.service.scheduler;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scheduler extends GenericService {
  private final Map<Integer, ScheduledJob> mJobs = new LinkedHashMap<>();
  private int mLastJobId;

  /** Adds a job: it first runs when its schedule says, on a thread of its own. Returns its id. */
  public int addScheduledJob(ScheduledJob pJob) {
    synchronized (this) {
      pJob.setJobId(++mLastJobId);
      pJob.setNextJobTime(pJob.getSchedule().getNextTime(System.currentTimeMillis(), true));
      mJobs.put(pJob.getJobId(), pJob);
    }
    Thread thread = new Thread(() -> runJob(pJob), "Scheduler job " + pJob.getJobId() + " " + pJob.getJobName());
    thread.setDaemon(true);
    thread.start();
    if (isLoggingDebug())
      logDebug("added " + pJob);
    return pJob.getJobId();
  }

  /** Removes a job: it does not run again (a run in progress finishes). */
  public void removeScheduledJob(int pJobId) {
    ScheduledJob job;
    synchronized (this) {
      job = mJobs.remove(pJobId);
    }
    if (job != null) {
      synchronized (job) {
        job.mRemoved = true;
        job.notifyAll();
      }
    }
  }

  /** The job with the given id, null if there is none (or it will not run again). */
  public synchronized ScheduledJob findScheduledJob(int pJobId) { return mJobs.get(pJobId); }

  void runJob(ScheduledJob pJob) {
    while (true) {
      long due;
      synchronized (pJob) {
        long wait;
        while (!pJob.mRemoved && (due = pJob.getNextJobTime()) >= 0 && (wait = due - System.currentTimeMillis()) > 0) {
          try {
            pJob.wait(wait);
          } catch (InterruptedException e) {
            pJob.mRemoved = true;
          }
        }
        due = pJob.getNextJobTime();
        if (pJob.mRemoved || due < 0)
          break;
      }
      try {
        pJob.getSchedulable().performScheduledTask(this, pJob);
      } catch (Throwable t) {
        if (isLoggingError())
          logError("scheduled job " + pJob.getJobName() + " failed", t);
      }
      // Runs missed while the job was busy are skipped.
      long next = pJob.getSchedule().getNextTime(due, false);
      while (next >= 0 && next <= System.currentTimeMillis())
        next = pJob.getSchedule().getNextTime(next, false);
      pJob.setNextJobTime(next);
    }
    synchronized (this) {
      mJobs.remove(pJob.getJobId(), pJob);
    }
  }

  public void doStopService() throws ServiceException {
    ArrayList<Integer> ids;
    synchronized (this) {
      ids = new ArrayList<>(mJobs.keySet());
    }
    for (Integer id : ids)
      removeScheduledJob(id);
  }
}
