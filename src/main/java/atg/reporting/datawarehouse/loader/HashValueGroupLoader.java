package atg.reporting.datawarehouse.loader;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * This class loads group items by calculating a hash value for the item's
 * members, and comparing it to an existing group's hash value property. If the
 * hash values match it also checks each of the group members against these
 * members. When a group that contains all these members is found it is returned
 * as being the found group.<br />
 * Group items consists of three properties:
 * 
 * <ul>
 * <li><b>length</b> - number of items in the group;</li>
 * <li><b>hashValue</b> - hash value calculated from the group members
 * id's;</li>
 * <li><b>members</b> - set of items that are part of this group;</li>
 * </ul>
 * 
 * <b>Property Descriptions:</b><br>
 * <ul>
 * <li><b>groupHashValuePropertyName</b> - name of the group property that contains
 * the hash value;</li>
 * <li><b>groupLengthPropertyName</b> - name of the group property that contains
 * the the length of the group;</li>
 * <li><b>memberLookupPropertyName</b> - name of the group member property used
 * to uniquely identify the member and used to search the group property. This
 * can be a <code>String</code> property or any other uniquely identifiable
 * object. If it is not a <code>String</code> it needs to override the
 * <code>toString()</code> method;</li>
 * <li><b>membersPropertyName</b> - name of the group property that contains the
 * members for the group;</li>
 * </ul>
 */
public class HashValueGroupLoader
  extends GroupLoader
  {
    //---------------------------------------------------------------------------
    // MEMBER VARIABLES
    //---------------------------------------------------------------------------

    //-------------------------------------
    // Class version string
    //-------------------------------------
    public static String CLASS_VERSION =
      "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/HashValueGroupLoader.java#2 $$Change: 651448 $";


    //---------------------------------------------------------------------------
    // METHODS
    //---------------------------------------------------------------------------
    //-------------------------------------
    /**
     * Searches the group repository for a group that contains all members in the
     * given list.  For this to happen a group needs to be created from
     * with the same hash value as well as have all members in the passed in
     * <code>pMembers</code> list.
     *
     * @param pMembers - array of members objects
     * @return group item
     */
    public RepositoryItem findGroup (RepositoryItem[] pMembers)
      throws RepositoryException
    {
      // Get the hash value
      String groupHashValue = calculateGroupHashCode(getRepositoryItemsIds(pMembers));
      
      // The hash is computed once from the ids returned by getRepositoryItemsIds, so groups with
      // the same members in any order get the same hash value.
      if (isLoggingDebug()) {
        logDebug ("Looking for hash value " + groupHashValue);
      }
      
      RepositoryView groupRepositoryView =
        getRepository().getView (getGroupItemDescriptorName());

      QueryBuilder groupQueryBuilder = groupRepositoryView.getQueryBuilder();

      // The query is built from a list of parts so the length test can be left out when no length
      // property is configured. The hash test is always added, so the AND never has zero parts.
      ArrayList masterQueryParts = new ArrayList();
      
      // First look for the group with the right length
      if (getGroupLengthPropertyName() != null) {
        // The length filter uses pMembers.length, so it only narrows candidates to groups that
        // store the same member count.
        Query lengthQuery =
          groupQueryBuilder.createComparisonQuery (
            groupQueryBuilder.createPropertyQueryExpression (getGroupLengthPropertyName()),
            groupQueryBuilder.createConstantQueryExpression(new Integer(pMembers.length)),
            QueryBuilder.EQUALS);

          masterQueryParts.add (lengthQuery);
      }
      
      // Then compare the hash values
      Query hashValueQuery =
        groupQueryBuilder.createComparisonQuery (
          groupQueryBuilder.createPropertyQueryExpression (getGroupHashValuePropertyName()),
          groupQueryBuilder.createConstantQueryExpression( groupHashValue),
          QueryBuilder.EQUALS);

      masterQueryParts.add (hashValueQuery);
      
      Query[] queries = new Query[masterQueryParts.size()];
      
      masterQueryParts.toArray(queries);
      
      Query masterQuery = groupQueryBuilder.createAndQuery(queries);

      // Hash values can collide, so matching rows are only candidates. Every result still goes
      // through the member check below.
      RepositoryItem[] results = groupRepositoryView.executeQuery (masterQuery);
      
      if (results != null) {        
        return findGroupWithMembers(results, pMembers);
      }
      
      // Null is returned when the query yields null. An empty result array reaches
      // findGroupWithMembers and also ends as null.
      return null;
    }

    //-------------------------------------
    /**
     * This methods looks through a list of group items and finds the one
     * that contains all elements in the passed in <code>pMembers</code> array.
     * 
     * @param pGroups list of items to search
     * @param pMembers array to search for
     * @return group item that has all elements in its member array or null
     */
    public RepositoryItem findGroupWithMembers (RepositoryItem[] pGroups, RepositoryItem[] pMembers)
      throws RepositoryException
    {
      // Convert the members array to a list, so we can compare it to the member
      // array in a group item property.
      List membersList = Arrays.asList(pMembers);
      
      // Loop through the group
      for (int i = 0; i < pGroups.length; i++) {
        // Get the collection of members
        Set members = (Set) pGroups[i].getPropertyValue( getMembersPropertyName());
        
        // Check if the members counts match
        if (members.size() == pMembers.length) {
          // Check that the list contains all the members
          if (members.containsAll(membersList)) {
            // The size check plus containsAll makes this an exact set match when pMembers holds
            // distinct items. Item order does not matter, and the first qualifying group wins.
            return pGroups[i];
          }
        }
      }
      
      // If we get here no group was found
      return null;
    }

  }
