/* Stand-in for the host container's schedule: when a scheduled job runs next. */
package atg.service.scheduler;

public interface Schedule {
  /**
   * The time (ms) a job should run next: when pFirst the job was added at pTime, otherwise it was
   * last due at pTime. -1 means never again.
   */
  long getNextTime(long pTime, boolean pFirst);
}
