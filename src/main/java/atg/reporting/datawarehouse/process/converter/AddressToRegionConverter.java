package atg.reporting.datawarehouse.process.converter;

import atg.beans.DynamicBeans;
import atg.reporting.datawarehouse.process.ProcessorException;

/**
 * This converter tries to interpret an address (consisting of a country and a
 * state in this case) into a region RepositoryItem of the warehouse item view.
 */
public class AddressToRegionConverter extends BaseConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/AddressToRegionConverter.java#2 $$Change: 651448 $";

	/**
	 * The name of the state's conversion context.
	 */
	protected String mStateConversionContextName;

	/**
	 * @return The name of the state's conversion context.
	 */
	public String getStateConversionContextName() {
		return mStateConversionContextName;
	}

	/**
	 * @param pStateConversionContextName
	 *          The name of the state's conversion context.
	 *          <P>
	 */
	public void setStateConversionContextName(
			String pStateConversionContextName) {
		mStateConversionContextName = pStateConversionContextName;
	}

	/**
	 * The name of the country's conversion context.
	 */
	protected String mCountryConversionContextName;

	/**
	 * @return The name of the country's conversion context.
	 */
	public String getCountryConversionContextName() {
		return mCountryConversionContextName;
	}

	/**
	 * @param pCountryConversionContextName
	 *          The name of the country's conversion context.
	 *          <P>
	 */
	public void setCountryConversionContextName(
			String pCountryConversionContextName) {
		mCountryConversionContextName = pCountryConversionContextName;
	}

	private AddressToRegionTools mAddressToRegionTools;

	/**
	 * Return a reference to the address-to-region tool.
	 */
	public AddressToRegionTools getAddressToRegionTools() {
		return mAddressToRegionTools;
	}

	/**
	 * Specify the address-to-region tool.
	 */
	public void setAddressToRegionTools(
			AddressToRegionTools pAddressToRegionTools) {
		mAddressToRegionTools = pAddressToRegionTools;
	}

	/**
	 * Locate a matching region based on the state and country conversion
	 * contexts. The region item is then passed to the controlling pipeline in
	 * place of the original address.
	 * <P>
	 * 
	 * @param pContext
	 *          The conversion context.
	 * @exception ProcessorException
	 *              Wrap Error in Repository Item findRegion.
	 */
	public Object convert(Object pContext) throws ProcessorException {
		try {
			Object regionItem = null;
			// Both context values are cast to String. A value of another type ends up as a
			// ProcessorException through the catch below.
			String state = (String) DynamicBeans.getPropertyValue(pContext,
					getStateConversionContextName());
			String country = (String) DynamicBeans.getPropertyValue(
					pContext, getCountryConversionContextName());
			AddressToRegionTools tools = getAddressToRegionTools();
			// Without a configured tools component, every address converts to null instead of
			// failing.
			if (tools != null) {
				// The view is resolved in BaseConverter.doStartService, so this service must have
				// started before convert is called.
				regionItem = tools.findRegion(state, country,
						getWarehouseItemView());
			}
			return regionItem;
		} catch (Throwable e) {
			// Every failure is wrapped, repository and cast errors included, so callers only ever
			// see ProcessorException.
			throw new ProcessorException(e);
		} // end of try-catch
	} // end of convert ()
}
