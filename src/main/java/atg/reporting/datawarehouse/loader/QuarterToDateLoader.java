package atg.reporting.datawarehouse.loader;

import atg.common.util.DateTimeUtils;

import java.util.Date;

/**
 *  This class is the 'Quarter To Date' implmentation of the interval Loader.
 *  Its interval runs from the start of the current quarter to date.
 */
public class QuarterToDateLoader
  extends AbstractIntervalLoader
{
  //-------------------------------------
  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/QuarterToDateLoader.java#2 $$Change: 651448 $";

  //-------------------------------------
  /**
   * Returns the start date
   * @return the start date
   */
  @Override
  public Date getStart() {
    // Each getter evaluates the quarter-to-date interval afresh, so start and end come from two
    // separate calls, not from one shared interval.
    return DateTimeUtils.quarterToDate().getStart().toDate();
  }

  /**
   * Returns the end date
   * @return the end date
   */
  @Override
  public Date getEnd() {
    return DateTimeUtils.quarterToDate().getEnd().toDate();
  }
}
