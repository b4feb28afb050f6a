/* Stand-in for the host container's property editor that turns config text into an RqlStatement. */
package atg.repository.rql;

import atg.repository.RepositoryException;

import java.beans.PropertyEditorSupport;

public class RqlStatementEditor extends PropertyEditorSupport {
  public void setAsText(String pText) {
    try {
      setValue(pText == null || pText.trim().isEmpty() ? null : RqlStatement.parseRqlStatement(pText.trim()));
    } catch (RepositoryException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public String getAsText() { return getValue() == null ? null : getValue().toString(); }
}
