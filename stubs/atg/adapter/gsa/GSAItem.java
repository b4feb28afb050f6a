/* Stand-in for the host container's repository item: an item of the in-memory repository, read and written live. */
package atg.adapter.gsa;

import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryItemDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GSAItem implements MutableRepositoryItem {
  final GSARepository mRepository;
  final GSAItemDescriptor mDescriptor;
  String mId;
  boolean mTransient = true;
  /** Property values, guarded by the repository's lock. */
  final Map<String, Object> mValues = new HashMap<>();

  GSAItem(GSARepository pRepository, GSAItemDescriptor pDescriptor, String pId) {
    mRepository = pRepository;
    mDescriptor = pDescriptor;
    mId = pId;
  }

  public Object getPropertyValue(String pPropertyName) { return mRepository.getValue(this, pPropertyName); }
  public void setPropertyValue(String pPropertyName, Object pValue) { mRepository.setValue(this, pPropertyName, pValue); }
  public String getRepositoryId() { return mId; }
  public RepositoryItemDescriptor getItemDescriptor() { return mDescriptor; }
  public Repository getRepository() { return mRepository; }
  public boolean isTransient() { return mTransient; }

  public String getItemDisplayName() {
    Object name = mDescriptor.mDisplayPropertyName == null ? null : getPropertyValue(mDescriptor.mDisplayPropertyName);
    return name != null ? name.toString() : toString();
  }

  public boolean equals(Object pOther) {
    if (pOther == this)
      return true;
    if (!(pOther instanceof GSAItem))
      return false;
    GSAItem other = (GSAItem) pOther;
    return other.mRepository == mRepository && other.mDescriptor.getRoot() == mDescriptor.getRoot()
      && Objects.equals(other.mId, mId);
  }

  public int hashCode() { return Objects.hash(mDescriptor.getRoot().getItemDescriptorName(), mId); }

  public String toString() { return mDescriptor.getItemDescriptorName() + ":" + mId; }
}
