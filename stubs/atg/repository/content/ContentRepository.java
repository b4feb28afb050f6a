/* Stand-in for the host container's content repository (used only as a type). */
package atg.repository.content;

import atg.repository.Repository;

public interface ContentRepository extends Repository {
}
