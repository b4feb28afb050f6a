package atg.reporting.datawarehouse.process.job;

import atg.beans.PropertyNotFoundException;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.loader.LoadStatusEvent;
import atg.reporting.datawarehouse.loader.LoadStatusListener;
import atg.reporting.datawarehouse.loader.Loader;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.rql.RqlStatement;

import javax.transaction.TransactionManager;

/**
 * Runs when a loader reports completion. For every configured job it matches each unbound
 * maintenance item to a site visit by session id, site id and time window. Each item is handled in
 * its own transaction.
 */
public class SiteVisitMaintenanceService
    extends GenericService
  implements LoadStatusListener
{
  //-------------------------------------
  /**
   * Class version string
   */

  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/SiteVisitMaintenanceService.java#2 $$Change: 651448 $";


  /* configuration properties */

  //-------------------------------------
  /**
   * rql statement for findSiteVisitItems()
   */

  RqlStatement mFindSiteVisitItemsRqlStatement=null;


  //-------------------------------------
  // property: siteVisitMaintenanceJobs

  SiteVisitMaintenanceJob[] mSiteVisitMaintenanceJobs=null;

  /**
   * set siteVisitMaintenanceJobs<BR>
   *
   * <p><code>SiteVisitMaintenanceJob</code>(s)
   */

  public void setSiteVisitMaintenanceJobs(SiteVisitMaintenanceJob[] pSiteVisitMaintenanceJobs)
  {
    mSiteVisitMaintenanceJobs = pSiteVisitMaintenanceJobs;
  } //-- void setSiteVisitMaintenanceJobs(SiteVisitMaintenanceJob[])

  /**
   * get siteVisitMaintenanceJobs<BR>
   *
   * <p><code>SiteVisitMaintenanceJob</code>(s)
   */

  public SiteVisitMaintenanceJob[] getSiteVisitMaintenanceJobs()
  {
    return mSiteVisitMaintenanceJobs;
  } //-- SiteVisitMaintenanceJob[] getSiteVisitMaintenanceJobs()


  //-------------------------------------
  // property: transactionManager

  TransactionManager mTransactionManager;

  /**
   * set transactionManager
   */

  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    mTransactionManager = pTransactionManager;
  } //-- void setTransactionManager(TransactionManager)

  /**
   * transaction manager
   */

  public TransactionManager getTransactionManager()
  {
    return mTransactionManager;
  } //-- TransactionManager getTransactionManager()


  //-------------------------------------
  // property: repository

  Repository mRepository;

  /**
   * set repository<BR>
   *
   * <p>database repository
   */

  public void setRepository(Repository pRepository)
  {
    mRepository = pRepository;
  } //-- void setRepository(Repository)

  /**
   * get repository<BR>
   *
   * <p>database repository
   */

  public Repository getRepository()
  {
    return mRepository;
  } //-- Repository getRepository()


  //-------------------------------------
  // property: itemDescriptorName

  String mItemDescriptorName;

  /**
   * set itemDescriptorName<BR>
   *
   * <p>name of the site-visit view
   */

  public void setItemDescriptorName(String pItemDescriptorName)
  {
    mItemDescriptorName = pItemDescriptorName;
  } //-- void setItemDescriptorName from property itemDescriptorName



  public String getItemDescriptorName()
  {
    return mItemDescriptorName;
  } //-- String getItemDescriptorName() from property itemDescriptorName


  //-------------------------------------
  // property: sessionIdPropertyName

  String mSessionIdPropertyName;

  /**
   * set sessionIdPropertyName<BR>
   *
   * <p>property name for the session-id (a primary key)
   */

  public void setSessionIdPropertyName(String pSessionIdPropertyName)
  {
    mSessionIdPropertyName = pSessionIdPropertyName;
  } //-- void setSessionIdPropertyName(String)

  /**
   * get sessionIdPropertyName<BR>
   *
   * <p>property name for the session-id (a primary key)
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
   * <p>property name for the site-id (a primary key)
   */

  public void setSiteIdPropertyName(String pSiteIdPropertyName)
  {
    mSiteIdPropertyName = pSiteIdPropertyName;
  } //-- void setSiteIdPropertyName(String)

  /**
   * get siteIdPropertyName<BR>
   *
   * <p>property name for the site-id (a primary key)
   */

  public String getSiteIdPropertyName()
  {
    return mSiteIdPropertyName;
  } //-- String getSiteIdPropertyName()


  //-------------------------------------
  // property: startDateTimestampPropertyName

  String mStartDateTimestampPropertyName;

  /**
   * set startDateTimestampPropertyName<BR>
   *
   * <p>the property name for the start-date-timestamp
   */

  public void setStartDateTimestampPropertyName(String pStartDateTimestampPropertyName)
  {
    mStartDateTimestampPropertyName = pStartDateTimestampPropertyName;
  } //-- void setStartDateTimestampPropertyName(String)

  /**
   * get startDateTimestampPropertyName<BR>
   *
   * <p>the property name for the start-date-timestamp
   */

  public String getStartDateTimestampPropertyName()
  {
    return mStartDateTimestampPropertyName;
  } //-- String getStartDateTimestampPropertyName()


  //-------------------------------------
  // property: startTimeMinOfDayPropertyName

  String mStartTimeMinOfDayPropertyName;

  /**
   * set startTimeMinOfDayPropertyName<BR>
   *
   * <p>the property name for the start-time-minutes-of-day
   */

  public void setStartTimeMinOfDayPropertyName(String pStartTimeMinOfDayPropertyName)
  {
    mStartTimeMinOfDayPropertyName = pStartTimeMinOfDayPropertyName;
  } //-- void setStartTimeMinOfDayPropertyName(String)

  /**
   * get startTimeMinOfDayPropertyName<BR>
   *
   * <p>the property name for the start-time-minutes-of-day
   */

  public String getStartTimeMinOfDayPropertyName()
  {
    return mStartTimeMinOfDayPropertyName;
  } //-- String getStartTimeMinOfDayPropertyName()


  //-------------------------------------
  // property: endDateTimestampPropertyName

  String mEndDateTimestampPropertyName;

  /**
   * set endDateTimestampPropertyName<BR>
   *
   * <p>the property name for the end-date-timestamp
   */

  public void setEndDateTimestampPropertyName(String pEndDateTimestampPropertyName)
  {
    mEndDateTimestampPropertyName = pEndDateTimestampPropertyName;
  } //-- void setEndDateTimestampPropertyName(String)

  /**
   * get endDateTimestampPropertyName<BR>
   *
   * <p>the property name for the end-date-timestamp
   */

  public String getEndDateTimestampPropertyName()
  {
    return mEndDateTimestampPropertyName;
  } //-- String getEndDateTimestampPropertyName()


  //-------------------------------------
  // property: endTimeMinOfDayPropertyName

  String mEndTimeMinOfDayPropertyName;

  /**
   * set endTimeMinOfDayPropertyName<BR>
   *
   * <p>the property name for the end-time-minutes-of-day
   */

  public void setEndTimeMinOfDayPropertyName(String pEndTimeMinOfDayPropertyName)
  {
    mEndTimeMinOfDayPropertyName = pEndTimeMinOfDayPropertyName;
  } //-- void setEndTimeMinOfDayPropertyName(String)

  /**
   * get endTimeMinOfDayPropertyName<BR>
   *
   * <p>the property name for the end-time-minutes-of-day
   */

  public String getEndTimeMinOfDayPropertyName()
  {
    return mEndTimeMinOfDayPropertyName;
  } //-- String getEndTimeMinOfDayPropertyName()


  //------------------------------
  // methods


  //-------------------------------------
  /**
   * do start service
   */

  public void doStartService()
      throws ServiceException
  {
    // Only logs problems. Its result is not kept, so the service starts even with a missing
    // property, and the first lookup then fails.
    validateService();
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
  /**
   * validate service<BR>
   *
   * <p>Validates the configuration.  Returns false
   * if the properties are invalid.
   */

  public boolean validateService()
  {
    //-- local variables
    Repository r = null;
    // Each check returns on the first problem, so one call logs at most one error.
    String idName = null;
    String vidName = null;
    String sidName = null;
    String startDate = null;
    String startTime = null;
    String endDate = null;
    String endTime = null;

    //-------------------------------------
    // 1. validate required properties.
    //
    if((r=getRepository())==null) {
      if(isLoggingError()) logError("missing required property: repository");
      return false;
    } //-- if((r=getRepository())==null)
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
    if((startDate=getStartDateTimestampPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: startDateTimestampPropertyName");
      return false;
    } //-- if((startDate=getStartDateTimestampPropertyName())==null)
    if((startTime=getStartTimeMinOfDayPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: startTimeMinOfDayPropertyName");
      return false;
    } //-- if((startTime=getStartTimeMinOfDayPropertyName())==null)
    if((endDate=getEndDateTimestampPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: endDateTimestampPropertyName");
      return false;
    } //-- if((endDate=getEndDateTimestampPropertyName())==null)
    if((endTime=getEndTimeMinOfDayPropertyName())==null) {
      if(isLoggingError()) logError("missing required property: endTimeMinOfDayPropertyName");
      return false;
    } //-- if((endTime=getEndTimeMinOfDayPropertyName())


    //-------------------------------------
    // 2. validate site-visit item-descriptor
    //
    RepositoryItemDescriptor id = null;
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
      // Only the session id name is verified against the descriptor. The other names are checked
      // only for being set.
      if(id.hasProperty(vidName)==false) {
        if(isLoggingError()) logError("unknown property on descriptor : "+idName+" : "+vidName);
        return false;
      } //-- if(id.hasProperty(vidName)==false)
    } //-- if(id!=null)

    //-------------------------------------
    // passed all validation!
    //
    return true;
  } //-- boolean validateService()


  //-------------------------------------
  /**
   * create find site visit items rql statement<BR>
   *
   * <p>create rql statement for findSiteVisitItems()
   */

  public RqlStatement createFindSiteVisitItemsRqlStatement()
      throws RepositoryException
  {
    //-- local variables
    String sidName = getSessionIdPropertyName();
    String siteName = getSiteIdPropertyName();
    String sdName = getStartDateTimestampPropertyName();
    String stName = getStartTimeMinOfDayPropertyName();
    String edName = getEndDateTimestampPropertyName();
    String etName = getEndTimeMinOfDayPropertyName();
    StringBuilder b = new StringBuilder();

    //-----------------------------------------------------------
    // starting time expression
    //
    //   notes:
    //      - always compare timestamp first,
    //      - only evaluate time-minute if timestamp is
    //        equal otherwise evaluation may have unknown
    //        result
    //

    //-- if startDate is less than site-visit startDate
    b.append("(( ");
      // Parameters: ?0 session id, ?1 item date, ?2 item minute of day, ?3 site id. This half
      // keeps visits that started no later than the item: either on an earlier date, or on the
      // same date at or before the minute. Example: for an item on date D at minute 600, a visit
      // starting on D at minute 590 qualifies, and one starting on D at minute 610 does not.
      // Session and site are repeated inside every OR branch so each alternative is fully
      // restricted on its own.
      b.append(sdName);
      b.append(" < ?1 ");
    b.append("AND ");
      b.append(sidName);
      b.append(" = ?0 ");
    b.append("AND ");
      b.append(siteName);
      b.append(" = ?3 ");
    b.append(") OR (( ");
      b.append(sdName);
      b.append(" = ?1 ) ");
    b.append("AND ( ");
      b.append(stName);
      b.append(" <= ?2 ) AND ( ");
    b.append(sidName);
      b.append(" = ?0 ");
    b.append("AND ");
      b.append(siteName);
      b.append(" = ?3 ))) AND (( ");
    //-- if endDate is greater than site-visit endDate
      b.append(edName);
      // This half keeps visits that ended no earlier than the item: either on a later date, or on
      // the same date at or after the minute. Both bounds are inclusive, so an item at exactly a
      // visit's first or last minute matches it.
      b.append(" > ?1 ");
    b.append("AND ");
      b.append(sidName);
      b.append(" = ?0 ");
    b.append("AND ");
      b.append(siteName);
      b.append(" = ?3 ");
    b.append(") OR (( ");
      //-- if endDate is equal to site-visit endDate
      //-- then check endTimeMinOfDay
      b.append(edName);
      b.append(" = ?1 ) ");
    b.append("AND ( ");
      b.append(etName);
      b.append(" >= ?2 ) AND ( ");
    b.append(sidName);
      b.append(" = ?0 ");
    b.append("AND ");
      b.append(siteName);
      b.append(" = ?3 )))");

    //-- debug
    String rql = b.toString();
    if(isLoggingDebug()) logDebug("rql: "+rql);

    //-- return statement
    return RqlStatement.parseRqlStatement(rql);
  } //-- RqlStatement createFindSiteVisitItemsRqlStatement()


  //-------------------------------------
  /**
   * get find site visit items statement<BR>
   *
   * <p>rql statement for findSiteVisitItems()
   */

  public RqlStatement getFindSiteVisitItemsStatement()
      throws RepositoryException
  {
    // Built once and cached for all jobs, since only the parameters vary between lookups. There is
    // no locking, so concurrent first calls may each build one.
    if(mFindSiteVisitItemsRqlStatement==null) {
      mFindSiteVisitItemsRqlStatement = createFindSiteVisitItemsRqlStatement();
    }
    return mFindSiteVisitItemsRqlStatement;
  } //-- RqlStatement getFindSiteVisitItemsStatement()


  //-------------------------------------
  /**
   * lookup site visit<BR>
   *
   * <p>find siteVisit item using maintenance item properties.
   */

  public RepositoryItem lookupSiteVisit
    (SiteVisitMaintenanceJob pJob,RepositoryItem pMaintenanceItem)
      throws RepositoryException,PropertyNotFoundException
  {
    //-------------------------------------
    // 1. find site-visit items using statement
    //
    RqlStatement s = getFindSiteVisitItemsStatement();
    // The array order fixes the ?0 to ?3 bindings in the RQL. Reordering it binds values to the
    // wrong properties.
    Object[] p = new Object[] {
      pJob.getSessionId(pMaintenanceItem),
      pJob.getDateTimestamp(pMaintenanceItem),
      pJob.getTimeMinOfDay(pMaintenanceItem),
      pJob.getSiteId(pMaintenanceItem),
    };
    // Queries this service's repository and descriptor, not the job's repository.
    RepositoryItem[] result =
      s.executeQuery(getRepository().getView(getItemDescriptorName()),p);

    //-------------------------------------
    // 2. return first match if any
    //
    if(result!=null) {
      // When several visits match, the first one returned is used. The query has no ordering, so
      // which visit that is is not fixed.
      return result[0];
    } //-- if(result!=null))

    //-------------------------------------
    // 3. return null since site visit not found
    //
    return null;
  } //-- RepositoryItem lookupSiteVisit(SiteVisitMaintenanceJob,RepositoryItem)


  //-------------------------------------
  /**
   * do execute job<BR>
   *
   * <p>execute a job
   */

  public void doExecuteJob(SiteVisitMaintenanceJob pJob)
  {
    if(isLoggingDebug()) logDebug("Executing job: "+pJob);
    // Jobs marked invalid at startup are skipped with no further log entry.
    if(pJob.isValid()==false) return;

    //-------------------------------------
    // 1. find maintenance job items
    //
    RepositoryItem[] items = null;
    try {
      // A failed search is logged and leaves items null. The job then does nothing, and listeners
      // get neither handleStart nor handleFinish.
      items = pJob.findMaintenanceItems();
    } //-- try {
    catch(RepositoryException re) {
      if(isLoggingError()) logError(re);
    } //-- catch(RepositoryException re)

    //-------------------------------------
    // 2. iterate items
    //
    if(items!=null) {
      if(isLoggingDebug()) logDebug("MaintenanceItems: "+items.length);

      //-- notify start
      if(pJob.getListeners()!=null) {
        // Sent whenever the search returned an array, even an empty one. An empty array yields
        // handleStart and handleFinish with no updates between them.
        for(MaintenanceListener listener : pJob.getListeners()) listener.handleStart();
      } //-- if(pJob.getListeners()!=null)

      //-- iterate for each item
      for(int i=0; i<items.length; i++) {
        // One transaction per item, so a failing item rolls back only its own update and the loop
        // moves on to the next item.
        TransactionDemarcation td = new TransactionDemarcation();
        // Stays false on any caught exception, so the finally block rolls the item back. An
        // unchecked exception is also rolled back, but it leaves the loop: the remaining items and
        // handleFinish are skipped.
        boolean success = false;

        //-------------------------------------
        // handle errors and transactions
        //
        try {
          //-- begin transaction
          td.begin(getTransactionManager());

          //-- debug
          if(isLoggingDebug()) logDebug("item: "+items[i]);

          //-------------------------------------
          // 3. find possible site visit
          //
          RepositoryItem siteVisitItem = lookupSiteVisit(pJob,items[i]);


          //-------------------------------------
          // 4. bind if visit is matched
          //
          if(siteVisitItem!=null) {
            // Listeners are called inside the transaction, before it ends. They see the update
            // before it is committed.
            pJob.updateMaintenanceItem(items[i].getRepositoryId(),siteVisitItem);

            //-- notify listeners
            if(pJob.getListeners()!=null) {
              for(MaintenanceListener listener : pJob.getListeners())
                listener.handleItemUpdate(items[i],siteVisitItem);
            } //-- if(pJob.getListeners()!=null)
          } //-- if(siteVisitItem!=null)

          //-- set success
          success=true;
        } //-- try {
        catch(RepositoryException re) {
          if(isLoggingError()) logError(re);
        } //-- catch(RepositoryException re)
        catch(PropertyNotFoundException pnfe) {
          if(isLoggingError()) logError(pnfe);
        } //-- catch(PropertyNotFoundException pnfe)
        catch(TransactionDemarcationException tde) {
          if(isLoggingError()) logError(tde);
        } //-- catch(TransactionDemarcationException tde)

        //-- end transaction
        finally {  //-- finally: end transaction
          try {
            // end(!success) commits on success and rolls back otherwise. A failure here is only
            // logged and does not stop the loop.
            td.end(!success);
          } //-- try {
          catch(TransactionDemarcationException tde) {
            if(isLoggingError()) logError(tde);
          } //-- catch(TransactionDemarcationException tde)
        } //-- finally: end transaction
      } //-- for(int i=0; i<items.length; i++)

      //-- notify listeners
      if(pJob.getListeners()!=null) {
        // Sent after every item, whether the item succeeded or failed.
        for(MaintenanceListener listener : pJob.getListeners()) listener.handleFinish();
      } //-- if(pJob.getListeners()!=null)
    } //-- if(items!=null)
  } //-- void doExecuteJob(SiteVisitMaintenanceJob)


  //-------------------------------------
  /**
   * do execute service<BR>
   *
   * <p>run service processing
   */

  public void doExecuteService()
  {
    if(isLoggingDebug()) logDebug("doExecuteService: start");

    //-------------------------------------
    // 1. iterate jobs
    //
    SiteVisitMaintenanceJob[] jobs = getSiteVisitMaintenanceJobs();
    if(jobs!=null) {
      // Jobs run one after another, in configured order, on the calling thread. An unchecked
      // exception from one job stops the jobs after it.
      for(int i=0; i<jobs.length; i++) {
        doExecuteJob(jobs[i]);
      } //-- for(int i=0; i<jobs.length; i++)
    } //-- if(jobs!=null)

    //-- debug
    if(isLoggingDebug()) logDebug("doExecuteService: end");
  } //-- void doExecuteService()


  //-------------------------------------
  /**
   * handle load status event<BR>
   *
   * <p>runs the service when the loader reports it is done
   */

  public void handleLoadStatusEvent(LoadStatusEvent pEvent)
  {
    Loader loader = pEvent.getLoader();
    String status = pEvent.getStatus();
    // Only the loader's done status triggers a run. Processing happens synchronously on the thread
    // that delivers the event.
    if(status.equals(loader.getStatusDoneValue()))
      doExecuteService();
  }


} //-- class SiteVisitMaintenanceService
