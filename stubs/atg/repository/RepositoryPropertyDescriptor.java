/* Stand-in for the host container's repository property descriptor: type name, referenced item type, default. */
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor {
  private String mTypeName;
  private RepositoryItemDescriptor mPropertyItemDescriptor;
  private RepositoryItemDescriptor mComponentItemDescriptor;
  private Object mDefaultValue;

  public RepositoryPropertyDescriptor(String pName) { super(pName); }

  /** The type as the definition names it: string, int, item, set, enumerated ... */
  public String getTypeName() { return mTypeName; }
  public void setTypeName(String pTypeName) { mTypeName = pTypeName; }

  /** For a property holding one item: the item descriptor of that item; null otherwise. */
  public RepositoryItemDescriptor getPropertyItemDescriptor() { return mPropertyItemDescriptor; }
  public void setPropertyItemDescriptor(RepositoryItemDescriptor pDesc) { mPropertyItemDescriptor = pDesc; }

  /** For a set or list of items: the item descriptor of its elements; null otherwise. */
  public RepositoryItemDescriptor getComponentItemDescriptor() { return mComponentItemDescriptor; }
  public void setComponentItemDescriptor(RepositoryItemDescriptor pDesc) { mComponentItemDescriptor = pDesc; }

  /** The value a new item gets, null if none. */
  public Object getDefaultValue() { return mDefaultValue; }
  public void setDefaultValue(Object pDefaultValue) { mDefaultValue = pDefaultValue; }

  public String toString() { return getName() + " (" + mTypeName + ")"; }
}
