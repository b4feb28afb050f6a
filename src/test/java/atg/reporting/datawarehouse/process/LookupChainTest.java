/*
 * Runs the lookup chain from end to end and then exercises single processors. The first test loads
 * users through the DimensionLoader from a sample change log, queues a lookup log on the
 * LookupLoader, waits for each load to reach done, and checks the dimension references on the
 * resulting lookupFact rows. The second runs the timeLookups chain to get day and time-of-day
 * items, stores two site visits, and asks SiteVisitLookup which visit a given second falls in. The
 * third changes settings on shared processors and restores them in finally blocks, since later
 * tests resolve the same components.
 */
package atg.reporting.datawarehouse.process;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.Loader;
import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.idgen.IdGenerator;
import atg.service.pipeline.PipelineManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lookup chain of config/ (lookupPipeline.xml) run by the LookupLoader on a lookup log. */
class LookupChainTest {
  /**
   * Resolved once in start; the visit test adds siteVisit rows to it directly.
   */
  static MutableRepository sWarehouse;

  /**
   * A static JUnit temporary directory shared by every test; the logs are placed here before they
   * are queued.
   */
  @TempDir
  static File sDir;

  @BeforeAll
  static void start() {
    startNucleus("config");
    sWarehouse = (MutableRepository) sNucleus.resolveName(WAREHOUSE);
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  /**
   * Gives the repository id of the item a property refers to.
   */
  static Object id(RepositoryItem pItem, String pProperty) {
    return ((RepositoryItem) pItem.getPropertyValue(pProperty)).getRepositoryId();
  }

  @Test
  void eachLookupWritesItsItemOrTheUnspecifiedItemIntoTheFactRow() throws Exception {
    // the users u1 and u2 come from production profiles through dimension loading
    File changes = new File(sDir, "dimensionChanges.log");
    Files.copy(new File("samples/dimensionChanges.log").toPath(), changes.toPath());
    Loader dimensionLoader = (Loader) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/DimensionLoader");
    // queue adds the entry under the loader's queue lock, and await polls the progress item for up
    // to 20 s; the user rows read next exist only after this.
    queue(dimensionLoader, changes);
    await(dimensionLoader, changes, "done");
    // The warehouse ids of the users go into the lookup lines alongside their profile ids.
    String u1 = query("user", "profileId = \"u1\"")[0].getRepositoryId();
    String u2 = query("user", "profileId = \"u2\"")[0].getRepositoryId();
    File log = new File(sDir, "lookup.log");
    // After each '|' becomes a tab: e3 has an empty user id, unknown profile and region codes and
    // empty lists, and the fourth line repeats e1 with both lists in reverse order.
    Files.writeString(log.toPath(), String.join("\n",
      "e1|2024-03-05 10:15:00|s1|store|" + u1 + "|u1|US-MA|shoppers|shoppers,newcomers|en,fr",
      "e2|2024-03-05 11:05:30|s1|store|" + u2 + "|u2|fr-ara|newbie||",
      "e3|2024-03-05 12:00:00|s9|store||nobody|XX-YY|||",
      "e1|2024-03-05 10:20:00|s1|store|" + u1 + "|u1|US-MA|shoppers|newcomers,shoppers|fr,en").replace('|', '\t'));
    Loader loader = (Loader) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/LookupLoader");
    queue(loader, log);
    await(loader, log, "done");

    RepositoryItem e1 = query("lookupFact", "eventId = \"e1\"")[0], e2 = query("lookupFact", "eventId = \"e2\"")[0],
      e3 = query("lookupFact", "eventId = \"e3\"")[0];
    assertEquals(3, query("lookupFact", "ALL").length); // the second e1 line updated its row
    // java.sql.Date.valueOf gives midnight of that date in the default time zone, which is what
    // the day item must hold.
    assertEquals(java.sql.Date.valueOf("2024-03-05").getTime(),
                 ((Date) ((RepositoryItem) e1.getPropertyValue("day")).getPropertyValue("DAY_TIMESTAMP")).getTime());
    // 10:15 is 10 × 60 + 15 = 620 minutes; the repeated e1 line at 10:20 would give 625, so the
    // update kept the first line's time of day.
    assertEquals(620, ((RepositoryItem) e1.getPropertyValue("timeOfDay")).getPropertyValue("MIN_OF_DAY"));
    assertEquals("1", id(e1, "siteVisit"));
    assertEquals("2", id(e2, "siteVisit"));
    assertEquals("1", id(e1, "demographic")); // female, 35-54, US-MA, married
    assertEquals("2", id(e2, "demographic")); // male, 55+, FR-ARA, single
    assertEquals("en_US", e1.getPropertyValue("locale"));
    assertEquals("en", ((RepositoryItem) e1.getPropertyValue("language")).getPropertyValue("code"));
    assertEquals("fr", ((RepositoryItem) e2.getPropertyValue("language")).getPropertyValue("code"));
    assertEquals("Female", ((RepositoryItem) e1.getPropertyValue("gender")).getPropertyValue("name"));
    assertEquals("Male", ((RepositoryItem) e2.getPropertyValue("gender")).getPropertyValue("name"));
    assertEquals("1", id(e1, "region"));
    assertEquals("3", id(e2, "region"));
    assertEquals("1", id(e1, "segment"));
    // The segment id newbie has no warehouse row, so the lookup creates one named Unknown segment,
    // flagged mostRecent, rather than using the unspecified item.
    RepositoryItem created = (RepositoryItem) e2.getPropertyValue("segment");
    assertEquals("newbie", created.getPropertyValue("segmentId"));
    assertEquals("Unknown segment", created.getPropertyValue("name"));
    assertEquals(Boolean.TRUE, created.getPropertyValue("mostRecent"));
    // The two e1 lines list the same members in different orders, and the group names come out as
    // newcomers-shoppers and en-fr.
    assertEquals("newcomers-shoppers", ((RepositoryItem) e1.getPropertyValue("segmentGroup")).getPropertyValue("name"));
    assertEquals("en-fr", ((RepositoryItem) e1.getPropertyValue("languageGroup")).getPropertyValue("name"));
    // e1's first line comes before e2, yet e1 ends with the higher sequence, which holds when the
    // later e1 line writes a new sequence to the row.
    assertTrue((Long) e1.getPropertyValue("sequence") > (Long) e2.getPropertyValue("sequence"));
    // Every lookup for e3 falls back to the unspecified item, id "0".
    for (String p : new String[] {"siteVisit", "demographic", "gender", "language", "region", "segment", "segmentGroup"})
      assertEquals("0", id(e3, p), p);
    // e2's language list is empty, so its language group is the unspecified item even though its
    // language lookup found fr.
    assertEquals("0", id(e2, "languageGroup"));
    // Unlike the item lookups, locale has no unspecified value and stays null.
    assertNull(e3.getPropertyValue("locale"));
  }

  @Test
  void siteVisitOfDayAndTimeItemsSplitsASharedMinuteAtThirtySeconds() throws Exception {
    PipelineManager manager = (PipelineManager) sNucleus.resolveName("/atg/reporting/datawarehouse/process/LookupPipelineManager");
    // Each map gains day and timeOfDay items for its minute; the minutes pair into the visits
    // 09:50–10:15 and 10:15–10:40, which share 10:15.
    Object[] times = new Object[4];
    String[] minutes = {"09:50", "10:15", "10:15", "10:40"};
    for (int i = 0; i < 4; i++) {
      Map<String, Object> p = new HashMap<>(Map.of("timestamp", java.sql.Timestamp.valueOf("2024-03-06 " + minutes[i] + ":00")));
      manager.runProcess("timeLookups", p);
      times[i] = p;
    }
    // With i = 0 and i = 2, each visit runs from times[i] to times[i + 1], both under session m1
    // on site store.
    for (int i = 0; i < 4; i += 2) {
      MutableRepositoryItem visit = sWarehouse.createItem("siteVisit");
      visit.setPropertyValue("sessionId", "m1");
      visit.setPropertyValue("siteId", "store");
      visit.setPropertyValue("startDay", ((Map) times[i]).get("day"));
      visit.setPropertyValue("startTime", ((Map) times[i]).get("timeOfDay"));
      visit.setPropertyValue("endDay", ((Map) times[i + 1]).get("day"));
      visit.setPropertyValue("endTime", ((Map) times[i + 1]).get("timeOfDay"));
      sWarehouse.addItem(visit);
    }
    // Runs SiteVisitLookup at the given second and returns the matched visit's start minute (590 =
    // 9 × 60 + 50, 615 = 10 × 60 + 15), or none when the result is the unspecified visit "0".
    VisitCheck check = (time) -> {
      Map<String, Object> p = new HashMap<>(Map.of("sessionId", "m1", "siteId", "store",
                                                   "timestamp", java.sql.Timestamp.valueOf("2024-03-06 " + time)));
      ((SiteVisitLookupProcessor) sNucleus.resolveName("/atg/reporting/datawarehouse/process/lookup/SiteVisitLookup"))
        .runProcess(p, null);
      RepositoryItem visit = (RepositoryItem) p.get("siteVisit");
      return visit.getRepositoryId().equals("0") ? "none"
        : ((RepositoryItem) visit.getPropertyValue("startTime")).getPropertyValue("MIN_OF_DAY").toString();
    };
    // Visits are bounded by whole minutes; in the shared minute 10:15, second 12 falls before the
    // thirty-second split and second 45 after it.
    assertEquals("590", check.visit("10:00:10"));
    assertEquals("590", check.visit("10:15:12")); // the visit that ends in this minute
    assertEquals("615", check.visit("10:15:45")); // the visit that starts in it
    // 10:40:59 still lies in the second visit's end minute, while 10:41:00 lies past it.
    assertEquals("615", check.visit("10:40:59"));
    assertEquals("none", check.visit("10:41:00"));
  }

  @Test
  void processorsKeepTheirValuesAndAFailedTimeLoadFailsTheRecord() throws Exception {
    String dir = "/atg/reporting/datawarehouse/process/";
    // a lookup that writes its result as text writes null when nothing is found and there is no unspecified item
    RepositoryItemLookupProcessor profiles = (RepositoryItemLookupProcessor) sNucleus.resolveName(dir + "lookup/ProfileLookup");
    // profile is preset to old so the null below shows it was overwritten.
    Map<String, Object> p = new HashMap<>(Map.of("profileId", "nobody", "profile", "old"));
    // Both settings are restored in finally because this component is shared with the other tests.
    profiles.setResultFromString(true);
    profiles.setUnspecifiedRecordId(null);
    try {
      profiles.runProcess(p, null);
    } finally {
      profiles.setResultFromString(false);
      profiles.setUnspecifiedRecordId("anonymous");
    }
    assertNull(p.get("profile"));

    // a Double id keeps every digit of the generated number
    GenerateIdProcessor sequence = (GenerateIdProcessor) sNucleus.resolveName(dir + "lookup/SequenceGenerator");
    // 16777217 is 2^24 + 1, the smallest positive integer a float cannot hold exactly, so an exact
    // match checks that no digits were lost on the way to Double.
    IdGenerator ids = sequence.getRepository().getIdGenerator();
    sequence.setIdClass(Double.class);
    sequence.setIdSpaceName("doubleIds");
    ids.setInitialId(16777217);
    try {
      sequence.runProcess(p, null);
    } finally {
      ids.setInitialId(1);
      sequence.setIdSpaceName("lookupFact");
      sequence.setIdClass(Long.class);
    }
    assertEquals(16777217.0, p.get("sequence"));

    // limited Short properties: a decimal is cut to its whole part, a value below the range set to its minimum
    RepositoryLoggerProcessor facts = (RepositoryLoggerProcessor) sNucleus.resolveName(dir + "FactLoggerProcessor");
    // quantity -40000 lies below Short's minimum of -32768 and amount 12.7 has a fraction;
    // timeLookups first adds the day and time items the fact row needs.
    Map<String, Object> line = new HashMap<>(Map.of("timestamp", java.sql.Timestamp.valueOf("2024-03-07 10:00:00"),
                                                    "sessionId", "limits", "productId", "p1", "quantity", -40000,
                                                    "amount", 12.7));
    ((PipelineManager) sNucleus.resolveName(dir + "LookupPipelineManager")).runProcess("timeLookups", line);
    // The two lists pair by index: quantity and amount are both limited to Short.
    facts.setLimitDimensionProperties(List.of("quantity", "amount"));
    facts.setLimitClasses(new Class[] {Short.class, Short.class});
    try {
      facts.runProcess(line, null);
    } finally {
      facts.setLimitDimensionProperties(null);
    }
    RepositoryItem fact = query("salesFact", "sessionId = \"limits\"")[0];
    // The expected value is boxed as an Integer, so the clamped -32768 must be stored as one.
    assertEquals((int) Short.MIN_VALUE, fact.getPropertyValue("quantity"));
    assertEquals(12.0, fact.getPropertyValue("amount"));

    // a time of day that cannot be loaded fails the record instead of writing null
    TimeLookupProcessor times = (TimeLookupProcessor) sNucleus.resolveName(dir + "FactTimeLookupProcessor");
    TimeRepositoryLoader loader = times.getTimeRepositoryLoader();
    // The replacement finds no existing time and fails to load one, which forces the processor
    // down its load path.
    times.setTimeRepositoryLoader(new TimeRepositoryLoader() {
      public RepositoryItem lookupTimeOfDayItem(Date pTimestamp) { return null; }
      public RepositoryItem loadTimeOfDayItem(Date pTimestamp) throws RepositoryException {
        throw new RepositoryException("time repository unavailable");
      }
    });
    try {
      // The RepositoryException reaches the caller with its message unchanged.
      assertEquals("time repository unavailable", assertThrows(RepositoryException.class, () -> times.runProcess(line, null))
        .getMessage());
    } finally {
      times.setTimeRepositoryLoader(loader);
    }
    // The value set by the earlier timeLookups run is still present, so the failed run did not
    // overwrite it with null.
    assertNotNull(line.get("timeOfDay"));
  }

  /**
   * A functional interface of its own lets the lambda throw checked exceptions.
   */
  interface VisitCheck {
    String visit(String pTime) throws Exception;
  }
}
