package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.nucleus.GenericService;
import atg.reporting.datawarehouse.process.definition.DimDWRepositoryItem;
import atg.reporting.datawarehouse.process.definition.DimensionPropertyManager;
import atg.repository.MutableRepository;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

/**
 * This processor performs a lookup for a warehouse repository item of a
 * dimension repository item which is associated with the production repository
 * item passed in into the processor.
 *  <P>
 * Once determined, the repository item is set back into the payload under
 * the warehouseItemPropertyName, and the warehouse item's description item is
 * saved off under the warehouseItemDescriptionPropertyName.
 *  <P>
 * The implementation requires use of the dimension property manager to
 * determine the dimension repository item associated with the production
 * repository item.
 *
 */
public class WarehouseItemLookupProcessor extends BasePipelineProcessor {

	//-------------------------------------
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/WarehouseItemLookupProcessor.java#2 $$Change: 651448 $";

	//-------------------------------------
	// Property: retCodes
	//-------------------------------------

	/**
	 * 1 = warehouse item found, 2 = warehouse item not found
	 */
	@Override
	public int[] getRetCodes() {
		// The pipeline branches on these codes, so they must stay in step with the values
		// runProcess returns: 1 when a warehouse item was found, 2 when none was.
		int[] ret = new int[2];
		ret[0] = 1;
		ret[1] = 2;
		return ret;
	}

	//-------------------------------------
	// property: dimensionPropertyManager
	//-------------------------------------
	DimensionPropertyManager mDimensionPropertyManager;

	/**
	 * return the the component we use to query warehouse item descriptors
	 */
	public DimensionPropertyManager getDimensionPropertyManager() {
		return mDimensionPropertyManager;
	}

	/**
	 * set the the component we use to query warehouse item descriptors
	 */
	public void setDimensionPropertyManager(
			DimensionPropertyManager pDimensionPropertyManager) {
		mDimensionPropertyManager = pDimensionPropertyManager;
	}

	//-------------------------------------
	// property: dataWarehouseRepository
	//-------------------------------------
	MutableRepository mDataWarehouseRepository;

	/**
	 * return the the mutable repository we use to query dimension items
	 */
	public MutableRepository getDataWarehouseRepository() {
		return mDataWarehouseRepository;
	}

	/**
	 * set the the mutable repository we use to query dimension items
	 */
	public void setDataWarehouseRepository(
			MutableRepository pDataWarehouseRepository) {
		mDataWarehouseRepository = pDataWarehouseRepository;
	}

	//-------------------------------------
	// property: dimensionRepositoryLookup
	//-------------------------------------
	DimensionRepositoryLookup mDimensionRepositoryLookup;

	/**
	 * return the dimension repositorty lookup helper we use to query dimension
	 * role repositories
	 */
	public DimensionRepositoryLookup getDimensionRepositoryLookup() {
		return mDimensionRepositoryLookup;
	}

	/**
	 * set the dimension repositorty lookup helper we use to query dimension
	 * role repositories
	 */
	public void setDimensionRepositoryLookup(
			DimensionRepositoryLookup pDimensionRepositoryLookup) {
		mDimensionRepositoryLookup = pDimensionRepositoryLookup;
	}

	//-------------------------------------
	// property: repositoryPropertyName
	//-------------------------------------
	String mRepositoryPropertyName;

	/**
	 * return the property name the processor will look up to get the name of the
	 * production repository the item resides in
	 */
	public String getRepositoryPropertyName() {
		return mRepositoryPropertyName;
	}

	/**
	 * set the property name the processor will look up to get the name of the
	 * production repository the item resides in
	 */
	public void setRepositoryPropertyName(String pRepositoryPropertyName) {
		mRepositoryPropertyName = pRepositoryPropertyName;
	}

	//-------------------------------------
	// property: itemIdPropertyName
	//-------------------------------------
	String mItemIdPropertyName;

	/**
	 * get the property name the processor will look up to get the id for the
	 * currently processed item
	 */
	public String getItemIdPropertyName() {
		return mItemIdPropertyName;
	}

	/**
	 * set the property name the processor will look up to get the id for the
	 * currently processed item
	 */
	public void setItemIdPropertyName(String pItemIdPropertyName) {
		mItemIdPropertyName = pItemIdPropertyName;
	}

	//-------------------------------------
	// property: itemTypePropertyName
	//-------------------------------------
	String mItemTypePropertyName;

	/**
	 * get the property name the processor will look up to get the production item
	 * type for the currently processed item
	 */
	public String getItemTypePropertyName() {
		return mItemTypePropertyName;
	}

	/**
	 * set the property name the processor will look up to get the production item
	 * type for the currently processed item
	 */
	public void setItemTypePropertyName(String pItemTypePropertyName) {
		mItemTypePropertyName = pItemTypePropertyName;
	}

	//-------------------------------------
	// property: warehouseItemPropertyName
	//-------------------------------------
	String mWarehouseItemPropertyName;

	/**
	 * get the property name the processor will use to store/set the current
	 * warehouse item found for the currently processed item
	 */
	public String getWarehouseItemPropertyName() {
		return mWarehouseItemPropertyName;
	}

	/**
	 * set the property name the processor will use to store/set the current
	 * warehouse item found for the currently processed item
	 */
	public void setWarehouseItemPropertyName(String pWarehouseItemPropertyName) {
		mWarehouseItemPropertyName = pWarehouseItemPropertyName;
	}

	//-------------------------------------
	// property: warehouseItemDescriptionPropertyName
	//-------------------------------------
	String mWarehouseItemDescriptionPropertyName;

	/**
	 * get the property name the processor will use to store/set the current
	 * DimDWRepositoryItem used for the processed item during the query
	 */
	public String getWarehouseItemDescriptionPropertyName() {
		return mWarehouseItemDescriptionPropertyName;
	}

	/**
	 * set the property name the processor will use to store/set the current
	 * DimDWRepositoryItem used for the processed item during the query
	 */
	public void setWarehouseItemDescriptionPropertyName(
			String pWarehouseItemDescriptionPropertyName) {
		mWarehouseItemDescriptionPropertyName = pWarehouseItemDescriptionPropertyName;
	}

	/**
	 * execute the processor logic
	 */
	public int runProcess(Object pParam, PipelineResult pResult)
			throws ProcessorException, Exception {
		// get the item type and identifier
		String productionRepositoryName = (String) DynamicBeans
				.getPropertyValue(pParam, getRepositoryPropertyName());
		// All three payload values are cast to String. The configured payload properties must hold
		// strings or null, or a ClassCastException is raised.
		String itemType = (String) DynamicBeans.getPropertyValue(pParam,
				getItemTypePropertyName());
		String itemId = (String) DynamicBeans.getPropertyValue(pParam,
				getItemIdPropertyName());

		// find dimension repository item
		String warehouseRepositoryName = ((GenericService) mDataWarehouseRepository)
				.getAbsoluteName();
		// The dimension description is found by the warehouse repository's absolute component name
		// plus the production repository name and item type. This requires the configured
		// warehouse repository to be a GenericService, because of the cast above.
		DimDWRepositoryItem dimDwRepositoryItem = getDimensionPropertyManager()
				.queryDWRepositoryItem(warehouseRepositoryName,
						productionRepositoryName, itemType);
		// A missing description is a configuration error, not a "not found" result. It aborts with
		// an exception instead of returning 2, and nothing is written to the payload.
		if (dimDwRepositoryItem == null) {
			throw new ProcessorException(
					"Failed to find matching dimension repository item for production repository '"
							+ productionRepositoryName
							+ "', and production item type '" + itemType + "'");
		}
		// The description is stored before the warehouse lookup, so it is in the payload whether
		// or not a warehouse item matches.
		DynamicBeans.setPropertyValue(pParam,
				getWarehouseItemDescriptionPropertyName(), dimDwRepositoryItem);

		// now query the dimension repository for a matching warehouse item
		RepositoryItem warehouseItem = getDimensionRepositoryLookup()
				.lookupCurrentItem(dimDwRepositoryItem.getItemName(),
						dimDwRepositoryItem.getNaturalKey(), itemId);

		// copy the lookup result over, even if null
		DynamicBeans.setPropertyValue(pParam,
				getWarehouseItemPropertyName(), warehouseItem);
		// did we look things up
		if (isLoggingDebug()) {
			// The logged codes mirror the return value below and are only built when debug logging
			// is on.
			if (warehouseItem == null) {
				logDebug("Returning WAREHOUSE_ITEM_NOT_FOUND (2)");
			} else {
				logDebug("Returning WAREHOUSE_ITEM_FOUND (1)");
			}
		}

		// The lookup result is written to the payload even when null, which replaces any value an
		// earlier item left there. The returned code must match getRetCodes: 2 on a miss, 1 on a
		// hit.
		return (warehouseItem == null ? 2 : 1);
	}
}
