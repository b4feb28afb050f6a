/* Stand-in for the host container's JSON tokener, handing on to org.json. */
package atg.json;

public class JSONTokener {
  private final org.json.JSONTokener mTokener;

  public JSONTokener(String pText) { mTokener = new org.json.JSONTokener(pText); }

  /** The next value: String, Number, Boolean, JSONArray, org.json.JSONObject, or null for JSON null. */
  public Object nextValue() throws JSONException {
    try {
      Object value = mTokener.nextValue();
      if (value == org.json.JSONObject.NULL)
        return null;
      return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage(), e);
    }
  }
}
