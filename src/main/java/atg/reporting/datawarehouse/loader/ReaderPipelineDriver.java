package atg.reporting.datawarehouse.loader;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.json.JSONArray;
import atg.json.JSONException;
import atg.json.JSONTokener;
import atg.nucleus.PropertyEditors;
import atg.service.datacollection.DataListener;

import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ReaderPipelineDriver extends PipelineDriver to populate a pipeline
 * parameter for each record in a Reader.
 */
public class ReaderPipelineDriver
  extends PipelineDriver
{
  //---------------------------------------------------------------------------
  // CONSTANTS
  //---------------------------------------------------------------------------

  //---------------------------------------
  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/ReaderPipelineDriver.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // PROPERTIES 
  //---------------------------------------------------------------------------  

  //-------------------------------------
  /**
   * PipelineParamFactory to use. If this is null, getPipelineParamFactory()
   * will return a default factory. 
   */  
  private PipelineParamFactory mPipelineParamFactory;

  //-------------------------------------
  /**
   * Returns PipelineParamFactory to use.
   */
  public PipelineParamFactory getPipelineParamFactory()
  {
    if (mPipelineParamFactory == null) {
      // The default factory is created lazily and then cached. Each createPipelineParam call still
      // returns a new HashMap, so records never share a param.
      mPipelineParamFactory = new PipelineParamFactory() {
       public static final String CLASS_VERSION =
         "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/ReaderPipelineDriver.java#2 $$Change: 651448 $";

       @Override
       public Object createPipelineParam()
       {
         return new HashMap();
       }
      };
    }
    return mPipelineParamFactory;
  }
  
  //-------------------------------------
  /**
   * Set PipelineParamFactory to use.
   * @param pPipelineParamFactory
   */
  public void setPipelineParamFactory(PipelineParamFactory pPipelineParamFactory)
  {
    mPipelineParamFactory = pPipelineParamFactory;
  }

  //-------------------------------------
  /**
   * This DataListener collects the pipeline parameters resulting in
   * DriverExceptions.
   */
  DataListener mErrorDataListener = null;

  //-------------------------------------
  /**
   * This DataListener collects the pipeline parameters resulting in
   * DriverExceptions.
   */
  public void setErrorDataListener(DataListener pErrorDataListener)
  {
    mErrorDataListener = pErrorDataListener;
  }

  //-------------------------------------
  /**
   * This DataListener collects the pipeline parameters resulting in
   * DriverExceptions.
   */
  public DataListener getErrorDataListener()
  {
    return mErrorDataListener;
  }

  //-------------------------------------
  private char mDelimiter = '\t';

  /**
   * Gets the delimiter used to seperate each value within the data line
   * ej. value1[delimiter]value2[delimiter]value3...
   *     valueN
   * @return current delimiter, default to tab
   */
  public char getDelimiter()
  {
    return mDelimiter;
  }

  /**
   * Sets the delimiter that will be used to parse the data line
   * ej. value1[delimiter]value2[delimiter]value3...
   *     valueN
   * @param pDelimiter new delimiter.
   */
  public void setDelimiter(char pDelimiter)
  {
    mDelimiter = pDelimiter;
  }

  //-------------------------------------
  private String[] mParamPropertyNames;

  //-------------------------------------
  /**
   * Returns property names for which values are to be extracted from a line
   * of a Reader. These properties should be in the same order in which they
   * occur in the Reader. To skip columns in the Reader, place a null
   * array element in this array.
   */
  public String[] getParamPropertyNames()
  {
    return mParamPropertyNames;
  }

  /**
   * Sets property names for which values are to be extracted from a line
   * of a Reader. These properties should be in the same order in which they
   * occur in the Reader. To skip columns in the Reader, place a null
   * array element in this array.
   */
  public void setParamPropertyNames(String[] pParamPropertyNames)
  {
    mParamPropertyNames = pParamPropertyNames;
  }

  //-------------------------------------
  /**
   * String array of property names which should be decoded using JSON,
   * when populating the values
   */
  private String[] mEncodeParamPropertyNames;

  //-------------------------------------
  /**
   * Returns property names which should be decoded using JSON,
   */
  public String[] getEncodeParamPropertyNames()
  {
    return mEncodeParamPropertyNames;
  }

  /**
   * Sets property names which should be decoded using JSON,
   * when populating the values
   */
  public void setEncodeParamPropertyNames(String[] pEncodeParamPropertyNames)
  {
    mEncodeParamPropertyNames = pEncodeParamPropertyNames;
  }


  //-------------------------------------
  private Class[] mParamClasses;

  //-------------------------------------
  /**
   * Returns classes of pipeline properties.
   */
  public Class[] getParamClasses()
  {
    return mParamClasses;
  }

  /**
   * Set classes of pipeline properties.
   */
  public void setParamClasses(Class[] pParamClasses)
  {
    mParamClasses = pParamClasses;
  }

  //-------------------------------------
  private String[] mArrayPropertyNames;

  //-------------------------------------
  /**
   * Returns property names for which values are to be extracted from the array
   * of objects passed into processArray. These properties should be in the
   * same order in which they occur in the Array. This list may be different
   * from ParamPropertyNames.
   * 
   * If not implemented this will be set to null.
   */
  public String[] getArrayPropertyNames()
  {
    return mArrayPropertyNames;
  }

  /**
   * Sets property names for which values are to be extracted from the array
   * of objects passed into processArray.
   */
  public void setArrayPropertyNames(String[] pArrayPropertyNames)
  {
    mArrayPropertyNames = pArrayPropertyNames;
  }


  //-------------------------------------
  private Class[] mArrayClasses;

  //-------------------------------------
  /**
   * Returns classes of pipeline properties passed in the array of objects
   * passed into processArray.
   */
  public Class[] getArrayClasses()
  {
    return mArrayClasses;
  }

  /**
   * Set classes of pipeline properties.
   */
  public void setArrayClasses(Class[] pArrayClasses)
  {
    mArrayClasses = pArrayClasses;
  }

  //-------------------------------------
  private String mCommitNeededPropertyName = "commitNeeded";

  //-------------------------------------
  /**
   * The name of the property that indicates that processing should stop
   * to allow for a commit.
   */
  public void setCommitNeededPropertyName(String pCommitNeededPropertyName)
  {
    mCommitNeededPropertyName = pCommitNeededPropertyName;
  }

  //-------------------------------------
  /**
   * The name of the property that indicates that processing should stop
   * to allow for a commit.
   */
  public String getCommitNeededPropertyName()
  {
    return mCommitNeededPropertyName;
  }

  //---------------------------------------------------------------------------
  // METHODS 
  //---------------------------------------------------------------------------

  /**
   * Default constructor
   */
  public ReaderPipelineDriver()
  {
  }

  //-------------------------------------
  /**
   * Returns a new pipeline parameter.
   */
  protected Object createPipelineParam()
  {
    return getPipelineParamFactory().createPipelineParam();
  }
  
  //-------------------------------------
  /**
   * Process all lines in a file up to the lines processed specified.
   *
   * @param pReader Reader to process.
   * @param pMaxLines maximum number of lines to process.
   * @return number of lines processed.
   * @exception DriverException if an error occurs.
   */
  public int processReader(Reader pReader,
                           int pMaxLines)
    throws DriverException
  {
    return processReader(pReader, pMaxLines, false);
  }

  //-------------------------------------
  /**
   * Process all lines in a file up to the lines processed specified.
   *
   * @param pReader Reader to process.
   * @param pMaxLines maximum number of lines to process. If
   *         pSkipRecordOnError is true, this includes the lines that had
   *         DriverExceptions.
   * @param pSkipRecordOnError true if the reader should ignore the record
   *     on which an exception occurred and continue with the next record
   *     in the Reader.
   * @return number of lines processed.
   * @exception DriverException if an error occurs.
   */
  public int processReader(Reader pReader,
                           int pMaxLines,
                           boolean pSkipRecordOnError)
    throws DriverException
  {
    int linesProcessed = 0;
    BufferedReader reader;
    // An existing BufferedReader is reused, so a later call continues right after the last line
    // read here. A wrapper made here is dropped on return, along with any characters it had read
    // ahead.
    if (pReader instanceof BufferedReader) {
      reader = (BufferedReader)pReader;
    } else {
      reader = new BufferedReader(pReader);
    }
    String line = null;
    boolean commitNeeded = false;
    try {
      // The limit and commit checks run before readLine, so no line is consumed and lost when the
      // loop stops. The next call starts with the first unread line.
      while (linesProcessed < pMaxLines &&
             !commitNeeded &&
             (line = reader.readLine()) != null) 
      {
        Object param = createPipelineParam();
        try {
          // A conversion failure fails the record like a failed pipeline run: it gets the line
          // number, and is skipped when pSkipRecordOnError is true.
          populate(param, line);
          process(param);
        } catch (DriverException de) {
          if (isLoggingError()) {
            logError("ERROR PROCESSING RECORD: linesProcessed= " + linesProcessed + "record=" + line);
            logError(de);
          }
          // The listener receives the failed param before any rethrow, so it sees the record
          // whether processing aborts or skips it.
          DataListener errorListener = getErrorDataListener();
          if (errorListener != null) {
            errorListener.addDataItem(param);
          }

          if (pSkipRecordOnError == false) {
            // linesProcessed has not been incremented yet, so it is the zero-based index of the
            // failing line.
            throw new ReaderDriverException(de.getSourceException(), linesProcessed);
          }
          if (isLoggingError()) {
            logError("SKIPPING RECORD: record=" + line);
          }
        }
        // Skipped records are counted too, so pMaxLines bounds the lines read, not the lines that
        // succeeded.
        linesProcessed++;
        // The flag is read after processing so that the pipeline can set it. A null value leaves
        // it false, and a true value ends the loop after this record.
        Boolean commitNeededBool = getCommitNeeded(param);
        if (commitNeededBool != null) {
          commitNeeded = commitNeededBool.booleanValue();
        }
      }
    } catch (IOException ioe) {
      // The count here is the number of lines handled before the read failed.
      throw new ReaderDriverException(ioe, linesProcessed);
    }
    return linesProcessed;
  }

  //-------------------------------------
  /**
   * Populates a new param from the array of objects passed in and
   * processes it.
   * @param pParams Value to populate from.
   */
  public void processArray(Object[] pParams)
    throws DriverException
  {
    try {
      Object param = createPipelineParam();
      populate(param, pParams);
      process(param);
    } catch (DriverException de) {
      // Unlike processReader, there is no skip option and no error listener here; every failure
      // reaches the caller.
      throw new DriverException(de.getSourceException());
    }
  }

  //-------------------------------------
  /**
   * Reads the commit needed property from the param.
   * @param pParam param to obtain the value from.
   * @return Boolean indicating whether a commit should be done.
   */
  protected Boolean getCommitNeeded(Object pParam)
  {
    Boolean commitNeeded = null;
    try {
      // A missing property yields null, which the caller treats as no change. A value that is not
      // a Boolean fails this cast with a ClassCastException.
      commitNeeded = (Boolean)
        DynamicBeans.getPropertyValue(pParam,
                                      getCommitNeededPropertyName());
    } catch (PropertyNotFoundException pnfe) {
      if (isLoggingDebug()) {
        logDebug("Property " + getCommitNeededPropertyName() + " not found.");
      }
    }
    return commitNeeded;
  }

  //-------------------------------------
  /**
   * Populates a param from a line of a file.
   */
  protected void populate(Object pParam,
                          String pLine)
    throws DriverException
  {
    if (isLoggingDebug()) {
      logDebug("Populating parameter " + pParam +
               " with line \"" + pLine + "\"");
    }
    String[] paramPropertyNames = getParamPropertyNames();
    // Empty fields become null. The number of fields, not the number of names, drives population,
    // so a line with more fields than property names fails with an index error.
    String[] values = splitLine(pLine, getDelimiter());
    Class[] classes = getParamClasses();
    String[] encodeParamPropertyNames = getEncodeParamPropertyNames();
    populate(pParam, values, paramPropertyNames, classes, encodeParamPropertyNames);
  }

  //-------------------------------------
  /**
   * Populates a param from the array of objects passed in.
   * @param pParam Param to populate.
   * @param pParams Value to populate from.
   */
  protected void populate(Object pParam,
                          Object[] pParams)
    throws DriverException
  {
    if (isLoggingDebug()) {
      StringBuffer arrayObjects = new StringBuffer();
      if (pParams != null) {
        for (int i = 0; i < pParams.length; i++) {
          if (i != 0) {
            arrayObjects.append('\t');
          }
          arrayObjects.append(pParams[i] == null ? "null" : pParams[i].toString());
        }
      }
      logDebug("Populating parameter " + pParam +
               " with array objects \"" + arrayObjects.toString() + "\"");
    }
    String[] propertyNames = null;
    Class[] classes = null;
    /*
     * If array properties are not set, we assume that the items in the array
     * will map to the same properties as the line of a file.
     * This is done so Beans configured for file input can be re-used
     * for messaging or database queries that pass in an array of objects.
     */
    propertyNames = getArrayPropertyNames();
    // Names and classes are always taken as a pair from the same source. Array classes are
    // therefore ignored whenever array names are empty.
    if (propertyNames == null || propertyNames.length == 0) {
      propertyNames = getParamPropertyNames();
      classes = getParamClasses();
    } else {
      classes = getArrayClasses();
    }
    String[] encodeParamPropertyNames = getEncodeParamPropertyNames();
    populate(pParam, pParams, propertyNames, classes, encodeParamPropertyNames);
  }

  // -----------------------------------
  /**
   * Populates a param from an array of objects passed in.
   * @param pParam Param to populate.
   * @param pParams Array of objects to populate from.
   * @param pPropertyNames Property names of param to set.
   * @param pClasses Classes of property names to set. If this is null
   *     the property types are looked up on the param, defaulting to String.
   * @param pEncodeParamPropertyNames Property names whose values are
   *     decoded using JSON.
   */
  protected void populate(Object pParam,
                          Object[] pParams,
                          String[] pPropertyNames,
                          Class[] pClasses,
                          String[] pEncodeParamPropertyNames)
    throws DriverException
  {
    try {
      List encodeParams = pEncodeParamPropertyNames == null ?
        new ArrayList() :
          Arrays.asList(pEncodeParamPropertyNames);

      // pPropertyNames and pClasses must be at least as long as pParams. With fewer values than
      // names, the remaining properties are left untouched.
      for (int i = 0; i < pParams.length; i++) {
        Object value = null;
        Class itemClass = null;
        PropertyEditor editor = null;
        if (pClasses != null) {
          itemClass = pClasses[i];
        } else {
          try {
            DynamicPropertyDescriptor dpd =
              DynamicBeans.getPropertyDescriptor(pParam, pPropertyNames[i]);
            if (dpd != null) {
              itemClass = dpd.getPropertyType();
            }
          } catch (IntrospectionException ie) {}
          if (itemClass == null) {
            itemClass = String.class;
          }
        }

        // If property name is in encode params, do JSON transformation and
        // then assign the value.
        if(encodeParams.contains(pPropertyNames[i])){
          // A JSON result of null, whether from a null value or a parse error, falls through to
          // ordinary conversion below. Malformed JSON is then assigned like a plain value.
          try {
            if (pParams[i] != null) {
              if(Object[].class.isAssignableFrom(itemClass)) {
                // Example: with itemClass String[], the text ["a","b"] becomes a String[] of
                // length 2. The value must be a String here, or the cast throws a
                // ClassCastException.
                value = (new JSONArray((String)pParams[i]))
                  .toArray((Object[])Array.newInstance(itemClass.getComponentType(), 0));
              } else if(List.class.isAssignableFrom(itemClass)) {
                // Arrays.asList gives a fixed-size list backed by the decoded array.
                value = Arrays.asList((new JSONArray((String)pParams[i]))
                  .toArray());
              } else {
                // Any other type takes whatever JSON value the text parses to, such as a number or
                // an object, without checking it against itemClass.
                value = new JSONTokener(pParams[i].toString()).nextValue();
              }
            }
          } catch (JSONException je) {
            // Presently catch the Exception and log it without further processing
            if (isLoggingError()) {
              logError("Exception while parsion value in JSON format = " + pParams[i] +
                       " itemClass = " + itemClass +
                       " property = " + pPropertyNames[i]);
            }
          }
          if (value != null) {
            // If successful transformation using JSON then just set the value and continue
            DynamicBeans.setPropertyValue(pParam, pPropertyNames[i], value);
            continue;
          }
        }

        // This branch is reached when the value is not already an instance of itemClass, typically
        // a String from a file line. A primitive itemClass always lands here, because int.class is
        // not assignable from Integer.
        if (pParams[i] != null &&
            !itemClass.isAssignableFrom(pParams[i].getClass()))
        {
          // Come here if the object being assigned isn't of the expected
          // type or if it is a String. If it is a String, we have to find
          // a way to convert it to the correct type.

          Class editorClass = String.class;
          boolean isArray = itemClass.isArray();
          if (isArray) {
            editorClass = itemClass.getComponentType();
          } else {
            editorClass = itemClass;
          }
          if (editorClass == null) {
            editorClass = String.class;
          }
          editor =
            PropertyEditors.getPropertyEditor(editorClass);
          // Use String property editor as the default
          if (editor == null) {
            // With the String editor the value stays a String. If the property expects another
            // type, setting it throws an IllegalArgumentException, which is reported as a
            // DriverException.
            editor = PropertyEditors.getPropertyEditor(String.class);
          }
          if (isArray) {
            String s = pParams[i].toString();
            if (s != null) {
              s = s.trim();
            }
            // Only the whole string is trimmed before splitting. The cast below requires a
            // reference component type, so an int[] property would throw a ClassCastException.
            String[] values = StringUtils.splitStringAtCharacter(s, ',');
            if (values != null && values.length > 0) {
              value = Array.newInstance(itemClass.getComponentType(), values.length);
              for (int k = 0; k < values.length; k++) {
                // setAsText throws an IllegalArgumentException on text it cannot parse, and the
                // outer catch turns that into a DriverException.
                editor.setAsText(values[k]);
                ((Object[])value)[k] = editor.getValue();
              }
            }
          } else {
            String s = pParams[i].toString();
            if (s != null) {
              s = s.trim();
            }
            editor.setAsText(s);
            value = editor.getValue();
          }
        } else {
          value = pParams[i];
          // Strings are trimmed even when kept as-is, so surrounding whitespace never reaches the
          // param. Nulls from empty fields are set explicitly.
          if (value != null && value instanceof String) {
            value = ((String)value).trim();
          }
        }
        DynamicBeans.setPropertyValue(pParam,
                                      pPropertyNames[i], 
                                      value);
      }
    } catch (PropertyNotFoundException pnfe) {
      // Other exceptions, such as a ClassCastException or an index error, are not wrapped and
      // escape unchanged.
      throw new DriverException(pnfe);
    } catch (IllegalArgumentException iae) {
      throw new DriverException(iae);
    } 
  }

  //-------------------------------------
  /**
   * Splits a String at each occurrence of pDelimiter into a String array.
   * Empty parts are returned as null.
   *
   * @param  pLine - The String to be split. 
   * @param  pDelimiter  - The character to be used to split the String. 
   */
  private static String[] splitLine(String pLine, char pDelimiter)
  { 
    // Quoting makes the delimiter literal, so characters such as '|' or '.' split as themselves.
    Pattern p = Pattern.compile(Pattern.quote(new String(new char[]{pDelimiter})));
    Matcher m = p.matcher(pLine);
    int i = 0;
    List list = new ArrayList();
    // Unlike String.split, this keeps trailing empty fields. Example: "a\t\tc\t" split on tab
    // gives {"a", null, "c", null}, and an empty line gives {null}, never an empty array.
    while (m.find()) {
      String part = pLine.substring(i, m.start());
      if (part.length() == 0) {
        part = null;
      }
      list.add(part);
      i = m.end();
    }
    String part =  pLine.substring(i);
    if (part.length() == 0) {
      part = null;
    }
    list.add(part);
    String[] result = new String[list.size()];
    list.toArray(result);
    return result;
  }



}
