/*
 * Checks how RegionLookupProcessor.lookupRegionItem maps an address's state and country to a
 * warehouse region item. A minimal subclass is configured by hand with the warehouse, the region
 * descriptor and the container's AddressToRegionTools, then started. Known regions are found for a
 * production home address and for codes in other case or with spaces, and unknown or missing parts
 * give the unspecified region.
 */
package atg.reporting.datawarehouse.process;

import static atg.reporting.datawarehouse.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import atg.core.util.Address;
import atg.reporting.datawarehouse.process.converter.AddressToRegionTools;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RegionLookupProcessor.lookupRegionItem with the AddressToRegionTools and region items of config/. */
class RegionLookupProcessorTest {
  /** A caller's processor: nothing in the project extends RegionLookupProcessor. */
  static class AddressRegionLookup extends RegionLookupProcessor {
    /**
     * Does nothing and returns 1; only lookupRegionItem is exercised.
     */
    public int runProcess(Object pParam, PipelineResult pResult) { return 1; }
  }

  @BeforeAll
  static void start() { startNucleus("config"); }

  @AfterAll
  static void stop() { stopNucleus(); }

  static Address address(String pState, String pCountry) {
    Address address = new Address();
    address.setState(pState);
    address.setCountry(pCountry);
    return address;
  }

  @Test
  void regionOfAnAddressOrTheUnspecifiedRegion() throws Exception {
    AddressRegionLookup lookup = new AddressRegionLookup();
    lookup.setRepository((Repository) sNucleus.resolveName(WAREHOUSE));
    lookup.setItemDescriptorName("region");
    lookup.setAddressToRegionTools((AddressToRegionTools)
      sNucleus.resolveName("/atg/reporting/datawarehouse/process/converter/AddressToRegionTools"));
    // Called by hand because the object is built with new rather than resolved from the container.
    lookup.doStartService();

    // the home address of a production profile
    RepositoryItem home = (RepositoryItem) ((Repository) sNucleus.resolveName("/atg/reporting/production/ProfileRepository"))
      .getItem("u1", "user").getPropertyValue("homeAddress");
    Address address = address((String) home.getPropertyValue("state"), (String) home.getPropertyValue("country"));
    assertEquals("Massachusetts", lookup.lookupRegionItem(address).getPropertyValue("name"));
    // " california " with "us" still finds California, so surrounding spaces and case do not
    // matter.
    assertEquals("California", lookup.lookupRegionItem(address(" california ", "us")).getPropertyValue("name"));
    assertEquals("3", lookup.lookupRegionItem(address("ara", "FR")).getRepositoryId());
    // An unknown state, a null state and an empty country all give the same unspecified item.
    for (Address unknown : new Address[] {address("ZZ", "US"), address(null, "US"), address("MA", "")})
      assertSame(lookup.getUnspecifiedRegionItem(), lookup.lookupRegionItem(unknown));
    assertEquals("0", lookup.getUnspecifiedRegionItem().getRepositoryId());
  }
}
