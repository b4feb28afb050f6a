/* Stand-in for the host container's JSON array, handing on to org.json. */
package atg.json;

import java.util.List;

public class JSONArray {
  private final org.json.JSONArray mArray;

  public JSONArray(String pText) throws JSONException {
    try {
      mArray = new org.json.JSONArray(pText);
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage(), e);
    }
  }

  JSONArray(org.json.JSONArray pArray) { mArray = pArray; }

  /** The elements as Java values: nested arrays as Lists, objects as Maps, JSON null as null. */
  public Object[] toArray() { return mArray.toList().toArray(); }

  /** The elements in an array of pArray's type (an element of another type throws ArrayStoreException). */
  public <T> T[] toArray(T[] pArray) {
    List<Object> list = mArray.toList();
    return list.toArray(pArray);
  }

  public String toString() { return mArray.toString(); }
}
