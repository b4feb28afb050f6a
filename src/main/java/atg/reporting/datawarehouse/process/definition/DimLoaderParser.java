package atg.reporting.datawarehouse.process.definition;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.xml.XMLFileEntityResolver;
import atg.xml.tools.DefaultXMLToolsFactory;
import atg.xml.tools.XMLToDOMParser;
import atg.xml.tools.XMLToolsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class parses XML DimLoader definition files and creates a
 * DimLoaderDefinition object which holds the content of the parsed elements.
 */
public class DimLoaderParser
  extends GenericService
  implements DimLoaderParserConstants
{
  /** Class version string. */
  public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/definition/DimLoaderParser.java#2 $$Change: 651448 $";
  /** Resource name for resource bundle. */
  static final String RESOURCE_NAME = 
    "atg.reporting.datawarehouse.process.definition.DimLoaderResources";
  /** The resource bundle. */
  private static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(RESOURCE_NAME, Locale.getDefault());


  //-------------------------------------------------------------------------
  // Setters/getters
  //-------------------------------------------------------------------------

  /** The XML tools factory. */
  XMLToolsFactory mXMLToolsFactory;


  /**
   * Gets the XML tools factory.
   * @return The current instance of XMLToolsFactory.
   */
  public XMLToolsFactory getXMLToolsFactory() { 
    return mXMLToolsFactory; 
  }


  /**
   * Sets the XML tools factory.
   * @param pXMLToolsFactory A current instance of XMLToolsFactory.
   */
  public void setXMLToolsFactory(XMLToolsFactory pXMLToolsFactory) { 
    mXMLToolsFactory = pXMLToolsFactory; 
  }


  //-------------------------------------------------------------------------
  // Parsing
  //-------------------------------------------------------------------------

  /**
   * Parse the specified XML file and generate a DimLoaderDefinition bean.
   * @param pFile An XML file representing the XML dim loader definition.
   * @throws FileNotFoundException which may be thrown if <code>pFile</code>
   *     can't be found.
   * @throws DimLoaderException which may be thrown if the 
   *     file can't be parsed.
   * @return DimLoaderDefinition object
   */
  public DimLoaderDefinition parse(File pFile) 
    throws FileNotFoundException, DimLoaderException
  {
    // Stays null if the FileInputStream constructor throws, so the finally block has nothing to
    // close and the FileNotFoundException reaches the caller unchanged.
    InputStream in = null;

    try {
      // Create a stream from the input file.
      in = new FileInputStream(pFile);
      // The file's path is passed only as a label for error messages. The stream must stay open
      // until this call returns, which the finally block below guarantees.
      return parse(in, pFile.getPath());
    }
    finally {
      // A failure while closing is ignored. This way it cannot replace the returned definition or
      // hide a DimLoaderException raised during parsing.
      if (in != null)
        try { in.close(); } catch (IOException e) { }
    }
  }


  /**
   * Parse the specified open stream and generate a DimLoaderDefinition bean.
   * @param pInputStream An input stream for reading an XML file 
   *     which represents the XML dim loader definition.
   * @param pPath A description of the source of the XML definition.
   * @throws DimLoaderException which may be thrown if the 
   *     file can't be parsed.
   * @return DimLoaderDefinition object
   */
  public DimLoaderDefinition parse(InputStream pInputStream, String pPath) 
    throws DimLoaderException
  {
    // Validate the data.
    org.w3c.dom.Document dom = parseToDOM(pInputStream, pPath, true);

    // Parse the DOM representation into a DimLoaderDefinition object
    return parseDimLoaderDef(dom.getDocumentElement(), pPath);
  }


  /**
   * Parse the specified stream into a DOM Document object.
   *
   * @param pInputStream An input stream for reading an XML file which 
   *     represents the XML dim loader definition.
   * @param pPath a {@link String} containing the path from 
   *     where <code>pInputStream</code> came from. This is primarily useful 
   *     for generating error messages.
   * @param pValidate A flag which when <code>true</code> indicats that the
   *     document should be validated against the parser's underlying schema.
   * @return A DOM Document representation of the XML data.
   * @throws DimLoaderException if the file can't be parsed.
   */
  public Document parseToDOM(InputStream pInputStream, String pPath, 
                             boolean pValidate)
    throws DimLoaderException
  {
    Document document;
    // A factory must be injected through setXMLToolsFactory before any parse. Nothing here creates
    // a default one.
    XMLToolsFactory tools = getXMLToolsFactory();

    // Fails before a parser is built. A call without a configured factory therefore has no side
    // effects beyond the exception.
    if (tools == null) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserNoXMLToolsFactory",
         RESOURCE_NAME, sResourceBundle));
    }

    // Get the parser.
    XMLToDOMParser parser = tools.createXMLToDOMParser();
    // Set the entity resolver
    XMLFileEntityResolver res = new XMLFileEntityResolver();
    // The resolver is set before parse() is called so that it applies to every external entity the
    // document references during this parse.
    parser.setEntityResolver(res);
    // The error handler catches messages produced by the parser.
    DimLoaderParserErrorHandler errorHandler = new DimLoaderParserErrorHandler(pPath);

    try {    
      // The parser can return normally even when the document is invalid. Such problems go to
      // errorHandler instead of being thrown, so a successful return alone does not mean the
      // document is usable.
      document = parser.parse(pInputStream, pValidate, errorHandler);    
    }
    catch (Exception e) {    
      // Any parser exception, checked or not, is wrapped so that callers only have to handle
      // DimLoaderException.
      throw new DimLoaderException(e);    
    }
    
    // Make sure we didn't have any errors (we can ignore warnings).
    if (errorHandler.getHasErrors()) {
      // Only the first recorded error is reported. For example, if validation recorded three
      // errors, the caller sees just the earliest one, and any warnings are dropped.
      Exception e = errorHandler.getFirstError();
      throw new DimLoaderException(e);
    }

    return document;
  }


  //-------------------------------------------------------------------------
  // Recursive DOM tree objects to DimLoader object methods
  //-------------------------------------------------------------------------

  /**
   * Takes the root Element and parses it into the top level
   * DimLoaderDefinition object. This is the top level method for recursively
   * processing the DOM elements of the originally parsed XML file.
   *
   * @param pDimLoaderDefElement a {@link Element} representing 
   *     the dim loader definition to parse.
   * @param pPath a {@link String} 
   *     containing the path to the dim loader definition file.
   * @return DimLoaderDefinition object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimLoaderDefinition parseDimLoaderDef(Element pDimLoaderDefElement, String pPath)
    throws DimLoaderException
  {
    DimLoaderDefinition dimLoaderDefinition = null;
    Element dwRepositoryElement; // an XML element we will have to iterate through
    
    // DimDWRepository list
    NodeList dwRepositories = 
      pDimLoaderDefElement.getElementsByTagName("data-warehouse-repository");

    // At least one data-warehouse-repository element is required. getElementsByTagName matches
    // descendants at any depth, so a matching element nested anywhere below the root also counts.
    if (dwRepositories.getLength() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetElement",
         RESOURCE_NAME, sResourceBundle, new Object[] { "data-warehouse-repository" }));
    }

    // Repositories are added in document order, and that order is kept in the definition.
    List dwRepositoryList = new ArrayList();

    // Iterate through the dw repository list
    for (int i = 0; i < dwRepositories.getLength(); i++) {
    
      // A failure in any one repository aborts the whole parse. A partially built definition is
      // never returned.
      dwRepositoryElement = (Element)dwRepositories.item(i);
      
      // Get and process dw repository
      DimDWRepository dimDwRepository = parseDWRepository(dwRepositoryElement, pPath);
            
      // Add this dw repository to the list
      dwRepositoryList.add(dimDwRepository);
    }

    // Create a new DimLoaderDefinition object and return it
    dimLoaderDefinition = new DimLoaderDefinition();
    dimLoaderDefinition.setDimDWRepositories(dwRepositoryList);
    
    return dimLoaderDefinition;
  }
   
  
  /**
   * Parses DimDWRepository XML element
   * 
   * @param pDwRepositoryElement DimDWRepository as XML Element
   * @param pPath String containing the path containing XML
   * @return DimDWRepository object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimDWRepository parseDWRepository(Element pDwRepositoryElement, String pPath)
    throws DimLoaderException
  {
    DimDWRepository dimDwRepository = null;

    // Get the repository
    String repositoryName = pDwRepositoryElement.getAttribute("repository").trim();
    // A missing attribute comes back from getAttribute as an empty string, so an absent or blank
    // repository name is rejected here.
    if (repositoryName == null || repositoryName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "repository", "data-warehouse-repository" }));
    }
    if (isLoggingDebug()) {
      logDebug("Parsing DW Repository named '" + 
               repositoryName + "'");
    }

    // Get [1..n] data warehouse repository item elements
    NodeList dwRepositoryItems = 
      pDwRepositoryElement.getElementsByTagName("data-warehouse-repository-item");

    // Every data-warehouse repository must contain at least one data-warehouse-repository-item,
    // searched at any depth below it.
    if (dwRepositoryItems.getLength() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetElement",
         RESOURCE_NAME, sResourceBundle, new Object[] { "data-warehouse-repository-item" }));
    }
    
    List dwRepositoryItemList = new ArrayList();

    // Iterate through the dim repository items list
    Element dwRepositoryItemElement;
    for (int i = 0; i < dwRepositoryItems.getLength(); i++) {

      dwRepositoryItemElement = (Element) dwRepositoryItems.item(i);
      
      // Get and process dim repository item
      DimDWRepositoryItem dimDWRepositoryItem = parseDWRepositoryItem(dwRepositoryItemElement, pPath);

      // Add to list
      dwRepositoryItemList.add(dimDWRepositoryItem);
    }

    // Create a DimDWRepository object and populate and return it
    dimDwRepository = new DimDWRepository();
    dimDwRepository.setRepository(repositoryName);
    dimDwRepository.setDimDWRepositoryItems(dwRepositoryItemList);
    
    return dimDwRepository;
  }
  
  
  /**
   * Parses DWRepositoryItem XML element
   * 
   * @param pDwRepositoryItemElement DW Repository Item XML Element
   * @param pPath path to where parsed XML came from
   * @return DimDWRepositoryItem object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimDWRepositoryItem parseDWRepositoryItem(Element pDwRepositoryItemElement, String pPath)
    throws DimLoaderException
  {
    DimDWRepositoryItem dimDwRepositoryItem = null;

    // Get the item (property) name
    String itemName = pDwRepositoryItemElement.getAttribute("item").trim();
    // The item name is required. A value of only whitespace is trimmed to empty and rejected like
    // a missing one.
    if (itemName == null || itemName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "item", "data-warehouse-repository-item" }));
    }
    // Get natural key
    String naturalKey = pDwRepositoryItemElement.getAttribute("natural-key").trim();
    // An absent or blank natural-key is stored as null rather than as an empty string. Consumers
    // therefore test this value for null.
    if (naturalKey != null && naturalKey.length() == 0)
      naturalKey = null;

    // Get unspecified id
    String unspecifiedId = pDwRepositoryItemElement.getAttribute("unspecified-id").trim();
    // An absent or blank unspecified-id is also normalized to null.
    if (unspecifiedId != null && unspecifiedId.length() == 0)
      unspecifiedId = null;
      
    if (isLoggingDebug()) {
      logDebug(new StringBuilder().
        append("Parsing DW Repository Item '").append(itemName).append("'").
        append(" with natural key '").append(naturalKey).append("'").
        append(" and unspecifieid id '").append(unspecifiedId).append("'").toString());
    }

    // Get DimProdRepository list
    List prodRepositoryList = null;
    NodeList prodRepositories = 
      pDwRepositoryItemElement.getElementsByTagName("production-repository");

    // Production repositories are optional. When there are none, the item gets a null list rather
    // than an empty one.
    if (prodRepositories == null || prodRepositories.getLength() == 0) {
      // do nothing, then prodRepositoryList is null
    }
    else {
      prodRepositoryList = new ArrayList();
      Element prodRepositoryElement;
      // Iterate through the production repositories list
      for (int i = 0; i < prodRepositories.getLength(); i++) {
  
        prodRepositoryElement = (Element) prodRepositories.item(i);
        
        // Get and process production repository
        DimProdRepository dimProdRepository = parseProdRepository(prodRepositoryElement, pPath);
  
        // Add to list
        prodRepositoryList.add(dimProdRepository);
      }
    }
    
    // Get DimDWProperty list
    List dwPropertyList = null;
    NodeList dwPropertyMappings = 
      pDwRepositoryItemElement.getElementsByTagName("property-mappings");

    // Property mappings are optional too. With no property-mappings element, the item's property
    // list stays null.
    if (dwPropertyMappings == null || dwPropertyMappings.getLength() == 0) {
      // do nothing, then dwPropertyList is null
    }
    else {
      // At most one property-mappings element is allowed. Because the search covers all depths, a
      // second one nested deeper also counts toward the limit and causes a failure.
      if (dwPropertyMappings.getLength() == 1) {
        Element dwPropertyMappingsElement = (Element) dwPropertyMappings.item(0);
  
        // Get list of warehouse properties
        NodeList dwProperties = 
          dwPropertyMappingsElement.getElementsByTagName("warehouse-property");
  
        // Once property-mappings is present, it must contain at least one warehouse-property. An
        // empty mapping block is an error, not a null list.
        if (dwProperties.getLength() == 0) {
          throw new DimLoaderException(ResourceUtils.getMsgResource
            ("dimLoaderParserCantGetElement",
             RESOURCE_NAME, sResourceBundle, new Object[] { "warehouse-property" }));
        }
        
        dwPropertyList = new ArrayList();
  
        // Iterate through the warehouse property list
        Element dwPropertyElement;
        for (int i = 0; i < dwProperties.getLength(); i++) {
        
          dwPropertyElement = (Element) dwProperties.item(i);
          
          // Get and process warehouse property
          DimDWProperty dimDWProperty = parseDWProperty(dwPropertyElement, pPath);
          
          // Add to list
          dwPropertyList.add(dimDWProperty);
        }
      }
      else if (dwPropertyMappings.getLength() > 1) {
        // The message receives the element name and the allowed maximum of one.
        throw new DimLoaderException(ResourceUtils.getMsgResource
          ("dimLoaderParserTooManyElements",
           RESOURCE_NAME, sResourceBundle, new Object[] { "property-mappings", new Integer(1) }));      
      }
    }
    
    // Create a new DimDWRepositoryItem object and return it
    dimDwRepositoryItem = new DimDWRepositoryItem();
    dimDwRepositoryItem.setItemName(itemName);
    dimDwRepositoryItem.setNaturalKey(naturalKey);
    dimDwRepositoryItem.setUnspecifiedId(unspecifiedId);
    // May be null when the item has no production-repository elements.
    dimDwRepositoryItem.setDimProdRepositories(prodRepositoryList);
    // May be null when the item has no property-mappings element.
    dimDwRepositoryItem.setDimDWProperties(dwPropertyList);
    
    return dimDwRepositoryItem;
  }
  
  
  /**
   * Parses DimProdRepository XML element
   * 
   * @param pProdRepositoryElement DimProdRepository as XML Element
   * @param pPath String containing the path containing XML
   * @return DimProdRepository object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimProdRepository parseProdRepository(Element pProdRepositoryElement, String pPath)
    throws DimLoaderException
  {
    DimProdRepository dimProdRepository = null;

    // Get the repository
    String repositoryName = pProdRepositoryElement.getAttribute("repository").trim();
    // Both repository and nickname are required on a production repository. Each is checked after
    // trimming.
    if (repositoryName == null || repositoryName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "repository", "production-repository" }));
    }

    // Get nickname
    String nickName = pProdRepositoryElement.getAttribute("nickname").trim();
    if (nickName == null || nickName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "nickname", "production-repository" }));
    }

    // Get [1..n] production repository item elements
    NodeList prodRepositoryItems = 
      pProdRepositoryElement.getElementsByTagName("production-repository-item");

    // Every production repository needs at least one production-repository-item. This check runs
    // before the debug log, so an invalid repository is never logged as being parsed.
    if (prodRepositoryItems.getLength() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetElement",
         RESOURCE_NAME, sResourceBundle, new Object[] { "production-repository-item" }));
    }

    if (isLoggingDebug()) {
      logDebug("Parsing Production Repository named '" + 
               repositoryName + "' with nickname '" + nickName + "'");
    }

    List prodRepositoryItemList = new ArrayList();

    // Iterate through the production repository items list
    Element prodRepositoryItemElement;
    for (int i = 0; i < prodRepositoryItems.getLength(); i++) {

      prodRepositoryItemElement = (Element) prodRepositoryItems.item(i);
      
      // Get and process production repository item
      DimProdRepositoryItem dimProdRepositoryItem = parseProdRepositoryItem(prodRepositoryItemElement, pPath);

      // Add to list
      prodRepositoryItemList.add(dimProdRepositoryItem);
    }

    // Create a DimProdRepository object and populate and return it
    dimProdRepository = new DimProdRepository();
    dimProdRepository.setRepository(repositoryName);
    dimProdRepository.setNickname(nickName);
    dimProdRepository.setDimProdRepositoryItems(prodRepositoryItemList);
    
    return dimProdRepository;
  }
  
  
  /**
   * Parses DimProdRepositoryItem XML element
   * 
   * @param pProdRepositoryItemElement DimProdRepositoryItem as XML Element
   * @param pPath String containing the path containing XML
   * @return DimProdRepositoryItem object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimProdRepositoryItem parseProdRepositoryItem(Element pProdRepositoryItemElement, String pPath)
    throws DimLoaderException
  {
    DimProdRepositoryItem dimProdRepositoryItem = null;

    // Get the item (property) name
    String itemName = pProdRepositoryItemElement.getAttribute("item").trim();
    if (itemName == null || itemName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "item", "production-repository-item" }));
    }
      
    // Create a DimProdRepositoryItem object and return it
    dimProdRepositoryItem = new DimProdRepositoryItem();
    dimProdRepositoryItem.setItemName(itemName);
    
    return dimProdRepositoryItem;
  }
  
  
  /**
   * Parses DimDWProperty XML element
   * 
   * @param pDwPropertyElement DimDWProperty as XML Element
   * @param pPath String containing the path containing XML
   * @return DimDWProperty object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimDWProperty parseDWProperty(Element pDwPropertyElement, String pPath)
    throws DimLoaderException
  {
    DimDWProperty dimDwProperty = null;

    // Get the DW property name
    String propertyName = pDwPropertyElement.getAttribute("name").trim();
    if (propertyName == null || propertyName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "name", "warehouse-property" }));
    }

    // Get conversion component
    String conversionComponent = pDwPropertyElement.getAttribute("conversion-component").trim();
    if (conversionComponent != null && conversionComponent.length() == 0)
      conversionComponent = null;

    // Get nullAsUnspecifiedItem
    // Default is true (to use the unspecifiedId); any non-empty value
    // other than "true" yields false
    boolean nullAsUnspecifiedItem = true;
    // The attribute defaults to true when it is absent or blank.
    String nullAsUnspecifiedItemStr = pDwPropertyElement.getAttribute("null-as-unspecified-item").trim();
    if (nullAsUnspecifiedItemStr != null && nullAsUnspecifiedItemStr.length() != 0) {
      // Boolean.valueOf compares without regard to case. For example, "TRUE" gives true, while
      // "yes" or "1" gives false.
      nullAsUnspecifiedItem = Boolean.valueOf(nullAsUnspecifiedItemStr).booleanValue();
    }
    
    if (isLoggingDebug()) {
      logDebug(new StringBuilder().
        append ("Parsing DW Property named '").
        append(propertyName).
        append ("' with conversion component '").
        append (conversionComponent).
        append ("' and null as unspecified '").
        append (nullAsUnspecifiedItem).append("'").toString());
    }

    // Get [0..n] Production Property element
    NodeList prodProperties = 
      pDwPropertyElement.getElementsByTagName("production-property");

    List prodPropertyList = null;
    // Production properties are optional. With none, the list stays null rather than empty.
    if (prodProperties.getLength() > 0) {
      prodPropertyList = new ArrayList();
  
      // Iterate through the property list
      Element prodPropertyElement;
      for (int i = 0; i < prodProperties.getLength(); i++) {
      
        prodPropertyElement = (Element) prodProperties.item(i);
        
        // Get and process production property
        DimProdProperty dimProdProperty = parseProdProperty(prodPropertyElement, pPath);

        // Add to list
        prodPropertyList.add(dimProdProperty);
      }
    }
    
    // Get [0..n] Conversion Property element
    NodeList properties = 
      pDwPropertyElement.getElementsByTagName("conversion-property");

    List convPropertyList = null;
    // Conversion properties are optional as well and likewise leave a null list when absent.
    if (properties.getLength() > 0) {
      convPropertyList = new ArrayList();
  
      // Iterate through the property list
      Element propertyElement;
      for (int i = 0; i < properties.getLength(); i++) {
      
        propertyElement = (Element) properties.item(i);
        
        // Get and process conversion property
        DimConvProperty dimConvProperty = parseConvProperty(propertyElement, pPath);

        // Add to list
        convPropertyList.add(dimConvProperty);
      }
    }
    
    // Create a DimDWProperty object and populate and return it
    dimDwProperty = new DimDWProperty();
    dimDwProperty.setPropertyName(propertyName);
    dimDwProperty.setConversionComponent(conversionComponent);
    dimDwProperty.setNullAsUnspecifiedItem(nullAsUnspecifiedItem);
    dimDwProperty.setDimProdProperties(prodPropertyList);
    dimDwProperty.setDimConvProperties(convPropertyList);
    
    return dimDwProperty;
  }
  
  
  /**
   * Parses DimProdProperty XML element
   * 
   * @param pProdPropertyElement DimProdProperty as XML Element
   * @param pPath String containing the path containing XML
   * @return DimProdProperty object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimProdProperty parseProdProperty(Element pProdPropertyElement, String pPath)
    throws DimLoaderException
  {
    DimProdProperty dimProdProperty = null;

    // Get the production property name
    String propertyName = pProdPropertyElement.getAttribute("name").trim();
    if (propertyName == null || propertyName.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "name", "production-property" }));
    }
    // Get conversion context name
    String conversionContextName = pProdPropertyElement.getAttribute("conversion-context-name").trim();
    // An absent or blank conversion-context-name is stored as null.
    if (conversionContextName != null && conversionContextName.length() == 0)
      conversionContextName = null;

    if (isLoggingDebug()) {
      logDebug(new StringBuilder().
        append("Parsing Production Property named '").append(propertyName).append("'").
        append(" with conversion context name '").append(conversionContextName).append("'").toString());
    }

    dimProdProperty = new DimProdProperty();
    dimProdProperty.setPropertyName(propertyName);
    dimProdProperty.setConversionContextName(conversionContextName);
    
    return dimProdProperty;
  }
  
  
  /**
   * Parses DimConvProperty XML element
   * 
   * @param pConvPropertyElement DimConvProperty as XML Element
   * @param pPath String containing the path containing XML
   * @return DimConvProperty object
   * @throws DimLoaderException if there's an 
   *     error parsing the dim loader definition.
   */
  DimConvProperty parseConvProperty(Element pConvPropertyElement, String pPath)
    throws DimLoaderException
  {
    DimConvProperty dimConvProperty = null;

    // Get the conversion property value
    String propertyValue = pConvPropertyElement.getAttribute("property-value").trim();
    // property-value is the only required attribute of a conversion property.
    if (propertyValue == null || propertyValue.length() == 0) {
      throw new DimLoaderException(ResourceUtils.getMsgResource
        ("dimLoaderParserCantGetAttribute",
         RESOURCE_NAME, sResourceBundle,
         new Object[] { "property-value", "conversion-property" }));
    }
    // Get the conversion property type
    String propertyType = pConvPropertyElement.getAttribute("property-type").trim();
    // An absent or blank property-type falls back to java.lang.String, so the stored type is never
    // empty.
    if (propertyType != null && propertyType.length() == 0)
      propertyType = "java.lang.String";
    // Get conversion context name
    String conversionContextName = pConvPropertyElement.getAttribute("conversion-context-name").trim();
    // An absent or blank conversion-context-name is stored as null, just as it is for production
    // properties.
    if (conversionContextName != null && conversionContextName.length() == 0)
      conversionContextName = null;

    if (isLoggingDebug()) {
      logDebug(new StringBuilder().
        append("Parsing Conversion Property value '").append(propertyValue).append("'").
        append(" with property Type '").append(propertyType).append("'").
        append(" with conversion context name '").append(conversionContextName).append("'").toString());
    }

    dimConvProperty = new DimConvProperty();
    dimConvProperty.setPropertyValue(propertyValue);
    dimConvProperty.setPropertyType(propertyType);
    dimConvProperty.setConversionContextName(conversionContextName);
    
    return dimConvProperty;
  }
  
  
  //-------------------------------------------------------------------------
  // Test methods
  //-------------------------------------------------------------------------

  /**
   * Test entry point for basic parsing
   * @param pArgs The command line parameters.  The first parameter 
   *     can be either a path or a file name.
   */
  public static final void main(String[] pArgs) {

    // The first argument is used as-is as the file to parse. Any further arguments are ignored.
    String filePath = pArgs.length > 0 ? pArgs[0] : 
      "C:/p4/platform/ARF/src/DW/base/config/atg/reporting/" +
      "datawarehouse/process/definition";
    File dimLoaderDefFile = new File(filePath);

    try {
      // Parse the data warehouse definition
      DimLoaderDefinition dimLoaderDefinition = parseTest(dimLoaderDefFile);

      // Prints to System.out. Both expected failure types are reported on the same stream instead
      // of being rethrown.
      printParsedObjects(filePath, dimLoaderDefinition, System.out);
    }
    catch (FileNotFoundException e) {
      System.out.println("error parsing " + filePath + ": " + e.toString());
    }
    catch (DimLoaderException e) {
      System.out.println("error parsing " + filePath + ": " + e.toString());
    }
  }


  /**
   * Test for basic parsing
   */
  public static final void parseTest() {
    main(new String[] { 
      "C:/p4/platform/ARF/src/DW/base/config/atg/reporting/" +
      "datawarehouse/process/definition" });
  }
  
  
  /**
   * Builds a fresh parser outside Nucleus and injects the default XML tools factory. This
   * satisfies the precondition checked in parseToDOM.
   */
  static final DimLoaderDefinition parseTest(File pFile)
    throws FileNotFoundException, DimLoaderException
  {
      System.out.println("parseTest creating new dim loader parser");
      DimLoaderParser parser = new DimLoaderParser();
      System.out.println("parseTest calling set xml tools factory");
      parser.setXMLToolsFactory(DefaultXMLToolsFactory.getInstance());
      System.out.println("parseTest calling parse");
      return parser.parse(pFile);
  }      

  
  /** Iterates pList; the parser leaves the optional lists null when their elements are absent. */
  private static Iterator iterator(List pList) {
    return pList == null ? Collections.EMPTY_LIST.iterator() : pList.iterator();
  }

  public static void printParsedObjects(String pFilePath, 
                                        DimLoaderDefinition pDimLoaderDefinition, PrintStream pOutStream) 
  { 
    // A null stream falls back to standard output.
    if (pOutStream == null) { pOutStream = System.out; }
    
    pOutStream.println ("Parsed " + pFilePath + 
      " and created DimLoaderParser object containing:");

    // Get the data warehouse repositories
    List dimDwRepositoryList = pDimLoaderDefinition.getDimDWRepositories();
    Iterator dimDwRepositoryListIter = dimDwRepositoryList.iterator();
    while (dimDwRepositoryListIter.hasNext()) {
      DimDWRepository dimDwRepository = (DimDWRepository)dimDwRepositoryListIter.next();

      // data-warehouse-repository
      pOutStream.println ("  data-warehouse-repository" +
        " repository=" + dimDwRepository.getRepository());
      
      // data-warehouse-repository-item
      List dimDwRepositoryItemsList = dimDwRepository.getDimDWRepositoryItems();
      Iterator dimDwRepositoryItemsListIter = dimDwRepositoryItemsList.iterator();
      while (dimDwRepositoryItemsListIter.hasNext()) {
        DimDWRepositoryItem dimDwRepositoryItem = (DimDWRepositoryItem)dimDwRepositoryItemsListIter.next();

        pOutStream.println("    data-warehouse-repository-item" +
          " item" +
          "=" + dimDwRepositoryItem.getItemName() +
          " natural-key" +
          "=" + dimDwRepositoryItem.getNaturalKey());
    
        // production-repository
        List dimProdRepositoryList = dimDwRepositoryItem.getDimProdRepositories();
        // Walks the same nesting as the XML: data-warehouse repository, then item, then production
        // repository, then production repository item.
        Iterator dimProdRepositoryListIter = iterator(dimProdRepositoryList);
        while (dimProdRepositoryListIter.hasNext()) {
          DimProdRepository dimProdRepository = (DimProdRepository)dimProdRepositoryListIter.next();

          pOutStream.println ("      production-repository" +
            " repository=" + dimProdRepository.getRepository());
          
          // production-repository-item
          List dimProdRepositoryItemsList = dimProdRepository.getDimProdRepositoryItems();
          Iterator dimProdRepositoryItemsListIter = dimProdRepositoryItemsList.iterator();
          while (dimProdRepositoryItemsListIter.hasNext()) {
            DimProdRepositoryItem dimProdRepositoryItem = (DimProdRepositoryItem)dimProdRepositoryItemsListIter.next();
    
            pOutStream.println ("        production-repository-item" +
              " item" +
              "=" + dimProdRepositoryItem.getItemName());
          }
          
        }

        // property-mappings
        pOutStream.println("    property-mappings");

        // After the production repositories, each item's warehouse properties are listed together
        // with their production and conversion properties.
        List dimDwPropertiesList = dimDwRepositoryItem.getDimDWProperties();
        Iterator dimDwPropertiesListIter = iterator(dimDwPropertiesList);
        while (dimDwPropertiesListIter.hasNext()) {
          DimDWProperty dimDwProperty = (DimDWProperty)dimDwPropertiesListIter.next();
  
          pOutStream.println ("      warehouse-property" +
            " name" +
            "=" + dimDwProperty.getPropertyName() +
            " conversion-component" +
            "=" + dimDwProperty.getConversionComponent());

          // production property list            
          List dimProdPropertiesList = dimDwProperty.getDimProdProperties();
          Iterator dimProdPropertiesListIter = iterator(dimProdPropertiesList);
          while (dimProdPropertiesListIter.hasNext()) {
            DimProdProperty dimProdProperty = (DimProdProperty)dimProdPropertiesListIter.next();
    
            pOutStream.println ("        production-property" +
              " item" +
              "=" + dimProdProperty.getPropertyName() +
              " conversion-context-name" +
              "=" + dimProdProperty.getConversionContextName());
          }
          
          // conversion-property list
          List dimPropertiesList = dimDwProperty.getDimConvProperties();
          Iterator dimPropertiesListIter = iterator(dimPropertiesList);
          while (dimPropertiesListIter.hasNext()) {
            DimConvProperty dimConvProperty = (DimConvProperty)dimPropertiesListIter.next();
    
            // Prints the type after the conversion property has been parsed, so a blank type
            // appears as java.lang.String.
            pOutStream.println ("        conversion-property" +
              " property-type" +
              "=" + dimConvProperty.getPropertyType() +
              " property-value" +
              "=" + dimConvProperty.getPropertyValue() +
              " conversion-context-name" +
              "=" + dimConvProperty.getConversionContextName());
          }
          
        } // for each warehouse property
        
      }
      
    } // for each data warehouse repository
  }
  
}
