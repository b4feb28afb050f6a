/* Stand-in for the host container's LDAP repository (a type only; the stand-in has none). */
package atg.adapter.ldap;

import atg.repository.Repository;

public interface LDAPRepository extends Repository {
  void flushItemCache();
  void flushQueryCache();
}
