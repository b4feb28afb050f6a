/* Stand-in for the host container's lock manager: in-process exclusive locks per key, reentrant per owner thread, reported as global. */
package atg.service.lockmanager;

import atg.nucleus.GenericService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClientLockManager extends GenericService {
  private static class Lock {
    Thread mOwner;
    int mCount;
  }

  private final Map<Object, Lock> mLocks = new HashMap<>();
  private final Map<Thread, Object> mWaiting = new HashMap<>();

  /** Takes the write lock on pKey for the current thread, waiting as long as it takes. */
  public boolean acquireWriteLock(Object pKey) throws DeadlockException {
    try {
      return acquireWriteLock(pKey, Thread.currentThread(), -1);
    } catch (TimeExceededException e) {
      throw new DeadlockException(e.getMessage());
    }
  }

  /**
   * Takes the write lock on pKey for pOwner, waiting at most pTimeout ms (forever if negative).
   * Returns true: the lock is global, there being only this process.
   */
  public synchronized boolean acquireWriteLock(Object pKey, Thread pOwner, long pTimeout)
    throws DeadlockException, TimeExceededException
  {
    long end = System.currentTimeMillis() + pTimeout;
    Lock lock;
    while ((lock = mLocks.get(pKey)) != null && lock.mOwner != pOwner) {
      if (waitsOn(lock.mOwner, pOwner))
        throw new DeadlockException("deadlock: " + pOwner.getName() + " waiting for lock " + pKey
                                    + " held by " + lock.mOwner.getName());
      long wait = pTimeout < 0 ? 0 : end - System.currentTimeMillis();
      if (pTimeout >= 0 && wait <= 0)
        throw new TimeExceededException("timed out after " + pTimeout + " ms waiting for lock " + pKey);
      mWaiting.put(pOwner, pKey);
      try {
        wait(wait);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new TimeExceededException("interrupted waiting for lock " + pKey);
      } finally {
        mWaiting.remove(pOwner);
      }
    }
    if (lock == null) {
      lock = new Lock();
      lock.mOwner = pOwner;
      mLocks.put(pKey, lock);
    }
    lock.mCount++;
    if (isLoggingDebug())
      logDebug("write lock " + pKey + " held by " + pOwner.getName() + " (" + lock.mCount + ")");
    return true;
  }

  /** True if pHolder is (through the owners of the locks it waits for) waiting on pThread. */
  private boolean waitsOn(Thread pHolder, Thread pThread) {
    Set<Thread> seen = new HashSet<>();
    for (Thread t = pHolder; t != null && seen.add(t); ) {
      if (t == pThread)
        return true;
      Object key = mWaiting.get(t);
      Lock lock = key == null ? null : mLocks.get(key);
      t = lock == null ? null : lock.mOwner;
    }
    return false;
  }

  /** Releases one hold of the current thread on the write lock of pKey. */
  public void releaseWriteLock(Object pKey) throws LockManagerException {
    releaseWriteLock(pKey, Thread.currentThread(), false);
  }

  /** Releases pOwner's write lock on pKey: every hold if pAll, else one. */
  public synchronized void releaseWriteLock(Object pKey, Thread pOwner, boolean pAll) throws LockManagerException {
    Lock lock = mLocks.get(pKey);
    if (lock == null || lock.mOwner != pOwner)
      throw new LockManagerException("lock " + pKey + " is not held by " + pOwner.getName());
    if (pAll || --lock.mCount == 0) {
      mLocks.remove(pKey);
      notifyAll();
    }
  }
}
