/*
 * Runs the ExtractorService from config with extractors made by extractor. Each one appends
 * "name:sameWarehouse:sameExtract" to sRuns, so a test can check the call order and that every
 * extractor receives the service's own two repositories. One test calls extract directly. The
 * other also restarts the service with a schedule due after 10 ms and watches System.out for the
 * failure message. Both tests replace the extractor array of the shared service, so each sets its
 * own array before it runs.
 */
package atg.reporting.datawarehouse.extractor;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.repository.MutableCompositeKeyRepository;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduleEditor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ExtractorService of config/ with extractors of the test: run in order, stopped by the first failure. */
class ExtractorServiceTest {
  static ExtractorService sService;
  static Extractor[] sConfigured;
  /**
   * Copy-on-write because a scheduled run appends from a scheduler thread while the test thread
   * reads the list.
   */
  static final List<String> sRuns = new CopyOnWriteArrayList<>();

  /** Records its run; fails when it has a message to fail with. */
  static Extractor extractor(String pName, String pFailure) {
    // A run records, for example, "b:true:true" when both repositories are the same objects the
    // service returns. The failure is thrown only after recording, so a failing extractor still
    // appears in sRuns.
    return (pWarehouse, pExtract) -> {
      sRuns.add(pName + ":" + (pWarehouse == sService.getDataWarehouseRepository())
                + ":" + (pExtract == sService.getDataWarehouseExtractRepository()));
      if (pFailure != null)
        throw new ExtractorException(pFailure);
    };
  }

  @BeforeAll
  static void start() {
    startNucleus("config");
    sService = (ExtractorService) sNucleus.resolveName("/atg/reporting/datawarehouse/extractor/ExtractorService");
    // Kept so the first test can check that config declares no extractors and can run extract with
    // that empty array.
    sConfigured = sService.getExtractors();
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  @Test
  void extractRunsEachExtractorInOrderWithTheTwoRepositories() throws Exception {
    MutableCompositeKeyRepository warehouse = sService.getDataWarehouseRepository(), extract = sService.getDataWarehouseExtractRepository();
    assertNotNull(warehouse);
    assertNotNull(extract);
    assertNotSame(warehouse, extract);
    // With no extractors configured, extract is expected to finish without an exception.
    assertEquals(0, sConfigured.length);
    sService.setExtractors(sConfigured);
    sService.extract();

    // sRuns is shared with the other test, so earlier entries are dropped first.
    sRuns.clear();
    sService.setExtractors(new Extractor[] {extractor("a", null), extractor("b", null), extractor("c", null)});
    sService.extract();
    assertEquals(List.of("a:true:true", "b:true:true", "c:true:true"), sRuns);
  }

  @Test
  void theFirstFailureStopsTheRunAndIsLoggedOnTheSchedule() throws Exception {
    sService.setExtractors(new Extractor[] {extractor("a", null), extractor("b", "b broke"), extractor("c", null)});
    sRuns.clear();
    // When extract is called directly, the exception reaches the caller and c never runs.
    assertEquals("b broke", assertThrows(ExtractorException.class, () -> sService.extract()).getMessage());
    assertEquals(List.of("a:true:true", "b:true:true"), sRuns);

    // scheduled: the service is restarted with a schedule due at once; the failure goes to the log
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    sRuns.clear();
    System.setOut(new PrintStream(new OutputStream() {
      // Writes lock on log, the same monitor that logged takes, so a read never overlaps a write
      // from the scheduler thread.
      public void write(int pByte) { out.write(pByte); synchronized (log) { log.write(pByte); } }
    }, true));
    try {
      // Stop, set the schedule, then start: the order this test uses so the new schedule applies
      // to the restarted service.
      sService.stopService();
      ScheduleEditor schedule = new ScheduleEditor();
      schedule.setAsText("in 10 ms");
      sService.setSchedule((Schedule) schedule.getValue());
      sService.startService();
      // Waits up to 5 s for the failure text. The extra 100 ms lets a run that wrongly went on to
      // c record it before the final check.
      for (long end = System.currentTimeMillis() + 5000; !logged(log, "b broke") && System.currentTimeMillis() < end; )
        Thread.sleep(20);
      Thread.sleep(100);
    } finally {
      System.setOut(out);
    }
    assertTrue(logged(log, "b broke"), "failure not logged: " + log);
    // The same a,b list as the direct call: the scheduled failure also stopped the run at b.
    assertEquals(List.of("a:true:true", "b:true:true"), sRuns);
  }

  /**
   * Reads the captured output under the lock the writer takes.
   */
  static boolean logged(ByteArrayOutputStream pLog, String pText) {
    synchronized (pLog) {
      return pLog.toString().contains(pText);
    }
  }
}
