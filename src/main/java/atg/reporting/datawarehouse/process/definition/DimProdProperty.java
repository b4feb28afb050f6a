package atg.reporting.datawarehouse.process.definition;

/**
 * A DimProdProperty class is used in conjunction with the
 * DimLoaderDefinitionParser.  The parser creates multiple objects from the XML
 * definition file. These objects are used to create the internal representation
 * of the definition.  This particular class represents a production property.
 */

public class DimProdProperty
{

  public static  String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimProdProperty.java#2 $$Change: 651448 $";


  // -----------------------------------
  // member variables
  // -----------------------------------

  /**
   * The property name
   */
  String mPropertyName;
  /**
   * Package-private fields let classes in this package set values directly, bypassing these
   * setters. The value stays null until something sets it.
   */
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  public String getPropertyName() { return mPropertyName; }

  /**
   * The ConversionContext name
   */
  String mConversionContextName;
  /**
   * Null unless the definition supplies a conversion context name.
   */
  public void setConversionContextName(String pConversionContextName) { mConversionContextName = pConversionContextName; }
  public String getConversionContextName() { return mConversionContextName; }

}
