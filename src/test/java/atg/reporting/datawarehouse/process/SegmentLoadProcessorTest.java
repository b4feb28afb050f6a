/*
 * Feeds segment change lines (timestamp, action, segment id, name, description) through the
 * SegmentPipelineDriver and reads the segment rows back by id. INSERT, UPDATE and DELETE all act
 * on a single row per segment instead of adding versions, and an UPDATE or DELETE with no existing
 * row creates one.
 */
package atg.reporting.datawarehouse.process;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.ReaderPipelineDriver;
import atg.repository.RepositoryItem;

import java.io.StringReader;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Segment change logs run through the segment chain of config/ by the SegmentLoader's driver. */
class SegmentLoadProcessorTest {
  @BeforeAll
  static void start() { startNucleus("config"); }

  @AfterAll
  static void stop() { stopNucleus(); }

  /**
   * The driver's count is ignored; the result comes from query, which is null when no row matches.
   */
  static RepositoryItem[] load(String pSegmentId, String... pLines) throws Exception {
    ReaderPipelineDriver driver =
      (ReaderPipelineDriver) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/SegmentPipelineDriver");
    driver.processReader(new StringReader(String.join("\n", pLines).replace('|', '\t')), 100);
    return query("segment", "segmentId = ?0", pSegmentId);
  }

  /**
   * Times are compared as milliseconds so Date and Timestamp values match, a null end is allowed,
   * and every row must stay mostRecent.
   */
  static void assertRow(RepositoryItem pRow, String pName, String pStart, String pEnd, boolean pDeleted) {
    assertEquals(pName, pRow.getPropertyValue("name"));
    assertEquals(Timestamp.valueOf(pStart).getTime(), ((java.util.Date) pRow.getPropertyValue("startDate")).getTime());
    java.util.Date end = (java.util.Date) pRow.getPropertyValue("endDate");
    assertEquals(pEnd == null ? null : Timestamp.valueOf(pEnd).getTime(), end == null ? null : end.getTime());
    assertEquals(pDeleted, pRow.getPropertyValue("deleted"));
    assertEquals(Boolean.TRUE, pRow.getPropertyValue("mostRecent"));
  }

  @Test
  void insertUpdateAndDeleteWorkOnTheSameRow() throws Exception {
    RepositoryItem row = load("vip", "2024-03-01 09:00:00|INSERT|vip|VIP|Big spenders")[0];
    assertRow(row, "VIP", "2024-03-01 09:00:00", null, false);
    assertEquals("Big spenders", row.getPropertyValue("description"));

    RepositoryItem[] rows = load("vip", "2024-03-02 10:00:00|UPDATE|vip|VIP plus|Bigger spenders");
    assertEquals(1, rows.length);
    assertSame(row, rows[0]);
    assertRow(row, "VIP plus", "2024-03-01 09:00:00", null, false); // the earlier start date stays
    assertEquals("Bigger spenders", row.getPropertyValue("description"));

    // A DELETE with empty name and description keeps the name VIP plus and sets the end date to
    // the time of the delete.
    rows = load("vip", "2024-03-03 11:00:00|DELETE|vip||");
    assertEquals(1, rows.length);
    assertRow(row, "VIP plus", "2024-03-01 09:00:00", "2024-03-03 11:00:00", true);
  }

  @Test
  void aChangeForASegmentWithNoRowAddsOne() throws Exception {
    assertRow(load("ghost", "2024-03-04 08:00:00|UPDATE|ghost|Ghost|Never inserted")[0],
              "Ghost", "2024-03-04 08:00:00", null, false);
    // With no row to delete, a row is added whose start and end are both the delete time and which
    // is already marked deleted.
    assertRow(load("gone", "2024-03-04 09:00:00|DELETE|gone|Gone|")[0], "Gone", "2024-03-04 09:00:00",
              "2024-03-04 09:00:00", true);
    // a seed segment (started 2024-01-01) updated later keeps its row and start
    RepositoryItem[] rows = load("shoppers", "2024-03-05 08:00:00|UPDATE|shoppers|Shoppers|Renamed");
    assertEquals(1, rows.length);
    assertRow(rows[0], "Shoppers", "2024-01-01 00:00:00", null, false);
  }
}
