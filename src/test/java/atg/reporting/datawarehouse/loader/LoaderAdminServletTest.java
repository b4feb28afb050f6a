/*
 * Drives the FactLoader's admin page over HTTP, against the AdminServer of the running Nucleus,
 * and reads the HTML with plain string searches. get fetches a page and requires status 200. add
 * reads the add form's action from the page and posts a filename to it. await polls the page every
 * 100 ms for up to 20 s. row cuts one file's table row out of a named section, and link pulls an
 * anchor's href out by its label. The single test moves through empty sections, completed and
 * failed loads, Return to Queue, Delete in both sections, and paging. It must run in that order,
 * because each step relies on the page state the previous one left.
 */
package atg.reporting.datawarehouse.loader;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.AdminServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FactLoader's admin page of config/, through HTTP while the program runs. */
class LoaderAdminServletTest {
  static final String PAGE = "/nucleus/atg/reporting/datawarehouse/loaders/FactLoader";
  /**
   * One client shared by every request of the class.
   */
  static final HttpClient sClient = HttpClient.newHttpClient();
  static Loader sLoader;
  static String sBase;

  @TempDir
  static File sDir;

  @BeforeAll
  static void start() {
    startNucleus("config");
    sLoader = (Loader) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/FactLoader");
    // The base URL uses the AdminServer's configured port, so the test follows whatever port
    // config sets.
    sBase = "http://localhost:" + ((AdminServer) sNucleus.resolveName("/atg/dynamo/server/AdminServer")).getPort();
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  static String get(String pPathAndQuery) throws Exception {
    HttpResponse<String> response = sClient.send(HttpRequest.newBuilder(URI.create(sBase + pPathAndQuery)).build(),
                                                 HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /** Submits the page's add form with pFile. */
  static String add(File pFile) throws Exception {
    // The form action is taken from the page, so the post goes wherever the page sends it.
    Matcher form = Pattern.compile("<form action='([^']*)' method='POST'>").matcher(get(PAGE));
    assertTrue(form.find());
    HttpRequest request = HttpRequest.newBuilder(URI.create(sBase + form.group(1)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString("filename=" + URLEncoder.encode(pFile.getPath(), StandardCharsets.UTF_8)))
      .build();
    // Unlike get, this does not check the status. It returns the page the post answers with, which
    // the queue step reads directly.
    return sClient.send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /** The page once pCondition holds (waits up to 20 s). */
  static String await(Predicate<String> pCondition) throws Exception {
    String page = null;
    // The sleep sits in the loop's update part, so the first fetch is immediate. The last page
    // fetched goes into the error message.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
      if (pCondition.test(page = get(PAGE)))
        return page;
    throw new AssertionError("page never as expected:\n" + page);
  }

  /** The table row of pFile in the section that starts with pSection, null if none. */
  static String row(String pPage, String pSection, File pFile) {
    // Headings are matched as rendered, and "Loads failed[1]" includes the count, so that section
    // is found only while it holds exactly one entry.
    int start = pPage.indexOf(pSection);
    if (start < 0)
      return null;
    // The search is limited to this section's table, so a file listed in two sections is found in
    // the intended one.
    String section = pPage.substring(start, pPage.indexOf("</table>", start));
    int at = section.indexOf("<td>" + pFile.getPath() + "</td>");
    if (at < 0)
      return null;
    int next = section.indexOf("<tr>", at);
    // A row runs from the filename cell to the next <tr>, or to the end of the section for the
    // last row.
    return section.substring(at, next < 0 ? section.length() : next);
  }

  static String link(String pRow, String pLabel) {
    // The label is quoted, so the dots in "More..." match literally.
    Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(pLabel) + "</a>").matcher(pRow);
    assertTrue(m.find(), pRow);
    return m.group(1);
  }

  @Test
  void pageShowsLoadsAndAddsDeletesAndReturnsThemToTheQueue() throws Exception {
    String page = get(PAGE);
    for (String empty : new String[] {"No loads in queue.", "No loads in progress.", "No loads failed.", "No loads done."})
      assertTrue(page.contains(empty), page);

    // added files load; a missing one fails with its reason
    File file = new File(sDir, "page.log"), missing = new File(sDir, "later.log");
    Files.writeString(file.toPath(), "2024-03-05 10:00:00\tpg\tp1\t1\t1\n2024-03-05 10:01:00\tpg\tp2\t1\t1\n");
    add(file);
    // This file does not exist yet, so its load fails.
    add(missing);
    page = await(p -> row(p, "Recently Completed Loads", file) != null && row(p, "Loads failed[1]", missing) != null);
    assertTrue(page.contains("<th>Filename</th><th>Start Timestamp</th><th>End Timestamp</th><th>Owner</th><th>Records Processed</th>"));
    // Records Processed is the last column of a completed row: 2, for the two lines.
    assertTrue(row(page, "Recently Completed Loads", file).endsWith("<td>2</td></tr>"));
    String failed = row(page, "Loads failed[1]", missing);
    assertTrue(failed.contains("<td>fileDoesNotExist</td>"), failed);

    // Return to Queue: once the file is there it loads
    Files.writeString(missing.toPath(), "2024-03-05 11:00:00\tpg\tp3\t1\t1\n");
    // The answer reports the status change ("Set ... to in-progress") before the file is loaded
    // again.
    page = get(link(failed, "Return to Queue"));
    assertTrue(page.contains("Set") && !page.contains("Could not set") && page.contains("to in-progress"), page);
    page = await(p -> row(p, "Recently Completed Loads", missing) != null);
    assertTrue(page.contains("No loads failed."));
    // a stale link (no such load) answers the page and changes nothing
    page = get(PAGE + "?retryId=99999");
    assertTrue(page.contains("Could not set") && page.contains("id 99999") && page.contains("No loads failed."), page);

    // Delete a progress entry
    File gone = new File(sDir, "gone.log");
    add(gone);
    page = await(p -> row(p, "Loads failed[1]", gone) != null);
    page = get(link(row(page, "Loads failed[1]", gone), "Delete"));
    assertTrue(page.contains("No loads failed."), page);

    // Delete a queue entry (the Loader is kept from the queue by holding its lock)
    String lock = sLoader.getLockKey(sLoader.getQueue());
    sLoader.getClientLockManager().acquireWriteLock(lock, Thread.currentThread(), 10000);
    try {
      File waiting = new File(sDir, "waiting.log");
      // The entry is read from the page the add post returns, while the lock still keeps it
      // queued.
      page = add(waiting);
      String queued = row(page, "Loads in queue", waiting);
      assertNotNull(queued, page);
      page = get(link(queued, "Delete"));
      assertTrue(page.contains("No loads in queue."), page);
    } finally {
      // Released in finally, so the loader can go on even when an assertion fails.
      sLoader.getClientLockManager().releaseWriteLock(lock, Thread.currentThread(), true);
    }

    // More... shows ten more rows
    for (int i = 0; i < 11; i++)
      add(new File(sDir, "none" + i + ".log"));
    // Eleven missing files fail, so the heading shows the count 11.
    page = await(p -> p.contains("Loads failed[11]"));
    // Splitting by the label and subtracting one counts the links: the failed section first lists
    // 10 rows.
    assertEquals(10, page.split("Return to Queue").length - 1);
    page = get(link(page, "More..."));
    // After More..., all 11 failed rows are shown.
    assertEquals(11, page.split("Return to Queue").length - 1);
  }
}
