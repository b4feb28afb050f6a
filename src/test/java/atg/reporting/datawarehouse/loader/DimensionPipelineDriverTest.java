/*
 * Feeds dimension change logs to config's DimensionLoader and checks the warehouse rows it writes.
 * load writes a log of tab-separated lines (timestamp, repository path, item descriptor, id,
 * change type), queues it and waits until the load's progress item reaches a given status. row
 * then finds a warehouse row by its production id, and value follows references from it. The first
 * test takes one user and one product through insert, update, delete and restore, in that order,
 * because each step works on rows an earlier step created. The second test checks lines that fail
 * a load. The third holds a row's write lock from the test thread to show that the second pass
 * waits for it.
 */
package atg.reporting.datawarehouse.loader;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.repository.MutableRepository;
import atg.repository.RepositoryItem;
import atg.service.lockmanager.ClientLockManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dimension change logs of config/ loaded by the DimensionLoader through DimensionPipelineDriver's two passes. */
class DimensionPipelineDriverTest {
  /**
   * Production repositories named in the log lines; the loader reads items from them.
   */
  static final String PROFILES = "/atg/reporting/production/ProfileRepository";
  static final String CATALOG = "/atg/reporting/production/ProductCatalog";
  static Loader sLoader;

  @TempDir
  static File sDir;

  @BeforeAll
  static void start() {
    startNucleus("config");
    sLoader = (Loader) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/DimensionLoader");
  }

  @AfterAll
  static void stop() { stopNucleus(); }

  /** Queues a change log of pLines ("date|repository|type|id|change") and waits until its load has pStatus. */
  static RepositoryItem load(String pName, String pStatus, String... pLines) throws Exception {
    File file = new File(sDir, pName);
    // '|' is only a readable separator in the tests and becomes a tab here; the trailing newline
    // ends the last line.
    Files.writeString(file.toPath(), String.join("\n", pLines).replace('|', '\t') + "\n");
    queue(sLoader, file);
    // Returns the load's progress item, which the tests read for recordsProcessed and
    // statusDetail.
    return await(sLoader, file, pStatus);
  }

  /**
   * A timestamp relative to now, in the log's date format. For example, date(60) is one minute
   * ahead, which places an UPDATE after the row was last read.
   */
  static String date(long pSecondsFromNow) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + pSecondsFromNow * 1000));
  }

  static RepositoryItem row(String pType, String pKey, String pId) throws Exception {
    // At most one warehouse row may exist per production id; a null result counts as no row.
    RepositoryItem[] rows = query(pType, pKey + " = ?0", pId);
    assertTrue(rows == null || rows.length == 1);
    return rows == null ? null : rows[0];
  }

  /**
   * Follows a dotted path. For example, "category.parentCategory.name" reads category, then its
   * parentCategory, then name. A final item is given by its repository id, so "0" shows the
   * unspecified row.
   */
  static Object value(RepositoryItem pItem, String pPath) {
    Object value = pItem;
    for (String name : pPath.split("\\."))
      value = ((RepositoryItem) value).getPropertyValue(name);
    return value instanceof RepositoryItem ? ((RepositoryItem) value).getRepositoryId() : value;
  }

  /** True if another thread can take the write lock of pKey at once (the loader released it). */
  static boolean free(String pKey) throws Exception {
    ClientLockManager locks = (ClientLockManager) sNucleus.resolveName("/atg/dynamo/service/ClientLockManager");
    // Runs on a pool thread, so the attempt is made by an owner other than the test thread. A
    // timeout or any exception gives false.
    return CompletableFuture.supplyAsync(() -> {
      try {
        locks.acquireWriteLock(pKey, Thread.currentThread(), 1000);
        // Released at once, so the check itself leaves the lock free.
        locks.releaseWriteLock(pKey, Thread.currentThread(), true);
        return true;
      } catch (Exception e) {
        return false;
      }
    }).get();
  }

  @Test
  void changeLogInsertsUpdatesDeletesAndRestoresRows() throws Exception {
    // Three inserts, one of them the anonymous profile, and a delete of a product never loaded;
    // each line counts as one processed record.
    RepositoryItem done = load("inserts.log", "done",
      "2024-03-01 09:00:00|" + PROFILES + "|user|u1|INSERT",
      "2024-03-01 09:05:00|" + CATALOG + "|product|prod2|insert",
      "2024-03-01 09:10:00|" + PROFILES + "|user|anonymous|INSERT",
      "2024-03-01 09:15:00|" + CATALOG + "|product|prod9|DELETE");
    assertEquals(4, done.getPropertyValue("recordsProcessed"));

    // INSERT: properties converted, references resolved to warehouse rows, null ones to the unspecified rows
    RepositoryItem ann = row("user", "profileId", "u1");
    assertEquals("ann", ann.getPropertyValue("login"));
    assertEquals("Female", value(ann, "gender.name"));
    assertEquals("en", value(ann, "language.code"));
    assertEquals("US-MA", value(ann, "homeRegion.code"));
    assertEquals("Married", value(ann, "maritalStatus.name"));
    assertEquals(39, ann.getPropertyValue("age"));
    assertEquals("0", value(ann, "ageGroup"));
    // startDate comes from the log line's timestamp, not from the time the load ran.
    assertEquals(Timestamp.valueOf("2024-03-01 09:00:00").getTime(), ((Date) ann.getPropertyValue("startDate")).getTime());
    assertEquals(Boolean.TRUE, ann.getPropertyValue("mostRecent"));
    assertEquals(Boolean.FALSE, ann.getPropertyValue("deleted"));
    // All four references of the anonymous profile read as id "0".
    RepositoryItem anonymous = row("user", "profileId", "anonymous");
    for (String reference : new String[] {"gender", "language", "homeRegion", "maritalStatus"})
      assertEquals("0", value(anonymous, reference), reference);

    // the product's category and its parent were loaded on demand; the root's parent is the unspecified category
    RepositoryItem prod2 = row("product", "productId", "prod2");
    assertEquals("music", prod2.getPropertyValue("type"));
    assertEquals(9.99, prod2.getPropertyValue("price"));
    assertEquals("cat3", value(prod2, "category"));
    assertEquals("Media", value(prod2, "category.parentCategory.name"));
    // The root category has no parent, so the chain ends at the unspecified category.
    assertEquals("0", value(prod2, "category.parentCategory.parentCategory"));
    // Categories loaded on demand get no start date, unlike rows inserted from a log line.
    assertNull(value(prod2, "category.startDate"));

    // DELETE of an unknown row: a placeholder row ended as deleted
    RepositoryItem prod9 = row("product", "productId", "prod9");
    assertEquals(Boolean.TRUE, prod9.getPropertyValue("deleted"));
    assertEquals(Timestamp.valueOf("2024-03-01 09:15:00").getTime(), ((Date) prod9.getPropertyValue("endDate")).getTime());
    // A placeholder has no production data: its reference points to the unspecified row and its
    // plain properties stay null.
    assertEquals("0", value(prod9, "category"));
    assertNull(prod9.getPropertyValue("name"));

    // production changes; an UPDATE after the row's last read writes them, an older (stale) one does not
    MutableRepository profiles = (MutableRepository) sNucleus.resolveName(PROFILES);
    // Production is changed before the next log, so what the loader writes can be compared with
    // what it reads.
    profiles.getItemForUpdate("u1", "user").setPropertyValue("login", "annie");
    ((MutableRepository) sNucleus.resolveName(CATALOG)).getItemForUpdate("prod2", "product").setPropertyValue("price", 8.5);
    // u1's UPDATE is dated a minute ahead, after the row's last read. prod2's is dated 2020,
    // before its 2024 insert, so it counts as stale. u2 was never loaded.
    load("changes.log", "done",
      date(60) + "|" + PROFILES + "|user|u1|UPDATE",
      "2020-01-01 00:00:00|" + CATALOG + "|product|prod2|UPDATE",
      "2024-03-02 08:00:00|" + PROFILES + "|user|u2|UPDATE");
    // The UPDATE changes the existing row item in place; no second row is added.
    assertSame(ann, row("user", "profileId", "u1"));
    assertEquals("annie", ann.getPropertyValue("login"));
    assertEquals("Female", value(ann, "gender.name"));
    // Still 9.99: the stale UPDATE did not write the new production price of 8.5.
    assertEquals(9.99, prod2.getPropertyValue("price"));
    RepositoryItem bob = row("user", "profileId", "u2"); // UPDATE of an unknown row: inserted, without start date
    assertEquals("bob", bob.getPropertyValue("login"));
    assertEquals("FR-ARA", value(bob, "homeRegion.code"));
    assertNull(bob.getPropertyValue("startDate"));

    // DELETE ends the row; a later INSERT restores it
    load("delete.log", "done", date(120) + "|" + PROFILES + "|user|u1|DELETE");
    // ann is the same row item, so it shows the delete without a new lookup.
    assertEquals(Boolean.TRUE, ann.getPropertyValue("deleted"));
    assertNotNull(ann.getPropertyValue("endDate"));
    // Dated after the delete, so this INSERT is the newer change and restores the row.
    load("restore.log", "done", date(180) + "|" + PROFILES + "|user|u1|INSERT");
    assertSame(ann, row("user", "profileId", "u1"));
    assertEquals(Boolean.FALSE, ann.getPropertyValue("deleted"));
    assertNull(ann.getPropertyValue("endDate"));
    // The restore keeps the start date of the first insert instead of taking its own timestamp.
    assertEquals(Timestamp.valueOf("2024-03-01 09:00:00").getTime(), ((Date) ann.getPropertyValue("startDate")).getTime());

    // the locks of the rows written were taken in the second pass and released with the transactions
    for (String key : new String[] {"user:u1", "user:u2", "product:prod2", "product:prod9", "category:cat3", "category:cat1"})
      assertTrue(free(key), key);
  }

  @Test
  void linesBreakingTheRulesFailTheLoad() throws Exception {
    // MERGE is not an accepted change type: the load fails and no row is written.
    String detail = (String) load("merge.log", "failed", "2024-03-01 09:00:00|" + CATALOG + "|product|prod404|MERGE")
      .getPropertyValue("statusDetail");
    assertTrue(detail.contains("changeType value (MERGE) unexpected."), detail);
    assertNull(row("product", "productId", "prod404"));

    // a DELETE dated before the row's start is refused: the row stays current
    load("insert.log", "done", "2024-03-01 09:00:00|" + CATALOG + "|product|prod3|INSERT");
    // Dated a month before prod3's insert at 2024-03-01.
    detail = (String) load("early.log", "failed", "2024-02-01 09:00:00|" + CATALOG + "|product|prod3|DELETE")
      .getPropertyValue("statusDetail");
    assertTrue(detail.contains("Delete eventDate is after warehouse item startDate"), detail);
    RepositoryItem prod3 = row("product", "productId", "prod3");
    assertEquals(Boolean.FALSE, prod3.getPropertyValue("deleted"));
    assertEquals("other", prod3.getPropertyValue("type"));
    assertEquals("0", value(prod3, "category"));
    // The lock of the refused row was released even though its load failed.
    assertTrue(free("product:prod3"));
  }

  @Test
  void secondPassWaitsForTheLockOfItsRow() throws Exception {
    ClientLockManager locks = (ClientLockManager) sNucleus.resolveName("/atg/dynamo/service/ClientLockManager");
    // The test thread takes the lock the loader needs for prod1, in the "descriptor:id" key form
    // that free also uses.
    locks.acquireWriteLock("product:prod1", Thread.currentThread(), 1000);
    File file = new File(sDir, "locked.log");
    try {
      Files.writeString(file.toPath(), "2024-03-01 09:00:00\t" + CATALOG + "\tproduct\tprod1\tINSERT\n");
      queue(sLoader, file);
      // The load has started. After 1.5 s with the lock still held there is no prod1 row, so the
      // second pass is waiting, not skipping or failing.
      await(sLoader, file, "in-progress");
      Thread.sleep(1500);
      assertNull(row("product", "productId", "prod1"));
    } finally {
      locks.releaseWriteLock("product:prod1", Thread.currentThread(), true);
    }
    // Once the lock is released, the same load finishes and writes the row.
    await(sLoader, file, "done");
    assertEquals("Moby Dick", row("product", "productId", "prod1").getPropertyValue("name"));
  }
}
