package atg.reporting.datawarehouse.loader;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;

/**
 * This class find an group by searching for a certain number of group that 
 * have a member relationship with specified items. In order to find the 
 * required group all that is being found are the group items that have the
 * right number of items and have at least one membership record with these 
 * items.
 */
public class MembersGroupLoader
  extends GroupLoader
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  //-------------------------------------
  // Class version string
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/MembersGroupLoader.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------


  //---------------------------------------------------------------------------
  /**
   * This methods searches the repository for a group item that has all of the
   * given <code>pMembers</code> objects in its group list.
   *
   * @param pMembers - array of group item member objects
   * @return group item
   */
  public RepositoryItem findGroup (RepositoryItem[] pMembers)
    throws RepositoryException
  {
    RepositoryView groupRepositoryView =
      getRepository().getView (getGroupItemDescriptorName());

    RepositoryView memberRepositoryView =
      getRepository().getView (getMemberItemDescriptorName());

    QueryBuilder memberQueryBuilder = memberRepositoryView.getQueryBuilder();
    QueryBuilder groupQueryBuilder = groupRepositoryView.getQueryBuilder();
    
    // Parts are collected in a list so the length filter can be left out when no length property
    // is configured.
    ArrayList masterQueryParts = new ArrayList();
    
    // First look for a group with the right number of records
    if (getGroupLengthPropertyName() != null) {
      // The length filter is what makes the match exact. Without it, a group holding all given
      // members plus others can be returned.
      Query lengthQuery =
        groupQueryBuilder.createComparisonQuery (
          groupQueryBuilder.createPropertyQueryExpression (getGroupLengthPropertyName()),
          groupQueryBuilder.createConstantQueryExpression(new Integer(pMembers.length)),
          QueryBuilder.EQUALS);

        masterQueryParts.add (lengthQuery);
    }
    
    // Then process the members
    for (int i = 0; i < pMembers.length; i++) {
      QueryExpression collectionPropertyExpression =
        groupQueryBuilder.createPropertyQueryExpression (getMembersPropertyName());

      // Each member is matched by its lookup property value, not by item identity. The member
      // query builder is used because this test targets member items.
      Query collectionQuery =
        memberQueryBuilder.createComparisonQuery (
          memberQueryBuilder.createPropertyQueryExpression (getMemberLookupPropertyName()),
          memberQueryBuilder.createConstantQueryExpression( pMembers[i].getPropertyValue( getMemberLookupPropertyName())),
          QueryBuilder.EQUALS);

      // Each part requires the group's members collection to include an item with this lookup
      // value. ANDing them demands every given member.
      Query masterQueryPart =
        memberQueryBuilder.createIncludesItemQuery (
          collectionPropertyExpression,
          collectionQuery);
       
      masterQueryParts.add (masterQueryPart);
    }

    Query[] queries = new Query[masterQueryParts.size()];
    
    masterQueryParts.toArray(queries);
    
    // With an empty pMembers and a length property, this finds groups whose length is 0.
    Query masterQuery = groupQueryBuilder.createAndQuery(queries);

    RepositoryItem[] results = groupRepositoryView.executeQuery (masterQuery);

    if (results != null && results.length != 0) {
      // If several groups match, the first one in the repository's result order is returned.
      return results[0];
    }
    else {
      // Null is returned for both a null and an empty result.
      return null;
    }
  }

    
}
