/* Stand-in for the host container's dynamic bean info: the properties a bean, map or repository item has. */
package atg.beans;

public interface DynamicBeanInfo {
  DynamicPropertyDescriptor[] getPropertyDescriptors();

  DynamicPropertyDescriptor getPropertyDescriptor(String pName);

  default boolean hasProperty(String pName) { return getPropertyDescriptor(pName) != null; }
}
