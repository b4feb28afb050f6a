/*
 * Tests the post-load maintenance that sets siteVisit and siteId on salesFact rows from the visit
 * of their session. boot starts Nucleus with the given config layers and adds to each of three
 * loaders a listener that records a file's bare name once its status is done. load writes a
 * tab-separated file, queues it and polls until its name is recorded, so every step waits for the
 * load and its maintenance. Each test loads facts, then visits, then one more fact load, whose
 * completion runs the maintenance. SiteVisitMaintenanceServiceTest reuses DAY, sDir, boot, load
 * and one through a static import.
 */
package atg.reporting.datawarehouse.process.job;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.Loader;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Post-load maintenance of config/: salesFact rows get the site visit of their session once a later load is done. */
class MaintenanceServiceTest {
  /**
   * Nucleus path prefix of the warehouse, loader and maintenance components.
   */
  static final String DW = "/atg/reporting/datawarehouse/";
  /** Rows are maintained for maintenanceExpirationDays (3) days: the tests load yesterday's rows. */
  static final LocalDate DAY = LocalDate.now().minusDays(1);
  /**
   * Set by boot; lets a test edit a salesFact row directly between loads.
   */
  static MutableRepository sWarehouse;
  /**
   * A concurrent set because the listeners add from loader threads while the test thread polls it.
   */
  static final Set<String> sDone = ConcurrentHashMap.newKeySet();

  /**
   * Not final: the other maintenance test points it at its own temporary directory before booting.
   */
  @TempDir
  static File sDir;

  @BeforeAll
  static void start() {
    // the test layer adds a job with a required property missing and one without the date filter
    boot("config", "src/test/resources/maintenance/config");
  }

  /** Boots pConfig; a listener added last to each loader notes the files done, after their maintenance ran. */
  static void boot(String... pConfig) {
    // Both test classes use names such as visits1.log, so names done under an earlier boot in the
    // same JVM must not count as done now.
    sDone.clear();
    startNucleus(pConfig);
    sWarehouse = (MutableRepository) sNucleus.resolveName(DW + "WarehouseRepository");
    for (String name : new String[] {"FactLoader", "SiteVisitLoader", "PageViewLoader"})
      ((Loader) sNucleus.resolveName(DW + "loaders/" + name)).addLoadStatusListener(e -> {
        // Statuses other than done are ignored, so load keeps waiting until the file is finished.
        if (e.getStatus().equals("done"))
          sDone.add(new File(e.getFile().getAbsolutePath()).getName());
      });
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  /** Writes pLines ('|' between columns) to pName, queues it as the admin page does and waits for its load. */
  static void load(String pLoader, String pName, String... pLines) throws Exception {
    Loader loader = (Loader) sNucleus.resolveName(DW + "loaders/" + pLoader);
    File file = new File(sDir, pName);
    // Columns are written with '|' and turned into tabs; the file ends with a newline after its
    // last line.
    Files.writeString(file.toPath(), String.join("\n", pLines).replace('|', '\t') + "\n");
    queue(loader, file);
    // Polls every 50 ms and fails with the file name once 20 seconds pass without it being done.
    for (long end = System.currentTimeMillis() + 20000; !sDone.contains(pName); Thread.sleep(50))
      assertTrue(System.currentTimeMillis() < end, pName + " not loaded");
  }

  /**
   * Fails unless the query gives exactly one item, so a missing row and a duplicate row both stop
   * the test.
   */
  static RepositoryItem one(String pDesc, String pRql, Object... pParams) throws Exception {
    RepositoryItem[] items = query(pDesc, pRql, pParams);
    assertNotNull(items, pRql);
    assertEquals(1, items.length, pRql);
    return items[0];
  }

  static RepositoryItem sale(String pProduct) throws Exception {
    // Each test uses its own product ids, so one row is expected per product.
    return one("salesFact", "productId = ?0", pProduct);
  }

  @Test
  void saleLoadedBeforeItsVisitGetsItAndItsSiteOnceALaterLoadIsDone() throws Exception {
    // In each sales line the third column is the productId that sale matches and the last is the
    // amount; mv1 and mv2 are sessions.
    load("FactLoader", "sales1.log", DAY + " 10:05:00|mv1|m1|1|1.5", DAY + " 15:00:00|mv1|m2|1|2",
         DAY + " 10:05:00|mv2|m3|1|3");
    // Visit line: session mv1, site 7, start and end.
    load("SiteVisitLoader", "visits1.log", "mv1|7|" + DAY + " 10:00:00|" + DAY + " 10:30:00");
    assertNull(sale("m1").getPropertyValue("siteVisit")); // a visit load does not run this maintenance

    // This later fact load is the one whose completion binds the earlier rows.
    load("FactLoader", "sales2.log", DAY + " 11:00:00|mv3|m4|1|1");
    RepositoryItem visit = one("siteVisit", "sessionId = \"mv1\"");
    // m1 at 10:05 on session mv1 lies inside the 10:00 to 10:30 visit, so it gets that visit, its
    // site 7 and keeps its amount 1.5.
    assertEquals(visit, sale("m1").getPropertyValue("siteVisit"));
    assertEquals("7", sale("m1").getPropertyValue("siteId"));
    assertEquals(1.5, sale("m1").getPropertyValue("amount"));
    // m2 at 15:00 is after the visit ends; m3 is on session mv2 and m4 on mv3, neither of which
    // has a visit.
    for (String product : new String[] {"m2", "m3", "m4"}) { // after the visit; another session; no visit
      assertNull(sale(product).getPropertyValue("siteVisit"), product);
      assertNull(sale(product).getPropertyValue("siteId"), product);
    }
  }

  @Test
  void rowsWithNoVisitOrTheUnspecifiedOneAreResolvedBatchAfterBatch() throws Exception {
    MaintenanceJobImpl job = (MaintenanceJobImpl) sNucleus.resolveName(DW + "maintenance/SalesFactSiteVisitJob");
    // With batches of 2, the rows of bv1 that find no visit have to be passed over for the later
    // batches to reach b4 and b5.
    job.setBatchSize(2); // batches step over the rows that have no visit yet
    try {
      load("FactLoader", "sales3.log", DAY + " 08:00:00|bv1|b1|1|1", DAY + " 09:00:00|bv1|b2|1|1",
           DAY + " 10:00:00|bv1|b3|1|1", DAY + " 09:30:00|bv1|b4|1|1", DAY + " 09:59:00|bv1|b5|1|1",
           DAY + " 09:10:00|bv2|b6|1|1");
      // b4 is pointed at the unspecified visit 0, so it must be rebound like the rows that have no
      // visit at all.
      MutableRepositoryItem b4 = sWarehouse.getItemForUpdate(sale("b4").getRepositoryId(), "salesFact");
      b4.setPropertyValue("siteVisit", sWarehouse.getItem("0", "siteVisit"));
      sWarehouse.updateItem(b4);
      // The bv1 visit runs 09:00 to 09:59: b2 at 09:00, b4 at 09:30 and b5 at 09:59 are inside, so
      // both ends count; b1 at 08:00, b3 at 10:00 and b6 on session bv2 are not.
      load("SiteVisitLoader", "visits2.log", "bv1|8|" + DAY + " 09:00:00|" + DAY + " 09:59:00");
      load("FactLoader", "sales4.log", DAY + " 11:00:00|bv3|b7|1|1");
      for (String product : new String[] {"b2", "b4", "b5"})
        assertEquals("8", sale(product).getPropertyValue("siteId"), product);
      for (String product : new String[] {"b1", "b3", "b6"})
        assertNull(sale(product).getPropertyValue("siteVisit"), product);
    } finally {
      // Restored in finally so the other tests run with a batch size of 100.
      job.setBatchSize(100);
    }
  }

  @Test
  void jobWithoutADateTimestampPropertyBindsRowsOfAnyDay() throws Exception {
    MaintenanceService service = (MaintenanceService) sNucleus.resolveName(DW + "maintenance/MaintenanceService");
    MaintenanceJob[] jobs = service.getMaintenanceJobs();
    // Only NoDateJob runs for this test, so the result cannot come from the default job.
    service.setMaintenanceJobs(new MaintenanceJob[] {(MaintenanceJob) sNucleus.resolveName(DW + "maintenance/NoDateJob")});
    try {
      // Thirty days back is past the three days for which the default job maintains rows.
      LocalDate old = DAY.minusDays(30);
      load("FactLoader", "sales5.log", old + " 10:05:00|nv1|n1|1|1");
      load("SiteVisitLoader", "visits5.log", "nv1|9|" + old + " 10:00:00|" + old + " 10:30:00");
      load("FactLoader", "sales6.log", old + " 11:00:00|nv2|n2|1|1");
      assertEquals("9", sale("n1").getPropertyValue("siteId"));
    } finally {
      // Puts the configured jobs back even when an assertion fails.
      service.setMaintenanceJobs(jobs);
    }
  }

  @Test
  void jobMissingARequiredPropertyDoesNotStartAndSaysSo() throws Exception {
    // Start fails for the job, so resolving it gives null; printed captures the log line that
    // names the missing property.
    String log = printed(() -> assertNull(sNucleus.resolveName(DW + "maintenance/NoReferenceJob")));
    assertTrue(log.contains("Error starting " + DW + "maintenance/NoReferenceJob: "
                            + "Required properties are not set: referencePropertyName"), log);
  }
}
