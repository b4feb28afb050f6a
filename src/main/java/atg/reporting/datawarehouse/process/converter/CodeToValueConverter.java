package atg.reporting.datawarehouse.process.converter;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicBeans;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.process.DimensionConverter;
import atg.reporting.datawarehouse.process.ProcessorException;

/**
 * This converter tries to interpret a enum value code into a enum value.
 */
public class CodeToValueConverter extends GenericService implements
		DimensionConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/CodeToValueConverter.java#2 $$Change: 651448 $";

	/**
	 * The enum value property descriptor.
	 */
	protected EnumPropertyDescriptor mDesc;

	/**
	 * The conversion context's name for the enum value's code.
	 */
	protected String mConversionContextName;

	/**
	 * @return The code's conversion context's name.
	 */
	public String getConversionContextName() {
		return mConversionContextName;
	}

	/**
	 * @param pConversionContextName
	 *          The code's conversion context's name.
	 *          <P>
	 */
	public void setConversionContextName(String pConversionContextName) {
		mConversionContextName = pConversionContextName;
	}

	/**
	 * The property name that represents the context value.
	 */
	protected String mPropertyName;

	/**
	 * @return The property name that represents the context value.
	 */
	public String getPropertyName() {
		return mPropertyName;
	}

	/**
	 * @param pPropertyName
	 *          The property name that represents the context value.
	 */
	public void setPropertyName(String pPropertyName) {
		mPropertyName = pPropertyName;
	}

	/**
	 * The enum value's repository.
	 */
	protected GSARepository mRepository;

	/**
	 * @return The repository.
	 */
	public GSARepository getRepository() {
		return mRepository;
	}

	/**
	 * @param pRepository
	 *          The repository.
	 *          <P>
	 */
	public void setRepository(GSARepository pRepository) {
		mRepository = pRepository;
	}

	/**
	 * The item descriptor name.
	 */
	protected String mItemDescriptorName;

	/**
	 * @return The getRepository() item descriptor name.
	 */
	public String getItemDescriptorName() {
		return mItemDescriptorName;
	}

	/**
	 * @param pItemDescriptorName
	 *          The getRepository() item descriptor name.
	 *          <P>
	 */
	public void setItemDescriptorName(String pItemDescriptorName) {
		mItemDescriptorName = pItemDescriptorName;
	}

	/**
	 * Start the service and look up the enum property descriptor.
	 * <P>
	 * 
	 * @exception ServiceException
	 *              This is thrown if the service can't be started.
	 */
	public void doStartService() throws ServiceException {
		// check mandatory properties
		if (getRepository() == null) {
			// All three properties are needed to locate the enum property descriptor below.
			throw new ServiceException("repository property not specified");
		}
		if (getItemDescriptorName() == null) {
			throw new ServiceException(
					"itemDescriptorName property not specified");
		}
		if (getPropertyName() == null) {
			throw new ServiceException("propertyName property not specified");
		}

		// the code-to-value is located in the from-item's descriptor
		try {
			// Any failure in this chain becomes a ServiceException, so a misconfigured property
			// stops the component from starting. This includes casting a property that is not an
			// EnumPropertyDescriptor.
			mDesc = (EnumPropertyDescriptor) getRepository()
					.getItemDescriptor(getItemDescriptorName())
					.getPropertyDescriptor(getPropertyName());
		} catch (Throwable t) {
			throw new ServiceException(t);
		}

		// start the component
		super.doStartService();
	} // end of doStartService()

	/**
	 * Convert the code into an enum value string. This assumes the input
	 * parameter resolves to an Integer.
	 * <P>
	 * 
	 * @param pContext
	 *          The context for this conversion.
	 * @exception ProcessorException
	 *              This is thrown if the field/property couldn't be converted.
	 */
	public Object convert(Object pContext) throws ProcessorException {
		try {
			// determine the code value to convert
			String result = null;
			// The context value must be an Integer. Other numeric types such as Long fail the
			// cast.
			Integer code = (Integer) DynamicBeans.getPropertyValue(
					pContext, getConversionContextName());

			// This exception is caught below and wrapped again, so callers receive it as the cause
			// of another ProcessorException.
			if (code == null) {
				throw new ProcessorException(
						"can't find Integer value from conversion context: "
								+ getConversionContextName());
			} // end of if ()

			// mDesc is assigned only in doStartService, so conversion relies on the service having
			// started.
			result = mDesc.convertCodeToValue(code);
			return result;
		} catch (Throwable e) {
			// Every failure is wrapped, including the missing-code exception thrown above.
			throw new ProcessorException(e);
		} // end of try-catch
	} // end of convert ()
}
