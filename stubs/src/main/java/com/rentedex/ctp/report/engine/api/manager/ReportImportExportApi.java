/* Stand-in for the report engine's import/export API: only the members this module calls. It reads and writes the
   same records as ReportApi. */
package com.rentedex.ctp.report.engine.api.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.po.formula.Formula;
import com.rentedex.ctp.report.engine.po.ReportAuthInfo;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class ReportImportExportApi {

    public List<ReportDesign> findDesign(Map<String, Object> params) {
        return ReportApi.select(params);
    }

    public List<ReportAuthInfo> findDesignAuth(List<Long> designIds) {
        List<ReportAuthInfo> list = new ArrayList<ReportAuthInfo>();
        for (ReportAuthInfo a : ReportApi.AUTHS.values()) {
            if (designIds != null && designIds.contains(a.getReportId())) {
                list.add(a);
            }
        }
        return list;
    }

    /** The indexes matching the parameters (category, categoryId). */
    public List<ReportIndex> findReportIndex(Map<String, Object> params) {
        List<ReportIndex> list = new ArrayList<ReportIndex>();
        for (ReportIndex i : ReportApi.INDEXES.values()) {
            Object c = params.get("category");
            Object cid = params.get("categoryId");
            if ((c == null || String.valueOf(c).equals(i.getCategory())) && (cid == null || String.valueOf(cid).equals(i.getCategoryId()))) {
                list.add(i);
            }
        }
        return list;
    }

    /** The organisation entity of an authorisation, to be re-mapped on import. */
    public Map<String, String> getDesignAuthNeedReplace(ReportAuthInfo auth) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("type", "reportAuth");
        info.put("id", String.valueOf(auth.getId()));
        info.put("orgentId", String.valueOf(auth.getOrgentId()));
        info.put("orgentType", String.valueOf(auth.getOrgentType()));
        return info;
    }

    /** The entities a design refers to that must be re-mapped on import: its forms and its creator. */
    public List<Map<String, String>> getDesignNeedReplaces(ReportDesign design, Map<Long, Formula> formulas) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (design.getFormmainIds() != null) {
            for (String formId : design.getFormmainIds().split(",")) {
                if (!formId.trim().isEmpty()) {
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("type", "form");
                    m.put("designId", String.valueOf(design.getId()));
                    m.put("id", formId.trim());
                    list.add(m);
                }
            }
        }
        if (design.getCreateMember() != null) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("type", "member");
            m.put("designId", String.valueOf(design.getId()));
            m.put("id", String.valueOf(design.getCreateMember()));
            list.add(m);
        }
        return list;
    }

    public void saveReportDesigns(List<ReportDesign> designs) {
        for (ReportDesign d : designs) {
            d.setIdIfNew();
            if (d.getCreateTime() == null) {
                d.setCreateTime(new Date());
            }
            ReportApi.DESIGNS.put(d.getId(), d);
        }
    }

    public void update(List<ReportDesign> designs) {
        for (ReportDesign d : designs) {
            if (d.getId() != null) {
                d.setUpdateTime(new Date());
                ReportApi.DESIGNS.put(d.getId(), d);
            }
        }
    }

    public void saveDesignAuths(List<ReportAuthInfo> auths) {
        for (ReportAuthInfo a : auths) {
            a.setIdIfNew();
            ReportApi.AUTHS.put(a.getId(), a);
        }
    }

    public void saveReportIndex(List<ReportIndex> indexes) {
        for (ReportIndex i : indexes) {
            i.setIdIfNew();
            ReportApi.INDEXES.put(i.getId(), i);
        }
    }

    /** Scheduled statistics start with no exports made. */
    public void initSchStats(ReportDesign design) {
        if (design != null && design.getId() != null) {
            ReportApi.SCH_STATS_HISTORY.put(design.getId(), new ArrayList<Map<String, Object>>());
        }
    }

    public void deleteReportDesign(String category, Long categoryId) throws BusinessException {
        new ReportApi().deleteReportDesign(category, categoryId);
    }
}
