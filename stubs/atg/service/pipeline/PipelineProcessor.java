/* Stand-in for the host container's pipeline processor: one link's work; its return code picks the next link. */
package atg.service.pipeline;

public interface PipelineProcessor {
  /** Processes pParam; the returned code selects the next link of the chain. */
  int runProcess(Object pParam, PipelineResult pResult) throws Exception;

  /** The return codes runProcess may give. */
  int[] getRetCodes();
}
