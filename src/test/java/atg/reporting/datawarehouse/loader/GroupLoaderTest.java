/*
 * Calls config's two group lookup processors directly on a map that holds a members array or list,
 * then reads back the group item the processor put into that map. A group is identified by its set
 * of members. The tests check its name, length, member items and hashValue, and that order and
 * repeats do not matter. They also check that null, empty or unknown members give the unspecified
 * group "0", and that eight concurrent lookups of one new set create a single group.
 */
package atg.reporting.datawarehouse.loader;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The group lookups of config/: segment groups by HashValueGroupLoader, language groups by MembersGroupLoader. */
class GroupLoaderTest {
  @BeforeAll
  static void start() { startNucleus("config"); }

  @AfterAll
  static void stop() { stopNucleus(); }

  /** The group the lookup processor pName puts into the line of members pMembers. */
  static RepositoryItem group(String pName, String pMembersKey, Object pMembers) throws Exception {
    // The map holds only the members under pMembersKey, so the first RepositoryItem value after
    // runProcess is the group the processor added.
    Map<String, Object> line = new HashMap<>();
    line.put(pMembersKey, pMembers);
    ((PipelineProcessor) sNucleus.resolveName("/atg/reporting/datawarehouse/process/lookup/" + pName)).runProcess(line, null);
    return (RepositoryItem) line.values().stream().filter(v -> v instanceof RepositoryItem).findFirst().get();
  }

  static RepositoryItem item(String pDesc, String pId) throws Exception {
    return ((Repository) sNucleus.resolveName(WAREHOUSE)).getItem(pId, pDesc);
  }

  @Test
  void groupOfMembersIsFoundOrCreatedOnceByBothLoaders() throws Exception {
    // Each case gives the processor, members key, group descriptor, member descriptor, the two
    // member ids and the expected group name.
    String[][] cases = {{"SegmentGroupLookup", "segments", "segmentGroup", "segment", "1", "2", "newcomers-shoppers"},
                        {"LanguageGroupLookup", "languages", "languageGroup", "language", "1", "2", "en-fr"}};
    String[][] members = {{"shoppers", "newcomers"}, {"en", "fr"}};
    for (int c = 0; c < 2; c++) {
      String[] k = cases[c];
      RepositoryItem group = group(k[0], k[1], members[c]);
      assertEquals(k[6], group.getPropertyValue("name"));
      assertEquals(2, group.getPropertyValue("length"));
      assertEquals(Set.of(item(k[3], k[4]), item(k[3], k[5])), group.getPropertyValue("members"));
      // hashValue is the XOR of the member ids' String hash codes, stored as text. For ids "1" and
      // "2" this is 49 ^ 50 = 3.
      assertEquals(String.valueOf(k[4].hashCode() ^ k[5].hashCode()), group.getPropertyValue("hashValue"));
      // the same members in another order, repeated, find that group
      assertSame(group, group(k[0], k[1], List.of(members[c][1], members[c][0], members[c][1])));
      // a subset is another group
      assertEquals(1, group(k[0], k[1], members[c][1]).getPropertyValue("length"));
      // One row with this name after three lookups: the reordered list found the first group
      // instead of creating another.
      assertEquals(1, query(k[2], "name = ?0", k[6]).length);
    }
  }

  @Test
  void emptyOrUnknownMembersGiveTheUnspecifiedGroup() throws Exception {
    // null, an empty array, and a set with one unknown name are each tried on both processors.
    Object[] lines = {null, new String[0], new String[] {"shoppers", "nobody"}};
    for (Object members : lines) {
      assertEquals("0", group("SegmentGroupLookup", "segments", members).getRepositoryId());
      assertEquals("0", group("LanguageGroupLookup", "languages", members).getRepositoryId());
    }
    assertEquals("0", group("LanguageGroupLookup", "languages", new String[] {"en", "xx"}).getRepositoryId());
    // No group was created whose name contains an unknown member's name.
    assertNull(query("languageGroup", "name CONTAINS \"nobody\" OR name CONTAINS \"xx\""));
  }

  @Test
  void concurrentLookupsOfANewGroupCreateItOnce() throws Exception {
    // Four threads share eight lookups of the same new three-language set, so several of them race
    // to create it.
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      List<Callable<RepositoryItem>> calls = new ArrayList<>();
      for (int i = 0; i < 8; i++)
        calls.add(() -> group("LanguageGroupLookup", "languages", new String[] {"de", "en", "fr"}));
      Set<RepositoryItem> groups = new java.util.HashSet<>();
      for (Future<RepositoryItem> f : pool.invokeAll(calls))
        groups.add(f.get());
      // All eight calls return one item. The other tests of this class make groups of one or two
      // members only, so this query counts only the new set.
      assertEquals(1, groups.size());
      assertEquals(1, query("languageGroup", "length = 3").length);
    } finally {
      pool.shutdown();
    }
  }
}
