package atg.reporting.datawarehouse.loader;

/**
 * This class defines the interface to creating new pipeline parameters.  The 
 * factory creates Object that can be used to initialize the pipeline context
 * parameter.
 */
public interface PipelineParamFactory
{
  //---------------------------------------------------------------------------
  // CLASS VARIABLES
  //---------------------------------------------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/PipelineParamFactory.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  /**
   * This method constructs an object that that will be inserted into the
   * pipeline context parameter.
   * 
   * @return an object instance or null if an object was not constructed
   */
  public Object createPipelineParam();

}
