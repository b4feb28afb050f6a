/*
 * Tests the time dimension loading: the job loads hour items from its start date up to now plus
 * its duration, each linked to day, week, month, quarter and year items, and the loader also makes
 * one time-of-day item per minute. start holds the job's lock for the whole class so only the
 * test's own calls load anything. Expected instants are built in the loader's own time zone. The
 * tests cover reloading the same range without duplicates, the values and parents of hours across
 * a year boundary, time-of-day values, and six threads creating the same minutes at once.
 */
package atg.reporting.datawarehouse.process.job;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.service.lockmanager.ClientLockManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The time dimension load of config/: hours with their day, week, month, quarter and year items. */
class TimeRepositoryLoaderJobTest {
  /**
   * Milliseconds in one hour.
   */
  static final long HOUR = 3600000L;
  static TimeRepositoryLoaderJob sJob;
  static TimeRepositoryLoader sLoader;
  static Repository sRepository;
  static ClientLockManager sLocks;

  @BeforeAll
  static void start() throws Exception {
    startNucleus("config");
    sJob = (TimeRepositoryLoaderJob) sNucleus.resolveName("/atg/reporting/datawarehouse/time/TimeRepositoryLoaderJob");
    sLoader = sJob.getTimeRepositoryLoader();
    sRepository = sLoader.getTimeRepository();
    // the scheduled runs are skipped while this thread holds the job's lock (waits for one in progress)
    sLocks = sJob.getClientLockManager();
    sLocks.acquireWriteLock(sJob.getLockName(), Thread.currentThread(), -1);
  }

  @AfterAll
  static void stop() throws Exception {
    sLocks.releaseWriteLock(sJob.getLockName(), Thread.currentThread(), true);
    stopNucleus();
  }

  /**
   * The query gives null when nothing matches, which is turned into an empty array.
   */
  static RepositoryItem[] all(String pDescriptor) throws Exception {
    RepositoryItem[] items = query(sRepository.getView(pDescriptor), "ALL");
    return items == null ? new RepositoryItem[0] : items;
  }

  /**
   * Builds the instant in the loader's time zone so expected values match the ones it computed.
   */
  static long at(int pYear, int pMonth, int pDay, int pHour, int pMinute) {
    return new DateTime(pYear, pMonth, pDay, pHour, pMinute, sLoader.getDateTimeZone()).getMillis();
  }

  static long time(RepositoryItem pItem, String pProperty) { return ((Date) pItem.getPropertyValue(pProperty)).getTime(); }

  /**
   * Reads the id held in pProperty and fetches that item of pDescriptor, failing if it does not
   * exist.
   */
  static RepositoryItem parent(RepositoryItem pItem, String pProperty, String pDescriptor) throws Exception {
    RepositoryItem parent = sRepository.getItem((String) pItem.getPropertyValue(pProperty), pDescriptor);
    assertNotNull(parent, pProperty + " of " + pItem);
    return parent;
  }

  @Test
  void loadsEveryHourUpToNowPlusDurationAndNothingTwice() throws Exception {
    // Starts three hours back, so at least three past hours must be loaded.
    Date start = new Date(System.currentTimeMillis() - 3 * HOUR);
    sJob.setStartDate(start);
    sJob.loadTimeRepository();
    // After the load the job moves its start date on to where loading stopped.
    Date end = sJob.getStartDate();
    // The new start must be at least start plus three hours plus the duration, that is now plus
    // the duration.
    assertTrue(end.getTime() >= start.getTime() + 3 * HOUR + sJob.getDuration(), "start date not advanced: " + end);
    for (long t = start.getTime(); t < end.getTime(); t += HOUR)
      assertNotNull(sLoader.lookupHourItem(new Date(t)), "no hour item for " + new Date(t));
    // Loads the same range again; the check below proves nothing was created twice.
    sJob.setStartDate(start);
    sJob.loadTimeRepository();
    // Each pair names a descriptor and its timestamp property; a timestamp seen twice means a
    // duplicate item.
    String[][] keys = {{"year", "YEAR_TIMESTAMP"}, {"quarter", "QTR_TIMESTAMP"}, {"month", "MONTH_TIMESTAMP"},
      {"week", "WEEK_TIMESTAMP"}, {"day", "DAY_TIMESTAMP"}, {"hour", "HOUR_TIMESTAMP"}};
    for (String[] key : keys) {
      Set<Long> seen = new HashSet<>();
      for (RepositoryItem item : all(key[0]))
        assertTrue(seen.add(time(item, key[1])), key[0] + " twice: " + item);
    }
  }

  @Test
  void givesTheValuesAndParentsOfAKnownHour() throws Exception {
    // Monday 2024-12-30 22:00 to 2025-01-01 01:00: ISO week 1 of 2025 starts in 2024 (a leap year)
    sLoader.loadTime(new Date(at(2024, 12, 30, 22, 0)), new Date(at(2025, 1, 1, 1, 0)));

    // 13:25 is looked up as the hour item stamped 13:00.
    RepositoryItem hour = sLoader.lookupHourItem(new Date(at(2024, 12, 31, 13, 25)));
    assertEquals(at(2024, 12, 31, 13, 0), time(hour, "HOUR_TIMESTAMP"));
    assertEquals(13, hour.getPropertyValue("HOUR_OF_DAY"));
    RepositoryItem day = parent(hour, "DAY_ID", "day");
    assertEquals(at(2024, 12, 31, 0, 0), time(day, "DAY_TIMESTAMP"));
    // Tuesday gives 2, so Monday counts as 1; DOW_ID is the same number as a string.
    assertEquals(2, day.getPropertyValue("DAY_OF_WEEK"));
    assertEquals("2", day.getPropertyValue("DOW_ID"));
    assertEquals(31, day.getPropertyValue("DAY_OF_MONTH"));
    // 31 December of leap year 2024 is day 366.
    assertEquals(366, day.getPropertyValue("DAY_OF_YEAR"));
    RepositoryItem week = parent(day, "WEEK_ID", "week");
    // Week 1 starts on Monday 30 December 2024.
    assertEquals(at(2024, 12, 30, 0, 0), time(week, "WEEK_TIMESTAMP"));
    assertEquals(1, week.getPropertyValue("WEEK_OF_YEAR"));
    RepositoryItem month = parent(day, "MONTH_ID", "month");
    assertEquals(12, month.getPropertyValue("MONTH_OF_YEAR"));
    assertEquals("12", month.getPropertyValue("MOY_ID"));
    RepositoryItem quarter = parent(month, "QTR_ID", "quarter");
    assertEquals(4, quarter.getPropertyValue("QTR_OF_YEAR"));
    assertEquals("4", quarter.getPropertyValue("QOY_ID"));
    // The fourth quarter starts on 1 October.
    assertEquals(at(2024, 10, 1, 0, 0), time(quarter, "QTR_TIMESTAMP"));
    RepositoryItem year = parent(quarter, "YEAR_ID", "year");
    assertEquals(2024, year.getPropertyValue("YEAR_OF_ERA"));
    assertEquals(at(2024, 1, 1, 0, 0), time(year, "YEAR_TIMESTAMP"));
    assertEquals(year.getRepositoryId(), month.getPropertyValue("YEAR_ID"));
    // Week 1 hangs under the 2024 year item, the year its Monday falls in, not the 2025 it is
    // numbered for.
    assertEquals(year.getRepositoryId(), week.getPropertyValue("YEAR_ID"));

    // 00:30 on 1 January 2025 is inside the loaded range.
    RepositoryItem newYearDay = parent(sLoader.lookupHourItem(new Date(at(2025, 1, 1, 0, 30))), "DAY_ID", "day");
    // 1 January 2025 is a Wednesday, day 3.
    assertEquals(3, newYearDay.getPropertyValue("DAY_OF_WEEK"));
    assertEquals(1, newYearDay.getPropertyValue("DAY_OF_YEAR"));
    // The new year day shares the week item of 30 December.
    assertEquals(week.getRepositoryId(), newYearDay.getPropertyValue("WEEK_ID"));
    RepositoryItem newYearQuarter = parent(parent(newYearDay, "MONTH_ID", "month"), "QTR_ID", "quarter");
    assertEquals(1, newYearQuarter.getPropertyValue("QTR_OF_YEAR"));
    assertEquals(2025, parent(newYearQuarter, "YEAR_ID", "year").getPropertyValue("YEAR_OF_ERA"));
    // The range end is not included, so 01:00 has no hour item.
    assertNull(sLoader.lookupHourItem(new Date(at(2025, 1, 1, 1, 0))), "the end hour is not loaded");
  }

  @Test
  void givesTheTimeOfDayOfAMinute() throws Exception {
    // 14:05:33: the seconds are dropped and 14 * 60 + 5 gives minute 845.
    RepositoryItem tod = sLoader.loadTimeOfDayItem(new Date(at(2024, 3, 5, 14, 5) + 33000));
    assertEquals(845, tod.getPropertyValue("MIN_OF_DAY"));
    assertEquals(14, tod.getPropertyValue("HOUR_OF_DAY"));
    assertEquals(5, tod.getPropertyValue("MIN_OF_HOUR"));
    // Afternoon is half day 1, and 14:00 is hour 2 of it.
    assertEquals(1, tod.getPropertyValue("HALFDAY_OF_DAY"));
    assertEquals(2, tod.getPropertyValue("HOUR_OF_HALFDAY"));
    Date otherDay = new Date(at(2025, 7, 1, 14, 5));
    // The item depends only on the minute of day: a different date at 14:05 gives the same item,
    // whether loaded or looked up.
    assertEquals(tod.getRepositoryId(), sLoader.loadTimeOfDayItem(otherDay).getRepositoryId());
    assertEquals(tod.getRepositoryId(), sLoader.lookupTimeOfDayItem(otherDay).getRepositoryId());
    // Noon, minute 720, is the first hour (0) of the afternoon half day.
    RepositoryItem noon = sLoader.loadTimeOfDayItem(new Date(at(2024, 3, 5, 12, 0)));
    assertEquals(720, noon.getPropertyValue("MIN_OF_DAY"));
    assertEquals(1, noon.getPropertyValue("HALFDAY_OF_DAY"));
    assertEquals(0, noon.getPropertyValue("HOUR_OF_HALFDAY"));
  }

  @Test
  void loadsThatCreateTheSameMinuteAtOnceAllGetIt() throws Exception {
    int threads = 6;
    // The barrier releases all six threads together, so they ask for the same minute at the same
    // moment.
    CyclicBarrier barrier = new CyclicBarrier(threads);
    ExecutorService pool = Executors.newFixedThreadPool(threads);
    try {
      List<Future<Set<String>>> results = new ArrayList<>();
      for (int t = 0; t < threads; t++)
        results.add(pool.submit(() -> {
          Set<String> ids = new HashSet<>();
          // 300 minutes, 00:00 to 04:59.
          for (int minute = 0; minute < 300; minute++) {
            // A five-second wait; a thread that times out or breaks the barrier makes its future
            // fail.
            barrier.await(5, TimeUnit.SECONDS);
            // minute / 60 is the hour and minute % 60 the minute: 125 gives 02:05.
            ids.add(sLoader.loadTimeOfDayItem(new Date(at(2024, 3, 6, minute / 60, minute % 60))).getRepositoryId());
          }
          return ids;
        }));
      // Equal sets of ids collapse into one entry of this set.
      Set<Set<String>> idsOfEach = new HashSet<>();
      for (Future<Set<String>> result : results)
        idsOfEach.add(result.get());
      // One distinct set of 300 ids means every thread got the same item for each minute, and each
      // minute has its own item.
      assertEquals(1, idsOfEach.size()); // every thread got the same items
      assertEquals(300, idsOfEach.iterator().next().size());
    } finally {
      // Stops any threads still waiting at the barrier when a test fails.
      pool.shutdownNow();
    }
  }
}
