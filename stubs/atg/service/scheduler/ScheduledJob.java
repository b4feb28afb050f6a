/* Stand-in for the host container's scheduled job: a Schedulable target run at the times of a Schedule. */
package atg.service.scheduler;

public class ScheduledJob {
  private String mJobName;
  private String mJobDescription;
  private String mSourceName;
  private Schedule mSchedule;
  private Schedulable mSchedulable;
  private int mThreadMethod;
  private int mJobId = -1;
  private volatile long mNextJobTime = -1;
  boolean mRemoved;

  /** pThreadMethod is kept for the caller; the stand-in Scheduler runs every job on its own thread. */
  public ScheduledJob(String pJobName, String pJobDescription, String pSourceName, Schedule pSchedule,
                      Schedulable pSchedulable, int pThreadMethod) {
    mJobName = pJobName;
    mJobDescription = pJobDescription;
    mSourceName = pSourceName;
    mSchedule = pSchedule;
    mSchedulable = pSchedulable;
    mThreadMethod = pThreadMethod;
  }

  public String getJobName() { return mJobName; }
  public String getJobDescription() { return mJobDescription; }
  public String getSourceName() { return mSourceName; }
  public Schedule getSchedule() { return mSchedule; }
  public Schedulable getSchedulable() { return mSchedulable; }
  public int getThreadMethod() { return mThreadMethod; }
  /** The id the Scheduler gave this job, -1 before it is added. */
  public int getJobId() { return mJobId; }
  void setJobId(int pJobId) { mJobId = pJobId; }
  /** The next time (ms) this job runs, -1 when it will not run again. */
  public long getNextJobTime() { return mNextJobTime; }
  void setNextJobTime(long pNextJobTime) { mNextJobTime = pNextJobTime; }

  public String toString() { return "ScheduledJob " + mJobId + " " + mJobName + " (" + mSchedule + ")"; }
}
