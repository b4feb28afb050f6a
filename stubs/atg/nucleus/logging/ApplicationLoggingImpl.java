/* Stand-in for the host container's logging base: writes to standard output; debug off, info, warning and error on. */
package atg.nucleus.logging;

import java.text.MessageFormat;

public class ApplicationLoggingImpl implements ApplicationLogging {
  private boolean mLoggingError = true;
  private boolean mLoggingWarning = true;
  private boolean mLoggingInfo = true;
  private boolean mLoggingDebug = false;
  private String mLoggingIdentifier;

  public ApplicationLoggingImpl() {}

  public ApplicationLoggingImpl(String pLoggingIdentifier) { mLoggingIdentifier = pLoggingIdentifier; }

  public String getLoggingIdentifier() { return mLoggingIdentifier != null ? mLoggingIdentifier : getClass().getName(); }
  public void setLoggingIdentifier(String pLoggingIdentifier) { mLoggingIdentifier = pLoggingIdentifier; }

  public boolean isLoggingError() { return mLoggingError; }
  public void setLoggingError(boolean pLogging) { mLoggingError = pLogging; }
  public boolean isLoggingWarning() { return mLoggingWarning; }
  public void setLoggingWarning(boolean pLogging) { mLoggingWarning = pLogging; }
  public boolean isLoggingInfo() { return mLoggingInfo; }
  public void setLoggingInfo(boolean pLogging) { mLoggingInfo = pLogging; }
  public boolean isLoggingDebug() { return mLoggingDebug; }
  public void setLoggingDebug(boolean pLogging) { mLoggingDebug = pLogging; }

  /**
   * Prints each entry straight to standard output, unlike ATG, whose ApplicationLoggingImpl passes
   * log events to its registered log listeners.
   */
  protected void log(String pLevel, String pMessage, Throwable pError) {
    synchronized (System.out) {
      System.out.println("**** " + pLevel + "\t" + new java.util.Date() + "\t" + getLoggingIdentifier() + "\t"
          + (pMessage != null ? pMessage : ""));
      if (pError != null)
        pError.printStackTrace(System.out);
    }
  }

  public void logError(String pMessage) { logError(pMessage, null); }
  public void logError(Throwable pError) { logError(null, pError); }
  public void logError(String pMessage, Throwable pError) { if (mLoggingError) log("Error", pMessage, pError); }
  public void logWarning(String pMessage) { logWarning(pMessage, null); }
  public void logWarning(Throwable pError) { logWarning(null, pError); }
  public void logWarning(String pMessage, Throwable pError) { if (mLoggingWarning) log("Warning", pMessage, pError); }
  public void logInfo(String pMessage) { if (mLoggingInfo) log("info", pMessage, null); }
  public void logDebug(String pMessage) { logDebug(pMessage, null); }
  public void logDebug(Throwable pError) { logDebug(null, pError); }
  public void logDebug(String pMessage, Throwable pError) { if (mLoggingDebug) log("debug", pMessage, pError); }

  /** Logs a debug message, formatted with MessageFormat when arguments are given. */
  public void vlogDebug(String pPattern, Object... pArgs) {
    if (mLoggingDebug)
      log("debug", pArgs.length == 0 ? pPattern : MessageFormat.format(pPattern, pArgs), null);
  }
}
