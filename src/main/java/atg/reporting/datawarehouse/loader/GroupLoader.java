package atg.reporting.datawarehouse.loader;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.lockmanager.ClientLockManager;
import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/*
 * This class loads groups, identified by some set of members into
 * data warehouse. It is responsible for creating and maintaining
 * group repository items. Each GroupLoader instance
 * is responsible for loading exactly one group repository item
 * type. GroupLoader loads group as follows:<br>
 * 1) Retrieve member repository items by members using
 * the member RQL statement <br>
 * 2) Try to find the group by found members. <br>
 * 3) Create the group if the group has not been found. <br>
 * GroupLoader uses operation synchronization which is based on 
 * operations locking. Operation synchronization mechanism implemented
 * in GroupLoader is as follows: <br>
 * 1) GroupLoader begins a transaction and acquires the lock keyed by the
 * ids of the group members. <br>
 * 2) If the lock has been acquired successfully GroupLoader
 * tries to find or create a group. <br>
 * 3) After all the operations completed successfully
 * GroupLoader commits transaction started before lock acquisition. <br> 
 * 4) Finally the lock will be released in all the cases before
 * operation complete. 
 */
public abstract class GroupLoader extends GenericService
  {
  
  /**
   *
   * Class version string.
   **/
  public static String CLASS_VERSION =
      "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/GroupLoader.java#2 $$Change: 651448 $";

  /**
   * RQL statement used to find members, built from {@link #getParameters()}
   * when the service starts.
   */
  private RqlStatement mMemberRqlStatement;
    
  /**
   * Cache for unspecified group. The unspecified group is
   * loaded when the service starts.
   */
  private RepositoryItem mUnspecifiedGroup = null;

  /**
   * Get Unspecified Group Id.
   * Gets using getUnspecifiedGroup().getRepositoryId()
   * @return the repository id of the unspecified group
   */
  public Object getUnspecifiedGroupId() {
    return mUnspecifiedGroup.getRepositoryId();
  }
  
  /**
   * Get Unspecified Group item. 
   * @return Unspecified Group or null
   * @see #getUnspecifiedGroupId()
   */
  public RepositoryItem getUnspecifiedGroup() {
    return mUnspecifiedGroup;
  }
  
  /**
  * The repository from which the group loader gets group and member
  * repository items.
  *
  * @beaninfo 
  *   description: The repository which the group loader gets items from.
  *   expert:      true
  */
  private Repository mRepository;
  /**
  * This method returns the repository from which the group loader 
  * gets group and member repository items.
  *
  * @return The repository from which the group loader gets 
  * repository items.
  **/
  public Repository getRepository ()
  {
    return mRepository;
  }
  /**
  * This method sets the repository from which the <b>loader</b> 
  * gets group and member repository items.
  *
  * @param pRepository The repository from which the group loader gets 
  * repository items.
  **/
  public void setRepository (Repository pRepository)
  {
    mRepository = pRepository;
  }
  
  /**
  * The item descriptor name of repository items that Group
  * loader is responsible for.
  *
  * @beaninfo 
  *   description: The item descriptor name of repository items that Group
  *   loader is responsible for.
  *   expert:      true
  */
  private String mGroupItemDescriptorName;
  /**
  * This method returns item descriptor name of repository items that Group
  * loader is responsible for.
  *
  * @return The item descriptor name of repository items that Group
  *   loader is responsible for.
  **/
  public String getGroupItemDescriptorName ()
  {
    return mGroupItemDescriptorName;
  }
  /**
  * This method sets a item descriptor name of repository items that Group
  * loader is responsible for.
  *
  * @param pGroupItemDescriptorName The item descriptor name of repository 
  * items that Group loader is responsible for.
  **/
  public void setGroupItemDescriptorName (String pGroupItemDescriptorName)
  {
    mGroupItemDescriptorName = pGroupItemDescriptorName;
  }
  
  /**
  * The name of group repository item property used to store group look up
  * information.
  *
  * @beaninfo 
  *   description: The name of group repository item property used to store
  *   group look up information.
  *   expert:      true
  */
  private String mGroupLookupPropertyName;
  /**
  * This method returns the name of group repository item property used to 
  * store group look up information.
  *
  * @return The name of group repository item property used to store group 
  *   look up information.
  **/
  public String getGroupLookupPropertyName ()
  {
    return mGroupLookupPropertyName;
  }
  /**
  * This method sets the name of group repository item property used to 
  * store group look up information.
  *
  * @param pGroupLookupPropertyName The name of group repository item 
  *   property used to store group look up information.
  **/
  public void setGroupLookupPropertyName (String pGroupLookupPropertyName)
  {
    mGroupLookupPropertyName = pGroupLookupPropertyName;
  }
  
  /**
  * The name of group repository item property used to store length
  * information.
  *
  * @beaninfo 
  *   description: The name of group repository item property used to store
  *   length information.
  *   expert:      true
  */
  private String mGroupLengthPropertyName;
  /**
  * This method returns the name of group repository item property used to 
  * store length information.
  *
  * @return The name of group repository item property used to store length 
  *   information.
  **/
  public String getGroupLengthPropertyName ()
  {
    return mGroupLengthPropertyName;
  }
  /**
  * This method sets the name of group repository item property used to 
  * store length information.
  *
  * @param pGroupLengthPropertyName The name of group repository item 
  *   property used to store length information.
  **/
  public void setGroupLengthPropertyName (String pGroupLengthPropertyName)
  {
    mGroupLengthPropertyName = pGroupLengthPropertyName;
  }

  /**
  * The name of the group which is used as unspecified group.
  *
  * @beaninfo 
  *   description: The name of the group which is used as unspecified group.
  *   expert:      true
  */
  private String mUnspecifiedGroupName;
  /**
  * This method returns the name of the group which is used as unspecified 
  * group.
  *
  * @return The name of the group which is used as unspecified group.
  **/
  public String getUnspecifiedGroupName ()
  {
    return mUnspecifiedGroupName;
  }
  /**
  * This method sets the name of the group which is used as unspecified 
  * group.
  *
  * @param pUnspecifiedGroupName The name of the group which is used as 
  *   unspecified group.
  **/
  public void setUnspecifiedGroupName (String pUnspecifiedGroupName)
  {
    mUnspecifiedGroupName = pUnspecifiedGroupName;
  }

  /**
  * The property of the group repository item used to store members
  * properties collection.
  *
  * @beaninfo 
  *   description: The property of the group repository item used to store
  *   members properties collection.
  *   expert:      true
  */
  private String mMembersPropertyName;
  /**
  * This method returns the property of the group repository item used
  * to store members properties collection.
  *
  * @return The property of the group repository item used to store 
  *   members properties collection.
  **/
  public String getMembersPropertyName ()
  {
    return mMembersPropertyName;
  }
  /**
  * This method sets the property of the group repository item used to store
  * members properties collection.
  *
  * @param pMembersPropertyName The property of the group repository item used
  *   to store members properties collection.
  **/
  public void setMembersPropertyName (String pMembersPropertyName)
  {
    mMembersPropertyName = pMembersPropertyName;
  }
 
   /**
  * The name of item descriptor which provides access to group
  * members.
  *
  * @beaninfo 
  *   description: The name of item descriptor which provides access to
  *   members.
  *   expert:      true
  */
  private String mMemberItemDescriptorName;
  /**
  * This method returns the name of item descriptor which provides
  * access to members.
  *
  * @return The name of item descriptor which provides access to members.
  **/
  public String getMemberItemDescriptorName ()
  {
    return mMemberItemDescriptorName;
  }
  /**
  * This method sets the name of item descriptor which provides access
  * to group members.
  *
  * @param pMemberItemDescriptorName The name of item descriptor which
  *   provides access to members.
  **/
  public void setMemberItemDescriptorName (String pMemberItemDescriptorName)
  {
    mMemberItemDescriptorName = pMemberItemDescriptorName;
  }
  
  /**
  * The name of member repository items property which is user to find the member.
  *
  * @beaninfo 
  *   description: The name of member repository items property which is user to 
  *   find the member.
  *   expert:      true
  */
  private String mMemberLookupPropertyName;
  /**
  * This method returns the name of member repository items property which
  * is user to find the member.
  *
  * @return The name of member repository items property which is user to find 
  * the member.
  **/
  public String getMemberLookupPropertyName ()
  {
    return mMemberLookupPropertyName;
  }

  /**
  * Returns the member properties used to find members. Defaults to the
  * member lookup property alone.
  *
  * @return The member property names used to find members.
  **/
  public String[] getParameters ()
  {
    // The default is built once, on the first call, from the lookup property as set at that time.
    // A later setMemberLookupPropertyName does not change it, but setParameters does.
    if(mParameters==null) {
      mParameters = new String[] {mMemberLookupPropertyName};
    }
    return mParameters;
  }

  public void setParameters (String[] pParameters)
  {
    mParameters = pParameters;
  }
  
  private String[] mParameters;
  /**
  * This method sets the member repository item property name which is used to find the
  * member.
  *
  * @param pMemberLookupPropertyName The name of member repository items property which 
  * is user to find the member.
  **/
  public void setMemberLookupPropertyName (String pMemberLookupPropertyName)
  {
    mMemberLookupPropertyName = pMemberLookupPropertyName;
  }

  /**
  * This property sets the name-defining member properties. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name anf should be set in ascending order.
  *
  * @beaninfo 
  *   description: This property sets the name-defining member properties. 
  *   All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  *   delimiter will create group name anf should be set in ascending order.
  *   expert:      true
  */
  private String[] mMemberNamePropertyName;
  /**
  * This property returns the name-defining member properties. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name anf should be set in ascending order.
  *
  * @return The name-defining member properties. All the properties listed 
  * separated by {@link getMemberNamePartsDelimiter} delimiter will create group name and 
  * should be set in ascending order.
  **/
  public String[] getMemberNamePropertyName ()
  {
    return mMemberNamePropertyName;
  }
  /**
  * This method sets the name-defining member properties. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name anf should be set in ascending order.
  *
  * @param pMemberNamePropertyName The name-defining member properties. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name anf should be set in ascending order.
  **/
  public void setMemberNamePropertyName (String[] pMemberNamePropertyName)
  {
    mMemberNamePropertyName = pMemberNamePropertyName;
  }
  
  /**
  * This property sets the delimiter provided separately for each member
  * to create unique name. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name and should be set in ascending order.
  *
  * @beaninfo 
  *   description: This property sets the delimiter provided separately for 
  *   each member to create unique name. 
  *   All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  *   delimiter will create group name and should be set in ascending order.
  *   expert:      true
  */
  private String mMemberNamePartsDelimiter = ":";
  /**
  * This property returns the delimiter provided separately for each member
  * to create unique name. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name anf should be set in ascending order.
  *
  * @return The delimiter provided separately for each member
  * to create unique name. 
  **/
  public String getMemberNamePartsDelimiter ()
  {
    return mMemberNamePartsDelimiter;
  }
  /**
  * This method sets the delimiter provided separately for each member
  * to create unique name. 
  * All the properties listed separated by {@link getMemberNamePartsDelimiter} 
  * delimiter will create group name anf should be set in ascending order.
  *
  * @param pMemberNamePartsDelimiter The delimiter provided separately  
  * for each member to create unique name.
  **/
  public void setMemberNamePartsDelimiter (String pMemberNamePartsDelimiter)
  {
    mMemberNamePartsDelimiter = pMemberNamePartsDelimiter;
  }
  
   /**
  * This property sets the delimiter provided to {@link formGroupName} for each
  * member name part to create unique name. 
  * All the properties listed separated by {@link getGroupNamePartsDelimiter} 
  * delimiter will create group name and should be set in ascending order.
  *
  * @beaninfo 
  *   description: This property sets the delimiter provided to {@link formGroupName} 
  *   for each  member name part to create unique name. 
  *   All the properties listed separated by {@link getGroupNamePartsDelimiter} 
  *   delimiter will create group name and should be set in ascending order.
  *   expert:      true
  */
  private String mGroupNamePartsDelimiter = "-";
  /**
  * This property returns the delimiter provided to {@link formGroupName} for each
  * member name part to create unique name. 
  * All the properties listed separated by {@link getGroupNamePartsDelimiter} 
  * delimiter will create group name and should be set in ascending order.
  *
  * @return The delimiter provided to {@link formGroupName} for each member name part 
  * to create unique name. All the properties listed separated by 
  * {@link getGroupNamePartsDelimiter} delimiter will create group name and 
  * should be set in ascending order.
  **/
  public String getGroupNamePartsDelimiter ()
  {
    return mGroupNamePartsDelimiter;
  }
  /**
  * This method sets the delimiter provided to {@link formGroupName} for each
  * member name part to create unique name. 
  * All the properties listed separated by {@link getGroupNamePartsDelimiter} 
  * delimiter will create group name and should be set in ascending order.
  *
  * @param pGroupNamePartsDelimiter The delimiter provided to {@link formGroupName}   
  * for each member name part to create unique name.
  **/
  public void setGroupNamePartsDelimiter (String pGroupNamePartsDelimiter)
  {
    mGroupNamePartsDelimiter = pGroupNamePartsDelimiter;
  }
  
  /**
  * This property determines the maximum length of the group name created by
  * {@link formGroupName} method.
  * 
  * @beaninfo 
  *   description: This property determines the maximum length of the group
  *   name created by {@link formGroupName} method.
  *   expert:      true
  */
  private int mGroupNameMaxLength = 63;
  /**
  * This property returns the maximum length of the group name created by 
  * {@link formGroupName} method. 
  *
  * @return The maximum length of the group name created by 
  * {@link formGroupName} method.
  **/
  public int getGroupNameMaxLength ()
  {
    return mGroupNameMaxLength;
  }
  /**
  * This method sets the maximum length of the group name created by 
  * {@link formGroupName} method. 
  *
  * @param pGroupNameMaxLength The maximum length of the group name created   
  * by {@link formGroupName}. 
  **/
  public void setGroupNameMaxLength (int pGroupNameMaxLength)
  {
    mGroupNameMaxLength = pGroupNameMaxLength;
  }
  
 /**
  * This property determines the name of the group hash value property. 
  * The value is calculated by {@link calculateGroupHashCode} during group
  * creation.
  * 
  * @beaninfo 
  *   description: This property determines the name of the group hash value property. 
  *   The value is calculated by {@link calculateGroupHashCode} during group
  *   creation. If the property has not been set than 
  *   no hash is caclualted and set for the group being created.
  *   expert:      true
  */
  private String mGroupHashValuePropertyName;
  /**
  * This method returns the name of thr group hash vamue property. 
  * The value is automatically calculated during group creation.
  * 
  * @return The name of the property to store group hash value.
  */
  public String getGroupHashValuePropertyName ()
  {
    return mGroupHashValuePropertyName;
  }
  /**
  * This method sets the name of the property to store the group hash value.
  * The value is automatically calculated during group creation.
  * 
  * @param pGroupHashValuePropertyName The name of the property to store group hash value.
  **/
  public void setGroupHashValuePropertyName (String pGroupHashValuePropertyName)
  {
    mGroupHashValuePropertyName = pGroupHashValuePropertyName;
  }
  
  /**
  * The transaction manager used to demarcate group creation transactions.
  *
  * @beaninfo 
  *   description: The transaction manager used to demarcate group creation
  *   transactions.
  *   expert:      true
  */
  private TransactionManager mTransactionManager;
  /**
  * Gets the transaction manager used to demarcate group creation transactions.
  *
  * @return The transaction manager.
  **/
  public TransactionManager getTransactionManager ()
  {
    return mTransactionManager;
  }
  /**
  * Sets the transaction manager used to demarcate group creation transactions.
  *
  * @param pTransactionManager  The transaction manager.
  **/
  public void setTransactionManager (TransactionManager pTransactionManager) 
  {
    mTransactionManager = pTransactionManager;
  }

  /**
  * The client lock manager instance.
  *
  * @beaninfo 
  *   description: The client lock manager instance.
  *   expert:      true
  */
  private ClientLockManager mClientLockManager;
  /**
  * Get the client lock manager instance used by this service.
  *
  * @return The client lock manager instance used by this service.
  **/
  public ClientLockManager getClientLockManager ()
  {
    return mClientLockManager;
  }
  /**
  * Set the client lock manager instance for this service.
  *
  * @param pClientLockManager 
  *   The client lock manager instance.
  **/
  public void setClientLockManager (ClientLockManager pClientLockManager)
  {
    mClientLockManager = pClientLockManager;
  }
  
  /**
  * This property sets the delimiter used to glue parts of the lock key together. 
  * The key is made of the repository name, the group item descriptor name and
  * the sorted ids of the group members, delimited by
  * {@link getLockKeyPartsDelimiter}.
  *    
  * @beaninfo 
  *   description: This property sets the delimiter used to glue parts 
  *   of the lock key together. The key is made of the repository name,
  *   the group item descriptor name and the sorted ids of the group
  *   members, delimited by {@link getLockKeyPartsDelimiter}.
    *   expert:      true
  */
  private String mLockKeyPartsDelimiter = ":";
  /**
  * This method returns the delimiter used to glue parts of the lock key
  * together. 
  * @see #setLockKeyPartsDelimiter
  *
  * @return The delimiter used to glue parts of the lock key together.
  */
  public String getLockKeyPartsDelimiter ()
  {
    return mLockKeyPartsDelimiter;
  }
  /**
  * This method sets the delimiter used to glue parts of the lock key
  * together.
  * @see #getLockKeyPartsDelimiter
  *
  * @param pLockKeyPartsDelimiter The delimiter used to glue parts of 
  * the lock key together.
  */
  public void setLockKeyPartsDelimiter (String pLockKeyPartsDelimiter)
  {
    mLockKeyPartsDelimiter = pLockKeyPartsDelimiter;
  }

  /**
  * Finds the members and then the group made of them.
  *
  * @param pMembers The collection of objects used to find members
  * @return The corresponding group repository item.
  * @throws throws RepositoryException if an error occurs
  **/
  protected RepositoryItem findGroup (Collection pMembers) throws RepositoryException
  {
    RepositoryItem[] members = findMembers(pMembers);
    return findGroup(members);
  }
  /**
  * Finds the group made of the given members.
  *
  * @param pMembers The array of repository items representing group 
  * members
  * @return The corresponding group repository item.
  * @throws throws RepositoryException if an error occurs
  **/
  protected abstract RepositoryItem findGroup (RepositoryItem[] pMembers) throws RepositoryException;  
  
  /**
  * Converts an object to the collection
  * @param o  The object to be converted to the collection.
  * @return The collection built upon the incoming object.
  */
  protected Collection convertObjectToCollection(Object o)
    {
    // A null object becomes an empty list and a single non-collection object becomes a one-element
    // list. An array is wrapped as a fixed-size list view.
    if (o == null){
      return new ArrayList();
    }
    // Object is of the collection type
    if (o instanceof Collection) {
      // The same collection instance is returned, not a copy.
      return (Collection)o;
    }
    // Object is an array of objects
    if (o instanceof Object[]) {
      return Arrays.asList((Object[])o);
    }
    // Other object type
    List result = new ArrayList();
    result.add(o);
    return result;
    }

  /**
  * Change members collection before performing any searches in DB or creating
  * items in DB. To be redefined in the child classes.
  * @param pMembers members to be filtered
  * @return the collection of filtered members
  */
  protected Collection filterMembers(Collection pMembers){
    return removeDuplicateMembers(pMembers);
  }
  
  /**
  * The methods removes duplicate members from the collection.
  * @see {@link getMemberNamePartsDelimiter} for the rules
  * how the duplicate members are identified.
  * @param pMembers The collection of members to filter
  * @return a collection of members with duplicates removed
  */
  protected Collection removeDuplicateMembers (Collection pMembers)
  {
    List result = new ArrayList();
    Set keys = new HashSet();
    Iterator it = pMembers.iterator();
    while(it.hasNext()) {
      Object member = it.next();
      Enumeration parametersEnum = Collections.enumeration(convertObjectToCollection(member));
      // Each member's parameters are joined with the member delimiter to form its key. With ":",
      // the member ["US","CA"] gives "US:CA" and the single object "US" gives "US". Members whose
      // joined parts are equal are treated as duplicates, so ["a:b"] and ["a","b"] both give
      // "a:b".
      String memberKey = StringUtils.makeList(parametersEnum, getMemberNamePartsDelimiter());
      // The first occurrence is kept and later ones are dropped with a warning. The result keeps
      // the input order.
      if(!keys.contains(memberKey)) {
        result.add(member);
        keys.add(memberKey);
      } else {
        if(isLoggingWarning()) {
          logWarning("Duplicate member with key " + memberKey +
            " has been removed from incoming collection");
        }
      }
    }
    return result;
  }
    
  /**
  * This is a method which should be used to retrieve
  * a table element repository item. The incoming parameters
  * pMembers can be either a Collection or an Object representing
  * the members of group. Thus the Object returned by this method
  * can be either a group repository item, or if the group can not be
  * found or created a unspecified group repository item. 
  * @see #getUnspecifiedGroup
  * 
  * @param pMembers 
  *   The collection or an object representing the members
  *   of the group. 
  * @return 
  *   A found or created group repository item, or the unspecified group repository
  *   if the group could not be located or created.
  * @throws throws RepositoryException 
  *   if an error occurs during group lookup or creation.
  **/
  public RepositoryItem loadGroupItem (Object pMembers) throws RepositoryException
    {
    if (isLoggingDebug()) {
        StringBuffer b = new StringBuffer();
        b.append("members = ");
        if (pMembers == null) {
          b.append("null");
        } else {
          Iterator it = null;
          if (pMembers instanceof Collection) {
            it = ((Collection) pMembers).iterator();
          } 
          else if (pMembers instanceof Object[]) {
            it = Arrays.asList((Object[]) pMembers).iterator();
          }
          
          if (it == null) {
            b.append(pMembers);
          } else {
            b.append("{ ");
            if (it.hasNext()) {
              b.append(it.next());
            }
  
            while (it.hasNext()) {
              b.append(", ").append(it.next());
            }
            b.append("}");
          }
        }
        logDebug(b.toString());
      }
    
    Collection members = convertObjectToCollection(pMembers);
    // A null argument becomes an empty list, so both null and empty input go straight to the
    // unspecified group.
    if(members.size() == 0){
      return loadUnspecifiedGroup();
    }
    // Duplicates are removed before lookup, so repeated inputs do not make the count comparison
    // below fail.
    members = filterMembers(members);
    RepositoryItem[] memberItems = findMembers(members);
    // The group is resolved only when every filtered member maps to its own item. A missing
    // member, or two members resolving to one item, sends the row to the unspecified group.
    if(memberItems == null || memberItems.length!=members.size()) {
       return  loadUnspecifiedGroup();
    }
    RepositoryItem result;
    // Try to find the group
    result = findGroup(memberItems);
    if(isLoggingDebug() && (result != null))
      logDebug("Found group with id " + result.getRepositoryId());
    // Create the group
    if(result == null) {
      result = syncCreateGroup(memberItems);
      if(isLoggingDebug() && (result != null))
        logDebug("Created group with id " + result.getRepositoryId());
    }
    // Unspecified group will be assigned to the row
    if(result == null) {
      result = loadUnspecifiedGroup();
      if(isLoggingDebug() && (result != null))
        logDebug("Using unspecified group, id " + result.getRepositoryId());
    }
    return result;
  }
  /**
   * Load the group.
   * @param pMembers The collection or array or any single object representing 
   * members. 
   * @return An id of the corresponding group repository item
   * @throws RepositoryException An error occured during group lookup or creation 
   */
  public Object loadGroup (Object pMembers) throws RepositoryException
  {
    RepositoryItem item = loadGroupItem(pMembers);
    // The item is null only when the unspecified group could not be found either.
    if (item != null) {
        return item.getRepositoryId();
    } else {
        return null;
    }
  }

  /**
  * The method tries to make the synchronized group find and create  
  * operation, that is tries to find the group by group members in repository 
  * and in case of group has not been found then creates one.
  *
  * @param pMembers the collection of objects required to find member
  * @return found or created group repository item, or null if not all
  *   the members could be found or the group could not be created.
  * @throws RepositoryException if error occurs during group lookup or creation.
  */
  protected RepositoryItem syncCreateGroup (Collection pMembers) 
    throws RepositoryException 
  {
    RepositoryItem[] members = findMembers(pMembers);
    // The counts are compared as in loadGroupItem. The group is only synced when every input
    // resolved to a distinct item.
    if(pMembers != null && members.length == pMembers.size()) {
      return syncCreateGroup(members);
    }
    return null;
  }

  /**
  * The method tries to make the synchronized group find and create  
  * operation, that is tries to find the group by group members in repository 
  * and in case of group has not been found then creates one.
  *
  * @param pMembers the repository items representing group members
  * @return found or created group repository item, or null if the group
  *   could not be located or created.
  * @throws RepositoryException if error occurs during group lookup or creation.
  */
  protected RepositoryItem syncCreateGroup (RepositoryItem[] pMembers) 
    throws RepositoryException 
  {
    RepositoryItem result = null;
    //Boolean to keep track of whether to rollback ongoing-transaction.
    //By default assume that the transaction will be rolled back.
    boolean rollback = true;
    String lockKey = null;
    TransactionDemarcation td = new TransactionDemarcation();
    try {
      if(isLoggingDebug()) {
        logDebug("Before begin transaction demarcation, " +
          "transaction is " + getTransactionManager().getTransaction());
      }
      // Begin the transaction
      td.begin(getTransactionManager(), TransactionDemarcation.REQUIRES_NEW);
      if(isLoggingDebug()) {
        logDebug("After begin transaction demarcation, " +
          "transaction is " + getTransactionManager().getTransaction());
      }
      // Lock the key built from the member ids
      lockKey = formLockKey(
        mRepository.getRepositoryName() + 
        mLockKeyPartsDelimiter + 
        getGroupItemDescriptorName() + 
        mLockKeyPartsDelimiter,
        pMembers);
      // The lock is taken inside the transaction that was just begun, and findGroup is called
      // again after it is held. Another thread may have created the same group between the
      // unlocked findGroup in loadGroupItem and this point, and the second lookup keeps it from
      // being created twice.
      getClientLockManager().acquireWriteLock(lockKey);

      result = findGroup(pMembers);
      if(result == null) {
          result = createGroup(pMembers);
      }
      // This is cleared only after find or create returns. A RepositoryException is not caught
      // here and propagates to the caller, but the finally block still rolls the transaction back
      // and releases the lock.
      rollback = false;
    } 
    catch (TransactionDemarcationException tde) {
      if(isLoggingError()) {
        logError(tde);
      }
    } 
    catch (DeadlockException de) {
      if(isLoggingError()) {
        logError(de);
      }
    } 
    catch (SystemException se) {
      if(isLoggingError()) {
         logError(se);
       }
    } 
    finally {
      try {
        // The transaction ends before the lock is released. A loader waiting on the same key
        // therefore re-runs findGroup only after this commit, and sees the group instead of adding
        // a second one.
        td.end(rollback);
      } catch (TransactionDemarcationException tde) {
        if(isLoggingError()) {
          logError(tde);
          }
      } finally {
        try {
          // lockKey stays null if the failure came before the key was formed, so there is nothing
          // to release. A failure to release is only logged.
          if(lockKey != null) {
            getClientLockManager().releaseWriteLock(lockKey);
          }
        } catch (LockManagerException lme) {
          if(isLoggingError()) {
            logError(lme);
          }
        }
      }
    }; // Transaction demarcation
    return result;
  }

  /**
  * Finds the members and creates the group made of them.
  * 
  * @param pMembers The collection of objects used to find the members
  * of the group. 
  * @return A created group repository item, or null if not all the
  *   members could be found.
  * @throws RepositoryException if an error occurs during group creation. 
  **/
  protected RepositoryItem createGroup (Collection pMembers) throws RepositoryException
  {
    RepositoryItem[] members = findMembers(pMembers);
    // Creation happens only when every input resolved to a distinct item, otherwise null is
    // returned.
    if(pMembers != null && members.length == pMembers.size()) {
      return createGroup(members);
    }
    return null;
  }

  /**
  * Creates and adds a new group repository item made of the given members.
  * 
  * @param pMembers The repository items representing the members
  * of the group. 
  * @return A created group repository item.
  * @throws RepositoryException if an error occurs during group creation. 
  **/
  protected RepositoryItem createGroup (RepositoryItem[] pMembers) throws RepositoryException
  {
    String groupName = formGroupName(pMembers);
    MutableRepository mutableRepository = (MutableRepository) getRepository();
    MutableRepositoryItem newGroup = mutableRepository.createItem(getGroupItemDescriptorName());
    newGroup.setPropertyValue(getGroupLookupPropertyName(), groupName);
    // The length property records how many member items the group was created from.
    newGroup.setPropertyValue(getGroupLengthPropertyName(), new Integer(pMembers.length));
    // Members are stored as a set, so their order in pMembers is not kept.
    Set membersSet = new HashSet(Arrays.asList(pMembers));
    newGroup.setPropertyValue(getMembersPropertyName(), membersSet);
    // Calculate and set group hash value
    if(getGroupHashValuePropertyName() != null){
      String groupHashValue = calculateGroupHashCode(getRepositoryItemsIds(pMembers));
      newGroup.setPropertyValue(getGroupHashValuePropertyName(), groupHashValue);
    }
    // When called from syncCreateGroup, the item is added inside that method's transaction and
    // under its lock.
    return mutableRepository.addItem(newGroup);
  }

  /**
   * The method tries to load the unspecified group from repository.
   * @return the cached unspecified group, or the group found by the
   * unspecified group name, or null
   * @throws RepositoryException if an error occurs during group lookup
   */
  public RepositoryItem loadUnspecifiedGroup() throws RepositoryException {
    // The group cached at startup is returned when present. Otherwise the repository is queried on
    // each call.
    if (getUnspecifiedGroup() != null) {
      return getUnspecifiedGroup();
    }
    RepositoryItem result = null;
    if (getUnspecifiedGroupName() != null) {
      RepositoryView groupRepositoryView =
        getRepository().getView(getGroupItemDescriptorName());
      QueryBuilder groupQueryBuilder = groupRepositoryView.getQueryBuilder();
      QueryExpression property =
        groupQueryBuilder.createPropertyQueryExpression(
          getGroupLookupPropertyName());
      QueryExpression value =
        groupQueryBuilder.createConstantQueryExpression(getUnspecifiedGroupName());
      Query masterQuery =
        groupQueryBuilder.createComparisonQuery(property, value,
          QueryBuilder.EQUALS);
      RepositoryItem[] results =
        groupRepositoryView.executeQuery(masterQuery);
      // Only the lookup property is compared, and the first match is used. The result is null when
      // no name is configured or nothing matches.
      if (results != null && results.length > 0) {
        result = results[0];
      }
    }
    return result;

  }
  
  /**
  * Replaces repository items with their repository ids.
  * @param pItems repository items to be converted to repository ids.
  * @return the list of repository ids
  */
  protected List getRepositoryItemsIds(RepositoryItem[] pItems){
    ArrayList result = new ArrayList();
    for(int i = 0; i < pItems.length; i++){
      result.add(pItems[i].getRepositoryId());
    }
    return result;
  }

  /**
  * 
  * Forms unique group name. It has limited length which is defined
  * with {@link getGroupNameMaxLength} property.
  * {@link getGroupNamePartsDelimiter}
  * delimiter will create group name and should be set in ascending order.
  * Note: This method does not check for the group name matching, so having several 
  * identical members provided in the members collection will result in
  * several identical name parts being included in resulting group name.
  * @param pMembers collection of repository items representing group members
  * @return unique group name
  */
  public String formGroupName(RepositoryItem[] pMembers){
    ArrayList namePartsList = new ArrayList();
    for(int i = 0; i < pMembers.length; i++){
      namePartsList.add(formMemberName(pMembers[i]));
    }
    // Sort the list to guarantee the same ordering of name parts
    Collections.sort(namePartsList);
    // Join sorted name parts to final group name
    Enumeration namePartsEnum = Collections.enumeration(namePartsList);
    // After sorting, members named "b" and "a" with the default "-" delimiter always give "a-b",
    // whatever their order in pMembers.
    String newGroupName = StringUtils.makeList(namePartsEnum, getGroupNamePartsDelimiter());
    // Names longer than the maximum are cut, not rejected. With the default of 63, two member sets
    // whose joined names agree in their first 63 characters get the same name.
    if(newGroupName.length() > getGroupNameMaxLength()) {
      return newGroupName.substring(0, getGroupNameMaxLength());
    } else {
      return newGroupName;
    }
  }

  /**
  * The metods forms the member name. The result string is formed of member
  * properties defined by {@link getMemberNamePropertyName}. 
  * {@link getMemberNamePartsDelimiter}
  * delimiter will create group name and should be set in ascending order.
  * @param pMember Repository item whose name is formed
  * @return member name
  */
  public String formMemberName(RepositoryItem pMember){
    // Extract the member properties
    String[] parameters = getMemberNamePropertyName();
    List parametersPartsList = new ArrayList();
    for(int j = 0; j < parameters.length; j++){
      try {
        // A missing property is logged and its part is left out, not replaced, as is a null value.
        // The member name then has fewer parts than getMemberNamePropertyName lists.
        Object value = DynamicBeans.getSubPropertyValue(pMember, parameters[j]);
        if (value != null)
          parametersPartsList.add(value.toString());
      } catch (PropertyNotFoundException e) {
        if(isLoggingError()){
          logError("Group member name will be formed incorrectly. Member does not contain property " + parameters[j]);
        }
      }
    }
    Enumeration parametersEnum = Collections.enumeration(parametersPartsList);
    return StringUtils.makeList(parametersEnum, getMemberNamePartsDelimiter());
  }
  
  /**
  * The method forms unique group lock key. The resulting string is composed
  * of pPreambule string followed by the sorted repository ids of the members,
  * delimited by {@link getLockKeyPartsDelimiter}.
  * @param pPreambule the string to be placed in front of the parameters
  * @param pMembers collection of repository items representing group members
  * @return unique group lock key
  */
  public String formLockKey(String pPreambule, RepositoryItem[] pMembers){
    ArrayList namePartsList = new ArrayList();
    for(int i = 0; i < pMembers.length; i++){
      namePartsList.add(pMembers[i].getRepositoryId());
    }
    // Sort the list to guarantee the same ordering of name parts
    Collections.sort(namePartsList);
    // Join sorted name parts to final lock key
    StringBuffer lockKey = new StringBuffer(pPreambule);
    Iterator it = namePartsList.iterator();
    // The preamble already ends with a delimiter, so the first id is appended without one. With no
    // members the key is the preamble alone.
    if (it.hasNext()) {
      lockKey.append(it.next());
    }

    while (it.hasNext()) {
      lockKey.append(getLockKeyPartsDelimiter()).append(it.next());
    }
    return lockKey.toString();
  }
  
  /**
   * The metods forms the member lock item key, to be used to lock the
   * dimension item before performing any actions with it.
   * The result string is formed of member
   * properties defined by {@link getParameters}. If some parameter
   * is not found it is left out of the key.
   * {@link getMemberNamePartsDelimiter}
   * delimiter will create item lock key and should be set in ascending order.
   * @param pMember Repository item for which the key should be calculated.
   * @return member lock key
   */
  public String formMemberLockKey(RepositoryItem pMember){
    // Extract the member properties
    String[] parameters = getParameters();
    List parametersPartsList = new ArrayList();
    for(int j = 0; j < parameters.length; j++){
      try {
        // As in formMemberName, a missing parameter property is left out of the key and an error
        // is logged; a null value is left out too.
        Object value = DynamicBeans.getSubPropertyValue(pMember, parameters[j]);
        if (value != null)
          parametersPartsList.add(value.toString());
      } catch (PropertyNotFoundException e) {
        if(isLoggingError()){
          logError("Group member lock key will be formed incorrectly. Member does not contain property " + parameters[j]);
        }
      }
    }
    return formMemberLockKey(parametersPartsList);
  }

  /**
   * The parameter values are joined in list order with the member delimiter, the same rule
   * removeDuplicateMembers uses for member keys.
   */
  protected String formMemberLockKey(List pParametersList) {
    Enumeration parametersEnum = Collections.enumeration(pParametersList);
    return StringUtils.makeList(parametersEnum, getMemberNamePartsDelimiter());
  }
  
  /**
  * Finds member repository items using the member RQL statement.
  *
  * @param pMembers The collection of objects used to find members
  * @return The member repository items found
  * @throws throws RepositoryException if an error occurs during member lookup
  **/
  public RepositoryItem[] findMembers(Collection pMembers) throws RepositoryException {
    RepositoryView view = mRepository.getView(mMemberItemDescriptorName);
    int length =
      mMemberRqlStatement.getQuery().getParameterExpressions().size();
    Iterator it = pMembers.iterator();
    // A set is used, so several inputs that resolve to the same item are counted once. Only the
    // first item each query returns is kept. Inputs with no match or with the wrong parameter
    // count add nothing, so the returned array can be shorter than pMembers. Its order follows set
    // iteration, not input order.
    Set results = new HashSet();
    while (it.hasNext()) {
      Collection params = convertObjectToCollection(it.next());
      // length is the number of placeholders in the member RQL statement. A member with a
      // different number of values is logged and skipped.
      if (params.size() == length) {
        RepositoryItem[] memberResults =
          mMemberRqlStatement.executeQuery(view, params.toArray());
        if (memberResults != null && memberResults.length != 0){
          results.add(memberResults[0]);
        }
      } else {
        if (isLoggingError()) {
          logError("Wrong number of parameters for members RQL statement. " +
              params.size() + " instead of " + length);
        }
      }
    }
    // The array is sized from the set, so its length counts distinct items only.
    RepositoryItem[] array = new RepositoryItem[results.size()];
    System.arraycopy(results.toArray(), 0, array, 0, results.size());
    return array;
    }
    
    /**
     * Calculates group hash code, based on the collection of group item
     * IDs. The resulting hash is alays identical for the same group,
     * disregarding the items in collection order.
     * @param pMembers The collection of group item IDs.
     * @return Has code
     */
    public String calculateGroupHashCode(Collection pMembers){
      int result = 0;
      ArrayList sortedList = new ArrayList(pMembers);
      // sort collection, to make sure that hash code does not depend 
      // on item order.
      Collections.sort(sortedList);
      Iterator it = sortedList.iterator();
      while(it.hasNext()){
        // XOR does not depend on order. For ids whose hash codes are 5 and 3, the result is 5 ^ 3
        // = 6, returned as "6". An empty collection gives "0", and two equal ids cancel each other
        // out.
        result = result ^ it.next().hashCode();
      }
      return String.valueOf(result);
    }
    
  /**
  * Starts the service: loads the unspecified group and builds the RQL
  * statement used to find members from {@link getParameters}.
  *
  * @exception ServiceException if the unspecified group could not be loaded
  *   or the member RQL statement could not be built
  **/
  @Override
  public void doStartService()  throws ServiceException
    {
    super.doStartService();
    try {
      // The unspecified group is cached before the RQL statement is built. A RepositoryException
      // from either step is rethrown as ServiceException, so the service does not start.
      mUnspecifiedGroup = loadUnspecifiedGroup();

      String[] parameters = getParameters();
      StringBuffer rql = new StringBuffer();
      // The statement binds parameter i to the i-th value of each member. For parameters
      // {"code","type"} it is "code=?0 AND type = ?1", so every member must list its values in
      // getParameters order.
      rql.append(parameters[0]).append("=?0");
      if(parameters.length > 1) {
        for(int i = 1; i < parameters.length; i++) {
      rql.append(" AND ").append(parameters[i]).append(" = ?").append(i);
        }
      }
      mMemberRqlStatement = RqlStatement.parseRqlStatement(rql.toString());
    }
    catch (RepositoryException e) {
      if(isLoggingError()){
        logError("Unable to initialize Unspecified Group ID!");
        logError(e);
      }
    throw new ServiceException(e);
    }
  }
}
