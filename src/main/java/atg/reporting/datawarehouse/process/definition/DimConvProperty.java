package atg.reporting.datawarehouse.process.definition;

/**
 * This class holds the property conversion property values for a dimension loader.
 * 
 */
public class DimConvProperty {
    /**
     * Class version string
     */
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimConvProperty.java#2 $$Change: 651448 $";

    /**
     * DimConvProperty Local Members
     */
    String mConversionContextName;
    /**
     * These fields stay null until set. They are package-private, so code in this package can
     * assign them without the setters.
     */
    String mPropertyType;
    String mPropertyValue;

    /**
     * This method will set PropertyValue
     * 
     * @param pPropertyValue is propertyValue
     */
    public void setPropertyValue(String pPropertyValue) {
        // Stored as given, with no check for null or an empty string.
        mPropertyValue = pPropertyValue;
    }

    /**
     * This method will return PropertyValue
     * 
     * @return the PropertyValue
     */
    public String getPropertyValue() {
        return mPropertyValue;
    }

    /**
     * This method will set PropertyType
     * 
     * @param pPropertyType is PropertyType
     */
    public void setPropertyType(String pPropertyType) {
        mPropertyType = pPropertyType;
    }

    /**
     * This method will return PropertyType
     * 
     * @return the PropertyType
     */
    public String getPropertyType() {
        return mPropertyType;
    }

    /**
     * This method will return ConversionContextName
     * 
     * @return the ConversionContextName
     */
    public String getConversionContextName() {
        return mConversionContextName;
    }

    /**
     * This method will set ConversionContextName
     * 
     * @param pConversionContextName is ConversionContextName
     */
    public void setConversionContextName(String pConversionContextName) {
        // No check for null or blank; an unset name stays null.
        mConversionContextName = pConversionContextName;
    }
}
