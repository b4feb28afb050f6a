package atg.reporting.datawarehouse.process.converter;

import atg.beans.DynamicBeans;
import atg.core.util.StringUtils;
import atg.reporting.datawarehouse.process.ProcessorException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

/**
 * This converter tries to interpret a locale representation into a
 * RepositoryItem. You need to configure the repository item descriptor through
 * property <b>warehouseItemName</b>. If the warehouse item is not found, then
 * null is returned.
 * <P>
 * The locale string is expected to contain an underscore, for example "ja_JP";
 * the part before the first underscore is used as the language code. Locale
 * strings without an underscore yield null.
 */
public class LocaleToLanguageItemConverter extends BaseConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/LocaleToLanguageItemConverter.java#2 $$Change: 651448 $";

	/**
	 * Built lazily on first use from queryPropertyName. Later changes to queryPropertyName do not
	 * rebuild it.
	 */
	RqlStatement mStatement;

	/**
	 * The conversion context name for the locale.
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
	 *          The conversion context name for the locale.
	 *          <P>
	 */
	public void setConversionContextName(String conversionContextName) {
		this.mConversionContextName = conversionContextName;
	}

	// -------------------------------------
	// property: queryPropertyName
	// -------------------------------------
	protected String mQueryPropertyName = "ISO639_1Alpha2Code";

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
	 * Query for the correct language item. If found, then the language item
	 * provides a label and other properties that can be used during reporting.
	 * <P>
	 * 
	 * @param pContext
	 *          The conversion context.
	 * @return The language item; null if not found.
	 * @exception ProcessorException
	 *              This is thrown if there is a general processing error.
	 */
	public Object convert(Object pContext) throws ProcessorException {
		try {
			Object languageItem = null;
			String localeString = (String) DynamicBeans
					.getPropertyValue(pContext,
							getConversionContextName());
			int delimiterIndex;
			// Null, empty, or underscore-free locales return null without querying. For example,
			// "en" gives null while "ja_JP" queries with "ja".
			if ((!StringUtils.isEmpty(localeString))
					&& ((delimiterIndex = localeString.indexOf('_')) != -1)) {
				// Only the text before the first underscore is used, so "zh_Hant_TW" queries with
				// "zh".
				String isoCode = localeString.substring(0,
						delimiterIndex);
				RepositoryView view = getWarehouseItemView();
				RqlStatement statement = getRqlStatement();
				RepositoryItem[] languageItemMatches = statement
						.executeQuery(view, new String[] { isoCode });
				// A null result means no match. Otherwise only the first matching item is used.
				if (languageItemMatches != null) {
					languageItem = languageItemMatches[0];
				}
			} // end of if ()
			return languageItem;
		} catch (Throwable e) {
			throw new ProcessorException(e);
		} // end of try-catch
	} // end of convert ()

	protected RqlStatement getRqlStatement() throws RepositoryException {
		if (mStatement == null) {
			// Unlike the gender converter, this uses "=" without IGNORECASE. The code is not
			// case-normalized before the query either.
			mStatement = RqlStatement.parseRqlStatement(
					getQueryPropertyName() + " = ?0", true);
		}
		return mStatement;
	}
}
