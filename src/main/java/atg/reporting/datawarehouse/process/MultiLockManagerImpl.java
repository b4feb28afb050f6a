package atg.reporting.datawarehouse.process;

import atg.service.lockmanager.ClientLockManager;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/** 
 * This class implements a component that can acquire multiple write (exclusive) locks
 * on String lock keys.  Locks are acquired in sorted key order and
 * either all locks are acquired successfully, or none. It also can
 * register itself with a transaction, so that locks are released
 * regardless of whether or not commit or rollback was called.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class MultiLockManagerImpl
  implements MultiLockManager, Comparator, Synchronization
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/MultiLockManagerImpl.java#2 $$Change: 651448 $";


  //============================================================================
  /*=========================================
   * Instance Variables
   *=========================================*/

  //-------------------------------------
  // variable: mClientLockManager
  //-------------------------------------
  private ClientLockManager mClientLockManager = null;

  //-------------------------------------
  // variable: mRequestedLocks
  //-------------------------------------
  private SortedSet mRequestedLocks = new TreeSet(this);

  //-------------------------------------
  // variable: mAcquiredLocks
  //-------------------------------------
  private Object[] mAcquiredLocks = null;

  //============================================================================
  /*=========================================
   * Constructors
   *=========================================*/

  private MultiLockManagerImpl()
  {
  }


  /**
   * Constructor
   *
   * @param pClientLockManager
   */
  public MultiLockManagerImpl(ClientLockManager pClientLockManager)
  {
    // All actual locking goes through this ClientLockManager. The private no-arg constructor keeps
    // instances from being built without one.
    mClientLockManager = pClientLockManager;
  }

  //============================================================================
  /*=========================================
   * Methods
   *=========================================*/

  //============================================================================
  /* 
   * Methods for class reporting.datawarehouse.process.MultiLockManager
   *=========================================*/
  //-------------------------------------
  /**
   * This method is used locally to store the "request" for a lock
   * until all locks are acquired.
   *
   * @exception MultiLockManagerException
   *
   * @see MultiLockManager#requireLock(String)
   **/

  public void requireLock(String pLockKey)
    throws MultiLockManagerException
  {
    //-------------------
    // sanity
    //-------------------
    if (mAcquiredLocks != null) {
      // A key added now would not be in the acquired array, so it would never be locked. Locks
      // must be released before new keys can be requested.
      throw new MultiLockManagerException
        ("Cannot add lock for key '" + pLockKey +
         "' while locks are currently acquired.");
}
    // The TreeSet uses this class's compare, so duplicate keys collapse and keys stay sorted.
    // Every manager therefore acquires overlapping keys in the same order. Keys must be non-null
    // Strings.
    mRequestedLocks.add(pLockKey);
}

  //-------------------------------------
  /**
   * This method acquires all of the locks previously requested by
   * requireLock.  If any fails to be acquired, all locks acquired
   * to that point are released and a MultiLockManagerException is
   * then thrown.
   *
   * The locks that have been previously acquired should be released
   * by a later call to releaseAllLocks.
   *
   *
   * @exception MultiLockManagerException if a lock could not be acquired
   *
   * @see MultiLockManager#acquireAllLocks() 
   **/

  public void acquireAllLocks()
    throws MultiLockManagerException
  {
    //--------------------
    // sanity
    //--------------------
    if (mAcquiredLocks != null)
      return;

    //-------------------------
    // try to acquire all locks
    //-------------------------

    mAcquiredLocks = mRequestedLocks.toArray();
    // Reaching this point means nothing is held, because a second call returns early. With no
    // requested keys the array is empty but non-null, and requireLock then refuses new keys until
    // the locks are released.
    int i = 0;
    while (i < mAcquiredLocks.length) {
      String lockKey = (String) mAcquiredLocks[i];
      try {
        mClientLockManager.acquireWriteLock(lockKey);
        // i advances only after a lock succeeds, so on failure the locks held are exactly indices
        // 0 to i-1.
        i++;
      }
      catch (Exception e) {
        // back off
        for (int j = i - 1; j >= 0; j--) {
          try {
            mClientLockManager.releaseWriteLock(
              (String) mAcquiredLocks[j]);
          }
          catch (Exception sube) {
            // ignore
          }
        }
        // Resetting the array to null restores the "nothing held" state so acquisition can be
        // retried. The requested keys are kept.
        mAcquiredLocks = null;


        StringBuffer msg = new StringBuffer();
        msg.append("Failed to acquire lock for key '");
        msg.append(lockKey);
        msg.append("'");
        throw new MultiLockManagerException(msg.toString(),e);
      }
    }
  }

  //-------------------------------------
  /**
   * This method releases all locks previously acquired that have not
   * already been released.  This does not guarantee that no locks are
   * left behind however.
   *
   *
   * @see MultiLockManager#releaseAllLocks() 
   **/

  public void releaseAllLocks()
  {
    //---------------
    // release all
    //---------------

    if (mAcquiredLocks != null) {
      // Locks are released in reverse acquisition order. A failed release is ignored so the
      // remaining keys are still released.
      for (int i = mAcquiredLocks.length - 1; i >= 0; i--) {
        try {
          mClientLockManager.releaseWriteLock(
            (String) mAcquiredLocks[i]);
        }
        catch (Exception sube) {
          // ignore
        }
      }
      // The requested set is not cleared, so a later acquireAllLocks locks the same keys again
      // plus any newly required ones.
      mAcquiredLocks = null;
    }
  }

  //-------------------------------------
  /**
   *
   * If there are locks to be released, this method registers the locks with the 
   * transaction passed in.  This guarantees that any locks acquired should be
   * released when the user transaction is committed or rolled back.  
   * If the transaction is null or the synchronization cannot be registered,
   * an exception will be thrown and all locks released manually.
   *
   *
   * @param pTransaction the transaction to register with
   *
   * @exception MultiLockManagerException if the locks could not be registered
   *
   * @see MultiLockManager#releaseAllLocksWithTransaction(javax.transaction.Transaction) 
   **/

  public void releaseAllLocksWithTransaction(Transaction pTransaction)
    throws MultiLockManagerException
  {
    //--------------------
    // if any locks to
    // release, then
    // register synchronization
    // to do so.
    //--------------------

    if ((mAcquiredLocks != null) && (mAcquiredLocks.length > 0)) {
      // The locks are released before throwing, so the caller is never left holding locks with
      // nothing set up to free them.
      if (pTransaction == null) {
        releaseAllLocks();
throw new MultiLockManagerException("null transaction passed");
}
      try {
        // Once registered, afterCompletion frees the locks on either commit or rollback. When
        // nothing is held, nothing is registered.
        pTransaction.registerSynchronization(this);
      }
      catch (Exception e) {
        releaseAllLocks();
        // If registration fails, the locks are released here at once instead of waiting for the
        // transaction.
        throw new MultiLockManagerException(e);
      }
    }
  }

  //============================================================================
  /*
   * Methods for interface Comparator
   */

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object arg0, Object arg1)
  {
    // The casts mean a non-String key throws ClassCastException when it is added to the requested
    // set.
    return ((String) arg0).compareTo((String) arg1);
  }

  //============================================================================
  /*
   * Methods for interface Synchronization
   */

  /* (non-Javadoc)
   * @see javax.transaction.Synchronization#beforeCompletion()
   */
  public void beforeCompletion()
  {
    // ignore
  }


  /* (non-Javadoc)
   * @see javax.transaction.Synchronization#afterCompletion(int)
   */
  public void afterCompletion(int pStatus)
  {
    // The locks are released for every completion status, whether the transaction committed or
    // rolled back.
    releaseAllLocks();
  }

}
