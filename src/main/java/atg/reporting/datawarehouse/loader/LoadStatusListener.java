package atg.reporting.datawarehouse.loader;

import java.util.EventListener;

/**
 * This listener is used to receive changes in the load status.  This is used 
 * to perform cleanup on the log files after the load has finished.
 */
public interface LoadStatusListener
  extends EventListener
{
  //---------------------------------------------------------------------------
  // CLASS VARIABLES
  //---------------------------------------------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/LoadStatusListener.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  /**
   * This method handles a load status event.
   * 
   * @param pEvent the event that occurred
   */
  public void handleLoadStatusEvent( LoadStatusEvent pEvent);

}
