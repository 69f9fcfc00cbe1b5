/* Stand-in for the platform's workflow engine API: only the members this module calls. It answers the workflow
   templates (process XML) from table wf_template (WorkflowTemplate), where the platform's flow designer keeps them,
   and records the running processes it is handed and answers from them. */
package com.rentedex.ctp.workflow.wapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.workflow.exception.BPMException;
import com.rentedex.ctp.workflow.po.WorkflowTemplate;

public class WorkflowApiManager {

    /** Running processes: their workflow id, finished flag and parent process. */
    private final Map<String, Long> processTemplates = new ConcurrentHashMap<String, Long>();
    private final Map<String, Boolean> finished = new ConcurrentHashMap<String, Boolean>();
    private final Map<Long, Long> parents = new ConcurrentHashMap<Long, Long>();

    /** The process XML of the workflow's template; null when there is none. */
    private static String templateXml(Long workflowId) {
        WorkflowTemplate t = (WorkflowTemplate) DBAgent.get(WorkflowTemplate.class, workflowId);
        return t == null ? null : t.getProcessXml();
    }

    /** Starts a process of the workflow (a child process when a parent is given); the process id. */
    public String startProcess(Long workflowId, Long parentProcessId) {
        Long id = UUIDLong.longUUID();
        String pid = String.valueOf(id);
        if (workflowId != null) {
            processTemplates.put(pid, workflowId);
        }
        finished.put(pid, Boolean.FALSE);
        if (parentProcessId != null) {
            parents.put(id, parentProcessId);
        }
        return pid;
    }

    public void finishProcess(String processId) {
        if (processId != null && finished.containsKey(processId)) {
            finished.put(processId, Boolean.TRUE);
        }
    }

    public String selectWrokFlowTemplateXml(String workflowId, boolean forEdit) throws BPMException {
        try {
            String xml = templateXml(Long.valueOf(workflowId));
            if (xml == null) {
                throw new BPMException("流程模板不存在：" + workflowId);
            }
            return xml;
        } catch (NumberFormatException e) {
            throw new BPMException("流程模板不存在：" + workflowId, e);
        }
    }

    public void deleteWorkflowTemplate(Long workflowId) {
        if (workflowId != null) {
            DBAgent.bulkUpdate("delete from WorkflowTemplate where id = :id", Collections.singletonMap("id", workflowId));
        }
    }

    /** Whether a node of the workflow takes its people from the form field. */
    public boolean isHaveFormFieldNodeByAttrAndProcessXML(Long workflowId, String fieldName) {
        String xml = workflowId == null ? null : templateXml(workflowId);
        return xml != null && fieldName != null && xml.contains(fieldName);
    }

    /** The form operation of the workflow's start node (its "formOperation" attribute, "viewId.operationId"). */
    public String getNodeFormOperationName(Long workflowId, String nodeId) {
        String xml = workflowId == null ? null : templateXml(workflowId);
        if (xml == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("formOperation=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Copies workflow templates for a form (old workflow id -> template name): each copy gets a new id, with the old
     * view/operation ids replaced by the new ones (authViews, operations: old -> new). The old -> new workflow ids.
     */
    public Map<Long, Long> cloneWorkflowFormTemplateById(Map<Long, String> templateIdName, Long formId, Map<String, String> authViews,
            Map<String, String> operations, int type) {
        Map<Long, Long> result = new LinkedHashMap<Long, Long>();
        for (Long oldId : templateIdName.keySet()) {
            String xml = templateXml(oldId);
            if (xml == null) {
                continue;
            }
            for (Map<String, String> replace : new ArrayList<Map<String, String>>(java.util.Arrays.asList(authViews, operations))) {
                if (replace != null) {
                    for (Map.Entry<String, String> e : replace.entrySet()) {
                        xml = xml.replace(e.getKey(), e.getValue());
                    }
                }
            }
            WorkflowTemplate copy = new WorkflowTemplate();
            copy.setProcessXml(xml);
            result.put(oldId, DBAgent.save(copy));
        }
        return result;
    }

    /** Writes the workflow's process XML to a file (in a temporary folder under the base folder); the files. */
    public List<File> exportWorkflowDiagram(Long workflowId, boolean withImage) throws BusinessException {
        List<File> files = new ArrayList<File>();
        String xml = workflowId == null ? null : templateXml(workflowId);
        if (xml == null) {
            return files;
        }
        File dir = new File(SystemEnvironment.getBaseFolder(), "workflowExport");
        dir.mkdirs();
        File f = new File(dir, workflowId + ".xml");
        try {
            FileUtils.writeStringToFile(f, xml, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BusinessException("导出流程图失败：" + e.getMessage(), e);
        }
        files.add(f);
        return files;
    }

    public Long getMainProcessIdBySubProcessId(Long subProcessId) {
        return subProcessId == null ? null : parents.get(subProcessId);
    }

    /** Whether the process may be repealed: {"true"|"false", message}. */
    public String[] canRepeal(String appName, String processId, String nodeId) throws BPMException {
        if (processId == null || !finished.containsKey(processId)) {
            throw new BPMException("流程不存在：" + processId);
        }
        boolean done = finished.get(processId);
        return new String[] { String.valueOf(!done), done ? "流程已结束，不能撤销" : "" };
    }

    /** Whether the work item may be taken back, as JSON: {"canTakeBack": bool, "state": "..."}. */
    public String canTakeBack(String appName, String processId, String activityId, String workitemId) throws BPMException {
        if (processId == null || !finished.containsKey(processId)) {
            throw new BPMException("流程不存在：" + processId);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        boolean done = finished.get(processId);
        m.put("canTakeBack", !done);
        m.put("state", done ? "finished" : "running");
        return JSON.toJSONString(m);
    }
}
