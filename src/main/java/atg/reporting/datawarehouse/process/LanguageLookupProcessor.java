package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.core.util.StringUtils;

import java.util.List;

/**
 * 
 * Looks up a language in the dimension table given a locale.
 *  
 * @beaninfo
 * displayname: Language Lookup
 * description: Looks up a language in the dimension table given a locale.
 * 
 
 */
@SuppressWarnings({"rawtypes"})
public class LanguageLookupProcessor extends RepositoryItemLookupProcessor
{
  //-------------------------------------
  // Constants
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/LanguageLookupProcessor.java#2 $$Change: 651448 $";


  //-------------------------------------
  // Properties
  //-------------------------------------
  String mLocalePropertyName;
  String mLocaleLanguagePropertyName;

  /**
   * <P>The name of the context param that contains the locale value of the 
   * item to lookup. The value must be a String.
   *
   * @param pLocalePropertyName The name of the context param.
   */
  public void setLocalePropertyName(String pLocalePropertyName)
  { mLocalePropertyName = pLocalePropertyName; }


  /**
   * <P>The name of the context param that contains the locale value 
   * of the item to lookup. The value must be a String.
   *
   * @return The name of the context param.
   */
  public String getLocalePropertyName()
  { return mLocalePropertyName; }


  /**
   * <P>The name of the context param that contains the locale language value 
   * of the item to lookup. The value must be a String.
   *
   * @param pLocaleLanguagePropertyName The name of the context param.
   */
  public void setLocaleLanguagePropertyName(String pLocaleLanguagePropertyName)
  { mLocaleLanguagePropertyName = pLocaleLanguagePropertyName; }


  /**
   * <P>The name of the context param that contains the locale language value 
   * of the item to lookup. The value must be a String.
   *
   * @return The name of the context param.
   */
  public String getLocaleLanguagePropertyName()
  { return mLocaleLanguagePropertyName; }


  //-------------------------------------
  // Methods
  //-------------------------------------

  /**
   * Looks up the language item in the warehouse repository.
 * @param pContext
 * @return  */
  public Object lookupItem(Object pContext)
  throws Exception
  { 
    String locale = (String)DynamicBeans.getSubPropertyValue(pContext,
                                                             getLocalePropertyName());
    // The language defaults to the whole locale. A null or empty locale, or one with no '_', is
    // passed through unchanged. For example, "en_US" gives "en" and "fr" stays "fr".
    String language = locale;
    int index;
    // the language is the part of the locale before the first '_'
    if (!StringUtils.isEmpty(locale) && ((index = locale.indexOf('_')) != -1)) {
      language = locale.substring(0, index);
    }

    // The language is written into the context before the parent lookup runs, so the lookup can
    // read it from localeLanguagePropertyName.
    DynamicBeans.setSubPropertyValue(pContext, 
                                     getLocaleLanguagePropertyName(), 
                                     language);

    return super.lookupItem(pContext);
  }


  // Both property names are reported when unset, in addition to whatever the parent class reports.
  protected void checkUnsetProperties(List pUnsetProperties)
  {
    super.checkUnsetProperties(pUnsetProperties);

    if (getLocalePropertyName() == null) {
      pUnsetProperties.add("localePropertyName");
    }

    if (getLocaleLanguagePropertyName() == null) {
      pUnsetProperties.add("localeLanguagePropertyName");
}
  }
}
