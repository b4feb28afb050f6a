/* Stand-in for the host container's relative schedule: once after a delay, then every period if one is given. */
package atg.service.scheduler;

public class RelativeSchedule implements Schedule {
  private long mDelay;
  private long mPeriod;

  /** Runs once, pDelay ms after the job is added. */
  public RelativeSchedule(long pDelay) { this(pDelay, 0); }

  /** Runs pDelay ms after the job is added, then every pPeriod ms (no repeat if pPeriod <= 0). */
  public RelativeSchedule(long pDelay, long pPeriod) {
    mDelay = pDelay;
    mPeriod = pPeriod;
  }

  public long getNextTime(long pTime, boolean pFirst) {
    if (pFirst)
      return pTime + Math.max(0, mDelay);
    return mPeriod > 0 ? pTime + mPeriod : -1;
  }

  public String toString() {
    return (mPeriod > 0 ? "every " + mPeriod + " msec " : "") + "in " + mDelay + " msec";
  }
}
