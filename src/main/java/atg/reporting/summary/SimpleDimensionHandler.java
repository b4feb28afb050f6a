package atg.reporting.summary;

import atg.nucleus.GenericService;

/**
 * Base of the summary dimension handlers: names the property of a
 * log record that identifies its dimension value.
 */
public class SimpleDimensionHandler extends GenericService {

  private String mDimensionIdentifierPropertyName;

  /**
   * @return the name of the log record property that holds the dimension key
   */
  public String getDimensionIdentifierPropertyName() {
    return mDimensionIdentifierPropertyName;
  }

  public void setDimensionIdentifierPropertyName(String pDimensionIdentifierPropertyName) {
    mDimensionIdentifierPropertyName = pDimensionIdentifierPropertyName;
  }
}
