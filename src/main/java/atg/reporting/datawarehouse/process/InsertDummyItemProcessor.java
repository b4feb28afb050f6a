package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.nucleus.GenericService;
import atg.reporting.datawarehouse.process.definition.DimDWProperty;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.pipeline.PipelineResult;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Inserts a dummy item for a given dimension item.
 *
 */
public class InsertDummyItemProcessor extends BasePipelineProcessor {

	/**
	 * Version Id.
	 */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/InsertDummyItemProcessor.java#2 $$Change: 651448 $"; //$NON-NLS-1$


	/**
	 * The data warehouse repository.
	 * <p/>
	 * This property is REQUIRED.
	 */
	MutableRepository mDataWarehouseRepository;

	/**
	 * Returns the data warehouse repository. This property is
	 * REQUIRED.
	 *
	 * @return the <code>MutableRepository</code> used as the data warehouse
	 *         repository
	 */
	public MutableRepository getDataWarehouseRepository() {
		return mDataWarehouseRepository;
	}

	/**
	 * Sets the data warehouse repository. This property is
	 * REQUIRED.
	 *
	 * @param pDataWarehouseRepository
	 *            the <code>MutableRepository</code> used as the data warehouse
	 *            repository
	 */
	public void setDataWarehouseRepository(
			MutableRepository pDataWarehouseRepository) {
		mDataWarehouseRepository = pDataWarehouseRepository;
	}

	/**
	 * The dimension processor tools used to detect the first pass, lock items
	 * and flag needed commits.
	 * <p/>
	 * This property is REQUIRED.
	 */
	DimensionProcessorTools mDimensionProcessorTools;

	/**
	 * Returns the dimension processor tools used to detect the first pass, lock
	 * items and flag needed commits. This property is REQUIRED.
	 *
	 * @return the dimensionProcessorTools.
	 */
	public DimensionProcessorTools getDimensionProcessorTools() {
		return mDimensionProcessorTools;
	}

	/**
	 * Sets the dimension processor tools used to detect the first pass, lock
	 * items and flag needed commits. This property is REQUIRED.
	 *
	 * @param pDimensionProcessorTools
	 *            the dimensionProcessorTools to set.
	 */
	public void setDimensionProcessorTools(
			DimensionProcessorTools pDimensionProcessorTools) {
		mDimensionProcessorTools = pDimensionProcessorTools;
	}

	/**
	 * The DW property manager used to query dimension item definitions.
	 * <p/>
	 * This property is REQUIRED.
	 */
	DimensionPropertyManager mDimensionPropertyManager;

	/**
	 * Returns the DW property manager used to query dimension item
	 * definitions. This property is REQUIRED.
	 *
	 * @return the dimensionPropertyManager.
	 */
	public DimensionPropertyManager getDimensionPropertyManager() {
		return mDimensionPropertyManager;
	}

	/**
	 * Sets the DW property manager used to query dimension item
	 * definitions. This property is REQUIRED.
	 *
	 * @param pDimensionPropertyManager
	 *            the dimensionPropertyManager to set.
	 */
	public void setDimensionPropertyManager(
			DimensionPropertyManager pDimensionPropertyManager) {
		mDimensionPropertyManager = pDimensionPropertyManager;
	}

	/**
	 * The DW repository lookup used for services like getting
	 * unspecified objects
	 * <p/>
	 * This property is REQUIRED.
	 */
	DimensionRepositoryLookup mDimensionRepositoryLookup;

	/**
	 * Returns the DW repository lookup used for services like getting
	 * unspecified objects. This property is REQUIRED.
	 *
	 * @return the dimensionRepositoryLookup.
	 */
	public DimensionRepositoryLookup getDimensionRepositoryLookup() {
		return mDimensionRepositoryLookup;
	}

	/**
	 * Sets the DW repository lookup used for services like getting
	 * unspecified objects. This property is REQUIRED.
	 *
	 * @param pDimensionRepositoryLookup
	 *            the dimensionRepositoryLookup to set.
	 */
	public void setDimensionRepositoryLookup(
			DimensionRepositoryLookup pDimensionRepositoryLookup) {
		mDimensionRepositoryLookup = pDimensionRepositoryLookup;
	}

	/**
	 * The property name to use for setting the boolean indicating if it is the most
	 * recent item with the item-id.
	 * <p/>
	 * This property is REQUIRED.
	 */
	String mMostRecentProperty;

	/**
	 * Returns the property name to use for setting the boolean indicating if it is
	 * the most recent item with the item-id. This property is REQUIRED.
	 *
	 * @return the mostRecentProperty.
	 */
	public String getMostRecentProperty() {
		return mMostRecentProperty;
	}

	/**
	 * Sets the property name to use for setting the boolean indicating if it is the
	 * most recent item with the item-id. This property is
	 * REQUIRED.
	 *
	 * @param pMostRecentProperty
	 *            the mostRecentProperty to set.
	 */
	public void setMostRecentProperty(String pMostRecentProperty) {
		mMostRecentProperty = pMostRecentProperty;
	}

	/**
	 * The property on the item bean containing the item id.
	 * <p/>
	 * This property is MANDATORY.
	 */
	String mItemIdPropertyName;

	/**
	 * Returns the property on the item bean containing the item id This
	 * property is MANDATORY.
	 *
	 * @return the itemIdPropertyName.
	 */
	public String getItemIdPropertyName() {
		return mItemIdPropertyName;
	}

	/**
	 * Sets the property on the item bean containing the item id name This
	 * property is MANDATORY.
	 *
	 * @param pItemIdPropertyName
	 *            the property name for the entity id.
	 */
	public void setItemIdPropertyName(String pItemIdPropertyName) {
		mItemIdPropertyName = pItemIdPropertyName;
	}

	/**
	 * The property used to store the data warehouse item that has actually been
	 * inserted into the data warehouse repository.
	 * <p/>
	 * This property is REQUIRED.
	 */
	String mWarehouseItemPropertyName;

	/**
	 * The property holding the description of the warehouse item.
	 * <p/>
	 * This property is REQUIRED.
	 */
	String mWarehouseItemDescriptionPropertyName;

	/**
	 * Returns the property used to store the data warehouse item that has actually
	 * been inserted into the data warehouse repository.
	 *
	 * @return the mWarehouseItemPropertyName
	 */
	public String getWarehouseItemPropertyName() {
		return mWarehouseItemPropertyName;
	}

	/**
	 * Returns the property holding the description of the warehouse item.
	 *
	 * @return the warehouseItemDescriptionPropertyName
	 */
	public String getWarehouseItemDescriptionPropertyName() {
		return mWarehouseItemDescriptionPropertyName;
	}

	/**
	 * Sets the property holding the description of the warehouse item.
	 *
	 * @param pWarehouseItemDescriptionPropertyName
	 *            the warehouseItemDescriptionPropertyName to set
	 */
	public void setWarehouseItemDescriptionPropertyName(
			String pWarehouseItemDescriptionPropertyName) {
		mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
	}

	/**
	 * Sets the property used to store the data warehouse item that has actually been
	 * inserted into the data warehouse repository.
	 *
	 * @param pWarehouseItemPropertyName
	 *            the WarehouseItemPropertyName to set
	 */
	public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName) {
		mWarehouseItemPropertyName = pWarehouseItemPropertyName;
	}

	/**
	 * The property name of the item that represents the event date for the dimension
	 * item. The event date for a dimension is used to determine if this event occurs
	 * before or after any other event date, which is necessary for determining the
	 * most recent item for the dimension.
	 * <p/>
	 * This property is REQUIRED.
	 */
	String mEventDatePropertyName;

	/**
	 * Returns the property name of the item that represents the event date for the
	 * dimension item. This property is REQUIRED.
	 *
	 * @return the eventDatePropertyName.
	 */
	public String getEventDatePropertyName() {
		return mEventDatePropertyName;
	}

	/**
	 * Sets the property name of the item that represents the event date for the
	 * dimension item. This property is REQUIRED.
	 *
	 * @param pEventDatePropertyName
	 *            the eventDatePropertyName to set.
	 */
	public void setEventDatePropertyName(String pEventDatePropertyName) {
		mEventDatePropertyName = pEventDatePropertyName;
	}

	/**
	 * The property used to store the last update date of the dimension item.
	 */
	String mLastUpdateProperty = "lastUpdate";

	/**
	 * Returns the property used to store the last update date of the dimension item.
	 *
	 * @return the lastUpdateProperty.
	 */
	public String getLastUpdateProperty() {
		return mLastUpdateProperty;
	}

	/**
	 * Sets the property used to store the last update date of the dimension item.
	 *
	 * @param pLastUpdateProperty
	 *            a <code>String</code> value
	 */
	public void setLastUpdateProperty(String pLastUpdateProperty) {
		mLastUpdateProperty = pLastUpdateProperty;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int runProcess(Object pParam, PipelineResult pResult)
			throws ProcessorException, Exception {
		// Retrieve the item's id
		String itemId = (String) DynamicBeans.getPropertyValue(pParam,
				getItemIdPropertyName());
		// Retrieve the meta warehouse item to use for reflecting the item into the
		// data warehouse
		DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem) DynamicBeans
				.getPropertyValue(pParam, getWarehouseItemDescriptionPropertyName());

		// If this is the first pass, lock the item maintenance to prevent a duplicate
		// item from being created in the same job run
		if (getDimensionProcessorTools().firstPass(pParam)) {
			// Runs in two passes. The first pass only locks on item name plus id, so the same item
			// is not created twice in one job run. No item is created on this pass.
			getDimensionProcessorTools().requireLock(pParam,
					dimDwRepositoryItem.getItemName(), itemId);
			// Both passes return 1, so the pipeline continues the same way whether or not an item
			// was inserted.
			if (isLoggingDebug()) {
				logDebug(
						"Returning DUMMY_ITEM_INSERTED (1) in first pass, but did not do any work");
			}
			// An item we may insert has been locked
			return 1;

		} else {
			// Get the data warehouse repository
			MutableRepository dataWarehouseRepository = getDataWarehouseRepository();
			// Second pass: the dummy item is built and added here, under the lock taken on the
			// first pass.
			if (isLoggingDebug()) {
				logDebug("Inserting dummy item with "
						+ dimDwRepositoryItem.getNaturalKey() + " of " + itemId);
			}
			// Create the new item
			MutableRepositoryItem warehouseItem = dataWarehouseRepository
					.createItem(dimDwRepositoryItem.getItemName());
			// Set the natural key of the item
			warehouseItem.setPropertyValue(dimDwRepositoryItem.getNaturalKey(), itemId);
			// Set the item as the most recent in this batch
			warehouseItem.setPropertyValue(getMostRecentProperty(), Boolean.TRUE);
			// We want to add a last update date to our dimension items
			Date lastUpdate = (Date) DynamicBeans.getPropertyValue(pParam,
					getEventDatePropertyName());

			// A missing event date falls back to the current time, so the last update property is
			// always set.
			if (lastUpdate == null) {
				lastUpdate = new Date();
			}

			// lastUpdateProperty defaults to "lastUpdate" unless configured otherwise.
			warehouseItem.setPropertyValue(getLastUpdateProperty(), lastUpdate);
			// Add all the other properties for the dimension item
			String warehouseRepositoryName = ((GenericService) getDataWarehouseRepository())
					.getAbsoluteName();
			// The repository name is resolved once before the loop. The cast above requires the
			// data warehouse repository to be a GenericService. Only properties flagged
			// nullAsUnspecifiedItem receive a value; all others stay unset on the dummy item.
			List dimDwProperties = dimDwRepositoryItem.getDimDWProperties();
			Iterator dimDwPropertiesIter = dimDwProperties.iterator();
			DimDWProperty dimDwProperty;
			DimDWRepositoryItem dimDwRepositoryItemRef;
			// For each property on the dimension item, if the property is a reference
			// property
			// and if we allow a null reference, get the unspecified object of the target
			// type
			while (dimDwPropertiesIter.hasNext()) {
				dimDwProperty = (DimDWProperty) dimDwPropertiesIter.next();

				if (dimDwProperty.isNullAsUnspecifiedItem()) {
					RepositoryItemDescriptor referencingItem = warehouseItem
							.getItemDescriptor();
					RepositoryPropertyDescriptor referencingProperty = (RepositoryPropertyDescriptor) referencingItem
							.getPropertyDescriptor(dimDwProperty.getPropertyName());
					// Non-reference properties have no item descriptor and are skipped by the null
					// check below.
					RepositoryItemDescriptor referencedItem = referencingProperty
							.getPropertyItemDescriptor();

					if (referencedItem != null) {
						// The definition is looked up by repository absolute name plus the
						// referenced item descriptor name.
						dimDwRepositoryItemRef = getDimensionPropertyManager()
								.queryDWRepositoryItem(warehouseRepositoryName,
										referencedItem.getItemDescriptorName());

						// With no definition for the referenced type, the property is left unset
						// and nothing is logged.
						if (dimDwRepositoryItemRef != null) {
							Object unspecifiedObject = getDimensionRepositoryLookup()
									.lookupUnspecifiedItem(
											dimDwRepositoryItemRef.getItemName(),
											dimDwRepositoryItemRef.getUnspecifiedId());
							// A missing unspecified item only logs a warning. The dummy item is
							// still added with that reference unset.
							if (unspecifiedObject != null) {
								warehouseItem.setPropertyValue(dimDwProperty.getPropertyName(),
										unspecifiedObject);
							} else if (isLoggingWarning()) {
								logWarning("Could not get unspecified object for item type '"
										+ dimDwRepositoryItemRef.getItemName() + "'");
							}
						}
					}
				}
			}
			// Add the dimension item to the repository
			dataWarehouseRepository.addItem(warehouseItem);
			// Called only after addItem succeeds, so a commit is flagged only once an item has
			// actually been added.
			getDimensionProcessorTools().commitNeeded(pParam);
			// Set the item that the new one will be reflected into
			DynamicBeans.setPropertyValue(pParam, getWarehouseItemPropertyName(),
					warehouseItem);
			// The item is published on pParam under warehouseItemPropertyName before returning, so
			// it is available to whatever reads that property next.
			if (isLoggingDebug()) {
				logDebug("Returning DUMMY_ITEM_INSERTED (1)");
			}
			return 1;
		}
	}
}
