/* Stand-in for the host container's periodic schedule: every period, the first run one period (or a given delay) after it is added. */
package atg.service.scheduler;

public class PeriodicSchedule extends RelativeSchedule {
  public PeriodicSchedule(long pPeriod) { super(pPeriod, pPeriod); }

  public PeriodicSchedule(long pPeriod, long pDelay) { super(pDelay, pPeriod); }
}
