/* Stand-in for the host container's item descriptor: the type of a repository item and its properties. */
package atg.repository;

import atg.beans.DynamicBeanInfo;

public interface RepositoryItemDescriptor extends DynamicBeanInfo {
  String getItemDescriptorName();
  Repository getRepository();
  RepositoryView getRepositoryView() throws RepositoryException;
}
