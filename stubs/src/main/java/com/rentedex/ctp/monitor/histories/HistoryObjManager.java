/* Stand-in for the platform's monitor history store (an SQLite file): only the members this module calls. Once
   started it saves, every hour and at stop, the form run monitor's figures: a row in the SQLite file and the day's
   JSON file (jmmonitor/<yyyy-MM-dd>.json under the base folder) that the monitor pages read. */
package com.rentedex.ctp.monitor.histories;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;

public class HistoryObjManager {

    private static final Log LOGGER = CtpLogFactory.getLog(HistoryObjManager.class);
    private static final HistoryObjManager INSTANCE = new HistoryObjManager();

    private volatile String conUrl;
    private ScheduledExecutorService scheduler;

    public static HistoryObjManager getInstance() {
        return INSTANCE;
    }

    /** The JDBC address of the SQLite file ("jdbc:sqlite:<path>"). */
    public void setConUrl(String conUrl) {
        this.conUrl = conUrl;
    }

    /** Makes the store and starts saving (once). */
    public synchronized void start() {
        if (scheduler != null || conUrl == null) {
            return;
        }
        String path = conUrl.startsWith("jdbc:sqlite:") ? conUrl.substring("jdbc:sqlite:".length()) : null;
        if (path != null && new File(path).getParentFile() != null) {
            new File(path).getParentFile().mkdirs();
        }
        try (Connection c = DriverManager.getConnection(conUrl); Statement st = c.createStatement()) {
            st.execute("create table if not exists history_obj (save_time integer, content text)");
        } catch (SQLException e) {
            LOGGER.error("监控历史库初始化失败：" + e.getMessage(), e);
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HistoryObjManager");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(this::save, 1, 1, TimeUnit.HOURS);
    }

    /** Saves the monitor's figures now. */
    public void save() {
        String json = new JMMonitorService().getJMMonitor(null, 1, 0L, null, null);
        try (Connection c = DriverManager.getConnection(conUrl);
                PreparedStatement ps = c.prepareStatement("insert into history_obj (save_time, content) values (?, ?)")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, json);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("监控历史保存失败：" + e.getMessage(), e);
        }
        File dir = new File(SystemEnvironment.getBaseFolder(), "jmmonitor");
        dir.mkdirs();
        try {
            FileUtils.writeStringToFile(new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".json"), json,
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("监控历史文件保存失败：" + e.getMessage(), e);
        }
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
            save();
        }
    }
}
