/* Stand-in for the platform's MonitorTrackConfig: only the members this module calls. */
package com.rentedex.ctp.monitor.utils;

public interface MonitorTrackConfig {
}
