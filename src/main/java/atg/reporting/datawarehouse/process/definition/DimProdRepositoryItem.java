package atg.reporting.datawarehouse.process.definition;

/**
 * A DimProdRepositoryItem class is used in conjunction with the
 * DimLoaderDefinitionParser.  The parser creates multiple objects from the XML
 * definition file. These objects are used to create the internal representation
 * of the definition.  This particular class represents a Production Repository
 * Item.
 */

public class DimProdRepositoryItem
{

  public static  String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimProdRepositoryItem.java#2 $$Change: 651448 $";


  // -----------------------------------
  // member variables
  // -----------------------------------

  /**
   * The item name
   */
  String mItemName;
  /**
   * No check is made on the name. Null or empty values are stored unchanged, and the field is also
   * reachable within the package.
   */
  public void setItemName(String pItemName) { mItemName = pItemName; }
  public String getItemName() { return mItemName; }

}
