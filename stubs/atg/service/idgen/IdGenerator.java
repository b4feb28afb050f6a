/* Stand-in for the host container's id generator: in-process, thread-safe counters per id space. */
package atg.service.idgen;

import atg.nucleus.GenericService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Each id space (null is a space of its own) counts up from initialId. */
public class IdGenerator extends GenericService {
  private final Map<String, AtomicLong> mSpaces = new ConcurrentHashMap<>();
  private long mInitialId = 1;

  public long getInitialId() { return mInitialId; }
  public void setInitialId(long pInitialId) { mInitialId = pInitialId; }

  /** The next id of the space. */
  public long generateLongId(String pIdSpaceName) {
    return mSpaces.computeIfAbsent(pIdSpaceName == null ? "" : pIdSpaceName, k -> new AtomicLong(mInitialId))
      .getAndIncrement();
  }

  /** The next id of the space, as text. */
  public String generateStringId(String pIdSpaceName) { return String.valueOf(generateLongId(pIdSpaceName)); }
}
