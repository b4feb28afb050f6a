package atg.reporting.datawarehouse.process;

import atg.core.exception.ContainerException;

/**
 * This exception is thrown when an error occurs looking up items in the
 * dimension repository.
 */
public class DimensionLookupException extends ContainerException {
	public static String CLASS_VERSION =
			"$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DimensionLookupException.java#2 $$Change: 651448 $";

	/**
	 * The explicit serialVersionUID keeps serialized instances readable across builds. Changing it
	 * makes previously serialized exceptions fail to deserialize with InvalidClassException, so
	 * leave it fixed unless the serialized form is meant to break.
	 */
	static final long serialVersionUID = -8823648588021126265L;

	//-------------------------------------
	/**
	 * Creates a new DimensionLookupException object with no message.
	 */
	public DimensionLookupException() {
		super();
	}

	//-------------------------------------
	/**
	 * Creates a new DimensionLookupException object with a message.
	 * 
	 * @param pString
	 *            the exception message
	 */
	public DimensionLookupException(String pString) {
		super(pString);
	}

	//-------------------------------------
	/**
	 * Creates a new DimensionLookupException object with a root cause.
	 * 
	 * @param pRootCause
	 *            the root cause exception
	 */
	public DimensionLookupException(Throwable pRootCause) {
		super(pRootCause);
	}

	//-------------------------------------
	/**
	 * Creates a new DimensionLookupException object with a message and a
	 * root cause.
	 * 
	 * @param pString
	 *            the exception message
	 * @param pRootCause
	 *            the root cause exception
	 */
	public DimensionLookupException(String pString, Throwable pRootCause) {
		super(pString, pRootCause);
	}
}
