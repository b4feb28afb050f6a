package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.loader.TimeRepositoryLoader;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.transaction.TransactionManager;

/**
 * Finds the time-of-day dimension item for a timestamp on the pipeline parameter. If the item is
 * missing, it is loaded inside a transaction before being written back to the parameter.
 */
public class TimeLookupProcessor extends BasePipelineProcessor {
    public static String CLASS_VERSION =
            "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/TimeLookupProcessor.java#2 $$Change: 651448 $";

	//-------------------------------------
	// property: TimeRepositoryLoader
    private TimeRepositoryLoader mTimeRepositoryLoader;
    /**
     * @return TimeRepositoryLoader instance to be used for loading time of day items
     */
    public TimeRepositoryLoader getTimeRepositoryLoader() {
		return mTimeRepositoryLoader;
	}

    /**
     * Set an instance of TimeRepositoryLoader that is used for loading time of day items
     * @param pTimeRepositoryLoader - repository loader
     */
    public void setTimeRepositoryLoader(TimeRepositoryLoader pTimeRepositoryLoader) {
		this.mTimeRepositoryLoader = pTimeRepositoryLoader;
	}

    //-------------------------------------
    // property: TimestampPropertyName
    String mTimestampPropertyName;
    /**
     * Get a property name of the pipeline parameter that will be searched for the timestamp property
     * using the DynamicBeans.getSubPropertyValue.
     *
     * @return The property name of timestamp this processor looks up for the TimeDimension item
     */
    public String getTimestampPropertyName() {
        return mTimestampPropertyName;
    }
    /**
     * Set a property name of the pipeline parameter to be searched for the timestamp
     * using the DynamicBeans.getSubPropertyValue.
     *
     * @param pTimestampPropertyName - the property name of timestamp for searching the TimeDimension item
     */
    public void setTimestampPropertyName(String pTimestampPropertyName) {
        this.mTimestampPropertyName = pTimestampPropertyName;
    }

    //-------------------------------------
    // property: TimeDimensionPropertyName
    String mTimeDimensionPropertyName;
    /**
     * Get the property name where TimeDimension item is stored to the pipeline
     *
     * @return The property name where TimeDimension item is stored to the pipeline
     */
    public String getTimeDimensionPropertyName() {
        return mTimeDimensionPropertyName;
    }
    /**
     * Set the property name where TimeDimension item is stored to the pipeline
     *
     * @param pPropertyName - Property name for storing TimeDimension item to the pipeline
     */
    public void setTimeDimensionPropertyName(String pPropertyName) {
        mTimeDimensionPropertyName = pPropertyName;
    }

    //-------------------------------------
    // property: TransactionManager
    TransactionManager mTransactionManager;
    /**
     * @return TransactionManager instance to be used for looking for TimeDimension items.
     */
    public TransactionManager getTransactionManager() {
        return mTransactionManager;
    }
    /**
     * Set TransactionManager instance to be used for looking for TimeDimension items.
     *
     * @param pTransactionManager - the TransactionManager instance
     */
    public void setTransactionManager(TransactionManager pTransactionManager) {
        this.mTransactionManager = pTransactionManager;
    }

    /**
     * Debug the fact that some required properties are not set
     *
     * @throws ServiceException - exception that contains a list of not set required properties
     */
    @Override
    public void checkProperties() throws ServiceException {
        // Collects every unset property so the message lists all of them at once.
        ArrayList<String> unsetProperties = new ArrayList<String>();

        if (getTimeRepositoryLoader() == null) {
            unsetProperties.add("timeRepositoryLoader");
        }

        if (getTimestampPropertyName() == null) {
        	unsetProperties.add("timestampPropertyName");
        }

        if (getTimeDimensionPropertyName() == null) {
            unsetProperties.add("timeDimensionPropertyName");
        }

        if (getTransactionManager() == null) {
            unsetProperties.add("transactionManager");
        }

        if (unsetProperties.size() != 0){
            String message = "Properties not set: ";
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
     * Run the processor, finds TimeDimension item for the specified timestamp and writes it into the defined pipeline
     * parameter property.
     *
     * @param pParam pipeline parameter
     * @param pResult - pipeline result
     * @return existing pipeline chain
     * @throws Exception if the lookup, the load or the property access fails
     */
    @Override
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
        // The timestamp is read as a sub-property path and passed to the loader without a null
        // check.
        Date time = (Date) DynamicBeans.getSubPropertyValue(pParam, getTimestampPropertyName());
        // A plain lookup is tried first; a transaction is opened only when it finds nothing.
        Object timeOfDay = getTimeRepositoryLoader().lookupTimeOfDayItem(time);
        if (timeOfDay == null){
            TransactionDemarcation td = new TransactionDemarcation();
            // Stays true until the load succeeds, so a failure in begin or in the load ends the
            // transaction with a rollback.
            boolean rollback = true;
            try {
                td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
                timeOfDay = getTimeRepositoryLoader().loadTimeOfDayItem(time);
                rollback = false;
            } catch (Exception e) {
                if (isLoggingError()) {
                    logError(e);
                }
                // The record fails; no null item is written for it.
                throw e;
            } finally {
                try {
                    // Runs in finally so the demarcation is always ended, even if begin itself
                    // failed.
                    td.end(rollback);
                } catch (TransactionDemarcationException tde) {
                    if (isLoggingError()) {
                        logError(tde);
                    }
                    // A failed commit fails the record too; after a failed load its error goes on.
                    if (!rollback) {
                        throw tde;
                    }
                }
            }
        }

        // Replaces whatever value the property held before.
        DynamicBeans.setSubPropertyValue(pParam,getTimeDimensionPropertyName(), timeOfDay);
        // Returns 1 unless the load failed.
        return 1;
    }
}
