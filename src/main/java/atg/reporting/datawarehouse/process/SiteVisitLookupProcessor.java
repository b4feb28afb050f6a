package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * Resolves the site visit dimension item for a pipeline parameter from its session id, site and
 * timestamp. When the inputs are missing or no visit covers the timestamp, the unspecified site
 * visit item is written instead.
 */
public class SiteVisitLookupProcessor extends BasePipelineProcessor {
    public static String CLASS_VERSION =
            "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/SiteVisitLookupProcessor.java#2 $$Change: 651448 $";

    // -------------------------------------
    // property: TimestampPropertyName
    private String mTimestampPropertyName;

    /**
     * Get a property name of the pipeline parameter that will be searched for the timestamp property using the
     * DynamicBeans.getSubPropertyValue.
     *
     * @return The property name of timestamp this processor looks up for the site visit dimension item
     */
    public String getTimestampPropertyName() {
        return mTimestampPropertyName;
    }

    /**
     * Set a property name of the pipeline parameter to be searched for the timestamp using the
     * DynamicBeans.getSubPropertyValue.
     *
     * @param pTimestampPropertyName - the property name of timestamp for searching the site visit dimension item
     */
    public void setTimestampPropertyName(String pTimestampPropertyName) {
        this.mTimestampPropertyName = pTimestampPropertyName;
    }

    // -------------------------------------
    // property: ResultPropertyName
    private String mResultPropertyName;

    /**
     * Get the property name of the pipeline parameter where the result is going to be stored.
     *
     * @return The property name of the site visit dimension item to be set.
     */
    public String getResultPropertyName() {
        return mResultPropertyName;
    }

    /**
     * Set a property name of the pipeline parameter where the result is going to be stored.
     *
     * @param pResultPropertyName - the property name of the site visit dimension item to be set.
     */
    public void setResultPropertyName(String pResultPropertyName) {
        this.mResultPropertyName = pResultPropertyName;
    }

    // -------------------------------------
    // property: SessionIdPropertyName
    private String mSessionIdPropertyName;

    /**
     * Set a property name of the sessionId for searching the Fact row that corresponds to this site visit.
     *
     * @param pSessionIdPropertyName - String property (subproperty) name
     */
    public void setSessionIdPropertyName(String pSessionIdPropertyName) {
        mSessionIdPropertyName = pSessionIdPropertyName;
    }

    /**
     * Get subproperty name for use in getSubPropertyValue lookup
     *
     * @return String name representing session id subproperty name
     */
    public String getSessionIdPropertyName() {
        return mSessionIdPropertyName;
    }

    // -------------------------------------
    // property: SitePropertyName
    private String mSitePropertyName;

    /**
     * Set a property name of the site for searching the Fact row that corresponds to this site visit.
     *
     * @param pSitePropertyName - String property (subproperty) name
     */
    public void setSitePropertyName(String pSitePropertyName) {
        mSitePropertyName = pSitePropertyName;
    }

    /**
     * Get subproperty name for use in getSubPropertyValue lookup
     *
     * @return String name representing site subproperty name
     */
    public String getSitePropertyName() {
        return mSitePropertyName;
    }

    // -------------------------------------
    // property: UnspecifiedSiteVisitId
    private long mUnspecifiedSiteVisitId = 0;

    /**
     * Set a property name of the site visit Id for storing the default Site Visit item (item used for not identified
     * sites visits).
     *
     * @param pUnspecifiedSiteVisitId - a unique id of the item used for not identified site visits.
     */
    public void setUnspecifiedSiteVisitId(long pUnspecifiedSiteVisitId) {
        mUnspecifiedSiteVisitId = pUnspecifiedSiteVisitId;
    }

    /**
     * Get a property name of the site visit item Id for storing the default Site Visit item (item used for not
     * identified sites visits).
     *
     * @return unique id of the item used for not identified site visits.
     */
    public long getUnspecifiedSiteVisitId() {
        return mUnspecifiedSiteVisitId;
    }

    /**
     * Loaded once in doStartService from unspecifiedSiteVisitId and left null until the service
     * starts. It is the fallback result whenever no visit matches.
     */
    private RepositoryItem mUnspecifiedSiteVisitItem;

    /**
     * @return RepositoryItem for site visits that are not identified in DW.
     */
    public RepositoryItem getUnspecifiedSiteVisitItem() {
        return mUnspecifiedSiteVisitItem;
    }

    // -------------------------------------
    // property: Repository
    private Repository mRepository;

    /**
     * Set repository
     *
     * @param pRepository - repository
     */
    public void setRepository(Repository pRepository) {
        mRepository = pRepository;
    }

    /**
     * @return a repository
     */
    public Repository getRepository() {
        return mRepository;
    }

    // -------------------------------------
    // property: ItemDescriptorName
    private String mItemDescriptorName;

    /**
     * Set item descriptor name that stores list of analyzed site visits
     *
     * @param pItemDescriptorName - item descriptor name
     */
    public void setItemDescriptorName(String pItemDescriptorName) {
        mItemDescriptorName = pItemDescriptorName;
    }

    /**
     * @return item descriptor name that stores list of analyzed site visits
     */
    public String getItemDescriptorName() {
        return mItemDescriptorName;
    }

    // -------------------------------------
    // property: RqlStatement
    private String mRqlStatement;

    /**
     * Set RQL statement text that is used to get a list of the site visit items
     *
     * @param pRqlStatement - RQL statement text
     */
    public void setRqlStatement(String pRqlStatement) {
        mRqlStatement = pRqlStatement;
    }

    /**
     * @return RQL statement text that is used to get a list of the site visit items
     */
    public String getRqlStatement() {
        return mRqlStatement;
    }

    // -----------------------------------
    // property StartDayPropertyName
    private String mStartDayPropertyName;

    public String getStartDayPropertyName() {
        return mStartDayPropertyName;
    }

    public void setStartDayPropertyName(String pStartDayPropertyName) {
        mStartDayPropertyName = pStartDayPropertyName;
    }

    // -----------------------------------
    // property EndDayPropertyName
    private String mEndDayPropertyName;

    public String getEndDayPropertyName() {
        return mEndDayPropertyName;
    }

    public void setEndDayPropertyName(String pEndDayPropertyName) {
        mEndDayPropertyName = pEndDayPropertyName;
    }

    // -----------------------------------
    // property DurationPropertyName
    private String mDurationPropertyName;

    public String getDurationPropertyName() {
        return mDurationPropertyName;
    }

    public void setDurationPropertyName(String pDurationPropertyName) {
        mDurationPropertyName = pDurationPropertyName;
    }

    // -----------------------------------
    // property StartDayTimestampPropertyName
    private String mStartDayTimestampPropertyName;

    public String getStartDayTimestampPropertyName() {
        return mStartDayTimestampPropertyName;
    }

    public void setStartDayTimestampPropertyName(String pStartDayTimestampPropertyName) {
        mStartDayTimestampPropertyName = pStartDayTimestampPropertyName;
    }

    // -----------------------------------
    // property StartTimePropertyName
    private String mStartTimePropertyName;

    public String getStartTimePropertyName() {
        return mStartTimePropertyName;
    }

    public void setStartTimePropertyName(String pStartTimePropertyName) {
        mStartTimePropertyName = pStartTimePropertyName;
    }

    // -----------------------------------
    // property MinuteOfDayPropertyName
    private String mMinuteOfDayPropertyName;

    public String getMinuteOfDayPropertyName() {
        return mMinuteOfDayPropertyName;
    }

    public void setMinuteOfDayPropertyName(String pMinuteOfDayPropertyName) {
        mMinuteOfDayPropertyName = pMinuteOfDayPropertyName;
    }

    // -----------------------------------
    // property EndDayTimestampPropertyName
    private String mEndDayTimestampPropertyName;

    public String getEndDayTimestampPropertyName() {
        return mEndDayTimestampPropertyName;
    }

    public void setEndDayTimestampPropertyName(String pEndDayTimestampPropertyName) {
        mEndDayTimestampPropertyName = pEndDayTimestampPropertyName;
    }

    // -----------------------------------
    // property EndTimePropertyName
    private String mEndTimePropertyName;

    public String getEndTimePropertyName() {
        return mEndTimePropertyName;
    }

    public void setEndTimePropertyName(String pEndTimePropertyName) {
        mEndTimePropertyName = pEndTimePropertyName;
    }

    // -----------------------------------
    // property StartVisitTimestampPropertyName
    private String mStartVisitTimestampPropertyName;

    /**
     * @return the mStartVisitTimestampPropertyName
     */
    public String getStartVisitTimestampPropertyName() {
        return mStartVisitTimestampPropertyName;
    }

    /**
     * @param pStartVisitTimestampPropertyName the mStartVisitTimestampPropertyName to set
     */
    public void setStartVisitTimestampPropertyName(String pStartVisitTimestampPropertyName) {
        this.mStartVisitTimestampPropertyName = pStartVisitTimestampPropertyName;
    }

    /**
     * Debug the fact that some required properties are not set
     *
     * @throws ServiceException - exception that contains a list of not set required properties
     */
    @Override
    public void checkProperties() throws ServiceException {
        // Collects every unset property so that one exception names all of them instead of
        // stopping at the first.
        ArrayList<String> unsetProperties = new ArrayList<String>();
        if (getStartVisitTimestampPropertyName() == null) {
            unsetProperties.add("startVisitTimestampPropertyName");
        }
        if (getTimestampPropertyName() == null) {
            unsetProperties.add("timestampPropertyName");
        }

        if (getResultPropertyName() == null) {
            unsetProperties.add("resultPropertyName");
        }

        if (getSessionIdPropertyName() == null) {
            unsetProperties.add("sessionIdPropertyName");
        }

        if (getSitePropertyName() == null) {
            unsetProperties.add("sitePropertyName");
        }

        if (getRepository() == null) {
            unsetProperties.add("repository");
        }
        if (getItemDescriptorName() == null) {
            unsetProperties.add("itemDescriptorName");
        }
        if (getRqlStatement() == null) {
            unsetProperties.add("rqlStatement");
        }

        if (getStartDayPropertyName() == null) {
            unsetProperties.add("startDayPropertyName");
        }
        if (getEndDayPropertyName() == null) {
            unsetProperties.add("endDayPropertyName");
        }
        if (getDurationPropertyName() == null) {
            unsetProperties.add("durationPropertyName");
        }
        if (getStartDayTimestampPropertyName() == null) {
            unsetProperties.add("startDayTimestampPropertyName");
        }
        if (getStartTimePropertyName() == null) {
            unsetProperties.add("startTimePropertyName");
        }
        if (getMinuteOfDayPropertyName() == null) {
            unsetProperties.add("minuteOfDayPropertyName");
        }
        if (getEndDayTimestampPropertyName() == null) {
            unsetProperties.add("endDayTimestampPropertyName");
        }
        if (getEndTimePropertyName() == null) {
            unsetProperties.add("endTimePropertyName");
        }

        // Builds a comma separated list, for example "Properties are not set: repository,
        // rqlStatement".
        if (unsetProperties.size() != 0) {
            String message = "Properties are not set: ";
            Iterator<String> it = unsetProperties.iterator();
            if (it.hasNext()) {
                message += it.next();
            }
            while (it.hasNext()) {
                message += ", " + it.next();
            }

            if (isLoggingError()) {
                logError(message);
            }

            throw new ServiceException(message);
        }

    }

    /**
     * Method used to find a RepositoryItem corresponding to the site visit. The site visits of the session are
     * searched for one which is of service to identify this user session.
     *
     * @return RepositoryItem to be used for tracking site visit
     */
    private RepositoryItem lookupSiteVisitItem(String pSessionId, Date pDate, Object pSite) throws RepositoryException {
        // Starts from the unspecified item so that an empty or null query result returns it
        // directly. When visits are found, lookupSiteVisitByDate makes the choice and can still
        // fall back to the unspecified item.
        RepositoryItem rezult = getUnspecifiedSiteVisitItem();
        RepositoryItem[] items = listSiteVisitsBySession(pSessionId, pSite);
        if (items == null || items.length == 0) {
            return rezult;
        }

        rezult = lookupSiteVisitByDate(items, pDate);
        return rezult;
    }

    /**
     * The method finds site visit item using timestamp and session id user defined customized properties. It tries to
     * detect if date has equal to the site visit start date/time or the end date/time
     *
     * @param pRepositoryItems site visit items for given user and sessionId
     * @param pDate date that will be searched.
     * @return the matching site visit item, or the unspecified site visit item if none matches
     */
    private RepositoryItem lookupSiteVisitByDate(RepositoryItem[] pRepositoryItems, Date pDate) {
        // Day and time dimension items only carry minute precision, so the audit date is truncated
        // to the minute for comparison, e.g. 10:15:42.300 becomes 10:15:00.000. The dropped
        // seconds (42) are kept to break ties between adjacent visits.
        DateTime date = new DateTime(pDate);
        int dateSecondOfMinute = date.getSecondOfMinute();
        DateTime dateRound = date.withField(DateTimeFieldType.millisOfSecond(), 0)
                .withField(DateTimeFieldType.secondOfMinute(), 0);

        RepositoryItem previousSiteVisit = null;
        RepositoryItem nextSiteVisit = null;
        RepositoryItem oneMinuteSiteVisit = null;
        // An item that clearly contains the date returns at once. Border candidates are only
        // remembered; if several items share the same border, the last one in query order wins.
        for (int i = 0; i < pRepositoryItems.length; ++i) {
            RepositoryItem repositoryItem = pRepositoryItems[i];
            // A visit is stored in one of two forms: a precise start timestamp with a duration in
            // seconds, or references to day and time dimension items with minute resolution.
            Date startVisitTimestamp = (Date) repositoryItem.getPropertyValue(getStartVisitTimestampPropertyName());
            if (startVisitTimestamp != null){
                DateTime siteVisitStart = new DateTime(startVisitTimestamp);
                // Duration is required whenever the start timestamp is set, because a null value
                // would fail when unboxed for plusSeconds.
                Integer duration =(Integer) repositoryItem.getPropertyValue(getDurationPropertyName());
                DateTime siteVisitEnd = siteVisitStart.plusSeconds(duration);
                // Both ends are inclusive, e.g. start 10:00:00 with duration 600 gives end
                // 10:10:00, and a date of exactly 10:10:00 still matches.
                if ((date.isEqual(siteVisitStart) || date.isAfter(siteVisitStart))
                        && (date.isEqual(siteVisitEnd) || date.isBefore(siteVisitEnd))) {
                    return repositoryItem;
                }
            } else {
   
                DateTime siteVisitStart = getMinuteDateTime(repositoryItem, getStartDayPropertyName(),
                        getStartDayTimestampPropertyName(), getStartTimePropertyName(), getMinuteOfDayPropertyName());
   
                DateTime siteVisitEnd = getMinuteDateTime(repositoryItem, getEndDayPropertyName(),
                        getEndDayTimestampPropertyName(), getEndTimePropertyName(), getMinuteOfDayPropertyName());
   
                // If date is between the start and the end that this for sure a corresponding item
                if (dateRound.isAfter(siteVisitStart) && dateRound.isBefore(siteVisitEnd)) {
                    return repositoryItem;
                }
   
                // We are having some bordering case here. There are three cases. One minute site visits meaning that start
                // time, end time and audit date are equal. Site visit item where we have an audit date equal to the site visit
                // end date and site visit item where we have an audit date equal to the site visit start date.
                if (dateRound.isEqual(siteVisitStart) && dateRound.isEqual(siteVisitEnd)) {
                    oneMinuteSiteVisit = repositoryItem;
                } else if (dateRound.isEqual(siteVisitStart)) {
                    nextSiteVisit = repositoryItem;
                } else if (dateRound.isEqual(siteVisitEnd)) {
                    previousSiteVisit = repositoryItem;
                }
            }

        }

        if (isLoggingDebug()
                && (oneMinuteSiteVisit != null || previousSiteVisit != null || nextSiteVisit != null)) {
            logDebug("We are having some border case for determining correct site visit. oneMinuteSiteVisit="
                    + oneMinuteSiteVisit + " ,previousSiteVisit=" + previousSiteVisit + " ,nextSiteVisit="
                    + nextSiteVisit + " ,dateSecondOfMinute=" + dateSecondOfMinute);
        }

        // A one-minute visit is chosen only when no longer visit starts or ends in the same
        // minute; such a visit takes precedence.
        if (oneMinuteSiteVisit != null && previousSiteVisit == null && nextSiteVisit == null) {
            return oneMinuteSiteVisit;
        }

        // One visit ends and another starts in the audit minute, so the split is at 30 seconds.
        // 10:15:12 goes to the visit ending at 10:15, while 10:15:45 goes to the visit starting at
        // 10:15.
        if (previousSiteVisit != null && nextSiteVisit != null) {
            // If the date is in second block of a minute we will use the next site visit otherwise we will use previous
            // site visit
            return dateSecondOfMinute < 30 ? previousSiteVisit : nextSiteVisit;
        } else if (previousSiteVisit != null) {
            return previousSiteVisit;
        } else if (nextSiteVisit != null) {
            return nextSiteVisit;
        }
        // No visit contains or borders the date.
        return getUnspecifiedSiteVisitItem();
    }

    /**
     * Combines the day item's timestamp with the time item's minute of day, e.g. a day at midnight
     * plus 615 minutes gives 10:15. Both referenced items and their values must be non-null. The
     * same minute-of-day property name is read from both the start and the end time items.
     */
    protected DateTime getMinuteDateTime(RepositoryItem pRepositoryItem, String pDayPropertyName,
            String pDayTimestampPropertyName, String pTimePropertyName, String pMinuteOfDayPropertyName) {
        RepositoryItem day = (RepositoryItem) pRepositoryItem.getPropertyValue(pDayPropertyName);
        Date dayTimestamp = (Date) day.getPropertyValue(pDayTimestampPropertyName);
        RepositoryItem time = (RepositoryItem) pRepositoryItem.getPropertyValue(pTimePropertyName);
        Integer minuteOfDay = (Integer) time.getPropertyValue(pMinuteOfDayPropertyName);
        DateTime date = new DateTime(dayTimestamp);
        return date.plusMinutes(minuteOfDay);
    }

    /**
     * Retrieves repository items representing site visits for a particular user session. The caller is then
     * responsible for determining the RepositoryItem that is the best match for the timestamp.
     *
     * @param pSessionId session id to search for
     * @param pSite site to search for
     * @return RepositoryItems representing site visits matching the session and site
     * @throws RepositoryException if anything goes wrong
     */
    private RepositoryItem[] listSiteVisitsBySession(String pSessionId, Object pSite) throws RepositoryException {

        // The RQL text is parsed again on every call. It must use ?0 for the session id and ?1 for
        // the site, matching the order of params.
        RepositoryView rv = getRepository().getView(getItemDescriptorName());
        RqlStatement rqlStatement = RqlStatement.parseRqlStatement(getRqlStatement(), true);

        Object params[] = {pSessionId, pSite};
        RepositoryItem[] result = rqlStatement.executeQuery(rv, params);
        return result;
    }

    /**
     * Run the processor, writes site visit dimension item into the defined pipeline parameter property.
     *
     * @param pParam pipeline parameter
     * @param pResult - pipeline result
     * @return existing pipeline chain
     * @throws Exception if the lookup or the property access fails
     */
    @Override
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
        if (isLoggingDebug()) {
            String className = "unknown";
            if (pParam != null) {
                className = pParam.getClass().getName();
            }
            logDebug("Pipeline parameter (" + className + "): " + pParam);
        }

        // The timestamp, session id and site are each read as a sub-property path.
        Date date = (Date) DynamicBeans.getSubPropertyValue(pParam, getTimestampPropertyName());
        String sessionId = (String) DynamicBeans.getSubPropertyValue(pParam, getSessionIdPropertyName());
        Object site = DynamicBeans.getSubPropertyValue(pParam, getSitePropertyName());
        RepositoryItem siteVisit = getUnspecifiedSiteVisitItem();
        // If any of the three inputs is null, no query runs and the unspecified item is written.
        if (sessionId != null && site != null && date != null) {
            siteVisit = lookupSiteVisitItem(sessionId, date, site);
        }

        // The result is always written, including the fallback item, so later processors see a
        // value set by this step.
        DynamicBeans.setSubPropertyValue(pParam, getResultPropertyName(), siteVisit);
        // Always returns 1; the pipeline uses this return code to choose the next link.
        return 1;
    }

    /**
     * Custom implementation of doStartService(). Method is called when the processor is started. It checks pipeline the
     * processor properties to initialize some inner variables (unspecified site visit for example), and prepares itself
     * to process pipeline parameters.
     *
     * @throws ServiceException if required properties are not set or the unspecified site visit item can't be loaded
     */
    @Override
    public void doStartService() throws ServiceException {
        // checkProperties must run before the item load below, which needs the repository and the
        // item descriptor name.
        super.doStartService();
        checkProperties();

        try {
            // The numeric id is converted to the string form the repository expects. Only a
            // RepositoryException stops startup; a lookup that finds nothing is not treated as an
            // error here.
            mUnspecifiedSiteVisitItem = getRepository()
                    .getItem(String.valueOf(getUnspecifiedSiteVisitId()), getItemDescriptorName());
        } catch (RepositoryException e) {
            if (isLoggingError()) {
                logError("Unable to initialize unspecified site visit item!");
            }
            throw new ServiceException(e);
        }
    }
}
