package atg.reporting.datawarehouse.loader;

import atg.nucleus.GenericService;
import atg.vfs.VirtualFile;

/**
 * This class deletes log files for completed jobs. It acts as a Loader Status 
 * Listener and responds to events that report changes in the load status of the
 * associated loaders.
 */
public class LogFileDeleteListener
  extends GenericService
  implements LoadStatusListener
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  //-------------------------------------
  //Static variables
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/LogFileDeleteListener.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  /**
   * This method handles a load status event. If the load event reports that a 
   * load file is done, the load file is deleted.
   * 
   * @param pEvent the event that occurred
   */
  public void handleLoadStatusEvent( LoadStatusEvent pEvent)
  {
    Loader loader = pEvent.getLoader();
    String status = pEvent.getStatus();
    
    // Only the loader's done status triggers deletion; every other status is ignored. The status
    // must not be null.
    if (status.equals( loader.getStatusDoneValue()))
    {
      VirtualFile file = pEvent.getFile();
      
      // Check that the file exists
      if (file.exists())
      {
        if (isLoggingDebug())
        {
          logDebug( "Deleting " + file.getAbsolutePath());
        }
        
        // A failed delete leaves the file in place and is logged only at debug level. No exception
        // is raised.
        boolean success = file.delete();
        if (!success)
        {
          if (isLoggingDebug())
          {
            logDebug( "File could not be deleted.");
          }
        }
      }
      else
      {
        // A file already gone, for instance moved or compressed by another listener on the same
        // event, only causes a warning.
        if (isLoggingWarning())
        {
          logWarning( "Could not find file " + file.getAbsolutePath() +
                      " for deletion.");
        }
      }
    }
  }


}
