/*
 * Checks that dimension rows missing from the warehouse are copied in on demand from production
 * repositories in three ways: while a fact pipeline driver processes tab-separated lines, through
 * DimensionProcessorTools.loadDimension, and through RepositoryDataLoader.loadData, which also
 * versions rows. All three tests resolve their components from a single container started over the
 * config layer before the first test and shut down after the last. The assertions compare against
 * production data set up in config, and use assertSame to show that a second load returns the
 * existing row instead of adding one.
 */
package atg.reporting.datawarehouse.process;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.reporting.datawarehouse.loader.ReaderPipelineDriver;
import atg.repository.MutableRepository;
import atg.repository.RepositoryItem;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On-demand dimension loads of config/: fact lookups and group members missing from the warehouse, loadData. */
class DimensionProcessorToolsTest {
  /**
   * The production catalog path is both the source passed to loadDimension and the repository the
   * loadData test edits directly.
   */
  static final String CATALOG = "/atg/reporting/production/ProductCatalog";
  @BeforeAll
  static void start() { startNucleus("config"); }

  @AfterAll
  static void stop() { stopNucleus(); }

  /**
   * Gives the repository id of the item a fact property refers to; a null property ends in a
   * NullPointerException.
   */
  static String id(RepositoryItem pFact, String pProperty) {
    return ((RepositoryItem) pFact.getPropertyValue(pProperty)).getRepositoryId();
  }

  @Test
  void factLinesLoadTheirMissingDimensionRows() throws Exception {
    // Neither category exists in the warehouse beforehand, so any row found afterwards was loaded
    // by the driver.
    assertEquals(0, rows("category", "categoryId = ?0 OR categoryId = ?1", "cat2", "cat3").length);
    ReaderPipelineDriver driver =
      (ReaderPipelineDriver) sNucleus.resolveName("/atg/reporting/datawarehouse/loaders/ProductViewPipelineDriver");
    // Each '|' becomes a tab so the three joined lines are tab-separated; 3 is one processed line
    // each, counting the line with unknown ids and an empty category field.
    assertEquals(3, driver.processReader(new StringReader(String.join("\n", "2024-03-05 10:00:00|u2|prod1|cat2,cat3",
      "2024-03-05 10:01:00|nobody|prod404|", "2024-03-05 10:02:00|u2|prod1|cat3,cat2").replace('|', '\t')), 100));

    // Ordering by timestamp (10:00, 10:01, 10:02) makes facts[0..2] match the input lines in
    // order.
    RepositoryItem[] facts = rows("productViewFact", "ALL ORDER BY timestamp");
    assertEquals(3, facts.length);
    RepositoryItem user = (RepositoryItem) facts[0].getPropertyValue("user");
    assertEquals("u2", user.getPropertyValue("profileId"));
    // The log line carries only the id u2, so the login bob can only have come from the production
    // profile.
    assertEquals("bob", user.getPropertyValue("login"));
    RepositoryItem product = (RepositoryItem) facts[0].getPropertyValue("product");
    assertEquals("Moby Dick", product.getPropertyValue("name"));
    assertEquals("cat2", ((RepositoryItem) product.getPropertyValue("category")).getRepositoryId());
    // A TreeSet of ids lets the comparison ignore the order of the group's members.
    Set<String> members = new TreeSet<>();
    for (Object member : (Set) ((RepositoryItem) facts[0].getPropertyValue("categoryGroup")).getPropertyValue("members"))
      members.add(((RepositoryItem) member).getRepositoryId());
    assertEquals(Set.of("cat2", "cat3"), members); // cat3 loaded by the group loader, cat2 with the product
    assertEquals("Music", rows("category", "categoryId = ?0", "cat3")[0].getPropertyValue("name"));
    assertNotNull(facts[0].getPropertyValue("day"));

    // unknown profile and product: the unspecified rows, nothing loaded
    assertEquals("0", id(facts[1], "user"));
    assertEquals("0", id(facts[1], "product"));
    assertEquals("0", id(facts[1], "categoryGroup"));
    // Looking the natural keys up directly shows the unknown ids were not inserted as rows either.
    assertEquals(0, rows("user", "profileId = ?0", "nobody").length);
    assertEquals(0, rows("product", "productId = ?0", "prod404").length);

    // found again, not loaded twice
    assertSame(facts[0].getPropertyValue("user"), facts[2].getPropertyValue("user"));
    assertSame(product, facts[2].getPropertyValue("product"));
    // The third line lists the categories as cat3,cat2, yet it resolves to the same group item as
    // cat2,cat3.
    assertSame(facts[0].getPropertyValue("categoryGroup"), facts[2].getPropertyValue("categoryGroup"));
    // Two lines referencing prod1 still leave a single product row.
    assertEquals(1, rows("product", "productId = ?0", "prod1").length);
  }

  @Test
  void loadDimensionLoadsOnceAndRefusesUnmappedTypes() throws Exception {
    DimensionProcessorTools tools =
      (DimensionProcessorTools) sNucleus.resolveName("/atg/reporting/datawarehouse/process/DimensionProcessorTools");
    // This copies the production product prod3 into the warehouse; the test expects its startDate
    // to stay unset.
    RepositoryItem prod3 = (RepositoryItem) tools.loadDimension(CATALOG, "product", "prod3");
    assertEquals("Gift card", prod3.getPropertyValue("name"));
    assertNull(prod3.getPropertyValue("startDate"));
    // A second call returns the row from the first call instead of adding another.
    assertSame(prod3, tools.loadDimension(CATALOG, "product", "prod3"));
    // An id missing from production gives null, not an exception.
    assertNull(tools.loadDimension(CATALOG, "product", "prod404"));
    // A type with no mapping fails with ProcessorException instead of returning null.
    ProcessorException e = assertThrows(ProcessorException.class, () -> tools.loadDimension(CATALOG, "manufacturer", "m1"));
    assertTrue(e.getMessage().startsWith("Failed to find matching dimension repository item"), e.getMessage());
    // The lookup finds the current warehouse row by natural key and throws
    // DimensionLookupException for a type it does not know.
    DimensionRepositoryLookup lookup = tools.getDimensionRepositoryLookup();
    assertSame(prod3, lookup.lookupCurrentItem("product", "productId", "prod3"));
    assertThrows(DimensionLookupException.class, () -> lookup.lookupCurrentItem("brand", "brandId", "b1"));
  }

  @Test
  void loadDataCreatesTheRowAndANewVersionWhenItChanged() throws Exception {
    RepositoryDataLoader loader =
      (RepositoryDataLoader) sNucleus.resolveName("/atg/reporting/datawarehouse/process/ManufacturerDataLoader");
    Map<String, Object> param = new HashMap<>(Map.of("manufacturerId", "m1"));
    RepositoryItem first = (RepositoryItem) loader.loadData(param);
    assertEquals("Acme", first.getPropertyValue("name"));
    // The first version written is flagged mostRecent.
    assertEquals(Boolean.TRUE, first.getPropertyValue("mostRecent"));
    // While the production item is unchanged, the same row comes back.
    assertSame(first, loader.loadData(param));

    MutableRepository catalog = (MutableRepository) sNucleus.resolveName(CATALOG);
    // Changing country to CA in production makes the next loadData write a second version; the
    // first keeps US and loses mostRecent, leaving two rows for m1.
    catalog.getItemForUpdate("m1", "manufacturer").setPropertyValue("country", "CA");
    RepositoryItem second = (RepositoryItem) loader.loadData(param);
    assertNotSame(first, second);
    assertEquals("CA", second.getPropertyValue("country"));
    assertEquals(Boolean.FALSE, first.getPropertyValue("mostRecent"));
    assertEquals("US", first.getPropertyValue("country"));
    assertEquals(2, rows("manufacturer", "manufacturerId = ?0", "m1").length);

    catalog.removeItem("m1", "manufacturer"); // gone from production: the current version is marked deleted
    // After the removal, no third row is added: the second version is returned and flagged
    // deleted.
    assertSame(second, loader.loadData(param));
    assertEquals(Boolean.TRUE, second.getPropertyValue("deleted"));
    // An id that never existed in production gives null.
    assertNull(loader.loadData(new HashMap<>(Map.of("manufacturerId", "m404"))));
  }
}
