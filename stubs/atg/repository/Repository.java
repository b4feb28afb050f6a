/* Stand-in for the host container's repository: items by id and item descriptor, views for queries. */
package atg.repository;

public interface Repository {
  String getRepositoryName();
  /** The item, or null if there is none with this id under this item descriptor (or a sub-type of it). */
  RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;
  RepositoryItem[] getItems(String[] pIds, String pDescriptorName) throws RepositoryException;
  /** The view of an item descriptor, null if the repository has no such item descriptor. */
  RepositoryView getView(String pDescriptorName) throws RepositoryException;
  /** The item descriptor, null if the repository has no such item descriptor. */
  RepositoryItemDescriptor getItemDescriptor(String pDescriptorName) throws RepositoryException;
  String[] getItemDescriptorNames();
}
