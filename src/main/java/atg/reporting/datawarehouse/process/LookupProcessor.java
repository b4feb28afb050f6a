package atg.reporting.datawarehouse.process;

/** 
 * LookupProcessor
 *
 */
public interface LookupProcessor
{

  //-------------------------------------
  //
  // Constants
  //
  //-------------------------------------

  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/LookupProcessor.java#2 $$Change: 651448 $";


  //============================================================================
  /*=========================================
   * Methods
   *=========================================*/


  /**
   * Performs the lookup. Which is the kind of lookup depends on the classes that 
   * implements this interface.  
   * @param pContext Contains search parameters.
   * @exception Exception If an error occurs.
   * @return The lookup result.
   */
  public Object lookupItem(Object pContext)
    throws Exception;

  /**
   * Gets the repository item represented as "unspecified"
   * @return a repository item that represents the "unspecified" entity
   * 
   * @exception Exception If an error occurs.
   */
  public Object getUnspecifiedItem()
    throws Exception;
  
  
}
