/* Stand-in for the host container's property editors: text to String, numbers, char, boolean, Class, File, Date, Map, Locale... */
package atg.nucleus;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.io.File;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class PropertyEditors {
  /** Date formats accepted, tried in order. */
  public static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

  /** The editor for pType: built in for the simple types, else java.beans.PropertyEditorManager's; null if none. */
  public static PropertyEditor getPropertyEditor(Class pType) {
    if (!isSimple(pType))
      return PropertyEditorManager.findEditor(pType);
    return new PropertyEditorSupport() {
      public void setAsText(String pText) { setValue(convert(pText, pType)); }
    };
  }

  /** True for the types {@link #convert} handles. */
  public static boolean isSimple(Class pType) {
    Class t = MethodType.methodType(pType).wrap().returnType();
    return t == String.class || t == Character.class || t == Boolean.class || Number.class.isAssignableFrom(t)
      && (t.getPackage() == Number.class.getPackage() || t == BigDecimal.class || t == BigInteger.class)
      || t == Class.class || t == File.class || Date.class.isAssignableFrom(t) || t == Locale.class
      || isMap(t);
  }

  private static boolean isMap(Class pType) {
    return Map.class.isAssignableFrom(pType)
      && (pType.isAssignableFrom(LinkedHashMap.class) || pType.isAssignableFrom(Properties.class));
  }

  /** Converts pText to the simple type pType; IllegalArgumentException if it cannot. Empty text is null but for String. */
  public static Object convert(String pText, Class pType) {
    Class t = MethodType.methodType(pType).wrap().returnType();
    if (pText == null || t == String.class)
      return pText;
    if (t == Character.class)
      return pText.isEmpty() ? null : pText.charAt(0);
    String text = pText.trim();
    if (text.isEmpty())
      return null;
    try {
      if (t == Class.class)
        return Class.forName(text, true, Thread.currentThread().getContextClassLoader());
      if (Date.class.isAssignableFrom(t)) {
        Date date = parseDate(text);
        return t == Date.class ? date : t.getConstructor(long.class).newInstance(date.getTime());
      }
      if (t == Locale.class)
        return Locale.forLanguageTag(text.replace('_', '-'));
      if (isMap(t)) {
        Map map = t.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap() : new Properties();
        for (String entry : text.split(",")) {
          int eq = entry.indexOf('=');
          if (eq < 0)
            throw new IllegalArgumentException("Expected key=value, got \"" + entry + "\"");
          map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        return map;
      }
      if (t == BigDecimal.class || t == BigInteger.class || t == File.class)
        return t.getConstructor(String.class).newInstance(text);
      return t.getMethod("valueOf", String.class).invoke(null, text);
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + pType.getName() + ": "
        + e.getCause(), e.getCause());
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + pType.getName() + ": " + e, e);
    }
  }

  /** Parses a date in one of {@link #DATE_FORMATS}. */
  public static Date parseDate(String pText) {
    String text = pText.trim();
    for (String format : DATE_FORMATS) {
      SimpleDateFormat f = new SimpleDateFormat(format);
      f.setLenient(false);
      ParsePosition pos = new ParsePosition(0);
      Date date = f.parse(text, pos);
      if (date != null && pos.getIndex() == text.length())
        return date;
    }
    throw new IllegalArgumentException("Date \"" + pText + "\" is not in format " + String.join(" or ", DATE_FORMATS));
  }
}
