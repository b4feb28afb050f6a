/*
 * Calls processFile of config's FactFilePipelineDriver on the test thread, not through a loader
 * queue, and checks the salesFact rows each line produces. Files hold tab-separated lines of
 * timestamp, session, product, quantity and amount. Each test uses its own session id, so facts
 * returns only that test's rows, ordered by product id.
 */
package atg.reporting.datawarehouse.loader;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.repository.RepositoryItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/'s FactFilePipelineDriver: every line of a file through the fact chain. */
class FilePipelineDriverTest {
  static FilePipelineDriver sDriver;

  @TempDir
  static File sDir;

  @BeforeAll
  static void start() {
    startNucleus("config");
    sDriver = (FilePipelineDriver) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/FactFilePipelineDriver");
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  static File write(String pName, String pText) throws Exception {
    File file = new File(sDir, pName);
    Files.writeString(file.toPath(), pText);
    return file;
  }

  static RepositoryItem[] facts(String pSession) throws Exception {
    return rows("salesFact", "sessionId = ?0 ORDER BY productId", pSession);
  }

  @Test
  void processFileRunsEveryLineThroughTheChain() throws Exception {
    // The second line has empty quantity and amount columns. Its 12:30:00 time gives timeOfDay
    // minute 12*60+30 = 750.
    sDriver.processFile(write("f.log", "2024-04-01 00:00:00\tfd\tp1\t1\t2.5\n2024-04-01 12:30:00\tfd\tp2\t\t\n"
                              + "2024-04-02 23:00:00\tfd\tp3\t4\t1\n").getPath());
    RepositoryItem[] facts = facts("fd");
    assertEquals(3, facts.length);
    assertEquals(12 * 60 + 30, ((RepositoryItem) facts[1].getPropertyValue("timeOfDay")).getPropertyValue("MIN_OF_DAY"));
    assertNull(facts[1].getPropertyValue("quantity")); // empty columns are null
    assertEquals(4, facts[2].getPropertyValue("quantity"));
    // A full line also gets its day reference.
    assertNotNull(facts[2].getPropertyValue("day"));
  }

  @Test
  void aBadLineStopsTheFileWithItsLineNumber() throws Exception {
    File file = write("bad.log", "2024-04-01 00:00:00\tfb\tp1\t1\t1\n2024-04-01 25:00:00\tfb\tp2\t1\t1\n"
                      + "2024-04-01 01:00:00\tfb\tp3\t1\t1\n");
    // processFile is called with a File here and with a path string in the other calls.
    ReaderDriverException e = assertThrows(ReaderDriverException.class, () -> sDriver.processFile(file));
    // Line numbers count from zero: the bad 25:00:00 line is the second line and reports 1.
    assertEquals(1, e.getLineNumber());
    // The message carries the bad value, so a maintainer can find the line.
    assertTrue(e.getMessage().contains("25:00:00"), e.getMessage());
    assertEquals(1, facts("fb").length); // no transaction here: the line before stays
    // a missing product fails the fact row in the chain, also with its line number
    ReaderDriverException e2 = assertThrows(ReaderDriverException.class,
      () -> sDriver.processFile(write("noproduct.log", "2024-04-01 00:00:00\tfn\t\t1\t1\n")));
    // The only line of the file, so 0.
    assertEquals(0, e2.getLineNumber());
    assertTrue(e2.getMessage().contains("productId"), e2.getMessage());
  }

  @Test
  void aMissingFileFails() {
    // The missing file's IOException travels as the source exception of the DriverException.
    DriverException e = assertThrows(DriverException.class, () -> sDriver.processFile(new File(sDir, "none.log").getPath()));
    assertTrue(e.getSourceException() instanceof java.io.IOException);
  }
}
