package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

/**
 * Based on the change type of an event object, determine which
 * return code to return.
 */

public class ChangeTypeProcessor
extends ApplicationLoggingImpl
implements PipelineProcessor
{
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/ChangeTypeProcessor.java#2 $$Change: 651448 $";

  /**
   * These values must match getRetCodes and the pipeline's transitions for this processor.
   */
  private final int INSERT_CHANGE = 1;
  private final int UPDATE_CHANGE = 2;
  private final int DELETE_CHANGE = 3;

  /**
   * The retcodes for this process. Required by the PipelineProcessor
   * interface.
   */
  public int[] getRetCodes () {
    int[] ret = { INSERT_CHANGE,
                  UPDATE_CHANGE,
                  DELETE_CHANGE };
    return ret;
  }

  //------------------------------------
  /** Holds the name of the property that
   *  contains the change type.
   */
  String mChangeTypePropertyName;
  public String getChangeTypePropertyName() {
    return mChangeTypePropertyName;
  }
  public void setChangeTypePropertyName(String pChangeTypePropertyName) {
    mChangeTypePropertyName = pChangeTypePropertyName;
  }

  //------------------------------------
  /** Holds the value for change types
   *  that should cause an insert
   */
  String mInsertChangeTypeValue;
  public String getInsertChangeTypeValue() {
    return mInsertChangeTypeValue;
  }
  public void setInsertChangeTypeValue(String pInsertChangeTypeValue) {
    mInsertChangeTypeValue = pInsertChangeTypeValue;
  }

  //------------------------------------
  /** Holds the value for change types
   *  that should cause an update
   */
  String mUpdateChangeTypeValue;
  public String getUpdateChangeTypeValue() {
    return mUpdateChangeTypeValue;
  }
  public void setUpdateChangeTypeValue(String pUpdateChangeTypeValue) {
    mUpdateChangeTypeValue = pUpdateChangeTypeValue;
  }

  //------------------------------------
  /** Holds the value for change types
   *  that should cause an delete
   */
  String mDeleteChangeTypeValue;
  public String getDeleteChangeTypeValue() {
    return mDeleteChangeTypeValue;
  }
  public void setDeleteChangeTypeValue(String pDeleteChangeTypeValue) {
    mDeleteChangeTypeValue = pDeleteChangeTypeValue;
  }

  //--------------------------------------------------------------------------
  /**
   * Check event to determine which return code to use.
   */
  public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception
  {
    // Get change type value from pParam
    String changeType = null;
    changeType = (String)DynamicBeans.getPropertyValue(pParam, getChangeTypePropertyName());

    // Compare changeType to insert, update & delete values
    if (getInsertChangeTypeValue().compareToIgnoreCase(changeType) == 0) {
      if (isLoggingDebug()) {
        logDebug("Returning INSERT_CHANGE (" + INSERT_CHANGE + ")");
      }
      return INSERT_CHANGE;
    }

    if (getUpdateChangeTypeValue().compareToIgnoreCase(changeType) == 0) {
      if (isLoggingDebug()) {
        logDebug("Returning UPDATE_CHANGE (" + UPDATE_CHANGE + ")");
      }
      return UPDATE_CHANGE;
    }

    if (getDeleteChangeTypeValue().compareToIgnoreCase(changeType) == 0) {
      if (isLoggingDebug()) {
        logDebug("Returning DELETE_CHANGE (" + DELETE_CHANGE + ")");
      }
      return DELETE_CHANGE;
    }

    // If we fall through, thrown an exception
    if (isLoggingError()) {
      logError(getChangeTypePropertyName() + " value (" + changeType + ") unexpected.");
    }
    throw new ProcessorException(getChangeTypePropertyName() + " value (" + changeType + ") unexpected.");
  }

}
