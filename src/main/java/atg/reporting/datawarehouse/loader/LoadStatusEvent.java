/*
 * Carries one change in a loader's load status to LoadStatusListener objects, such as the log file
 * delete, gzip and move listeners. The loader is stored as the event source, next to the load id,
 * the status string and the log file. Listeners act only when the status equals the loader's
 * getStatusDoneValue(), and then use the file.
 */
package atg.reporting.datawarehouse.loader;

import atg.vfs.VirtualFile;

import java.util.EventObject;

public class LoadStatusEvent
  extends EventObject
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  //-------------------------------------
  // Static variables
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/LoadStatusEvent.java#2 $$Change: 651448 $";

  //-------------------------------------
  private String mStatus;
  /**
   * Id of the load run that this status change belongs to.
   */
  private String mLoadId;
  /**
   * Log file of the load; listeners delete, compress or move it when the status is done.
   */
  private VirtualFile mFile;

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  /**
   * property: status
   */
  public String getStatus() { return mStatus; }

  //-------------------------------------
  /**
   * property: loadId
   */
  public String getLoadId() { return mLoadId; }

  //-------------------------------------
  /**
   * property: file
   */
  public VirtualFile getFile() { return mFile; }

  //-------------------------------------
  public Loader getLoader()
  {
    // The source is always the Loader given to the constructor, so this cast holds for events
    // built here.
    return (Loader) getSource();
  }


  //---------------------------------------------------------------------------
  // CONSTRUCTOR
  //---------------------------------------------------------------------------
  //-------------------------------------
  public LoadStatusEvent( Loader pLoader, String pLoadId, String pStatus, VirtualFile pFile)
  {
    // EventObject rejects a null source with IllegalArgumentException, so each event needs a
    // loader.
    super (pLoader);

    // The three values are stored as given, with no null checks; listeners call equals() on the
    // status, so it must not be null.
    mStatus = pStatus;
    mLoadId = pLoadId;
    mFile   = pFile;
  }

}
