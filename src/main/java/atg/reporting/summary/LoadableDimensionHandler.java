package atg.reporting.summary;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.annotation.Service;
import atg.reporting.datawarehouse.process.LookupProcessor;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Computes a summary dimension whose values come from a repository table which the 
 * LookupProcessor knows how to lookup values from.
 */
@Service (requiredProperties = {"lookupProcessor", "nativeKeyPropertyName"})
public class LoadableDimensionHandler extends SimpleDimensionHandler implements DefaultValue {

  //-------------------------------------
  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
      "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/summary/LoadableDimensionHandler.java#2 $$Change: 651448 $"; //$NON-NLS-1$
  
  
  private LookupProcessor mLookupProcessor;
  /**
   * @return the LookupProcessor responsible for reading values from the repository.
   */
  public LookupProcessor getLookupProcessor() {
    return mLookupProcessor;
  }

  /**
   * @param pLookupProcessor the LookupProcessor that will be used to read values from the repository.
   * Required.
   */
  public void setLookupProcessor(LookupProcessor pLookupProcessor) {
    mLookupProcessor = pLookupProcessor;
  }

  
  private String mNativeKeyPropertyName;
  /**
   * @return the name of the repository property being used as the native key.  It is assumed to be a single
   * valued property
   */
  public String getNativeKeyPropertyName() {
    return mNativeKeyPropertyName;
  }

  /**
   * @param pNativeKeyPropertyName the name of the repository property being used as the native key.   Required.
   */
  public void setNativeKeyPropertyName(String pNativeKeyPropertyName) {
    mNativeKeyPropertyName = pNativeKeyPropertyName;
  }

  
  public Object computeDimension(RepositoryItem pLogRecord)
      throws ReportSummaryException {

    try {
      // The identifier is read as a sub-property path of the log record.
      Object key = DynamicBeans.getSubPropertyValue(pLogRecord, getDimensionIdentifierPropertyName());
      // A multi-valued key gives a set of dimension items. The HashSet collapses keys that map to
      // the same item, and an empty collection gives an empty set.
      if (key instanceof Collection<?>) {
        Set<Object> result = new HashSet<Object>();
        Collection<?> keys = (Collection<?>)key;
        for (Object dimKey: keys) {
          Object value = getDimensionItem(dimKey);
          // Null lookups are left out of the set.
          if (value != null) {
            result.add(value);
          }
        }
        return result;
      }
      else {
        // A single key, including null, is looked up directly.
        return getDimensionItem(key);
      }
    
    
    } catch (PropertyNotFoundException pe) {
      throw new ReportSummaryException(pe);
    } 
  }
  
  private Object getDimensionItem(Object pKey) throws ReportSummaryException {
    try {
      Map params = new HashMap();
      // The lookup matches the native key property against the key.
      params.put(getNativeKeyPropertyName(), pKey);
      Object item = mLookupProcessor.lookupItem(params);
      // A key with no matching row maps to the unspecified item rather than null.
      if (item == null) {
        item = mLookupProcessor.getUnspecifiedItem();
      }
      return item;
    } catch (Exception e) {
      throw new ReportSummaryException(e);
    }
  }

  
  // Records with no dimension value fall back to the same unspecified item used for unknown keys.
  public Object getDefaultValue() throws ReportSummaryException{
    try {
      return mLookupProcessor.getUnspecifiedItem();
    }
    catch (Exception e) {
      throw new ReportSummaryException(e);
    }
  }
}
