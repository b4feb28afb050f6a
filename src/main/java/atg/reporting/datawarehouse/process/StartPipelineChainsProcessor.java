package atg.reporting.datawarehouse.process;

import atg.nucleus.ServiceException;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Starts pipeline chains.
 *
 */
public class StartPipelineChainsProcessor extends BasePipelineProcessor {
    public static String CLASS_VERSION =
            "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/StartPipelineChainsProcessor.java#2 $$Change: 651448 $";

    //-----------------------------------------------------------
    // Property PipelineManager
    private PipelineManager mPipelineManager;

    public PipelineManager getPipelineManager () {
        return mPipelineManager;
    }

    public void setPipelineManager (PipelineManager pPipelineManager) {
        mPipelineManager = pPipelineManager;
    }

    //-----------------------------------------------------------
    // Property PipelineChainNames
    private String[] mPipelineChainNames;

    /**
     * A null or empty array is allowed; runProcess then runs nothing and returns 1.
     */
    public String[] getPipelineChainNames(){
        return mPipelineChainNames;
    }

    public void setPipelineChainNames(String[] pNames){
        mPipelineChainNames = pNames;
    }

    //-----------------------------------------------------------

    /**
     * Debug the fact that some required properties are not set
     *
     * @throws ServiceException - exception that contains a list of not set required properties
     */
    @Override
    public void checkProperties() throws ServiceException {
        ArrayList<String> unsetProperties = new ArrayList<String>();
        // Only the manager is required; chain names are optional.
        if (mPipelineManager == null) {
            unsetProperties.add("pipelineManager");
        }
        if (unsetProperties.size() != 0){
            String message = "Properties are not set: ";
            Iterator<String> it = unsetProperties.iterator();
            if (it.hasNext()) {
                message += it.next();
            }
            while (it.hasNext()) {
                message += ", " + it.next();
            }

            if (isLoggingError()){
                logError(message);
            }

            throw new ServiceException(message);
        }
    }

    /**
     * Run the processor, runs each configured pipeline chain with the pipeline parameter.
     *
     * @param pParam pipeline parameter
     * @param pResult - pipeline result
     * @return existing pipeline chain
     * @throws Exception if a pipeline chain fails to run
     */
    @Override
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
        if (isLoggingDebug()){
            String className = "unknown";
            if (pParam != null) {
                className = pParam.getClass().getName();
            }
            logDebug("Pipeline parameter (" + className + "): " + pParam);
        }
        // Chains run in array order, all with the same pParam, so each chain sees any changes the
        // earlier ones made to it.
        if ((mPipelineChainNames != null) && (mPipelineChainNames.length != 0)){
            for (String pipelineChainName : mPipelineChainNames) {
                if (isLoggingDebug()){
                    logDebug("Running pipeline chain " + pipelineChainName);
                }
                // Each chain run produces its own PipelineResult, so its errors do not reach
                // pResult unless they are copied over.
                PipelineResult result = mPipelineManager.runProcess(pipelineChainName, pParam);
                // The first chain with errors stops the loop; the remaining chains do not run.
                if (result.hasErrors()) {
                    // Parameter pResult might be different from result if pParam is PipelineResult
                    // If it is the case, we have to copy errors from new pipeline result to
                    // the current pipeline result.
                    Object[] errorKeys = result.getErrorKeys();
                    if (errorKeys != null){
                        for (Object errorKey : errorKeys){
                            Object error = result.getError(errorKey);
                            if (isLoggingDebug()){
                                logDebug("Pipeline chain " + pipelineChainName + " returns error: key="
                                        + errorKey + "; error=" + error);
                            }
                            pResult.addError(errorKey, error);
                        }
                    }
                    // Error has been generated - we don't overwrite it
                    return -1;
                }
            }
        }

        // Reached when every chain succeeded or none was configured.
        return 1;
    }
}
