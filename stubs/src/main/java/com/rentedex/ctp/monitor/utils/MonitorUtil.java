/* Stand-in for the platform's SQL tracking helper: only the members this module calls. */
package com.rentedex.ctp.monitor.utils;

import java.util.Map;

import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackTableCfg;

public class MonitorUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(MonitorUtil.class);

    /** Puts the tables every MonitorTrackConfig plug-in names into the tracking configuration (replacing those held). */
    public static void loadTrackTables(JMTrackTableCfg cfg) {
        cfg.clearTrackTables();
        Map<String, MonitorTrackConfig> configs = AppContext.getBeansOfType(MonitorTrackConfig.class);
        if (configs == null) {
            return;
        }
        for (MonitorTrackConfig c : configs.values()) {
            try {
                Map<String, String> tables = c.getTrackTables();
                if (tables != null) {
                    for (String table : tables.keySet()) {
                        cfg.addTrackTable(table);
                    }
                }
            } catch (BusinessException e) {
                LOGGER.error("读取跟踪表配置失败：" + e.getMessage(), e);
            }
        }
    }
}
