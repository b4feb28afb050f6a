/*
 * Starts Nucleus on the config layer plus the summary test layer, and holds the TestRecords
 * repository of source records and the warehouse repository for the whole class. Each test
 * resolves a dimension handler by name and feeds it records looked up by id. The language handler
 * must map a record to a warehouse language item, to a set of them for a multi-valued record, or
 * to its default item. The time handlers must return the id the TimeRepositoryLoader gives for the
 * record's timestamp at each level, and the day handler must reject bad keys and create its time
 * items outside the caller's transaction.
 */
package atg.reporting.summary;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.repository.Repository;
import atg.repository.RepositoryItem;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The summary dimension handlers of config/ over the log records of src/test/resources/summary. */
class DimensionHandlerTest {
  static Repository sRecords, sWarehouse;

  @BeforeAll
  static void start() {
    startNucleus("config", "src/test/resources/summary/config");
    sRecords = (Repository) sNucleus.resolveName("/atg/reporting/summary/TestRecords");
    sWarehouse = (Repository) sNucleus.resolveName(WAREHOUSE);
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  /**
   * Builds the component path from the given prefix, so Hour resolves
   * /atg/reporting/summary/HourDimensionHandler.
   */
  static Object handler(String pName) { return sNucleus.resolveName("/atg/reporting/summary/" + pName + "DimensionHandler"); }

  static RepositoryItem record(String pId, String pDescriptor) throws Exception { return sRecords.getItem(pId, pDescriptor); }

  static RepositoryItem language(String pId) throws Exception { return sWarehouse.getItem(pId, "language"); }

  @Test
  void languageHandlerGivesTheItemOfTheKeyASetForACollectionAndTheUnspecifiedItemOtherwise() throws Exception {
    LoadableDimensionHandler handler = (LoadableDimensionHandler) handler("Language");
    // Record fr maps to warehouse language 2, while record unknown falls back to language 0, the
    // same item getDefaultValue returns.
    assertEquals(language("2"), handler.computeDimension(record("fr", "record")));
    assertEquals(language("0"), handler.computeDimension(record("unknown", "record")));
    assertEquals(language("0"), handler.getDefaultValue());
    // HashSet equality ignores order, so the expected languages 1, 2, 0 and 3 match whatever order
    // the handler builds them in; a multiRecord with no keys gives an empty set, not the default
    // item.
    Set<Object> several = new HashSet<>();
    for (String id : new String[] {"1", "2", "0", "3"})
      several.add(language(id));
    assertEquals(several, handler.computeDimension(record("several", "multiRecord")));
    assertEquals(new HashSet<>(), handler.computeDimension(record("none", "multiRecord")));
  }

  @Test
  void timeHandlersGiveTheTimeItemIdOfTheDateAtTheirLevel() throws Exception {
    RepositoryItem record = record("fr", "record");
    Date date = (Date) record.getPropertyValue("timestamp");
    TimeRepositoryLoader loader = ((TimeRepositoryDimensionHandler) handler("Hour")).getTimeRepositoryLoader();
    // The time handlers return the repository id of the time item, not the item itself, which is
    // why each result is compared with getRepositoryId of the loader's lookup.
    Object hour = ((TimeRepositoryDimensionHandler) handler("Hour")).computeDimension(record);
    RepositoryItem hourItem = loader.lookupHourItem(date);
    assertEquals(hourItem.getRepositoryId(), hour);
    // The hour item's timestamp is the start of the hour, taken in the loader's time zone, so the
    // handler's id names the hour that contains the record's timestamp.
    assertEquals(new DateTime(2024, 3, 5, 14, 0, loader.getDateTimeZone()).toDate(), hourItem.getPropertyValue("HOUR_TIMESTAMP"));
    assertEquals(loader.lookupDayItem(date).getRepositoryId(), ((TimeRepositoryDimensionHandler) handler("Day")).computeDimension(record));
    assertEquals(loader.lookupWeekItem(date).getRepositoryId(), ((TimeRepositoryDimensionHandler) handler("Week")).computeDimension(record));
    assertEquals(loader.lookupMonthItem(date).getRepositoryId(), ((TimeRepositoryDimensionHandler) handler("Month")).computeDimension(record));
    assertEquals(loader.lookupQuarterItem(date).getRepositoryId(), ((TimeRepositoryDimensionHandler) handler("Quarter")).computeDimension(record));
    assertEquals(loader.lookupYearItem(date).getRepositoryId(), ((TimeRepositoryDimensionHandler) handler("Year")).computeDimension(record));
  }

  @Test
  void timeHandlerRefusesANullOrNonDateKeyAndLeavesTheCallersTransaction() throws Exception {
    TimeRepositoryDimensionHandler handler = (TimeRepositoryDimensionHandler) handler("Day");
    // The key of record unknown is null and the key of record several is not a Date, and each case
    // fails with its own message before any lookup result is returned.
    assertEquals("key must not be null",
      assertThrows(ReportSummaryException.class, () -> handler.computeDimension(record("unknown", "record"))).getMessage());
    assertEquals("key must be an instance of date",
      assertThrows(ReportSummaryException.class, () -> handler.computeDimension(record("several", "multiRecord"))).getMessage());
    // the load runs in a transaction of its own: the caller's stays current and open
    TransactionManager tm = handler.getTransactionManager();
    // Opens the outer transaction on the handler's own manager, so it is the transaction the
    // handler sees as current.
    tm.begin();
    Transaction outer = tm.getTransaction();
    try {
      assertNotNull(handler.computeDimension(record("later", "record")));
      // Identity, not equality, is checked: the very Transaction object begun above must be
      // current again after the call.
      assertSame(outer, tm.getTransaction());
    } finally {
      // The rollback undoes writes made inside the outer transaction, so the day item looked up
      // afterwards can exist only if it was written in a separate, committed one.
      tm.rollback();
    }
    assertNotNull(handler.getTimeRepositoryLoader().lookupDayItem((Date) record("later", "record").getPropertyValue("timestamp")),
      "the day item was committed on its own");
  }
}
