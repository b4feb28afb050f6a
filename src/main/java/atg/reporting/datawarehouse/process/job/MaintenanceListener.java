package atg.reporting.datawarehouse.process.job;

import atg.repository.RepositoryItem;

/**
 * Callbacks around a maintenance run: handleStart first, handleItemUpdate for each updated item,
 * then handleFinish. Implementations may keep per-run state between these calls.
 */
public interface MaintenanceListener
{

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/MaintenanceListener.java#2 $$Change: 651448 $";

  /**
   * Fired before the processing of any specific repository items
   * 
   */
  public void handleStart ();

  /**
   * Fired after the updating of each item in the maintenance list
   * 
   * @param pItem - updated item
   * @param pRefencedItem - new link item
   */
  public void handleItemUpdate (RepositoryItem pItem,
                                RepositoryItem pRefencedItem);

  /**
   * Fired after all items in the maintenance list have been processed
   * 
   */
  public void handleFinish ();
}
