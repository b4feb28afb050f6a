/* Stand-in for the host container's repository helpers. */
package atg.repository;

public class RepositoryUtils {
  /** The writable form of an item: the item itself when it is mutable, else the repository's item for update. */
  public static MutableRepositoryItem getMutableRepositoryItem(RepositoryItem pItem) throws RepositoryException {
    if (pItem instanceof MutableRepositoryItem)
      return (MutableRepositoryItem) pItem;
    if (!(pItem.getRepository() instanceof MutableRepository))
      throw new RepositoryException("repository of item " + pItem + " is not mutable");
    return ((MutableRepository) pItem.getRepository()).getItemForUpdate(pItem.getRepositoryId(),
        pItem.getItemDescriptor().getItemDescriptorName());
  }
}
