package atg.reporting.datawarehouse.process;

import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*
 *
 *
 *  This component is responsible for loading the appropriate dimension using
 *  lookup repository items. It takes lookup repository, mutable dimension
 *  repository and the lookup and dimension item descriptor names as parameters.
 *
 *  <ul>
 *         <li>dimensionRepository - Repository where dimensions will be loaded
 *         <li>lookupRepository - Repository where actual data is placed
 *         <li>dimensionItemDescriptorName - Dimension item to be created
 *         <li>lookupItemDescriptorName - Lookup item which contains information for dimension item
 *         <li>dimensionItemNaturalKeyProperty - Name of natural id property name
 *         <li>dimensionItemMostRecentProperty - Property of dimension item which must be true
 *         <li>dimensionItemDeletedProperty - Property of dimension item which indicates that item is deleted
 *         <li>dimensionItemCopyFields - Properties to copy to dimension item
 *         <li>dimensionItemCompareFields - Dimension properties which must be equal with lookup properties
 *         <li>naturalKeyParameterName - Actual property name within param parameter. (If  no value is
 *         specified, the operation is OFF.)
 *
 */

public class RepositoryDataLoaderImpl extends GenericService implements

    RepositoryDataLoader {
    //-------------------------------------
    //---------- Constants
    //-------------------------------------

    /** class version string */
    public static String CLASS_VERSION =

        "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RepositoryDataLoaderImpl.java#2 $$Change: 651448 $";
    /**
     * Only the exact value "new" creates a new dimension version. Any other update type, including
     * "update", makes updateDimension overwrite the current most-recent dimension item in place.
     */
    public static final String UPDATE_TYPE_UPDATE = "update";
    public static final String UPDATE_TYPE_NEW = "new";

    //-------------------------------------
    //---------- Instance variables
    //-------------------------------------

    /**
     * Flag which controls update behavior. If set to "new", a new dimension
     * item is created; any other value updates the old dimension item.
     */
    private String mUpdateType = UPDATE_TYPE_NEW;

    /** Repository where dimensions will be loaded */
    private MutableRepository mDimensionRepository;

    /** Repository where real item exists */
    private GSARepository mLookupRepository;

    /** Dimension item to be created */
    private String mDimensionItemDescriptorName;

    /** Lookup item which contains information to fill dimension item */
    private String mLookupItemDescriptorName;

    /** Name of natural id property name */
    private String mDimensionItemNaturalKeyProperty;

    /** property name of mostRecent field */
    private String mDimensionItemMostRecentProperty = "mostRecent";

    /** property name of deleted field */
    private String mDimensionItemDeletedProperty = "deleted";

    /**
     * Map containing fields to copy into dimension item. (Keys are dimension
     * property names, values are lookup property names.)
     */
    private Map mDimensionItemCopyFields;

    /**
     * Map containing fields to use for comparison of both items. (Keys are
     * dimension property names, values are lookup property names.)
     */
    private Map mDimensionItemCompareFields;

    /**
     * Route of natural id property inside of <code>param</code> object.
     */
    private String mNaturalKeyParameterName;

    //-------------------------------------
    //---------- Setters / getters
    //-------------------------------------

    /** Repository where real item exists */
   public GSARepository getLookupRepository() {
        return mLookupRepository;
    }
    
    /** Repository where real item exists */
    public void setLookupRepository(GSARepository pLookupRepository) {
        mLookupRepository = pLookupRepository;
    }

    //-------------------------------------

    /** Update behavior flag ("new" or "update") */

    public String getUpdateType() {

        return mUpdateType;

    }

    //-------------------------------------

    /** Update behavior flag ("new" or "update") */

    public void setUpdateType(String pUpdateType) {

        mUpdateType = pUpdateType;

    }

    //-------------------------------------

    /** Repository where dimensions will be loaded */

    public MutableRepository getDimensionRepository() {

        return mDimensionRepository;

    }

    //-------------------------------------

    /** Repository where dimensions will be loaded */

    public void setDimensionRepository(MutableRepository

        pDimensionRepository) {

        mDimensionRepository = pDimensionRepository;

    }

    //-------------------------------------

    /** Dimension item to be created */

    public String getDimensionItemDescriptorName() {

        return mDimensionItemDescriptorName;

    }

    //-------------------------------------

    /** Dimension item to be created */

    public void setDimensionItemDescriptorName(String

        pDimensionItemDescriptorName) {

        mDimensionItemDescriptorName = pDimensionItemDescriptorName;

    }

    //-------------------------------------

    /** Lookup item which contains information to fill dimension item */

    public String getLookupItemDescriptorName() {

        return mLookupItemDescriptorName;

    }

    //-------------------------------------

    /** Lookup item which contains information to fill dimension item */

    public void setLookupItemDescriptorName(String

        pLookupItemDescriptorName) {

        mLookupItemDescriptorName = pLookupItemDescriptorName;

    }

    //-------------------------------------

    /** Name of natural id property name */

    public String getDimensionItemNaturalKeyProperty() {

        return mDimensionItemNaturalKeyProperty;

    }

    //-------------------------------------

    /** Name of natural id property name */

    public void setDimensionItemNaturalKeyProperty(String

        pDimensionItemNaturalKeyProperty) {

        mDimensionItemNaturalKeyProperty =

            pDimensionItemNaturalKeyProperty;

    }

    //-------------------------------------
 
    /** property name of mostRecent field */

    public String getDimensionItemMostRecentProperty() {

        return mDimensionItemMostRecentProperty;

    }

    //-------------------------------------

    /** property name of mostRecent field */

    public void setDimensionItemMostRecentProperty(String

        pDimensionItemMostRecentProperty) {

        mDimensionItemMostRecentProperty =

            pDimensionItemMostRecentProperty;

    }

    //-------------------------------------

    /** property name of deleted field */

    public String getDimensionItemDeletedProperty() {

        return mDimensionItemDeletedProperty;

    }

    //-------------------------------------

    /** property name of deleted field */

    public void setDimensionItemDeletedProperty(String

        pDimensionItemDeletedProperty) {

        mDimensionItemDeletedProperty =

            pDimensionItemDeletedProperty;

    }

    //-------------------------------------

    /** Map containing fields to copy into dimension item (dimension

     * property names are keys, lookup props are values) */

    public Map getDimensionItemCopyFields() {

        return mDimensionItemCopyFields;

    }

    //-------------------------------------

    /** Map containing fields to copy into dimension item (dimension

     * property names are keys, lookup props are values) */

    public void setDimensionItemCopyFields(Map

        pDimensionItemCopyFields) {

        mDimensionItemCopyFields = pDimensionItemCopyFields;

    }

    //-------------------------------------

    
    /**
     * Map containing fields to use for comparison of both items (dimension
     * property names are keys, lookup props are values)
     */

    public Map getDimensionItemCompareFields() {

        return mDimensionItemCompareFields;

    }

    //-------------------------------------

    /**
     * Map containing fields to use for comparison of both items (dimension
     * property names are keys, lookup props are values)
     */

    public void setDimensionItemCompareFields(Map

        pDimensionItemCompareFields) {

        mDimensionItemCompareFields = pDimensionItemCompareFields;

    }

    //-------------------------------------

    /**

     * <p>Actual property name within <code>param</code> parameter. (If no value

     * is specified, the operation is OFF.)

     */

    public String getNaturalKeyParameterName() {

        return mNaturalKeyParameterName;

    }

    //-------------------------------------

    /**

     * <p>Actual property name within <code>param</code> parameter. (If no value

     * is specified, the operation is OFF.)

     */

    public void setNaturalKeyParameterName(String

        pNaturalKeyParameterName) {

        mNaturalKeyParameterName = pNaturalKeyParameterName;

    }

    //-------------------------------------
    //---------- Operation methods
    //-------------------------------------

    // RepositoryDataLoader methods

    /**

     * This method handles loading of dimension data and return appropriate

     * repository item.

     */

    @Override
    public Object loadData(Object pParam) throws Exception {

        // if no way to get natural key, just return null

        if (mNaturalKeyParameterName == null) {

            // Without a configured natural key path the loader does nothing. No repository is read
            // and the caller gets null.
            return null;
        }

        // get natural key

        Object naturalKey =

            DynamicBeans.getSubPropertyValue(pParam,
                mNaturalKeyParameterName);

        // then get both latest items

        RepositoryItem dimensionItem =

            getLatestDimensionItem(naturalKey);

        // The lookup item is fetched by repository id equal to the natural key's string form. For
        // example, key 42 looks up id "42", so the natural key must be the lookup item's id.
        RepositoryItem lookupItem =

            getLatestLookupItem(naturalKey);

        // now check update is needed

        if (checkForUpdate(dimensionItem, lookupItem)) {
            // if yes, do the update

            return updateDimension(dimensionItem, lookupItem,

                naturalKey);
        } else {
            // if no, simply return dimension item

            return dimensionItem;
        }
    }

    //-------------------------------------

    /**

     * This method finds latest item of specified dimension by natural key.

     */

    public RepositoryItem getLatestDimensionItem(Object

        pNaturalKey) throws RepositoryException {

        // this is actual query to get latest available item

        RepositoryView view =

            mDimensionRepository.getView(mDimensionItemDescriptorName);

        // An unknown descriptor gives no view. The lookup then reports no current dimension item
        // instead of throwing.
        if (view == null) {

            if (isLoggingWarning()) {

                logWarning("Could not get RepositoryView for the " +

                    mDimensionItemDescriptorName + " item descriptor.");

            }

            return null;

        }

        QueryBuilder qb = view.getQueryBuilder();

        // A match needs both conditions: the natural key equals pNaturalKey and the most-recent
        // flag is TRUE. Older versions of the same key are ignored.
        Query searchQuery =

                qb.createAndQuery(new Query[] {qb.createComparisonQuery(qb.createPropertyQueryExpression(mDimensionItemNaturalKeyProperty),

                                                                        qb.createConstantQueryExpression(pNaturalKey),

                                                                        QueryBuilder.EQUALS),
            
                qb.createComparisonQuery(qb.createPropertyQueryExpression(mDimensionItemMostRecentProperty),

                                         qb.createConstantQueryExpression(Boolean.TRUE),

                                         QueryBuilder.EQUALS) });

        if (searchQuery == null) {

            return null;

        }

        RepositoryItem[] result = view.executeQuery(searchQuery);

        // With several matches the first returned is used; the query imposes no order. An empty or
        // null result means there is no current version.
        if ((result != null) && (result.length > 0)) {

            return result[0];

        } else {

            return null;

        }

    }

    //-------------------------------------

    /**

     * This method finds the lookup item by natural key.

     */

    public RepositoryItem getLatestLookupItem(Object

        pNaturalKey) throws RepositoryException {

        // A null key is never looked up and yields null. If no dimension item exists either,
        // checkForUpdate returns false and loadData returns null.
        if (pNaturalKey != null) {
            return mLookupRepository.getItem(pNaturalKey.toString(),
                mLookupItemDescriptorName);
        } else {

            return null;

        }

    }

    //-------------------------------------

    /**

     * This method decides whether to update dimension item or not.

     */

    public boolean checkForUpdate(RepositoryItem

        pDimensionItem, RepositoryItem pLookupItem) throws

        RepositoryException, PropertyNotFoundException {

        // Decision table. Both items absent gives false. A missing dimension item gives true, so
        // one is created. A missing lookup item gives true only if the dimension item is not yet
        // flagged deleted. Otherwise the result is true as soon as one compare field differs.
        Boolean dimensionDeleted;

        // both items are NULL, we can't do anything with them

        if ((pDimensionItem == null) && (pLookupItem == null)) {

            return false;

        }

        // dimension not present, definitely update it

        if (pDimensionItem == null) {

            return true;

        }

        // lookup not present, mark dimension item as deleted

        if (pLookupItem == null) {

            // mark dimension item as deleted only if not yet

            dimensionDeleted =

                    (Boolean) pDimensionItem.getPropertyValue(mDimensionItemDeletedProperty);

            // The deleted property is read as a Boolean. A vanished lookup item triggers one
            // update. After that the flagged item is returned unchanged on later calls.
            return !dimensionDeleted;

        }

        // if no compare keys defined, then exit here

        if (mDimensionItemCompareFields == null) {

            // Without compare fields an existing dimension item is never refreshed from its lookup
            // item. Only creation and deletion are detected.
            return false;

        }

        // otherwise go through all compare keys

        Set dimKeys = mDimensionItemCompareFields.keySet();

        Iterator it = dimKeys.iterator();

        while (it.hasNext()) {

            // get keys

            String dimKey = it.next().toString();

            // Map keys are dimension paths and values are lookup paths. Both are read through
            // DynamicBeans, so dotted sub-property paths work on either side.
            String lookupKey =

                    mDimensionItemCompareFields.get(dimKey).toString();

            // get parameters

            Object dimValue =

                DynamicBeans.getSubPropertyValue(pDimensionItem,
                    dimKey);

            Object lookupValue =

                DynamicBeans.getSubPropertyValue(pLookupItem,
                    lookupKey);

            // values must be both non-null and equal, or both null

            if ((dimValue != null) && (lookupValue != null)) {

                // This uses the value's own equals. For example, Integer 5 and Long 5 are unequal
                // and count as a change.
                if (!dimValue.equals(lookupValue)) {

                    return true;

                }

            } else if ((dimValue != null) ||

                       (lookupValue != null)) {

                // Exactly one side being null counts as a change.
                return true;

            }

        } // end of while ()

        // Reached only when every compare field matched, or when the map is empty.
        return false;

    }

    //-------------------------------------

    /**

     * Performs update of one/two items,

     */

    public RepositoryItem updateDimension(RepositoryItem

        pDimensionItem, RepositoryItem pLookupItem, Object

        pNaturalKey) throws RepositoryException,

        PropertyNotFoundException {

        // There are three outcomes. If the lookup item is gone, the existing item is flagged
        // deleted and returned without copying. If the mode is not "new" and an item exists, that
        // item is overwritten in place. Otherwise a new item becomes the most recent version and
        // the previous one loses that flag.
        MutableRepositoryItem updateItem;

            // the old latest item is reused when the lookup item is gone

            // or when not running in the "new" update mode

            if ((pDimensionItem != null) &&

                ((pLookupItem == null) || !mUpdateType.equals(UPDATE_TYPE_NEW))) {

                    // Obtains a writable form of the existing item so it can be changed and stored
                    // in place.
                    updateItem =

                            RepositoryUtils.getMutableRepositoryItem(pDimensionItem);

                    // Returns before the copy loop below, which reads every copy field from
                    // pLookupItem, here null.
                    if (pLookupItem == null) {

                        updateItem.setPropertyValue(mDimensionItemDeletedProperty,

                                                    Boolean.TRUE);

                        mDimensionRepository.updateItem(updateItem);

                        return updateItem;

                    }

                    // otherwise well continue (its old item, we refresh it)

            } else {

                // create new one (there is no old latest item, or we enforce

                // new using new update type)

                updateItem =

                        mDimensionRepository.createItem(mDimensionItemDescriptorName);

                // old latest item MUST be marked as non-latest

                if (pDimensionItem != null) {

                    // Clearing the flag on the old version keeps the new item, set TRUE below, as
                    // the one the most-recent query should select.
                    RepositoryUtils.getMutableRepositoryItem(pDimensionItem).setPropertyValue(mDimensionItemMostRecentProperty,

                                                                                              Boolean.FALSE);

                }

                // The key, deleted and most-recent values are set only on newly created items. An
                // item refreshed in place keeps its existing values for these.
                updateItem.setPropertyValue(mDimensionItemNaturalKeyProperty,
                                            pNaturalKey);
                // not-deleted
                updateItem.setPropertyValue(mDimensionItemDeletedProperty,
                                            Boolean.FALSE);
                // latest
                updateItem.setPropertyValue(mDimensionItemMostRecentProperty,
                                            Boolean.TRUE);

            }

            // copy other fields

            Object itemValue;

            // Copy fields are written to both new and refreshed items. With no map, a new item
            // carries only the key and the two flags.
            if (mDimensionItemCopyFields != null) {

                Set dimKeys = mDimensionItemCopyFields.keySet();

                Iterator it = dimKeys.iterator();

                while (it.hasNext()) {

                    String dimKey = it.next().toString();

                    String lookupKey =

                            mDimensionItemCopyFields.get(dimKey).toString();

                    // On the loadData path pLookupItem is non-null here. The null case returned
                    // above, and creation follows only when a lookup item exists.
                    itemValue =

                            DynamicBeans.getSubPropertyValue(pLookupItem,
                                                             lookupKey);

                    // A null lookup value is written as null, clearing the dimension property.
                    DynamicBeans.setSubPropertyValue(updateItem,
                                                     dimKey,
                                                     itemValue);

                }

            }

            // this simple (create or update depending on state)

            if (updateItem.isTransient()) {

                // A created item stays transient until added. An existing item is stored with
                // updateItem instead.
                mDimensionRepository.addItem(updateItem);

            } else {

                mDimensionRepository.updateItem(updateItem);

            }

        // Returns the stored item: either the new version or the refreshed existing one.
        return updateItem;

    }

}
