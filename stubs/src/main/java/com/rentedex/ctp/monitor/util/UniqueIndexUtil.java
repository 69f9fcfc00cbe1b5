/* Stand-in for the platform's unique-field index advisor helper: only the members this module calls. */
package com.rentedex.ctp.monitor.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.cache.CacheFactory;
import com.rentedex.ctp.common.cache.CacheMap;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.monitor.po.FormUniqueIndexInfo;
import com.rentedex.ctp.util.JDBCAgent;

public class UniqueIndexUtil {

    /** The unique-field checks that ran, by "formId|field_field". */
    public static final CacheMap<String, FormUniqueIndexInfo> uniqueRunInfo = CacheFactory.getInstance(UniqueIndexUtil.class)
            .createMap("uniqueRunInfo");

    /** Records one run of a unique-field check (its time, and the "sql" and "dataCount" given in map). */
    @SuppressWarnings("rawtypes")
    public static void putCache(Long formId, String formName, FormUniqueIndexInfo runInfo, long runTime, String key,
            Map<String, String> fields, Map map) {
        FormUniqueIndexInfo info = runInfo;
        if (info == null) {
            info = new FormUniqueIndexInfo();
            info.setId(key);
            info.setFormId(formId);
            info.setFormName(formName);
            info.getUniqueField().putAll(fields);
            uniqueRunInfo.put(key, info);
        }
        info.getRunTime().addAndGet(runTime);
        info.getRunCount().incrementAndGet();
        if (map != null) {
            if (map.get("sql") != null) {
                info.setSql(String.valueOf(map.get("sql")));
            }
            if (map.get("dataCount") != null) {
                info.setDataCount(Long.parseLong(String.valueOf(map.get("dataCount"))));
            }
        }
    }

    /** Drops the recorded checks of the form whose field group is no longer one of its unique groups. */
    public static void mergeUniqueCache(Long formId, List<List<String>> uniqueGroups) {
        Set<String> keys = new HashSet<String>();
        if (uniqueGroups != null) {
            for (List<String> g : uniqueGroups) {
                keys.add(formId + "|" + String.join("_", g));
            }
        }
        for (String key : new ArrayList<String>(uniqueRunInfo.keySet())) {
            if (key.startsWith(formId + "|") && !keys.contains(key)) {
                uniqueRunInfo.remove(key);
            }
        }
    }

    /** The fields of the form that the advisor has indexed. */
    public static List<String> getIndexForForm(String formId) {
        List<String> fields = new ArrayList<String>();
        for (FormUniqueIndexInfo info : uniqueRunInfo.values()) {
            if (info.getFormId() != null && String.valueOf(info.getFormId()).equals(formId) && info.getHasedIndexField() != null) {
                for (String f : info.getHasedIndexField().keySet()) {
                    if (!fields.contains(f)) {
                        fields.add(f);
                    }
                }
            }
        }
        return fields;
    }

    /** How many different values the column holds. */
    public int getSqlCountForField(String tableName, String fieldName) throws BusinessException {
        if (tableName == null || fieldName == null || !tableName.matches("[A-Za-z0-9_]+") || !fieldName.matches("[A-Za-z0-9_]+")) {
            throw new BusinessException("非法的表名或字段名");
        }
        JDBCAgent agent = new JDBCAgent();
        try {
            agent.execute("select count(distinct " + fieldName + ") as c from " + tableName);
            Map<String, Object> row = agent.resultSetToMap();
            Object c = row == null ? null : (row.containsKey("c") ? row.get("c") : row.get("C"));
            return c instanceof Number ? ((Number) c).intValue() : 0;
        } catch (SQLException e) {
            throw new BusinessException(e.getMessage(), e);
        } finally {
            agent.close();
        }
    }
}
