/* Stand-in for the host container's JSON failure (text that org.json cannot parse). */
package atg.json;

public class JSONException extends Exception {
  public JSONException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
