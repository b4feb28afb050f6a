/* Stand-in for the host container's repository item: a bag of property values with an id. */
package atg.repository;

public interface RepositoryItem {
  Object getPropertyValue(String pPropertyName);
  String getRepositoryId();
  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
  String getItemDisplayName();
  Repository getRepository();
  /** True while the item is created but not yet added to its repository. */
  boolean isTransient();
}
