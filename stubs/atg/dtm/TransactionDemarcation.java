/* Stand-in for the host container's transaction demarcation over a JTA TransactionManager: REQUIRED and REQUIRES_NEW. */
package atg.dtm;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * begin(tm) joins the current transaction or starts one (REQUIRED); begin(tm, 4) suspends the
 * current transaction, if any, and starts a new one (REQUIRES_NEW). end(rollback) commits or rolls
 * back the transaction begin started (a joined one is only marked rollback-only) and resumes the
 * suspended one. end does nothing if begin did not succeed.
 */
public class TransactionDemarcation {
  public static final int REQUIRED = 1;
  public static final int REQUIRES_NEW = 4;

  private TransactionManager mTransactionManager;
  private Transaction mSuspended;
  private boolean mStarted;
  private boolean mActive;

  public void begin(TransactionManager pTransactionManager) throws TransactionDemarcationException {
    begin(pTransactionManager, REQUIRED);
  }

  public void begin(TransactionManager pTransactionManager, int pMode) throws TransactionDemarcationException {
    if (pMode != REQUIRED && pMode != REQUIRES_NEW)
      throw new TransactionDemarcationException("unsupported transaction demarcation mode " + pMode);
    if (pTransactionManager == null)
      throw new TransactionDemarcationException("no transaction manager");
    if (mActive)
      throw new TransactionDemarcationException("begin called twice without end");
    mTransactionManager = pTransactionManager;
    mSuspended = null;
    mStarted = false;
    try {
      boolean current = pTransactionManager.getStatus() != Status.STATUS_NO_TRANSACTION;
      if (pMode == REQUIRES_NEW && current)
        mSuspended = pTransactionManager.suspend();
      if (pMode == REQUIRES_NEW || !current) {
        pTransactionManager.begin();
        mStarted = true;
      }
      mActive = true;
    } catch (Exception e) {
      resumeSuspended();
      throw new TransactionDemarcationException("could not begin transaction: " + e, e);
    }
  }

  public void end(boolean pRollback) throws TransactionDemarcationException {
    if (!mActive)
      return;
    mActive = false;
    TransactionManager tm = mTransactionManager;
    try {
      if (mStarted) {
        if (pRollback || tm.getStatus() == Status.STATUS_MARKED_ROLLBACK)
          tm.rollback();
        else
          tm.commit();
      } else if (pRollback && tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
        tm.setRollbackOnly();
      }
    } catch (Exception e) {
      throw new TransactionDemarcationException("could not " + (pRollback ? "roll back" : "commit")
                                                + " transaction: " + e, e);
    } finally {
      resumeSuspended();
    }
  }

  private void resumeSuspended() throws TransactionDemarcationException {
    Transaction suspended = mSuspended;
    mSuspended = null;
    if (suspended != null) {
      try {
        mTransactionManager.resume(suspended);
      } catch (Exception e) {
        throw new TransactionDemarcationException("could not resume suspended transaction: " + e, e);
      }
    }
  }
}
