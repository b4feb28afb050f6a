package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pipeline processor that fills one log item per run from values in param. It returns 1 after an
 * insert and RETCODE_UPDATED after an update.
 */
public class RepositoryLoggerProcessor extends BasePipelineProcessor {

  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RepositoryLoggerProcessor.java#2 $$Change: 651448 $";




  //-------------------------------------
  // Constants
  //-------------------------------------

  /**
   * Return code to indicate that repository update was made instead of insert.
   *
   */
  static public final int RETCODE_UPDATED = 2;




  //-------------------------------------
  // Instance variables
  //-------------------------------------

  /** Logging repository. */
  private MutableRepository mLogRepository;

  /** Descriptor for logging item. */
  private String mLogItemDescriptorName;

  /** Paths within param from which the values are read; the i-th entry
   * maps to the i-th entry of dimensionProperties */
  private String[] mLookupProperties;

  /** Properties of the log item to be filled; the i-th entry receives the
   * value of the i-th entry of lookupProperties */
  private String[] mDimensionProperties;

  /** Logging repository item descriptors for dimensions */
  private String[] mDimensionDescriptors;

  /** Name of property within log item to place into param */
  private String mReturnParameterName;

  /**
   * Property of <code>param</code> which will receive result of
   * operation. If empty, result object will not be placed anywhere.
   *
   */
  private String mResultPropertyName;

  /** Dimension properties which potentially contain larger value than Short.MAX_VALUE */
  private List<String> mLimitDimensionProperties;

  /** Classes for limited dimension properties */
  private Class[] mLimitClasses;




  //-------------------------------------
  //---------- Setters / getters
  //-------------------------------------

  /*
   * Returns return codes for this manager as array.
   */
  @Override
  public int[] getRetCodes() {
    // Must list every code runProcess can return: 1 for insert and RETCODE_UPDATED for update.
    int[] ret = {1, RETCODE_UPDATED};
    return ret;
  }

  //-------------------------------------

  /** Logging repository. */
  public MutableRepository getLogRepository() {
    return mLogRepository;
  }

  //-------------------------------------

  /** Logging repository. */
  public void setLogRepository(MutableRepository pLogRepository) {
    mLogRepository = pLogRepository;
  }

  //-------------------------------------

  /** Descriptor for logging item. */
  public String getLogItemDescriptorName() {
    return mLogItemDescriptorName;
  }

  //-------------------------------------

  /** Descriptor for logging item. */
  public void setLogItemDescriptorName(String pLogItemDescriptorName) {
    mLogItemDescriptorName = pLogItemDescriptorName;
  }

  //-------------------------------------

  /**
   * Paths within param from which the values are read; the i-th
   * entry maps to the i-th entry of dimensionProperties.
   *
   */
  public String[] getLookupProperties() {
    return mLookupProperties;
  }

  //-------------------------------------

  /**
   * Paths within param from which the values are read; the i-th
   * entry maps to the i-th entry of dimensionProperties.
   *
   */
  public void setLookupProperties(String[] pLookupProperties) {
    mLookupProperties = pLookupProperties;
  }

  //-------------------------------------

  /**
   * Properties of the log item to be filled; the i-th entry
   * receives the value of the i-th entry of lookupProperties.
   *
   */
  public String[] getDimensionProperties() {
    return mDimensionProperties;
  }

  //-------------------------------------

  /**
   * Properties of the log item to be filled; the i-th entry
   * receives the value of the i-th entry of lookupProperties.
   *
   */
  public void setDimensionProperties(String[] pDimensionProperties) {
    mDimensionProperties = pDimensionProperties;
  }

  //-------------------------------------

  /** Logging repository item descriptors for dimensions */
  public String[] getDimensionDescriptors() {
    return mDimensionDescriptors;
  }

  //-------------------------------------

  /** Logging repository item descriptors for dimensions */
  public void setDimensionDescriptors(String[] pDimensionDescriptors) {
    mDimensionDescriptors = pDimensionDescriptors;
  }

  //-------------------------------------

  /**
   * Name of property within log item to place into param.
   * If left empty, log item is returned.
   *
   */
  public String getReturnParameterName() {
    return mReturnParameterName;
  }

  //-------------------------------------

  /**
   * Name of property within log item to place into param.
   * If left empty, log item is returned.
   *
   */
  public void setReturnParameterName(String pReturnParameterName) {
    mReturnParameterName = pReturnParameterName;
  }

  //-------------------------------------

  /**
   * Property of <code>param</code> which will receive result of
   * operation. If empty, result object will not be placed anywhere.
   *
   */
  public String getResultPropertyName() {
    return mResultPropertyName;
  }

  //-------------------------------------

  /**
   * Property of <code>param</code> which will receive result of
   * operation. If empty, result object will not be placed anywhere.
   *
   */
  public void setResultPropertyName(String pResultPropertyName) {
    mResultPropertyName = pResultPropertyName;
  }

  //-------------------------------------

  /** Dimension properties which potentially contain larger value than Short.MAX_VALUE */
  public List<String> getLimitDimensionProperties() {
    return mLimitDimensionProperties;
  }

  //-------------------------------------

  /** Dimension properties which potentially contain larger value than Short.MAX_VALUE */
  public void setLimitDimensionProperties(List<String> pLimitDimensionProperties) {
    mLimitDimensionProperties = pLimitDimensionProperties;
  }

  //-------------------------------------

  /** Classes for limited dimension properties */
  public Class[] getLimitClasses() {
    return mLimitClasses;
  }

  //-------------------------------------

  /** Classes for limited dimension properties */
  public void setLimitClasses(Class[] pLimitClasses) {
    mLimitClasses = pLimitClasses;
  }




  //-------------------------------------
  //---------- Operation methods
  //-------------------------------------

  /**
   * Checks that the required properties are set.
   *
   * @exception ServiceException On error.
   */
  @Override
  public void checkProperties() throws ServiceException {

    ArrayList unsetProperties = new ArrayList();
    String message = "";

    if (this.getLogRepository() == null) {
      unsetProperties.add("logRepository");
    }
    if (this.getLogItemDescriptorName() == null) {
      unsetProperties.add("logItemDescriptorName");
    }
    if (this.getLookupProperties() == null) {
      unsetProperties.add("lookupProperties");
    }
    if (this.getDimensionProperties() == null) {
      unsetProperties.add("dimensionProperties");
    }

    if (unsetProperties.size() != 0) {
      // Builds a comma-separated list, for example "Properties not set: logRepository,
      // lookupProperties".
      message = "Properties not set: ";
      Iterator it = unsetProperties.iterator();
      if (it.hasNext()) {
        message += it.next();
      }
      while (it.hasNext()) {
        message += ", "+it.next();
      }
      if (isLoggingError()) {
        logError(message);
      }
      throw new ServiceException(message);
    }

    // Runs after the null checks above. updateRepositoryItem reads both arrays by the same index
    // up to the length of dimensionProperties. A shorter lookupProperties would overrun, and a
    // longer one would leave entries unread.
    if (mDimensionProperties.length != mLookupProperties.length) {
      message = "Property dimensionProperties has other size than property lookupProperties.";
      logError(message);
      throw new ServiceException(message);
    }

  }

  //---------------------------------------------------------------------

  /**
   * Runs process - returning 1 when a new item was added and
   * RETCODE_UPDATED when an existing item was updated.
   *
   * @param pParam input data,
   * @param pResult status object.
   *
   */
  @Override
  public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception
  {
    // return status for successfull save
    int retcode = 1;

    // get item to work with
    MutableRepositoryItem item = getLogRepositoryItem(pParam);
    // A null item stores nothing and leaves the result property untouched, yet the return code
    // stays 1.
    if (item != null) {

      // update item values
      updateRepositoryItem(item, pParam);

      // add / update into repository
      if (item.isTransient()) {
        mLogRepository.addItem(item);
      } else {
        mLogRepository.updateItem(item);
        // Reached when getLogRepositoryItem returns an item that is already stored. The base
        // version always creates a new one.
        retcode = RETCODE_UPDATED;
      }

      // now place result to correct parameter
      if (mResultPropertyName != null) {
        Object value;
        // returnParameterName picks one property of the log item, such as its id, to place in
        // param. When it is unset, the whole item is placed.
        if (mReturnParameterName != null) {
          value = DynamicBeans.getSubPropertyValue(item, mReturnParameterName);
        } else {
          value = item;
        }
        DynamicBeans.setSubPropertyValue(pParam, mResultPropertyName, value);
      }

    }

    return retcode;

  }

  //---------------------------------------------------------------------

  /**
   * Returns log repository item to store to.
   * Any update and actual logging operations are performed in runProcess()
   * mathod.
   *
   */
  public MutableRepositoryItem getLogRepositoryItem(Object pParam) throws Exception {

    // default behavior is to create new item each time
    return createLogRepositoryItem();

  }

  //---------------------------------------------------------------------

  /** Actually create repository item. */
  protected MutableRepositoryItem createLogRepositoryItem()
    throws RepositoryException
  {
    // Subclasses can override getLogRepositoryItem to return an existing item. runProcess then
    // updates it instead of adding it.
    return mLogRepository.createItem(mLogItemDescriptorName);
  }

  //---------------------------------------------------------------------

  /**
   * Updates repository item with values from param.
   *
   */
  protected void updateRepositoryItem(MutableRepositoryItem pItem,
                                      Object pParam)
    throws RepositoryException, PropertyNotFoundException
  {
    Object value;
    RepositoryItem dimensionItem;

    // Iterates over dimensionProperties. checkProperties ensures lookupProperties has the same
    // length.
    for (int i = 0 ; i < mDimensionProperties.length ; i++) {

      // The descriptor at the same index decides whether the value is stored as an item reference
      // or as a plain value.
      value = DynamicBeans.getSubPropertyValue(pParam, mLookupProperties[i]);

      // if dimension exists for this property, obtain and use
      if ((mDimensionDescriptors != null) &&
          (i < mDimensionDescriptors.length) &&
          (mDimensionDescriptors[i] != null)) {

        if (value != null) {
          // The value is used as a repository id in the log repository. For example, value 17
          // loads the item with id "17" of that descriptor. If no such item exists, getItem
          // returns null and the property is set to null.
          dimensionItem = mLogRepository.getItem(value.toString(), mDimensionDescriptors[i]);
          pItem.setPropertyValue(mDimensionProperties[i], dimensionItem);
        } else {
          // A missing value leaves the property unchanged rather than set to null, and processing
          // continues with the next index.
          if (isLoggingError()) {
            logError("Missing property: " + mLookupProperties[i]);
          }
        }

      } else {

        // check for properties which potentially hold larger value
        if ((mLimitDimensionProperties != null) &&
            (mLimitDimensionProperties.indexOf(mDimensionProperties[i]) != -1)) {
          // if contains larger value, limit (for Short)
          Class propertyClass = mLimitClasses[mLimitDimensionProperties.indexOf(mDimensionProperties[i])];
          // The index in limitDimensionProperties selects the class at the same index in
          // limitClasses, so both lists must stay aligned.
          if (propertyClass == Short.class) {
            // A value outside what a Short can hold cannot be stored correctly
            // by the repository, so it is limited to Short.MAX_VALUE or Short.MIN_VALUE.
            if ((value != null) &&
                value instanceof Number) {
              Number number = (Number)value;
              // For example, 40000 becomes 32767, -40000 becomes -32768, 120 becomes Short 120 and
              // 12.7 becomes Short 12. Values that are not numbers pass through unchanged.
              if (number.doubleValue() > Short.MAX_VALUE) {
                value = Short.MAX_VALUE;
              } else if (number.doubleValue() < Short.MIN_VALUE) {
                value = Short.MIN_VALUE;
              } else {
                value = Short.valueOf(number.shortValue());
              }
            }
          }
        }

        // The value is set by path, so nested properties of the log item can be filled.
        DynamicBeans.setSubPropertyValue(pItem, mDimensionProperties[i], value);

      } // end of if dimension descriptor exists

    } // end of for lookupProperties

  }

}
