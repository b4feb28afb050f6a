/* Stand-in for the host container's string helpers: emptiness tests, joining, replacing and splitting. */
package atg.core.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class StringUtils {
  public static boolean isEmpty(String pString) { return pString == null || pString.length() == 0; }

  public static boolean isBlank(String pString) { return pString == null || pString.trim().length() == 0; }

  /** Appends the elements of pEnum to pOut, separated by pSeparator. */
  public static void makeList(Enumeration pEnum, String pSeparator, StringBuffer pOut) {
    for (boolean first = true; pEnum.hasMoreElements(); first = false) {
      if (!first)
        pOut.append(pSeparator);
      pOut.append(pEnum.nextElement());
    }
  }

  /** The elements of pEnum joined by pSeparator. */
  public static String makeList(Enumeration pEnum, String pSeparator) {
    StringBuffer out = new StringBuffer();
    makeList(pEnum, pSeparator, out);
    return out.toString();
  }

  /** pString with every occurrence of pFrom replaced by pTo; null stays null. */
  public static String replace(String pString, String pFrom, String pTo) {
    return pString == null || isEmpty(pFrom) ? pString : pString.replace(pFrom, pTo);
  }

  /** The parts of pString between occurrences of pSeparator (not trimmed); null for null, none for "". */
  public static String[] splitStringAtString(String pString, String pSeparator) {
    if (pString == null)
      return null;
    if (pString.isEmpty())
      return new String[0];
    if (isEmpty(pSeparator))
      return new String[] { pString };
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i; (i = pString.indexOf(pSeparator, start)) >= 0; start = i + pSeparator.length())
      parts.add(pString.substring(start, i));
    parts.add(pString.substring(start));
    return parts.toArray(new String[0]);
  }

  public static String[] splitStringAtCharacter(String pString, char pSeparator) {
    return splitStringAtString(pString, String.valueOf(pSeparator));
  }
}
