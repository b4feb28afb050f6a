/*
 * Supplies the fixed "last 14 days" reporting range to the interval loader it extends, by asking
 * DateTimeUtils for that range and handing back its ends as plain Dates.
 */
package atg.reporting.datawarehouse.loader;

import atg.common.util.DateTimeUtils;

import java.util.Date;

public class Last14DaysLoader
  extends AbstractIntervalLoader
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/Last14DaysLoader.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  public Date getStart()
  {
    // The range is fetched fresh on each call and not cached, then converted with toDate() to a
    // java.util.Date.
    return DateTimeUtils.last14Days().getStart().toDate();
  }

  //-------------------------------------
  public Date getEnd()
  {
    // Makes its own DateTimeUtils call, separate from the one in getStart().
    return DateTimeUtils.last14Days().getEnd().toDate();
  }
}
