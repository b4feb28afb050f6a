/* Stand-in for the host container's component registry and program start: components from layered config dirs. */
package atg.nucleus;

import atg.nucleus.annotation.Service;
import atg.nucleus.logging.ApplicationLoggingImpl;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Components are created on first use from &lt;path&gt;.properties, merged over the config dirs (later ones win;
 * "key+=" appends to the value of earlier ones). "$class" names a public no-arg class; every other key sets the
 * bean property of that name from its text, or adds the listed components to the event set of that name.
 */
public class Nucleus {
  private static volatile Nucleus sGlobalNucleus;
  private static final ApplicationLoggingImpl sLog = new ApplicationLoggingImpl("/Nucleus");

  private final List<File> mConfigDirs = new ArrayList<>();
  private final Map<String, Object> mComponents = new HashMap<>();
  private final List<GenericService> mStarted = new ArrayList<>();

  /** A Nucleus over the given config dirs (default "config"); not started nor global. */
  public Nucleus(String... pConfigDirs) {
    for (String dir : pConfigDirs == null || pConfigDirs.length == 0 ? new String[] { "config" } : pConfigDirs)
      mConfigDirs.add(new File(dir));
  }

  public static Nucleus getGlobalNucleus() { return sGlobalNucleus; }

  /** Boots a Nucleus over pConfigDirs: makes it global and resolves the initialServices of /Initial.properties. */
  public static Nucleus startNucleus(String... pConfigDirs) {
    Nucleus nucleus = new Nucleus(pConfigDirs);
    sGlobalNucleus = nucleus;
    Map<String, String> initial = nucleus.loadProperties("/Initial");
    if (initial == null)
      sLog.logWarning("No /Initial.properties in " + nucleus.mConfigDirs);
    else
      for (String path : split(initial.get("initialServices")))
        if (nucleus.resolveName(path) == null)
          sLog.logError("Initial service " + path + " did not start");
    return nucleus;
  }

  /** Starts the Nucleus over the config dirs given (default "config") and keeps running. */
  public static void main(String[] pArgs) throws InterruptedException {
    Nucleus nucleus = startNucleus(pArgs);
    Runtime.getRuntime().addShutdownHook(new Thread(nucleus::shutdown));
    System.out.println("Nucleus started with config " + nucleus.mConfigDirs + " (Ctrl-C stops it)");
    Thread.currentThread().join();
  }

  /** The first config dir. */
  public File getConfigDirectory() { return mConfigDirs.get(0); }

  /** The file at pPath (e.g. /atg/x/Foo.xml) in the last config dir that has it, null if none has. */
  public File resolveConfigFile(String pPath) {
    for (int i = mConfigDirs.size() - 1; i >= 0; i--) {
      File file = new File(mConfigDirs.get(i), pPath);
      if (file.exists())
        return file;
    }
    return null;
  }

  /** The component at pPath, created, configured and started on first use; null if there is none or it failed. */
  public synchronized Object resolveName(String pPath) {
    if (pPath == null || pPath.trim().isEmpty())
      return null;
    String path = normalize(pPath);
    Object component = mComponents.get(path);
    if (component != null)
      return component;
    Map<String, String> props = loadProperties(path);
    return props == null ? null : create(path, props);
  }

  /** The registered component at pPath, without creating it. */
  synchronized Object findComponent(String pPath) { return mComponents.get(normalize(pPath)); }

  /** The started services, in start order. */
  synchronized List<GenericService> getStartedServices() { return new ArrayList<>(mStarted); }

  /** Stops the services this Nucleus started, last first, and clears the global Nucleus. */
  public void shutdown() {
    List<GenericService> started;
    synchronized (this) {
      started = new ArrayList<>(mStarted);
      mStarted.clear();
      mComponents.clear();
    }
    Collections.reverse(started);
    for (GenericService service : started) {
      try {
        service.stopService();
      } catch (Exception e) {
        sLog.logError("Error stopping " + service.getAbsoluteName() + ": " + e.getMessage(), e);
      }
    }
    if (sGlobalNucleus == this)
      sGlobalNucleus = null;
  }

  private static String normalize(String pPath) {
    String path = pPath.trim();
    if (!path.startsWith("/"))
      path = "/" + path;
    return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  private static List<String> split(String pList) {
    List<String> parts = new ArrayList<>();
    if (pList != null)
      for (String part : pList.split(","))
        if (!part.trim().isEmpty())
          parts.add(part.trim());
    return parts;
  }

  /** The properties of pPath merged over the config dirs, in file order; null if no dir has the file. */
  private Map<String, String> loadProperties(String pPath) {
    Map<String, String> props = null;
    for (File dir : mConfigDirs) {
      File file = new File(dir, pPath + ".properties");
      if (!file.isFile())
        continue;
      Map<String, String> merged = props = props != null ? props : new LinkedHashMap<>();
      Properties layer = new Properties() {
        public synchronized Object put(Object pKey, Object pValue) {
          String key = ((String) pKey).trim(), value = (String) pValue;
          if (key.endsWith("+")) {
            key = key.substring(0, key.length() - 1).trim();
            String old = merged.get(key);
            if (old != null && !old.trim().isEmpty())
              value = value.trim().isEmpty() ? old : old + "," + value;
          }
          return merged.put(key, value);
        }
      };
      try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
        layer.load(in);
      } catch (IOException e) {
        sLog.logError("Cannot read " + file + ": " + e.getMessage());
      }
    }
    return props;
  }

  private Object create(String pPath, Map<String, String> pProps) {
    String className = pProps.get("$class");
    if (className == null || className.trim().isEmpty()) {
      sLog.logError("Component " + pPath + " has no $class");
      return null;
    }
    Object bean;
    try {
      bean = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader())
        .getConstructor().newInstance();
    } catch (Exception | LinkageError e) {
      sLog.logError("Cannot create " + pPath + " of class " + className.trim() + ": " + e);
      return null;
    }
    // Registered before configuring, so components referring back to it (cycles) find it.
    mComponents.put(pPath, bean);
    try {
      configure(pPath, bean, pProps);
      Service service = bean.getClass().getAnnotation(Service.class);
      if (service != null)
        for (String name : service.requiredProperties())
          if (readProperty(bean, name) == null)
            throw new ConfigException("Required property " + name + " of " + pPath + " is not set");
      if (bean instanceof GenericService) {
        GenericService gs = (GenericService) bean;
        gs.setName(pPath.substring(pPath.lastIndexOf('/') + 1));
        gs.setAbsoluteName(pPath);
        gs.setNucleus(this);
        gs.startService();
        mStarted.add(gs);
      }
      return bean;
    } catch (ServiceException e) {
      sLog.logError("Error starting " + pPath + ": " + e.getMessage(), e.getCause());
    } catch (ConfigException e) {
      sLog.logError(e.getMessage());
    } catch (Exception e) {
      Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
      sLog.logError("Error creating " + pPath + ": " + t, t);
    }
    mComponents.remove(pPath);
    return null;
  }

  private void configure(String pPath, Object pBean, Map<String, String> pProps) throws Exception {
    BeanInfo info = Introspector.getBeanInfo(pBean.getClass());
    props:
    for (Map.Entry<String, String> entry : pProps.entrySet()) {
      String name = entry.getKey();
      if (name.startsWith("$"))
        continue;
      try {
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
          if (pd.getName().equals(name) && pd.getWriteMethod() != null) {
            pd.getWriteMethod().invoke(pBean, convert(entry.getValue(), pd.getPropertyType()));
            continue props;
          }
        }
        for (EventSetDescriptor esd : info.getEventSetDescriptors()) {
          if (name.equals(esd.getName()) || name.equals(esd.getName() + "Listeners")) {
            for (String path : split(entry.getValue()))
              esd.getAddListenerMethod().invoke(pBean, component(path, esd.getListenerType()));
            continue props;
          }
        }
      } catch (IllegalArgumentException e) {
        throw new ConfigException("Cannot set property " + name + " of " + pPath + ": " + e.getMessage());
      }
      throw new ConfigException("No writable property " + name + " in " + pBean.getClass().getName()
        + " (component " + pPath + ")");
    }
  }

  /** Converts config text to pType. */
  private Object convert(String pText, Class pType) {
    if (pType.isArray()) {
      List<String> parts = split(pText);
      Object array = Array.newInstance(pType.getComponentType(), parts.size());
      for (int i = 0; i < parts.size(); i++)
        Array.set(array, i, convert(parts.get(i), pType.getComponentType()));
      return array;
    }
    if (pType.isAssignableFrom(ArrayList.class) && pType != Object.class)
      return new ArrayList<>(split(pText));
    if (pType.isAssignableFrom(LinkedHashSet.class) && pType != Object.class)
      return new LinkedHashSet<>(split(pText));
    if (PropertyEditors.isSimple(pType))
      return PropertyEditors.convert(pText, pType);
    String text = pText.trim();
    PropertyEditor editor = PropertyEditorManager.findEditor(pType);
    if (editor != null) {
      editor.setAsText(text);
      return editor.getValue();
    }
    if (text.isEmpty())
      return null;
    if (text.startsWith("/"))
      return component(text, pType);
    if (pType == Object.class)
      return pText;
    throw new IllegalArgumentException("no conversion of \"" + text + "\" to " + pType.getName());
  }

  private Object component(String pPath, Class pType) {
    Object component = resolveName(pPath);
    if (component == null)
      throw new IllegalArgumentException("component " + pPath + " not found");
    if (!pType.isInstance(component))
      throw new IllegalArgumentException("component " + pPath + " is a " + component.getClass().getName()
        + ", not a " + pType.getName());
    return component;
  }

  private static Object readProperty(Object pBean, String pName) throws Exception {
    for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors())
      if (pd.getName().equals(pName) && pd.getReadMethod() != null)
        return pd.getReadMethod().invoke(pBean);
    throw new ConfigException("Required property " + pName + " of " + pBean.getClass().getName()
      + " has no getter");
  }

  /** A configuration error: logged with its message only. */
  private static class ConfigException extends Exception {
    ConfigException(String pMessage) { super(pMessage); }
  }
}
