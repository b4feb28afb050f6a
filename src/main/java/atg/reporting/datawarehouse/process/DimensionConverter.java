/*
 * Defines a single conversion of one value into another, which may fail with a ProcessorException.
 */
package atg.reporting.datawarehouse.process;

public abstract interface DimensionConverter
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DimensionConverter.java#2 $$Change: 651448 $";
  
  public abstract Object convert(Object pValue)
    throws ProcessorException;
}
