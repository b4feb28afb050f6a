/* Stand-in for the host container's repository base class: a repository that is a service. */
package atg.repository;

import atg.nucleus.GenericService;

public abstract class RepositoryImpl extends GenericService implements Repository {
}
