package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.pipeline.PipelineResult;

import java.util.Date;

/**
 * Processor for <code>segment</code> data.
 * 
 * This process reads the change type and the segment fields from the input object and inserts/updates/deletes
 * <code>segment</code> items in the repository based on the contents of those fields.
 *
 * $Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/SegmentLoadProcessor.java#2 $
 *
*/
public class SegmentLoadProcessor extends BasePipelineProcessor {

    /**  
     @version $Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/SegmentLoadProcessor.java#2 $
     **/
    public static final String CLASS_VERSION = 
      "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/SegmentLoadProcessor.java#2 $$Change: 651448 $";

    //Repository item property names
    private static final String NATURAL_SEGMENT_ID          = "segmentId";
    /**
     * Property names on the segment item, shared by add, update and delete so all three write the
     * same columns.
     */
    private static final String SEGMENT_NAME                = "name";
    private static final String SEGMENT_DESCRIPTION         = "description";
    private static final String LAST_UPDATE                 = "lastUpdate";
    private static final String START_DATE                  = "startDate";
    private static final String END_DATE                    = "endDate";
    private static final String MOST_RECENT                 = "mostRecent";
    private static final String DELETED                     = "deleted";
    
    /**
     * Change types are matched case-sensitively with equals; any other value, including null, is
     * logged as an error and writes nothing.
     */
    private static final String INSERT_CHANGE_TYPE          = "INSERT";
    private static final String UPDATE_CHANGE_TYPE          = "UPDATE";
    private static final String DELETE_CHANGE_TYPE          = "DELETE";
    
    /** General Repository **/
    MutableRepository mRepository = null;
    public MutableRepository getRepository() { return mRepository; }
    public void setRepository(MutableRepository pRepository) { mRepository = pRepository; }
    
    /** Name of the itemDescriptor used by the mRepository to represent this service. **/
    String mItemDescriptorName = "segment";
    public String getItemDescriptorName() { return mItemDescriptorName; }
    public void setItemDescriptorName(String pItemDescriptorName) {
        mItemDescriptorName = pItemDescriptorName;
    }
    
    /** RQL statement to find a single item in the repository. **/
    String mItemSearchStatement = "segmentId = ?0 AND ((startDate IS NULL) OR (startDate <= ?1)) AND ((endDate IS NULL) OR (endDate >= ?1))";
    /**
     * Input property names, in order: entry i is bound to placeholder ?i. The default statement
     * uses ?0 for the segment id and ?1 for a date, so it needs two entries.
     */
    String[] mItemSearchParameters;
    public String getItemSearchStatement() { return mItemSearchStatement; }
    public void setItemSearchStatement(String pStatement) {
        mItemSearchStatement = pStatement;
    }
    public String[] getItemSearchParameters() { return mItemSearchParameters; }
    public void setItemSearchParameters(String[] pParameters) {
        mItemSearchParameters = pParameters;
    }

    /** The name of the property from the input object that contains the change type. **/
    String mChangeTypePropertyName = "changeType";
    public String getChangeTypePropertyName() { return mChangeTypePropertyName; }
    public void setChangeTypePropertyName(String pChangeTypePropertyName) {
        mChangeTypePropertyName = pChangeTypePropertyName;
    }
    
    /** The name of the property from the input object that contains the segment id. **/
    String mSegmentIdPropertyName = "segmentId";
    public String getSegmentIdPropertyName() { return mSegmentIdPropertyName; }
    public void setSegmentIdPropertyName(String pSegmentIdPropertyName) {
        mSegmentIdPropertyName = pSegmentIdPropertyName;
    }
    
    /** The name of the property from the input object that contains the segment name. **/
    String mSegmentNamePropertyName = "segmentName";
    public String getSegmentNamePropertyName() { return mSegmentNamePropertyName; }
    public void setSegmentNamePropertyName(String pSegmentNamePropertyName) {
        mSegmentNamePropertyName = pSegmentNamePropertyName;
    }
    
    /** The name of the property from the input object that contains the segment description. **/
    String mSegmentDescriptionPropertyName = "segmentDescription";
    public String getSegmentDescriptionPropertyName() { return mSegmentDescriptionPropertyName; }
    public void setSegmentDescriptionPropertyName(String pSegmentDescriptionPropertyName) {
        mSegmentDescriptionPropertyName = pSegmentDescriptionPropertyName;
    }
    
    /** The name of the property from the input object that contains the timestamp. **/
    String mTimestampPropertyName = "timestamp";
    public String getTimestampPropertyName() { return mTimestampPropertyName; }
    public void setTimestampPropertyName(String pTimestampPropertyName) {
        mTimestampPropertyName = pTimestampPropertyName;
    }
    

    /**
     * Create a new <code>segment</code> item in the repository and return its repository id.
     *
     */
    String addSegment(String pSegmentId, String pSegmentName, String pSegmentDescription, 
                      Date pLastUpdate, Date pRecordStart, Date pRecordEnd, 
                      Boolean pMostRecent, Boolean pDeleted)
    throws RepositoryException {
         
        if (isLoggingDebug()) logDebug("addSegment");

        MutableRepository mutableRepository = getRepository();
        MutableRepositoryItem mutableItem = 
            mutableRepository.createItem(getItemDescriptorName());
        
        mutableItem.setPropertyValue(NATURAL_SEGMENT_ID, pSegmentId);
        mutableItem.setPropertyValue(SEGMENT_NAME, pSegmentName);
        mutableItem.setPropertyValue(SEGMENT_DESCRIPTION, pSegmentDescription);
        mutableItem.setPropertyValue(LAST_UPDATE, pLastUpdate);
        mutableItem.setPropertyValue(START_DATE, pRecordStart);
        mutableItem.setPropertyValue(END_DATE, pRecordEnd);
        mutableItem.setPropertyValue(MOST_RECENT, pMostRecent);
        mutableItem.setPropertyValue(DELETED, pDeleted);
        
        // The id comes from the item returned by addItem, the one actually stored.
        return mutableRepository.addItem(mutableItem).getRepositoryId();
    }


    /**
     * Mark an existing <code>segment</code> item as deleted and return its repository id.
     *
     */
    String deleteSegment(String pId, Date pLastUpdate, Date pRecordStart, Date pRecordEnd)
    throws RepositoryException {
         
        if (isLoggingDebug()) logDebug("deleteSegment");

        MutableRepository mutableRepository = getRepository();
        MutableRepositoryItem mutableItem = 
            mutableRepository.getItemForUpdate(pId, getItemDescriptorName());
        
        mutableItem.setPropertyValue(LAST_UPDATE, pLastUpdate);
        mutableItem.setPropertyValue(START_DATE, pRecordStart);
        mutableItem.setPropertyValue(END_DATE, pRecordEnd);
        // A deleted row stays the most recent one, so later lookups still find it as the current
        // state of the segment. Name and description are left as stored.
        mutableItem.setPropertyValue(MOST_RECENT, Boolean.TRUE);
        mutableItem.setPropertyValue(DELETED, Boolean.TRUE);

        mutableRepository.updateItem(mutableItem);

        return mutableItem.getRepositoryId();
    }
    

    /**
     * Update an existing <code>segment</code> item and return its repository id.
     *
     */
    String updateSegment(String pId, String pSegmentId, String pSegmentName, String pSegmentDescription, 
            Date pLastUpdate, Date pRecordStart, Date pRecordEnd, 
            Boolean pMostRecent, Boolean pDeleted)
    throws RepositoryException {
    
        if (isLoggingDebug()) logDebug("updateSegment");

        MutableRepository mutableRepository = getRepository();
        MutableRepositoryItem mutableItem = 
            mutableRepository.getItemForUpdate(pId, getItemDescriptorName());
        
        mutableItem.setPropertyValue(NATURAL_SEGMENT_ID, pSegmentId);
        mutableItem.setPropertyValue(SEGMENT_NAME, pSegmentName);
        mutableItem.setPropertyValue(SEGMENT_DESCRIPTION, pSegmentDescription);
        mutableItem.setPropertyValue(LAST_UPDATE, pLastUpdate);
        mutableItem.setPropertyValue(START_DATE, pRecordStart);
        mutableItem.setPropertyValue(END_DATE, pRecordEnd);
        mutableItem.setPropertyValue(MOST_RECENT, pMostRecent);
        mutableItem.setPropertyValue(DELETED, pDeleted);

        mutableRepository.updateItem(mutableItem);

        return mutableItem.getRepositoryId();
    }
    

    /**
     * Entry point of the processor.
     */

    public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception {
           
        if (isLoggingDebug()) logDebug("Start of runProcess method");

        // The lookup runs before the change type is checked, so the query runs even for an unknown
        // change type.
        RepositoryItem item = lookupItem(pParam);
        if(isLoggingDebug()) logDebug("Got item for update: " + item);
        
        // get property values from input parameter object
        String changeType = (String)DynamicBeans.getSubPropertyValue(pParam, getChangeTypePropertyName());
        // Sub-property reads, so each configured name may be a dotted path into the input object.
        String segmentId = (String)DynamicBeans.getSubPropertyValue(pParam, getSegmentIdPropertyName());
        String segmentName = (String)DynamicBeans.getSubPropertyValue(pParam, getSegmentNamePropertyName());
        String segmentDescription = (String)DynamicBeans.getSubPropertyValue(pParam, getSegmentDescriptionPropertyName());
        Date timestamp = (Date)DynamicBeans.getSubPropertyValue(pParam, getTimestampPropertyName());

        if(isLoggingDebug()) {
            logDebug("changeType = " + changeType);
            logDebug("segmentId = " + segmentId);
            logDebug("segmentName = " + segmentName);
            logDebug("segmentDescription = " + segmentDescription);
            logDebug("timestamp = " + timestamp);
        }

        // Stays null when the change type is unknown; it is only logged.
        String id = null;
        
        // With no matching row, every known change type creates a new item. DELETE creates one
        // that is already deleted, with start and end both set to the timestamp, so the deletion
        // is recorded even without an earlier row.
        if(item ==  null ) {
            if(INSERT_CHANGE_TYPE.equals(changeType)) {
                //add a new item
                id = addSegment(segmentId, segmentName, segmentDescription, 
                         /** lastUpdate **/ new Date(), 
                         /** recordStart = **/ timestamp, 
                         /** recordEnd **/ null, 
                         /** most recent **/ Boolean.TRUE, 
                         /** deleted **/ Boolean.FALSE);
            } else if(UPDATE_CHANGE_TYPE.equals(changeType)) {
                //add a new item
                id = addSegment(segmentId, segmentName, segmentDescription, 
                         /** lastUpdate **/ new Date(), 
                         /** recordStart = **/ timestamp, 
                         /** recordEnd **/ null, 
                         /** most recent **/ Boolean.TRUE, 
                         /** deleted **/ Boolean.FALSE);
            } else if(DELETE_CHANGE_TYPE.equals(changeType)) {
                //add a new item
                id = addSegment(segmentId, segmentName, segmentDescription, 
                         /** lastUpdate **/ new Date(), 
                         /** recordStart = **/ timestamp, 
                         /** recordEnd **/ timestamp, 
                         /** most recent **/ Boolean.TRUE, 
                         /** deleted **/ Boolean.TRUE);
            } else {
                if (isLoggingError()) logError("unknown changeType: " + changeType);
            }
            
        } else if(INSERT_CHANGE_TYPE.equals(changeType)) {
            Date startTimestamp = null;
            // Left null, so INSERT and UPDATE reopen the row by clearing any stored end date; the
            // deleted flag is also reset to false.
            Date endTimestamp = null;
            // The start date keeps the earlier of the stored start and the timestamp. Example:
            // stored start 09:00 and timestamp 08:00 gives 08:00; stored start 07:00 gives 07:00.
            // A null stored start takes the timestamp.
            Date d = (Date)item.getPropertyValue(START_DATE);
            
            if(d == null) {
                startTimestamp = timestamp;
            } else if(d.before(timestamp)) {
                startTimestamp = d;
            } else {
                startTimestamp = timestamp;
            }
            
            id = updateSegment(item.getRepositoryId(), segmentId, segmentName, segmentDescription, 
                     /** lastUpdate **/ new Date(), 
                     /** recordStart **/ startTimestamp, 
                     /** recordEnd **/ endTimestamp, 
                     /** mostRecent **/Boolean.TRUE, 
                     /** deleted **/ Boolean.FALSE);
            
        } else if(UPDATE_CHANGE_TYPE.equals(changeType)) {
            Date startTimestamp = null;
            Date endTimestamp = null;
            Date d = (Date)item.getPropertyValue(START_DATE);
            
            if(d == null) {
                startTimestamp = timestamp;
            } else if(d.before(timestamp)) {
                startTimestamp = d;
            } else {
                startTimestamp = timestamp;
            }
            
            id = updateSegment(item.getRepositoryId(), segmentId, segmentName, segmentDescription, 
                     /** lastUpdate **/ new Date(), 
                     /** recordStart **/ startTimestamp, 
                     /** recordEnd **/ endTimestamp, 
                     /** mostRecent **/ Boolean.TRUE, 
                     /** deleted **/ Boolean.FALSE);
            
        } else if(DELETE_CHANGE_TYPE.equals(changeType)) {
            Date startTimestamp = null;
            Date endTimestamp = null;
            Date d = (Date)item.getPropertyValue(START_DATE);
            
            if(d == null) {
                startTimestamp = timestamp;
            } else if(d.before(timestamp)) {
                startTimestamp = d;
            } else {
                startTimestamp = timestamp;
            }
            
            // The end date keeps the later of the stored end and the timestamp. Example: stored
            // end 10:00 and timestamp 11:00 gives 11:00; a null stored end takes the timestamp.
            d = (Date)item.getPropertyValue(END_DATE);
            
            if(d == null) {
                endTimestamp = timestamp;
            } else if(d.after(timestamp)) {
                endTimestamp = d;
            } else {
                endTimestamp = timestamp;
            }
            
            // Only the dates and flags change on delete; the segment id, name and description keep
            // their stored values.
            id = deleteSegment(item.getRepositoryId(), 
                     /** lastUpdate **/ new Date(), 
                     /** recordStart **/ startTimestamp, 
                     /** recordEnd **/ endTimestamp);
            
        } else {
            // An existing row with an unknown change type is left unchanged.
            if (isLoggingError()) logError("unknown changeType: " + changeType);
        }
        
        if (isLoggingDebug()) logDebug("End of runProcess method: id = " + id);

        // Always returns 1 so the chain continues; repository failures propagate as exceptions
        // instead.
        return 1;
    }
    
    
    /**
     * Find the item in the repository using the paramObject and code configuration properties to execute
     * an RQL query.
     * 
     * @param pParamObject The parameter object from the pipeline that contains the data to match in the query.
     * @return A <code>RepositoryItem</code> that represents the matched item or null of the item can
     * not be found.
     * @throws Exception
     */
    RepositoryItem lookupItem(Object pParamObject) 
    throws Exception {
        
        RepositoryItem segmentItem = null;
        
        //build the search statement
        String rqlSearchText = getItemSearchStatement();
        // The statement is parsed again on every call, so a changed itemSearchStatement takes
        // effect on the next record.
        RqlStatement rqlStatement = RqlStatement.parseRqlStatement(rqlSearchText);
                
        // create parameter array for RQL statement
        String[] parameterNames = getItemSearchParameters();
        Object[] rqlParams = null;
        
        // With no parameter names, the query runs with no values. This only fits a statement
        // without placeholders, unlike the default, which uses ?0 and ?1.
        if (parameterNames == null) {
            if (isLoggingWarning()) 
                logWarning("itemSearchParameters property is null");
            rqlParams = new Object[0];
        } else {
            rqlParams = new Object[parameterNames.length];
            for (int i = 0; i < rqlParams.length; i++) {
                // get the parameter value from the bean
                Object paramValue = DynamicBeans.getSubPropertyValue(pParamObject, parameterNames[i]);
                rqlParams[i] = paramValue;
            }
        }
        
        // get the view
        RepositoryView view = getRepository().getView(getItemDescriptorName());
        
        // execute the RQL query
        RepositoryItem[] resultItems = rqlStatement.executeQuery(view, rqlParams);
        // Only the first match is used; when several rows overlap the date, which one is picked
        // depends on the query's result order. The item is then fetched again by id under the same
        // item descriptor.
        if ((resultItems != null) && (resultItems.length > 0)) {
            segmentItem = getRepository().getItem(resultItems[0].getRepositoryId(), getItemDescriptorName());
        }
        
        // Null means no row matched, which sends runProcess down the add path.
        return segmentItem;
    }
}
