/* Stand-in for the platform's JDBC tracking helpers: only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProxyDriverUtils {

    private static final Pattern C_pTable = Pattern.compile(
            "\\b(?:from|join|into|update|table)\\s+((?:[`\"\\[]?\\w+[`\"\\]]?\\.)?[`\"\\[]?(\\w+)[`\"\\]]?)",
            Pattern.CASE_INSENSITIVE);

    private ProxyDriverUtils() {
    }

    /** True when aStr starts with aPrefix, ignoring case; false when either is null. */
    public static boolean startWithIgnoreCase(String aStr, String aPrefix) {
        if (aStr == null || aPrefix == null) {
            return false;
        }
        return aStr.regionMatches(true, 0, aPrefix, 0, aPrefix.length());
    }

    /**
     * The table names a statement names after FROM, JOIN, INTO, UPDATE or TABLE (without schema and
     * quotes, each once, in order), or null when it names none.
     */
    public static List<String> getTableNames(String aSQL) {
        if (aSQL == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        Matcher fMatcher = C_pTable.matcher(aSQL);
        while (fMatcher.find()) {
            String fName = fMatcher.group(2);
            if ("select".equalsIgnoreCase(fName) || "dual".equalsIgnoreCase(fName)) {
                continue;
            }
            boolean fFound = false;
            for (String fOld : result) {
                if (fOld.equalsIgnoreCase(fName)) {
                    fFound = true;
                    break;
                }
            }
            if (!fFound) {
                result.add(fName);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
