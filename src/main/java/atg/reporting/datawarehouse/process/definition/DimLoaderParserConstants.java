package atg.reporting.datawarehouse.process.definition;

/**
 * Constants used during parsing of the dim loader definition XML file.
 */
public interface DimLoaderParserConstants {

  /**
   * Interface fields are implicitly public, static and final, so these constants are compile-time
   * constants shared by every class that uses them.
   */
  public static final String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimLoaderParserConstants.java#2 $$Change: 651448 $";

  /** The DTD for the dw dimension loader schema. */
  static final String DWDL_DTD = "dynamosystemresource:/atg/dtds/dataWarehouseDimensionLoader/datawarehousedimensionloader_1.0.dtd";

  // Element tag names.
  static final String TAG_DEFINITION = "data-warehouse-dimension-loader-definition";
  /**
   * Each tag name must equal an element name declared in the DTD above. Renaming a value here
   * stops definition files that follow the DTD from matching it.
   */
  static final String TAG_WAREHOUSE_REPOSITORY = "data-warehouse-repository";
  static final String TAG_WAREHOUSE_REPOSITORY_ITEM = "data-warehouse-repository-item";
  static final String TAG_PRODUCTION_REPOSITORY = "production-repository";
  static final String TAG_PRODUCTION_REPOSITORY_ITEM = "production-repository-item";
  /**
   * Property-mapping tags follow. A conversion property sits beside warehouse and production
   * properties as its own element.
   */
  static final String TAG_PROPERTY_MAPPINGS = "property-mappings";
  static final String TAG_WAREHOUSE_PROPERTY = "warehouse-property";
  static final String TAG_PRODUCTION_PROPERTY = "production-property";
  static final String TAG_CONVERSION_PROPERTY = "conversion-property";

  // Attribute names.
  
  /**
   * The repository attribute.
   */
  static final String ATTR_REPOSITORY = "repository";
  
  /**
   * The item attribute.
   */
  static final String ATTR_ITEM = "item";
  
  /**
   * The natural key attribute.
   */
  static final String ATTR_NATURAL_KEY = "natural-key";
  
  /**
   * The unspecified ID attribute.
   */
  static final String ATTR_UNSPECIFIED_ID = "unspecified-id";
  
  /**
   * The nickname attribute.
   */
  static final String ATTR_NICKNAME = "nickname";
  
  /**
   * The name attribute.
   */
  static final String ATTR_NAME = "name";
  
  /**
   * The conversion component attribute.
   */
  static final String ATTR_CONVERSION_COMPONENT = "conversion-component";
  
  /**
   * The null as unspecified item attribute.
   */
  static final String ATTR_NULL_AS_UNSPECIFIED_ITEM = "null-as-unspecified-item";
  
  /**
   * The conversion context name attribute.
   */
  static final String ATTR_CONVERSION_CONTEXT_NAME = "conversion-context-name";

  /**
   * The property type attribute.
   */
  static final String ATTR_PROPERTY_TYPE = "property-type";

  /**
   * The property value attribute.
   */
  static final String ATTR_PROPERTY_VALUE = "property-value";
}
