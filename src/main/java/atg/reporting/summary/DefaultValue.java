package atg.reporting.summary;

/**
 * A dimension handler that has a value for records without a dimension value.
 */
public interface DefaultValue {
  public Object getDefaultValue() throws ReportSummaryException;
}
