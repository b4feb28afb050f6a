/* Stand-in for the host container's XMLFile property editor: a config path (last config layer having it), else a plain file path. */
package atg.xml;

import atg.nucleus.Nucleus;

import java.beans.PropertyEditorSupport;
import java.io.File;

public class XMLFileEditor extends PropertyEditorSupport {
  public void setAsText(String pText) {
    String name = pText == null ? "" : pText.trim();
    if (name.length() == 0) {
      setValue(null);
      return;
    }
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    File file = nucleus == null ? null : nucleus.resolveConfigFile(name);
    setValue(new XMLFile(name, file != null ? file : new File(name)));
  }

  public String getAsText() {
    Object v = getValue();
    return v == null ? "" : ((XMLFile) v).getXMLFileName();
  }
}
