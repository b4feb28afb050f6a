package atg.reporting.datawarehouse.process.converter;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * This utility contains useful methods for transforming state/country addresses
 * into region repository items.
 */
public class AddressToRegionTools extends GenericService {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/AddressToRegionTools.java#2 $$Change: 651448 $";

	/**
	 * The country's state delimiter used in the region repository.
	 */
	private String mCountryStateDelimiter = "-";

	/**
	 * @return The country's state delimiter used in the region repository.
	 */
	public String getCountryStateDelimiter() {
		return mCountryStateDelimiter;
	}

	/**
	 * @param pCountryStateDelimiter
	 *          The country's state delimiter used in the region repository.
	 *          <P>
	 */
	public void setCountryStateDelimiter(String pCountryStateDelimiter) {
		// Setting this to null makes startup fail in checkProperties.
		mCountryStateDelimiter = pCountryStateDelimiter;
	}

	private String mRegionRqlStatementString;

	/**
	 * Return the RQL statement used to locate a region using the country and
	 * state values.
	 */
	public String getRegionRqlStatementString() {
		return mRegionRqlStatementString;
	}

	/**
	 * Specify the RQL statement used to locate a region using the country and
	 * state values. For example, the RQL statement can be
	 * "code EQUALS IGNORECASE ?0" and the delimiter of "-" yields a code value
	 * of "US-OR" for Oregon, USA.
	 */
	public void setRegionRqlStatementString(String pRegionRqlStatementString) {
		mRegionRqlStatementString = pRegionRqlStatementString;
	}

	//--------------------------------------------------
	// regionAbbreviationMap property
	//--------------------------------------------------
	private Map mRegionAbbreviationMap;

	/**
	 * Return the map of region names mapped to abbreviations. By default, this is <code>
	 * null</code>, which allows to the calling service to pass in
	 * the state without any additional processing. Keys are matched against
	 * the upper-cased, trimmed state value.
	 */
	public Map getRegionAbbreviationMap() {
		return mRegionAbbreviationMap;
	}

	/**
	 * Set the map of region names mapped to abbreviations. The key-value pair is
	 * <region-name,abbreviation>.
	 */
	public void setRegionAbbreviationMap(Map pRegionAbbreviationMap) {
		mRegionAbbreviationMap = pRegionAbbreviationMap;
	}

	/**
	 * Check to ensure all properties have been set.
	 * <P>
	 * 
	 * @exception ServiceException
	 *              An error occurred while starting this service.
	 */
	private void checkProperties() throws ServiceException {
		// Collects every missing property so one startup failure names all of them, e.g.
		// "Properties are not set: countryStateDelimiter, regionRqlStatementString".
		ArrayList nameList = new ArrayList();
		if (getCountryStateDelimiter() == null) {
			nameList.add("countryStateDelimiter");
		}
		if (getRegionRqlStatementString() == null) {
			nameList.add("regionRqlStatementString");
		}
		if (nameList.size() != 0) {
			String errorMessage = "Properties are not set: ";
			Iterator value = nameList.iterator();
			// The first name is appended without a leading comma, and the rest follow with ", ".
			if (value.hasNext()) {
				errorMessage += value.next();
			}
			while (value.hasNext()) {
				errorMessage += ", " + value.next();
			}
			if (isLoggingError()) {
				logError(errorMessage);
			}
			throw (new ServiceException(errorMessage));
		} // end of if ()
	} // end of checkProperties ()

	//--------------------------------------------------
	// utility methods
	//--------------------------------------------------

	/**
	 * Return a region repository item matching the specified state and country.
	 * Since each state belongs to only one country, these parameters are all
	 * that is required to locate the region associated with the address.
	 * <P>
	 * 
	 * @param pState
	 *          The address's state.
	 * @param pCountry
	 *          The address's country.
	 * @param pRegionView
	 *          The region repository view.
	 * @return the matching region item; null if unmatched
	 * @exception RepositoryException
	 *              This is thrown if an unexpected repository error occurs.
	 */
	public Object findRegion(String pState, String pCountry,
			RepositoryView pRegionView) throws RepositoryException {
		Object regionItem = null;
		// State and country must both be non-empty. Otherwise no query runs and null is returned.
		if (!StringUtils.isEmpty(pState) && !StringUtils
				.isEmpty(pCountry)) {
			// The state is upper-cased and trimmed before the map lookup, so map keys must be
			// upper-case and trimmed, e.g. " oregon " is looked up as "OREGON". A mapped
			// abbreviation is used exactly as stored in the map.
			String stateAbbreviation = pState.toUpperCase().trim();
			Map abbreviationMap = getRegionAbbreviationMap();
			if ((abbreviationMap != null)
					&& abbreviationMap.containsKey(stateAbbreviation)) {
				// replace the region name with the matching abbreviation
				stateAbbreviation = (String) abbreviationMap
						.get(stateAbbreviation);
			}
			// The country is normalized the same way. Country "us", state "OR" and delimiter "-"
			// give the key "US-OR".
			String regionKey = pCountry.toUpperCase().trim()
					+ getCountryStateDelimiter() + stateAbbreviation;

			/** perform the RQL statement and take the first matching item */
			RepositoryItem[] regionItems = mRegionStatement
					.executeQuery(pRegionView, new String[] { regionKey });
			// A null result means no region matched. Otherwise only the first match is used.
			if (regionItems != null) {
				regionItem = regionItems[0];
			}
		}
		return regionItem;
	} // end of findRegion ()

	//--------------------------------------------------
	// service methods
	//--------------------------------------------------

	/**
	 * The precompiled region RQL statement.
	 */
	private RqlStatement mRegionStatement;

	/**
	 * Start and compile the RQL statements.
	 */
	public void doStartService() throws ServiceException {
		// check all required properties
		checkProperties();
		// The statement is parsed once at startup and reused by every findRegion call.
		// checkProperties runs first, so the parser never receives a null statement string.
		try {
			// compile the RQL query expression for the region repository
			mRegionStatement = RqlStatement.parseRqlStatement(
					getRegionRqlStatementString(), true);
		} catch (RepositoryException re) {
			if (isLoggingError()) {
				logError("Unable to parse region RQL statement.");
			}
			throw new ServiceException(re);
		}
	} // end of doStartService ()
}
