/*
 * Logs a pipeline parameter into a repository item, updating a matching item when one exists
 * rather than always creating a new one. getLogRepositoryItem runs the configured RQL search
 * statement. Its arguments are values read from the parameter through the sub-property paths in
 * itemSearchParameters. When the search finds nothing, it falls back to the parent's
 * createLogRepositoryItem. checkProperties adds one requirement to the parent's checks: a search
 * statement must be set before the service starts.
 */
package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.ArrayList;
import java.util.Iterator;

public class UpdatableRepositoryLoggerProcessor extends RepositoryLoggerProcessor {
    public static String CLASS_VERSION =
            "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/UpdatableRepositoryLoggerProcessor.java#2 $$Change: 651448 $";

    private RqlStatement mItemSearchStatement;

    public RqlStatement getItemSearchStatement() {
        return mItemSearchStatement;
    }

    public void setItemSearchStatement(RqlStatement pItemSearchStatement) {
        mItemSearchStatement = pItemSearchStatement;
    }

    /**
     * Sub-property paths on the pipeline parameter. The value read from entry i becomes query
     * argument i, so the array order must match the ?0, ?1 placeholders in the search statement.
     */
    private String[] mItemSearchParameters;

    public String[] getItemSearchParameters() {
        return mItemSearchParameters;
    }

    public void setItemSearchParameters(String[] pItemSearchParameters) {
        mItemSearchParameters = pItemSearchParameters;
    }

    /**
     * Debug the fact that some required properties are not set
     *
     * @throws ServiceException - exception that contains a list of not set required properties
     */
    @Override
    public void checkProperties() throws ServiceException {
        // The logger's own properties first, then the search statement.
        super.checkProperties();
        ArrayList<String> unsetProperties = new ArrayList<String>();
        if (getItemSearchStatement() == null) {
            unsetProperties.add("itemSearchStatement");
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
     * @return MutableRepositoryItem to which repository properties to be set
     */
    @Override
    public MutableRepositoryItem getLogRepositoryItem(Object pParam) throws Exception {
        // Search first, create second. When a matching row already exists it is updated instead of
        // duplicated, and a new item is made only when the search returns null.
        MutableRepositoryItem item = searchRepositoryItem(pParam);
        if (item == null){
            item = createLogRepositoryItem();
        }
        return item;
    }

    private MutableRepositoryItem searchRepositoryItem(Object pParam)
            throws RepositoryException, PropertyNotFoundException {
        Object[] searchValues;
        if (mItemSearchParameters != null){
            searchValues = new Object[mItemSearchParameters.length];
            for (int i = 0; i < mItemSearchParameters.length; i++) {
                searchValues[i] = DynamicBeans.getSubPropertyValue(pParam, mItemSearchParameters[i]);
            }
        } else {
            // With no parameter paths configured, the query runs with an empty argument array. The
            // statement can then only refer to fixed values.
            searchValues = new Object[0];
        }

        RepositoryView view = getLogRepository().getView(getLogItemDescriptorName());
        RepositoryItem[] result = mItemSearchStatement.executeQuery (view, searchValues);
        if ((result == null) || (result.length == 0)) {
            return null;
        } else if (result.length > 1 && isLoggingWarning()){
            logWarning("Found more than 1 record for " + getLogItemDescriptorName() +
                    " using \"" + mItemSearchStatement.toString() + "\" query");
        }
        // The query result is read-only. This gives the mutable form that the logger sets the
        // parameter's properties on.
        return RepositoryUtils.getMutableRepositoryItem(result[0]);
    }
}
