/* Stand-in for the host container's address bean: the properties the project reads. */
package atg.core.util;

public class Address {
  private String mState;
  private String mCountry;

  public String getState() { return mState; }
  public void setState(String pState) { mState = pState; }
  public String getCountry() { return mCountry; }
  public void setCountry(String pCountry) { mCountry = pCountry; }
}
