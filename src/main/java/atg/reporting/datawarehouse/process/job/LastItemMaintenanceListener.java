package atg.reporting.datawarehouse.process.job;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.rql.RqlStatement;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResultImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This implementation of <code>MaintenanceListener</code> interface collects
 * the ids of the items referenced by the updated items of a maintenance run.
 * Multiple items could reference the same item, so when the run finishes, for
 * each referenced id the most recent referencing item (ordered by
 * mSortPropertyName) is looked up.
 *
 * The pipeline processors are then executed with pipeline parameters holding
 * that item, the item it references and the mapped properties of both.
 */
public class LastItemMaintenanceListener
  extends GenericService
  implements MaintenanceListener
{
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/job/LastItemMaintenanceListener.java#2 $$Change: 651448 $";

  /**
   * Ids of the referenced items collected during the maintenance run; each id
   * is processed only once.
   */
  Set<String> mReferencedItemIds = new HashSet<String>();

  /**
   * Repository for the Item being attributed
   */
  Repository mRepository;

  /**
   * ItemDescriptor name for the item be processed
   */
  String mItemDescriptorName;

  /**
   * This property will be examined in the repository item to find the other
   * repository items attributed to the same entity.
   */
  String mReferencePropertyName;

  /**
   * Property of the repository item used to sort the items, so that the most
   * recent one is found.
   */
  String mSortPropertyName;

  /**
   * Name of the pipeline parameter that will hold the repository item that was
   * identified as the most recently.
   */
  String mItemPipelineParameterName;

  /**
   * Name of the (sub) property in the pipeline parameters that will store a
   * reference the repository item pointer to by mReferencePropertyName.
   */
  String mReferencedItemPipelineParameterPropertyName;

  /**
   * <code>PipelineProcessor</code> implementations that will be executed for
   * the most recent item of each referenced id.
   */
  PipelineProcessor[] mPipelineProcessors;

  /**
   * This set of property/value pairs in this map will be used to copy from the
   * most rectently item to the pipeline parameters.
   */
  Map<String, String> mItemPropertiesToPipelineParameters;

  /**
   * This set of property/value pairs in this map will be used to copy from the
   * most rectently item's porperty (pointer to by mReferencePropertyName) to
   * the pipeline parameters.
   */
  Map<String, String> mReferencedItemPropertiesToPipelineParameters;

  /**
   * {@link RqlStatement} used to locate the most recently updated item.
   */
  RqlStatement mLastItemRqlStatement;

  /**
   * {@link #mReferencePropertyName} getter.
   * 
   * @return
   */
  public String getReferencePropertyName ()
  {
    return mReferencePropertyName;
  }

  /**
   * {@link #mReferencePropertyName} setter
   * @param pReferencePropertyName
   */
  public void setReferencePropertyName (String pReferencePropertyName)
  {
    mReferencePropertyName = pReferencePropertyName;
  }

  /**
   * {@link #mSortPropertyName} getter.
   * 
   * @return
   */
  public String getSortPropertyName ()
  {
    return mSortPropertyName;
  }

  /**
   * {@link #mSortPropertyName} setter
   * @param pSortPropertyName
   */
  public void setSortPropertyName (String pSortPropertyName)
  {
    mSortPropertyName = pSortPropertyName;
  }

  /**
  * {@link #mItemPipelineParameterName} getter
  * 
  * @return
  */
  public String getItemPipelineParameterName ()
  {
    return mItemPipelineParameterName;
  }

  /**
   * {@link #mItemPipelineParameterName} setter
   * @param pItemPipelineParameterName
   */
  public void setItemPipelineParameterName (String pItemPipelineParameterName)
  {
    mItemPipelineParameterName = pItemPipelineParameterName;
  }

  /**
   * {@link #mReferencedItemPipelineParameterPropertyName} getter.
   * 
   * @return
   */
  public String getReferencedItemPipelineParameterPropertyName ()
  {
    return mReferencedItemPipelineParameterPropertyName;
  }

  /**
   * {@link #mReferencedItemPipelineParameterPropertyName} setter
   * 
   * @param pReferencedItemPipelineParameterPropertyName
   */
  public void setReferencedItemPipelineParameterPropertyName (String pReferencedItemPipelineParameterPropertyName)
  {
    mReferencedItemPipelineParameterPropertyName = pReferencedItemPipelineParameterPropertyName;
  }

  /**
   * PipelineProcessor getter
   * 
   * @return
   */
  public PipelineProcessor[] getPipelineProcessors ()
  {
    return mPipelineProcessors;
  }

  /**
   * PipelineProcessor setter
   * 
   * @param pPipelineProcessors
   */
  public void setPipelineProcessors (PipelineProcessor[] pPipelineProcessors)
  {
    mPipelineProcessors = pPipelineProcessors;
  }

  /**
   * {@link #mItemPropertiesToPipelineParameters} getter
   * 
   * @return
   */
  public Map<String, String> getItemPropertiesToPipelineParameters ()
  {
    return mItemPropertiesToPipelineParameters;
  }
  
  /**
   * {@link #mItemPropertiesToPipelineParameters} setter
   * @param pItemPropertiesToPipelineParameters
   */
  public void setItemPropertiesToPipelineParameters (Map<String, String> pItemPropertiesToPipelineParameters)
  {
    mItemPropertiesToPipelineParameters = pItemPropertiesToPipelineParameters;
  }

  /**
   * {@link #mReferencedItemPropertiesToPipelineParameters} getter
   * @return
   */
  public Map<String, String> getReferencedItemPropertiesToPipelineParameters ()
  {
    return mReferencedItemPropertiesToPipelineParameters;
  }

  /**
   * {@link #mReferencedItemPropertiesToPipelineParameters} setter
   * @param pReferencedItemPropertiesToPipelineParameters
   */
  public void setReferencedItemPropertiesToPipelineParameters (Map<String, String> pReferencedItemPropertiesToPipelineParameters)
  {
    mReferencedItemPropertiesToPipelineParameters = pReferencedItemPropertiesToPipelineParameters;
  }

  /**
   * Lazy instantiation of the Rql Statement for the query to identify the last
   * updated Item by refering to mSortPropertyName.
   * 
   * @return the cached RqlStatement
   * @throws RepositoryException
   */
  public RqlStatement getLastItemRqlStatement ()
    throws RepositoryException
  {
    // Built once and then cached. Later changes to the reference or sort property names do not
    // change the cached query.
    if (mLastItemRqlStatement == null) {
      mLastItemRqlStatement = createLastItemRqlStatement();
    }
    return mLastItemRqlStatement;
  }

  //-----------------------------------
  // implement the MaintenanceListener interface
  //-----------------------------------

  /**
   * Implement the MaintenanceListener interface for the processing of each
   * repositoryItem.
   */
  @Override
  public void handleItemUpdate (RepositoryItem pItem,
                                RepositoryItem pRefencedItem)
  {
    // add the referenced id to the cache
    mReferencedItemIds.add(pRefencedItem.getRepositoryId());

    // cache the repository item to be used during accessing of the repository
    mRepository = pItem.getRepository();

    // cache the itemDescriptorName be used during accessing
    try {
      // Repository and descriptor come from each updated item, and the last one wins. All
      // collected ids are later queried against it. If the descriptor lookup fails, the earlier
      // name is kept.
      mItemDescriptorName = pItem.getItemDescriptor().getItemDescriptorName();
    }
    catch (RepositoryException e) {
      // the item descriptor name is left unchanged
    }
  }

  /**
   * Implement the MaintenanceListener interface for the processing of the
   * completion of the execution of the mainteance job.
   */
  @Override
  public void handleFinish ()
  {
    Map<String, Object> pipelineParam = new HashMap<String, Object>();

    // Each referenced id is handled once, since the set drops duplicates. The HashSet iteration
    // order is unspecified.
    for (String id : mReferencedItemIds) {
      // Any failure for one id, including a bad cast or a missing property, skips only that id.
      try {
        // Locate the appropriate item based on the criteria in the
        // mLastItemRqlStatement
        RepositoryItem item = lookupLastItem(mRepository,
                                             mItemDescriptorName,
                                             id);

        // No referencing item runs no processors for this id.
        if (item == null) {
          vlogDebug("No items found referencing the item with id = " + id);
          continue;
        }

        // Setup the pipeline parameters for the item passed to the pipeline execution
        DynamicBeans.setPropertyValue(pipelineParam,
                                      getItemPipelineParameterName(),
                                      item);
        // The copy map is keyed by a property path on the item, and each value is the parameter
        // path to fill. A null map copies nothing.
        copyProperties(item,
                       pipelineParam,
                       mItemPropertiesToPipelineParameters);
        // Setup the pipeline parameters for the property pointed to by the mReferencePropertyName
        RepositoryItem refItem = (RepositoryItem) item.getPropertyValue(getReferencePropertyName());
        // The parameter name may be a nested path into the parameter map.
        DynamicBeans.setSubPropertyValue(pipelineParam,
                                         getReferencedItemPipelineParameterPropertyName(),
                                         refItem);
        copyProperties(refItem,
                       pipelineParam,
                       mReferencedItemPropertiesToPipelineParameters);
        
        // A fresh result for each id is shared by all processors for that id. Their outcome is not
        // examined afterwards.
        PipelineResultImpl pipelineResult = new PipelineResultImpl();
        
        // Processors must be set; they run in array order on the same parameter map.
        for (PipelineProcessor proc : mPipelineProcessors) {
          proc.runProcess(pipelineParam, pipelineResult);
        }
      }
      catch (Exception e) {
        // a failure for one id is logged; continue with the next id
        if (isLoggingError()) {
          logError("Could not process the item referenced by id " + id, e);
        }
      }
    }
  }

  /**
   * Implement the MaintenanceListener interface to reset the state of the
   * instance prior processing through the maintenance list.
   */
  @Override
  public void handleStart ()
  {
    // Clearing prevents ids from a previous run from being processed again. The repository and
    // descriptor are taken afresh from this run's items.
    mReferencedItemIds.clear();
    mRepository = null;
    mItemDescriptorName = null;
  }

  /**
   * Copies the property values in pFirstObject to the properties in
   * pSecondObject, based on the mapping definitions in pPropertiesToCopy. This
   * methods iterates over the pPropertiesToCopy Map, uses the key (property
   * name in pFirstObject) to get the property value, and then sets it to the
   * pSecondObject property name that is stored as a value in
   * pPropertiesToCopy. Both names may be top level or nested property names.
   * 
   * @param pFirstObject
   *          - The source object to from which the property values will be
   *          copies.
   * @param pSecondObject
   *          - the target object to hold the property values copied from the
   *          pFirstObject
   * @param pPropertiesToCopy
   *          - single level Map which contains the mappings to copy the
   *          pFirstObject property values to the pSecondObject property names.
   * @throws PropertyNotFoundException
   *           - if thrrown by DynamicBeans either the property cannot be found
   *           in the pFirstObject or pSecondObject
   */
  public void copyProperties (Object pFirstObject,
                              Object pSecondObject,
                              Map<String, String> pPropertiesToCopy)
    throws PropertyNotFoundException
  {

    // A null mapping copies nothing; an empty one also copies nothing.
    if (pPropertiesToCopy == null) {
      return;
    }

    for (Map.Entry<String, String> entry : pPropertiesToCopy.entrySet()) {
      // Keys are source paths and values are target paths. A missing property on either side
      // throws PropertyNotFoundException to the caller.
      Object value = DynamicBeans.getSubPropertyValue(pFirstObject,
                                                      entry.getKey());
      DynamicBeans.setSubPropertyValue(pSecondObject,
                                       entry.getValue(),
                                       value);
    }
  }

  //---------------------------------------------
  // Methods to support the lookup of the last item referened
  //---------------------------------------------

  /**
   * Create an {@link RqlStatement} to be used to locate the last item saved in
   * the repository.
   * 
   * @return the RqlStatement instance to be cached.
   * @throws RepositoryException
   */
  public RqlStatement createLastItemRqlStatement ()
    throws RepositoryException
  {
    // Example: with reference "owner" and sort "date", this is "owner = ?0 ORDER BY date SORT DESC
    // RANGE +1", the single newest item that references the id.
    String rql = getReferencePropertyName() + " = ?0 ORDER BY " +
                   getSortPropertyName() + " SORT DESC RANGE +1";

    vlogDebug("Last item RQL: " + rql);
    return RqlStatement.parseRqlStatement(rql);
  }

  /**
   * Take the provided repository to execute the query, held in {@link #mLastItemRqlStatement}
   * to identify the last item that references the given id in property mReferencePropertyName.
   * It will be the first item returned in the sorted (and reverse) list.
   *  
   * @param pRepository - repository to be used
   * @param pItemDescriptorName - item descriptor nae to be used for the query
   * @param pReferenceId - the id in the reference property to search for
   * @return the first item identified by the search
   * @throws RepositoryException
   */
  protected RepositoryItem lookupLastItem (Repository pRepository,
                                           String pItemDescriptorName,
                                           String pReferenceId)
    throws RepositoryException
  {
    // The single parameter fills ?0, the referenced id.
    Object[] params = { pReferenceId };
    RepositoryItem[] items = getLastItemRqlStatement()
      .executeQuery(pRepository.getView(pItemDescriptorName), params);

    // Anything other than exactly one result is treated as no item found.
    if (items == null || items.length != 1) {
      return null;
    }

    return items[0];
  }
}
