/* Stand-in for the report-template application's API: only the members this module calls. It records the form data
   sets and their authorisations it is handed and answers from them. */
package com.rentedex.apps.seeyonreport.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.ctp.util.FlipInfo;

public class SeeyonreportApi {

    /** Forms with a data set, and the members authorised on each. */
    private final Map<Long, Set<Long>> datasets = new ConcurrentHashMap<Long, Set<Long>>();
    /** Report templates and the members authorised on each. */
    private final Map<Long, Set<Long>> templateAuths = new ConcurrentHashMap<Long, Set<Long>>();

    public void saveOrUpdateFormDataset(List<Long> formIds) {
        for (Long id : formIds) {
            if (!datasets.containsKey(id)) {
                datasets.put(id, new HashSet<Long>());
            }
        }
    }

    public void saveOrUpdateFormDatasetAuth(Long formId, List<Long> memberIds) {
        datasets.put(formId, new HashSet<Long>(memberIds));
    }

    public void deleteFormDatasetBatch(List<Long> formIds) {
        for (Long id : formIds) {
            datasets.remove(id);
        }
    }

    /** Whether the form ("formId") has a data set. */
    public boolean checkReportDatasetExists(Map<String, String> form) {
        String id = form == null ? null : form.get("formId");
        return id != null && datasets.containsKey(Long.valueOf(id));
    }

    /** Whether the form ("formId") has a data set with members authorised. */
    public boolean checkReportDatasetExistsAuth(Map<String, String> form) {
        String id = form == null ? null : form.get("formId");
        Set<Long> members = id == null ? null : datasets.get(Long.valueOf(id));
        return members != null && !members.isEmpty();
    }

    /** One page of the forms that have a data set: maps of formId and authorised member ids. */
    public FlipInfo findCap4FormWithDataset(FlipInfo fi, Map<String, Object> params) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map.Entry<Long, Set<Long>> e : datasets.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("formId", e.getKey());
            m.put("memberIds", new ArrayList<Long>(e.getValue()));
            rows.add(m);
        }
        fi.setTotal(rows.size());
        int size = fi.getSize() <= 0 ? rows.size() : fi.getSize();
        int from = Math.min(rows.size(), Math.max(0, (Math.max(1, fi.getPage()) - 1) * size));
        fi.setData(new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + size))));
        return fi;
    }

    public void saveReportTemplateAuth(Long templateId, Set<Long> memberIds) {
        templateAuths.put(templateId, memberIds);
    }

    /** Whether the member may use the report template. */
    public boolean hasReportTemplateAuth(Long templateId, Long memberId) {
        Set<Long> members = templateAuths.get(templateId);
        return members != null && members.contains(memberId);
    }
}
