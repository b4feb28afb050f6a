package atg.reporting.datawarehouse.process.job;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.rql.RqlStatement;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Binds maintenance items to the SiteVisit they belong to. The property names are configuration
 * values that name properties on the maintenance item descriptor. Run through
 * SiteVisitMaintenanceService, which supplies the site visit lookup.
 */
public class SiteVisitMaintenanceJob
    extends GenericService
{
  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/SiteVisitMaintenanceJob.java#2 $$Change: 651448 $";


  /* configuration properties */

  //-------------------------------------
  /**
   * rqlStatement for findMaintenanceItems()
   */

  RqlStatement mFindMaintenanceItemsRqlStatement=null;


  //-------------------------------------
  // property: valid

  /**
   * <p>record is the job is configured correctly
   */

  boolean mValid;

  /**
   * set valid
   */

  void setValid(boolean pValid)
  {
    mValid = pValid;
  } //-- void setValid(boolean)

  /**
   * get valid
   */

  public boolean isValid()
  {
    return mValid;
  } //-- boolean isValid()


  //-------------------------------------
  // property: name

  String mName;

  /**
   * set name<BR>
   *
   * <p>a unique name to identify this job
   */

  public void setName(String pName)
  {
    mName = pName;
  } //-- void setName(String)

  /**
   * get name<BR>
   *
   * <p>a unique name to identify this job
   */

  public String getName()
  {
    return mName;
  } //-- String getName()


  //-------------------------------------
  // property: repository

  MutableRepository mRepository;

  /**
   * set repository<BR>
   *
   * <p>repository
   */

  public void setRepository(MutableRepository pRepository)
  {
    mRepository = pRepository;
  } //-- void setRepository(MutableRepository)

  /**
   * get repository<BR>
   *
   * <p>repository
   */

  public MutableRepository getRepository()
  {
    return mRepository;
  } //-- MutableRepository getRepository()


  //-------------------------------------
  // property: itemDescriptorName

  String mItemDescriptorName;

  /**
   * set itemDescriptorName<BR>
   *
   * <p>Name of the item-descriptor for iterating
   * SiteVisit maintenance items
   */

  public void setItemDescriptorName(String pItemDescriptorName)
  {
    mItemDescriptorName = pItemDescriptorName;
  } //-- void setItemDescriptorName(String)

  /**
   * get itemDescriptorName<BR>
   *
   * <p>Name of the item-descriptor for iterating
   * SiteVisit maintenance items
   */

  public String getItemDescriptorName()
  {
    return mItemDescriptorName;
  } //-- String getItemDescriptorName()


  //-------------------------------------
  // property: sessionIdPropertyName

  String mSessionIdPropertyName;

  /**
   * set sessionIdPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.session_id
   */

  public void setSessionIdPropertyName(String pSessionIdPropertyName)
  {
    mSessionIdPropertyName = pSessionIdPropertyName;
  } //-- void setSessionIdPropertyName(String)

  /**
   * get sessionIdPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.session_id
   */

  public String getSessionIdPropertyName()
  {
    return mSessionIdPropertyName;
  } //-- String getSessionIdPropertyName()


  //-------------------------------------
  // property: siteIdPropertyName

  String mSiteIdPropertyName;

  /**
   * set siteIdPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.site_id
   */

  public void setSiteIdPropertyName(String pSiteIdPropertyName)
  {
    mSiteIdPropertyName = pSiteIdPropertyName;
  } //-- void setSiteIdPropertyName(String)

  /**
   * get siteIdPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.site_id
   */

  public String getSiteIdPropertyName()
  {
    return mSiteIdPropertyName;
  } //-- String getSiteIdPropertyName()


  //-------------------------------------
  // property: siteVisitPropertyName

  String mSiteVisitPropertyName;

  /**
   * set siteVisitPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.id
   */

  public void setSiteVisitPropertyName(String pSiteVisitPropertyName)
  {
    mSiteVisitPropertyName = pSiteVisitPropertyName;
  } //-- void setSiteVisitPropertyName(String)

  /**
   * get siteVisitPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.id
   */

  public String getSiteVisitPropertyName()
  {
    return mSiteVisitPropertyName;
  } //-- String getSiteVisitPropertyName()


  //-------------------------------------
  // property: dateTimestampPropertyName

  String mDateTimestampPropertyName;

  /**
   * set dateTimestampPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.date_timestamp
   */

  public void setDateTimestampPropertyName(String pDateTimestampPropertyName)
  {
    mDateTimestampPropertyName = pDateTimestampPropertyName;
  } //-- void setDateTimestampPropertyName(String)

  /**
   * get dateTimestampPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.date_timestamp
   */

  public String getDateTimestampPropertyName()
  {
    return mDateTimestampPropertyName;
  } //-- String getDateTimestampPropertyName()


  //-------------------------------------
  // property: timeMinOfDayPropertyName

  String mTimeMinOfDayPropertyName;

  /**
   * set timeMinOfDayPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.time_min_of_day
   */

  public void setTimeMinOfDayPropertyName(String pTimeMinOfDayPropertyName)
  {
    mTimeMinOfDayPropertyName = pTimeMinOfDayPropertyName;
  } //-- void setTimeMinOfDayPropertyName(String)

  /**
   * get timeMinOfDayPropertyName<BR>
   *
   * <p>Name of the property on the maintenance
   * item specifying the SiteVisit.time_min_of_day
   */

  public String getTimeMinOfDayPropertyName()
  {
    return mTimeMinOfDayPropertyName;
  } //-- String getTimeMinOfDayPropertyName()


  //-------------------------------------
  // property: maintenanceExpirationDays

  int  mMaintenanceExpirationDays=3;

  /**
   * set maintenanceExpirationDays<BR>
   *
   * <p>number of days to preserve maintenance items
   */

  public void setMaintenanceExpirationDays(int pMaintenanceExpirationDays)
  {
    // The cutoff moves by whole days. 0 limits the query to items stamped from the moment of the
    // run on, and a negative value puts the cutoff in the future.
    mMaintenanceExpirationDays = pMaintenanceExpirationDays;
  } //-- void setMaintenanceExpirationDays(int)

  /**
   * get maintenanceExpirationDays<BR>
   *
   * <p>number of days to preserve maintenance items
   */

  public int getMaintenanceExpirationDays()
  {
    return mMaintenanceExpirationDays;
  } //-- int getMaintenanceExpirationDays()


  //-------------------------------------
  // property: listeners

  MaintenanceListener[] mListeners;

  /**
   * set listeners<BR>
   *
   * <p>list of listeners to receive events when
   * this job runs
   */

  public void setListeners(MaintenanceListener[] pListeners)
  {
    mListeners = pListeners;
  } //-- void setListeners from property listeners



  public MaintenanceListener[] getListeners()
  {
    return mListeners;
  } //-- MaintenanceListener[] getListeners() from property listeners


  //------------------------------
  // methods


  //-------------------------------------
  /**
   * validate properties at startup<BR>
   *
   * <p>Initializes the service and records whether
   * the properties are valid.
   */

  public void doStartService()
      throws ServiceException
  {
    // The result only marks the job; a failed check does not stop the service. doExecuteJob skips
    // jobs marked invalid. Properties changed after startup are not checked again.
    setValid(validateJob());
  } //-- void doStartService()


  //-------------------------------------
  /**
   * do stop service
   */

  public void doStopService()
      throws ServiceException
  {
  } //-- void doStopService()


  //-------------------------------------
  // utility methods

  //-------------------------------------
  /**
   * get sessionId<BR>
   *
   * <p>get sessionId property value on a maintainence item
   */

  public String getSessionId(RepositoryItem pMaintenanceItem)
      throws PropertyNotFoundException
  {
    // The property name is resolved with getSubPropertyValue, so a dotted path is followed. The
    // cast fails with ClassCastException if the item holds another type. This value becomes ?0 of
    // the site visit query.
    return (String)DynamicBeans.getSubPropertyValue(pMaintenanceItem,getSessionIdPropertyName());
  } //-- String getSessionId(RepositoryItem)


  //-------------------------------------
  /**
   * get dateTimestamp<BR>
   *
   * <p>get dateTimestamp property value on a maintainence item
   */

  public Date getDateTimestamp(RepositoryItem pMaintenanceItem)
      throws PropertyNotFoundException
  {
    // Becomes ?1 of the site visit query and is compared with the visit's start and end dates. The
    // cast fails with ClassCastException if the item holds another type.
    return (Date)DynamicBeans.getSubPropertyValue(pMaintenanceItem,getDateTimestampPropertyName());
  } //-- Date getDateTimestamp(RepositoryItem)


  //-------------------------------------
  /**
   * get timeMinOfDay<BR>
   *
   * <p>get timeMinOfDay property value on a maintainence item
   */

  public Integer getTimeMinOfDay(RepositoryItem pMaintenanceItem)
      throws PropertyNotFoundException
  {
    // Becomes ?2 of the site visit query. It is consulted only where the item date equals a
    // visit's start or end date.
    return (Integer)DynamicBeans.getSubPropertyValue(pMaintenanceItem,getTimeMinOfDayPropertyName());
  } //-- Integer getTimeMinOfDay(RepositoryItem)


  //-------------------------------------
  /**
   * get siteId<BR>
   *
   * <p>get siteId property value on a maintainence item
   */

  public Short getSiteId(RepositoryItem pMaintenanceItem)
      throws PropertyNotFoundException
  {
    // Becomes ?3 of the site visit query. The cast fails with ClassCastException if the item holds
    // another type.
    return (Short)DynamicBeans.getSubPropertyValue(pMaintenanceItem,getSiteIdPropertyName());
  } //-- Short getSiteId(RepositoryItem)


  //-------------------------------------
  /**
   * create find maintenance items rql statement<BR>
   *
   * <p>create rql statement for findMaintenaneItems()
   */

  public RqlStatement createFindMaintenanceItemsRqlStatement()
      throws RepositoryException
  {
    StringBuilder b = new StringBuilder();

    //-- find maintenanceItems without a siteVisitItem assigned
    b.append("( ");
      b.append(getSiteVisitPropertyName());
      // Unbound items are the ones whose siteVisit id equals 0, not the ones with a null
      // reference. Once updateMaintenanceItem stores a visit, the item no longer matches and is
      // not processed again.
      b.append(".id = 0 ) ");
    //-- only items that have a session id
    b.append("AND ( NOT ( ");
      b.append(getSessionIdPropertyName());
      b.append(" IS NULL )) ");
    //-- not older than configured number of days
    //-- to preserve maintenance items in database
    b.append("AND ( ");
      b.append(getDateTimestampPropertyName());
      // ?0 is the cutoff date supplied by findMaintenanceItems. Unbound items stamped before it
      // are left alone, so they stop being retried after maintenanceExpirationDays.
      b.append(" >= ?0 )");

    return RqlStatement.parseRqlStatement(b.toString());
  } //-- RqlStatement createFindMaintenanceItemsRqlStatement()


  //-------------------------------------
  /**
   * get find maintenance items statement<BR>
   *
   * <p>rqlStatement for findMaintenanceItems()
   */

  public RqlStatement getFindMaintenanceItemsRqlStatement()
      throws RepositoryException
  {
    // Built on first use and then cached, so property names changed afterwards do not reach the
    // query. There is no locking: two first calls at once may each build a statement, and the last
    // assignment is kept.
    if(mFindMaintenanceItemsRqlStatement==null) {
      mFindMaintenanceItemsRqlStatement = createFindMaintenanceItemsRqlStatement();
    }
    return mFindMaintenanceItemsRqlStatement;
  } //-- RqlStatement getFindMaintenanceItemsRqlStatement()


  //-------------------------------------
  /**
   * find maintenance items<BR>
   *
   * <p>find SiteVisit maintenance items for a job.
   */

  public RepositoryItem[] findMaintenanceItems()
      throws RepositoryException
  {
    RqlStatement s = getFindMaintenanceItemsRqlStatement();
    // The cutoff is the current moment minus maintenanceExpirationDays, in the JVM default zone,
    // keeping the time of day. With the default of 3, a run at 12:00 on the 10th returns items
    // stamped from 12:00 on the 7th onward.
    Object[] params = new Object[] {
      new DateTime().minusDays(getMaintenanceExpirationDays()).toDate()
    };
    return s.executeQuery(getRepository().getView(getItemDescriptorName()),
                          params);
  } //-- RepositoryItem[] findMaintenanceItems()


  //-------------------------------------
  /**
   * update maintenance item<BR>
   *
   * <p>update maintenance item siteVisit property
   */

  public void updateMaintenanceItem(String pId, RepositoryItem pSiteVisitItem)
      throws RepositoryException
  {
    //-------------------------------------
    // 1. get maintenance item for update
    //
    MutableRepositoryItem maintenanceItem =
      getRepository().getItemForUpdate(pId,getItemDescriptorName());

    //-------------------------------------
    // 2. set siteVisit property
    //
    maintenanceItem.setPropertyValue(getSiteVisitPropertyName(),pSiteVisitItem);

    //-------------------------------------
    // 3. update maintenance item
    //
    getRepository().updateItem(maintenanceItem);
  } //-- void updateMaintenanceItem(String, RepositoryItem)


  //-------------------------------------
  /**
   * validate job<BR>
   *
   * <p>validate configuration
   */

  public boolean validateJob()
  {
    //-- local variables
    Repository r = null;
    // Each check returns on the first problem, so one call logs at most one error. Step 1 runs
    // before the descriptor lookup because that lookup needs the repository and the descriptor
    // name.
    String name = null;
    String idName = null;
    String vidName = null;
    String sidName = null;
    String svName = null;
    String dateName = null;
    String todName = null;

    //-------------------------------------
    // 1. validate required properties
    //
    if((r=getRepository())==null) {
      if(isLoggingError()) logError("missing required property: repository");
      return false;
    } //-- if((r=getRepository())==null)
    if((name=getName())==null) {
      if(isLoggingError()) logError("missing required property: name");
      return false;
    } //-- if((name=getName())==null)
    if((idName=getItemDescriptorName())==null) {
      if(isLoggingError()) logError("missing required property: itemDescriptorName");
      return false;
    } //-- if((idName=getItemDescriptorName())==null)
    if((vidName=getSessionIdPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: sessionIdPropertyName");
      return false;
    } //-- if((vidName=getSessionIdPropertyName())==null)
    if((sidName=getSiteIdPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: siteIdPropertyName");
      return false;
    } //-- if((sidName=getSiteIdPropertyName())==null)
    if((svName=getSiteVisitPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: siteVisitPropertyName");
      return false;
    } //-- if((svName=getSiteVisitPropertyName())==null)
    if((dateName=getDateTimestampPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: dateTimestampPropertyName");
      return false;
    } //-- if((dateName=getDateTimestampPropertyName())==null)
    if((todName=getTimeMinOfDayPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: timeMinOfDayPropertyName");
      return false;
    } //-- if((todName=getTimeMinOfDayPropertyName())==null)

    //-------------------------------------
    // 2. validate item-descriptors
    //
    RepositoryItemDescriptor id = null;
    // A RepositoryException from the lookup counts as invalid, the same as an unknown descriptor
    // name.
    if(idName!=null && r!=null) try {
      id = r.getItemDescriptor(idName);
      if(id==null) {
        if(isLoggingError()) logError("unknown item descriptor: "+idName);
        return false;
      } //-- if(id==null)
    } //-- if(idName!=null && r!=null) try
    catch(RepositoryException re) {
      if(isLoggingError()) logError(re);
      return false;
    } //-- catch(RepositoryException re)

    //-------------------------------------
    // 3. validate item-descriptor properties
    //
    if(id!=null) {
      // Only the session id and siteVisit names are verified against the descriptor. The other
      // names are checked only for being set.
      if(id.hasProperty(vidName)==false) {
        if(isLoggingError()) logError("unknown property on descriptor : "+idName+" : "+vidName);
        return false;
      } //-- if(id.hasProperty(vidName)==false)
      if(id.hasProperty(svName)==false) {
        if(isLoggingError()) logError("unknown property on descriptor : "+idName+" : "+svName);
        return false;
      } //-- if(id.hasProperty(svName)==false)
    } //-- if(id!=null)

    //-------------------------------------
    // 4. return true if valid
    //
    return true;
  } //-- boolean validateJob()


  //-------------------------------------
  // override methods

  //-------------------------------------
  /**
   * to string<BR>
   *
   * <p>return the name of this job
   */

  public String toString()
  {
    // Returns null when no name is configured. It is used in the "Executing job" debug message.
    return getName();
  } //-- String toString()


} //-- class SiteVisitMaintenanceJob
