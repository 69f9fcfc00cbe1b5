/* Stand-in for the AI application's API: only the members this module calls. It records the process monitors and
   AI data sets of flow templates it is handed and answers from them. */
package com.rentedex.apps.ai.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AIApi {

    private final Map<Long, List<Map<String, Object>>> monitors = new ConcurrentHashMap<Long, List<Map<String, Object>>>();
    private final Map<Long, List<Map<String, Object>>> dealSets = new ConcurrentHashMap<Long, List<Map<String, Object>>>();

    /** Records a process monitor of a template. */
    public void addProcessMonitor(Long templateId, Map<String, Object> monitor) {
        List<Map<String, Object>> list = monitors.get(templateId);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            monitors.put(templateId, list);
        }
        list.add(monitor);
    }

    /** The process monitors of the template. */
    public List<Map<String, Object>> getByTemplateId(Long templateId) {
        List<Map<String, Object>> list = templateId == null ? null : monitors.get(templateId);
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(list);
    }

    /** Copies the template's process monitors to the new template (of the given form and table). */
    public void copyProcessMonitor(long oldTemplateId, Long newTemplateId, String subject, Long formId, String tableName, String formName) {
        for (Map<String, Object> m : getByTemplateId(oldTemplateId)) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
            copy.put("templateId", newTemplateId);
            copy.put("subject", subject);
            copy.put("formId", formId);
            copy.put("tableName", tableName);
            copy.put("formName", formName);
            addProcessMonitor(newTemplateId, copy);
        }
    }

    /** Copies the template's AI data set to the new template. */
    public void copyAiDealSet(long oldTemplateId, Long newTemplateId) {
        List<Map<String, Object>> sets = dealSets.get(oldTemplateId);
        if (sets != null && newTemplateId != null) {
            dealSets.put(newTemplateId, new ArrayList<Map<String, Object>>(sets));
        }
    }
}
