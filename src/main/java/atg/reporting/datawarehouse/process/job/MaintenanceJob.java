package atg.reporting.datawarehouse.process.job;

import atg.repository.RepositoryItem;

/**
 * Interface for the Maintenance job that is executed by
 * {@link MaintenanceService} object.
 */
public interface MaintenanceJob
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/MaintenanceJob.java#2 $$Change: 651448 $";

  /**
   * Checked by MaintenanceService before each run, and a job that returns false is skipped before
   * any transaction begins. MaintenanceJobImpl sets this from its required-property check at
   * service start, so it stays false until that check has passed.
   */
  boolean isValid ();

  /**
   * Gets the job name.
   */
  String getName ();

  /**
   * Return a list of the {@link RepositoryItem} instances to be maintained.
   * 
   * @param pStartIndex
   *          - in the Batch mode the starting index in a batch, otherwise the
   *          value is equal to zero.
   * @return the list of the {@link RepositoryItem} instances to be maintained
   *         or null.
   * @throws Exception
   */
  public RepositoryItem[] getMaintenanceItems (int pStartIndex)
    throws Exception;

  /**
   * Return values that are used to lookup in the repository an item associated
   * with the pLookupParameters provided
   * 
   * @param pItem
   *          - item to read the lookup values from
   * @param pLookupParameters
   *          - names of the lookup parameters
   */
  public Object[] getLookupParameters (RepositoryItem pItem,
                                       String[] pLookupParameters)
    throws Exception;

  /**
   * Update the maintenance item with the provided update item.
   * 
   * @param pMaintenanceItem
   *          - item to be updated
   * @param pUpdateItem
   *          - item to be used to update the pMaintenanceItem
   * @throws Exception
   */
  public void updateMaintenanceItem (RepositoryItem pMaintenanceItem,
                                     RepositoryItem pUpdateItem)
    throws Exception;

  /**
   * Provide the Batch Size for the job.
   */
  int getBatchSize ();
}
