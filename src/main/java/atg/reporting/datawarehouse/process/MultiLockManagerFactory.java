package atg.reporting.datawarehouse.process;

/** 
 * This interface describes a component that creates new {@link MultiLockManager} instances.
 *
  
 */
public interface MultiLockManagerFactory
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/MultiLockManagerFactory.java#2 $$Change: 651448 $";


  //============================================================================
  /*=========================================
   * Methods for class reporting.datawarehouse.process.MultiLockManagerFactory
   *=========================================*/

  /**
   * Return a new MultiLockManager instance
   *
   * @return a MultiLockManager
   */
  public MultiLockManager createMultiLockManager();
}
