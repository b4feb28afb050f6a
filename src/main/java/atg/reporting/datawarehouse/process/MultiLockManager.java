package atg.reporting.datawarehouse.process;

import javax.transaction.Transaction;

/** 
 * This interface is for a component used to acquire multiple write (exclusive) locks
 * on Strings.  It guarantees that all locks are acquired or none are acquired.  It
 * also guarantees that all locks are released after locks have been acquired.
 * 

 */
public interface MultiLockManager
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/MultiLockManager.java#2 $$Change: 651448 $";


  //============================================================================
  /*=========================================
   * Methods for class reporting.datawarehouse.process.MultiLockManager
   *=========================================*/
  /**
   * This method is used to request a write (exclusive) lock on a given lock key.
   * The operation is only stored locally.
   *
   */
  void requireLock(String pLockKey)
    throws MultiLockManagerException;


  /**
   * This method guarantees that either all the locks requested are acquired or none 
   * is acquired.
   */
  void acquireAllLocks()
    throws MultiLockManagerException;


  /**
   * This method tries to release all locks that have been acquired.  It will not throw 
   * an exception if the lock cannot be released.
   */
  void releaseAllLocks();


  /**
   * This method guarantees that all locks that have been acquired will be released by
   * registering them with the transaction passed in.  This requires the transaction
   * to have not yet reached the beforeCompletion stage.  If for some reason the
   * synchronization cannot be registered, the locks are released manually.
   *
   * @param pTransaction the transaction to register with
   *
   * @exception MultiLockManagerException if the locks could not be registered
   */
  void releaseAllLocksWithTransaction(Transaction pTransaction)
    throws MultiLockManagerException;

}
