package atg.reporting.datawarehouse.loader;

import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.Set;

/** What the tests share: the container stand-in, RQL queries and loads queued on a Loader (here for its lock key). */
public class TestSupport {
  public static final String WAREHOUSE = "/atg/reporting/datawarehouse/WarehouseRepository";
  /** The container stand-in of the running test class. */
  public static Nucleus sNucleus;

  /** Boots the container stand-in over the config layers pConfig (later ones win). */
  public static Nucleus startNucleus(String... pConfig) {
    return sNucleus = Nucleus.startNucleus(pConfig);
  }

  public static void stopNucleus() {
    sNucleus.shutdown();
  }

  /** The items of pView that pRql matches with pParams, null if none. */
  public static RepositoryItem[] query(RepositoryView pView, String pRql, Object... pParams) throws Exception {
    return RqlStatement.parseRqlStatement(pRql).executeQuery(pView, pParams);
  }

  /** The pDesc items of the warehouse that pRql matches with pParams, null if none. */
  public static RepositoryItem[] query(String pDesc, String pRql, Object... pParams) throws Exception {
    return query(((Repository) sNucleus.resolveName(WAREHOUSE)).getView(pDesc), pRql, pParams);
  }

  /** As query, an empty array if none. */
  public static RepositoryItem[] rows(String pDesc, String pRql, Object... pParams) throws Exception {
    RepositoryItem[] rows = query(pDesc, pRql, pParams);
    return rows == null ? new RepositoryItem[0] : rows;
  }

  /** Adds a queue entry as the admin page does, holding the queue lock the Loader takes to read the queue. */
  public static void queue(Loader pLoader, File pFile) throws Exception {
    MutableRepository r = pLoader.getLoaderRepository();
    RepositoryItem queue = pLoader.getQueue();
    String lock = pLoader.getLockKey(queue);
    pLoader.getClientLockManager().acquireWriteLock(lock, Thread.currentThread(), 10000);
    try {
      MutableRepositoryItem entry = r.createItem("queueEntry");
      entry.setPropertyValue("filename", pFile.getPath());
      entry.setPropertyValue("queue", queue);
      entry.setPropertyValue("creationDate", new Date());
      r.addItem(entry);
      ((Set) r.getItemForUpdate(queue.getRepositoryId(), "queue").getPropertyValue("entries")).add(entry);
    } finally {
      pLoader.getClientLockManager().releaseWriteLock(lock, Thread.currentThread(), true);
    }
  }

  /** Work that a test runs, which may throw. */
  public interface Action {
    void run() throws Exception;
  }

  /** What pAction prints to standard output, where the container stand-in logs. */
  public static String printed(Action pAction) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text, true));
    try {
      pAction.run();
    } finally {
      System.setOut(out);
    }
    return text.toString();
  }

  /** The load progress item of pFile once it has pStatus (waits up to 20 s). */
  public static RepositoryItem await(Loader pLoader, File pFile, String pStatus) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      RepositoryItem[] items = query(pLoader.getLoaderProgressRepositoryView(), "filename = ?0 AND status = ?1",
                                     pFile.getPath(), pStatus);
      if (items != null)
        return items[0];
    }
    throw new AssertionError(pFile + " not " + pStatus);
  }
}
