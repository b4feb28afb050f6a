package atg.reporting.datawarehouse.process.definition;

import java.util.List;

/**
 * This class holds the repository items for a dimension loader.
 * 
 */
public class DimDWRepositoryItem {
    /**
     * Class version string
     */
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimDWRepositoryItem.java#2 $$Change: 651448 $";

    /**
     * DimDWRepositoryItem Local Members
     */
    String mItemName;
    /**
     * String fields stay null until set; no value is checked for null, empty or duplicate.
     */
    String mNaturalKey;
    List mDimDWProperties;
    /**
     * Raw lists, null until set. Element types are not checked, so a wrong element shows only when
     * a caller casts it.
     */
    List mDimProdRepositories;
    String mUnspecifiedId;

    /**
     * This method will return DimProdRepositories
     * 
     * @return the DimProdRepositories
     */
    public List getDimProdRepositories() {
        return mDimProdRepositories;
    }

    /**
     * This method will set DimProdRepositories
     * 
     * @param pDimProdRepositories is DimProdRepositories
     */
    public void setDimProdRepositories(List pDimProdRepositories) {
        // The list is stored by reference, not copied, so outside changes show through the getter.
        mDimProdRepositories = pDimProdRepositories;
    }

    /**
     * This method will return DimDWProperties
     * 
     * @return the DimDWProperties
     */
    public List getDimDWProperties() {
        return mDimDWProperties;
    }

    /**
     * This method will set DimDWProperties
     * 
     * @param pDimDWProperties is DimDWProperties
     */
    public void setDimDWProperties(List pDimDWProperties) {
        // Also stored by reference; null is accepted and returned unchanged.
        mDimDWProperties = pDimDWProperties;
    }

    /**
     * This method will return ItemName
     * 
     * @return the ItemName
     */
    public String getItemName() {
        return mItemName;
    }

    /**
     * This method will set ItemName
     * 
     * @param pItemName is ItemName
     */
    public void setItemName(String pItemName) {
        mItemName = pItemName;
    }

    /**
     * This method will return NaturalKey
     * 
     * @return the NaturalKey
     */
    public String getNaturalKey() {
        return mNaturalKey;
    }

    /**
     * This method will set NaturalKey
     * 
     * @param pNaturalKey is NaturalKey
     */
    public void setNaturalKey(String pNaturalKey) {
        mNaturalKey = pNaturalKey;
    }

    /**
     * This method will return UnspecifiedId
     * 
     * @return the UnspecifiedId
     */
    public String getUnspecifiedId() {
      return mUnspecifiedId;
    }

    /**
     * This method will set UnspecifiedId
     * 
     * @param pUnspecifiedId is UnspecifiedId
     */
    public void setUnspecifiedId(String pUnspecifiedId) {
      // Accepted as given, including null.
      mUnspecifiedId = pUnspecifiedId;
    }
}
