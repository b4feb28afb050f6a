package atg.reporting.datawarehouse.loader;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.reporting.datawarehouse.process.MultiLockManager;
import atg.reporting.datawarehouse.process.MultiLockManagerException;
import atg.reporting.datawarehouse.process.MultiLockManagerFactory;
import atg.reporting.datawarehouse.process.MultiLockManagerImpl;
import atg.service.lockmanager.ClientLockManager;
import atg.service.pipeline.RunProcessException;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Pipeline driver that runs each parameter through the pipeline chain in two
 * passes, supplying a multi-lock manager for on-demand locking.
 *
 * <p>Note that when a lock is obtained, it will only be released at the end of the run
 * of all data in the process() method.  Thus process chain definitions should minimize
 * long running parts.
 *
 */
public class DimensionPipelineDriver extends ReaderPipelineDriver {

  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/DimensionPipelineDriver.java#2 $$Change: 651448 $";

  /**
   * Written into the parameter so the shared chain can tell which of its two runs is in progress.
   */
  private static final Integer PIPELINE_FIRST_PASS = new Integer(1);
  private static final Integer PIPELINE_SECOND_PASS = new Integer(2);

  protected ClientLockManager mClientLockManager;
  private MultiLockManagerFactory mMultiLockManagerFactory;

  private String mLockManagerPropertyName;
  private String mPipelineChainIdPropertyName;
  private String mPipelineManagerPropertyName;
  private String mPipelinePassPropertyName;
  
  protected TransactionManager mTransactionManager;

  // -------------------------------------
  /**
   * Gets the client lock manager for this session.
   */
  public ClientLockManager getClientLockManager() {
    return mClientLockManager;
  }

  /**
   * Sets the client lock manager for this session.
   */
  public void setClientLockManager(ClientLockManager pClientLockManager) {
    mClientLockManager = pClientLockManager;
  }


  // -------------------------------------
  /**
   * Gets the multi-lock manager factory.  This is used to create the multi-lock manager
   * and will be set in the mapping.
   */
  public MultiLockManagerFactory getMultiLockManagerFactory() {
    if (mMultiLockManagerFactory == null) {
      // The default factory reads the client lock manager each time it creates a manager, so a
      // later setClientLockManager affects later managers.
      mMultiLockManagerFactory = new MultiLockManagerFactory() {
          public MultiLockManager createMultiLockManager() {
            return new MultiLockManagerImpl(getClientLockManager());
          }
        };
    }
    return mMultiLockManagerFactory;
  }

  /**
   * Sets the multi-lock manager factory to be used.
   */
  public void setMultiLockManagerFactory(MultiLockManagerFactory pMultiLockManagerFactory) {
    mMultiLockManagerFactory = pMultiLockManagerFactory;
  }

  // -------------------------------------
  /**
   * Returns the property to set the lock manager to in the map for processing.
   */
  public String getLockManagerPropertyName() {
    return mLockManagerPropertyName;
  }

  /**
   * Sets the property to set the lock manager into the map for processing.
   */
  public void setLockManagerPropertyName(String pLockManagerPropertyName) {
    mLockManagerPropertyName = pLockManagerPropertyName;
  }

  // -------------------------------------
  /**
   * Returns the property to set the pipeline chain id to in the map for processing.
   */
  public String getPipelineChainIdPropertyName() {
    return mPipelineChainIdPropertyName;
  }

  /**
   * Sets the property to set the pipeline chain id into the map for processing.
   */
  public void setPipelineChainIdPropertyName(String pPipelineChainIdPropertyName) {
    mPipelineChainIdPropertyName = pPipelineChainIdPropertyName;
  }

  // -------------------------------------
  /**
   * Returns the property to set the pipeline manager to in the map for processing.
   */
  public String getPipelineManagerPropertyName() {
    return mPipelineManagerPropertyName;
  }

  /**
   * Sets the property to set the pipeline manager into the map for processing.
   */
  public void setPipelineManagerPropertyName(String pPipelineManagerPropertyName) {
    mPipelineManagerPropertyName = pPipelineManagerPropertyName;
  }


  // -------------------------------------
  /**
   * Returns the property to set the pipeline pass identifier (1st or 2nd) to in the map for processing.
   */
  public String getPipelinePassPropertyName() {
    return mPipelinePassPropertyName;
  }

  /**
   * Sets the property to set the pipeline pass identifier (1st or 2nd) into the map for processing.
   */
  public void setPipelinePassPropertyName(String pPipelinePassPropertyName) {
    mPipelinePassPropertyName = pPipelinePassPropertyName;
  }

  // -------------------------------------
  /**
   * Sets the Transaction manager.
   * @param pTransactionManager TransactionManager.
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  // -------------------------------------
  /**
   * Get Transaction Manager.
   * @return Transaction manager.
   */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }


  // -------------------------------------
  /**
   * Creates a multi-lock manager for the map.
   */
  protected MultiLockManager createMultiLockManager() {
    return getMultiLockManagerFactory().createMultiLockManager();
  }

  /**
   * Runs the pipeline chain in two passes and then releases the locks, either
   * with the current transaction when a commit is needed or immediately otherwise.
   * Locks on objects and items are requested on-demand.
   */
  protected void process(Object pParam) throws DriverException {
    // A new manager for each parameter, so each parameter's locks are released on their own.
    MultiLockManager multiLockManager = createMultiLockManager();

    try {
      // Each property name must be set and exist on the parameter. Otherwise a DriverException is
      // thrown before either pass runs and before any lock is taken.
      DynamicBeans.setPropertyValue(pParam, getPipelineChainIdPropertyName(), getPipelineChainId());
      DynamicBeans.setPropertyValue(pParam, getPipelineManagerPropertyName(), getPipelineManager());
      DynamicBeans.setPropertyValue(pParam, getPipelinePassPropertyName(), PIPELINE_FIRST_PASS);
      // The chain takes locks on demand through this manager; they are held across both passes
      // until the finally block.
      DynamicBeans.setPropertyValue(pParam, getLockManagerPropertyName(), multiLockManager);
    }
    catch (PropertyNotFoundException pnfe) {
      throw new DriverException(pnfe);
    }

    try {
      // The second pass runs only if the first completes, on the same parameter object, so state
      // set in the first pass is visible to the second.
      getPipelineManager().runProcess(getPipelineChainId(), pParam);
      DynamicBeans.setPropertyValue(pParam, getPipelinePassPropertyName(), PIPELINE_SECOND_PASS);
      getPipelineManager().runProcess(getPipelineChainId(), pParam);
    }
    catch (RunProcessException rpe) {
      throw new DriverException(rpe);
    }
    catch (PropertyNotFoundException pnfe) {
      throw new DriverException(pnfe);
    }
    finally {

      // get boolean status
      boolean commitNeeded = false;
      // A null commit-needed value counts as false, so locks are released at once.
      Boolean commitNeededBool = getCommitNeeded(pParam);
      if (commitNeededBool != null) {
        commitNeeded = commitNeededBool.booleanValue();
      }

      // release locks on completion of the current transaction
      if (commitNeeded) {
        try {
          // Locks are tied to the current transaction and released when it completes, so they stay
          // held until its changes are committed or rolled back.
          Transaction currentTransaction = getTransactionManager().getTransaction();
          multiLockManager.releaseAllLocksWithTransaction(currentTransaction);
        }
        catch (SystemException se) {
          if (isLoggingWarning()) {
            logWarning("Failed to get current transaction", se);
          }
          // release locks separately as a fall-back.
          multiLockManager.releaseAllLocks();
        }
        catch (MultiLockManagerException mlme) {
          if (isLoggingWarning()) {
            logWarning("Failed to release locks with transaction completion", mlme);
          }
        }
      }

      // release immediately if no transactions are involved.
      else {
        multiLockManager.releaseAllLocks();
      }
    }
  }
}
