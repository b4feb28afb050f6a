package atg.reporting.datawarehouse.process.definition;

import java.util.List;

/**
 * A DimProdRepository class is used in conjunction with the
 * DimLoaderDefinitionParser.  The parser creates multiple objects from the XML
 * definition file. These objects are used to create the internal representation
 * of the definition.  This particular class represents a production repository.
 */

public class DimProdRepository
{

  public static  String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimProdRepository.java#2 $$Change: 651448 $";


  // -----------------------------------
  // member variables
  // -----------------------------------

  /**
   * List of Production Dim Prod Repository Items
   */
  List mDimProdRepositoryItems;
  /**
   * Returns the stored list itself, not a copy, so changes by callers show up here.
   */
  public List getDimProdRepositoryItems() { return mDimProdRepositoryItems; }
  /**
   * Stores the given list as is, null included. The raw List does not check that elements are
   * repository items.
   */
  public void setDimProdRepositoryItems(List pDimProdRepositoryItems) {
    mDimProdRepositoryItems = pDimProdRepositoryItems;
  }

  /**
   * The repository
   */
  String mRepository;
  /**
   * No default is applied; the value is null until set.
   */
  public void setRepository(String pRepository) { mRepository = pRepository; }

  public String getRepository() { return mRepository; }

 /**
   * The Nickname
   */
  String mNickname;
  public String getNickname() { return mNickname; }
  public void setNickname(String pNickname) { mNickname = pNickname; }

}
