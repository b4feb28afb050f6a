package atg.reporting.datawarehouse.process.converter;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.reporting.datawarehouse.process.DimensionConverter;
import atg.reporting.datawarehouse.process.ProcessorException;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * This class is a rule that converts a collection dimension to a single item or
 * null.
 * <p>
 * A collection of size 1 yields its only element. If the collection size is
 * larger than 1, then the result depends on the setting of property
 * "nullIfMultipleItems": either the first element or null is returned.
 */
public class CollectionDimensionConverter extends GenericService implements
		DimensionConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/CollectionDimensionConverter.java#2 $$Change: 651448 $";

	// -------------------------------------
	/**
	 * The property name in the context to read.
	 */
	String mInputPropertyName;

	// -------------------------------------
	/**
	 * Sets the <i>inputPropertyName</i> property to its default value
	 * <i>collection</i>.
	 */
	public CollectionDimensionConverter() {
		// Default context property read when inputPropertyName is not configured.
		mInputPropertyName = "collection";
	}

	/**
	 * Returns the input property name. <BR>
	 * 
	 * @return inputPropertyName
	 */
	public String getInputPropertyName() {
		return mInputPropertyName;
	}

	/**
	 * Sets the input property name. <BR>
	 * 
	 * @param pInputPropertyName
	 *          the input property to read.
	 */
	public void setInputPropertyName(String pInputPropertyName) {
		mInputPropertyName = pInputPropertyName;
	}

	// -------------------------------------

	/**
	 * This property indicates what the conversion should do when it encounters
	 * multiple object values in the collection. Its default value is false, which
	 * indicates that the conversion should choose the first object in the
	 * collection. If set to true, then the conversion will return null when
	 * multiple values are present
	 */
	boolean mNullIfMultipleItems;

	/**
	 * get mNullIfMultipleItems.
	 * 
	 * @return mNullIfMultipleItems.
	 */
	public boolean isNullIfMultipleItems() {
		return mNullIfMultipleItems;
	}

	/**
	 * set mNullIfMultipleItems. If this setting is set to true, then the
	 * conversion will return null when multiple values are present. If false,
	 * it will return the first value from the collection.
	 * 
	 * @param pNullIfMultipleItems
	 *          mNullIfMultipleItems property value.
	 */
	public void setNullIfMultipleItems(boolean pNullIfMultipleItems) {
		mNullIfMultipleItems = pNullIfMultipleItems;
	}

	// -------------------------------------
	/**
	 * If the collection contains only one object, then return that object as the
	 * dimension value. If it contains several, return the first one unless
	 * nullIfMultipleItems is set. Otherwise return null.
	 * 
	 * @param pContext
	 *          The context to read the <code>inputPropertyName</code> property
	 *          from.
	 * @return The single object.
	 * @exception ProcessorException
	 *              If the input property is not found in the context.
	 */
	public Object convert(Object pContext) throws ProcessorException {
		Object result = null;
		Collection collectionValue = null;
		try {
			// Only a missing property is translated into a ProcessorException. A value that is not
			// a Collection raises a ClassCastException that propagates unwrapped.
			collectionValue = (Collection) DynamicBeans
					.getPropertyValue(pContext, getInputPropertyName());
		} catch (PropertyNotFoundException pnfe) {
			throw new ProcessorException("Property '"
					+ getInputPropertyName() + "' not passed in.", pnfe);
		}
		// return the first value if there is exactly one, or several are allowed
		if ((collectionValue != null) && (collectionValue.size() > 0)) {
			// A null or empty collection gives null, and a single element is returned as is. With
			// several elements, the first from the iterator is returned unless nullIfMultipleItems
			// is set. For example, [a, b] gives a by default and null with the flag on.
			if ((collectionValue.size() == 1) || (!isNullIfMultipleItems())) {
				Iterator values = collectionValue.iterator();
				result = values.next();
			}
		}
		return result;
	}

}
