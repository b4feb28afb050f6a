package atg.reporting.datawarehouse.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * FilePipelineDriver loads the file with a given charset
 * and puts the reader through the pipeline.
 *
 */
public class FilePipelineDriver extends ReaderPipelineDriver {

  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/FilePipelineDriver.java#2 $$Change: 651448 $";

  private String mCharset;

  /**
   * Sets the charset to load (null for default charset).
   */
  public void setCharset(String pCharset) {
    mCharset = pCharset;
  }

  /**
   * @return The charset to load (null for default charset).
   */
  public String getCharset() {
    return mCharset;
  }

  /**
   * Calls process with the reader for the given file.
   *
   * @param pFile The file to load into the reader and call process.
   */
  public void processFile(File pFile)
    throws DriverException {

    InputStreamReader reader = null;
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(pFile);
      // A null charset uses the platform default encoding.
      if (getCharset() == null) {
        reader = new InputStreamReader(stream);
      }
      else {
        // An unknown charset name throws UnsupportedEncodingException, an IOException, and is
        // wrapped in DriverException.
        reader = new InputStreamReader(stream, getCharset());
      }

      processReader(reader, Integer.MAX_VALUE);
    }
    catch (IOException ioe) {
      throw new DriverException(ioe);
    }
    finally {
      // The reader is null when opening failed; then the stream, if opened, is closed. A close
      // failure is dropped so it never replaces an exception from the try block.
      try {
        if (reader != null) {
          reader.close();
        }
        else if (stream != null) {
          stream.close();
        }
      }
      catch (IOException ioe) {
      }
    }
  }

  /**
   * Opens the file and calls process with the reader.
   *
   * @param pPath The path of the file to load into the reader and call process.
   */
  public void processFile(String pPath)
    throws DriverException {

    // A relative path resolves against the process working directory.
    processFile(new File(pPath));
  }

}
