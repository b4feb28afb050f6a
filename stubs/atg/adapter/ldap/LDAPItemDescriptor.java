/* Stand-in for the host container's LDAP item descriptor (a type only; the stand-in has none). */
package atg.adapter.ldap;

import atg.repository.RepositoryItemDescriptor;

public interface LDAPItemDescriptor extends RepositoryItemDescriptor {
}
