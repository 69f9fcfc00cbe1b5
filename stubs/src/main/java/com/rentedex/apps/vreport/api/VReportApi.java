/* Stand-in for the report application's API: only the members this module calls. It answers from the data-set
   authorisations recorded with it. */
package com.rentedex.apps.vreport.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.apps.vreport.bo.ReportDataSetAuthBO;
import com.rentedex.ctp.common.authenticate.domain.User;

public class VReportApi {

    /** Data sets (by type) and the members authorised on each, by module (form) id. */
    private final Map<Integer, Map<Long, Set<Long>>> auths = new ConcurrentHashMap<Integer, Map<Long, Set<Long>>>();

    /** The data sets of the type the member may use (as the given role). */
    public List<ReportDataSetAuthBO> findReportDataSetAuthByMember(int type, User user, String roleName) {
        List<ReportDataSetAuthBO> list = new ArrayList<ReportDataSetAuthBO>();
        Map<Long, Set<Long>> byModule = auths.get(type);
        if (byModule == null || user == null) {
            return list;
        }
        for (Map.Entry<Long, Set<Long>> e : byModule.entrySet()) {
            if (e.getValue() != null && e.getValue().contains(user.getId())) {
                ReportDataSetAuthBO bo = new ReportDataSetAuthBO();
                bo.setModuleId(e.getKey());
                list.add(bo);
            }
        }
        return list;
    }
}
