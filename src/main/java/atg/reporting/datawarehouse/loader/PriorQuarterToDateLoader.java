/*
 * Supplies the prior-quarter-to-date reporting range to the interval loader it extends, by asking
 * DateTimeUtils for that range and handing back its start and end as java.util.Date values.
 */
package atg.reporting.datawarehouse.loader;

import atg.common.util.DateTimeUtils;

import java.util.Date;

public class PriorQuarterToDateLoader
  extends AbstractIntervalLoader
{
  //---------------------------------------------------------------------------
  // MEMBER VARIABLES
  //---------------------------------------------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/PriorQuarterToDateLoader.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------
  //-------------------------------------
  public Date getStart()
  {
    // The range is fetched fresh on each call and not cached, then converted with toDate().
    return DateTimeUtils.priorQuarterToDate().getStart().toDate();
  }

  //-------------------------------------
  public Date getEnd()
  {
    // Makes its own DateTimeUtils call, separate from the one in getStart().
    return DateTimeUtils.priorQuarterToDate().getEnd().toDate();
  }
}
