package atg.reporting.datawarehouse.process.converter;

import atg.beans.DynamicBeans;
import atg.core.util.StringUtils;
import atg.reporting.datawarehouse.process.ProcessorException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

/**
 * This converter tries to interpret a gender name into a RepositoryItem. The
 * item-descriptor is configured through property <b>warehouseItemName</b>.
 * The gender name is matched case-insensitively against the
 * <b>queryPropertyName</b> property. If no warehouse item is found, then null
 * is returned.
 */
public class GenderToGenderItemConverter extends BaseConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/GenderToGenderItemConverter.java#2 $$Change: 651448 $";

	/**
	 * Built lazily on first use from queryPropertyName. Changing queryPropertyName after that no
	 * longer affects the query.
	 */
	RqlStatement mStatement;

	/**
	 * The conversion context name for the gender.
	 */
	protected String mConversionContextName;

	/**
	 * @return The conversion context name.
	 */
	public String getConversionContextName() {
		return mConversionContextName;
	}

	/**
	 * @param conversionContextName
	 *          The conversion context name for the gender.
	 *          <P>
	 */
	public void setConversionContextName(String conversionContextName) {
		this.mConversionContextName = conversionContextName;
	}

	// -------------------------------------
	// property: queryPropertyName
	// -------------------------------------
	protected String mQueryPropertyName = "name";

	/**
	 * return the name of the property which is used within the item descriptor
	 * query
	 */
	public String getQueryPropertyName() {
		return mQueryPropertyName;
	}

	/**
	 * set the name of the property which is used within the item descriptor
	 * query
	 * <P>
	 * 
	 * @param pQueryPropertyName
	 *          Set the query property name
	 */
	public void setQueryPropertyName(String pQueryPropertyName) {
		mQueryPropertyName = pQueryPropertyName;
	}

	/**
	 * Query for the matching gender item.
	 * <P>
	 * 
	 * @param pContext
	 *          The conversion context.
	 * @return The gender item; null if not found.
	 * @exception ProcessorException
	 *              This is thrown if there is a general processing error.
	 */
	public Object convert(Object pContext) throws ProcessorException {
		try {
			Object genderItem = null;
			String genderName = (String) DynamicBeans
					.getPropertyValue(pContext,
							getConversionContextName());
			// A null or empty gender skips the query and returns null.
			if (!StringUtils.isEmpty(genderName)) {
				RepositoryView view = getWarehouseItemView();
				RqlStatement statement = getRqlStatement();
				RepositoryItem[] genderItemMatches = statement
						.executeQuery(view, new String[] { genderName });
				// A null result means no match. Otherwise only the first matching item is used.
				if (genderItemMatches != null) {
					genderItem = genderItemMatches[0];
				}
			} // end of if ()
			return genderItem;
		} catch (Throwable e) {
			// Every failure is wrapped so callers only see ProcessorException.
			throw new ProcessorException(e);
		} // end of try-catch
	} // end of convert ()

	protected RqlStatement getRqlStatement() throws RepositoryException {
		// With the default queryPropertyName "name" this parses "name EQUALS IGNORECASE ?0", so
		// "Female" and "female" find the same item.
		if (mStatement == null) {
			mStatement = RqlStatement.parseRqlStatement(
					getQueryPropertyName()
							+ " EQUALS IGNORECASE ?0", true);
		}
		return mStatement;
	}
}
