/* Stand-in for the platform's SQL/data tracking configuration plug-in type: only the members this module calls (the
   module implements it). */
package com.rentedex.ctp.monitor.utils;

import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface MonitorTrackConfig {

    /** Whether data changes of the form are traced. */
    boolean needDataTrace(long formId) throws BusinessException;

    /** The tables to track (table name prefix -> description). */
    Map<String, String> getTrackTables() throws BusinessException;
}
