/*
 * Resolves a demographic repository item for each pipeline record from the user that the record
 * references. runProcess reads a numeric user id, and for ids above zero
 * lookupDemographicItemByUserId gathers gender, age group, region and marital status ids. Each of
 * those lookups fetches the user item itself and falls back to a configured unspecified id. The
 * four ids are then bound into the demographic RQL query. A missing user, a disabled lookup, a
 * null value or a repository error degrades to the unspecified id, or to the unspecified
 * demographic item that doStartService loads once after checkProperties passes.
 */
package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Iterator;

public class DemographicLookupProcessor
  extends BasePipelineProcessor
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DemographicLookupProcessor.java#2 $$Change: 651448 $";
  /**
   * Property path on the pipeline parameter that holds the numeric user id.
   */
  String mUserPropertyName = "user";
  
  public void setUserPropertyName(String pUserPropertyName)
  {
    this.mUserPropertyName = pUserPropertyName;
  }
  
  public String getUserPropertyName()
  {
    return this.mUserPropertyName;
  }
  
  /**
   * Property on the parameter that receives the resolved demographic item.
   */
  String mDemographicPropertyName = "demographic";
  
  public void setDemographicPropertyName(String pDemographicPropertyName)
  {
    this.mDemographicPropertyName = pDemographicPropertyName;
  }
  
  public String getDemographicPropertyName()
  {
    return this.mDemographicPropertyName;
  }
  
  /**
   * Turned into a string repository id in doStartService to fetch the fallback demographic item.
   */
  short mUnspecifiedDemographicId = 0;
  
  public void setUnspecifiedDemographicId(short pUnspecifiedDemographicId)
  {
    this.mUnspecifiedDemographicId = pUnspecifiedDemographicId;
  }
  
  public short getUnspecifiedDemographicId()
  {
    return this.mUnspecifiedDemographicId;
  }
  
  /**
   * Each unspecified id is the value its lookup returns when nothing better is found. All of them
   * start at 0, the marital status one through the Java default.
   */
  int mUnspecifiedGenderId = 0;
  
  public void setUnspecifiedGenderId(int pUnspecifiedGenderId)
  {
    this.mUnspecifiedGenderId = pUnspecifiedGenderId;
  }
  
  public int getUnspecifiedGenderId()
  {
    return this.mUnspecifiedGenderId;
  }
  
  int mUnspecifiedAgeGroupId = 0;
  
  public void setUnspecifiedAgeGroupId(int pUnspecifiedAgeGroupId)
  {
    this.mUnspecifiedAgeGroupId = pUnspecifiedAgeGroupId;
  }
  
  public int getUnspecifiedAgeGroupId()
  {
    return this.mUnspecifiedAgeGroupId;
  }
  
  int mUnspecifiedRegionId = 0;
  int mUnspecifiedMaritalStatusId;
  Repository mRepository;
  String mDemographicItemDescriptorName;
  String mUserItemDescriptorName;
  String mGenderItemDescriptorName;
  String mAgeGroupItemDescriptorName;
  String mRegionItemDescriptorName;
  String mMaritalStatusItemDescriptorName;
  /**
   * The demographic statement takes the gender, age group, region and marital status ids as
   * parameters 0 to 3, in that order. The age group statement takes the age as parameter 0.
   */
  String mDemographicRqlStatement;
  String mAgeGroupRqlStatement;
  /**
   * Switches for the per-user lookups. When a switch is false, its lookup returns the unspecified
   * id without reading the repository.
   */
  boolean mLookupGenderId;
  boolean mLookupAgeGroupId;
  boolean mLookupRegionId;
  boolean mLookupMaritalStatusId;
  /**
   * Property paths read from the user item. Each value must be a Number.
   */
  String mGenderPropertyName;
  String mAgePropertyName;
  String mRegionPropertyName;
  String mMaritalStatusPropertyName;
  
  public void setUnspecifiedRegionId(int pUnspecifiedRegionId)
  {
    this.mUnspecifiedRegionId = pUnspecifiedRegionId;
  }
  
  public int getUnspecifiedRegionId()
  {
    return this.mUnspecifiedRegionId;
  }
  
  public void setUnspecifiedMaritalStatusId(int pUnspecifiedMaritalStatusId)
  {
    this.mUnspecifiedMaritalStatusId = pUnspecifiedMaritalStatusId;
  }
  
  public int getUnspecifiedMaritalStatusId()
  {
    return this.mUnspecifiedMaritalStatusId;
  }
  
  public void setRepository(Repository pRepository)
  {
    this.mRepository = pRepository;
  }
  
  public Repository getRepository()
  {
    return this.mRepository;
  }
  
  public void setDemographicItemDescriptorName(String pDemographicItemDescriptorName)
  {
    this.mDemographicItemDescriptorName = pDemographicItemDescriptorName;
  }
  
  public String getDemographicItemDescriptorName()
  {
    return this.mDemographicItemDescriptorName;
  }
  
  public void setUserItemDescriptorName(String pUserItemDescriptorName)
  {
    this.mUserItemDescriptorName = pUserItemDescriptorName;
  }
  
  public String getUserItemDescriptorName()
  {
    return this.mUserItemDescriptorName;
  }
  
  public void setGenderItemDescriptorName(String pGenderItemDescriptorName)
  {
    this.mGenderItemDescriptorName = pGenderItemDescriptorName;
  }
  
  public String getGenderItemDescriptorName()
  {
    return this.mGenderItemDescriptorName;
  }
  
  public void setAgeGroupItemDescriptorName(String pAgeGroupItemDescriptorName)
  {
    this.mAgeGroupItemDescriptorName = pAgeGroupItemDescriptorName;
  }
  
  public String getAgeGroupItemDescriptorName()
  {
    return this.mAgeGroupItemDescriptorName;
  }
  
  public void setRegionItemDescriptorName(String pRegionItemDescriptorName)
  {
    this.mRegionItemDescriptorName = pRegionItemDescriptorName;
  }
  
  public String getRegionItemDescriptorName()
  {
    return this.mRegionItemDescriptorName;
  }
  
  public void setMaritalStatusItemDescriptorName(String pMaritalStatusItemDescriptorName)
  {
    this.mMaritalStatusItemDescriptorName = pMaritalStatusItemDescriptorName;
  }
  
  public String getMaritalStatusItemDescriptorName()
  {
    return this.mMaritalStatusItemDescriptorName;
  }
  
  public void setDemographicRqlStatement(String pDemographicRqlStatement)
  {
    this.mDemographicRqlStatement = pDemographicRqlStatement;
  }
  
  public String getDemographicRqlStatement()
  {
    return this.mDemographicRqlStatement;
  }
  
  public void setAgeGroupRqlStatement(String pAgeGroupRqlStatement)
  {
    this.mAgeGroupRqlStatement = pAgeGroupRqlStatement;
  }
  
  public String getAgeGroupRqlStatement()
  {
    return this.mAgeGroupRqlStatement;
  }
  
  public void setLookupGenderId(boolean pLookupGenderId)
  {
    this.mLookupGenderId = pLookupGenderId;
  }
  
  public boolean isLookupGenderId()
  {
    return this.mLookupGenderId;
  }
  
  public void setLookupAgeGroupId(boolean pLookupAgeGroupId)
  {
    this.mLookupAgeGroupId = pLookupAgeGroupId;
  }
  
  public boolean isLookupAgeGroupId()
  {
    return this.mLookupAgeGroupId;
  }
  
  public void setLookupRegionId(boolean pLookupRegionId)
  {
    this.mLookupRegionId = pLookupRegionId;
  }
  
  public boolean isLookupRegionId()
  {
    return this.mLookupRegionId;
  }
  
  public void setLookupMaritalStatusId(boolean pLookupMaritalStatusId)
  {
    this.mLookupMaritalStatusId = pLookupMaritalStatusId;
  }
  
  public boolean isLookupMaritalStatusId()
  {
    return this.mLookupMaritalStatusId;
  }
  
  public void setGenderPropertyName(String pGenderPropertyName)
  {
    this.mGenderPropertyName = pGenderPropertyName;
  }
  
  public String getGenderPropertyName()
  {
    return this.mGenderPropertyName;
  }
  
  public void setAgePropertyName(String pAgePropertyName)
  {
    this.mAgePropertyName = pAgePropertyName;
  }
  
  public String getAgePropertyName()
  {
    return this.mAgePropertyName;
  }
  
  public void setRegionPropertyName(String pRegionPropertyName)
  {
    this.mRegionPropertyName = pRegionPropertyName;
  }
  
  public String getRegionPropertyName()
  {
    return this.mRegionPropertyName;
  }
  
  public void setMaritalStatusPropertyName(String pMaritalStatusPropertyName)
  {
    this.mMaritalStatusPropertyName = pMaritalStatusPropertyName;
  }
  
  public String getMaritalStatusPropertyName()
  {
    return this.mMaritalStatusPropertyName;
  }
  
  /**
   * Set in doStartService and reused for every record afterwards. It stays null until the service
   * has started.
   */
  private RepositoryItem mUnspecifiedDemographicItem;
  
  public RepositoryItem getUnspecifiedDemographicItem()
  {
    return this.mUnspecifiedDemographicItem;
  }
  
  /**
   * Fetches the user item using the id turned into a string. A RepositoryException is logged and
   * yields null, which each caller treats as an unknown user.
   */
  Object lookupUserById(int pUserId)
  {
    Object user = null;
    try
    {
      user = getRepository().getItem(Integer.toString(pUserId), getUserItemDescriptorName());
    }
    catch (RepositoryException re)
    {
      if (isLoggingError()) {
        logError(re);
      }
    }
    return user;
  }
  
  /**
   * Example: with the lookup on and the user's gender property holding 2, this returns 2. An
   * absent user, a null property name, a null value or a missing property all return the
   * unspecified gender id.
   */
  int lookupGenderIdByUserId(int pUserId)
  {
    int genderId = getUnspecifiedGenderId();
    if (isLookupGenderId())
    {
      Object user = lookupUserById(pUserId);
      if (user != null)
      {
        String genderPropertyName = getGenderPropertyName();
        if (genderPropertyName != null) {
          try
          {
            // The value must be a Number for this cast.
            Number gender = (Number)DynamicBeans.getSubPropertyValue(user, genderPropertyName);
            if (gender != null) {
              genderId = gender.intValue();
            }
          }
          catch (PropertyNotFoundException pnfe)
          {
            if (isLoggingError()) {
              logError(pnfe);
            }
          }
        }
      }
    }
    return genderId;
  }
  
  /**
   * Maps an age to an age group id. The age is bound as the single query parameter, and the first
   * matching item's repository id is parsed as the group id, so age group items need numeric
   * repository ids.
   */
  int lookupAgeGroupByAge(int pAge)
  {
    int ageGroupId = getUnspecifiedAgeGroupId();
    try
    {
      RepositoryView rv = getRepository().getView(getAgeGroupItemDescriptorName());
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getAgeGroupRqlStatement(), true);
      Object[] params = new Object[1];
      params[0] = new Integer(pAge);
      RepositoryItem[] results = rqlStatement.executeQuery(rv, params);
      // A null result means no group matched, which leaves the unspecified age group id.
      if (results != null)
      {
        RepositoryItem item = results[0];
        // Example: a matching item with repository id "3" gives 3.
        ageGroupId = Integer.parseInt(item.getRepositoryId());
      }
    }
    catch (RepositoryException re)
    {
      if (isLoggingError()) {
        logError(re);
      }
    }
    return ageGroupId;
  }
  
  /**
   * Unlike the other three lookups, the user's value is not the id itself: the age is passed
   * through lookupAgeGroupByAge to find the group.
   */
  int lookupAgeGroupIdByUserId(int pUserId)
  {
    int ageGroupId = getUnspecifiedAgeGroupId();
    if (isLookupAgeGroupId())
    {
      Object user = lookupUserById(pUserId);
      if (user != null)
      {
        String agePropertyName = getAgePropertyName();
        if (agePropertyName != null) {
          try
          {
            Number age = (Number)DynamicBeans.getSubPropertyValue(user, agePropertyName);
            if (age != null) {
              ageGroupId = lookupAgeGroupByAge(age.intValue());
            }
          }
          catch (PropertyNotFoundException pnfe)
          {
            if (isLoggingError()) {
              logError(pnfe);
            }
          }
        }
      }
    }
    return ageGroupId;
  }
  
  /**
   * Follows the gender lookup step for step, reading the region property instead.
   */
  int lookupRegionIdByUserId(int pUserId)
  {
    int regionId = getUnspecifiedRegionId();
    if (isLookupRegionId())
    {
      Object user = lookupUserById(pUserId);
      if (user != null)
      {
        String regionPropertyName = getRegionPropertyName();
        if (regionPropertyName != null) {
          try
          {
            Number region = (Number)DynamicBeans.getSubPropertyValue(user, regionPropertyName);
            if (region != null) {
              regionId = region.intValue();
            }
          }
          catch (PropertyNotFoundException pnfe)
          {
            if (isLoggingError()) {
              logError(pnfe);
            }
          }
        }
      }
    }
    return regionId;
  }
  
  /**
   * Follows the gender lookup step for step, reading the marital status property instead.
   */
  int lookupMaritalStatusByUserId(int pUserId)
  {
    int maritalStatusId = getUnspecifiedMaritalStatusId();
    if (isLookupMaritalStatusId())
    {
      Object user = lookupUserById(pUserId);
      if (user != null)
      {
        String maritalStatusPropertyName = getMaritalStatusPropertyName();
        if (maritalStatusPropertyName != null) {
          try
          {
            Number maritalStatus = (Number)DynamicBeans.getSubPropertyValue(user, maritalStatusPropertyName);
            if (maritalStatus != null) {
              maritalStatusId = maritalStatus.intValue();
            }
          }
          catch (PropertyNotFoundException pnfe)
          {
            if (isLoggingError()) {
              logError(pnfe);
            }
          }
        }
      }
    }
    return maritalStatusId;
  }
  
  /**
   * All four ids are resolved before the query runs, so a user with no data still queries for the
   * combination of unspecified ids. The unspecified demographic item comes back only when that
   * query finds nothing or fails.
   */
  RepositoryItem lookupDemographicItemByUserId(int pUserId)
  {
    RepositoryItem demographic = getUnspecifiedDemographicItem();
    int genderId = lookupGenderIdByUserId(pUserId);
    int ageGroupId = lookupAgeGroupIdByUserId(pUserId);
    int regionId = lookupRegionIdByUserId(pUserId);
    int maritalStatusId = lookupMaritalStatusByUserId(pUserId);
    try
    {
      RepositoryView rv = getRepository().getView(getDemographicItemDescriptorName());
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getDemographicRqlStatement(), true);
      
      // Order must match the RQL parameters. Example: gender 1, age group 3 and unspecified region
      // and marital status of 0 give [1, 3, 0, 0].
      Object[] params = new Object[4];
      params[0] = new Integer(genderId);
      params[1] = new Integer(ageGroupId);
      params[2] = new Integer(regionId);
      params[3] = new Integer(maritalStatusId);
      RepositoryItem[] results = rqlStatement.executeQuery(rv, params);
      // When several items match the combination, only the first is used.
      if (results != null) {
        demographic = results[0];
      }
    }
    catch (RepositoryException re)
    {
      if (isLoggingError()) {
        logError(re);
      }
    }
    return demographic;
  }
  
  /**
   * Gathers every missing property name before failing. The four user property names are required
   * only when their lookup switch is on, and every other property here is always required.
   */
  public void checkProperties()
    throws ServiceException
  {
    ArrayList unsetProperties = new ArrayList();
    if (getUserPropertyName() == null) {
      unsetProperties.add("userPropertyName");
    }
    if (getDemographicPropertyName() == null) {
      unsetProperties.add("demographicPropertyName");
    }
    if (getRepository() == null) {
      unsetProperties.add("repository");
    }
    if (getDemographicItemDescriptorName() == null) {
      unsetProperties.add("demographicItemDescriptorName");
    }
    if (getUserItemDescriptorName() == null) {
      unsetProperties.add("userItemDescriptorName");
    }
    if (getGenderItemDescriptorName() == null) {
      unsetProperties.add("genderItemDescriptorName");
    }
    if (getAgeGroupItemDescriptorName() == null) {
      unsetProperties.add("ageGroupItemDescriptorName");
    }
    if (getRegionItemDescriptorName() == null) {
      unsetProperties.add("regionItemDescriptorName");
    }
    if (getMaritalStatusItemDescriptorName() == null) {
      unsetProperties.add("maritalStatusItemDescriptorName");
    }
    if (getDemographicRqlStatement() == null) {
      unsetProperties.add("demographicRqlStatement");
    }
    if (getAgeGroupRqlStatement() == null) {
      unsetProperties.add("ageGroupRqlStatement");
    }
    if ((isLookupGenderId()) && (getGenderPropertyName() == null)) {
      unsetProperties.add("genderPropertyName");
    }
    if ((isLookupAgeGroupId()) && (getAgePropertyName() == null)) {
      unsetProperties.add("agePropertyName");
    }
    if ((isLookupRegionId()) && (getRegionPropertyName() == null)) {
      unsetProperties.add("regionPropertyName");
    }
    if ((isLookupMaritalStatusId()) && (getMaritalStatusPropertyName() == null)) {
      unsetProperties.add("maritalStatusPropertyName");
    }
    if (unsetProperties.size() != 0)
    {
      String message = "Properties are not set: ";
      Iterator it = unsetProperties.iterator();
      // The first name goes in without a separator, so commas appear only between names.
      if (it.hasNext()) {
        message = message + it.next();
      }
      while (it.hasNext()) {
        message = message + ", " + it.next();
      }
      if (isLoggingError()) {
        logError(message);
      }
      throw new ServiceException(message);
    }
  }
  
  /**
   * The base start runs first, and the configuration check follows, so the item fetch below never
   * runs with a null repository or a null descriptor name.
   */
  public void doStartService()
    throws ServiceException
  {
    super.doStartService();
    checkProperties();
    try
    {
      // The short id is turned into a string repository id for this fetch.
      this.mUnspecifiedDemographicItem = getRepository().getItem(
        String.valueOf(getUnspecifiedDemographicId()), 
        getDemographicItemDescriptorName());
    }
    catch (RepositoryException e)
    {
      if (isLoggingError()) {
        logError("Unable to initialize unspecified demographic item!");
      }
      e.printStackTrace();
      // A repository failure here stops the service from starting at all.
      throw new ServiceException(e);
    }
  }
  
  public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception
  {
    if (isLoggingDebug()) {
      // Only with debug on, this calls getClass on pParam, so it needs a non-null parameter.
      logDebug("Parameter (" + pParam.getClass().getName() + "): " + pParam);
    }
    String demographicPropertyName = getDemographicPropertyName();
    Object demographic = getUnspecifiedDemographicItem();
    
    // The user id must be a Number. A null id, or one of zero or below, keeps the unspecified
    // demographic item.
    Number userId = (Number)DynamicBeans.getSubPropertyValue(pParam, getUserPropertyName());
    if ((userId != null) && (userId.intValue() > 0)) {
      demographic = lookupDemographicItemByUserId(userId.intValue());
    }
    // Written with setPropertyValue, so demographicPropertyName names a direct property of the
    // parameter, whereas the user id is read through a sub-property path.
    DynamicBeans.setPropertyValue(pParam, demographicPropertyName, demographic);
    // Every path that does not throw returns 1.
    return 1;
  }
}
