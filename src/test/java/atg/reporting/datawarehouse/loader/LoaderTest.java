/*
 * Loads fact logs through config's FactLoader, FactDeleteLoader and FactMoveLoader and checks both
 * the salesFact rows and each load's progress item. write builds a log from space-separated rows
 * and turns every space except the one inside the timestamp into a tab. Each test uses its own
 * session id, so facts and products see only that test's rows. Tests that change a loader's batch
 * size or skip flag, or a listener's settings, restore them in finally, because the Nucleus and
 * its loaders are shared by every test in the class.
 */
package atg.reporting.datawarehouse.loader;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.adapter.gsa.GSARepository;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fact log loads of config/ (FactLoader and its delete/move variants) and their load-status listeners. */
class LoaderTest {
  static final String LOADERS = "/atg/reporting/datawarehouse/loaders/";

  @TempDir
  static File sDir;

  @BeforeAll
  static void start() { startNucleus("config"); }

  @AfterAll
  static void stop() { stopNucleus(); }

  static Loader loader(String pName) {
    return (Loader) sNucleus.resolveName(LOADERS + pName);
  }

  /** A tab-separated fact log: one line per row of timestamp, session, product, quantity, amount. */
  static File write(String pName, String... pRows) throws Exception {
    File file = new File(sDir, pName);
    StringBuilder text = new StringBuilder();
    for (String row : pRows)
      text.append(row.replace(' ', '\t').replaceFirst("\t", " ")).append('\n');
    Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static RepositoryItem[] facts(String pSession) throws Exception {
    return rows("salesFact", "sessionId = ?0 ORDER BY productId", pSession);
  }

  static Set<Object> products(String pSession) throws Exception {
    // A TreeSet keeps the ids sorted, and its equals compares members, so it matches Set.of.
    Set<Object> products = new TreeSet<>();
    for (RepositoryItem fact : facts(pSession))
      products.add(fact.getPropertyValue("productId"));
    return products;
  }

  @Test
  void queuedFilesLoadOneAfterAnotherWithDayAndTimeOfDay() throws Exception {
    Loader loader = loader("FactLoader");
    File a = write("a.log", "2024-03-05 09:15:00 la p1 2 19.98", "2024-03-05 14:02:11 la p2 1 9.99",
                   "2024-03-06 23:59:59 la p3 3 29.97");
    File b = write("b.log", "2024-03-07 08:00:00 lb p1 1 1.5", "2024-03-07 08:01:00 lb p2 1 2.5");
    queue(loader, a);
    queue(loader, b);
    RepositoryItem pa = await(loader, a, "done"), pb = await(loader, b, "done");
    assertEquals(3, pa.getPropertyValue("recordsProcessed"));
    assertEquals(2, pb.getPropertyValue("recordsProcessed"));
    assertNull(pa.getPropertyValue("statusDetail"));
    // b's load starts no earlier than a's ends, showing that one loader runs its queued loads one
    // after another.
    assertFalse(((Timestamp) pb.getPropertyValue("startTimestamp")).before((Timestamp) pa.getPropertyValue("endTimestamp")));
    // Finished loads leave the queue.
    assertTrue(((Set) loader.getQueue().getPropertyValue("entries")).isEmpty());

    RepositoryItem[] facts = facts("la");
    assertEquals(3, facts.length);
    assertEquals(2, facts("lb").length);
    RepositoryItem fact = facts[0];
    assertEquals("p1", fact.getPropertyValue("productId"));
    assertEquals(2, fact.getPropertyValue("quantity"));
    assertEquals(19.98, fact.getPropertyValue("amount"));
    RepositoryItem day = (RepositoryItem) fact.getPropertyValue("day");
    // The day row's timestamp is the start of the line's date.
    assertEquals(java.sql.Date.valueOf("2024-03-05").getTime(), ((Date) day.getPropertyValue("DAY_TIMESTAMP")).getTime());
    assertEquals(9 * 60 + 15, ((RepositoryItem) fact.getPropertyValue("timeOfDay")).getPropertyValue("MIN_OF_DAY"));
    // Lines on the same date share one day item; the 2024-03-06 line gets another one.
    assertSame(day, facts[1].getPropertyValue("day"));
    assertNotSame(day, facts[2].getPropertyValue("day"));
    // 23:59:59 falls in the day's last minute, 24*60-1 = 1439; the seconds are dropped.
    assertEquals(24 * 60 - 1, ((RepositoryItem) facts[2].getPropertyValue("timeOfDay")).getPropertyValue("MIN_OF_DAY"));
  }

  @Test
  void failedLineRollsItsBatchBackAndTheLoadResumesAfterRetry() throws Exception {
    Loader loader = loader("FactLoader");
    int batchSize = loader.getTransactionBatchSize();
    // With batches of 2, the five lines form the batches {p1,p2}, {p3,p4} and {p5}.
    loader.setTransactionBatchSize(2);
    try {
      String[] rows = {"2024-03-05 10:00:00 rs p1 1 1", "2024-03-05 10:01:00 rs p2 1 1", "2024-03-05 10:02:00 rs p3 1 1",
                       "2024-02-30 10:03:00 rs p4 1 1", "2024-03-05 10:04:00 rs p5 1 1"};
      File file = write("resume.log", rows);
      queue(loader, file);
      RepositoryItem load = await(loader, file, "failed");
      // Only the first batch was committed, so 2 records count as processed.
      assertEquals(2, load.getPropertyValue("recordsProcessed"));
      String detail = (String) load.getPropertyValue("statusDetail");
      // p4 is the second line of batch {p3,p4} and is reported as record 1: positions inside a
      // batch count from zero.
      assertTrue(detail.contains("record 1 of its batch") && detail.contains("2024-02-30"), detail);
      assertEquals(Set.of("p1", "p2"), products("rs")); // p3 rolled back with the bad line's batch

      rows[3] = "2024-03-05 10:03:00 rs p4 1 1";
      // The same file is rewritten with the fourth line fixed, so the retried load reads the
      // corrected data.
      write("resume.log", rows);
      MutableRepository r = loader.getLoaderRepository();
      MutableRepositoryItem retry = r.getItemForUpdate(load.getRepositoryId(), "loaderProgress");
      // Setting the same progress item back to in-progress makes the loader take the load up
      // again.
      retry.setPropertyValue("status", "in-progress");
      r.updateItem(retry);
      load = await(loader, file, "done");
      // 5 processed and exactly 5 facts: the resumed load continued after the committed p1 and p2
      // without loading them twice.
      assertEquals(5, load.getPropertyValue("recordsProcessed"));
      assertEquals(5, facts("rs").length);
      assertEquals(Set.of("p1", "p2", "p3", "p4", "p5"), products("rs"));

      File missing = new File(sDir, "missing.log");
      queue(loader, missing);
      // A missing file ends as a failed load with this status detail, instead of an exception at
      // the caller.
      assertEquals("fileDoesNotExist", await(loader, missing, "failed").getPropertyValue("statusDetail"));
    } finally {
      loader.setTransactionBatchSize(batchSize);
    }
  }

  @Test
  void skipRecordOnErrorSkipsTheBadLineAndLoadsTheRest() throws Exception {
    Loader loader = loader("FactDeleteLoader");
    loader.setSkipRecordOnError(true);
    try {
      // The non-numeric quantity "x" makes the second line fail.
      File file = write("skip.log", "2024-03-05 10:00:00 sk p1 1 1", "2024-03-05 10:01:00 sk p2 x 1",
                        "2024-03-05 10:02:00 sk p3 1 1");
      queue(loader, file);
      RepositoryItem load = await(loader, file, "done");
      // The skipped line still counts as processed (3), though only p1 and p3 have facts.
      assertEquals(3, load.getPropertyValue("recordsProcessed"));
      assertEquals(Set.of("p1", "p3"), products("sk"));
    } finally {
      loader.setSkipRecordOnError(false);
    }
  }

  @Test
  void listenersDeleteGzipOrMoveTheLoadedFileAndInvalidateCaches() throws Exception {
    AtomicInteger invalidations = new AtomicInteger();
    CacheInvalidationListener cache = (CacheInvalidationListener) sNucleus.resolveName(LOADERS + "CacheInvalidationListener");
    Repository warehouse = cache.getRepository();
    // The listener's repository is swapped for one that only counts invalidateCaches calls.
    cache.setRepository(new GSARepository() {
      public void invalidateCaches() { invalidations.incrementAndGet(); }
    });
    LogFileMoveListener move = (LogFileMoveListener) sNucleus.resolveName(LOADERS + "LogFileMoveListener");
    String prefix = new File(sDir, "moved").getPath();
    // Moved files are written under this prefix; see the target path checked below.
    move.setNamePrefix(prefix);
    try {
      File gzip = write("gzip.log", "2024-03-05 10:00:00 gz p1 1 1"), delete = write("delete.log", "2024-03-05 10:00:00 dl p1 1 1"),
        moved = write("move.log", "2024-03-05 10:00:00 mv p1 1 1");
      byte[] text = Files.readAllBytes(gzip.toPath());
      // Each loader gets one file, so each listener acts once.
      queue(loader("FactLoader"), gzip);
      queue(loader("FactDeleteLoader"), delete);
      queue(loader("FactMoveLoader"), moved);
      await(loader("FactLoader"), gzip, "done");
      await(loader("FactDeleteLoader"), delete, "done");
      await(loader("FactMoveLoader"), moved, "done");

      // FactLoader's file is replaced by a gzip copy holding the same bytes.
      assertFalse(gzip.exists());
      try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gzip.getPath() + ".gz"))) {
        assertArrayEquals(text, in.readAllBytes());
      }
      // FactDeleteLoader removes its file and keeps no gzip copy.
      assertFalse(delete.exists());
      assertFalse(new File(delete.getPath() + ".gz").exists());
      assertFalse(moved.exists());
      // The move target is the prefix plus the file's absolute path plus ".loaded", so the file's
      // directories are recreated under sDir/moved.
      assertTrue(new File(prefix + moved.getAbsolutePath() + ".loaded").isFile());
      assertEquals(1, invalidations.get()); // FactLoader's one load started
    } finally {
      // Restored even when an assertion fails, because the listeners are shared with the other
      // tests.
      cache.setRepository(warehouse);
      move.setNamePrefix(null);
    }
  }
}
