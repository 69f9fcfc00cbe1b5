/*
 * Builds the monitor's views of the task ring from a TaskRingMonitor snapshot. getTaskRingSnapshot
 * takes a new snapshot, stores it in the taskRingSnapshot field and sums the waiting counts per
 * form. getInputQueueTaskInfo and getRunningTaskInfo read that stored snapshot, so they depend on
 * getTaskRingSnapshot having run first, and every caller sees the same last snapshot. Form ids are
 * turned into display names through the CAP3 and CAP4 form caches, the business configs and the
 * task event manager, all supplied through the setters.
 */
package com.rentedex.cap4.monitor.taskQueue.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.monitor.taskQueue.vo.InputQueueTaskView;
import com.rentedex.cap4.monitor.taskQueue.vo.RunningTaskInfoView;
import com.rentedex.cap4.task.RunningTaskInfo;
import com.rentedex.cap4.task.Task;
import com.rentedex.cap4.task.TaskEventManager;
import com.rentedex.cap4.task.taskring.TaskRingMonitor;
import com.rentedex.cap4.task.taskring.TaskRingSnapshot;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.geode.management.internal.cli.util.JsonUtil;

public class TaskQueueManagerImpl implements TaskQueueManager {
    private FormCacheManager formCacheManager;
    private CAP4FormCacheManager cap4FormCacheManager;
    private BusinessManager businessManager4;
    private TemplateManager templateManager;
    private TaskEventManager taskEventManager;

    /**
     * FastDateFormat is thread-safe, so one static instance formats snapshot and start times for
     * every call as yyyy-MM-dd HH:mm:ss.
     */
    private static FastDateFormat dataFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Last snapshot taken by getTaskRingSnapshot; the two list methods read it without refreshing
     * it, so it stays null until that method has run once.
     */
    TaskRingSnapshot taskRingSnapshot;


    @Override
    public Map<String, String> getTaskRingSnapshot(Map<String, Object> params) throws BusinessException {
        // Replaces the shared snapshot that later list calls will read.
        taskRingSnapshot = TaskRingMonitor.getInstance().makeSnapshot();
        Map<String, String> taskRingSnapshotView = new HashMap<String, String>();
        Map<Long, String> analyszdTaskMap = taskRingSnapshot.getAnalyzedTaskMap();
        int analyzedTaskNum = 0;
        // Each value is a JSON string whose count field holds the number of waiting tasks for that
        // form id; Integer.valueOf throws NumberFormatException if count is missing or not
        // numeric, and counts of zero or below are left out of the sum.
        for (Long analyszdMapKey : analyszdTaskMap.keySet()) {
            String analyszdValue = analyszdTaskMap.get(analyszdMapKey);
            Map<String, String> analyszdValueMap = JsonUtil.jsonToMap(analyszdValue);
            int analyszdNume = Integer.valueOf(analyszdValueMap.get("count"));
            if (analyszdNume > 0) {
                analyzedTaskNum += analyszdNume;
            }
        }
        int needAddToInputQueueCount = 0;
        // At most 10000 tasks are reported as analyzed, and the surplus moves to the input queue:
        // with 12500 analyzed and 300 queued, analyzedTaskNum becomes 10000 and inputQueueCount
        // becomes 2800.
        if (analyzedTaskNum > 10000) {
            needAddToInputQueueCount = analyzedTaskNum - 10000;
            analyzedTaskNum = 10000;
        }
        taskRingSnapshotView.put("analyzedTaskNum", String.valueOf(analyzedTaskNum));
        int inputQueueCount = taskRingSnapshot.getInputQueueCount();
        taskRingSnapshotView.put("inputQueueCount", String.valueOf(inputQueueCount + needAddToInputQueueCount));
        taskRingSnapshotView.put("SnapshotTime", dataFormat.format(taskRingSnapshot.getSnapshotTime()));
        taskRingSnapshotView.put("threadCount", String.valueOf(taskRingSnapshot.getThreadCount()));
        // Equals the capped analyzed count, so it is at most 10000.
        int waitRunTaskNum = analyzedTaskNum;
        taskRingSnapshotView.put("waitRunTaskNum", String.valueOf(waitRunTaskNum));
        return taskRingSnapshotView;
    }

    /**
     * Lists forms that have waiting tasks, one row per form with the most waiting first, paged by
     * the page and size in info; total counts forms with a positive count, not tasks.
     */
    @Override
    public FlipInfo getInputQueueTaskInfo(FlipInfo info, Map<String, Object> params) throws BusinessException {

        List<InputQueueTaskView> inputQueueTaskViewList = new ArrayList<InputQueueTaskView>();
        Map<Long, String> analyszdTaskMap = taskRingSnapshot.getAnalyzedTaskMap();
        // Holds only forms whose count is positive, so forms at zero or below appear neither in
        // the rows nor in the total.
        Map<Long, Integer> resetmap = new HashMap<Long, Integer>();
        for (Long key : analyszdTaskMap.keySet()) {
            String analyszdValue = analyszdTaskMap.get(key);
            Map<String, String> analyszdValueMap = JsonUtil.jsonToMap(analyszdValue);
            int analyszdNume = Integer.valueOf(analyszdValueMap.get("count"));
            if (analyszdNume > 0) {
                resetmap.put(key, Integer.valueOf(analyszdNume));
            }
        }

        // With page 3, size 20 and 45 forms, end is 60, which exceeds 45, so end becomes 45.
        // Start is taken from the requested page, giving 40, so rows 40 to 44 are returned. A page
        // that starts past the last form is reset to 1.
        int page = info.getPage();
        int total = resetmap.keySet().size();
        int start;
        int end = page * info.getSize();
        if (end > total) {
            end = total;
        }
        start = (page - 1) * info.getSize();
        if (start >= total) {
            info.setPage(1);
            start = 0;
            end = Math.min(info.getSize(), total);
        }

        info.setTotal(total);

        // All qualifying forms are sorted before the slice is taken, so the count order carries on
        // from one page to the next.
        LinkedHashMap<Long, Integer> sortMap = sortMapValueDescending(resetmap, start, end);
        for (Long l : sortMap.keySet()) {
            long formId = l.longValue();
            InputQueueTaskView inputQueueTaskView = new InputQueueTaskView();
            // Stays as - when the form has no business config or the config's name is empty.
            String capBizConfigName = "-";
            inputQueueTaskView.setTaskFlowName(this.getFormNameByFormID(formId));
            BizConfigBean capBizConfig = businessManager4.findBizConfigByFormId(Long.valueOf(formId));
            if (null != capBizConfig && Strings.isNotEmpty(capBizConfig.getName())) {
                capBizConfigName = capBizConfig.getName();
            }
            inputQueueTaskView.setCapBizConfigName(capBizConfigName);
            String analyszdValue = analyszdTaskMap.get(formId);
            // The depends field is cast to fastjson's JSONArray of JSONObject, so this parse must
            // produce fastjson types for nested arrays and objects.
            HashMap<String, Object> analyszdValueMap = (HashMap<String, Object>) JSONUtil.parseJSONString(analyszdValue, new HashMap().getClass());
            inputQueueTaskView.setTaskNum(Integer.valueOf(analyszdValueMap.get("count").toString()));
            // The current task shows as taskid(tasknum): taskid 812 with tasknum 3 gives 812(3).
            inputQueueTaskView.setNowTaskId(analyszdValueMap.get("taskid") + "(" + analyszdValueMap.get("tasknum") + ")");
            JSONArray dependsMap = (JSONArray)analyszdValueMap.get("depends");
            String depends = "";
            // Only the first dependency is shown, as its form's name and its tasknum followed by
            // CRLF; with no dependencies the text stays empty.
            if (dependsMap != null && !dependsMap.isEmpty()) {
                JSONObject dependMap = (JSONObject)dependsMap.get(0);
                String formdefineid = dependMap.get("formdefineid").toString();
                String taskid = dependMap.get("taskid").toString();
                String tasknum = dependMap.get("tasknum").toString();
                depends = depends + this.getFormNameByFormID(Long.parseLong(formdefineid)) + "(" + tasknum + ")\r\n";
            }

            inputQueueTaskView.setRelevantTaskCode(depends);
            inputQueueTaskViewList.add(inputQueueTaskView);
        }

        info.setData(inputQueueTaskViewList);

        return info;
    }

    /**
     * Builds one row for each running task in the stored snapshot without paging; the page fields
     * of info are left unchanged and its total is not set.
     */
    @Override
    public FlipInfo getRunningTaskInfo(FlipInfo info, Map<String, Object> params) throws BusinessException {

        List<RunningTaskInfoView> runningTaskInfoViewList = new ArrayList<RunningTaskInfoView>();
        RunningTaskInfo[] runningTaskInfos = taskRingSnapshot.getRunningTaskInfo();
        for (RunningTaskInfo runningTaskInfo : runningTaskInfos) {
            RunningTaskInfoView runningTaskInfoView = new RunningTaskInfoView();
            runningTaskInfoView.setRingType(runningTaskInfo.getRingType());
            long startTime = runningTaskInfo.getStartTime();
            runningTaskInfoView.setStartTime(dataFormat.format(startTime));
            long useTime = runningTaskInfo.getUseTime();
            // A use time of 0 is shown as the text 0.01; any other value is shown unchanged.
            if (useTime == 0) {
                runningTaskInfoView.setUseTime("0.01");
            } else {
                runningTaskInfoView.setUseTime(String.valueOf(useTime));
            }

            long taskId = runningTaskInfo.getTaskId();
            Task task = taskEventManager.getTaskById(taskId);
            // A task id that is no longer found still yields a row with only ring type and times
            // filled; a found task must be a CAPFormTriggerTask for the cast to succeed.
            if(task != null){
                CAPFormTriggerTask capFormTriggerTask = (CAPFormTriggerTask)task;
                runningTaskInfoView.setCategoryName("");
                runningTaskInfoView.setSourceFormName(capFormTriggerTask.getSourceFormName());
                runningTaskInfoView.setSourceAppName(capFormTriggerTask.getSourceAppName());
                runningTaskInfoView.setSourceTitle(capFormTriggerTask.getSourceTitle());
                runningTaskInfoView.setActionName(capFormTriggerTask.getActionName());
                runningTaskInfoView.setRelationName(capFormTriggerTask.getTriggerName());
                runningTaskInfoView.setSourceUserName(capFormTriggerTask.getSourceUserName());
                Long formId = capFormTriggerTask.getTargetFormId();
                runningTaskInfoView.setTargetFormName(getFormNameByFormID(formId));
                // Joins action name and target form name with a hyphen: action Update on form
                // Stock gives Update-Stock.
                runningTaskInfoView.setTargetContent(runningTaskInfoView.getActionName() + "-" + runningTaskInfoView.getTargetFormName());
            }

            runningTaskInfoViewList.add(runningTaskInfoView);
        }

        info.setData(runningTaskInfoViewList);

        return info;
    }
    /**
     * Sorts the entries by count, highest first, and keeps those at sorted positions start to
     * end-1. For counts {A=5, B=9, C=2} with start 1 and end 3, the sorted order is B, A, C and
     * the result holds A and C. Collections.sort is stable, so forms with equal counts keep the
     * map's iteration order.
     */
    private LinkedHashMap<Long, Integer> sortMapValueDescending(
            Map<Long, Integer> map,
            int start,
            int end) {

        List<Map.Entry<Long, Integer>> list = new LinkedList<Map.Entry<Long, Integer>>(
                map.entrySet());
        //降序排序
        Collections.sort(list, new Comparator<Map.Entry<Long, Integer>>() {
            @Override
            public int compare(Map.Entry<Long, Integer> o1, Map.Entry<Long, Integer> o2) {
                // Integer.compareTo returns -1, 0 or 1, so negating it turns ascending order into
                // descending without overflow.
                int compare = (o1.getValue()).compareTo(o2.getValue());
                return -compare;
            }
        });


        // The LinkedHashMap keeps the sorted order for the caller's loop.
        LinkedHashMap<Long, Integer> result = new LinkedHashMap<Long, Integer>();

        int counter = 0;
        for (Map.Entry<Long, Integer> entry : list) {

            // Entries before start are counted and skipped, and the loop stops once the counter
            // reaches end, so a range with end not above start returns an empty map.
            if (counter < start) {
                counter++;
                continue;
            } else if (counter >= end) {
                break;
            }
            result.put(entry.getKey(), entry.getValue());
            counter++;
        }
        return result;
    }

    /**
     * Checks the CAP3 form cache first and uses the CAP4 cache only when that misses; if neither
     * has the form, the id as text serves as the name.
     */
    private String getFormNameByFormID(Long formId){

        String formName = formId.toString();

        com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
        if(cap3FormBean != null){
            formName = cap3FormBean.getFormName();
        }else{
            com.rentedex.cap4.form.bean.FormBean cap4FormBean = cap4FormCacheManager.getForm(formId);
            if(cap4FormBean != null){
                formName = cap4FormBean.getFormName();
            }
        }
        return formName;
    }

    /**
     * Setters supply the collaborators; formCacheManager, cap4FormCacheManager, businessManager4
     * and taskEventManager must be set before the query methods run, because those methods call
     * them without null checks.
     */
    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public TaskEventManager getTaskEventManager() {
        return taskEventManager;
    }

    public void setTaskEventManager(TaskEventManager taskEventManager) {
        this.taskEventManager = taskEventManager;
    }
}
