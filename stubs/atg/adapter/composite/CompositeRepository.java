/* Stand-in for the host container's composite repository (a type only; the stand-in has none). */
package atg.adapter.composite;

import atg.repository.Repository;

import java.util.Set;

public interface CompositeRepository extends Repository {
  /** The repositories this one combines. */
  Set getWrappedRepositories();
}
