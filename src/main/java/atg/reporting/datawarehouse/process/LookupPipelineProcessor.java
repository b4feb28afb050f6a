package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.service.pipeline.PipelineResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/** 
 * Runs a lookup processor and stores its result in the pipeline parameter.
 * 

 */
@SuppressWarnings({"unused","rawtypes"})
public class LookupPipelineProcessor
  extends BasePipelineProcessor
{

  //-------------------------------------
  //
  // Constants
  //
  //-------------------------------------

  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/LookupPipelineProcessor.java#2 $$Change: 651448 $";


  //============================================================================
  /*=========================================
   * Instance Variables and properties
   *=========================================*/

  //-------------------------------------
  //
  // Properties
  //
  //-------------------------------------

  //-------------------------------------
  // property: lookupProcessor
  //-------------------------------------

  private LookupProcessor mLookupProcessor;


  public LookupProcessor getLookupProcessor()
  {
    return mLookupProcessor;
  }


  public void setLookupProcessor(LookupProcessor pLookupProcessor)
  {
    mLookupProcessor = pLookupProcessor;
  }

  //-------------------------------------
  // property: resultCollectionPropertyName
  //-------------------------------------
  /**
   * The name of the sub-property that is the collection to 
   * be populated with the result values.
   */
  private String mResultCollectionPropertyName;

  public String getResultCollectionPropertyName()
  {
    return mResultCollectionPropertyName;
  }


  public void setResultCollectionPropertyName(String pResultCollectionPropertyName)
  {
    mResultCollectionPropertyName = pResultCollectionPropertyName;
  }

  //-------------------------------------
  // property: resultPropertyName
  //-------------------------------------
  private String mResultPropertyName;


  public String getResultPropertyName()
  {
    return mResultPropertyName;
  }


  public void setResultPropertyName(String pResultPropertyName)
  {
    mResultPropertyName = pResultPropertyName;
  }

  //-------------------------------------
  // property: resultFromString
  //-------------------------------------

  /**
   * If true, result is set using a string. 
   */
  private boolean mResultFromString = false;

  public boolean isResultFromString()
  {
    return mResultFromString;
  }

  public void setResultFromString(boolean pResultFromString)
  {
    mResultFromString = pResultFromString;
  }

  //-------------------------------------
  // property: searchProperties
  //-------------------------------------

  /**
   * Array of search properties to be mapped into lookup 
   * processor.
   */
  private String[] mSearchProperties;

  /**
   * Getter for search properties. 
   */
  public String[] getSearchProperties()
  {
    return mSearchProperties;
  }

  /**
   * Setter for search properties.
   */
  public void setSearchProperties(String[] pSearchProperties)
  {
    mSearchProperties = pSearchProperties;
  }

  //-------------------------------------
  // property: searchParametersPropertyName
  //-------------------------------------
  /**
   * The name of the property that is the array to hold the set of parameter values.
   */
  private String mSearchParametersPropertyName = "searchParameters";
    
    /**
     * Getter for search parameters property name. 
     */
    public String getSearchParametersPropertyName()
    {
      return mSearchParametersPropertyName;
    }

    /**
     * Setter for search parameters property name. 
     */
    public void setSearchParametersPropertyName(
      String pSearchParametersPropertyName)
    {
      mSearchParametersPropertyName = pSearchParametersPropertyName;
    }

  //============================================================================
  /*=========================================
   * Methods
   *=========================================*/

  //-------------------------------------
  /**
   * This processor runs a lookup processor and puts the result in the context.
   * @exception Exception
   * @param pContext
 * @return 1 */
  public int runProcess(Object pContext,PipelineResult pPipelineresult)
    throws Exception
  {
    //-----------------------
    // if no lookup processor
    // then exit
    //-----------------------
    if (mLookupProcessor == null) {
      // With no lookup processor configured, this step succeeds and leaves the context untouched.
      return 1;
}
    //--------------------------------------------------
    // copy search properties to search parameters array
    //--------------------------------------------------

    if ((mSearchProperties != null) && (mSearchProperties.length != 0)
        && (mSearchParametersPropertyName != null)) {
      // The array keeps the order of searchProperties. For example, searchProperties {"a.b", "c"}
      // gives the values of a.b and c, in that order. If searchProperties is null or empty, or the
      // parameters name is null, this is skipped and any earlier array stays in place.
      Object[] parametersArray =	   new Object[mSearchProperties.length];

      for (int i = 0; i < mSearchProperties.length; i++) {
        parametersArray[i] = DynamicBeans.getSubPropertyValue(pContext,mSearchProperties[i]);
      }

      // The target is set as a direct property, while each search property is read as a
      // sub-property path.
      DynamicBeans.setPropertyValue(pContext,mSearchParametersPropertyName,parametersArray);

    }  //  if (mSearchProperties != null)

    //-----------------------------
    // run the lookup processor
    //-----------------------------
    Object resultValue = mLookupProcessor.lookupItem(pContext);

    // A missing dimension item is only a warning. Returning 1 lets the pipeline go on with the
    // result property left unchanged.
    if (resultValue == null) {
      if (this.isLoggingWarning()) {
        logWarning("Couldn't find dimension item.");
      }
      return 1;
    }

    //-----------------------------
    // if there's a 
    // resultCollectionPropertyName
    // then add the value to it
    //-----------------------------
    Object resultCollection = null;

    // If no collection name is configured, the result is set on the context itself.
    if (getResultCollectionPropertyName() != null) {
      resultCollection = DynamicBeans.getSubPropertyValue(pContext,getResultCollectionPropertyName());
}
    //---------------------------------------------
    // if there is a result collection
    // fill it with the resulting values
    //---------------------------------------------
    if (resultCollection != null) {
      Iterator it = null;

      // An array is wrapped in a list view so that arrays and Collections can be filled by the
      // same loop.
      if (resultCollection instanceof Object[]) {
        it = Arrays.asList((Object[]) resultCollection).iterator();
      } else 
      if (resultCollection instanceof Collection) {
        it = ((Collection) resultCollection).iterator();
      } else {
        String message = "Result collection property is not a Collection or Array.";
        if (isLoggingError()) {
          logError(message);
        }

        // Any other type fails the step instead of silently dropping the result.
        throw new Exception(message);
      }
      if (it != null) {
        while (it.hasNext()) {
          // Every element receives the same result. An empty collection or array means the result
          // is set nowhere, not even on the context.
          setPropertyValue(it.next(),resultValue);
        }
      }
    } else {
      // This branch is reached when the collection name is unset or the collection property is
      // null.
      setPropertyValue(pContext,resultValue);
    }
    return 1;
  }

  // The value passed in is never null here, because runProcess returns before calling this when
  // the lookup result is null. With resultFromString set, the value is converted via toString()
  // first.
  private void setPropertyValue(Object pObject, Object pValue)
    throws PropertyNotFoundException
  {
    if (mResultFromString) {
      DynamicBeans.setSubPropertyValueFromString(pObject, mResultPropertyName,	                                          pValue.toString());
    } else {
      DynamicBeans.setSubPropertyValue(pObject, mResultPropertyName,	                                          pValue);
    }
  }
}
