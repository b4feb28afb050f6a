/*
 * Checked exception for the lock manager, built on ContainerException; each constructor hands its
 * message and/or root cause straight to the superclass. MultiLockManagerImpl throws it when a lock
 * is required while locks are held, when acquiring a key fails, and when the transaction is null
 * or refuses the synchronization.
 */
package atg.reporting.datawarehouse.process;

import atg.core.exception.ContainerException;

/** 
 * MultiLockManagerException
 * 
 */
public class MultiLockManagerException
  extends ContainerException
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/MultiLockManagerException.java#2 $$Change: 651448 $";

  //============================================================================
  /*=========================================
   * Static methods, initializers and variables
   *=========================================*/
  static final long serialVersionUID = 6406788893156765104L;


  //============================================================================
  /*=========================================
   * Constructors
   *=========================================*/

  public MultiLockManagerException()
  {
  }


  public MultiLockManagerException(String pString)
  {
    super(pString);
  }


  /**
   * Used to wrap the exception from registerSynchronization in releaseAllLocksWithTransaction.
   */
  public MultiLockManagerException(Throwable pRootCause)
  {
    super(pRootCause);
  }


  /**
   * acquireAllLocks uses this form, naming the failed key and keeping the lock manager's exception
   * as cause.
   */
  public MultiLockManagerException(String pString,
                                   Throwable pRootCause)
  {
    super(pString,pRootCause);
  }
}
