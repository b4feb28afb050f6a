/* Stand-in for the host container's repository query: a condition on items, with ?N parameters bound at execution. */
package atg.repository;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public abstract class Query {
  private final Object[] mParts;

  /** @param pParts the sub-queries and expressions of this query (searched for parameters) */
  protected Query(Object... pParts) { mParts = pParts; }

  /** True if pItem satisfies this query, with pParams as the values of the ?N parameters. */
  public abstract boolean matches(RepositoryItem pItem, Object[] pParams) throws RepositoryException;

  /** The distinct parameter expressions (?N) of this query, in index order. */
  public Collection getParameterExpressions() {
    Map<Integer, QueryExpression> found = new TreeMap<>();
    collectParameters(found);
    return found.values();
  }

  private void collectParameters(Map<Integer, QueryExpression> pFound) {
    for (Object part : mParts) {
      if (part instanceof Query)
        ((Query) part).collectParameters(pFound);
      else if (part instanceof QueryExpression && ((QueryExpression) part).getParameterIndex() >= 0)
        pFound.putIfAbsent(((QueryExpression) part).getParameterIndex(), (QueryExpression) part);
    }
  }
}
