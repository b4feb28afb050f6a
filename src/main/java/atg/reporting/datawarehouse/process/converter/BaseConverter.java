package atg.reporting.datawarehouse.process.converter;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.process.DimensionConverter;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryView;

/**
 * This is an abstract class for converters that require a warehouse item view
 * to perform the conversion.
 */
public abstract class BaseConverter extends GenericService implements
		DimensionConverter {
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/converter/BaseConverter.java#2 $$Change: 651448 $";

	/**
	 * Assigned only in doStartService and queried through by subclasses. It stays null until the
	 * service has started.
	 */
	protected RepositoryView mWarehouseItemView;

	//--------------------------------------------------
	// property: dataWarehouseRepository
	//--------------------------------------------------
	protected MutableRepository mDataWarehouseRepository;

	/**
	 * Get dataWarehouseRepository. <BR>
	 * 
	 * @return dataWarehouseRepository
	 */
	public MutableRepository
			getDataWarehouseRepository() {
		return mDataWarehouseRepository;
	} // end of getDataWarehouseRepository ()

	/**
	 * <code>dataWarehouseRepository</code> <BR>
	 * 
	 * @param pDataWarehouseRepository
	 *          the data warehouse repository.
	 */
	public void setDataWarehouseRepository(
			MutableRepository pDataWarehouseRepository) {
		mDataWarehouseRepository = pDataWarehouseRepository;
	} // end of setDataWarehouseRepository ()

	//--------------------------------------------------
	// property: warehouseItemName
	//--------------------------------------------------
	protected String mWarehouseItemName;

	/**
	 * return the item descriptor name for the warehouse item to search for
	 */
	public String getWarehouseItemName() {
		return mWarehouseItemName;
	} // end of getWarehouseItemName ()

	/**
	 * set the item descriptor name for the warehouse item to search for
	 * <P>
	 * 
	 * @param pWarehouseItemName
	 *          Set the warehouse item name
	 */
	public void setWarehouseItemName(String pWarehouseItemName) {
		mWarehouseItemName = pWarehouseItemName;
	} // end of setWarehouseItemName ()

	//-------------------------------------
	// member functions
	//-------------------------------------

	/**
	 * Start the service and look up the warehouse item view.
	 * <P>
	 * 
	 * @exception ServiceException
	 *              This is thrown if an required service property has not been
	 *              set.
	 */
	public void doStartService() throws ServiceException {
		// Both properties are checked before getView, so a missing setting is reported by name.
		if (getDataWarehouseRepository() == null) {
			throw new ServiceException(
					"dataWarehouseRepository property not specified");
		}
		if (getWarehouseItemName() == null) {
			throw new ServiceException(
					"warehouseItemName property not specified");
		}

		// initialize the repository view
		try {
			// getView can fail by throwing or by returning null. Both cases are turned into a
			// ServiceException.
			mWarehouseItemView = getDataWarehouseRepository().getView(
					getWarehouseItemName());
		} catch (RepositoryException e) {
			throw new ServiceException(e);
		}
		if (mWarehouseItemView == null) {
			throw new ServiceException(
					"Can't find RepositoryView for warehouseItemName: "
							+ getWarehouseItemName());
		}

		// The parent startup runs only once the view is resolved. Any failure above leaves it
		// uncalled.
		super.doStartService();
	} // end of doStartService ()

	/**
	 * return the RepositoryView for the warehouse item to search for
	 */
	public RepositoryView getWarehouseItemView() {
		return mWarehouseItemView;
	} // end of getWarehouseItemView ()
}
