/*
 * Starts Nucleus on the config layer once for the class, takes the RepositoryWalker component and
 * sends its log files to a JUnit temporary directory, so that files() sees only what this class
 * wrote. The main test walks the catalog and parses each written line into a descriptor:id set. It
 * then adds an item and walks again to see a second file, posts the first file to the
 * DimensionLoader's admin page and checks the warehouse rows it made. It ends by restarting the
 * walker with an enabled schedule and polling for a third file. The other test builds an
 * unregistered walker to check that startService refuses an unknown item descriptor.
 */
package atg.reporting.datawarehouse.service;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.AdminServer;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.loader.Loader;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduleEditor;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RepositoryWalker of config/ over the product catalog, its change log loaded by the DimensionLoader. */
class RepositoryWalkerTest {
  static final String CATALOG = "/atg/reporting/production/ProductCatalog";
  static RepositoryWalker sWalker;

  @TempDir
  static File sDir;

  @BeforeAll
  static void start() {
    startNucleus("config");
    sWalker = (RepositoryWalker) sNucleus.resolveName("/atg/reporting/datawarehouse/service/RepositoryWalker");
    // Pointing the log file directory here means the file counts in the main test start from an
    // empty directory.
    sWalker.getLogger().setLogFileDir(sDir.getPath());
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  /** The walker's files, oldest first. */
  static List<File> files() {
    File[] files = sDir.listFiles((pDir, pName) -> pName.startsWith("repositoryWalker_"));
    // File sorts by path name, so oldest first holds only as long as the walker's file names sort
    // in the order they were written.
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  /**
   * Reads one walker file and returns its items as descriptor:id strings in sorted order, failing
   * the test on any malformed or repeated line; a line whose third and fourth columns are product
   * and prod1 adds product:prod1.
   */
  static Set<String> walked(File pFile) throws Exception {
    Set<String> items = new TreeSet<>();
    for (String line : Files.readAllLines(pFile.toPath())) {
      // The limit -1 keeps trailing empty strings, so a line with an empty last column still
      // splits into its full count instead of silently losing columns.
      String[] columns = line.split("\t", -1);
      assertEquals(5, columns.length, line);
      // The parsed date is thrown away: the call only fails the test with a ParseException when
      // the first column does not start with a date in this pattern.
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(columns[0]);
      assertEquals(CATALOG, columns[1]);
      assertEquals("UPDATE", columns[4]);
      // TreeSet.add returns false for an entry already present, so the same item written twice in
      // one file fails here.
      assertTrue(items.add(columns[2] + ":" + columns[3]), "twice: " + line);
    }
    return items;
  }

  /** Queues pFile on pLoader with its admin page's add form and waits (up to 20 s) until its load is done. */
  static RepositoryItem load(Loader pLoader, File pFile) throws Exception {
    // The admin pages are reached over HTTP on localhost at the port of the running AdminServer
    // component.
    String base = "http://localhost:" + ((AdminServer) sNucleus.resolveName("/atg/dynamo/server/AdminServer")).getPort();
    HttpClient client = HttpClient.newHttpClient();
    String page = client.send(HttpRequest.newBuilder(URI.create(base + "/nucleus" + pLoader.getAbsoluteName())).build(),
                              HttpResponse.BodyHandlers.ofString()).body();
    // Takes the action of the first form on the page with a single-quoted action and the POST
    // method; it is appended to base, so it has to be a path beginning with a slash.
    Matcher form = Pattern.compile("<form action='([^']*)' method='POST'>").matcher(page);
    assertTrue(form.find(), page);
    // The response is not read: the outcome is observed through the loader's status by await
    // below.
    client.send(HttpRequest.newBuilder(URI.create(base + form.group(1)))
                  .header("Content-Type", "application/x-www-form-urlencoded")
                  .POST(HttpRequest.BodyPublishers.ofString("filename=" + URLEncoder.encode(pFile.getPath(), StandardCharsets.UTF_8)))
                  .build(), HttpResponse.BodyHandlers.ofString());
    // The item returned is the load record whose recordsProcessed the test checks.
    return await(pLoader, pFile, "done");
  }

  static RepositoryItem row(String pType, String pKey, String pId) throws Exception {
    // The key property is compared with parameter ?0 bound to pId; when query gives null for no
    // match, row passes on null, and otherwise only the first match is used.
    RepositoryItem[] rows = query(pType, pKey + " = ?0", pId);
    return rows == null ? null : rows[0];
  }

  @Test
  void walkWritesOneLinePerItemRotatesAndTheDimensionLoaderLoadsIt() throws Exception {
    // With three categories and three products, each descriptor is read as a batch of two followed
    // by a batch of one.
    sWalker.setBatchSize(2); // several queries per descriptor: a short last batch or an empty one ends it
    sWalker.doWalk();
    // One walk writes exactly one file, holding every category and product once.
    assertEquals(1, files().size());
    File first = files().get(0);
    Set<String> all = Set.of("category:cat1", "category:cat2", "category:cat3", "product:prod1", "product:prod2",
                             "product:prod3");
    assertEquals(all, walked(first));

    // rotated: the next walk writes a file of its own, with the new item too
    MutableRepository catalog = (MutableRepository) sNucleus.resolveName(CATALOG);
    // The explicit id makes the new product prod4 rather than a generated id; the item is
    // transient until addItem stores it, and only then can a walk see it.
    MutableRepositoryItem item = catalog.createItem("prod4", "product");
    item.setPropertyValue("displayName", "Atlas");
    catalog.addItem(item);
    sWalker.doWalk();
    // The second walk starts a new file rather than appending, and writes every item again, not
    // only the new one.
    assertEquals(2, files().size());
    Set<String> more = new TreeSet<>(all);
    more.add("product:prod4");
    assertEquals(more, walked(files().get(1)));

    Loader loader = (Loader) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/DimensionLoader");
    // Only the first file is loaded: its six lines give six processed records, and prod4, which
    // appears only in the second file, must have no warehouse row.
    assertEquals(6, load(loader, first).getPropertyValue("recordsProcessed"));
    assertEquals("Kind of Blue", row("product", "productId", "prod2").getPropertyValue("name"));
    // The loaded product's category property is an item, and its repository id must be cat3.
    assertEquals("cat3", ((RepositoryItem) row("product", "productId", "prod2").getPropertyValue("category")).getRepositoryId());
    assertEquals("Books", row("category", "categoryId", "cat2").getPropertyValue("name"));
    assertNull(row("product", "productId", "prod4"));

    // enabled, the schedule walks
    sWalker.stopService();
    // ScheduleEditor turns the text in 10 ms into a Schedule; the walker is stopped first and
    // started only after the schedule and the flag are set, so both are in place when the service
    // starts again.
    ScheduleEditor schedule = new ScheduleEditor();
    schedule.setAsText("in 10 ms");
    sWalker.setSchedule((Schedule) schedule.getValue());
    sWalker.setScheduleEnabled(true);
    sWalker.startService();
    // Polls every 20 ms for at most five seconds; on timeout the loop just ends and the assertion
    // below fails with the count it found.
    for (long end = System.currentTimeMillis() + 5000; files().size() < 3 && System.currentTimeMillis() < end; )
      Thread.sleep(20);
    assertEquals(3, files().size());
  }

  @Test
  void anUnknownItemDescriptorStopsTheStart() throws Exception {
    // A walker made with new is not a registered component; it borrows the catalog repository of
    // the shared walker, and because its start fails there is nothing to stop.
    RepositoryWalker walker = new RepositoryWalker();
    walker.setRepository(sWalker.getRepository());
    walker.setItemDescriptorNames(new String[] {"product", "sku"});
    // The message names the missing descriptor sku and the repository by its name ProductCatalog.
    assertEquals("can't find Item Descriptor: sku in repository: ProductCatalog",
                 assertThrows(ServiceException.class, walker::startService).getMessage());
  }
}
