/* Stand-in for the report engine's category manager: only the members this module calls. It records the categories
   and report records the module hands it and answers from them. */
package com.rentedex.ctp.report.category.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.ctp.report.category.po.ReportCategory;
import com.rentedex.ctp.report.category.po.ReportRecord;
import com.rentedex.ctp.util.UUIDLong;

public class ReportCategoryManager {

    private final Map<Long, ReportCategory> categories = new ConcurrentHashMap<Long, ReportCategory>();
    private final Map<Long, ReportRecord> records = new ConcurrentHashMap<Long, ReportRecord>();

    public ReportCategory getReportCategory(Long id) {
        return id == null ? null : categories.get(id);
    }

    /** The categories of the account with the given name. */
    public List<ReportCategory> findReportCategoryByName(String name, Long accountId) {
        List<ReportCategory> list = new ArrayList<ReportCategory>();
        for (ReportCategory c : categories.values()) {
            if (name != null && name.equals(c.getName()) && (accountId == null || accountId.equals(c.getOrgAccountId()))) {
                list.add(c);
            }
        }
        return list;
    }

    public void saveReportCategory(List<ReportCategory> list) {
        for (ReportCategory c : list) {
            if (c.getId() == null) {
                c.setId(UUIDLong.longUUID());
            }
            if (c.getCreateDate() == null) {
                c.setCreateDate(new Date());
            }
            categories.put(c.getId(), c);
        }
    }

    public void saveReportRecord(List<ReportRecord> list) {
        for (ReportRecord r : list) {
            if (r.getId() == null) {
                r.setId(UUIDLong.longUUID());
            }
            records.put(r.getId(), r);
        }
    }

    /** The report records matching the parameters (useFlag, recordModule, platform, reportCategoryId, relatedId). */
    public List<ReportRecord> findReportRecord(Map<String, Object> params) {
        List<ReportRecord> list = new ArrayList<ReportRecord>();
        for (ReportRecord r : records.values()) {
            if (eq(params.get("useFlag"), r.getUseFlag()) && eq(params.get("recordModule"), r.getRecordModule())
                    && eq(params.get("platform"), r.getPlatform()) && eq(params.get("reportCategoryId"), r.getReportCategoryId())
                    && eq(params.get("relatedId"), r.getRelatedId())) {
                list.add(r);
            }
        }
        return list;
    }

    private static boolean eq(Object wanted, Object value) {
        return wanted == null || String.valueOf(wanted).equals(String.valueOf(value));
    }
}
