package atg.reporting.datawarehouse.process;

/**
 * This interface allows to load data into data warehouse.
 * 
 * <p> The implementor is responsible for using parameter to create or update data warehouse repository item.
 */
public interface RepositoryDataLoader
{
    // Class version
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/RepositoryDataLoader.java#2 $$Change: 651448 $";

    /**
     * Loads data into data warehouse.
     * @param pParam - any object containing data information.
     *  For example, it may be an incomplete repository item.
     * @return the loaded value.
     * @throws Exception
     */
    public Object loadData ( Object pParam ) 
        throws Exception;
    
} /* class */
