package atg.reporting.datawarehouse.loader;

import atg.nucleus.GenericService;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class GZips log files of completed jobs.  The input file is deleted 
 * after GZIP compression.  The output file name is the input file name 
 * postfixed with ".gz".  If an output file already exists, the compression is
 * not done.  This acts as a Loader Status Listener and responds to events that
 * report changes in the load status of the associated loaders.
 */
public class LogFileGZipListener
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
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/LogFileGZipListener.java#2 $$Change: 651448 $";
  
  //-------------------------------------
  private int mBufferSize = 256*1024; 


  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  /**
   * property: bufferSize
   */
  public void setBufferSize( int pBufferSize) { mBufferSize = pBufferSize; }
  /**
   * Defaults to 256*1024 = 262144 bytes. The value must be positive, since a zero-length buffer
   * makes the copy loop stop before reading anything.
   */
  public int getBufferSize() { return mBufferSize; }


  //-------------------------------------
  /**
   * This method handles a load status event.  If the load event reports that
   * a load file is done, the load file is GZIP compressed.
   * 
   * @param pEvent the event that occurred
   */
  public void handleLoadStatusEvent( LoadStatusEvent pEvent)
  {
    Loader loader = pEvent.getLoader();
    String status = pEvent.getStatus();

    if (status.equals( loader.getStatusDoneValue()))
    {
      VirtualFile file = pEvent.getFile();
      
      VirtualFileSystem vfs = file.getFileSystem();
      
      StringBuffer path = new StringBuffer( file.getAbsolutePath());
      // The archive sits beside the input on the same VFS: "/logs/a.log" becomes "/logs/a.log.gz".
      path.append( ".gz");

      VirtualFile gzipFile = vfs.getFile( path.toString());
      
      // An existing archive is never overwritten. In that case the source log stays uncompressed
      // and in place.
      if (!gzipFile.exists())
      {
        GZIPOutputStream gzipOut = null;
        InputStream in = null;
        try
        {
          gzipOut = new GZIPOutputStream( gzipFile.getOutputStream());
          in = file.getInputStream();
          
          // Transfer bytes from the input file to the compressed file
          byte[] buffer = new byte[ getBufferSize()];
          
          int count;
          // read() returns -1 at end of stream, which ends the loop. Only the count actually read
          // is written.
          while ((count = in.read( buffer, 0, buffer.length)) > 0) 
          {
            gzipOut.write( buffer, 0, count);
          }
          
          // Complete the GZIP file
          gzipOut.finish();
          // finish() writes the GZIP trailer before the stream is closed. The archive is complete
          // only after this point.
          gzipOut.close();
          
          in.close();
          
          // Delete the old file
          boolean success = file.delete();
          // The source is deleted only after the archive was fully written. A failed delete leaves
          // both files and logs a warning.
          if (!success)
          {
            if (isLoggingWarning())
            {
              logWarning( "Could not delete " + vfs.getVFSName() + ":" +
                          file.getAbsolutePath() + " after compression.");
            }
          }
        }
        catch (IOException ioe)
        {
          // On IOException the source is not deleted, because the delete comes after the copy. The
          // error is logged and not rethrown; both streams are closed and the partial archive is
          // deleted, so a later run can compress the file again.
          if (isLoggingError())
          {
            logError( ioe);
          }
          try
          {
            if (in != null)
              in.close();
            if (gzipOut != null)
              gzipOut.close();
          }
          catch (IOException closeException)
          {
          }
          gzipFile.delete();
        }
      }
      else
      {
        if (isLoggingWarning())
        {
          logWarning( "File not compressed: " + vfs.getVFSName() + ":" +
                      gzipFile.getAbsolutePath() + " already exists.");
        }
      }
    }
  }
}
