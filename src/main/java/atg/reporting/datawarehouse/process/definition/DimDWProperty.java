package atg.reporting.datawarehouse.process.definition;

import java.util.List;

/**
 * This class holds the dw property values for a dimension loader.
 * 
 */
public class DimDWProperty {
    /**
     * Class version string
     */
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimDWProperty.java#2 $$Change: 651448 $";

    /**
     * DimDWProperty Local Members
     */
    String mPropertyName;
    /**
     * Raw lists, so element types are not checked here. A wrong element surfaces only when a
     * caller casts it. Both lists stay null until set.
     */
    List mDimConvProperties;
    List mDimProdProperties;
    String mConversionComponent;
    /**
     * Defaults to false, so the behaviour is off unless a setter turns it on.
     */
    boolean mNullAsUnspecifiedItem = false;

    /**
     * This method will return DimProdProperties
     * 
     * @return the DimProdProperties
     */
    public List getDimProdProperties() {
        // Returns the stored list itself, so a caller can change this object's contents through
        // it.
        return mDimProdProperties;
    }

    /**
     * This method will set DimProdProperties
     * 
     * @param pDimProdProperties is DimProdProperties
     */
    public void setDimProdProperties(List pDimProdProperties) {
        // The list is kept by reference, not copied. Later changes by the caller show through the
        // getter.
        mDimProdProperties = pDimProdProperties;
    }

    /**
     * This method will return DimConvProperties
     * 
     * @return the DimConvProperties
     */
    public List getDimConvProperties() {
        return mDimConvProperties;
    }

    /**
     * This method will set DimConvProperties
     * 
     * @param pDimConvProperties is DimConvProperties
     */
    public void setDimConvProperties(List pDimConvProperties) {
        // Kept by reference as well; null is accepted and returned as null.
        mDimConvProperties = pDimConvProperties;
    }

    /**
     * This method will return PropertyName
     * 
     * @return the PropertyName
     */
    public String getPropertyName() {
        return mPropertyName;
    }

    /**
     * This method will set PropertyName
     * 
     * @param pPropertyName is PropertyName
     */
    public void setPropertyName(String pPropertyName) {
        mPropertyName = pPropertyName;
    }

    /**
     * This method will return ConversionComponent
     * 
     * @return the ConversionComponent
     */
    public String getConversionComponent() {
        return mConversionComponent;
    }

    /**
     * This method will set ConversionComponent
     * 
     * @param pConversionComponent is ConversionComponent
     */
    public void setConversionComponent(String pConversionComponent) {
        mConversionComponent = pConversionComponent;
    }

    public boolean isNullAsUnspecifiedItem() {
        return mNullAsUnspecifiedItem;
    }

    public void setNullAsUnspecifiedItem(boolean pNullAsUnspecifiedItem) {
        this.mNullAsUnspecifiedItem = pNullAsUnspecifiedItem;
    }


}
