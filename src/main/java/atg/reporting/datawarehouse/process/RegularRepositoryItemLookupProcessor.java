package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lookup processor that creates dimension items from the pipeline parameter,
 * related dimension processors and fixed values.
 */
public class RegularRepositoryItemLookupProcessor extends BaseRepositoryItemLookupProcessor {

    // Class version
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RegularRepositoryItemLookupProcessor.java#2 $$Change: 651448 $";

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Class variables

    // Names of required dimension item properties without default values
    private List mRequiredParameters;

    /**
     * Parallel arrays: field i is filled by processor i. checkProperties enforces equal lengths.
     */
    private String[] mRelatedDimensionFields;
    private LookupProcessor[] mRelatedDimensionProcessors;
    
    
    // mDimensionItemCopyFields : Map< Dimension item property name, Source object property name>
    private Map mDimensionItemCopyFields; 
    
    // mDimensionItemFixedValues : Map< Dimension item property name, value as String >
    private Map mDimensionItemFixedValues; 
    
    //----------------------------------------------------------------------
    //----------------------------------------------------------------------        
    
    /**
     * @return the array with dimension fields names represented by processors.
     */
    public String[] getRelatedDimensionFields() {
        return mRelatedDimensionFields;
    }
    public void setRelatedDimensionFields(String[] pRelatedDimensionFields) {
        mRelatedDimensionFields = pRelatedDimensionFields;
    }
    
    /**
     * @return array with processors. Each processor represents the field 
     * with same number from {@link #getRelatedDimensionFields()} array.
     */
    public LookupProcessor[] getRelatedDimensionProcessors() {
        return mRelatedDimensionProcessors;
    }
    public void setRelatedDimensionProcessors(
            LookupProcessor[] pRelatedDimensionProcessors) {
        mRelatedDimensionProcessors = pRelatedDimensionProcessors;
    }
    
    
    /**
     * @return the map of fields, those values should be copied
     * from pipeline parameter bean to dimension item.
     * <br> mDimensionItemCopyFields : &lt String, String &gt
     */
    public Map getDimensionItemCopyFields() {
        return mDimensionItemCopyFields;
    }
    
    /**
     * @param pDimensionItemCopyFields the map of fields, those values should be copied
     * from pipeline parameter bean to dimension item.
     * <br> mDimensionItemCopyFields : &lt String, String &gt
     */
    public void setDimensionItemCopyFields(Map pDimensionItemCopyFields) {
        this.mDimensionItemCopyFields = pDimensionItemCopyFields;
    }

    
    /**
     * @return the map of fields and their default values
     * 
     */
    public Map getDimensionItemFixedValues() {
        return mDimensionItemFixedValues;
    }
    
    /** NB: Be careful! Don't set here fields which values depends from pipeline parameter bean!
     * @param pDimensionItemFixedValues the map contains field name as a key
     * and field default value as a value.
     * <br> &lt String, String &gt
     */
    public void setDimensionItemFixedValues(Map pDimensionItemFixedValues) {
        this.mDimensionItemFixedValues = pDimensionItemFixedValues;
    }
    

    /**
     * @see atg.nucleus.GenericService#doStartService()
     */
    public void doStartService() throws ServiceException {
        super.doStartService();
        // mRequiredParameters is built only here. The fill methods dereference it without a null
        // check, so reloadDimension must not run before the service has started.
        collectRequiredFields();
    }
    
    /**
     * Creates a new dimension item filled from the pipeline parameter, the nested
     * processors and the fixed values, and adds it to the dimension repository.
     * @return the created item, or null if a required value is missing or an error occurs.
     */
    public Object reloadDimension(Object pParam) throws Exception {
        Object lResultValue = null;
        try {
            MutableRepositoryItem lDimensionItem 
                = getDimensionRepository().createItem(getDimensionItemDescriptorName());
            // Required fields are filled first. If any has no value, the new item is dropped
            // without being added and null is returned.
            if (checkAllRequiredFields(pParam, lDimensionItem) == false) {
                return lResultValue;
            }
            
            // The order is related dimensions, then copy fields, then fixed values. Each step
            // skips required names, so values set by checkAllRequiredFields are never overwritten.
            // A non-required name present in both maps ends with its fixed value.
            updateRegularRelatedDimensions(pParam, lDimensionItem);
            
            updateRegularCopyProperies(pParam, lDimensionItem);

            updateRegularFixedValues(lDimensionItem);
            
            getDimensionRepository().addItem(lDimensionItem);
            
            lResultValue = lDimensionItem;
        } catch (Exception e) {
            // Any failure, including one from addItem, is logged and swallowed. The caller gets
            // null, the same result as a missing required value.
            lResultValue = null;
            if ( isLoggingError() ) {
                logError(e);
            }
        }
        return lResultValue;
    }

    /**
     * Checks that the counts of related dimension fields and processors are equal.
     */
    public void checkProperties() throws ServiceException {
        super.checkProperties();
        
        // The check applies only when at least one array is set, and a null array counts as length
        // 0. For example, two fields with no processors fails with "(2 != 0)".
        if ( ( (mRelatedDimensionFields != null) || (mRelatedDimensionProcessors != null) ) == true ) {
            int lFldCount = mRelatedDimensionFields != null ? mRelatedDimensionFields.length : 0;
            int lProcCount = mRelatedDimensionProcessors != null ? mRelatedDimensionProcessors.length : 0;
            if (lFldCount != lProcCount) {
                StringBuffer lMessage = new StringBuffer("Count of \"relatedDimensionFields\" and ");
                lMessage.append("\"relatedDimensionProcessors\" fields should be equal. ")
                .append("(").append(lFldCount)
                .append(" != ").append(lProcCount).append(").");
                
                if (isLoggingError()) {
                    logError(lMessage.toString());
                }
                
                throw new ServiceException(lMessage.toString());
            }
        }
    } /* checkProperties */
    
    
    /**
     * Sets the values of all required fields on the item.
     * @param pParam
     * @param pItem
     * @return returns false if a value of some required field is missing.
     * @throws Exception
     */
    private boolean checkAllRequiredFields(Object pParam, Object pItem) 
    throws Exception {
    	// With no required properties nothing is set here, and the remaining steps fill the item.
    	if (mRequiredParameters.isEmpty()) {
    		return true;
    	}
    	
        List lMissedParameters = new ArrayList();
        
    	DynamicBeanInfo lBeanInfo = DynamicBeans.getBeanInfo(pParam);
        List lRelatedDimensionFieldsList = 
            mRelatedDimensionFields != null ? Arrays.asList(mRelatedDimensionFields) : new ArrayList();
        
        for (Iterator i = mRequiredParameters.iterator(); i.hasNext();) {
            String lParam = i.next().toString();
            Object lValue = null;
            boolean lConvertFromString = false;
            
            // The precedence for a required name is fixed value, then copy field, then related
            // processor.
            if ((mDimensionItemFixedValues != null) && mDimensionItemFixedValues.containsKey(lParam)) {
                // This case is used for handling default values
                lValue = mDimensionItemFixedValues.get(lParam);
                // Fixed values are held as strings and converted to the property's type when they
                // are set.
                lConvertFromString = true;
            } else if ((mDimensionItemCopyFields != null) && mDimensionItemCopyFields.containsKey(lParam)) {
                String lProperty = mDimensionItemCopyFields.get(lParam).toString();
                // The source property is tested with hasProperty before reading. If it is absent,
                // the value stays null and the field counts as missing instead of throwing.
                if (lBeanInfo.hasProperty(lProperty)) {
                    lValue = DynamicBeans.getSubPropertyValue(pParam, lProperty);
                }
            } else if (lRelatedDimensionFieldsList.contains(lParam) == true) {
                // indexOf returns the first match, so a field name listed twice always uses the
                // first processor.
                int lIdx = lRelatedDimensionFieldsList.indexOf(lParam);
                LookupProcessor lProc = mRelatedDimensionProcessors[lIdx];
                lValue = lProc.lookupItem(pParam);
                if (lValue == null) {
                	// A processor's unspecified item stands in for a failed lookup. Only null from
                	// both marks the field missing.
                	lValue = lProc.getUnspecifiedItem();
                }
            } else {
                // A required name with no configured source is neither set nor reported as
                // missing.
                continue;
            }
            
            
            if (lValue != null) {
                if (lConvertFromString == true) {
                    DynamicBeans.setSubPropertyValueFromString(pItem, lParam, (String) lValue);
                } else {
                    DynamicBeans.setSubPropertyValue(pItem, lParam, lValue);
                }
            } else {
                lMissedParameters.add(lParam);
            }
        }

        if (lMissedParameters.isEmpty()) {
        	return true;
        }
        
        // Missing names are only reported at debug level; otherwise the skipped item leaves no
        // trace.
        if (isLoggingDebug() == true) {
        	Enumeration lParamEnum = Collections.enumeration(lMissedParameters);
        	StringBuffer lMsg = new StringBuffer("Following required properties of \"");
        	lMsg.append(getDimensionItemDescriptorName()).append("\" object are empty : ");
        	StringUtils.makeList(lParamEnum, ", ", lMsg);
        	logDebug(lMsg.toString());
        }
        
        return false;
    } /* checkAllRequiredFields */

    
    /**
     * 
     * Call lookupItems for the not required nested processors and put results into DynamicBean.
     * @param pParam
     * @param pItem
     * @throws Exception
     */
    private void updateRegularRelatedDimensions(Object pParam, Object pItem) throws Exception {
        
        if ((mRelatedDimensionFields == null) || (mRelatedDimensionFields.length == 0)
                || (mRelatedDimensionProcessors == null) || (mRelatedDimensionProcessors.length == 0)) {
            return;
        }

        // Both bounds are tested so that a length mismatch cannot index past either array.
        for (int i = 0; (i < mRelatedDimensionFields.length) && (i < mRelatedDimensionProcessors.length); i++) {
            
            if (mRequiredParameters.contains(mRelatedDimensionFields[i])) {
                // these fields are processed in checkAllRequiredFields method
                continue;
            }

            LookupProcessor lProc = mRelatedDimensionProcessors[i];
            
            Object lValue = lProc.lookupItem(pParam);
            if (lValue == null) {
            	lValue = lProc.getUnspecifiedItem();
            }
            // A null result leaves the item property unset.
            if (lValue != null) {
                DynamicBeans.setSubPropertyValue(pItem, mRelatedDimensionFields[i], lValue);
            }
        }
    } /* updateRegularRelatedDimensions */


    private void updateRegularCopyProperies(Object pParam, Object pItem) throws PropertyNotFoundException {
        if ((mDimensionItemCopyFields == null) || (mDimensionItemCopyFields.size() == 0)) {
            return;
        }
        
        for (Iterator i = mDimensionItemCopyFields.entrySet().iterator(); i.hasNext();) {
            Map.Entry lEntry = (Map.Entry) i.next();
            String lKey = (String) lEntry.getKey();
            String lProperty = (String) lEntry.getValue();

            if (mRequiredParameters.contains(lKey)) {
                // these fields are processed in checkAllRequiredFields method
                continue;
            }
            
            // Unlike the required path, there is no hasProperty check here. A failed read throws,
            // reloadDimension catches it, and the item is not added. A null value is written as
            // is.
            Object lValue = DynamicBeans.getSubPropertyValue(pParam, lProperty);
            DynamicBeans.setSubPropertyValue(pItem, lKey, lValue);
        }
    } /* updateRegularCopyProperies */

    
    private void updateRegularFixedValues(Object pItem) throws PropertyNotFoundException {
        if ((mDimensionItemFixedValues == null) || (mDimensionItemFixedValues.size() == 0)) {
            return;
        }
        for (Iterator i = mDimensionItemFixedValues.entrySet().iterator(); i.hasNext();) {
            Map.Entry lEntry = (Map.Entry) i.next();
            String lKey = (String) lEntry.getKey();
            String lKeyValue = (String) lEntry.getValue();
            
            if (mRequiredParameters.contains(lKey)) {
                // these fields are processed in checkAllRequiredFields method
                continue;
            }
            
            DynamicBeans.setSubPropertyValueFromString(pItem, lKey, lKeyValue);
        }
    } /* updateRegularFixedValues */

    
    /**
     * Collects all required fields without default values of the dimension item descriptor.
     *
     */
    private void collectRequiredFields() throws ServiceException {
        try {
            RepositoryItemDescriptor lDescr = 
                getDimensionRepository().getItemDescriptor(getDimensionItemDescriptorName());
            
            mRequiredParameters = new ArrayList();
            DynamicPropertyDescriptor[] lDescriptors = lDescr.getPropertyDescriptors();
            for (int i = 0; i < lDescriptors.length; i++) {
                DynamicPropertyDescriptor lDescriptor = lDescriptors[i];
                if (!lDescriptor.isRequired()) {
                    continue;
                }

                // skip this field if it has default value
                if (lDescriptor instanceof RepositoryPropertyDescriptor) {
                    RepositoryPropertyDescriptor lRepDescr = (RepositoryPropertyDescriptor) lDescriptor;
                    // A property with a default value gets that value from the repository, so it
                    // does not need a source and is not treated as required.
                    if (lRepDescr.getDefaultValue() != null) {
                        continue;
                    }
                }
                
                mRequiredParameters.add(lDescriptor.getName());
            }
        } catch (Exception e) {
            // Any failure, such as an unknown item descriptor name, prevents the service from
            // starting.
            throw new ServiceException(e);
        }
    }
} /* class */
