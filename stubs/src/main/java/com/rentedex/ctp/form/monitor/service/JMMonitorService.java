/* Stand-in for the platform's form run monitor: only the members this module calls. Form operations are timed as
   calls of the platform's JDBC tracking (tags: run type, form id, method, user), kept per hour; the monitor pages
   read them back as JSON. */
package com.rentedex.ctp.form.monitor.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.monitor.utils.CAP4MonitorUtil;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.form.monitor.enums.FormRunTypeEnum;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMTimeObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class JMMonitorService {

    /** Name of the time tree that holds the form calls (hourly segments). */
    public static final String TIME_OBJ_NAME = "formRun";
    private static final long SEGMENT_MILLIS = 60L * 60L * 1000L;

    private JMTimeObject timeObject() {
        synchronized (JMMonitorService.class) {
            JMTimeObject obj = JMTrackUtils.getJmTimeGroup().getTimeObj(TIME_OBJ_NAME);
            if (obj == null) {
                obj = new JMTimeObject(TIME_OBJ_NAME, SEGMENT_MILLIS);
                JMTrackUtils.getJmTimeGroup().addTimeObj(obj);
            }
            return obj;
        }
    }

    /** Starts timing a form operation. */
    public JMCallingObj putJMCall(Long formId, String runType, String method, String userName) throws BusinessException {
        timeObject();
        return new JMCallingObj(runType == null || runType.isEmpty() ? "-" : runType, String.valueOf(formId),
                method == null ? "-" : method, userName == null ? "-" : userName);
    }

    public JMCallingObj putJMCall(Long formId, FormRunTypeEnum runType, String method, String userName) throws BusinessException {
        return putJMCall(formId, runType == null ? null : runType.name(), method, userName);
    }

    /** Ends the timing of an operation (nothing when it never started). */
    public void endJMCall(JMCallingObj call) throws BusinessException {
        if (call != null) {
            call.end();
        }
    }

    /**
     * The monitored calls as JSON: level 1 lists the hourly segments; deeper levels list, under the segment starting at
     * timeStep (ms), the nodes on the path given by parentTags ("a/b"). runType keeps only calls of that run type.
     */
    public String getJMMonitor(String runType, int level, long timeStep, String parentTags, String fileName) {
        JMObject root = timeObject().copyToReport();
        String begin = root.getChilds().isEmpty() ? "" : root.getChilds().get(0).getTag();
        return toJson(root, runType, level, timeStep, parentTags) + CAP4MonitorUtil.MONITOR_DATA_SEPARATOR + JSON.toJSONString(begin);
    }

    /** The stored calls of an earlier day (file jmmonitor/<day>.json under the base folder), as getJMMonitor gives them. */
    public String getHistoryData(String fileName, String runType, int level, long timeStep) {
        File f = new File(new File(SystemEnvironment.getBaseFolder(), "jmmonitor"), fileName + ".json");
        String data = JSON.toJSONString(new ArrayList<Object>());
        if (f.isFile()) {
            try {
                data = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // an unreadable day shows as empty
            }
        }
        return data + CAP4MonitorUtil.MONITOR_DATA_SEPARATOR + JSON.toJSONString(fileName);
    }

    private static String toJson(JMObject root, String runType, int level, long timeStep, String parentTags) {
        List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
        if (level <= 1) {
            for (JMObject seg : root.getChilds()) {
                nodes.add(node(seg.getTag(), runType == null || runType.isEmpty() ? seg : seg.getChild(runType)));
            }
        } else {
            String segName = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeStep - timeStep % SEGMENT_MILLIS));
            JMObject cur = root.getChild(segName);
            if (cur != null && runType != null && !runType.isEmpty()) {
                cur = cur.getChild(runType);
            }
            if (cur != null && parentTags != null && !parentTags.isEmpty()) {
                for (String tag : parentTags.split("/")) {
                    cur = cur == null ? null : cur.getChild(tag);
                }
            }
            if (cur != null) {
                for (JMObject child : cur.getChilds()) {
                    nodes.add(node(child.getTag(), child));
                }
            }
        }
        return JSON.toJSONString(nodes);
    }

    /** One node: its name, and the calls counted under it (none when counted is null). */
    private static Map<String, Object> node(String name, JMObject c) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", name);
        m.put("count", c == null ? 0 : c.getCallCount());
        m.put("time", c == null ? 0 : c.getCallTime());
        return m;
    }
}
