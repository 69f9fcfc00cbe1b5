/* Stand-in for the utility library's log output: only the members this module calls (hands on to commons-logging). */
package org.songjian.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LogUtils {

    public static final int C_iOutType_Debug = 0;
    public static final int C_iOutType_Info = 1;
    public static final int C_iOutType_Warn = 2;
    public static final int C_iOutType_Error = 3;

    private static final Log LOGGER = LogFactory.getLog(LogUtils.class);

    private LogUtils() {
    }

    /** Debug output; the text is a format only when arguments are given. */
    public static void outDebugFmt(String aFormat, Object... aArgs) {
        if (!LOGGER.isDebugEnabled() || aFormat == null) {
            return;
        }
        LOGGER.debug(aArgs == null || aArgs.length == 0 ? aFormat : String.format(aFormat, aArgs));
    }

    /** Output of the given type (C_iOutType_*); unknown types count as errors. */
    public static void outLog(int aType, String aMsg) {
        switch (aType) {
            case C_iOutType_Debug:
                LOGGER.debug(aMsg);
                break;
            case C_iOutType_Info:
                LOGGER.info(aMsg);
                break;
            case C_iOutType_Warn:
                LOGGER.warn(aMsg);
                break;
            default:
                LOGGER.error(aMsg);
                break;
        }
    }
}
