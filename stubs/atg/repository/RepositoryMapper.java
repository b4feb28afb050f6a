/* Stand-in for the host container's repository mapper: maps a repository path to the one to use instead. */
package atg.repository;

public interface RepositoryMapper {
  /** The path of the repository to use for pPath, or null to use pPath itself. */
  String getMappedRepositoryPath(String pPath);
}
