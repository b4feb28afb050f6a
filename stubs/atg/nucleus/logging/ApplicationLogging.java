/* Stand-in for the host container's logging interface: only the members the project calls. */
package atg.nucleus.logging;

public interface ApplicationLogging {
  boolean isLoggingError();
  boolean isLoggingWarning();
  boolean isLoggingInfo();
  boolean isLoggingDebug();
  void logError(String pMessage);
  void logError(Throwable pError);
  void logError(String pMessage, Throwable pError);
  void logWarning(String pMessage);
  void logWarning(Throwable pError);
  void logWarning(String pMessage, Throwable pError);
  void logInfo(String pMessage);
  void logDebug(String pMessage);
  void logDebug(Throwable pError);
  void logDebug(String pMessage, Throwable pError);
}
