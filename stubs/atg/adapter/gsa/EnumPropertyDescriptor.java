/* Stand-in for the host container's enumerated property descriptor: option values and their integer codes. */
package atg.adapter.gsa;

import atg.repository.RepositoryPropertyDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnumPropertyDescriptor extends RepositoryPropertyDescriptor {
  private final Map<String, Integer> mCodes = new LinkedHashMap<>();

  public EnumPropertyDescriptor(String pName) { super(pName); }

  public void addOption(String pValue, Integer pCode) { mCodes.put(pValue, pCode); }

  /** The option values in definition order. */
  public String[] getValues() { return mCodes.keySet().toArray(new String[0]); }

  /** The code of an option value, null if it is not an option. */
  public Integer convertValueToCode(String pValue) { return mCodes.get(pValue); }

  /** The option value of a code, null if no option has it. */
  public String convertCodeToValue(Integer pCode) {
    for (Map.Entry<String, Integer> option : mCodes.entrySet())
      if (option.getValue().equals(pCode))
        return option.getKey();
    return null;
  }
}
