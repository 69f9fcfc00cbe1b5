/* Stand-in for the platform's performance settings: only the members this module calls. The settings are the host's
 * system properties. */
package com.rentedex.ctp.common.config;

import com.rentedex.ctp.common.constants.SystemProperties;

public final class PerformanceConfig {

    private static final PerformanceConfig INSTANCE = new PerformanceConfig();

    private PerformanceConfig() {
    }

    public static PerformanceConfig getInstance() {
        return INSTANCE;
    }

    /** The setting's value, or null when it is not set. */
    public String getConfig(String key) {
        return SystemProperties.getInstance().getProperty(key);
    }
}
