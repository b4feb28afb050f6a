/* Stand-in for the host container's dynamic bean access: plain beans, Maps and repository items, dotted paths. */
package atg.beans;

import atg.nucleus.PropertyEditors;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicBeans {

  /** The info of a bean: a repository item's descriptor, a Map's current keys, or a class's bean properties. */
  public static DynamicBeanInfo getBeanInfo(Object pBean) throws IntrospectionException {
    if (pBean == null)
      throw new PropertyNotFoundException("null bean has no properties");
    if (pBean instanceof RepositoryItem) {
      try {
        DynamicBeanInfo info = ((RepositoryItem) pBean).getItemDescriptor();
        if (info != null)
          return info;
      } catch (RepositoryException e) {
        throw new PropertyNotFoundException(e.getMessage(), e);
      }
    }
    List<DynamicPropertyDescriptor> list = new ArrayList<>();
    if (pBean instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) pBean).entrySet())
        list.add(new DynamicPropertyDescriptor(String.valueOf(e.getKey()),
            e.getValue() != null ? e.getValue().getClass() : Object.class, true, true));
    } else {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors())
        list.add(new DynamicPropertyDescriptor(pd.getName(), pd.getPropertyType(), pd.getReadMethod() != null,
            pd.getWriteMethod() != null));
    }
    DynamicPropertyDescriptor[] all = list.toArray(new DynamicPropertyDescriptor[0]);
    return new DynamicBeanInfo() {
      public DynamicPropertyDescriptor[] getPropertyDescriptors() { return all.clone(); }

      public DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
        for (DynamicPropertyDescriptor d : all)
          if (d.getName().equals(pName))
            return d;
        return null;
      }
    };
  }

  /** The descriptor of one property of pBean, null if it has none of that name. */
  public static DynamicPropertyDescriptor getPropertyDescriptor(Object pBean, String pName)
    throws IntrospectionException
  {
    return getBeanInfo(pBean).getPropertyDescriptor(pName);
  }

  public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    check(pBean, pName);
    if (pBean instanceof RepositoryItem && isItemProperty((RepositoryItem) pBean, pName)) {
      try {
        return ((RepositoryItem) pBean).getPropertyValue(pName);
      } catch (RuntimeException e) {
        throw new PropertyNotFoundException(e.getMessage(), e);
      }
    }
    if (pBean instanceof Map)
      return ((Map) pBean).get(pName);
    return invoke(pBean, pName, beanProperty(pBean, pName).getReadMethod());
  }

  public static void setPropertyValue(Object pBean, String pName, Object pValue) throws PropertyNotFoundException {
    check(pBean, pName);
    if (pBean instanceof RepositoryItem && isItemProperty((RepositoryItem) pBean, pName)) {
      if (!(pBean instanceof MutableRepositoryItem))
        throw new PropertyNotFoundException("Item " + pBean + " is not mutable; cannot set " + pName);
      try {
        ((MutableRepositoryItem) pBean).setPropertyValue(pName, pValue);
      } catch (RuntimeException e) {
        throw new PropertyNotFoundException(e.getMessage(), e);
      }
      return;
    }
    if (pBean instanceof Map) {
      ((Map) pBean).put(pName, pValue);
      return;
    }
    invoke(pBean, pName, beanProperty(pBean, pName).getWriteMethod(), pValue);
  }

  /** Follows a dotted path; a null on the way gives null. */
  public static Object getSubPropertyValue(Object pBean, String pPath) throws PropertyNotFoundException {
    check(pBean, pPath);
    Object value = pBean;
    for (String name : pPath.split("\\.")) {
      if (value == null)
        return null;
      value = getPropertyValue(value, name);
    }
    return value;
  }

  public static void setSubPropertyValue(Object pBean, String pPath, Object pValue) throws PropertyNotFoundException {
    check(pBean, pPath);
    int dot = pPath.lastIndexOf('.');
    setPropertyValue(parent(pBean, pPath, dot), pPath.substring(dot + 1), pValue);
  }

  /** Sets a dotted path from text, converted by the type of the target property. */
  public static void setSubPropertyValueFromString(Object pBean, String pPath, String pText)
    throws PropertyNotFoundException
  {
    check(pBean, pPath);
    int dot = pPath.lastIndexOf('.');
    Object target = parent(pBean, pPath, dot);
    String name = pPath.substring(dot + 1);
    Object value = pText;
    DynamicPropertyDescriptor pd;
    try {
      pd = getPropertyDescriptor(target, name);
    } catch (PropertyNotFoundException e) {
      throw e;
    } catch (IntrospectionException e) {
      throw new PropertyNotFoundException(e.getMessage(), e);
    }
    Class type = pd != null ? pd.getPropertyType() : null;
    if (pText != null && type != null && type != String.class && type != Object.class) {
      PropertyEditor editor = PropertyEditors.getPropertyEditor(type);
      if (editor != null) {
        editor.setAsText(pText);
        value = editor.getValue();
      }
    }
    setPropertyValue(target, name, value);
  }

  private static Object parent(Object pBean, String pPath, int pDot) throws PropertyNotFoundException {
    Object target = pDot < 0 ? pBean : getSubPropertyValue(pBean, pPath.substring(0, pDot));
    if (target == null)
      throw new PropertyNotFoundException("Cannot set " + pPath + ": " + pPath.substring(0, pDot) + " is null");
    return target;
  }

  private static void check(Object pBean, String pName) throws PropertyNotFoundException {
    if (pBean == null || pName == null)
      throw new PropertyNotFoundException("No property " + pName + " of bean " + pBean);
  }

  /** True if the item's descriptor has the property (or the item has no descriptor to ask). */
  private static boolean isItemProperty(RepositoryItem pItem, String pName) {
    try {
      DynamicBeanInfo info = pItem.getItemDescriptor();
      return info == null || info.hasProperty(pName) || findBeanProperty(pItem, pName) == null;
    } catch (RepositoryException e) {
      return true;
    }
  }

  private static PropertyDescriptor findBeanProperty(Object pBean, String pName) {
    try {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors())
        if (pd.getName().equals(pName))
          return pd;
    } catch (IntrospectionException e) {
    }
    return null;
  }

  private static PropertyDescriptor beanProperty(Object pBean, String pName) throws PropertyNotFoundException {
    PropertyDescriptor pd = findBeanProperty(pBean, pName);
    if (pd == null)
      throw new PropertyNotFoundException("No property " + pName + " in " + pBean.getClass().getName());
    return pd;
  }

  private static Object invoke(Object pBean, String pName, Method pMethod, Object... pArgs)
    throws PropertyNotFoundException
  {
    if (pMethod == null)
      throw new PropertyNotFoundException("Property " + pName + " of " + pBean.getClass().getName()
          + (pArgs.length == 0 ? " is not readable" : " is not writable"));
    try {
      return pMethod.invoke(pBean, pArgs);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      throw new PropertyNotFoundException("Error accessing " + pName + ": " + t, t);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new PropertyNotFoundException("Cannot access " + pName + " of " + pBean.getClass().getName() + ": " + e, e);
    }
  }
}
