package atg.reporting.datawarehouse.process;

import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.repository.MutableRepository;

/**
 * This class contains properties used by the DimensionProcessor.
 * The defaults are the names of the properties and the change type values
 * used by the processed items.
 */
public class DimensionProcessorConfiguration {
	/**
	 * No field is volatile and no accessor is synchronized. A value set on one thread is only
	 * guaranteed visible to another thread after a happens-before edge, such as starting that
	 * thread or sharing a lock. Finish configuring before the object is shared.
	 */
	public static String CLASS_VERSION =
			"$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/DimensionProcessorConfiguration.java#2 $$Change: 651448 $";

	/**
	 * Every field is package-private, so any class in this package can read or replace it without
	 * going through the accessors. Each name field starts with a default that holds until it is
	 * replaced. Most defaults are the field name without the leading m and the trailing
	 * PropertyName, in lower camel case. For example, mItemsBeingProcessedPropertyName defaults to
	 * "itemsBeingProcessed".
	 */
	String mChangeTypePropertyName = "changeType";
	String mChangedOverwritePropertiesPropertyName = "changedOverwriteProperties";
	String mEventDatePropertyName = "eventDate";
	/**
	 * Unlike the other String fields, the three change-type fields hold values, not property
	 * names. Their defaults are "delete", "insert" and "update". Nothing here keeps them distinct:
	 * giving two of them the same string makes those two kinds of change indistinguishable by
	 * value.
	 */
	String mDeleteChangeTypeValue = "delete";
	String mInsertChangeTypeValue = "insert";

	String mItemTypePropertyName = "itemType";
	String mItemIdPropertyName = "itemId";
	String mLookupDatePropertyName = "lookupDate";
	/**
	 * Neither component reference has a default, so both getters return null until the matching
	 * setter runs. Reading them early yields null here rather than an error.
	 */
	MutableRepository mDataWarehouseRepository;
	DimensionPropertyManager mDimensionPropertyManager;

	String mProductionPropertiesPropertyName = "productionProperties";

	/**
	 * This is only the name of a per-item property. It is unrelated to mDataWarehouseRepository,
	 * which holds the repository object itself.
	 */
	String mRepositoryPropertyName = "repository";
	String mUpdateChangeTypeValue = "update";
	String mWarehouseItemPropertyName = "warehouseItem";
	String mWarehouseItemDescriptionPropertyName = "warehouseItemDescription";
	String mWarehousePropertiesPropertyName = "warehouseProperties";
	
	String mPipelinePassPropertyName = "pipelinePass";
	String mPipelineChainIdPropertyName = "pipelineChainId";
	String mPipelineManagerPropertyName = "pipelineManager";
	String mItemsBeingProcessedPropertyName = "itemsBeingProcessed";
	String mLockManagerPropertyName = "lockManager";
	/**
	 * The default differs from mProductionPropertiesPropertyName's "productionProperties". Nothing
	 * here keeps the two apart, and setting both to one name would make them refer to the same
	 * property.
	 */
	String mProductionPropertiesCachePropertyName = "productionPropertiesCache";
	/**
	 * The default differs from mWarehousePropertiesPropertyName's "warehouseProperties". As with
	 * the production pair, nothing here stops both being set to the same name.
	 */
	String mWarehousePropertiesCompletePropertyName = "warehousePropertiesComplete";
	// --------------------------------------------------------------------------
	/**
	 * This property contains the name used for the change type property.
	 *
	 * @return The change type property name
	 */
	public String getChangeTypePropertyName() {
		// The stored value is returned with no fallback. After setChangeTypePropertyName(null)
		// this returns null, not "changeType"; every getter in this class behaves the same way.
		return (mChangeTypePropertyName);
	}

 
	// --------------------------------------------------------------------------
	/**
	 * This property sets the name used for the change type property.
	 *
	 * @param pChangeTypePropertyName The change type property. 
	 */
	public void setChangeTypePropertyName(String pChangeTypePropertyName) {
		// Setters store the argument as given, with no check for null, empty or duplicate names.
		// The same holds for every setter in this class.
		mChangeTypePropertyName = pChangeTypePropertyName;
	}

	// --------------------------------------------------------------------------
	/**
	 * This property contains the repository for the warehouse items.
	 *
	 * @return The warehouse repository
	 */
	public MutableRepository getDataWarehouseRepository() {
		return (mDataWarehouseRepository);
	}

	// --------------------------------------------------------------------------
	/**
	 * This property sets the repository for the warehouse items.
	 *
	 * @param pDataWarehouseRepository The warehouse repository
	 */
	public void setDataWarehouseRepository(MutableRepository pDataWarehouseRepository) {
		// Only the reference is stored, so the repository stays shared with the caller. Replacing
		// it later does not change references callers already obtained from the getter.
		mDataWarehouseRepository = pDataWarehouseRepository;
	}
	

	// --------------------------------------------------------------------------
	/**
	 * This property contains the value used in items to indicate they should be
	 * deleted.
	 *
	 * @return the delete change type value
	 */
	public String getDeleteChangeTypeValue() {
		return (mDeleteChangeTypeValue);
	}


	// --------------------------------------------------------------------------
	/**
	 * This property sets the value used in items to indicate they should be
	 * deleted
	 *
	 * @param pDeleteChangeTypeValue the delete change type value
	 */
	public void setDeleteChangeTypeValue(String pDeleteChangeTypeValue) {
		mDeleteChangeTypeValue = pDeleteChangeTypeValue;
	}



	/**
	 * This property contains the component used 
	 * to create new warehouse properties.
	 *
	 * @return Handler for creating warehouse properties
	 */
	public DimensionPropertyManager getDimensionPropertyManager() {
		return (mDimensionPropertyManager);
	}

	/**
	 * This property sets the component used 
	 * to create new warehouse properties. 
	 *
	 * @param pDimensionPropertyManager Handler for creating warehouse properties
	 */
	public void setDimensionPropertyManager(DimensionPropertyManager pDimensionPropertyManager) {
		// As with the repository, only the reference is stored. A manager passed in here is the
		// same instance the caller holds.
		mDimensionPropertyManager = pDimensionPropertyManager;
	}

	// --------------------------------------------------------------------------
	/**
	 * This property contains the propertyName used by each item
	 * to store the event date.
	 *
	 * @return The propertyName used by each item to store the event date
	 */
	public String getEventDatePropertyName() {
		return (mEventDatePropertyName);
	}


	// --------------------------------------------------------------------------
	/**
	 * This property sets the propertyName used by each item to store the
	 * event date.
	 *
	 * @param pEventDatePropertyName The propertyName used by each item to store the event date
	 */
	public void setEventDatePropertyName(String pEventDatePropertyName) {
		mEventDatePropertyName = pEventDatePropertyName;
	}

	// --------------------------------------------------------------------------
	/**
	 * This property contains the value used to indicate that an item needs
	 * to be added to the warehouse.
	 *
	 * @return Name used to indicate an insert change type
	 */
	public String getInsertChangeTypeValue() {
		return (mInsertChangeTypeValue);
	}

	// --------------------------------------------------------------------------
	/**
	 * This property sets the value used to indicate that an item needs
	 * to be added to the warehouse.
	 *
	 * @param pInsertChangeTypeValue Name used to indicate an insert
	 */
	public void setInsertChangeTypeValue(String pInsertChangeTypeValue) {
		mInsertChangeTypeValue = pInsertChangeTypeValue;
	}

	// --------------------------------------------------------------------------
	/**
	 * This property contains the name used to identify each item in the
	 * production repository.
	 *
	 * @return Name used for unique identifier of an item
	 */
	public String getItemIdPropertyName() {
		return (mItemIdPropertyName);
	}

	// --------------------------------------------------------------------------
	/**
	 * This property sets the name used by each item to uniquely identify each
	 * item in the production repository.
	 *
	 * @param pItemIdPropertyName Name used to identify each item
	 */
	public void setItemIdPropertyName(String pItemIdPropertyName) {
		mItemIdPropertyName = pItemIdPropertyName;
	}

	// --------------------------------------------------------------------------
	/**
	 * This property contains the name used by each item to indicate
	 * its type.
	 *
	 * @return Name used to identify the item type
	 */
	public String getItemTypePropertyName() {
		return (mItemTypePropertyName);
	}

	// --------------------------------------------------------------------------
	/**
	 * This property sets the name used by each item to indicate
	 * its type.
	 *
	 * @param pItemTypePropertyName Name used to identify item type
	 */
	public void setItemTypePropertyName(String pItemTypePropertyName) {
		mItemTypePropertyName = pItemTypePropertyName;
	}

	// --------------------------------------------------------------------------
	/**
	 * This property contains the name used by each item to indicate
	 * its lookup date.
	 *
	 * @return Name used to identify item's lookup date
	 */
	public String getLookupDatePropertyName() {
		return (mLookupDatePropertyName);
	}

	// --------------------------------------------------------------------------
	/**
	 * This property sets the name used by each item to indicate
	 * its lookup date.
	 *
	 * @param pLookupDatePropertyName Name used to identify lookup date
	 */
	public void setLookupDatePropertyName(String pLookupDatePropertyName) {
		mLookupDatePropertyName = pLookupDatePropertyName;
	}
	

	// --------------------------------------------------------------------------
	/**
	 * This property contains the production item properties propertyName. 
	 * This property stores the name used by each item descriptor
	 * to identify item properties.
	 *
	 * @return The propertyName used by each item to store warehouse properties
	 */
	public String getProductionPropertiesPropertyName() {
		return (mProductionPropertiesPropertyName);
	}



	// --------------------------------------------------------------------------
	/**
	 * This property sets the production item property propertyName.
	 * This property stores the name used by each item descriptor
	 * to identify item properties.
	 *
	 * @param pProductionPropertiesPropertyName The propertyName used by each item to store warehouse properties
	 */
	public void setProductionPropertiesPropertyName(String pProductionPropertiesPropertyName) {
		mProductionPropertiesPropertyName = pProductionPropertiesPropertyName;
	}



	// --------------------------------------------------------------------------
	/**
	 * This property contains the repository propertyName for each item.
	 *
	 * @return Repository propertyName
	 */
	public String getRepositoryPropertyName() {
		return (mRepositoryPropertyName);
	}


	// --------------------------------------------------------------------------
	/**
	 * This property sets the repository propertyName for each item.
	 *
	 * @param pRepositoryPropertyName  The repository propertyName
	 */
	public void setRepositoryPropertyName(String pRepositoryPropertyName) {
		mRepositoryPropertyName = pRepositoryPropertyName;
	}






	// --------------------------------------------------------------------------
	/**
	 * This property contains the value used to update an item that has
	 * changed in the repository.
	 *
	 * @return The name used to indicate an item has been changed
	 */
	public String getUpdateChangeTypeValue() {
		return (mUpdateChangeTypeValue);
	}



	// --------------------------------------------------------------------------
	/**
	 * This property sets the value used to update an item that has
	 * changed in the repository.
	 *
	 * @param pUpdateChangeTypeValue  The name used to indicate an update
	 */
	public void setUpdateChangeTypeValue(String pUpdateChangeTypeValue) {
		mUpdateChangeTypeValue = pUpdateChangeTypeValue;
	}




	// --------------------------------------------------------------------------
	/**
	 * This property contains the propertyName used to identify changed overwrite properties.
	 *
	 * @return The propertyName of the changedOverwriteProperties property
	 */
	public String getChangedOverwritePropertiesPropertyName() {
		return (mChangedOverwritePropertiesPropertyName);
	}


	// --------------------------------------------------------------------------
	/**
	 * This property sets the propertyName used to identify changed overwrite properties.
	 *
	 * @param pChangedOverwritePropertiesPropertyName The propertyName for changed overwrite properties
	 */
	public void setChangedOverwritePropertiesPropertyName(String pChangedOverwritePropertiesPropertyName) {
		mChangedOverwritePropertiesPropertyName = pChangedOverwritePropertiesPropertyName;
	}


	// --------------------------------------------------------------------------
	/**
	 * This property contains the propertyName used in warehouse properties
	 * that correspond to a production item.
	 *
	 * @return The propertyName for the existing warehouse item
	 */
	public String getWarehouseItemPropertyName() {
		return (mWarehouseItemPropertyName);
	}

	// --------------------------------------------------------------------------
	/**
	 * This property sets the propertyName used in warehouse properties
	 * that correspond to a production item.
	 *
	 * @param pWarehouseItemPropertyName The propertyName for the existing warehouse item
	 */
	public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName) {
		mWarehouseItemPropertyName = pWarehouseItemPropertyName;
	}


	// --------------------------------------------------------------------------
	/**
	 * This property contains the propertyName used in warehouse properties to
	 * identify the production item descriptor of a production item.
	 *
	 * @return The propertyName of the production item's descriptor
	 */
	public String getWarehouseItemDescriptionPropertyName() {
		return (mWarehouseItemDescriptionPropertyName);
	}


	// --------------------------------------------------------------------------
	/**
	 * This property sets the propertyName used in warehouse properties to
	 * identify the production item descriptor of a production item.
	 *
	 * @param pWarehouseItemDescriptionPropertyName The propertyName of the production item's descriptor
	 */
	public void setWarehouseItemDescriptionPropertyName(String pWarehouseItemDescriptionPropertyName) {
		mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
	}


	// --------------------------------------------------------------------------
	/**
	 * This property contains the propertyName used by each item to
	 * store extra properties.
	 *
	 * @return The properties used for storing extra properties
	 */
	public String getWarehousePropertiesPropertyName() {
		return (mWarehousePropertiesPropertyName);
	}


	// --------------------------------------------------------------------------
	/**
	 * This property sets the propertyName used in each item to store extra
	 * properties.
	 *
	 * @param pWarehousePropertiesPropertyName The properties used for storing extra properties
	 */
	public void setWarehousePropertiesPropertyName(String pWarehousePropertiesPropertyName) {
		mWarehousePropertiesPropertyName = pWarehousePropertiesPropertyName;
	}





	/**
	 * This property contains the propertyName used to lookup the pipeline pass.
	 *
	 * @return The propertyName used to lookup the pipeline pass
	 */
	public String getPipelinePassPropertyName() {
		return mPipelinePassPropertyName;
	}


	/**
	 * This property sets the propertyName used to lookup the pipeline pass.
	 *
	 * @param pPipelinePassPropertyName The propertyName used to lookup the pipeline pass
	 */
	public void setPipelinePassPropertyName(String pPipelinePassPropertyName) {
		this.mPipelinePassPropertyName = pPipelinePassPropertyName;
	}


	/**
	 * This property contains the propertyName used to lookup the pipeline chain id.
	 *
	 * @return The propertyName used to lookup the pipeline chain id
	 */
	public String getPipelineChainIdPropertyName() {
		return mPipelineChainIdPropertyName;
	}


	/**
	 * This property sets the propertyName used to lookup the pipeline chain id.
	 *
	 * @param pPipelineChainIdPropertyName The propertyName used to lookup the pipeline chain id
	 */
	public void setPipelineChainIdPropertyName(String pPipelineChainIdPropertyName) {
		this.mPipelineChainIdPropertyName = pPipelineChainIdPropertyName;
	}


	/**
	 * This property contains the propertyName used to lookup the pipeline manager.
	 *
	 * @return The propertyName used to lookup the pipeline manager
	 */
	public String getPipelineManagerPropertyName() {
		return mPipelineManagerPropertyName;
	}


	/**
	 * This property sets the propertyName used to lookup the pipeline manager.
	 *
	 * @param pPipelineManagerPropertyName The propertyName used to lookup the pipeline manager
	 */
	public void setPipelineManagerPropertyName(String pPipelineManagerPropertyName) {
		this.mPipelineManagerPropertyName = pPipelineManagerPropertyName;
	}


	/**
	 * This property contains the propertyName used to lookup items being processed by previous pipeline pass.
	 *
	 * @return The propertyName used to lookup items being processed by previous pipeline pass
	 */
	public String getItemsBeingProcessedPropertyName() {
		return mItemsBeingProcessedPropertyName;
	}


	/**
	 * This property sets the propertyName used to lookup items being processed by previous pipeline pass.
	 *
	 * @param pItemsBeingProcessedPropertyName The propertyName used to lookup items being processed by previous pipeline pass
	 */
	public void setItemsBeingProcessedPropertyName(String pItemsBeingProcessedPropertyName) {
		this.mItemsBeingProcessedPropertyName = pItemsBeingProcessedPropertyName;
	}


	/**
	 * This property contains the propertyName used to lookup the lock manager.
	 *
	 * @return The propertyName used to lookup the lock manager
	 */
	public String getLockManagerPropertyName() {
		return mLockManagerPropertyName;
	}


	/**
	 * This property sets the propertyName used to lookup the lock manager.
	 *
	 * @param pLockManagerPropertyName The propertyName used to lookup the lock manager
	 */
	public void setLockManagerPropertyName(String pLockManagerPropertyName) {
		this.mLockManagerPropertyName = pLockManagerPropertyName;
	}


	/**
	 * This property contains the production item properties cache propertyName. 
	 * This property stores the name used by each item descriptor
	 * to cache warehouse properties to re-use across pipeline passes.
	 *
	 * @return The propertyName used by each item to cache warehouse properties
	 */
	public String getProductionPropertiesCachePropertyName() {
		return (mProductionPropertiesCachePropertyName);
	}

	/**
	 * This property sets the production item properties cache propertyName. 
	 * This property stores the name used by each item descriptor
	 * to cache warehouse properties to re-use across pipeline passes.
	 *
	 * @param pProductionPropertiesCachePropertyName The propertyName used by each item to cache warehouse properties
	 */
	public void setProductionPropertiesCachePropertyName(String pProductionPropertiesCachePropertyName) {
		this.mProductionPropertiesCachePropertyName = pProductionPropertiesCachePropertyName;
	}

	/**
	 * This property contains the propertyName used in each item to store the warehouse
	 * property data before persistence.  
	 *
	 * @return The properties used for storing the warehouse property data before persistence
	 */
	public String getWarehousePropertiesCompletePropertyName() {
		return (mWarehousePropertiesCompletePropertyName);
	}
	
	/**
	 * This property sets the propertyName used in each item to store the warehouse
	 * property data before persistence.  
	 *
	 * @param pWarehousePropertiesCompletePropertyName The properties used for storing the warehouse property data before persistence
	 */
	public void setWarehousePropertiesCompletePropertyName(String pWarehousePropertiesCompletePropertyName) {
		this.mWarehousePropertiesCompletePropertyName = pWarehousePropertiesCompletePropertyName;
	}
	

}
