/* Stand-in for the host container's writable repository with composite keys (used only as a type). */
package atg.repository;

public interface MutableCompositeKeyRepository extends MutableRepository {
}
