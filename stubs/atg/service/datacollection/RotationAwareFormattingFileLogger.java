/* Stand-in for the host container's rotating data file logger: one delimited line of chosen properties per data item. */
package atg.service.datacollection;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each data item becomes one line: the values of the formatFields properties (dotted paths
 * allowed) joined by fieldDelimiter (default tab), ended by lineTerminator (default "\n"). A null
 * value is written empty, a Date in dateFormat (default "yyyy-MM-dd HH:mm:ss"). Lines go to
 * logFileDir/logFileName_yyyyMMddHHmmssSSS_N logFileExtension; rotate() closes that file, and the
 * next item starts a new one (each file name is unique).
 */
public class RotationAwareFormattingFileLogger extends GenericService implements DataListener {
  private String mLogFileDir = ".";
  private String mLogFileName = "data";
  private String mLogFileExtension = ".data";
  private String[] mFormatFields;
  private String mFieldDelimiter = "\t";
  private String mLineTerminator = "\n";
  private String mDateFormat = "yyyy-MM-dd HH:mm:ss";
  private Writer mWriter;
  private File mLogFile;
  private int mFileCount;

  public String getLogFileDir() { return mLogFileDir; }
  public void setLogFileDir(String pLogFileDir) { mLogFileDir = pLogFileDir; }
  public String getLogFileName() { return mLogFileName; }
  public void setLogFileName(String pLogFileName) { mLogFileName = pLogFileName; }
  public String getLogFileExtension() { return mLogFileExtension; }
  public void setLogFileExtension(String pLogFileExtension) { mLogFileExtension = pLogFileExtension; }
  public String[] getFormatFields() { return mFormatFields; }
  public void setFormatFields(String[] pFormatFields) { mFormatFields = pFormatFields; }
  public String getFieldDelimiter() { return mFieldDelimiter; }
  public void setFieldDelimiter(String pFieldDelimiter) { mFieldDelimiter = pFieldDelimiter; }
  public String getLineTerminator() { return mLineTerminator; }
  public void setLineTerminator(String pLineTerminator) { mLineTerminator = pLineTerminator; }
  public String getDateFormat() { return mDateFormat; }
  public void setDateFormat(String pDateFormat) { mDateFormat = pDateFormat; }

  public void doStartService() throws ServiceException {
    if (mFormatFields == null || mFormatFields.length == 0)
      throw new ServiceException("formatFields property not set");
  }

  public void doStopService() throws ServiceException { rotate(); }

  public synchronized void addDataItem(Object pDataItem) {
    StringBuilder line = new StringBuilder();
    SimpleDateFormat dates = new SimpleDateFormat(mDateFormat);
    for (int i = 0; i < mFormatFields.length; i++) {
      if (i > 0)
        line.append(mFieldDelimiter);
      Object value = null;
      try {
        value = DynamicBeans.getSubPropertyValue(pDataItem, mFormatFields[i].trim());
      } catch (PropertyNotFoundException e) {
        if (isLoggingError())
          logError("data item " + pDataItem + " has no property " + mFormatFields[i], e);
      }
      line.append(value == null ? "" : value instanceof Date ? dates.format((Date) value) : value.toString());
    }
    try {
      if (mWriter == null) {
        File dir = new File(mLogFileDir);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        mLogFile = new File(dir, mLogFileName + "_" + stamp + "_" + (++mFileCount) + mLogFileExtension);
        mWriter = new BufferedWriter(new FileWriter(mLogFile));
        if (isLoggingDebug())
          logDebug("writing " + mLogFile);
      }
      mWriter.write(line.append(mLineTerminator).toString());
      mWriter.flush();
    } catch (IOException e) {
      if (isLoggingError())
        logError("cannot write to " + mLogFile, e);
    }
  }

  /** Closes the current file; the next data item goes to a new one. */
  public synchronized void rotate() {
    if (mWriter != null) {
      try {
        mWriter.close();
      } catch (IOException e) {
        if (isLoggingError())
          logError("cannot close " + mLogFile, e);
      }
      if (isLoggingDebug())
        logDebug("rotated " + mLogFile);
    }
    mWriter = null;
    mLogFile = null;
  }
}
