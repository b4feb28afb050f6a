package atg.reporting.datawarehouse.loader;

import atg.nucleus.GenericService;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

/**
 * This loader status listener moves log files that have finished loading to 
 * another location, if one is specified. All paths must be specified relative
 * to the VFS specified or to the VFS that the log file is currently located on.
 * A prefix or suffix value can be specified that will prepended or appended to 
 * the move file name and location. To ensure that files are not deleted 
 * inappropriately the move will not occur if a file with the same path and name
 * already exists on the destination VFS.
 */
public class LogFileMoveListener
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/LogFileMoveListener.java#2 $$Change: 651448 $";
  
  //-------------------------------------
  private VirtualFileSystem mDestinationFileSystem;
  /**
   * The prefix is prepended to the full absolute path, so it acts as a directory prefix:
   * "/archive" with "/logs/a.log" gives "/archive/logs/a.log". Null means none.
   */
  private String mNamePrefix;
  /**
   * The suffix is appended to the whole path: ".done" turns "/logs/a.log" into "/logs/a.log.done".
   * Null means none.
   */
  private String mNameSuffix;

  
  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  /**
   * property: virtualFileSystem
   */
  public void setVirtualFileSystem( VirtualFileSystem pDestinationFileSystem) { mDestinationFileSystem = pDestinationFileSystem; }
  /**
   * The public property is named virtualFileSystem but holds the destination file system. Null
   * means the source file's own file system.
   */
  public VirtualFileSystem getVirtualFileSystem() { return mDestinationFileSystem; }

  //-------------------------------------
  /**
   * property: namePrefix
   */
  public void setNamePrefix( String pNamePrefix) { mNamePrefix = pNamePrefix; }
  public String getNamePrefix() { return mNamePrefix; }

  //-------------------------------------
  /**
   * property: nameSuffix
   */
  public void setNameSuffix( String pNameSuffix) { mNameSuffix = pNameSuffix; }
  public String getNameSuffix() { return mNameSuffix; }

  //-------------------------------------
  /**
   * This method handles a load status event.  It moves completed load file, 
   * if appropriate to another location.
   * 
   * @param pEvent the event that occurred
   */
  public void handleLoadStatusEvent( LoadStatusEvent pEvent)
  {
    Loader loader = pEvent.getLoader();
    String status = pEvent.getStatus();
    
    if (status.equals( loader.getStatusDoneValue()))
    {
      // Unlike the delete listener, a missing source file is skipped here without any log message.
      VirtualFile file = pEvent.getFile();
      
      // Check that the file exists.
      if (file.exists())
      {
        // Get the destination file system, or default to source one.
        VirtualFileSystem vfs = getVirtualFileSystem();
        // When the destination is the source VFS and neither prefix nor suffix is set, the target
        // path equals the source path. The exists check below then blocks the move with a warning.
        if (vfs == null)
        {
          vfs = file.getFileSystem();
        }
        
        // Construct the path
        StringBuffer path = new StringBuffer();
        
        if (getNamePrefix() != null)
        {
          path.append( getNamePrefix());
        }
        
        path.append( file.getAbsolutePath());
        
        if (getNameSuffix() != null)
        {
          path.append( getNameSuffix());
        }

        // Get the destination file
        VirtualFile newFile = vfs.getFile( path.toString());

        // An existing destination file is never overwritten, so earlier moved logs are kept.
        if (!newFile.exists())
        {
          if (isLoggingDebug())
          {
            logDebug( "Moving " + file.getFileSystem().getVFSName() + ":" +
                      file.getAbsolutePath() + " to " + vfs.getVFSName() + ":" +
                      newFile.getAbsolutePath());
          }

          // Move the file.
          boolean success = file.renameTo( newFile);
          // A failed rename leaves the file at its original location. It is only logged as a
          // warning.
          if (!success)
          {
            if (isLoggingWarning())
            {
              logWarning( "Could not move file");
            }
          }          
        }
        else
        {
          if (isLoggingWarning())
          {
            logWarning( "Not moving file, " + vfs.getVFSName() + ":" +
                        newFile.getAbsolutePath() + " already exists.");
          }
        }
      }
    }
  }

}
