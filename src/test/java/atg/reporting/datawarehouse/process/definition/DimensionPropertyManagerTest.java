/*
 * Tests the dimension loader definition against one Nucleus booted from config for the whole
 * class. The configured manager is queried for warehouse items, their properties and a converter.
 * The manager helper writes the given items into a full definition file, builds a manager whose
 * logError keeps each message, and starts it. Starting the manager is what parses and checks the
 * file, so a bad definition shows up either as a thrown ServiceException or as messages in the
 * list. Other tests run DimLoaderParser.main, the parser's own check of a blank repository, and
 * the error handler fed transformer exceptions.
 */
package atg.reporting.datawarehouse.process.definition;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.nucleus.ServiceException;
import atg.xml.XMLFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dimension loader definition of config/: parsed and checked at start, printed by DimLoaderParser.main. */
class DimensionPropertyManagerTest {
  /**
   * Nucleus path prefix of the definition components; it also locates dimensionLoader.xml under
   * the config layer, both through resolveConfigFile and as a file path for main.
   */
  static final String DEF = "/atg/reporting/datawarehouse/process/definition/";
  /**
   * Every generated definition carries this DOCTYPE so the parse validates against the DTD; the
   * missing name test depends on that validation.
   */
  static final String DOCTYPE = "<!DOCTYPE data-warehouse-dimension-loader-definition SYSTEM "
    + "\"dynamosystemresource:/atg/dtds/dataWarehouseDimensionLoader/datawarehousedimensionloader_1.0.dtd\">";

  /**
   * Static because the definition files are written from static helpers and shared by all tests of
   * the class.
   */
  @TempDir
  static File sDir;

  @BeforeAll
  static void start() { startNucleus("config"); }

  @AfterAll
  static void stop() { stopNucleus(); }

  /** A manager of the definition pText (items of the warehouse repository) that keeps the errors it logs. */
  static DimensionPropertyManager manager(String pText, List<String> pErrors) throws Exception {
    // The hash of the error list plus nanoTime gives each call its own file; the name starts with
    // def, which the parse failure message is checked for.
    File file = new File(sDir, "def" + pErrors.hashCode() + System.nanoTime() + ".xml");
    Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>" + DOCTYPE
      + "<data-warehouse-dimension-loader-definition><data-warehouse-repository repository=\"" + WAREHOUSE + "\">"
      + pText + "</data-warehouse-repository></data-warehouse-dimension-loader-definition>");
    // The anonymous subclass captures pErrors, so each logged definition error lands in the
    // caller's list instead of only in the log.
    DimensionPropertyManager manager = new DimensionPropertyManager() {
      public void logError(String pMessage) { pErrors.add(pMessage); }
    };
    manager.setNucleus(sNucleus);
    // The file name given here is the one the ServiceException message ends with when the parse
    // fails.
    manager.setDefinitionFile(new XMLFile(file.getName(), file));
    // Reuses the running parser component rather than building a new one, so parsing behaves as it
    // does for the configured manager.
    manager.setDimLoaderParser((DimLoaderParser) sNucleus.resolveName(DEF + "DimLoaderParser"));
    // Parses and checks the definition: a parse failure throws, while an unknown item or property
    // is only logged and startService still returns.
    manager.startService();
    return manager;
  }

  @Test
  void definitionIsParsedAndCheckedAtStart() throws Exception {
    DimensionPropertyManager manager = (DimensionPropertyManager) sNucleus.resolveName(DEF + "DimensionPropertyManager");
    assertTrue(manager.isRunning());
    // Lookup by warehouse repository, production repository path and item descriptor name.
    DimDWRepositoryItem user = manager.queryDWRepositoryItem(WAREHOUSE, "/atg/reporting/production/ProfileRepository", "user");
    assertEquals("profileId", user.getNaturalKey());
    assertEquals("0", user.getUnspecifiedId());
    // Index 3 is the fourth mapped property of user in the configured definition; reordering that
    // file changes which property is found here.
    DimDWProperty region = (DimDWProperty) user.getDimDWProperties().get(3);
    assertEquals("homeRegion", region.getPropertyName());
    assertEquals("/atg/reporting/datawarehouse/process/converter/AddressToRegion", region.getConversionComponent());
    assertTrue(region.isNullAsUnspecifiedItem());
    assertEquals("country", ((DimProdProperty) region.getDimProdProperties().get(1)).getConversionContextName());
    // The two-argument lookup by item name and the three-argument lookup must return the very same
    // object, not an equal copy.
    assertSame(manager.queryDWRepositoryItem(WAREHOUSE, "product"),
               manager.queryDWRepositoryItem(WAREHOUSE, "/atg/reporting/production/ProductCatalog", "product"));
    // An item the production repository has no mapping for gives null rather than an exception.
    assertNull(manager.queryDWRepositoryItem(WAREHOUSE, "/atg/reporting/production/ProductCatalog", "nothing"));
    assertNotNull(manager.queryDimensionConverter(region.getConversionComponent()));

    // the same definition checked again finds nothing wrong
    List<String> errors = new ArrayList<>();
    // (?s) lets .* run across lines, so the regex removes everything up to and including the
    // opening warehouse repository tag and everything from its closing tag on; only the items
    // remain, and manager wraps them again.
    manager(new String(Files.readAllBytes(sNucleus.resolveConfigFile(DEF + "dimensionLoader.xml").toPath()))
      .replaceAll("(?s).*<data-warehouse-repository [^>]*>|</data-warehouse-repository>.*", ""), errors);
    assertEquals(List.of(), errors);
  }

  @Test
  void mainPrintsWhatItParsed() throws Exception {
    String printed = printed(() -> DimLoaderParser.main(new String[] {"config" + DEF + "dimensionLoader.xml"}));
    assertTrue(printed.contains("data-warehouse-repository repository=" + WAREHOUSE), printed);
    assertTrue(printed.contains("data-warehouse-repository-item item=category natural-key=categoryId"), printed);
    assertTrue(printed.contains("production-repository repository=/atg/reporting/production/ProductCatalog"), printed);
    assertTrue(printed.contains("production-property item=profile.user.locale conversion-context-name=locale"), printed);
    // An item with no natural key is printed as natural-key=null.
    assertTrue(printed.contains("data-warehouse-repository-item item=gender natural-key=null"), printed);
    assertFalse(printed.contains("error parsing"), printed);
  }

  @Test
  void brokenDefinitionsAreReportedWithTheirMessage() throws Exception {
    // breaks the DTD: a warehouse property without its name; the parse fails with the parser's message
    ServiceException e = assertThrows(ServiceException.class, () -> manager(
      "<data-warehouse-repository-item item=\"user\"><property-mappings><warehouse-property/></property-mappings>"
      + "</data-warehouse-repository-item>", new ArrayList<>()));
    // The message is a fixed text followed by the file name, which begins with def.
    assertTrue(e.getMessage().startsWith("Cannot parse the dimension loader definition def"), e.getMessage());
    // The cause keeps the XML parser's own message, which quotes the missing attribute "name".
    assertTrue(e.getCause().getMessage().contains("\"name\""), e.getCause().getMessage());

    // valid XML naming an item descriptor and a property the warehouse does not have: each logged
    List<String> errors = new ArrayList<>();
    // visit is not an item descriptor of the warehouse, and product has no colour property;
    // neither stops the start, each gives one logged error.
    manager("<data-warehouse-repository-item item=\"visit\"/><data-warehouse-repository-item item=\"product\">"
      + "<property-mappings><warehouse-property name=\"colour\"><production-property name=\"catalog.product.colour\"/>"
      + "</warehouse-property></property-mappings></data-warehouse-repository-item>", errors);
    // Exactly two messages: one per bad element and nothing else logged.
    assertEquals(2, errors.size(), errors.toString());
    assertTrue(errors.contains("DimensionProperties definition error: visit item descriptor is not valid at "
                               + WAREHOUSE + " repository"), errors.toString());
    assertTrue(errors.contains("DimensionProperties definition error: colour property is not valid for product "
                               + "item descriptor at " + WAREHOUSE + " repository"), errors.toString());

    // what the DTD lets pass but the parser refuses: a blank repository path
    DimLoaderParser parser = (DimLoaderParser) sNucleus.resolveName(DEF + "DimLoaderParser");
    // The DTD accepts a repository attribute of one space, yet the parser treats a whitespace-only
    // value as empty and throws.
    DimLoaderException d = assertThrows(DimLoaderException.class, () -> parser.parse(new java.io.ByteArrayInputStream(
      ("<?xml version=\"1.0\"?>" + DOCTYPE + "<data-warehouse-dimension-loader-definition>"
       + "<data-warehouse-repository repository=\" \"><data-warehouse-repository-item item=\"user\"/>"
       + "</data-warehouse-repository></data-warehouse-dimension-loader-definition>").getBytes()), "blank"));
    assertEquals("The repository attribute of a data-warehouse-repository element of the dimension loader definition "
                 + "is missing or empty.", d.getMessage());

    // transformer problems without a locator are recorded with line and column -1
    DimLoaderParserErrorHandler handler = new DimLoaderParserErrorHandler("t.xml");
    // A TransformerException built without a locator has no position, so -1 is recorded for line
    // and column.
    handler.warning(new TransformerException("odd"));
    handler.error(new TransformerException("wrong"));
    handler.fatalError(new TransformerException("broken"));
    assertTrue(handler.getHasErrors());
    // Only the error call counts as the first error: the earlier warning is not recorded as an
    // error, and the later fatal error does not replace it.
    assertEquals("Error in dimension loader definition t.xml at line -1, column -1: wrong", handler.getFirstErrorString());
  }
}
