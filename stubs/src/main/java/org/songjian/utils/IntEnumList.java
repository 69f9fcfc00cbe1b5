/* Stand-in for the utility library's int-to-name table: only the members this module calls. */
package org.songjian.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Pairs int keys with names: keys[i] with values[i]. Names match exactly.
 */
public class IntEnumList {

    private final Map<Integer, String> fKeyToValue = new HashMap<Integer, String>();
    private final Map<String, Integer> fValueToKey = new HashMap<String, Integer>();
    private String fKeyMsg = "key";
    private String fValueMsg = "value";

    public IntEnumList(int[] aKeys, String[] aValues) {
        ExceptionUtils.checkNull(aKeys, "keys");
        ExceptionUtils.checkNull(aValues, "values");
        ExceptionUtils.assertFormatNot(aKeys.length != aValues.length, "keys and values differ in length (%d, %d)",
                aKeys.length, aValues.length);
        for (int i = 0; i < aKeys.length; i++) {
            fKeyToValue.put(aKeys[i], aValues[i]);
            fValueToKey.put(aValues[i], aKeys[i]);
        }
    }

    /** The name used for keys in error messages. */
    public void setKeyMsg(String aKeyMsg) {
        fKeyMsg = aKeyMsg;
    }

    /** The name used for values in error messages. */
    public void setValueMsg(String aValueMsg) {
        fValueMsg = aValueMsg;
    }

    /** The name of a key; an unknown key raises. */
    public String getValue(int aKey) {
        String result = fKeyToValue.get(aKey);
        if (result == null) {
            ExceptionUtils.raiseExceptionFormat("unknown %s key: %d", fKeyMsg, aKey);
        }
        return result;
    }

    /** The key of a name, or null for an unknown name (fValueMsg names values in messages only). */
    public Integer getKey(String aValue) {
        if (aValue == null) {
            return null;
        }
        return fValueToKey.get(aValue);
    }
}
