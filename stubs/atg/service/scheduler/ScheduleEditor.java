/* Stand-in for the host container's Schedule property editor: "in 10 sec", "every 5 min", "every 1 hour in 30 sec". */
package atg.service.scheduler;

import java.beans.PropertyEditorSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text forms: "in N unit" runs once N units after the job is added; "every N unit" runs every N
 * units, the first time one period after it is added; "every N unit in M unit" runs first after M.
 * Units: ms/msec, s/sec/second(s), m/min/minute(s), h/hour(s), d/day(s).
 */
public class ScheduleEditor extends PropertyEditorSupport {
  static final Pattern TEXT = Pattern.compile(
    "(?:every\\s+(\\d+)\\s*([a-z]+))?\\s*(?:in\\s+(\\d+)\\s*([a-z]+))?", Pattern.CASE_INSENSITIVE);

  public void setAsText(String pText) {
    String text = pText == null ? "" : pText.trim();
    if (text.length() == 0) {
      setValue(null);
      return;
    }
    Matcher m = TEXT.matcher(text);
    if (!m.matches() || (m.group(1) == null && m.group(3) == null))
      throw new IllegalArgumentException("bad schedule \"" + pText + "\": use \"in 10 sec\" or \"every 5 min\"");
    long delay = m.group(3) == null ? -1 : millis(m.group(3), m.group(4));
    if (m.group(1) == null)
      setValue(new RelativeSchedule(delay));
    else {
      long period = millis(m.group(1), m.group(2));
      if (period <= 0)
        throw new IllegalArgumentException("bad schedule \"" + pText + "\": the period must be positive");
      setValue(new PeriodicSchedule(period, delay < 0 ? period : delay));
    }
  }

  static long millis(String pCount, String pUnit) {
    long n = Long.parseLong(pCount);
    String u = pUnit.toLowerCase();
    if (u.equals("ms") || u.startsWith("msec") || u.startsWith("milli"))
      return n;
    if (u.equals("s") || u.startsWith("sec"))
      return n * 1000L;
    if (u.equals("m") || u.startsWith("min"))
      return n * 60000L;
    if (u.equals("h") || u.startsWith("hour") || u.equals("hr") || u.equals("hrs"))
      return n * 3600000L;
    if (u.equals("d") || u.startsWith("day"))
      return n * 86400000L;
    throw new IllegalArgumentException("unknown time unit \"" + pUnit + "\"");
  }

  public String getAsText() {
    Object v = getValue();
    return v == null ? "" : v.toString();
  }
}
