package atg.reporting.datawarehouse.process.job;

import atg.core.util.StringUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.loader.LoadStatusEvent;
import atg.reporting.datawarehouse.loader.LoadStatusListener;
import atg.reporting.datawarehouse.loader.Loader;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.rql.RqlStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.transaction.TransactionManager;

/**
 * Runs every configured maintenance job when a loader reports it is done. Each job runs in its own
 * transaction.
 */
public class MaintenanceService
  extends GenericService
  implements LoadStatusListener
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/MaintenanceService.java#2 $$Change: 651448 $";

  /* RqlStatement to find the item according to key properties. */
  private RqlStatement mFindItemsRqlStatement;

  /**
   * Return the value of property 'findItemsRqlStatement'.
   * 
   * @return the value of property 'findItemsRqlStatement'
   */
  public RqlStatement getFindItemsRqlStatement ()
  {
    return mFindItemsRqlStatement;
  }

  /**
   * Set the value of property 'findItemsRqlStatement'.
   * 
   * @param pFindItemsRqlStatement the findItemsRqlStatement to set
   */
  public void setFindItemsRqlStatement (RqlStatement pFindItemsRqlStatement)
  {
    this.mFindItemsRqlStatement = pFindItemsRqlStatement;
  }

  private MaintenanceJob[] mMaintenanceJobs;

  /**
   * Return the value of property 'maintenanceJobs'.
   * 
   * @return the value of property 'maintenanceJobs'
   */
  public MaintenanceJob[] getMaintenanceJobs ()
  {
    return mMaintenanceJobs;
  }

  /**
   * Set the value of property 'maintenanceJobs'.
   * 
   * @param pMaintenanceJobs the maintenanceJobs to set
   */
  public void setMaintenanceJobs (MaintenanceJob[] pMaintenanceJobs)
  {
    this.mMaintenanceJobs = pMaintenanceJobs;
  }

  /* TransactionManager service */
  private TransactionManager mTransactionManager;

  /**
   * Return the value of property 'transactionManager'.
   * 
   * @return the value of property 'transactionManager'
   */
  public TransactionManager getTransactionManager ()
  {
    return mTransactionManager;
  }

  /**
   * Set the value of property 'transactionManager'.
   * 
   * @param pTransactionManager the transactionManager to set
   */
  public void setTransactionManager (TransactionManager pTransactionManager)
  {
    this.mTransactionManager = pTransactionManager;
  }

  private Repository mRepository;

  /**
   * Return the value of property 'repository'.
   * 
   * @return the value of property 'repository'
   */
  public Repository getRepository ()
  {
    return mRepository;
  }

  /**
   * Set the value of property 'repository'.
   * 
   * @param pRepository the repository to set
   */
  public void setRepository (Repository pRepository)
  {
    this.mRepository = pRepository;
  }

  private String mItemDescriptorName;

  /**
   * Return the value of property 'itemDescriptorName'.
   * 
   * @return the value of property 'itemDescriptorName'
   */
  public String getItemDescriptorName ()
  {
    return mItemDescriptorName;
  }

  /**
   * Set the value of property 'itemDescriptorName'.
   * 
   * @param pItemDescriptorName the itemDescriptorName to set
   */
  public void setItemDescriptorName (String pItemDescriptorName)
  {
    this.mItemDescriptorName = pItemDescriptorName;
  }

  /**
   * The names of the properties to lookup.
   */
  private String[] mLookupProperties;

  /**
   * Return the value of property 'lookupProperties'.
   * 
   * @return the value of property 'lookupProperties'
   */
  public String[] getLookupProperties ()
  {
    return mLookupProperties;
  }

  /**
   * Set the value of property 'lookupProperties'. The lookup properties are the
   * properties used in the RQL statement provided for the search query.
   * 
   * @param pLookupProperties - the lookupProperties names in the order in the
   *          RQL statement to set
   */
  public void setLookupProperties (String[] pLookupProperties)
  {
    this.mLookupProperties = pLookupProperties;
  }

  /**
   * @see atg.nucleus.GenericService#doStartService()
   */
  @Override
  public void doStartService ()
    throws ServiceException
  {
    // Startup fails unless repository, find statement, item descriptor and transaction manager are
    // set.
    super.doStartService();
    checkProperties();
  }

  public RepositoryItem lookupRepositoryItem (MaintenanceJob pJob,
                                              RepositoryItem pMaintenanceItem)
    throws Exception
  {
    // Parameters follow the order of mLookupProperties, which must match the placeholders in the
    // find statement.
    Object[] params = pJob.getLookupParameters(pMaintenanceItem,
                                               mLookupProperties);
    RepositoryItem[] items = mFindItemsRqlStatement.executeQuery(
      mRepository.getView(mItemDescriptorName), params);
    // With no match the maintenance item stays unlinked.
    if ((items == null) || (items.length <= 0)) {
      return null;
    }
    // With several matches the first one is used, and a warning is logged.
    if (isLoggingWarning() && (items.length > 1)) {
      logWarning("Found more than one repository item: " + items.length
        + " at maintenance job '" + pJob.getName() + "'");
    }
    return items[0];
  }

  /**
   * Executes one job.
   * 
   * @param pJob job to execute
   */
  public void doExecuteJob (MaintenanceJob pJob)
  {
    if (isLoggingDebug()) {
      logDebug("Executing job: " + pJob.getName());
    }
    // Invalid jobs, for example ones whose required properties were unset, are skipped.
    if (!pJob.isValid()) {
      return;
    }

    RepositoryItem[] items = null;
    boolean success = true;
    int startIndex = 0;

    TransactionDemarcation td = new TransactionDemarcation();
    try {
      // One transaction covers every batch of the job, so any exception rolls back all of that
      // job's updates.
      td.begin(getTransactionManager());
      do {
        // get items to maintain
        items = pJob.getMaintenanceItems(startIndex);
        if (items == null || items.length == 0) {
          break;
        }

        if (isLoggingDebug()) {
          logDebug("MaintenanceItems: " + items.length);
        }

        // iterate through found items and update them
        for (int i = 0; i < items.length; i++) {
          if (isLoggingDebug()) {
            logDebug("item: " + items[i]);
          }
          RepositoryItem item = lookupRepositoryItem(pJob, items[i]);
          if (item != null) {
            // referenced item exists
            pJob.updateMaintenanceItem(items[i], item);
          }
          else {
            // Linked items drop out of the search, so the next query at the same index would skip
            // only the items updated so far. Only unmatched items remain in front and must be
            // stepped over. Example: with batch 100 and 3 unmatched items, the next query starts
            // at 3.
            startIndex++;
          }
        }
      }
      while (pJob.getBatchSize() != 0 && items != null && items.length != 0);
    }
    catch (Exception re) {
      // set 'success' flag to mark a transaction as failed
      success = false;
      if (isLoggingError()) {
        logError(re);
      }
    }
    finally {
      try {
        // Passing true rolls the transaction back.
        td.end(!success);
      }
      catch (TransactionDemarcationException tde) {
        if (isLoggingError()) {
          logError(tde);
        }
      }
    }

  }

  /**
   * For each job call <code>doExecuteJob</code> method.
   */
  public void doExecuteService ()
  {
    if (isLoggingDebug()) {
      logDebug("doExecuteService: start");
    }

    if (mMaintenanceJobs != null) {
      for (int i = 0; i < mMaintenanceJobs.length; i++) {
        doExecuteJob(mMaintenanceJobs[i]);
      }
    }

    if (isLoggingDebug()) {
      logDebug("doExecuteService: end");
    }
  }

  /**
   * Check required properties.
   * 
   * @throws ServiceException if some properties are not set
   */
  protected void checkProperties ()
    throws ServiceException
  {
    List requiredProperties = new ArrayList();

    if (mRepository == null) {
      requiredProperties.add("repository");
    }
    if (mFindItemsRqlStatement == null) {
      requiredProperties.add("findItemsRqlStatement");
    }
    if (mItemDescriptorName == null) {
      requiredProperties.add("itemDescriptorName");
    }
    if (mItemDescriptorName == null) {
      requiredProperties.add("itemDescriptorName");
    }
    if (mTransactionManager == null) {
      requiredProperties.add("transactionManager");
    }

    if (requiredProperties.size() != 0) {
      StringBuffer message = new StringBuffer("Required properties are not set: ");
      Enumeration propertiesEnum = Collections.enumeration(requiredProperties);
      StringUtils.makeList(propertiesEnum, ", ", message);
      if (isLoggingError()) {
        logError(message.toString());
      }
      throw new ServiceException(message.toString());
    }
  }

  @Override
  public void handleLoadStatusEvent (LoadStatusEvent pEvent)
  {
    Loader loader = pEvent.getLoader();
    String status = pEvent.getStatus();
    // Only the loader's done status starts maintenance; other statuses are ignored.
    if (status.equals(loader.getStatusDoneValue())) {
      doExecuteService();
    }
  }

}
