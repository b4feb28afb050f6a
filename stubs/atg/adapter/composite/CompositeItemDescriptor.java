/* Stand-in for the host container's composite item descriptor (a type only; the stand-in has none). */
package atg.adapter.composite;

import atg.repository.RepositoryItemDescriptor;

public interface CompositeItemDescriptor extends RepositoryItemDescriptor {
  /** The item descriptors this one combines. */
  RepositoryItemDescriptor[] getContributingItemDescriptors();
}
