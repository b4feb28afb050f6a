/* Stand-in for the host container's database-backed repository: an in-memory repository defined by XML files. */
package atg.adapter.gsa;

import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.repository.MutableCompositeKeyRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.repository.content.ContentRepository;
import atg.service.idgen.IdGenerator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Items live in memory. Definition files (property definitionFiles, or one definitionFile: config paths found in the
 * config layers, else plain file paths), loaded in order:
 * <pre>
 * &lt;repository&gt;
 *   &lt;item-descriptor name="order" [super-type="base"] [id-property="id"] [display-property="name"]&gt;
 *     &lt;property name="state" type="string|int|long|short|double|float|big_decimal|boolean|date|timestamp|
 *         enumerated|item|set|list|map" [item-type="desc"] [component-item-type="desc"] [default=".."]
 *         [required="true"] [unique="true"]&gt;     (unique: no two items of the descriptor share a value)
 *       &lt;option value="open" [code="1"]/&gt;            (enumerated; code defaults to the option's position)
 *       &lt;attribute name="maxLength" value="254"/&gt;   (named attribute of the property descriptor)
 *     &lt;/property&gt;
 *   &lt;/item-descriptor&gt;
 *   &lt;add-item item-descriptor="order" [id="1"]&gt;&lt;set-property name="state" value="open"/&gt;&lt;/add-item&gt;
 * &lt;/repository&gt;
 * </pre>
 * A sub-type inherits its super-type's properties and id property and shares its ids. Descriptors and seed items may
 * refer to ones of other files in the list; naming a descriptor again adds properties to it. The id property (default
 * "id") always exists, a string unless declared. Values as text: items by id, sets and lists comma separated, dates
 * as yyyy-MM-dd[ HH:mm:ss[.SSS]] or milliseconds. Generated ids are numbers. Writes made inside a JTA transaction of
 * the transactionManager are undone when it rolls back; other writes stick.
 */
public class GSARepository extends RepositoryImpl implements MutableCompositeKeyRepository, ContentRepository {
  private static final Map<String, Class> TYPES = new HashMap<>();
  static {
    Object[] types = {"string", String.class, "int", Integer.class, "long", Long.class, "short", Short.class,
      "double", Double.class, "float", Float.class, "big_decimal", BigDecimal.class, "boolean", Boolean.class,
      "date", Date.class, "timestamp", Timestamp.class, "enumerated", String.class, "item", RepositoryItem.class,
      "set", Set.class, "list", List.class, "map", Map.class};
    for (int i = 0; i < types.length; i += 2)
      TYPES.put((String) types[i], (Class) types[i + 1]);
  }

  private String[] mDefinitionFiles;
  private TransactionManager mTransactionManager;
  /**
   * The id generator is stored but never read in this stub: items created without an id get
   * numbers from nextId, whereas the library's repository draws such ids from its idGenerator.
   */
  private IdGenerator mIdGenerator;
  private String mRepositoryName;
  private final Map<String, GSAItemDescriptor> mDescriptors = new LinkedHashMap<>();
  /** Items by id, per top-level item descriptor; guarded by this. */
  private final Map<GSAItemDescriptor, Map<String, GSAItem>> mItems = new HashMap<>();
  private final Map<GSAItemDescriptor, Long> mNextIds = new HashMap<>();
  private final Map<Transaction, UndoLog> mUndoLogs = new ConcurrentHashMap<>();
  /** True while the definition files load: seed items are never part of a transaction. */
  private volatile boolean mLoading;

  public String[] getDefinitionFiles() { return mDefinitionFiles; }
  public void setDefinitionFiles(String[] pDefinitionFiles) { mDefinitionFiles = pDefinitionFiles; }
  public String getDefinitionFile() { return mDefinitionFiles == null ? null : String.join(",", mDefinitionFiles); }
  public void setDefinitionFile(String pDefinitionFile) { mDefinitionFiles = pDefinitionFile.split("\\s*,\\s*"); }
  public TransactionManager getTransactionManager() { return mTransactionManager; }
  public void setTransactionManager(TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }
  public IdGenerator getIdGenerator() { return mIdGenerator; }
  public void setIdGenerator(IdGenerator pIdGenerator) { mIdGenerator = pIdGenerator; }
  public String getRepositoryName() { return mRepositoryName != null ? mRepositoryName : getName(); }
  public void setRepositoryName(String pRepositoryName) { mRepositoryName = pRepositoryName; }

  public void doStartService() throws ServiceException {
    if (mDefinitionFiles == null || mDefinitionFiles.length == 0)
      throw new ServiceException("definitionFiles property not specified");
    try {
      mLoading = true;
      loadDefinitions();
    } catch (Exception e) {
      throw new ServiceException("cannot load repository definition " + getDefinitionFile() + ": " + e.getMessage(), e);
    } finally {
      mLoading = false;
    }
    if (isLoggingInfo())
      logInfo("loaded " + mDescriptors.size() + " item descriptors from " + getDefinitionFile());
  }

  /** Nothing to do: items live in memory and nothing is cached. */
  public void invalidateCaches() {}

  public String toString() { return "repository " + (getAbsoluteName() != null ? getAbsoluteName() : getRepositoryName()); }

  //-------------------------------------
  // Repository

  public GSAItemDescriptor getItemDescriptor(String pDescriptorName) { return mDescriptors.get(pDescriptorName); }
  public GSAItemDescriptor getView(String pDescriptorName) { return mDescriptors.get(pDescriptorName); }
  public String[] getItemDescriptorNames() { return mDescriptors.keySet().toArray(new String[0]); }

  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = descriptor(pDescriptorName);
    synchronized (this) {
      return pId == null ? null : find(desc, pId);
    }
  }

  public RepositoryItem[] getItems(String[] pIds, String pDescriptorName) throws RepositoryException {
    RepositoryItem[] items = new RepositoryItem[pIds.length];
    for (int i = 0; i < pIds.length; i++)
      items[i] = getItem(pIds[i], pDescriptorName);
    return items;
  }

  /** The stored item to change; fails if there is no such item. */
  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    RepositoryItem item = getItem(pId, pDescriptorName);
    if (item == null)
      throw new RepositoryException("no " + pDescriptorName + " item with id " + pId + " in " + this);
    return (MutableRepositoryItem) item;
  }

  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    return createItem(null, pDescriptorName);
  }

  /** A new transient item with the default values; its id is pId, or a generated one (pId null). */
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = descriptor(pDescriptorName);
    GSAItem item = new GSAItem(this, desc, pId != null ? pId : nextId(desc.getRoot()));
    try {
      for (RepositoryPropertyDescriptor prop : desc.mProperties.values()) {
        if (prop.getDefaultValue() != null && !prop.getName().equals(desc.mIdPropertyName))
          setValue(item, prop.getName(), prop.getDefaultValue());
        else if (prop.getTypeName().matches("set|list|map"))
          item.mValues.put(prop.getName(), prop.getTypeName().equals("set") ? new LinkedHashSet<>()
                           : prop.getTypeName().equals("list") ? new ArrayList<>() : new LinkedHashMap<>());
      }
    } catch (IllegalArgumentException e) {
      throw new RepositoryException(e.getMessage(), e);
    }
    return item;
  }

  /** Stores a created item; fails if its id or a unique value is taken or a required property is not set. */
  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    UndoLog log = undoLog();
    synchronized (this) {
      if (!item.mTransient)
        throw new RepositoryException("item " + item + " is already in the repository");
      checkRequired(item);
      checkUnique(item);
      insert(item);
      if (log != null)
        log.mUndo.add(() -> {
          items(item.mDescriptor.getRoot()).remove(item.mId, item);
          item.mTransient = true;
        });
    }
    return item;
  }

  /** Checks a stored item after changes; the changes themselves are applied as they are set. */
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    synchronized (this) {
      if (item.mTransient || items(item.mDescriptor.getRoot()).get(item.mId) != item)
        throw new RepositoryException("item " + item + " is not in the repository");
      checkRequired(item);
    }
  }

  /** Removes the item; there must be such an item. */
  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItemDescriptor desc = descriptor(pDescriptorName);
    UndoLog log = undoLog();
    synchronized (this) {
      GSAItem item = pId == null ? null : find(desc, pId);
      if (item == null)
        throw new RepositoryException("no " + pDescriptorName + " item with id " + pId + " in " + this);
      items(desc.getRoot()).remove(pId);
      item.mTransient = true;
      if (log != null)
        log.mUndo.add(() -> {
          items(item.mDescriptor.getRoot()).put(item.mId, item);
          item.mTransient = false;
        });
    }
  }

  /** Runs a query on the items of pView (sub-types included); null when nothing matches. */
  RepositoryItem[] executeQuery(GSAItemDescriptor pView, Query pQuery, int pStart, int pCount, SortDirectives pSort,
                                Object[] pParams) throws RepositoryException {
    // Queries are evaluated in memory by Query.matches over the stored items of the root, where
    // the library's repository turns them into SQL against its tables.
    List<GSAItem> candidates = new ArrayList<>();
    synchronized (this) {
      for (GSAItem item : items(pView.getRoot()).values())
        if (item.mDescriptor.isA(pView))
          candidates.add(item);
    }
    List<Object[]> rows = new ArrayList<>();
    List<SortDirective> sort = pSort == null ? new ArrayList<>() : pSort.getDirectives();
    for (GSAItem item : candidates) {
      if (pQuery == null || pQuery.matches(item, pParams)) {
        Object[] row = new Object[sort.size() + 1];
        row[0] = item;
        for (int i = 0; i < sort.size(); i++)
          row[i + 1] = QueryBuilder.pathValue(item, sort.get(i).getPropertyName().split("\\."));
        rows.add(row);
      }
    }
    rows.sort((a, b) -> {
      for (int i = 0; i < sort.size(); i++) {
        int c = QueryBuilder.compareValues(a[i + 1], b[i + 1]);
        if (c != 0)
          return sort.get(i).getDirection() == SortDirective.DIR_DESCENDING ? -c : c;
      }
      return 0;
    });
    int from = Math.min(Math.max(pStart, 0), rows.size());
    int to = pCount < 0 ? rows.size() : Math.min(rows.size(), from + pCount);
    if (from >= to)
      return null;
    RepositoryItem[] result = new RepositoryItem[to - from];
    for (int i = from; i < to; i++)
      result[i - from] = (RepositoryItem) rows.get(i)[0];
    return result;
  }

  //-------------------------------------
  // item values

  Object getValue(GSAItem pItem, String pName) {
    RepositoryPropertyDescriptor prop = property(pItem, pName);
    if (pName.equals(pItem.mDescriptor.mIdPropertyName))
      return convert(prop, pItem.mId);
    // a collection read in a transaction may be changed in place: keep its value for a rollback
    boolean mutable = Collection.class.isAssignableFrom(prop.getPropertyType()) || prop.getPropertyType() == Map.class;
    UndoLog log = mutable && !pItem.mTransient ? undoLog() : null;
    synchronized (this) {
      if (log != null)
        log.keep(pItem, pName);
      return pItem.mValues.get(pName);
    }
  }

  void setValue(GSAItem pItem, String pName, Object pValue) {
    RepositoryPropertyDescriptor prop = property(pItem, pName);
    Object value = convert(prop, pValue);
    if (pName.equals(pItem.mDescriptor.mIdPropertyName)) {
      if (value == null)
        throw new IllegalArgumentException("the id of " + pItem + " cannot be null");
      synchronized (this) {
        if (!pItem.mTransient && !value.toString().equals(pItem.mId))
          throw new IllegalArgumentException("the id of stored item " + pItem + " cannot be changed");
        pItem.mId = value.toString();
      }
      return;
    }
    UndoLog log = pItem.mTransient ? null : undoLog();
    synchronized (this) {
      if (log != null)
        log.keep(pItem, pName);
      pItem.mValues.put(pName, value);
    }
  }

  private RepositoryPropertyDescriptor property(GSAItem pItem, String pName) {
    RepositoryPropertyDescriptor prop = pItem.mDescriptor.getPropertyDescriptor(pName);
    if (prop == null)
      throw new IllegalArgumentException("item descriptor " + pItem.mDescriptor.getItemDescriptorName()
                                         + " has no property " + pName);
    return prop;
  }

  /** pValue as the type of the property; IllegalArgumentException if it cannot be. */
  Object convert(RepositoryPropertyDescriptor pProp, Object pValue) {
    if (pValue == null)
      return null;
    try {
      switch (pProp.getTypeName()) {
        case "string": return pValue instanceof RepositoryItem ? ((RepositoryItem) pValue).getRepositoryId() : pValue.toString();
        case "int": return number(pValue).intValue();
        case "long": return number(pValue).longValue();
        case "short": return number(pValue).shortValue();
        case "double": return number(pValue).doubleValue();
        case "float": return number(pValue).floatValue();
        case "big_decimal": return pValue instanceof BigDecimal ? pValue : new BigDecimal(pValue.toString().trim());
        case "boolean":
          if (pValue instanceof Boolean)
            return pValue;
          if (pValue instanceof Number)
            return ((Number) pValue).intValue() != 0;
          if (!pValue.toString().trim().matches("(?i)true|false"))
            throw new IllegalArgumentException("not a boolean");
          return Boolean.valueOf(pValue.toString().trim());
        case "date": return pValue instanceof Date ? pValue : new Date(millis(pValue));
        case "timestamp": return pValue instanceof Timestamp ? pValue : new Timestamp(millis(pValue));
        case "enumerated":
          EnumPropertyDescriptor e = (EnumPropertyDescriptor) pProp;
          String option = pValue instanceof Number ? e.convertCodeToValue(((Number) pValue).intValue()) : pValue.toString();
          if (option == null || e.convertValueToCode(option) == null)
            throw new IllegalArgumentException("not one of " + Arrays.asList(e.getValues()));
          return option;
        case "item": return item((GSAItemDescriptor) pProp.getPropertyItemDescriptor(), pValue);
        case "map":
          if (!(pValue instanceof Map))
            throw new IllegalArgumentException("not a Map");
          return pValue;
        default:
          boolean set = pProp.getTypeName().equals("set");
          Collection<?> elements = pValue instanceof String ? Arrays.asList(((String) pValue).trim().split("\\s*,\\s*"))
            : pValue instanceof Object[] ? Arrays.asList((Object[]) pValue) : (Collection<?>) pValue;
          GSAItemDescriptor component = (GSAItemDescriptor) pProp.getComponentItemDescriptor();
          Collection<Object> result = set ? new LinkedHashSet<>() : new ArrayList<>();
          boolean same = pValue instanceof Collection && (set ? pValue instanceof Set : pValue instanceof List);
          for (Object element : elements) {
            if (element instanceof String && ((String) element).isEmpty() && pValue instanceof String)
              continue;
            Object converted = component == null ? element : item(component, element);
            same &= converted == element;
            result.add(converted);
          }
          return same ? pValue : result; // a collection already right is kept, so later changes to it count
      }
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("property " + pProp.getName() + " (" + pProp.getTypeName() + "): cannot take '"
                                         + pValue + "': " + e.getMessage(), e);
    }
  }

  private static BigDecimal number(Object pValue) {
    return pValue instanceof BigDecimal ? (BigDecimal) pValue
      : pValue instanceof Number ? new BigDecimal(pValue.toString()) : new BigDecimal(pValue.toString().trim());
  }

  private static long millis(Object pValue) {
    if (pValue instanceof Date)
      return ((Date) pValue).getTime();
    if (pValue instanceof Number)
      return ((Number) pValue).longValue();
    if (pValue instanceof org.joda.time.ReadableInstant)
      return ((org.joda.time.ReadableInstant) pValue).getMillis();
    if (pValue instanceof Calendar)
      return ((Calendar) pValue).getTimeInMillis();
    String text = pValue.toString().trim();
    if (text.matches("-?\\d{5,}"))
      return Long.parseLong(text);
    for (String format : new String[] {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
      try {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setLenient(false);
        return parser.parse(text).getTime();
      } catch (ParseException e) {
        // try the next format
      }
    }
    throw new IllegalArgumentException("not a date");
  }

  /** An item of pDesc (or a sub-type) in this repository, given as the item or its id. */
  private GSAItem item(GSAItemDescriptor pDesc, Object pValue) {
    if (pValue instanceof GSAItem && ((GSAItem) pValue).mRepository == this && ((GSAItem) pValue).mDescriptor.isA(pDesc))
      return (GSAItem) pValue;
    if (pValue instanceof RepositoryItem)
      throw new IllegalArgumentException("not a " + pDesc.getItemDescriptorName() + " item of " + this);
    GSAItem item;
    synchronized (this) {
      item = find(pDesc, pValue.toString().trim());
    }
    if (item == null)
      throw new IllegalArgumentException("no " + pDesc.getItemDescriptorName() + " item with id " + pValue);
    return item;
  }

  //-------------------------------------
  // store

  private GSAItemDescriptor descriptor(String pName) throws RepositoryException {
    GSAItemDescriptor desc = mDescriptors.get(pName);
    if (desc == null)
      throw new RepositoryException("no item descriptor " + pName + " in " + this);
    return desc;
  }

  private GSAItem own(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof GSAItem) || ((GSAItem) pItem).mRepository != this)
      throw new RepositoryException("item " + pItem + " was not created by " + this);
    return (GSAItem) pItem;
  }

  private Map<String, GSAItem> items(GSAItemDescriptor pRoot) {
    return mItems.computeIfAbsent(pRoot, k -> new LinkedHashMap<>());
  }

  private GSAItem find(GSAItemDescriptor pDesc, String pId) {
    GSAItem item = items(pDesc.getRoot()).get(pId);
    return item != null && item.mDescriptor.isA(pDesc) ? item : null;
  }

  private void insert(GSAItem pItem) throws RepositoryException {
    Map<String, GSAItem> items = items(pItem.mDescriptor.getRoot());
    if (items.containsKey(pItem.mId))
      throw new RepositoryException("an item " + pItem.mDescriptor.getRoot().getItemDescriptorName() + " with id "
                                    + pItem.mId + " already exists in " + this);
    items.put(pItem.mId, pItem);
    pItem.mTransient = false;
  }

  private void checkRequired(GSAItem pItem) throws RepositoryException {
    for (RepositoryPropertyDescriptor prop : pItem.mDescriptor.mProperties.values())
      if (prop.isRequired() && !prop.getName().equals(pItem.mDescriptor.mIdPropertyName)
          && pItem.mValues.get(prop.getName()) == null)
        throw new RepositoryException("required property " + prop.getName() + " of " + pItem + " is not set");
  }

  private void checkUnique(GSAItem pItem) throws RepositoryException {
    for (RepositoryPropertyDescriptor prop : pItem.mDescriptor.mProperties.values()) {
      Object value = pItem.mValues.get(prop.getName());
      if (value != null && "true".equals(prop.getValue("unique")))
        for (GSAItem other : items(pItem.mDescriptor.getRoot()).values())
          if (value.equals(other.mValues.get(prop.getName())))
            throw new RepositoryException(prop.getName() + " " + value + " of " + pItem + " is taken by " + other);
    }
  }

  private synchronized String nextId(GSAItemDescriptor pRoot) {
    long id = mNextIds.getOrDefault(pRoot, 1L);
    while (items(pRoot).containsKey(String.valueOf(id)))
      id++;
    mNextIds.put(pRoot, id + 1);
    return String.valueOf(id);
  }

  //-------------------------------------
  // transactions

  /** The undo log of the current transaction (registered with it on first use), null outside a transaction. */
  private UndoLog undoLog() {
    if (mTransactionManager == null || mLoading)
      return null;
    try {
      Transaction tx = mTransactionManager.getTransaction();
      if (tx == null || (tx.getStatus() != Status.STATUS_ACTIVE && tx.getStatus() != Status.STATUS_MARKED_ROLLBACK))
        return null;
      UndoLog log = mUndoLogs.get(tx);
      if (log == null) {
        log = new UndoLog(tx);
        if (mTransactionManager instanceof TransactionSynchronizationRegistry) // also when marked for rollback
          ((TransactionSynchronizationRegistry) mTransactionManager).registerInterposedSynchronization(log);
        else
          tx.registerSynchronization(log);
        mUndoLogs.put(tx, log);
      }
      return log;
    } catch (Exception e) {
      if (isLoggingWarning())
        logWarning("a write is not tied to the current transaction and stays on rollback: " + e);
      return null;
    }
  }

  /** What a transaction wrote, undone in reverse order if it rolls back. Changed only under the repository's lock. */
  private class UndoLog implements Synchronization {
    final Transaction mTransaction;
    final List<Runnable> mUndo = new ArrayList<>();
    final Map<GSAItem, Set<String>> mKept = new IdentityHashMap<>();

    UndoLog(Transaction pTransaction) { mTransaction = pTransaction; }

    /** Keeps the value a property had before this transaction first changed it. */
    void keep(GSAItem pItem, String pName) {
      if (!mKept.computeIfAbsent(pItem, k -> new HashSet<>()).add(pName))
        return;
      boolean had = pItem.mValues.containsKey(pName);
      Object old = pItem.mValues.get(pName);
      Object copy = old instanceof Set ? new LinkedHashSet<>((Set) old) : old instanceof List ? new ArrayList<>((List) old)
        : old instanceof Map ? new LinkedHashMap<>((Map) old) : old;
      mUndo.add(() -> {
        if (had)
          pItem.mValues.put(pName, copy);
        else
          pItem.mValues.remove(pName);
      });
    }

    public void beforeCompletion() {}

    public void afterCompletion(int pStatus) {
      mUndoLogs.remove(mTransaction);
      if (pStatus == Status.STATUS_ROLLEDBACK) {
        synchronized (GSARepository.this) {
          for (int i = mUndo.size() - 1; i >= 0; i--)
            mUndo.get(i).run();
        }
        if (isLoggingDebug())
          logDebug("rolled back " + mUndo.size() + " writes");
      }
    }
  }

  //-------------------------------------
  // definition files

  private void loadDefinitions() throws Exception {
    // The definition files use this stub's own small XML format described above; the library's
    // repository reads its template format with table and column mappings instead.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    List<Element> seeds = new ArrayList<>();
    for (String path : mDefinitionFiles) {
      Nucleus nucleus = getNucleus() != null ? getNucleus() : Nucleus.getGlobalNucleus();
      File file = nucleus == null ? null : nucleus.resolveConfigFile(path);
      if (file == null)
        file = new File(path);
      if (!file.isFile())
        throw new RepositoryException("definition file not found: " + path);
      Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
      for (Element element : children(root, "item-descriptor"))
        define(element);
      seeds.addAll(children(root, "add-item"));
    }
    for (GSAItemDescriptor desc : mDescriptors.values())
      inherit(desc, new HashSet<>());
    for (GSAItemDescriptor desc : mDescriptors.values())
      resolve(desc);
    // seed items: all stored first, so that they may refer to each other
    List<GSAItem> items = new ArrayList<>();
    synchronized (this) {
      for (Element seed : seeds) {
        String id = seed.getAttribute("id");
        GSAItem item = (GSAItem) createItem(id.isEmpty() ? null : id, seed.getAttribute("item-descriptor"));
        insert(item);
        items.add(item);
      }
    }
    for (int i = 0; i < items.size(); i++) {
      for (Element set : children(seeds.get(i), "set-property")) {
        String value = set.hasAttribute("value") ? set.getAttribute("value") : set.getTextContent();
        RepositoryPropertyDescriptor prop = property(items.get(i), set.getAttribute("name"));
        items.get(i).setPropertyValue(prop.getName(), value.isEmpty() && !prop.getTypeName().equals("string") ? null : value);
      }
    }
    for (GSAItem item : items)
      checkRequired(item);
  }

  private void define(Element pElement) throws RepositoryException {
    String name = pElement.getAttribute("name");
    if (name.isEmpty())
      throw new RepositoryException("item-descriptor without a name");
    GSAItemDescriptor desc = mDescriptors.computeIfAbsent(name, n -> new GSAItemDescriptor(this, n));
    if (pElement.hasAttribute("super-type"))
      desc.mSuperTypeName = pElement.getAttribute("super-type");
    if (pElement.hasAttribute("id-property"))
      desc.mIdPropertyName = pElement.getAttribute("id-property");
    if (pElement.hasAttribute("display-property"))
      desc.mDisplayPropertyName = pElement.getAttribute("display-property");
    for (Element element : children(pElement, "property")) {
      String propName = element.getAttribute("name");
      String type = element.hasAttribute("type") ? element.getAttribute("type") : "string";
      if (!TYPES.containsKey(type))
        throw new RepositoryException("property " + name + "." + propName + ": unknown type " + type);
      RepositoryPropertyDescriptor prop = type.equals("enumerated") ? new EnumPropertyDescriptor(propName)
        : new RepositoryPropertyDescriptor(propName);
      prop.setTypeName(type);
      prop.setPropertyType(TYPES.get(type));
      prop.setRequired(Boolean.parseBoolean(element.getAttribute("required")));
      if (element.hasAttribute("default"))
        prop.setDefaultValue(element.getAttribute("default"));
      for (String attr : new String[] {"item-type", "component-item-type", "unique"})
        if (element.hasAttribute(attr))
          prop.setValue(attr, element.getAttribute(attr));
      for (Element attribute : children(element, "attribute"))
        prop.setValue(attribute.getAttribute("name"), attribute.getAttribute("value"));
      List<Element> options = children(element, "option");
      for (int i = 0; i < options.size(); i++) {
        String code = options.get(i).getAttribute("code");
        ((EnumPropertyDescriptor) prop).addOption(options.get(i).getAttribute("value"),
                                                  code.isEmpty() ? i : Integer.valueOf(code.trim()));
      }
      desc.mOwnProperties.put(propName, prop);
    }
  }

  /** Fills in the super-type, the inherited properties and the id property of pDesc. */
  private void inherit(GSAItemDescriptor pDesc, Set<GSAItemDescriptor> pSeen) throws RepositoryException {
    if (!pDesc.mProperties.isEmpty())
      return;
    if (!pSeen.add(pDesc))
      throw new RepositoryException("super-type cycle at item descriptor " + pDesc.getItemDescriptorName());
    if (pDesc.mSuperTypeName != null) {
      pDesc.mParent = descriptor(pDesc.mSuperTypeName);
      inherit(pDesc.mParent, pSeen);
      pDesc.mProperties.putAll(pDesc.mParent.mProperties);
      if (pDesc.mIdPropertyName == null)
        pDesc.mIdPropertyName = pDesc.mParent.mIdPropertyName;
      if (pDesc.mDisplayPropertyName == null)
        pDesc.mDisplayPropertyName = pDesc.mParent.mDisplayPropertyName;
    }
    if (pDesc.mIdPropertyName == null)
      pDesc.mIdPropertyName = "id";
    pDesc.mProperties.putAll(pDesc.mOwnProperties);
    if (!pDesc.mProperties.containsKey(pDesc.mIdPropertyName)) {
      RepositoryPropertyDescriptor id = new RepositoryPropertyDescriptor(pDesc.mIdPropertyName);
      id.setTypeName("string");
      id.setPropertyType(String.class);
      pDesc.mProperties.put(id.getName(), id);
    }
  }

  /** Resolves the item types of the properties defined by pDesc and converts their defaults. */
  private void resolve(GSAItemDescriptor pDesc) throws RepositoryException {
    for (RepositoryPropertyDescriptor prop : pDesc.mOwnProperties.values()) {
      String type = prop.getTypeName();
      Object itemType = prop.getValue("item-type"), componentType = prop.getValue("component-item-type");
      if (type.equals("item") != (itemType != null) || (componentType != null && !type.matches("set|list")))
        throw new RepositoryException("property " + pDesc.getItemDescriptorName() + "." + prop.getName()
                                      + ": item-type goes with type item, component-item-type with set or list");
      if (itemType != null)
        prop.setPropertyItemDescriptor(descriptor(itemType.toString()));
      if (componentType != null)
        prop.setComponentItemDescriptor(descriptor(componentType.toString()));
      if (prop.getDefaultValue() != null && !type.matches("item|set|list|map")) { // those are converted per item
        try {
          prop.setDefaultValue(convert(prop, prop.getDefaultValue()));
        } catch (IllegalArgumentException e) {
          throw new RepositoryException(pDesc.getItemDescriptorName() + " default: " + e.getMessage());
        }
      }
    }
  }

  private static List<Element> children(Element pParent, String pTag) {
    List<Element> children = new ArrayList<>();
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && node.getNodeName().equals(pTag))
        children.add((Element) node);
    return children;
  }
}
