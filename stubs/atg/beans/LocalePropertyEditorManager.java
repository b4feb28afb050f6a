/* Stand-in for the host container's property editor lookup by type (same editors as the Nucleus config uses). */
package atg.beans;

import atg.nucleus.PropertyEditors;

import java.beans.PropertyEditor;

public class LocalePropertyEditorManager {
  /** The editor converting text to pType, or null if there is none. */
  public static PropertyEditor getPropertyEditor(Class pType) { return PropertyEditors.getPropertyEditor(pType); }
}
