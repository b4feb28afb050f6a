package atg.reporting.datawarehouse.process;

import atg.core.util.Address;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.process.converter.AddressToRegionTools;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class of all processors that can find appropriate region by address.
 */
public abstract class RegionLookupProcessor extends BasePipelineProcessor
{
    // Class version
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RegionLookupProcessor.java#2 $$Change: 651448 $";

    //----------------------------------------------------------------------------------
    // Class variables
    //----------------------------------------------------------------------------------

    // Region dimension item identifier used as ID of unspecified region item.
    private short mUnspecifiedRegionId = 0;
    
    // Region dimension item representing unknown address
    private RepositoryItem mUnspecifiedRegionItem;
    
    // Object for providing logic of search state and country by address
    private AddressToRegionTools mAddressToRegionTools;

    // Component, used to get access to the repository item descriptor
    private Repository mRepository;

    // Region repository item descriptor name
    private String mItemDescriptorName;
    
    //-------------------------------------
    //-------------------------------------
    /**
     * @param pUnspecifiedRegionId region identifier used as ID of unspecified region item
     */
    public void setUnspecifiedRegionId (short pUnspecifiedRegionId) {
        this.mUnspecifiedRegionId = pUnspecifiedRegionId;
    }
    /**
     * @return  region identifier used as ID of unspecified region item
     */
    public short getUnspecifiedRegionId () {
        return mUnspecifiedRegionId;
    }
    
    /**
     * @return	the item of repository representing unknown region
     */
    public RepositoryItem getUnspecifiedRegionItem(){
        return mUnspecifiedRegionItem;
    }
    /**
     * @param pUnspecifiedRegionItem - item of repository representing unknown region.
     * Used for internal purpose.
     */
    public void setUnspecifiedRegionItem(RepositoryItem pUnspecifiedRegionItem){
        mUnspecifiedRegionItem = pUnspecifiedRegionItem;
    }
    
    /**
     * @return the initialized component, used to resolve address and receive
     * state/country information.
     */
    public AddressToRegionTools getAddressToRegionTools (){
        return mAddressToRegionTools;
    }
    /**
     * Sets the initialized component, used to resolve address and receive
     * state/country information.
     */
    public void setAddressToRegionTools (AddressToRegionTools pAddressToRegionTools){
        this.mAddressToRegionTools = pAddressToRegionTools;
    }
    
    /**
     * Sets the repository field (required)
     * @param pRepository - the repository object.
     */
    public void setRepository (Repository pRepository){
        this.mRepository = pRepository;
    }
    /**
     * @return  the repository object.
     */
    public Repository getRepository (){
        return mRepository;
    }
    
    /**
     * @param pItemDescriptorName - the name of the region item descriptor name in repository
     */
    public void setItemDescriptorName ( String pItemDescriptorName ){
        this.mItemDescriptorName = pItemDescriptorName;
    }
    /**
     * @return the region item descriptor name in repository
     */
    public String getItemDescriptorName (){
        return mItemDescriptorName ;
    }
        
    //----------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------
    /**
     * Checks that the required properties are set.
     */
    public void checkProperties() throws ServiceException
    {
        // All unset names are collected so that a single error reports every missing property at
        // once.
        ArrayList lUnsetProperties = new ArrayList();

        if ( getAddressToRegionTools () == null ){
            lUnsetProperties.add ( "addressToRegionTools" );
        }
        if ( getRepository () == null ){
            lUnsetProperties.add ( "repository" );
        }
        if ( getItemDescriptorName () == null ){
            lUnsetProperties.add ( "itemDescriptorName" );
        }

        if (lUnsetProperties.size () != 0) {
            String lMessage = "Properties are not set: ";
            
            // Write all unset properties names
            Iterator lIterator = lUnsetProperties.iterator ();
            // The names are joined with ", ", for example "Properties are not set: repository,
            // itemDescriptorName".
            if ( lIterator.hasNext () ){
                lMessage += lIterator.next ();
            }
            while ( lIterator.hasNext () ){
                lMessage += ", " + lIterator.next ();
            }
            
            if (isLoggingError()) {
                logError ( lMessage );
            }

            throw new ServiceException ( lMessage );
        }
    } /* checkProperties */


    //----------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------

    /**
     * Finds region item by the state and country of the address specified.
     * @param pAddress - concrete address
     * @return the instance of <code>atg.repository.RepositoryItem</code> or <code>unspecifiedRegionItem</code>
     * when no region is found for the specified address.
     */
    protected RepositoryItem lookupRegionItem ( Address pAddress ) throws atg.repository.RepositoryException{
        // pAddress must not be null. State and country are passed to findRegion as they are, even
        // when empty or null.
        final String lState = pAddress.getState ();
        final String lCountry = pAddress.getCountry ();

        RepositoryItem lRegionItem = null;
        // Create repository view
        final RepositoryView lView = getRepository().getView ( getItemDescriptorName () );

        // The view is fetched again on every lookup. findRegion decides how state and country are
        // matched.
        lRegionItem = (RepositoryItem)
            getAddressToRegionTools ().findRegion ( lState, lCountry, lView );
        if ( lRegionItem == null ){
            // This fallback is whatever doStartService loaded or setUnspecifiedRegionItem last
            // set. It can itself be null.
            lRegionItem = getUnspecifiedRegionItem ();
        }
        
        return lRegionItem;
    } /* lookupRegionItem */
    

    //-------------------------------------
    /**
     * Checks properties and loads the unspecified region item.
     * @see atg.nucleus.GenericService#doStartService()
     */
    public void doStartService() throws ServiceException
    {
        // Start the base service first
        super.doStartService ();
        
        // Checks all properties
        checkProperties ();
        
        // Get RepositoryItem for unspecified region
        try {
            // The item ID is the decimal text of the short, so the default 0 looks up ID "0" and
            // -1 looks up "-1". checkProperties has already run, so the repository and descriptor
            // name are non-null here.
            mUnspecifiedRegionItem = getRepository ().getItem (
                String.valueOf ( getUnspecifiedRegionId () ), getItemDescriptorName () );
        }
        catch (atg.repository.RepositoryException exc) {
            if (isLoggingError()) {
                logError("Unable to initialize unspecified region item!");
            }
            exc.printStackTrace ();
            
            // Wrapping the exception makes the service fail to start instead of running without a
            // fallback region.
            throw new ServiceException ( exc );
        }
    } /* doStartService */


} /* class */
