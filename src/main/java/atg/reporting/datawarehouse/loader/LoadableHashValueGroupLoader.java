package atg.reporting.datawarehouse.loader;

import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.process.DimensionProcessorTools;
import atg.reporting.datawarehouse.process.ProcessorException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Iterator;

/**
 * This group loader checks the results of the <code>findMembers()</code>
 * method, and if they are not equal to the number of passed in parameters it
 * looks for the parameters that are not in the results and attempts to load 
 * their data based on the repository id. 
 */
public class LoadableHashValueGroupLoader
  extends HashValueGroupLoader
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  
  //-------------------------------------
  // Class version string
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/LoadableHashValueGroupLoader.java#2 $$Change: 651448 $";

  //-------------------------------------
  private DimensionProcessorTools mDimensionProcessorTools;
  private String mProductionRepositoryName;
  private String mProductionItemDescriptorName;

  
  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------  

  //-------------------------------------
  /**
   * property: dimensionProcessorTools
   */
  public DimensionProcessorTools getDimensionProcessorTools() { return mDimensionProcessorTools; }
  public void setDimensionProcessorTools( DimensionProcessorTools pDimensionProcessorTools) { mDimensionProcessorTools = pDimensionProcessorTools; }
  
  //-------------------------------------
  /**
   * property: productionRepositoryName
   */
  public String getProductionRepositoryName() { return mProductionRepositoryName; }
  public void setProductionRepositoryName( String pProductionRepositoryName) { mProductionRepositoryName = pProductionRepositoryName; }
  
  //-------------------------------------
  /**
   * property: productionItemDescriptorName
   */
  public String getProductionItemDescriptorName() { return mProductionItemDescriptorName; }
  public void setProductionItemDescriptorName( String pProductionItemDescriptorName) { mProductionItemDescriptorName = pProductionItemDescriptorName; }

  
  //-------------------------------------
  /**
   * Make sure the dimension processor tools are configured.
   *  
   */
  public void doStartService()
    throws ServiceException
  {
    // The base class is started first, so its configuration is checked before these properties.
    super.doStartService();
    
    // All three are required because loadDimensionItem passes them to the tools without checking
    // them.
    if (mDimensionProcessorTools == null)
    {
      throw new ServiceException( "DimensionProcessorTools property is not set");
    }
    
    if (mProductionRepositoryName == null)
    {
      throw new ServiceException( "ProductionRepositoryName property is not set");
    }
    
    if (mProductionItemDescriptorName == null)
    {
      throw new ServiceException( "ProductionItemDescriptorName property is not set");
    }
  }
  
  //-------------------------------------
  /**
   * This method overrides the base class's findMembers() to add logic that 
   * looks for any missing elements and attempts to load them before searching 
   * for the group.
   * 
   * @param pMembers the collection of elements to search for
   * @return an array containing member items
   */
  public RepositoryItem[]
    findMembers( Collection pMembers)
    throws RepositoryException
  {
    // Use the base method to get the results
    RepositoryItem[] result = super.findMembers( pMembers);
    
    // Missing items are loaded only when the first lookup came back null or with fewer items than
    // keys. A full result skips loading entirely.
    if (result == null || result.length != pMembers.size())
    {
      // We haven't got all the results, so let's try to load some data
      Iterator it = pMembers.iterator();
      while (it.hasNext())
      {
        // Is it a string or another type?
        Object keyObject = it.next();
        // Only scalar keys are compared by repository id and loaded. Array and collection keys are
        // passed through to the second lookup untouched.
        if (!(keyObject instanceof Object[]) && !(keyObject instanceof Collection))
        {
          // toString() becomes the repository id used for the load, so non-String keys must render
          // as that id.
          String key = keyObject.toString();
          
          // Do we have this item?
          boolean isInResults = isInResults( key, result);
          
          // Each missing key triggers one load attempt. A failed load is ignored, and the second
          // lookup decides the outcome.
          if (!isInResults)
          {
            // No, let's attempt to load it.
            loadDimensionItem( key);
          }
        }
      }
      
      // Now try again and give up if this doesn't work
      result = super.findMembers( pMembers);   
    }
    
    // After one retry the result may still be null or short. Callers must handle both.
    return result;
  }
  
  //-------------------------------------
  private Object loadDimensionItem( String pRepositoryId)
  {
    try
    {
      // findMembers ignores this return value; only the side effect of loading the dimension item
      // matters.
      return mDimensionProcessorTools.loadDimension( mProductionRepositoryName,
                                                    mProductionItemDescriptorName,
                                                    pRepositoryId);
    }
    catch (ProcessorException pe)
    {
      // We don't need to care about this, since it's going to return null 
      // anyway.
    }

    // Null is returned on ProcessorException, so a failed load never interrupts the loop over
    // keys.
    return null;
  }
  
  //-------------------------------------
  private boolean isInResults( String pKey, RepositoryItem[] pItems)
  {
    // With a null or empty result, every key counts as missing and gets a load attempt.
    if (pKey == null || pItems == null || pItems.length == 0)
    {
      return false;
    }
    
    for (int i = 0; i < pItems.length; i++)
    {
      // Matching is by repository id, not by the member lookup property.
      if (pKey.equals( pItems[i].getRepositoryId()))
      {
        return true;
      }
    }
    
    return false;
  }
}
