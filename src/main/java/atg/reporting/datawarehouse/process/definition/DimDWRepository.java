package atg.reporting.datawarehouse.process.definition;

import java.util.List;

/**
 * This class holds the repositories for a dimension loader.
 * 
 * 
 */
public class DimDWRepository {
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimDWRepository.java#2 $$Change: 651448 $";

  /**
   * DimDWRepository Local Members
   */
  String mRepository;
  /**
   * Raw list that stays null until set; its element type is not enforced here.
   */
  List mDimDWRepositoryItems;

  /**
   * This method will return DimDWRepositoryItems
   * 
   * @return the DimDWRepositoryItems
   */
  public List getDimDWRepositoryItems() {
    return mDimDWRepositoryItems;
  }

  /**
   * This method will set DimDWRepositoryItems
   * 
   * @param pDimDWRepositoryItems is DimDWRepositoryItems
   */
  public void setDimDWRepositoryItems(List pDimDWRepositoryItems) {
    // Kept by reference, so this object and the caller share any later changes to the list.
    mDimDWRepositoryItems = pDimDWRepositoryItems;
  }

  /**
   * This method will return Repository
   * 
   * @return the Repository
   */
  public String getRepository() {
    return mRepository;
  }

  /**
   * This method will set Repository
   * 
   * @param pRepository is Repository
   */
  public void setRepository(String pRepository) {
    mRepository = pRepository;
  }
}
