/* Stand-in for the host container's pipeline result: the errors a chain run collected, by key. */
package atg.service.pipeline;

public interface PipelineResult {
  boolean hasErrors();
  Object[] getErrorKeys();
  Object getError(Object pKey);
  void addError(Object pKey, Object pError);
}
