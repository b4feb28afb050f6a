package atg.reporting.datawarehouse.process.definition;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.process.DimensionConverter;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryMapper;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.content.ContentRepository;
import atg.xml.XMLFile;
import atg.xml.XMLFileException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/********************************************************************************
 * This class manages a collection of DimDWRepository objects
 * and associated helper Objects.
 *******************************************************************************/

public class DimensionPropertyManager extends GenericService {

  //-------------------------------------
  // Constants
  //-------------------------------------
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimensionPropertyManager.java#2 $$Change: 651448 $";

  /** Resource File name */
  static final String RESOURCE_NAME = "atg.reporting.datawarehouse.process.definition.DimLoaderResources";

  //-------------------------------------
  // Class members
  //-------------------------------------

  /** Resource bundle to retrieve the localized strings for this class' logging messages */
  private static ResourceBundle sResourceBundle = ResourceBundle.getBundle(RESOURCE_NAME, Locale.getDefault());

  //-------------------------------------

  // Property: definitionFile
  // The corresponding XML file to parse
  private XMLFile mDefinitionFile = null;
  public XMLFile getDefinitionFile () { return mDefinitionFile; }
  public void setDefinitionFile (XMLFile pDefinitionFile) { mDefinitionFile = pDefinitionFile; }

  //-------------------------------------
  // Property: DimLoaderParser
  // The corresponding parser to associate with this class
  private DimLoaderParser mDimLoaderParser;
  public DimLoaderParser getDimLoaderParser() { return mDimLoaderParser; }
  public void setDimLoaderParser(DimLoaderParser pDimLoaderParser) { mDimLoaderParser = pDimLoaderParser; }

  //-------------------------------------

  // Property: checkDefinition
  // Defaults to true
  private boolean mCheckDefinition = true;
  public boolean isCheckDefinition() { return mCheckDefinition; }
  public void setCheckDefinition(boolean pCheckDefinition) { mCheckDefinition = pCheckDefinition; }

  //-------------------------------------
  // Data members
  //-------------------------------------
  private DimLoaderDefinition  mDimLoaderDefinition;
  public DimLoaderDefinition getDimLoaderDefinition() { return mDimLoaderDefinition; }

  //-------------------------------------
  // Property: RepositoryMapper
  // A mapper that indicates what custom repositories should be
  // used in place of the production repositories
  private RepositoryMapper mRepositoryMapper;
  public RepositoryMapper getRepositoryMapper() { return mRepositoryMapper; }
  public void setRepositoryMapper(RepositoryMapper pRepositoryMapper) { mRepositoryMapper = pRepositoryMapper; }

  //-------------------------------------
  // Embedded objects - mutating lookup maps
  private Map mRepositoryLookupMap = new HashMap();
  private Map mConverterLookupMap = new HashMap();

  //-------------------------------------
  // Embedded objects - non-mutating lookup maps
  private Map mProductionRepositoryItemLookupMap;
  private Map mDataWarehouseRepositoryItemLookupMap;
  private Map mDataWarehouseRepositoryLookupMap;

  //-------------------------------------
  //-------------------------------------
  // Methods
  //-------------------------------------
  @Override
  public void doStartService() throws ServiceException {
    if(isLoggingDebug()) {
      logDebug("StartingDimensionPropertyManager");
    }

    if (getDefinitionFile() == null) {
      throw new ServiceException(ResourceUtils.getMsgResource("dimensionPropertyFileNotSet", RESOURCE_NAME, sResourceBundle));
    }

    if (getDimLoaderParser() == null) {
      throw new ServiceException(ResourceUtils.getMsgResource("dimensionPropertyParserNotSet", RESOURCE_NAME, sResourceBundle));
    }

    try {
      createFromXML();

      // Check to see whether the definition should be checked
      if (isCheckDefinition()) {
        // Definition errors are only logged; the service still starts and the faulty entries
        // remain in the lookup maps.
        List<String> definitonErrors = checkDefinition();

        // See if we detected definition errors
        if (definitonErrors != null && definitonErrors.size() > 0) {

          // Verify that we should log the errors
          if (isLoggingError()) {

            // Log all the errors
            Iterator<String> errorIter = definitonErrors.iterator();
            while (errorIter.hasNext()) {
              String error = errorIter.next();

              logError("DimensionProperties definition error: " + error);
            }
          }
        }
      }
      
    } catch (DimLoaderException dle) {
      // Parse and file failures are reported with the same message and the definition file name,
      // keeping the cause.
      throw new ServiceException(ResourceUtils.getMsgResource("dimensionPropertyParsingError", RESOURCE_NAME, sResourceBundle, new Object[] {getDefinitionFile().getXMLFileName()}), dle);
    } catch (XMLFileException xfe) {
      throw new ServiceException(ResourceUtils.getMsgResource("dimensionPropertyParsingError", RESOURCE_NAME, sResourceBundle, new Object[] {getDefinitionFile().getXMLFileName()}), xfe);
    }
  }


  //-------------------------------------
  /**
   * Obtains a ContentRepository object corresponding to the path
   * The first time a path is provided, the ContentRepository is obtained/resolved.
   * This repository object is then saved and returned for all subsequent calls
   * for the provided path.
   *
   * @param pContentRepositoryPath  - The path to the Content Repository component
   *
   * @return ContentRepository - the content repository object or
   *                             <code>null</code> if there is a problem
   */
  public ContentRepository queryContentRepository(String pContentRepositoryPath) {

    // Results are cached under the path as given, not the mapped path, so the mapper is consulted
    // once per path. A null from resolveName is stored too, but get then returns null again, so a
    // path that does not resolve is looked up in Nucleus on every call. The resolved component
    // must implement ContentRepository, or the cast throws ClassCastException.
    ContentRepository contentRepository = (ContentRepository)mRepositoryLookupMap.get(pContentRepositoryPath);

    // Did not find content repository in the map
    // Find it in the nucleus and add it to the map
    if (contentRepository == null) {

      // By default, use the repository path provided
      String contentRepositoryPath = pContentRepositoryPath;

      // Check if a repository mapping is specified
      if (mRepositoryMapper != null) {
        // Make the mapped call and check if there is a different repository to use
        String mappedContentRepositoryPath = mRepositoryMapper.getMappedRepositoryPath(pContentRepositoryPath);

        // A null from the mapper means no mapping applies, so the original path is kept.
        if (mappedContentRepositoryPath != null) {
          // Use the mapped repository path
          contentRepositoryPath = mappedContentRepositoryPath;

          if (isLoggingDebug())
            logDebug("Using mapped repository '" + mappedContentRepositoryPath + "' for repository '" + pContentRepositoryPath + "'");

        }
      }

      // Resolve the repository
      contentRepository = (ContentRepository)Nucleus.getGlobalNucleus().resolveName(contentRepositoryPath);

      // Insert into the map
      mRepositoryLookupMap.put(pContentRepositoryPath, contentRepository);
    }

    return contentRepository;
  }

  //-------------------------------------
  /**
   * Obtains a DimensionConverter object corresponding to the path
   * The first time a path is provided, the DimensionConverter is obtained/resolved.
   * This converter object is then saved and returned for all subsequent calls
   * for the provided path.
   *
   * @param pDimensionConverterPath  - The path to the Dimension Converter component
   *
   * @return DimensionConverter - the dimension converter object or
   *                                <code>null</code> if there is a problem
   */
  public DimensionConverter queryDimensionConverter(String pDimensionConverterPath) {

    // Same caching as queryContentRepository, without any repository mapping. A path that resolves
    // to null is looked up again on each call, and a component that is not a DimensionConverter
    // makes the cast throw ClassCastException.
    DimensionConverter dimensionConverter = (DimensionConverter)mConverterLookupMap.get(pDimensionConverterPath);

    // Did not find the dimension converter in the map
    // Find it in the nucleus and add it to the map
    if (dimensionConverter == null) {
      dimensionConverter = (DimensionConverter)Nucleus.getGlobalNucleus().resolveName(pDimensionConverterPath);

      // Insert into the map
      mConverterLookupMap.put(pDimensionConverterPath, dimensionConverter);
    }

    return dimensionConverter;
  }


  //-------------------------------------
  /**
   * Returns the corresponding<code>DimDWRepositoryItem</code> for
   * the specified warehouse repository, production repository,
   * and production repository item type.
   *
   * @param pDataWarehouseRepository  - The data warehouse repository
   * @param pProductionRepository     - The production repository
   * @param pProductionItem    - The prodution repository item type
   *
   * @return DimDWRepositoryItem - Corresponding <code>DimDWRepositoryItem</code>
   */
  public DimDWRepositoryItem queryDWRepositoryItem(String pDataWarehouseRepository,
                                                  String pProductionRepository,
                                                  String pProductionItem) {

    // Three levels of keys: warehouse repository path, then production repository path, then
    // production item type name, ending at a DimDWRepositoryItem. For example, warehouse
    // "/dw/Repo", production "/prod/Repo" and type "sku" reach the warehouse item that lists "sku"
    // under "/prod/Repo".
    Map productionRepositoryItemLookupMap = mProductionRepositoryItemLookupMap;
    if (productionRepositoryItemLookupMap == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions are empty.");

      return null;
    }

    Map dimProdRepsMap = (Map)productionRepositoryItemLookupMap.get(pDataWarehouseRepository);

    if (dimProdRepsMap == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions do not include a data warehouse named " + pDataWarehouseRepository);

      return null;
    }

    // The production repository is looked up by the unmapped path, so definitions name production
    // repositories by the path callers pass in, even when a RepositoryMapper points elsewhere.
    Map dimProdRepItemsMap = (Map)dimProdRepsMap.get(pProductionRepository);

    if (dimProdRepItemsMap == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions do not include a production repository named " + pProductionRepository +
                   " in data warehouse named " + pDataWarehouseRepository);

      return null;
    }

    DimDWRepositoryItem dimDWRepositoryItem = (DimDWRepositoryItem)dimProdRepItemsMap.get(pProductionItem);

    // Only a type with no direct entry reaches the repository and its item descriptor hierarchy.
    if (dimDWRepositoryItem == null) {

      // Get a repository component for the production repository if possible
      ContentRepository productionRepositoryComponent = queryContentRepository(pProductionRepository);
      if (productionRepositoryComponent == null) {

        if (isLoggingWarning())
          logWarning("Could not find a production repository component with the path " + pProductionRepository);
        return null;
      }


      RepositoryItemDescriptor productionItemDescriptor = null;
      try {
        // A RepositoryException is treated like a missing descriptor; both lead to the null check
        // below.
        productionItemDescriptor = productionRepositoryComponent.getItemDescriptor(pProductionItem);
      } catch (RepositoryException re) {
        // if repository exception occurs, the item descriptor may not exist for
        // the repository so the code checks for null after the try catch.
      }

      // If the item descriptor can be found, try to get the associated data warehouse
      // repository item via a superclass
      if (productionItemDescriptor == null) {

        if (isLoggingWarning())
          logWarning("Could not get an item descriptor for repository " + pProductionRepository +
                     " and item " + pProductionItem);
        return null;
      }
      
      // We can only get the reference dimension when working with GSAItems.
      if (productionItemDescriptor instanceof GSAItemDescriptor) {

        // The walk stops at the first ancestor that has an entry, so the nearest superclass wins
        // over more distant ones.
        if (isLoggingDebug())
          logDebug("Failed to get a reference item definition for warehouse repository " + pDataWarehouseRepository +
                   ", production repository " + pProductionRepository + ", and item type " + pProductionItem +
                   " so will try superclasses if they exist");

        // Try to get the superclasses for the part to see if we can find a match
        GSAItemDescriptor parentItemDescriptor = ((GSAItemDescriptor)productionItemDescriptor).getParentDescriptor();

        // Walk up the class hierarchy until we find a match or cannot find any more parents
        while (parentItemDescriptor != null && dimDWRepositoryItem == null) {

          if (isLoggingDebug())
            logDebug("Trying to get a reference item definition via superclass " + parentItemDescriptor.getItemDescriptorName());

          // Try to get the warehouse repository item via the superclass item name
          dimDWRepositoryItem = (DimDWRepositoryItem)dimProdRepItemsMap.get(parentItemDescriptor.getItemDescriptorName());

          // Get the parent item descriptor for the next pass
          parentItemDescriptor = parentItemDescriptor.getParentDescriptor();
        }

        // The match is stored under the subtype's own name in the map built at startup, so later
        // calls for this type find it directly and skip the descriptor walk. A walk that finds
        // nothing stores nothing and is repeated on every call.
        if (dimDWRepositoryItem != null) {

          // Put another entry in the lookup map for the product item
          dimProdRepItemsMap.put(pProductionItem, dimDWRepositoryItem);

          if (isLoggingDebug())
            logDebug("Adding production item type " + pProductionItem + " to lookup map for warehouse type " + dimDWRepositoryItem.getItemName());
        }
      }
    }

    if (dimDWRepositoryItem == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions do not include a production item named " + pProductionItem + " in production repository named " + pProductionRepository +
                   " in data warehouse named " + pDataWarehouseRepository);

      return null;
    }

    return dimDWRepositoryItem;
  }


  //-------------------------------------
  /**
   * Returns the corresponding <code>DimDWRepositoryItem</code> for
   * the specified warehouse repository and warehouse
   * repository item type.
   *
   * @param pDataWarehouseRepository  - The data warehouse repository
   * @param pDataWarehouseItem    - The data warehouse repository item type
   *
   * @return DimDWRepositoryItem - Corresponding <code>DimDWRepositoryItem</code>
   */
  public DimDWRepositoryItem queryDWRepositoryItem(String pDataWarehouseRepository,
                                                  String pDataWarehouseItem) {

    // Two levels of keys: warehouse repository path, then warehouse item name. A warehouse
    // repository whose item list was null has no entry here and gets the "no data warehouse"
    // warning.
    Map dataWarehouseRepositoryItemLookupMap = mDataWarehouseRepositoryItemLookupMap;
    if (dataWarehouseRepositoryItemLookupMap == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions are empty.");

      return null;
    }

    Map dimDWRepItemsMap = (Map)dataWarehouseRepositoryItemLookupMap.get(pDataWarehouseRepository);
    if (dimDWRepItemsMap == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions do not include a data warehouse named " + pDataWarehouseRepository);

      return null;
    }

    DimDWRepositoryItem dimDWRepositoryItem = (DimDWRepositoryItem)dimDWRepItemsMap.get(pDataWarehouseItem);
    if (dimDWRepositoryItem == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions do not include a data warehouse item named " + pDataWarehouseItem + " in data warehouse named " + pDataWarehouseRepository);

      return null;
    }

    return dimDWRepositoryItem;
  }


  //-------------------------------------
  /**
   * Returns the <code>DimDWRepository</code> for the repository
   * component path.
   *
   * @param pDataWarehouseRepository  - The data warehouse repository
   *
   * @return DimDWRepository - Corresponding <code>DimDWRepository</code>
   */
  public DimDWRepository queryDWRepository(String pDataWarehouseRepository) {

    Map dataWarehouseRepositoryLookupMap = mDataWarehouseRepositoryLookupMap;
    if (dataWarehouseRepositoryLookupMap == null) {

      if (isLoggingWarning())
        logWarning("Dimension definitions are empty.");

      return null;
    }

    // Unlike the other queries, an unknown warehouse name returns null without a warning.
    DimDWRepository dimDwRepository = (DimDWRepository)dataWarehouseRepositoryLookupMap.get(pDataWarehouseRepository);
    return dimDwRepository;
  }


  //-------------------------------------
  /**
   *  Parses the specified <code>XML File</code> into a
   *  <code>DimLoaderDefinition</code> and creates the required
   *  maps and association to allow easy look up of repository
   *  items during the extract process.
   *
   * @return void
   */
  private void createFromXML() throws DimLoaderException, XMLFileException {

    // The parse must come first because all three maps are built only from mDimLoaderDefinition.
    // If it yields no definition or no warehouse repository list, all three maps stay null and
    // every query logs that the definitions are empty. The repository and converter caches are not
    // cleared here.
    mDimLoaderDefinition = getDimLoaderParser().parse(getDefinitionFile().getAsStream(), getDefinitionFile().getXMLFileName());
    
    // Each builder reads only mDimLoaderDefinition, so the order among these three does not
    // matter.
    mProductionRepositoryItemLookupMap = createProductionRepositoryItemLookupMap();
    mDataWarehouseRepositoryItemLookupMap = createDataWarehouseRepositoryItemLookupMap();
    mDataWarehouseRepositoryLookupMap = createDataWarehouseRepositoryLookupMap();
  }

  //-------------------------------------
  /**
   *  Checks the definition properties internally as well as against the registered repository items.
   *
   * @return List of definition error messages
   */
  private List<String> checkDefinition() {

    // Returns an empty list when the item lookup map was never built, which the caller treats as
    // no errors.
    List<String> errors = new ArrayList<String>();

    // Check if lookup map has been created
    if (mDataWarehouseRepositoryItemLookupMap == null ) {
      return errors;
    }

    // Iterate over the warehouse repositories
    Iterator dimDWRepositoriesIter = mDataWarehouseRepositoryItemLookupMap.keySet().iterator();

    // Process each of the warehouse repositories within the map
    while (dimDWRepositoriesIter.hasNext()) {
      // The repository is resolved with this service's resolveName rather than the global Nucleus,
      // and the RepositoryMapper is not applied, so the configured warehouse path itself is
      // checked. The HashMap cast below holds because createDataWarehouseRepositoryItemLookupMap
      // stores only HashMap values.
      String dimDWRepositoryName = (String)dimDWRepositoriesIter.next();

      // Resolve the repository
      Repository dimDWRepository = (Repository)resolveName(dimDWRepositoryName);

      // Ensure we have a valid repository component before examining the items
      if (dimDWRepository == null) {

        errors.add(dimDWRepositoryName + " repository is not valid");

        // Step to the next warehouse
        continue;
      }

      // Get the warehouse items map for the current warehouse
      HashMap dwRepositoryItemMap = (HashMap)mDataWarehouseRepositoryItemLookupMap.get(dimDWRepositoryName);

      // Get an iterator of the dimWarehouseRepositoryItems
      Iterator dwRepositoryItemIter = dwRepositoryItemMap.values().iterator();

      // Process each of the warehouse repository items
      while (dwRepositoryItemIter.hasNext()) {

        // Cast the warehouse repository item
        DimDWRepositoryItem dimDWRepositoryItem = (DimDWRepositoryItem)dwRepositoryItemIter.next();

        RepositoryItemDescriptor dwRepositoryItemDesc = null;

        // The item descriptor will be null in the case where we did not get a valid item descriptor back
        try {
          // Get the item descriptor for the warehouse item from the warehouse repository
          dwRepositoryItemDesc = dimDWRepository.getItemDescriptor(dimDWRepositoryItem.getItemName());
        } catch (RepositoryException re) {
          // if repository exception occurs, the item descriptor may not exist for
          // the repository so the code checks for null after the try catch.
        }

        // Ensure we have a valid repository item descriptor before examining the properties
        if (dwRepositoryItemDesc == null) {

          // When the item descriptor is missing, that item's properties are not checked, so one
          // error stands for all of them.
          errors.add(dimDWRepositoryItem.getItemName() + " item descriptor is not valid at " + dimDWRepositoryName + " repository");

          // Step to the next warehouse item
          continue;
        }

        // Get the warehouse properties
        List<DimDWProperty> dimDWProperties = dimDWRepositoryItem.getDimDWProperties();

        // Ensure that a list of warehouse properties exists
        if (dimDWProperties != null) {

          // Process each of the warehouse properties
          for (DimDWProperty dimDWProperty : dimDWProperties) {

            // Get the property name
            String propertyName = dimDWProperty.getPropertyName();

            // Get the property descriptor for the propertyName for the resolved warehouse repository
            RepositoryPropertyDescriptor dwRepositoryPropertyDesc = (RepositoryPropertyDescriptor)dwRepositoryItemDesc.getPropertyDescriptor(propertyName);

            // Determine if we detected a problem
            if (dwRepositoryPropertyDesc == null) {

              // One error is added for each property name the warehouse item descriptor does not
              // define.
              errors.add(propertyName + " property is not valid for " + dimDWRepositoryItem.getItemName()
                  + " item descriptor at " + dimDWRepositoryName + " repository");
            }
          }
        }
      }
    }

    return errors;
  }

  //-------------------------------------
  /**
   *  Creates a lookup map to obtain the corresponding warehouse repository
   *  of a production repository.
   *  <p>
   *  This means that the map allows for a given production repository,
   *  the corresponding DW Repository can be obtained from the map.
   *
   * @return Map
   */
  private Map createProductionRepositoryItemLookupMap() {

    // Returns null rather than an empty map, which the query methods report as empty definitions.
    if (mDimLoaderDefinition == null)
      return null;

    List dimDwRepositories = mDimLoaderDefinition.getDimDWRepositories();

    if (dimDwRepositories == null)
      return null;

    Map productionRepositoryItemLookupMap = new HashMap();

    // Each warehouse repository gets an inner map even when it has no items, so lookups on it fail
    // at the production repository level. A repeated warehouse path replaces the earlier inner
    // map.
    Iterator dimDwRepositoriesIter = dimDwRepositories.iterator();

    // Process each of the data warehouse repositories
    while (dimDwRepositoriesIter.hasNext()) {

      // Cast the data warehouse repository
      DimDWRepository dimDwRepository = (DimDWRepository)dimDwRepositoriesIter.next();

      // Create a new map of production repositories
      Map dimProdRepositoriesMap = new HashMap();

      // Add the data warehouse repository to the lookup map
      productionRepositoryItemLookupMap.put(dimDwRepository.getRepository(), dimProdRepositoriesMap);

      // Get the warehouse items to process
      List dimDwRepositoryItems = dimDwRepository.getDimDWRepositoryItems();

      // Check if the repository items exist
      if (dimDwRepositoryItems == null)
        continue;

      Iterator dimDwRepositoryItemsIter = dimDwRepositoryItems.iterator();

      // Process each warehouse repository item of each warehouse repository
      // Handle the inner map and lists
      while (dimDwRepositoryItemsIter.hasNext()) {

        // Cast the data warehouse repository item
        DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem)dimDwRepositoryItemsIter.next();

        // Get the production repositories to process
        List dimProdRepositories = dimDwRepositoryItem.getDimProdRepositories();

        // Check if the repositories exist
        if (dimProdRepositories == null)
          continue;

        Iterator dimProdRepositoriesIter = dimProdRepositories.iterator();

        // Process each of the production repositories
        while (dimProdRepositoriesIter.hasNext()) {

          // Cast the production repository
          DimProdRepository dimProdRepository = (DimProdRepository)dimProdRepositoriesIter.next();

          // Get the production repository items to process
          List dimProdRepositoryItems = dimProdRepository.getDimProdRepositoryItems();

          // Check if the repository items exist
          if (dimProdRepositoryItems == null)
            continue;

          // Every production item type listed under a warehouse item points to that warehouse
          // item. When two warehouse items list the same type for the same production repository,
          // the first one processed is kept.
          Iterator dimProdRepositoryItemsIter = dimProdRepositoryItems.iterator();

          // Process each of the production repository items
          while (dimProdRepositoryItemsIter.hasNext()) {

            // Cast the production repository item
            DimProdRepositoryItem dimProdRepositoryItem = (DimProdRepositoryItem)dimProdRepositoryItemsIter.next();

            // Add the information to the lookup map
            addToDwRepositoryMap(dimProdRepositoriesMap, dimProdRepository.getRepository(),
                                 dimProdRepositoryItem.getItemName(), dimDwRepositoryItem);
          }
        }
      }
    }

    return productionRepositoryItemLookupMap;
  }

  //-------------------------------------
  /**
   *  Creates a lookup map to obtain the corresponding warehouse repository
   *  item of a warehouse repository.
   *  <p>
   *  This means that the map allows for a given warehouse repository,
   *  the corresponding DW Repository can be obtained from the map.
   *
   * @return Map
   */
  private Map createDataWarehouseRepositoryItemLookupMap() {

    if (mDimLoaderDefinition == null)
      return null;

    List dimDwRepositories = mDimLoaderDefinition.getDimDWRepositories();

    if (dimDwRepositories == null)
      return null;

    Map dataWarehouseRepositoryItemLookupMap = new HashMap();

    // A warehouse repository is added only when its item list is non-null. A repeated warehouse
    // path replaces the earlier map, and within one repository a later item with the same name
    // replaces the earlier one.
    Iterator dimDwRepositoriesIter = dimDwRepositories.iterator();

    // Process each of the data warehouse repositories
    // Handle the outer loop objects (Repositories)
    while (dimDwRepositoriesIter.hasNext()) {

      // Cast the data warehouse repository
      DimDWRepository dimDwRepository = (DimDWRepository)dimDwRepositoriesIter.next();

      // Get the warehouse items for each warehouse repository
      List dimDwRepositoryItems = dimDwRepository.getDimDWRepositoryItems();

      // Check if the repository items exist
      if (dimDwRepositoryItems == null)
        continue;

      // Create a new map of warehouse repository items
      Map dimDWRepositoryItemsMap = new HashMap();

      // Add the data warehouse repository to the lookup map
      dataWarehouseRepositoryItemLookupMap.put(dimDwRepository.getRepository(), dimDWRepositoryItemsMap);

      Iterator dimDwRepositoryItemsIter = dimDwRepositoryItems.iterator();

      // Process each warehouse repository item of each warehouse repository
      // Handle the inner loop objects (Items)
      while (dimDwRepositoryItemsIter.hasNext()) {

        // Cast the data warehouse repository item
        DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem)dimDwRepositoryItemsIter.next();

        // Add the information to the lookup map
        dimDWRepositoryItemsMap.put(dimDwRepositoryItem.getItemName(), dimDwRepositoryItem);

      }
    }

    return dataWarehouseRepositoryItemLookupMap;
  }

  //-------------------------------------
  /**
   *  Creates a lookup map to obtain the corresponding warehouse repository
   *  component for a warehouse repository.
   *  <p>
   *  This means that the map allows for a given warehouse repository name,
   *  the corresponding DW Repository component can be obtained from the map.
   *
   * @return Map
   */
  private Map createDataWarehouseRepositoryLookupMap() {

    if (mDimLoaderDefinition == null)
      return null;

    List dimDwRepositories = mDimLoaderDefinition.getDimDWRepositories();

    if (dimDwRepositories == null)
      return null;

    Map dataWarehouseRepositoryLookupMap = new HashMap();

    // Every warehouse repository is added whether or not it has items. A repeated path keeps the
    // last one.
    Iterator dimDwRepositoriesIter = dimDwRepositories.iterator();

    // Process each of the data warehouse repositories
    // Handle the outer loop objects (Repositories)
    while (dimDwRepositoriesIter.hasNext()) {

      // Cast the data warehouse repository
      DimDWRepository dimDwRepository = (DimDWRepository)dimDwRepositoriesIter.next();

      // Add the information to the lookup map
      dataWarehouseRepositoryLookupMap.put(dimDwRepository.getRepository(), dimDwRepository);
    }

    return dataWarehouseRepositoryLookupMap;
  }


  //-------------------------------------
  /**
   *  Private utility method that handles the lookup map manipulation
   *  between the production repositories and the warehouse repositories.
   * <p>
   * @param pDimProdRepositoriesMap - Map of production repositories for a particular warehouse repository
   * @param pProdRepositoryName - Production repository name
   * @param pProdRepositoryItemName - Production repository item name
   * @param pDimDwRepositoryItem - Warehouse repository item mapped to the production repository item
   *
   * @return void
   */
  private void addToDwRepositoryMap(Map pDimProdRepositoriesMap, String pProdRepositoryName, String pProdRepositoryItemName, DimDWRepositoryItem pDimDwRepositoryItem) {

    // The inner map for a production repository is created the first time one of its items is
    // added.
    Map prodRepositoryItemsMap = (Map)pDimProdRepositoriesMap.get(pProdRepositoryName);

    if (prodRepositoryItemsMap == null) {

      // Create a new map
      prodRepositoryItemsMap = new HashMap();

      pDimProdRepositoriesMap.put(pProdRepositoryName, prodRepositoryItemsMap);
    }

    // Determine whether repository item already exists for repository

    if (prodRepositoryItemsMap.get(pProdRepositoryItemName) != null) {
      // Log a warning that a duplicate repository item definition exists for repository
      if (isLoggingWarning()) {
        // The first definition for a production repository and item type is kept. Later duplicates
        // are only logged and do not replace it.
        logWarning(ResourceUtils.getMsgResource("dimensionPropertyDuplicateDefinition", RESOURCE_NAME, sResourceBundle, new Object[] {pProdRepositoryItemName, pProdRepositoryName}));
      }

      return;
    }

    // Add the repository item with the dw repository info to the production repository map
    prodRepositoryItemsMap.put(pProdRepositoryItemName, pDimDwRepositoryItem);

  }

}
