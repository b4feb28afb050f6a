/* Stand-in for the host container's logging helper: logs through a given ApplicationLogging, or its own. */
package atg.nucleus.logging;

public class LoggingSupport implements ApplicationLogging {
  private final ApplicationLogging mLogger;

  public LoggingSupport() { this(null); }

  public LoggingSupport(ApplicationLogging pLogger) {
    mLogger = pLogger != null ? pLogger : new ApplicationLoggingImpl(getClass().getName());
  }

  public ApplicationLogging getLogger() { return mLogger; }

  public boolean isLoggingError() { return mLogger.isLoggingError(); }
  public boolean isLoggingWarning() { return mLogger.isLoggingWarning(); }
  public boolean isLoggingInfo() { return mLogger.isLoggingInfo(); }
  public boolean isLoggingDebug() { return mLogger.isLoggingDebug(); }
  public void logError(String pMessage) { mLogger.logError(pMessage); }
  public void logError(Throwable pError) { mLogger.logError(pError); }
  public void logError(String pMessage, Throwable pError) { mLogger.logError(pMessage, pError); }
  public void logWarning(String pMessage) { mLogger.logWarning(pMessage); }
  public void logWarning(Throwable pError) { mLogger.logWarning(pError); }
  public void logWarning(String pMessage, Throwable pError) { mLogger.logWarning(pMessage, pError); }
  public void logInfo(String pMessage) { mLogger.logInfo(pMessage); }
  public void logDebug(String pMessage) { mLogger.logDebug(pMessage); }
  public void logDebug(Throwable pError) { mLogger.logDebug(pError); }
  public void logDebug(String pMessage, Throwable pError) { mLogger.logDebug(pMessage, pError); }
}
