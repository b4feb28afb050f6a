/* Stand-in for the host container's schedulable target: what a ScheduledJob runs. */
package atg.service.scheduler;

public interface Schedulable {
  void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob);
}
