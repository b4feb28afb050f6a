/* Stand-in for the host container's repository view: queries over the items of one item descriptor. */
package atg.repository;

public interface RepositoryView {
  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
  QueryBuilder getQueryBuilder();

  /**
   * The items matching pQuery (all items if null) with the parameter values pParams, sorted by pSort (may be null),
   * from pStart, at most pCount of them (all if pCount < 0). Null when nothing matches.
   */
  RepositoryItem[] executeQuery(Query pQuery, int pStart, int pCount, SortDirectives pSort, Object[] pParams)
    throws RepositoryException;

  default RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, null, null);
  }

  default RepositoryItem[] executeQuery(Query pQuery, int pStart, int pCount) throws RepositoryException {
    return executeQuery(pQuery, pStart, pCount, null, null);
  }

  default RepositoryItem[] executeQuery(Query pQuery, int pStart, int pCount, SortDirectives pSort)
    throws RepositoryException {
    return executeQuery(pQuery, pStart, pCount, pSort, null);
  }

  default int executeCountQuery(Query pQuery) throws RepositoryException {
    RepositoryItem[] items = executeQuery(pQuery);
    return items == null ? 0 : items.length;
  }
}
