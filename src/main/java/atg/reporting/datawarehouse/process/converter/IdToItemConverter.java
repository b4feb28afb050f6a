package atg.reporting.datawarehouse.process.converter;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.reporting.datawarehouse.process.DimensionConverter;
import atg.reporting.datawarehouse.process.LookupProcessor;
import atg.reporting.datawarehouse.process.ProcessorException;

/**
 * This converter transforms string identifiers into RepositoryItems. You can
 * specify identifiers for which the "Unspecified" item is returned instead.
 *  <p>
 * The lookup itself, as well as the "Unspecified" item, are provided by the
 * configured lookupProcessor.
 * <P>
 */
public class IdToItemConverter implements DimensionConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/IdToItemConverter.java#2 $$Change: 651448 $";

	// -------------------------------------
	// property: idPropertyName
	// -------------------------------------
	String mIDPropertyName;

	/**
	 * set the name of the context property holding the id
	 * <P>
	 * 
	 * @param pIDPropertyName
	 *          The id property name
	 */
	public void setIDPropertyName(String pIDPropertyName) {
		mIDPropertyName = pIDPropertyName;
	}

	/**
	 * return the name of the context property holding the id
	 */
	public String getIDPropertyName() {
		return mIDPropertyName;
	}

	// -------------------------------------
	// property: unspecifiedIDs
	// -------------------------------------
	String[] mUnspecifiedIDs;

	/**
	 * set the strings which indicates potential id values that used to
	 * convert to an "Unspecified" identifier.
	 * <P>
	 * 
	 * @param pUnspecifiedIDs
	 *          Set the unspecifiedIDs property
	 */
	public void setUnspecifiedIDs(String[] pUnspecifiedIDs) {
		mUnspecifiedIDs = pUnspecifiedIDs;
	}

	/**
	 * return the strings which indicates potential id values that used to
	 * convert to an "Unspecified" identifier.
	 */
	public String[] getUnspecifiedIDs() {
		return mUnspecifiedIDs;
	}

	// -------------------------------------
	// property: lookupProcessor
	// -------------------------------------
	private LookupProcessor mLookupProcessor;

	/**
	 * This property is used to lookup an item given a conversion context, and
	 * to provide the "Unspecified" item.
	 */
	public LookupProcessor getLookupProcessor() {
		return mLookupProcessor;
	}

	/**
	 * This property is used to lookup an item given a conversion context, and
	 * to provide the "Unspecified" item.
	 */
	public void setLookupProcessor(LookupProcessor pLookupProcessor) {
		mLookupProcessor = pLookupProcessor;
	}

	/**
	 * This method returns true if the conversion context should be ignored
	 * altogether in favor of returning the "Unspecified" item.
	 * <P>
	 * 
	 * @param pContext
	 *          The context for the conversion.
	 * @return true if the unspecifiedIDs property is set and pContext has the
	 *         property idPropertyName set to one of the ids in
	 *         unspecifiedIDs
	 */
	protected boolean isConvertToUnspecifiedItem(Object pContext) {
		// verify the property is set
		if (getIDPropertyName() != null) {
			// Only String ids are compared. A missing property or a non-string value falls through
			// to the normal lookup.
			try {
				Object id = DynamicBeans.getPropertyValue(pContext,
						getIDPropertyName());
				// check if the id value is a string
				if (id instanceof String) {
					// compare values against each item in the
					// unspecifiedIDs property
					String stringID = (String) id;
					// Matching is exact and case-sensitive. With unspecifiedIDs {"none"}, "none"
					// matches but "NONE" does not.
					if (mUnspecifiedIDs != null) {
						for (int i = 0; i < mUnspecifiedIDs.length; i++) {
							if (stringID.equals(mUnspecifiedIDs[i])) {
								return true;
							}
						}
						// Without configured unspecifiedIDs, no id ever maps to the Unspecified
						// item here.
						return false;
					} // end of if ()
				} // end of if ()
			} catch (PropertyNotFoundException pnfe) {
				// do nothing and return false
			}
		} // end of if ()
		return false;
	} // end of isConvertToUnspecifiedItem ()

	/**
	 * This method converts the pContext id into a RepositoryItem.
	 * <P>
	 * 
	 * @param pContext
	 *          The conversion context.
	 * @return A RepositoryItem, or the "Unspecified" item if not found.
	 * @exception ProcessorException
	 *              This is thrown if there is a general processing error.
	 */
	public Object convert(Object pContext) throws ProcessorException {
		try {
			// check against all unspecified ids that we got
			if (isConvertToUnspecifiedItem(pContext)) {
				// Unspecified ids skip the lookup entirely.
				return mLookupProcessor.getUnspecifiedItem();
			}

			// fetch the pContext item
			Object dimensionItem = mLookupProcessor.lookupItem(pContext);
			// A failed lookup falls back to the Unspecified item. Null is returned only if that
			// item is null too.
			if (dimensionItem == null) {
				dimensionItem = mLookupProcessor.getUnspecifiedItem();
			}

			// return the item, even if null
			return dimensionItem;
		} catch (Throwable e) {
			// Every failure is wrapped so callers only see ProcessorException.
			throw new ProcessorException(e);
		} // end of try-catch
	} // end of convert ()
}
