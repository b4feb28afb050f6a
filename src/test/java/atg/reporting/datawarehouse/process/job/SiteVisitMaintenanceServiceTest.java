/*
 * Tests the maintenance that moves page views from the unspecified visit 0 to the visit of their
 * session and site whose time range holds them, and sets each visit's exitPage from its newest
 * bound view. It reuses the loading helpers of MaintenanceServiceTest, booting only the base
 * config so the jobs of that test's extra layer are absent. Each test loads page views, then
 * visits, then another page view load whose completion runs the maintenance. One test also puts a
 * failing processor into the exit page listener to check that one bad visit does not stop the
 * others.
 */
package atg.reporting.datawarehouse.process.job;

import static atg.reporting.datawarehouse.loader.TestSupport.printed;
import static atg.reporting.datawarehouse.loader.TestSupport.sNucleus;
import static atg.reporting.datawarehouse.loader.TestSupport.stopNucleus;
import static atg.reporting.datawarehouse.process.job.MaintenanceServiceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Site-visit maintenance of config/: page views that got the unspecified visit are bound once a later load is done. */
class SiteVisitMaintenanceServiceTest {
  @TempDir
  static File sLogs;

  @BeforeAll
  static void start() {
    // Must be set before any load, because load writes its files into sDir.
    sDir = sLogs;
    boot("config");
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  /**
   * Repository id of the visit a page view points at; "0" is the unspecified visit.
   */
  static String visit(String pPage) throws Exception {
    return ((RepositoryItem) one("pageViewFact", "page = ?0", pPage).getPropertyValue("siteVisit")).getRepositoryId();
  }

  static RepositoryItem visit(String pSession, int pStartMinute) throws Exception {
    // MIN_OF_DAY of the visit start is hours times 60 plus minutes: 10:00 is 600 and 10:35 is 635.
    return one("siteVisit", "sessionId = ?0 AND startTime.MIN_OF_DAY = ?1", pSession, pStartMinute);
  }

  @Test
  void pageViewsAreBoundToTheVisitThatHoldsThemAndItsNewestViewIsItsExitPage() throws Exception {
    // Columns: timestamp, session, site, page.
    load("PageViewLoader", "views1.log", DAY + " 10:05:00|sv1|3|/a/home", DAY + " 10:30:59|sv1|3|/a/cart",
         DAY + " 10:20:00|sv1|3|/a/product", DAY + " 10:40:00|sv1|3|/b/checkout", DAY + " 10:10:00|sv1|4|/c/home",
         DAY + " 10:32:00|sv1|3|/between");
    // Two visits of session sv1 on site 3: 10:00 to 10:30 and 10:35 to 10:50.
    load("SiteVisitLoader", "visits1.log", "sv1|3|" + DAY + " 10:00:00|" + DAY + " 10:30:00",
         "sv1|3|" + DAY + " 10:35:00|" + DAY + " 10:50:00");
    assertEquals("0", visit("/a/home")); // a visit load does not run this maintenance

    load("PageViewLoader", "views2.log", DAY + " 12:00:00|sv2|3|/d/home");
    RepositoryItem a = visit("sv1", 600), b = visit("sv1", 635);
    // /a/cart at 10:30:59, 59 seconds after the first visit ends, still belongs to it.
    for (String page : new String[] {"/a/home", "/a/cart", "/a/product"})
      assertEquals(a.getRepositoryId(), visit(page), page);
    assertEquals(b.getRepositoryId(), visit("/b/checkout"));
    // /c/home is on site 4, /between at 10:32 falls in the gap between the two visits, and session
    // sv2 of /d/home has no visit.
    for (String page : new String[] {"/c/home", "/between", "/d/home"}) // other site; between visits; no visit
      assertEquals("0", visit(page), page);
    // /a/cart at 10:30:59 is the newest view of a even though /a/product comes after it in the
    // file, so the exit page follows view time, not load order.
    assertEquals("/a/cart", a.getPropertyValue("exitPage"));
    assertEquals("/b/checkout", b.getPropertyValue("exitPage"));
  }

  @Test
  void visitOverMidnightHoldsRowsOfBothDaysAndExpiredRowsAreLeft() throws Exception {
    // before is the day before DAY; old is four days back, past the three days for which rows are
    // maintained.
    String before = DAY.minusDays(1) + " ", old = DAY.minusDays(4) + " ";
    load("PageViewLoader", "views3.log", before + "23:40:00|mn|5|/n/early", before + "23:55:00|mn|5|/n/late",
         DAY + " 00:20:00|mn|5|/n/after", DAY + " 00:25:00|mn|5|/n/next", old + "10:00:00|mn|5|/n/old");
    // The first mn visit runs from 23:50 on the earlier day to 00:20 on DAY.
    load("SiteVisitLoader", "visits2.log", "mn|5|" + before + "23:50:00|" + DAY + " 00:20:00",
         "mn|5|" + old + "09:00:00|" + old + "11:00:00");
    load("PageViewLoader", "views4.log", DAY + " 12:00:00|mn2|5|/n/other");
    // 23 * 60 + 50 = 1430, the minute of day of the 23:50 start.
    String night = visit("mn", 23 * 60 + 50).getRepositoryId();
    assertEquals(night, visit("/n/late"));
    // /n/after is exactly at the visit end, 00:20, and is still bound.
    assertEquals(night, visit("/n/after"));
    // /n/early at 23:40 is before the start, /n/next at 00:25 is after the end, and /n/old lies
    // inside its own visit but is too old to be maintained.
    for (String page : new String[] {"/n/early", "/n/next", "/n/old"})
      assertEquals("0", visit(page), page);
    assertEquals("/n/after", visit("mn", 23 * 60 + 50).getPropertyValue("exitPage"));
  }

  @Test
  void aListenerFailureForOneVisitIsLoggedAndTheOtherVisitsGoOn() throws Exception {
    LastItemMaintenanceListener listener = (LastItemMaintenanceListener) sNucleus.resolveName(DW + "maintenance/ExitPageListener");
    PipelineProcessor[] processors = listener.getPipelineProcessors();
    // Throws for any exit page starting with /bad; the pipeline parameter is a Map holding the
    // exitPage.
    PipelineProcessor refuseBadPages = new PipelineProcessor() {
      public int runProcess(Object pParam, PipelineResult pResult) {
        if (((Map) pParam).get("exitPage").toString().startsWith("/bad"))
          throw new IllegalStateException("page refused");
        return 1;
      }
      public int[] getRetCodes() { return new int[] {1}; }
    };
    // The failing processor runs first and the configured first processor after it, so good pages
    // still get their exit page written.
    listener.setPipelineProcessors(new PipelineProcessor[] {refuseBadPages, processors[0]});
    String log;
    try {
      load("PageViewLoader", "views5.log", DAY + " 10:05:00|fv1|6|/bad/home", DAY + " 10:05:00|fv2|6|/good/home");
      load("SiteVisitLoader", "visits5.log", "fv1|6|" + DAY + " 10:00:00|" + DAY + " 10:30:00",
           "fv2|6|" + DAY + " 10:00:00|" + DAY + " 10:30:00");
      // Captures the log of the load whose completion runs the maintenance.
      log = printed(() -> load("PageViewLoader", "views6.log", DAY + " 12:00:00|fv3|6|/other"));
    } finally {
      // Restored in finally so the listener keeps its configured processors.
      listener.setPipelineProcessors(processors);
    }
    assertEquals("/good/home", visit("fv2", 600).getPropertyValue("exitPage"));
    // fv1's failure leaves its exitPage unset, while fv2, on the same site and times, is still
    // processed.
    assertNull(visit("fv1", 600).getPropertyValue("exitPage"));
    assertTrue(log.contains("Could not process the item referenced by id " + visit("fv1", 600).getRepositoryId()), log);
  }
}
