package atg.reporting.datawarehouse.process.converter;

import atg.nucleus.GenericService;
import atg.reporting.datawarehouse.process.DimensionConverter;
import atg.reporting.datawarehouse.process.ProcessorException;

/**
 * This no-op implementation returns a null value for every conversion.
 */
public class NullDimensionConverter extends GenericService implements
		DimensionConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/NullDimensionConverter.java#2 $$Change: 651448 $";

	/**
	 * Return null for all conversions
	 * <P>
	 * 
	 * @return null
	 */
	public Object convert(Object pContext) throws ProcessorException {
		// The context is ignored and nothing is thrown, so every converted value is null.
		return null;
	} // end of convert ()
}
