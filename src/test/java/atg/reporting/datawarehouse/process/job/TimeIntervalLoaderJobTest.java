/*
 * Tests the job that writes one timeInterval row per configured interval loader, with names,
 * abbreviation and start and end timestamps, and rewrites the same row on the next run. start
 * holds the job's lock for the whole class, so only the test's own loadTimeIntervals calls write
 * rows; stop releases it before stopping Nucleus.
 */
package atg.reporting.datawarehouse.process.job;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.AbstractIntervalLoader;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.lockmanager.ClientLockManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The time interval load of config/: one timeInterval row per interval loader, updated on the next run. */
class TimeIntervalLoaderJobTest {
  static TimeIntervalLoaderJob sJob;
  static MutableRepository sRepository;
  static ClientLockManager sLocks;

  @BeforeAll
  static void start() throws Exception {
    startNucleus("config");
    sJob = (TimeIntervalLoaderJob) sNucleus.resolveName("/atg/reporting/datawarehouse/time/TimeIntervalLoaderJob");
    sRepository = (MutableRepository) sNucleus.resolveName(WAREHOUSE);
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
   * Keys the rows by their ID; put returning a value means two rows share an ID, which fails the
   * test.
   */
  static Map<Short, RepositoryItem> rows() throws Exception {
    Map<Short, RepositoryItem> rows = new HashMap<>();
    // Queries the timeInterval view of the warehouse repository for all rows.
    for (RepositoryItem row : query(sRepository.getView("timeInterval"), "ALL"))
      assertNull(rows.put((Short) row.getPropertyValue("ID"), row), "two rows with ID " + row.getRepositoryId());
    return rows;
  }

  static long time(RepositoryItem pRow, String pProperty) { return ((Date) pRow.getPropertyValue(pProperty)).getTime(); }

  @Test
  void loadsOneRowPerIntervalAndUpdatesItOnTheNextRun() throws Exception {
    // now is taken after the run, so the end of month to date should lie within a few seconds of
    // it.
    sJob.loadTimeIntervals();
    long now = System.currentTimeMillis();
    AbstractIntervalLoader[] loaders = sJob.getTimeRepositoryLoader().getTimeIntervals();
    // Nine interval loaders are configured, and each must have exactly one row.
    assertEquals(9, loaders.length);
    Map<Short, RepositoryItem> rows = rows();
    assertEquals(9, rows.size());
    for (AbstractIntervalLoader loader : loaders) {
      RepositoryItem row = rows.get(loader.getId());
      assertNotNull(row, "no row for " + loader.getId());
      // NAME and NAME_EN both hold the English name.
      assertEquals(loader.getNames().getProperty("en"), row.getPropertyValue("NAME"));
      assertEquals(loader.getNames().getProperty("en"), row.getPropertyValue("NAME_EN"));
      assertEquals(loader.getAbbreviations().getProperty("en"), row.getPropertyValue("ABBREVIATION"));
      assertTrue(time(row, "START_TIMESTAMP") < time(row, "END_TIMESTAMP"), "empty interval " + loader.getId());
    }
    // Midnight of today in the default zone of DateTime; the expected starts are derived from it.
    DateTime today = new DateTime(now).withTimeAtStartOfDay();
    RepositoryItem monthToDate = rows.get((short) 1);
    assertEquals("Month to date", monthToDate.getPropertyValue("NAME"));
    assertEquals("MTD", monthToDate.getPropertyValue("ABBREVIATION"));
    // Month to date starts on the first of the month at midnight and ends within 10 seconds of
    // now.
    assertEquals(today.withDayOfMonth(1).getMillis(), time(monthToDate, "START_TIMESTAMP"));
    assertTrue(Math.abs(now - time(monthToDate, "END_TIMESTAMP")) < 10000);
    // Interval 3 starts 13 days before the start of today.
    assertEquals(today.minusDays(13).getMillis(), time(rows.get((short) 3), "START_TIMESTAMP"));
    RepositoryItem priorYearEnd = rows.get((short) 9);
    // Interval 9 is the whole previous calendar year: if today falls in 2025, it runs from
    // 2024-01-01 to 2025-01-01.
    assertEquals(today.withDayOfYear(1).minusYears(1).getMillis(), time(priorYearEnd, "START_TIMESTAMP"));
    assertEquals(today.withDayOfYear(1).getMillis(), time(priorYearEnd, "END_TIMESTAMP"));

    // The name and both timestamps are spoiled so that the next run must rewrite them.
    MutableRepositoryItem changed = sRepository.getItemForUpdate(monthToDate.getRepositoryId(), "timeInterval");
    changed.setPropertyValue("NAME", "stale");
    changed.setPropertyValue("START_TIMESTAMP", new Date(0));
    changed.setPropertyValue("END_TIMESTAMP", new Date(0));
    sRepository.updateItem(changed);
    sJob.loadTimeIntervals();
    Map<Short, RepositoryItem> again = rows();
    assertEquals(9, again.size());
    RepositoryItem updated = again.get((short) 1);
    // Same repository id: the run updates the existing row instead of adding one.
    assertEquals(monthToDate.getRepositoryId(), updated.getRepositoryId());
    assertEquals("Month to date", updated.getPropertyValue("NAME"));
    assertEquals(today.withDayOfMonth(1).getMillis(), time(updated, "START_TIMESTAMP"));
    // The second run comes after now was taken, so its end cannot be earlier.
    assertTrue(time(updated, "END_TIMESTAMP") >= now);
  }
}
