/* Stand-in for the host container's dynamic bean property descriptor: name, type, access and named attributes. */
package atg.beans;

import java.util.HashMap;
import java.util.Map;

public class DynamicPropertyDescriptor {
  private String mName;
  private Class mPropertyType;
  private boolean mReadable = true;
  private boolean mWritable = true;
  private boolean mRequired;
  private final Map<String, Object> mValues = new HashMap<>();

  public DynamicPropertyDescriptor() {}

  public DynamicPropertyDescriptor(String pName) { mName = pName; }

  public DynamicPropertyDescriptor(String pName, Class pType, boolean pReadable, boolean pWritable) {
    mName = pName; mPropertyType = pType; mReadable = pReadable; mWritable = pWritable;
  }

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public Class getPropertyType() { return mPropertyType; }
  public void setPropertyType(Class pType) { mPropertyType = pType; }
  public boolean isReadable() { return mReadable; }
  public void setReadable(boolean pReadable) { mReadable = pReadable; }
  public boolean isWritable() { return mWritable; }
  public void setWritable(boolean pWritable) { mWritable = pWritable; }
  public boolean isRequired() { return mRequired; }
  public void setRequired(boolean pRequired) { mRequired = pRequired; }

  /** Named attribute of the property (e.g. a max length), null if not set. */
  public Object getValue(String pAttribute) { return mValues.get(pAttribute); }
  public void setValue(String pAttribute, Object pValue) { mValues.put(pAttribute, pValue); }
}
