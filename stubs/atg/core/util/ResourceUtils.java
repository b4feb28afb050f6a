/* Stand-in for the host container's resource message lookup: a bundle message formatted with MessageFormat. */
package atg.core.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceUtils {
  /**
   * The message pKey of pBundle (or, if null, of the bundle named pBundleName) formatted with pArgs.
   * A missing bundle or key gives the key followed by the arguments.
   */
  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object... pArgs) {
    if (pArgs == null)
      pArgs = new Object[0];
    try {
      if (pBundle == null && pBundleName == null)
        throw new MissingResourceException("no bundle", null, pKey);
      ResourceBundle bundle = pBundle != null ? pBundle : ResourceBundle.getBundle(pBundleName);
      return MessageFormat.format(bundle.getString(pKey), pArgs);
    } catch (MissingResourceException e) {
      return pArgs.length == 0 ? pKey : pKey + " " + Arrays.toString(pArgs);
    }
  }
}
