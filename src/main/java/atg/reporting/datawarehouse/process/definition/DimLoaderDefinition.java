package atg.reporting.datawarehouse.process.definition;

import java.util.List;

/**
 * This class holds the schema defnitions
 * 
 * 
 */
public class DimLoaderDefinition {
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimLoaderDefinition.java#2 $$Change: 651448 $";

  /**
   * DimLoaderDefinition Local Members
   */
  List dimDWRepositories;

  /**
   * This method will return DimDWRepositories
   * 
   * @return the DimDWRepositories
   */
  public List getDimDWRepositories() {
    // Returns the stored list itself, or null if never set.
    return dimDWRepositories;
  }

  /**
   * This method will set DimDWRepositories
   * 
   * @param pDimDWRepositories is DimDWRepositories
   */
  public void setDimDWRepositories(List pDimDWRepositories) {
    // Stored by reference without copying; a raw list, so element types are not checked.
    this.dimDWRepositories = pDimDWRepositories;
  }

  
}
