/* Stand-in for the host container's date utilities: the reporting periods, computed from now with joda-time. */
package atg.common.util;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Each period starts at 00:00 of a day. "To date" periods end now; each "prior" one is the same
 * span one period (week, month, quarter, year, 14 days) earlier.
 */
public class DateTimeUtils {
  static DateTime today() { return new DateTime().withTimeAtStartOfDay(); }

  static Interval toDate(DateTime pStart, DateTime pNow, Period pShift) {
    return new Interval(pStart.minus(pShift), pNow.minus(pShift));
  }

  static DateTime quarterStart(DateTime pDay) {
    return pDay.withDayOfMonth(1).withMonthOfYear((pDay.getMonthOfYear() - 1) / 3 * 3 + 1);
  }

  /** First of this month 00:00 to now. */
  public static Interval monthToDate() { return toDate(today().withDayOfMonth(1), new DateTime(), Period.ZERO); }

  /** First day of this quarter 00:00 to now. */
  public static Interval quarterToDate() { return toDate(quarterStart(today()), new DateTime(), Period.ZERO); }

  /** The 14 days ending now: 00:00 thirteen days ago to now. */
  public static Interval last14Days() { return toDate(today().minusDays(13), new DateTime(), Period.ZERO); }

  /** last14Days 14 days earlier. */
  public static Interval priorLast14Days() { return toDate(today().minusDays(13), new DateTime(), Period.days(14)); }

  /** Monday of last week 00:00 to this time last week. */
  public static Interval priorWeekToDate() { return toDate(today().withDayOfWeek(1), new DateTime(), Period.weeks(1)); }

  /** First of last month 00:00 to this time of day last month. */
  public static Interval priorMonthToDate() { return toDate(today().withDayOfMonth(1), new DateTime(), Period.months(1)); }

  /** First day of the previous quarter 00:00 to the same point in that quarter. */
  public static Interval priorQuarterToDate() { return toDate(quarterStart(today()), new DateTime(), Period.months(3)); }

  /** January 1 of last year 00:00 to this time last year. */
  public static Interval priorYearToDate() { return toDate(today().withDayOfYear(1), new DateTime(), Period.years(1)); }

  /** The whole of last year: January 1 of last year 00:00 to January 1 of this year 00:00. */
  public static Interval priorYearEnd() {
    DateTime yearStart = today().withDayOfYear(1);
    return new Interval(yearStart.minusYears(1), yearStart);
  }
}
