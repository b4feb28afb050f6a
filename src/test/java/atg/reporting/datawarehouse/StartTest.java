/*
 * Boots the program the way its start command does, by running Nucleus.main with config plus a
 * test layer on a daemon thread. The tests then check the services it started and the failure of
 * one broken service. While startup runs, System.out is copied into sLog so both tests can read
 * the startup messages later. Setup stops waiting when "Nucleus started" appears, when the thread
 * dies, or after 20 seconds, whichever comes first. The global Nucleus is shared by both tests and
 * shut down once after them.
 */
package atg.reporting.datawarehouse;

import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start command: Nucleus.main boots config/ (plus a layer with one broken service) and keeps running. */
class StartTest {
  /**
   * Holds every byte printed to System.out while start runs; both tests search it afterwards.
   */
  static final ByteArrayOutputStream sLog = new ByteArrayOutputStream();
  static Thread sMain;

  @BeforeAll
  static void start() throws Exception {
    PrintStream out = System.out;
    // Each byte goes to the real console and to sLog, so the run stays visible while it is being
    // captured.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int pByte) { out.write(pByte); sLog.write(pByte); }
    }, true));
    try {
      sMain = new Thread(() -> {
        try {
          Nucleus.main(new String[] {"config", "src/test/resources/start"});
        } catch (InterruptedException e) {
          // stopped
        }
      });
      // A daemon thread, so a main that never returns cannot keep the JVM alive after the tests.
      sMain.setDaemon(true);
      sMain.start();
      long end = System.currentTimeMillis() + 20000;
      // The loop also ends if the thread dies, so a main that returns early shows up at once in
      // the first test instead of being waited out.
      while (!sLog.toString().contains("Nucleus started") && sMain.isAlive() && System.currentTimeMillis() < end)
        Thread.sleep(50);
    } finally {
      // Restores the console even if setup throws; anything printed after this point is not in
      // sLog.
      System.setOut(out);
    }
  }

  @AfterAll
  static void stop() {
    if (Nucleus.getGlobalNucleus() != null)
      Nucleus.getGlobalNucleus().shutdown();
  }

  @Test
  void startsInitialServicesAndKeepsRunning() throws Exception {
    // Nucleus.main is expected to block while the program runs; a dead thread means it returned or
    // threw.
    assertTrue(sMain.isAlive(), "the start command returned");
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    Properties initial = new Properties();
    try (Reader in = new FileReader("config/Initial.properties")) {
      initial.load(in);
    }
    // initialServices is a comma-separated list, with optional spaces around the commas.
    for (String path : initial.getProperty("initialServices").split("\\s*,\\s*")) {
      Object service = nucleus.resolveName(path);
      assertNotNull(service, path);
      // Only GenericService instances carry a running state; any other resolved object only has to
      // exist.
      if (service instanceof GenericService)
        assertTrue(((GenericService) service).isRunning(), path + " is not running");
    }
    assertNotNull(nucleus.resolveName("/atg/reporting/datawarehouse/WarehouseRepository"));
  }

  @Test
  void serviceMissingARequiredPropertyFailsWithItsMessage() {
    assertTrue(sLog.toString().contains("Error starting /test/BrokenListener: repository property not specified"),
               sLog.toString());
    // A service whose start failed cannot be resolved afterwards.
    assertNull(Nucleus.getGlobalNucleus().resolveName("/test/BrokenListener"));
  }
}
