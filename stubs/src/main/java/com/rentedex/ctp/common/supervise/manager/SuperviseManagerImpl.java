/* Stand-in for the platform's supervision manager: rows of ctp_supervise_detail, ctp_supervisor and
 * ctp_supervise_template_role. */
package com.rentedex.ctp.common.supervise.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.po.supervise.CtpSuperviseDetail;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseTemplateRole;
import com.rentedex.ctp.common.po.supervise.CtpSupervisor;
import com.rentedex.ctp.util.DBAgent;

public class SuperviseManagerImpl implements SuperviseManager {

    private static Map<String, Object> param(String name, Object value) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put(name, value);
        return p;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CtpSuperviseDetail getSupervise(Long templateId) {
        List<CtpSuperviseDetail> list = DBAgent.find(
                "from CtpSuperviseDetail d where d.templeteId = :templateId order by d.createDate", param("templateId", templateId));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CtpSupervisor> getSupervisors(Long superviseId) {
        return new ArrayList<CtpSupervisor>(DBAgent.find(
                "from CtpSupervisor s where s.superviseId = :superviseId order by s.id", param("superviseId", superviseId)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CtpSuperviseTemplateRole> findRoleByTemplateId(Long templateId) {
        return new ArrayList<CtpSuperviseTemplateRole>(DBAgent.find(
                "from CtpSuperviseTemplateRole r where r.superviseTemplateId = :templateId order by r.id",
                param("templateId", templateId)));
    }
}
