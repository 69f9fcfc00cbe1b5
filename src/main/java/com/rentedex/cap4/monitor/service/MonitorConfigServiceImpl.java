/*
 * Keeps monitoring settings in memory and applies them to SQL tracking at startup. initialize
 * seeds a default slow-SQL threshold entry and then calls loadConfigs. loadConfigs reads the row
 * for every ConfigEnum key through the DAO into the shared configs map, which getMonitorConfig
 * serves to other services. When the proxy JDBC driver is available, loadConfigs also starts the
 * background executor, the history store and the track-table setup. Tracked tables and the
 * callback are set before tracking is enabled, and the timeout and SQL-monitor flag are applied
 * last.
 */
package com.rentedex.cap4.monitor.service;

import com.rentedex.cap4.monitor.dao.MonitorConfigDao;
import com.rentedex.cap4.monitor.enums.ConfigEnum;
import com.rentedex.cap4.monitor.po.MonitorConfig;
import com.rentedex.cap4.task.Constants;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.monitor.histories.HistoryObjManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackTableCfg;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.monitor.utils.MonitorUtil;
import com.rentedex.ctp.report.utils.ReportDBUtils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.songjian.utils.BackgroundExecutor;
import org.songjian.utils.StreamUtils;
import org.songjian.utils.StringUtils;

public class MonitorConfigServiceImpl extends AbstractSystemInitializer implements MonitorConfigService {

    private static final Log log = LogFactory.getLog(MonitorConfigServiceImpl.class);

    /**
     * Entries are only put or replaced in this class, never removed, so a key the DAO returns
     * nothing for keeps its earlier value.
     */
    private Map<String, MonitorConfig> configs = new ConcurrentHashMap<>();

    private MonitorConfigDao monitorConfigDao;

    public void setMonitorConfigDao(MonitorConfigDao monitorConfigDao) {
        this.monitorConfigDao = monitorConfigDao;
    }

    @Override
    public MonitorConfig getMonitorConfig(String key) throws BusinessException {
        // Returns null for a key that was neither seeded nor loaded; only SlowSqlSection is
        // guaranteed a value after initialize.
        return configs.get(key);
    }



    public void initialize() {
        // Seeded before loading so the slow SQL timeout callback always finds thresholds; a stored
        // SlowSqlSection row replaces this default.
        MonitorConfig slowSqlSection = new MonitorConfig();
        // 普通毫秒,重要毫秒，紧急毫秒
        slowSqlSection.setValue("2000,5000,8000");
        configs.put(ConfigEnum.SlowSqlSection.getKey(), slowSqlSection);

        // Per-key DAO errors are already handled inside loadConfigs; this catch only logs what
        // escapes, so startup continues.
        try {
            loadConfigs();
        } catch (BusinessException e) {
            log.error("监控配置初始化失败！", e);
        }
    }

    private void initDevelopTrackCfg(JMTrackTableCfg fCfg) {
        // The properties file is looked up in this class's package; when it can't be read the
        // config is left unchanged.
        String fName = StreamUtils.getPackageResourceName(MonitorConfigServiceImpl.class, "developtrackcfg.properties");
        Properties fPps = StreamUtils.readResourceProperties_UTF8(fName);
        if (fPps == null)
            return;
        fCfg.setMatchTableNames(getBooleanPts(fPps, "matchtablename"));
        fCfg.setNullTableName(getBooleanPts(fPps, "nulltablename"));
    }

    /**
     * Missing or blank values give false; otherwise only "true" in any letter case gives true, so
     * "yes" or "1" also give false.
     */
    private final boolean getBooleanPts(Properties aPps, String aKey) {
        String ftemp = aPps.getProperty(aKey);
        if (StringUtils.isBlank(ftemp))
            return false;
        boolean result = Boolean.parseBoolean(ftemp);
        return result;
    }

    @Override
    public void loadConfigs() throws BusinessException {
        // Each key is fetched on its own, so one failing or missing row is logged or skipped
        // without stopping the rest.
        for (ConfigEnum configEnum : ConfigEnum.values()) {
            try {
                MonitorConfig monitorConfig = monitorConfigDao.getConfigByKey(configEnum.getKey());
                if (monitorConfig != null) {
                    configs.put(configEnum.getKey(), monitorConfig);
                }
            } catch (BusinessException e) {
                log.error("监控属性加载错误" + configEnum.getKey(), e);
            }
        }
        if (configs.containsKey(ConfigEnum.TriggerQueueFull.getKey())) {
            MonitorConfig monitorConfig = configs.get(ConfigEnum.TriggerQueueFull.getKey());
            // Integer.valueOf throws NumberFormatException on a non-numeric value, which
            // propagates out of loadConfigs.
            Constants.getTaskAndEventFullCount().getAndSet(Integer.valueOf(monitorConfig.getValue()));
        }
        // Without the proxy driver only the map and the queue-full count are applied; all SQL
        // tracking setup below is skipped.
        if (!JMTrackUtils.isProxyDriverOk())
            return;

        BackgroundExecutor.getBackgroundExecutor().start();
        // The hook stops the executor on JVM exit even if destroy is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                BackgroundExecutor.getBackgroundExecutor().stop(true);
            }
        }));

        HistoryObjManager fManager = HistoryObjManager.getInstance();
        fManager.setConUrl("jdbc:sqlite:" + SystemEnvironment.getBaseFolder() + "/monitor/historyobj.db");
        fManager.start();

        JMTrackTableCfg fCfg = JMTrackUtils.getTrackTableCfg();
        fCfg.setConUrl("jdbc:sqlite:" + SystemEnvironment.getBaseFolder() + "/monitor/tracksave.db");
        // Starts from 1, the MySQL value, so an unrecognised database keeps 1 after the log
        // message.
        fCfg.setDbType(1);
        if (ReportDBUtils.isMySQLRuntime()) {
            fCfg.setDbType(1);
        } else if (ReportDBUtils.isOracleRuntime()) {
            fCfg.setDbType(0);
        } else if (ReportDBUtils.isPostgreSQLRuntime()) {
            fCfg.setDbType(3);
        } else if(ReportDBUtils.isSQLServerRuntime()){
            fCfg.setDbType(2);
        }else {
            log.info("SQL监控初始化，设定跟踪的数据库类型失败！");
        }
        // Development flags are applied after the database type and before the track tables are
        // loaded.
        initDevelopTrackCfg(fCfg);

        MonitorUtil.loadTrackTables(fCfg);

        JMManager.regTrackCallback();

        // Enabled only after the tables are loaded and the callback is registered.
        fCfg.enableTrackTable();

        //超时时间
        if (configs.containsKey(ConfigEnum.SlowSqlTime.getKey())) {
            MonitorConfig monitorConfig = configs.get(ConfigEnum.SlowSqlTime.getKey());
            // Long.valueOf throws NumberFormatException on a non-numeric value.
            JMManager.setSQLTimeOut(Long.valueOf(monitorConfig.getValue()));
        }
        //是否监控sql
        if (configs.containsKey(ConfigEnum.NeedSqlSum.getKey())) {
            MonitorConfig monitorConfig = configs.get(ConfigEnum.NeedSqlSum.getKey());
            // Boolean.valueOf gives true only for "true" in any letter case; anything else turns
            // SQL monitoring off.
            JMTrackUtils.setNeedSqlMonitor(Boolean.valueOf(monitorConfig.getValue()));
        }


    }

    @Override
    public void init() throws BusinessException {

    }

    @Override
    public void destroy() {
        BackgroundExecutor.getBackgroundExecutor().stop(true);
    }
}
