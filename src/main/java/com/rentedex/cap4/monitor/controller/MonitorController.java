/*
 * Serves the monitoring pages of a Spring MVC back office to users with the business-designer
 * role. Most handlers only return a view name, and some return null so that no view is rendered.
 * The nav page reads counts from the task and slow-SQL services. The report handlers read the SQL
 * and time tracking data held by JMTrackUtils, and clear() resets that data. perfSum turns the
 * hourly tracking tree into per-form rows with pass/fail marks. JMIndex and getNextNode look up
 * the jmMonitorService bean on each call and choose history or live data by the requested file
 * name.
 */
package com.rentedex.cap4.monitor.controller;

import com.rentedex.cap4.form.control.ControlManager;
import com.rentedex.cap4.monitor.po.CapConfigLog;
import com.rentedex.cap4.monitor.po.CapDataLog;
import com.rentedex.cap4.monitor.service.CapLogService;
import com.rentedex.cap4.monitor.service.MonitorConfigService;
import com.rentedex.cap4.monitor.service.SlowSqlService;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.cap4.validity.service.CloudResourceManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMSumObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMTimeObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.OutSumInfo;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * CAP4 管理入口
 */
@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
public class MonitorController extends BaseController {
    // cap4 慢SQL服务
    private SlowSqlService slowSqlService;
    // cap4 后台任务控制器
    private TaskExecuteManager taskExecuteManager;
    // cap4 监控配置服务
    private MonitorConfigService monitorConfigService;
    // cap4 日志服务
    private CapLogService capLogService;
    private CloudResourceManager cloudResourceManager;
    
    // Read only by cloud(); like the other collaborators it is filled by its setter and stays null
    // until that is called.
    private ControlManager controlManager;


    public void setControlManager(ControlManager controlManager) {
        this.controlManager = controlManager;
    }

    public void setCloudResourceManager(CloudResourceManager cloudResourceManager) {
        this.cloudResourceManager = cloudResourceManager;
    }

    public void setCapLogService(CapLogService capLogService) {
        this.capLogService = capLogService;
    }

    // 首页
    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns the main view name with no model data.
        return new ModelAndView("cap4/monitor/main");
    }
    
    // 云存储测试
    public ModelAndView cloud(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The control list is fetched and dropped; the null return means no view is rendered for
        // this request.
        controlManager.getAllControls();
        
        return null;
    }

    // 日志
    public ModelAndView log(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // 模拟日志记录
        // 配置日志
        CapConfigLog capConfigLog = new CapConfigLog();
        // Writes one config log with fixed values: a createApp operation on an App object with id
        // 1.
        capConfigLog.setNewId();
        capConfigLog.setOperType(CapConfigLog.OperTypeEnum.createApp.getKey());
        capConfigLog.setOperTypeName(CapConfigLog.OperTypeEnum.createApp.getName());
        capConfigLog.setObjectType(CapConfigLog.ObjectTypeEnum.App.getKey());
        capConfigLog.setObjectId(1L);
        capLogService.saveCapConfigLog(capConfigLog);
        // The data log carries only its new id before being saved.
        CapDataLog capDataLog = new CapDataLog();
        capDataLog.setNewId();
        capLogService.saveCapDataLog(capDataLog);
        return null;
    }

    // 导航
    public ModelAndView nav(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/nav");
        // Both counts are read fresh on every request, so taskExecuteManager and slowSqlService
        // must have been injected before nav is called.
        mav.addObject("taskCount", taskExecuteManager.getTaskEventCount());
        mav.addObject("slowSqlCount", slowSqlService.getSlowSqlLastWeekNumber());
        return mav;
    }

    // 性能组件
    // 统计数据分析
    public ModelAndView slowSQL(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // slowSQL, setting, running, app and form each return only their view name, with no model
        // data.
        ModelAndView mav = new ModelAndView("cap4/monitor/slowSQL");
        return mav;
    }

    // 配置
    public ModelAndView setting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/setting");
        return mav;
    }

    // 运行中
    public ModelAndView running(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/running");
        return mav;
    }

    // 应用
    public ModelAndView app(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/app");
        return mav;
    }

    // 表单
    public ModelAndView form(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mav = new ModelAndView("cap4/monitor/form");
        return mav;
    }

    // 配置监控
    public ModelAndView config(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // 初始化APP、表单、流程、后台任务监控配置
        monitorConfigService.loadConfigs();
        // No view is rendered; the call above is made only for its effect of loading the monitor
        // configurations.
        return null;
    }

    // 查看报告
    public ModelAndView report(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // 读取SQL统计数据
        JMTrackUtils.outTrackSQLInfo();
        // 读取时间统计数据
        JMTrackUtils.outTrackTimeInfo();
        // Both tracking outputs are produced and their return values discarded; nothing is
        // rendered.
        return null;
    }

    // show统计信息
    public ModelAndView showSqlSum(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Passes the same two tracking outputs that report() produces to the view, as sqlSum and
        // timeSum.
        ModelAndView mav = new ModelAndView("cap4/monitor/showSqlSum");
        // 读取SQL统计数据
        mav.addObject("sqlSum", JMTrackUtils.outTrackSQLInfo());
        // 读取时间统计数据
        mav.addObject("timeSum", JMTrackUtils.outTrackTimeInfo());
        return mav;
    }

    // 表单性能分析
    public ModelAndView perfSum(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Walks the hourly tracking tree exactly five levels deep and builds one string map per
        // form node, joining it with the SQL sum entry that has the same four tags. All arithmetic
        // is long division, so results truncate, for example 1999 ms over 1000 gives 1.
        ModelAndView mav = new ModelAndView("cap4/monitor/perfSum");

        // 参数：基准时间
        long currentValue = 500;
        // 参数：SQL时间占比
        long currentRatio1 = 10;
        // Of the fixed parameters, only currentRatio2 enters a calculation (okValue = funcStd /
        // 50). testWeight and doTest are both 1, so the divisions by them leave values unchanged.
        // currentValue, currentRatio1 and indexCurrent are only passed to the view.
        long currentRatio2 = 50;
        // 参数：测试加权
        long testWeight = 1;
        // 参数：当前标记
        long indexCurrent = 1;
        // 参数：读取基准
        long readFunc = 1000;
        // 参数：处理基准
        long handleFunc = 3000;
        // VALUE
        //  readOrWrite,funcStd,okValue,doTest,sqlInTest,
        //  sqlTimeInTest,funcTotal,funcInTest,doStd,sqlTimeAvg
        //  otherTimeAvg,operate,appId,formId,sqlTotal,sqlTimeTotal
        //  timeSeg,funcTotalInSeg,funcTimeInSeg,toOk1,toOk2,isOk
        List<Map<String, String>> valueList = new ArrayList<Map<String, String>>();


        // 封装时间报表
        // sum
        List<OutSumInfo> fOutList = JMTrackUtils.getSumOutList(JMManager.getSQLTrackRoot(), 1, 5);
        // Uses the level data of the fourth summary entry, so the list must hold at least four
        // entries. The matching below reads tags 0 to 3, so each of these entries needs at least
        // four tags.
        List<JMSumObject> jmSumObjects = fOutList.get(3).getLevelData();

        // Reads the h1 time object and works on the copy returned by copyToReport rather than on
        // the live object.
        JMTimeObject jmTimeObject = JMTrackUtils.getJmTimeGroup().getTimeObj(JMTrackUtils.TimeObj.h1.getName());
        JMObject jmObject = jmTimeObject.copyToReport();

        // 遍历 Root(App)
        for (JMObject jmObjectIn1 : jmObject.getChilds()) {

            // 遍历 App(操作)
            for (JMObject jmObjectIn2 : jmObjectIn1.getChilds()) {

                // 遍历 操作(子操作)
                for (JMObject jmObjectIn3 : jmObjectIn2.getChilds()) {

                    // 遍历 子操作(Button)
                    for (JMObject jmObjectIn4 : jmObjectIn3.getChilds()) {

                        // 遍历 Button(Form)
                        for (JMObject jmObjectIn5 : jmObjectIn4.getChilds()) {

                            // 只分析表单
                            if (jmObjectIn5.getTag().startsWith("表单@@")) {

                                // 在SQL中匹配 （确定 sql次数，sql时间）
                                JMSumObject jmSumObjectOk = null;
                                // Linear search where the first case-insensitive match wins. With
                                // no match, jmSumObjectOk stays null and every SQL-derived field
                                // is written as "0".
                                for (JMSumObject jmSumObject : jmSumObjects) {

                                    // Tag 0 is matched against the level-2 node, tag 1 against the
                                    // operation, tag 2 against the level-4 node and tag 3 against
                                    // the form node. The level-1 tag is not compared; it is only
                                    // stored as timeSeg.
                                    if (jmSumObject.getTags().get(0).equalsIgnoreCase(jmObjectIn2.getTag()) &&
                                            jmSumObject.getTags().get(1).equalsIgnoreCase(jmObjectIn3.getTag()) &&
                                            jmSumObject.getTags().get(2).equalsIgnoreCase(jmObjectIn4.getTag()) &&
                                            jmSumObject.getTags().get(3).equalsIgnoreCase(jmObjectIn5.getTag())
                                            ) {
                                        jmSumObjectOk = jmSumObject;
                                        break;
                                    }
                                }

                                // 声明Map（封装属性）
                                Map<String, String> value = new HashMap<String, String>();

                                // 读取基准（funcStd）
                                // jmObjectIn3.tag
                                if (jmObjectIn3.getTag().contains("保存") || jmObjectIn3.getTag().contains("触发")) {
                                    // 处理操作
                                    value.put("readOrWrite", "处理方法");
                                    // An operation whose tag contains 保存 or 触发 gets the handling
                                    // baseline of 3000, so okValue becomes 3000 / 50 = 60.
                                    value.put("funcStd", handleFunc + "");
                                } else {
                                    // 读取操作
                                    value.put("readOrWrite", "读取方法");
                                    // Every other operation gets the read baseline of 1000, so
                                    // okValue becomes 1000 / 50 = 20.
                                    value.put("funcStd", readFunc + "");
                                }

                                // okValue：达标SQL时间
                                value.put("okValue", Long.valueOf(value.get("funcStd")) / currentRatio2 + "");

                                // 测试执行次数
                                value.put("doTest", "1");

                                // sqlInTest：测试SQL次数
                                value.put("sqlInTest", jmSumObjectOk == null ? "0" : (jmSumObjectOk.getSumCount() / Long.valueOf(value.get("doTest"))) / testWeight + "");

                                // sqlTimeInTest：测试SQL时间
                                value.put("sqlTimeInTest", jmSumObjectOk == null ? "0" : (jmSumObjectOk.getSumTime() / Long.valueOf(value.get("doTest"))) / testWeight + "");

                                // funcTotal：方法总次数
                                value.put("funcTotal", jmObjectIn5.getCallCount() + "");

                                // funcInTest：测试方法次数
                                value.put("funcInTest", (Long.valueOf(value.get("funcTotal")) / Long.valueOf(value.get("doTest"))) / testWeight + "");

                                // doStd：执行方法基准
                                value.put("doStd", (Long.valueOf(value.get("funcStd")) / Long.valueOf(value.get("funcInTest"))) + "");

                                // funcTimeTotal：方法执行总时间(秒)
                                value.put("funcTimeTotal1", jmObjectIn5.getCallTime() / 1000 + "");

                                // funcTimeTotal：方法执行总时间(毫秒)
                                value.put("funcTimeTotal2", jmObjectIn5.getCallTime() + "");

                                // funcTimeInTest：测试时间(毫秒)
                                value.put("funcTimeInTest", (Long.valueOf(value.get("funcTimeTotal2")) / Long.valueOf(value.get("doTest"))) / testWeight + "");

                                // funcTimeAvg：方法平均时间
                                value.put("funcTimeAvg", Long.valueOf(value.get("funcTimeTotal2")) / Long.valueOf(value.get("funcTotal")) + "");

                                // sqlTimeAvg：SQL平均时间
                                value.put("sqlTimeAvg", jmSumObjectOk == null ? "0" : (jmSumObjectOk.getSumTime() / jmSumObjectOk.getSumCount()) + "");

                                // otherTimeAvg：除SQL外的平均时间
                                value.put("otherTimeAvg", Long.valueOf(value.get("funcTimeAvg")) - Long.valueOf(value.get("sqlTimeAvg")) + "");

                                // operate
                                value.put("operate", jmObjectIn3.getTag());

                                // appId
                                value.put("appId", jmObjectIn4.getTag().split("@@")[1]);

                                // formId
                                value.put("formId", jmObjectIn5.getTag().split("@@")[1]);

                                // sqlTotal
                                value.put("sqlTotal", jmSumObjectOk == null ? "0" : jmSumObjectOk.getSumCount() + "");

                                // sqlTimeTotal
                                value.put("sqlTimeTotal", jmSumObjectOk == null ? "0" : jmSumObjectOk.getSumTime() + "");

                                // timeSeg
                                value.put("timeSeg", jmObjectIn1.getTag());

                                // funcTotalInSeg
                                value.put("funcTotalInSeg", jmObjectIn5.getCallCount() + "");

                                // funcTimeInSeg
                                value.put("funcTimeInSeg", jmObjectIn5.getCallTime() + "");

                                // toOk1
                                value.put("toOk1", Long.valueOf(value.get("funcTimeInTest")) - Long.valueOf(value.get("okValue")) + "");

                                // toOk2
                                value.put("toOk2", value.get("toOk1"));

                                // isOk
                                if (Long.valueOf(value.get("toOk2")) > 0) {
                                    // Example: a save operation with funcTimeInTest 400 gives
                                    // toOk1 = 400 - 60 = 340, which is above zero, so the row is
                                    // marked 不达标. A row is marked 达标 only when toOk1 is zero or
                                    // less. funcTimeInTest is the form node's total call time, not
                                    // its SQL time.
                                    value.put("isOk", "不达标");
                                } else {
                                    value.put("isOk", "达标");
                                }

                                // One row is added per matching form node, so an operation that
                                // has several forms produces several rows.
                                valueList.add(value);
                            }
                        }
                    }
                }
            }
        }

        // The fixed parameters are sent alongside the rows so the page can display the thresholds
        // that were used.
        mav.addObject("currentValue", currentValue);
        mav.addObject("currentRatio1", currentRatio1);
        mav.addObject("currentRatio2", currentRatio2);
        mav.addObject("testWeight", testWeight);
        mav.addObject("indexCurrent", indexCurrent);
        mav.addObject("readFunc", readFunc);
        mav.addObject("handleFunc", handleFunc);

        // An empty list is sent when no fifth-level node has a tag starting with 表单@@.
        mav.addObject("valueList", valueList);

        return mav;
    }

    // 查看SQL详细信息
    public ModelAndView showSql(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // tags is a comma-separated list that defaults to an empty string.
        String tags = ReqUtil.getString(request, "tags", "");
        String sqls = "";
        if (Strings.isNotEmpty(tags)) {
            // Each comma-separated part becomes one element of the tag path. With no tags, sqlInfo
            // is sent as an empty string.
            sqls = JMTrackUtils.printTrackSQLInfo(tags.split(","));
        }
        // 读取SQL统计数据
        ModelAndView mav = new ModelAndView("cap4/monitor/showSql");
        mav.addObject("sqlInfo", sqls);
        return mav;
    }

    // 重置监控数据
    public ModelAndView clear(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Wipes the data tracked by JMTrackUtils, so showSqlSum, report and perfSum then start
        // from empty data; nothing is rendered.
        JMTrackUtils.dataClear();
        return null;
    }
    /**
     * 进入监控页面
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView JMIndex(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Opens the top level of the monitor tree, always at level 1 with a time step of 0.
        ModelAndView mav = new ModelAndView("cap4/monitor/count/index");
        String fileName = request.getParameter("fileName");// 开始时间
        JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");
        String dataJson = null;
        // A non-empty fileName that differs from DateUtil.format of the current date selects
        // stored history. A missing fileName, or one equal to today's formatted date, selects live
        // data.
        if (Strings.isNotEmpty(fileName) && !fileName.equals(DateUtil.format(new Date()))) {
            // History is read for that file name and the requested runType.
            dataJson = jmMonitorService.getHistoryData(fileName, request.getParameter("runType"), 1, 0L);
        } else {
            // Live data is read with fileName passed through as the last argument, which may be
            // null.
            dataJson = jmMonitorService.getJMMonitor(request.getParameter("runType"), 1, 0L, null, fileName);
        }

        // The service result carries two parts separated by "_M#@RENTEDEX@#_": part 0 is the data
        // and part 1 is the begin time. With a null result, both fall back to the JSON form of an
        // empty string.
        mav.addObject("data", dataJson != null ? dataJson.split("_M#@SEEYON@#_")[0] : JSONUtil.toJSONString(""));
        // loadTime echoes the requested fileName as JSON, including when it is absent.
        mav.addObject("loadTime", JSONUtil.toJSONString(fileName));
        mav.addObject("beginTime", dataJson != null ? dataJson.split("_M#@SEEYON@#_")[1] : JSONUtil.toJSONString(""));

        return mav;
    }

    /**
     * 根据长度获取节点信息
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ModelAndView getNextNode(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loads one deeper level of the tree at the level and timeStep given by the page, rendered
        // into the list view.
        ModelAndView mav = new ModelAndView("cap4/monitor/count/list");
        JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");
        String fileName = request.getParameter("fileName");// 开始时间
        String dataJson = null;
        mav.addObject("loadTime", JSONUtil.toJSONString(fileName));
        // Uses the same history-or-live rule as JMIndex.
        if (Strings.isNotEmpty(fileName) && !fileName.equals(DateUtil.format(new Date()))) {
            // level and timeStep are required. A missing one becomes the text "null" through
            // String.valueOf, and parsing it throws NumberFormatException.
            dataJson = jmMonitorService.getHistoryData(fileName, request.getParameter("runType"), Integer.parseInt(String.valueOf(request.getParameter("level"))), Long.parseLong(String.valueOf(request.getParameter("timeStep"))));
        } else {
            // Unlike JMIndex, the live call passes null instead of fileName.
            dataJson = jmMonitorService.getJMMonitor(request.getParameter("runType"), Integer.parseInt(String.valueOf(request.getParameter("level"))), Long.parseLong(String.valueOf(request.getParameter("timeStep"))), null, null);
        }
        // Only the data part before "_M#@RENTEDEX@#_" is used. The begin time is not sent for a node
        // list.
        mav.addObject("data", dataJson.split("_M#@SEEYON@#_")[0]);
        // The returned view carries only data and loadTime.
        return mav;
    }
    /**
     * set方法 系统注入
     */
    public void setSlowSqlService(SlowSqlService slowSqlService) {
        // Called by the container through setter injection. nav needs this setter and
        // setTaskExecuteManager to have been called first.
        this.slowSqlService = slowSqlService;
    }

    public void setTaskExecuteManager(TaskExecuteManager taskExecuteManager) {
        this.taskExecuteManager = taskExecuteManager;
    }

    public void setMonitorConfigService(MonitorConfigService monitorConfigService) {
        // config() needs this service to be injected before it is called.
        this.monitorConfigService = monitorConfigService;
    }
}
