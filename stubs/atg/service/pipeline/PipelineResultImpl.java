/* Stand-in for the host container's pipeline result: errors kept in insertion order. */
package atg.service.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineResultImpl implements PipelineResult {
  private final Map<Object, Object> mErrors = new LinkedHashMap<>();

  public synchronized boolean hasErrors() { return !mErrors.isEmpty(); }
  public synchronized Object[] getErrorKeys() { return mErrors.keySet().toArray(); }
  public synchronized Object getError(Object pKey) { return mErrors.get(pKey); }
  public synchronized void addError(Object pKey, Object pError) { mErrors.put(pKey, pError); }
  public synchronized String toString() { return "PipelineResult errors=" + mErrors; }
}
