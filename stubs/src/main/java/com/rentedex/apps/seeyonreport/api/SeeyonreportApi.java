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

    /** The names of the forms (form id -> name) that have a data set. */
    public List<String> checkReportDatasetExists(Map<String, String> forms) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, String> e : forms.entrySet()) {
            if (datasets.containsKey(Long.valueOf(e.getKey()))) {
                names.add(e.getValue());
            }
        }
        return names;
    }

    /** The names of the forms (form id -> name) whose data set has members authorised. */
    public List<String> checkReportDatasetExistsAuth(Map<String, String> forms) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, String> e : forms.entrySet()) {
            Set<Long> members = datasets.get(Long.valueOf(e.getKey()));
            if (members != null && !members.isEmpty()) {
                names.add(e.getValue());
            }
        }
        return names;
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

    /** Whether the member may use the report template. */
    public boolean hasReportTemplateAuth(Long templateId, Long memberId) {
        Set<Long> members = templateAuths.get(templateId);
        return members != null && members.contains(memberId);
    }
}
