package atg.reporting.datawarehouse.process.definition;

import atg.core.util.ResourceUtils;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * This is the error handler used during the XML parsing of the dim loader
   definition file
 */
public class DimLoaderParserErrorHandler
  extends LoggingSupport
  implements ErrorHandler, ErrorListener
{

  public static  String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimLoaderParserErrorHandler.java#2 $$Change: 651448 $";

  //------------------------------------
  // Constants
  //------------------------------------
  /** Resource bundle name. */
  static final String RESOURCE_NAME = "atg.reporting.datawarehouse.process.definition.DimLoaderResources";
  /**
   * Loaded once at class initialization with the default locale. If the bundle is absent, class
   * initialization fails.
   */
  static private ResourceBundle sResourceBundle = ResourceBundle.getBundle(RESOURCE_NAME, Locale.getDefault());


  //-------------------------------------
  // member variables
  //-------------------------------------

  /**
   * The Dimension Loader Definition Name for error message
   */
  String mDimLoaderDefName;

  /**
   * A flag indicating whether validation errors have been encountered.
   */
  boolean mHasErrors;
  /**
   * The error methods never throw, so callers must check this after parsing to learn whether the
   * definition was invalid.
   */
  public boolean getHasErrors() { 
    return mHasErrors; 
  }

  /**
   * The first error that has occurred
   */
  Exception mFirstError;
  /**
   * Holds only the first SAX or transformer error, or null when none has occurred.
   */
  public Exception getFirstError() { 
    return mFirstError; 
  }

  /**
   * Error message for first error that has occurred
   */
  String mFirstErrorString;
  public String getFirstErrorString() { 
    return mFirstErrorString; 
  }

  //-----------------------------------
  /**
    * Creates a handler for the given dimension loader definition name
    */
  public DimLoaderParserErrorHandler(String pDimLoaderDefName) {
    mDimLoaderDefName = pDimLoaderDefName;
  }

  //-----------------------------------
  /**
   * Creates a handler that logs through the given logger
   */
  public DimLoaderParserErrorHandler(ApplicationLogging pLogger, String pDimLoaderDefName) {
    // Log output goes to the given logger rather than to this component's own logging.
    super(pLogger);
    mDimLoaderDefName = pDimLoaderDefName;
  }

  //---------------------------------------
  /**
    * Records and logs recoverable errors and continues
    * parsing.  
    */ 
  public void error(SAXParseException e) {
    // Message arguments are, in order, the definition name, line, column and parser message. SAX
    // reports -1 when the line or column is unknown.
    String errorString = ResourceUtils.getMsgResource("dimLoaderParserErrorHandlerError",
                                      RESOURCE_NAME, sResourceBundle, new Object[] {
                                      mDimLoaderDefName, new Integer(e.getLineNumber()),
                                      new Integer(e.getColumnNumber()), e.getMessage()});
    // Only the first error is kept. Later errors are logged but do not replace it.
    if (!mHasErrors) {
      mHasErrors = true;
      mFirstError = e;
      mFirstErrorString = errorString;
    }
    if (isLoggingError()) {
      logError(errorString);
    }
  }

  //--------------------------------------
  /**
   * Records and logs fatal errors without throwing
   */ 
  public void fatalError(SAXParseException e) {
    // Fatal errors are recorded exactly like recoverable ones. Once one occurs, SAX treats the
    // document as unusable even though nothing is thrown here.
    String errorString = ResourceUtils.getMsgResource("dimLoaderParserErrorHandlerFatalError",
                                      RESOURCE_NAME, sResourceBundle, new Object[] {
                                      mDimLoaderDefName, new Integer(e.getLineNumber()),
                                      new Integer(e.getColumnNumber()), e.getMessage()});
    if (!mHasErrors) {
      mHasErrors = true;
      mFirstError = e;
      mFirstErrorString = errorString;
    }
    if (isLoggingError()) {
      logError(errorString);
    }
  }

  //--------------------------------------
  /**
    * Place holder to handle Warning trouble event.
    */
  public void warning(SAXParseException e) {
    // Warnings are only logged. They never set the error flag or the first error.
    if (isLoggingWarning()) {
      logWarning(ResourceUtils.getMsgResource("dimLoaderParserErrorHandlerWarning",
                                      RESOURCE_NAME, sResourceBundle, new Object[] {
                                      mDimLoaderDefName, new Integer(e.getLineNumber()),
                                      new Integer(e.getColumnNumber()), e.getMessage()}));
    }
  }

  //-------------------------------------
  //      ErrorListener interface methods
  //-------------------------------------

  /**
   * The message arguments of a transformer exception: line and column come from its locator, and
   * are -1, as for SAX, when it has none.
   */
  private Object[] messageArgs(TransformerException e) {
    SourceLocator locator = e.getLocator();
    return new Object[] {mDimLoaderDefName,
                         new Integer(locator == null ? -1 : locator.getLineNumber()),
                         new Integer(locator == null ? -1 : locator.getColumnNumber()), e.getMessage()};
  }

  //---------------------------------------
  /**
    * Records and logs recoverable transformer errors
    * instead of re-throwing them
    */ 
  public void error(TransformerException e) {
    String errorString = ResourceUtils.getMsgResource("dimLoaderParserErrorHandlerError",
                                      RESOURCE_NAME, sResourceBundle, messageArgs(e));
    // Shares the first-error record with the SAX methods, so whichever kind arrives first is kept.
    if (!mHasErrors) {
      mHasErrors = true;
      mFirstError = e;
      mFirstErrorString = errorString;
    }
    if (isLoggingError()) {
      logError(errorString);
    }
  }

  //--------------------------------------
  /**
   * Records and logs fatal transformer errors without throwing
   */ 
  public void fatalError(TransformerException e) {
    String errorString = ResourceUtils.getMsgResource("dimLoaderParserErrorHandlerFatalError",
                                      RESOURCE_NAME, sResourceBundle, messageArgs(e));
    if (!mHasErrors) {
      mHasErrors = true;
      mFirstError = e;
      mFirstErrorString = errorString;
    }
    if (isLoggingError()) {
      logError(errorString);
    }
  }

  //--------------------------------------
  /**
    * Place holder to handle Warning trouble event.
    */
  public void warning(TransformerException e) {
    if (isLoggingWarning()) {
      logWarning(ResourceUtils.getMsgResource("dimLoaderParserErrorHandlerWarning",
                                      RESOURCE_NAME, sResourceBundle, messageArgs(e)));
    }
  }


}
