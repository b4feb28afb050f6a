package atg.reporting.datawarehouse.process;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Looks up id of items only with release property of enumerated type.
 *
 */

public class EnumeratedPropertyLookupProcessor extends BaseRepositoryItemLookupProcessor {

    /**
     * Version Id.
     */
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/EnumeratedPropertyLookupProcessor.java#2 $$Change: 651448 $";  //$NON-NLS-1$

    /**
     * "Enumerated" string constant.
     */
    public static String ENUMERATED = "enumerated"; //$NON-NLS-1$

    /**
     * local field for Production Repository.
     */
    private Repository mProductionRepository;

    /**
     * local field for Item descriptor Name.
     */
    private String mItemDescriptorName;

    /**
     * local field for Property Name.
     */
    private String mPropertyName;

    /**
     * local field for Source Object key Name.
     */
    private String mSourceObjectKeyName;

    /**
     * local field for Source Property Name.
     */
    private String mSourcePropertyName;

    /**
     * local field for Code Param Property Name.
     */
    private String mCodeParamPropertyName;

    /**
     * Gets the codeParamPropertyName property.
     *
     * @return The codeParamPropertyName property value.
     */
    public String getCodeParamPropertyName() {
        return mCodeParamPropertyName;
    }

    /**
     * Sets the codeParamPropertyName property.
     *
     * @param pCodeParamPropertyName
     *            The new value of codeParamPropertyName property.
     */
    public void setCodeParamPropertyName(String pCodeParamPropertyName) {
        mCodeParamPropertyName = pCodeParamPropertyName;
    }

    /**
     * Gets the sourcePropertyName property.
     *
     * @return The sourcePropertyName property value.
     */
    public String getSourcePropertyName() {
        return mSourcePropertyName;
    }

    /**
     * Sets the sourcePropertyName property.
     *
     * @param pSourcePropertyName
     *            The new value of sourcePropertyName property.
     */
    public void setSourcePropertyName(String pSourcePropertyName) {
        mSourcePropertyName = pSourcePropertyName;
    }

    /**
     * Gets the itemDescriptorName property.
     *
     * @return The itemDescriptorName property value.
     */
    public String getItemDescriptorName() {
        return mItemDescriptorName;
    }

    /**
     * Sets the itemDescriptorName property.
     *
     * @param pItemDescriptorName
     *            The new value of itemDescriptorName property.
     */
    public void setItemDescriptorName(String pItemDescriptorName) {
        mItemDescriptorName = pItemDescriptorName;
    }

    /**
     * Gets the propertyName property.
     *
     * @return The propertyName property value.
     */
    public String getPropertyName() {
        return mPropertyName;
    }

    /**
     * Sets the propertyName property.
     *
     * @param pPropertyName
     *            The new value of propertyName property.
     */
    public void setPropertyName(String pPropertyName) {
        mPropertyName = pPropertyName;
    }

    /**
     * Gets the productionRepository property.
     *
     * @return The productionRepository property value.
     */
    public Repository getProductionRepository() {
        return mProductionRepository;
    }

    /**
     * Sets the productionRepository property.
     *
     * @param pProductionRepository
     *            The new value of productionRepository property.
     */
    public void setProductionRepository(Repository pProductionRepository) {
        mProductionRepository = pProductionRepository;
    }

    /**
     * Gets the sourceObjectKeyName property.
     *
     * @return The sourceObjectKeyName  property value.
     */
    public String getSourceObjectKeyName() {
        return mSourceObjectKeyName;
    }

    /**
     * Sets the sourceObjectKeyName property.
     *
     * @param pSourceObjectKeyName
     *            The new value of sourceObjectKeyName property.
     */
    public void setSourceObjectKeyName(String pSourceObjectKeyName) {
        mSourceObjectKeyName = pSourceObjectKeyName;
    }

    /**
     * @beaninfo description: Validate Properties method for EnumeratedPropertyLookupProcessor
     */
    public void checkProperties() throws ServiceException {
        // Base class validation runs first, so a failure there throws before any of the properties
        // below are checked.
        super.checkProperties();
        // Every unset property is collected before failing, so one exception names all of them
        // rather than only the first.
        List unsetProperties = new ArrayList();

        if (mProductionRepository == null) {
            unsetProperties.add("productionRepository");
        }

        if (mItemDescriptorName == null) {
            unsetProperties.add("itemDescriptorName");
        }

        if (mPropertyName == null) {
            unsetProperties.add("propertyName");
        }

        if (mSourceObjectKeyName == null) {
            unsetProperties.add("sourceObjectKeyName");
        }

        if (mSourcePropertyName == null) {
            unsetProperties.add("sourcePropertyName");
        }

        if (mCodeParamPropertyName == null) {
            unsetProperties.add("codeParamPropertyName");
        }

        if (unsetProperties.size() != 0) {
            StringBuffer message = new StringBuffer("Required properties are not set: ");

            // join them into a list and provide whoever is listening a hint
            Enumeration propertiesEnum = Collections.enumeration(unsetProperties);
            // Appends the joined names to the message, e.g. "Required properties are not set:
            // itemDescriptorName, propertyName".
            StringUtils.makeList(propertiesEnum, ", ", message);

            if (isLoggingError()) {
                logError(message.toString());
            }
            // Logging happens before the throw, so the message is recorded even if the caller
            // drops the exception.
            throw new ServiceException(message.toString());
        }
    }

    /**
     * Overrides the inherited method to search the item with the appropriate parameters.
     */
    protected Object searchDimensionItem(Object pParam) throws PropertyNotFoundException, RepositoryException {
        // A null code ends the lookup with null and no search. This happens when the source value
        // is neither an Integer nor a String, or when no option code resolves.
        Object code = getCode(pParam);
        if (code == null) {
            return null;
        }
        // The code must be written onto the parameter before the inherited search runs, because
        // that search reads it from codeParamPropertyName.
        DynamicBeans.setSubPropertyValue(pParam, getCodeParamPropertyName(), code);
        return super.searchDimensionItem(pParam);
    }

    /**
     * Gets the code value for the given pParam
     * @param pParam
     *          Object parameters
     * @return
     *          code value
     * @throws PropertyNotFoundException
     * @throws RepositoryException
     */
    public Integer getCode(Object pParam) throws PropertyNotFoundException, RepositoryException {
        // Both reads are sub-property paths. sourceObjectKeyName selects an object on pParam, and
        // sourcePropertyName is read from that object.
        Object srcObject = DynamicBeans.getSubPropertyValue(pParam, getSourceObjectKeyName());
        Object enumPropVal = DynamicBeans.getSubPropertyValue(srcObject, getSourcePropertyName());
        return getEnumPropertyValue(enumPropVal,pParam);

    }

    /**
     * Gets the enum property value
     * @param  enumPropVal
     *           Property value
     * @param pParam
     *          Object parameters
     * @return
     *          property value
     * @throws PropertyNotFoundException
     * @throws RepositoryException
     */
    public Integer getEnumPropertyValue(Object enumPropVal, Object pParam) throws PropertyNotFoundException, RepositoryException {
        // An Integer is taken as an already resolved code and returned unchanged. A String is
        // resolved through the repository's enumerated descriptor. Any other value, including
        // null, yields null.
        if (enumPropVal instanceof Integer) {
            return (Integer) enumPropVal;

        }
        else if (enumPropVal instanceof String) {
            // pParam is not used when resolving a String; only the configured repository, item
            // descriptor and property name are.
            return getOptionCode(getProductionRepository(), getItemDescriptorName(), getPropertyName(),
                    (String) enumPropVal);
        }
        return null;
    }

    /**
     * This method extract the value from enumerated type release property and
     * return the integer value.
     *
     * @param  pRepository
     * @param  pItemDescriptorName
     * @param  pPropertyName
     * @param  pValue
     * @return
     */
    public Integer getOptionCode(Repository pRepository, String pItemDescriptorName, String pPropertyName,
            String pValue) {

        Integer result = null;
        // A null repository gives null instead of an exception.
        if (pRepository == null) {
            return null;
        }
        try {
            // Resolve enumerated property name
            RepositoryItemDescriptor itemDescriptor = pRepository.getItemDescriptor(pItemDescriptorName);
            RepositoryPropertyDescriptor propertyDescriptor = null;

            // An empty property name or an unknown item descriptor leaves the descriptor null, and
            // the method then returns null.
            if (!StringUtils.isEmpty(pPropertyName) && itemDescriptor != null) {
                propertyDescriptor = (RepositoryPropertyDescriptor) itemDescriptor.getPropertyDescriptor(pPropertyName);
            }

            // check if its an enumarated property
            if (propertyDescriptor != null && ENUMERATED.equalsIgnoreCase(propertyDescriptor.getTypeName())) {
                // resolve property value to the code
                EnumPropertyDescriptor enumPropertyDescriptor = (EnumPropertyDescriptor) propertyDescriptor;
                // The cast is reached only when the type name is "enumerated", compared
                // case-insensitively.
                return enumPropertyDescriptor.convertValueToCode(pValue);
            }
        }
        catch (RepositoryException re) {
            // A RepositoryException is logged and swallowed, so the caller sees null exactly as
            // for an unmatched value.
            if (isLoggingError())
                logError(re);
        }

        // result is never assigned, so every path that does not return a code above returns null
        // here.
        return result;
    }

    /**
     * Does not reload the dimension.
     */
    public Object reloadDimension(Object pParam) throws Exception {
        // Note: this always returns null; the dimension is not reloaded from this processor.
        return null;
    }

}
