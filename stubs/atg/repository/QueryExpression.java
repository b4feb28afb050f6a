/* Stand-in for the host container's query expression: a property path, a constant or a ?N parameter. */
package atg.repository;

public abstract class QueryExpression {
  /** The value of this expression for pItem, with pParams as the values of the ?N parameters. */
  public abstract Object getValue(RepositoryItem pItem, Object[] pParams) throws RepositoryException;

  /** N for a ?N parameter, -1 otherwise. */
  public int getParameterIndex() { return -1; }
}
