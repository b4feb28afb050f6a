/* Stand-in for the host container's item descriptor of the database-backed repository: type, view and properties. */
package atg.adapter.gsa;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSAItemDescriptor implements RepositoryItemDescriptor, RepositoryView {
  private final GSARepository mRepository;
  private final String mName;
  String mSuperTypeName;
  GSAItemDescriptor mParent;
  String mIdPropertyName;
  String mDisplayPropertyName;
  /** The properties defined here, and (after the definition is loaded) all of them with the inherited ones. */
  final Map<String, RepositoryPropertyDescriptor> mOwnProperties = new LinkedHashMap<>();
  final Map<String, RepositoryPropertyDescriptor> mProperties = new LinkedHashMap<>();

  GSAItemDescriptor(GSARepository pRepository, String pName) {
    mRepository = pRepository;
    mName = pName;
  }

  public String getItemDescriptorName() { return mName; }
  public Repository getRepository() { return mRepository; }
  public RepositoryView getRepositoryView() { return this; }
  public RepositoryItemDescriptor getItemDescriptor() { return this; }
  public QueryBuilder getQueryBuilder() { return new QueryBuilder(); }

  public RepositoryItem[] executeQuery(Query pQuery, int pStart, int pCount, SortDirectives pSort, Object[] pParams)
    throws RepositoryException {
    return mRepository.executeQuery(this, pQuery, pStart, pCount, pSort, pParams);
  }

  public RepositoryPropertyDescriptor[] getPropertyDescriptors() {
    return mProperties.values().toArray(new RepositoryPropertyDescriptor[0]);
  }

  public RepositoryPropertyDescriptor getPropertyDescriptor(String pName) { return mProperties.get(pName); }

  /** The super-type, null for a top-level item descriptor. */
  public GSAItemDescriptor getParentDescriptor() { return mParent; }

  /** True if this is pOther or a sub-type of it. */
  boolean isA(GSAItemDescriptor pOther) {
    for (GSAItemDescriptor d = this; d != null; d = d.mParent)
      if (d == pOther)
        return true;
    return false;
  }

  /** The top of the super-type chain: its items and sub-type items share one id space. */
  GSAItemDescriptor getRoot() { return mParent == null ? this : mParent.getRoot(); }

  /** Nothing to do: the stand-in keeps its items in memory and caches nothing. */
  public void invalidateCaches() {}

  public String toString() { return "item descriptor " + mName + " of " + mRepository.getRepositoryName(); }
}
