/* Stand-in for the host container's query builder: builds in-memory queries, and the value rules they compare by. */
package atg.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Comparison rules: any comparison with null is false (use IS NULL); items compare by id; dates (also Joda instants
 * and Calendars) by time; numbers, and strings that are numbers, by value; booleans by value; otherwise strings.
 */
public class QueryBuilder {
  public static final int GREATER_THAN = 0;
  public static final int GREATER_THAN_OR_EQUALS = 1;
  public static final int LESS_THAN = 2;
  public static final int LESS_THAN_OR_EQUALS = 3;
  public static final int EQUALS = 4;
  public static final int NOT_EQUALS = 5;
  public static final int STARTS_WITH = 6;
  public static final int ENDS_WITH = 7;
  public static final int CONTAINS = 8;

  /** A property of the item, or a dotted path through item references (`id` is the repository id). */
  public QueryExpression createPropertyQueryExpression(String pPath) {
    final String[] path = pPath.split("\\.");
    return new QueryExpression() {
      public Object getValue(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        return pathValue(pItem, path);
      }
      public String toString() { return pPath; }
    };
  }

  public QueryExpression createConstantQueryExpression(Object pValue) {
    return new QueryExpression() {
      public Object getValue(RepositoryItem pItem, Object[] pParams) { return pValue; }
      public String toString() { return String.valueOf(pValue); }
    };
  }

  /** The ?N parameter (N from 0). */
  public QueryExpression createParameterQueryExpression(int pIndex) {
    return new QueryExpression() {
      public Object getValue(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        if (pParams == null || pIndex >= pParams.length)
          throw new RepositoryException("no value given for query parameter ?" + pIndex);
        return pParams[pIndex];
      }
      public int getParameterIndex() { return pIndex; }
      public String toString() { return "?" + pIndex; }
    };
  }

  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation) {
    return createComparisonQuery(pLeft, pRight, pOperation, false);
  }

  /**
   * This stub accepts STARTS_WITH, ENDS_WITH and CONTAINS here and evaluates every query in memory
   * against item values, while ATG's QueryBuilder is an interface whose pattern operations go
   * through createPatternMatchQuery.
   */
  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation,
                                     boolean pIgnoreCase) {
    if (pOperation < GREATER_THAN || pOperation > CONTAINS)
      throw new IllegalArgumentException("unknown comparison operation " + pOperation);
    return new Query(pLeft, pRight) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        return compare(pLeft.getValue(pItem, pParams), pRight.getValue(pItem, pParams), pOperation, pIgnoreCase);
      }
    };
  }

  public Query createAndQuery(Query[] pQueries) {
    return new Query((Object[]) pQueries) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        for (Query q : pQueries)
          if (!q.matches(pItem, pParams))
            return false;
        return true;
      }
    };
  }

  public Query createOrQuery(Query[] pQueries) {
    return new Query((Object[]) pQueries) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        for (Query q : pQueries)
          if (q.matches(pItem, pParams))
            return true;
        return false;
      }
    };
  }

  public Query createNotQuery(Query pQuery) {
    return new Query(pQuery) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        return !pQuery.matches(pItem, pParams);
      }
    };
  }

  /** True when the value is null (an empty collection counts as null). */
  public Query createIsNullQuery(QueryExpression pExpression) {
    return new Query(pExpression) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        Object value = pExpression.getValue(pItem, pParams);
        return value == null || (value instanceof Collection && ((Collection) value).isEmpty());
      }
    };
  }

  /** Matches every item. */
  public Query createUnconstrainedQuery() {
    return new Query() {
      public boolean matches(RepositoryItem pItem, Object[] pParams) { return true; }
    };
  }

  /** True when the collection (or single value) pCollection holds an element equal to pValue. */
  public Query createIncludesQuery(QueryExpression pCollection, QueryExpression pValue) {
    return new Query(pCollection, pValue) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        Object value = pValue.getValue(pItem, pParams);
        for (Object element : elements(pCollection.getValue(pItem, pParams)))
          if (compare(element, value, EQUALS, false))
            return true;
        return false;
      }
    };
  }

  /** True when the collection of items (or single item) pCollection holds an item matching pQuery. */
  public Query createIncludesItemQuery(QueryExpression pCollection, Query pQuery) {
    return new Query(pCollection, pQuery) {
      public boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException {
        for (Object element : elements(pCollection.getValue(pItem, pParams)))
          if (element instanceof RepositoryItem && pQuery.matches((RepositoryItem) element, pParams))
            return true;
        return false;
      }
    };
  }

  //-------------------------------------
  // value rules

  /** The value at a dotted path from pItem; null when a reference on the way is null. */
  public static Object pathValue(RepositoryItem pItem, String[] pPath) throws RepositoryException {
    Object value = pItem;
    for (String name : pPath) {
      if (value == null)
        return null;
      if (value instanceof Map) {
        value = ((Map) value).get(name);
        continue;
      }
      if (!(value instanceof RepositoryItem))
        throw new RepositoryException("'" + name + "' in " + String.join(".", pPath) + " follows a value that is not an item");
      RepositoryItem item = (RepositoryItem) value;
      RepositoryItemDescriptor desc = item.getItemDescriptor();
      if (desc.hasProperty(name))
        value = item.getPropertyValue(name);
      else if ("id".equals(name))
        value = item.getRepositoryId();
      else
        throw new RepositoryException("item descriptor " + desc.getItemDescriptorName() + " has no property " + name);
    }
    return value;
  }

  static Collection elements(Object pValue) {
    if (pValue == null)
      return Collections.EMPTY_LIST;
    if (pValue instanceof Collection)
      return (Collection) pValue;
    if (pValue instanceof Object[])
      return Arrays.asList((Object[]) pValue);
    return Collections.singletonList(pValue);
  }

  /** Applies a comparison operation; false when either side is null. */
  public static boolean compare(Object pLeft, Object pRight, int pOperation, boolean pIgnoreCase) {
    if (pLeft == null || pRight == null)
      return false;
    Object l = plain(pLeft), r = plain(pRight);
    if (pIgnoreCase || pOperation >= STARTS_WITH) {
      String ls = String.valueOf(l), rs = String.valueOf(r);
      if (pIgnoreCase) {
        ls = ls.toLowerCase();
        rs = rs.toLowerCase();
      }
      l = ls;
      r = rs;
    }
    switch (pOperation) {
      case EQUALS: return equalValues(l, r);
      case NOT_EQUALS: return !equalValues(l, r);
      case GREATER_THAN: return compareValues(l, r) > 0;
      case GREATER_THAN_OR_EQUALS: return compareValues(l, r) >= 0;
      case LESS_THAN: return compareValues(l, r) < 0;
      case LESS_THAN_OR_EQUALS: return compareValues(l, r) <= 0;
      case STARTS_WITH: return ((String) l).startsWith((String) r);
      case ENDS_WITH: return ((String) l).endsWith((String) r);
      default: return ((String) l).contains((String) r);
    }
  }

  private static boolean equalValues(Object pLeft, Object pRight) {
    if (pLeft instanceof String && pRight instanceof String)
      return pLeft.equals(pRight);
    return compareValues(pLeft, pRight) == 0;
  }

  /** Orders two values by the comparison rules; nulls first. */
  public static int compareValues(Object pLeft, Object pRight) {
    if (pLeft == null || pRight == null)
      return pLeft == null ? (pRight == null ? 0 : -1) : 1;
    Object l = plain(pLeft), r = plain(pRight);
    if (l instanceof Date && r instanceof Date)
      return Long.compare(((Date) l).getTime(), ((Date) r).getTime());
    if (l instanceof Date)
      l = ((Date) l).getTime();
    if (r instanceof Date)
      r = ((Date) r).getTime();
    if (l instanceof Boolean || r instanceof Boolean)
      return Boolean.compare(Boolean.parseBoolean(l.toString()), Boolean.parseBoolean(r.toString()));
    BigDecimal ln = number(l), rn = number(r);
    if (ln != null && rn != null)
      return ln.compareTo(rn);
    if (l.getClass() == r.getClass() && l instanceof Comparable)
      return ((Comparable) l).compareTo(r);
    return l.toString().compareTo(r.toString());
  }

  private static Object plain(Object pValue) {
    if (pValue instanceof RepositoryItem)
      return ((RepositoryItem) pValue).getRepositoryId();
    if (pValue instanceof org.joda.time.ReadableInstant)
      return new Date(((org.joda.time.ReadableInstant) pValue).getMillis());
    if (pValue instanceof Calendar)
      return ((Calendar) pValue).getTime();
    if (pValue instanceof Character || pValue instanceof Enum)
      return pValue.toString();
    return pValue;
  }

  private static BigDecimal number(Object pValue) {
    try {
      if (pValue instanceof Number)
        return new BigDecimal(pValue.toString());
      if (pValue instanceof String && ((String) pValue).matches("\\s*-?\\d+(\\.\\d+)?\\s*"))
        return new BigDecimal(((String) pValue).trim());
    } catch (NumberFormatException e) {
      // NaN or infinity: not comparable as a number
    }
    return null;
  }
}
