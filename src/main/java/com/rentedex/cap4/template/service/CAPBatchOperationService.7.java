package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPBatchOperationService extends AbstractCAPFormDataService {
    /**
     * @param ids 处理的sqlite ids
     * @param tableFieldNames 更新的字段
     * @param errorFlag 筛选后的errorFlag
     * @return key:id value:form_main_id
     */
    private Map<String, String> getSqliteUpdateDatas(Map<String, Object> ids, Connection connection, String masterTableName, Map<String, List<String>> tableFieldNames, String errorFlag) throws SQLException {
        Map<String, String> updateSqliteIdAndDbId = new HashMap<String, String>();
        StringBuilder selectMasterDataSql = new StringBuilder();
        selectMasterDataSql.append("SELECT id, formmain_id FROM ").append(masterTableName);
        List<Object> param = new ArrayList<Object>();
        List<String> masterIds = (List<String>) ids.get(masterTableName);
        getWhereSqlAndParam(masterIds, selectMasterDataSql, param, "id");
        selectMasterDataSql.append(" AND error_flag = ?");
        param.add(errorFlag);
        List<Map<String, Object>> formmainIds = CAPSQLiteUtil.select(connection, selectMasterDataSql.toString(), param);
        for (Map<String, Object> formmainId : formmainIds) {
            // Keys are master ids, so a master found again through a sub table overwrites its own
            // entry and appears once.
            updateSqliteIdAndDbId.put(String.valueOf(formmainId.get("id")), String.valueOf(formmainId.get("formmain_id")));
        }

        //查询子表
        if (tableFieldNames.size() > 1) {
            for (Map.Entry<String, List<String>> entry : tableFieldNames.entrySet()) {
                String tableName = entry.getKey();
                // Tables whose name starts with "formmain" count as the master and were already
                // queried above.
                if (tableName.startsWith("formmain")) {
                    continue; //主表不验证
                }
                // A sub table missing from the sqlite file is skipped rather than failing the
                // query.
                if (!CAPSQLiteUtil.isExistTable(connection, tableName)) {
                    continue;
                }
                StringBuilder selectSubDataSql = new StringBuilder();
                selectSubDataSql.append("SELECT id, formmain_id FROM ").append(masterTableName)
                        .append(" WHERE ").append(masterTableName).append(".id IN (SELECT DISTINCT formmain_id FROM ").append(tableName);
                List<Object> params = new ArrayList<Object>();
                List<String> subIds = (List<String>) ids.get(tableName);
                getWhereSqlAndParam(subIds, selectSubDataSql, params, "id");
                selectSubDataSql.append(" AND ").append(tableName).append(".error_flag = ?)");
                params.add(errorFlag);
                formmainIds = CAPSQLiteUtil.select(connection, selectSubDataSql.toString(), params);
                for (Map<String, Object> formmainId : formmainIds) {
                    updateSqliteIdAndDbId.put(String.valueOf(formmainId.get("id")), String.valueOf(formmainId.get("formmain_id")));
                }
            }
        }
        return updateSqliteIdAndDbId;
    }

    /**
     * 获取主表及子表中关联主表的数据
     */
    private void getAllUpdateDbDatas(FormBean formBean, Map<String, Map<String, Object>> masterDataMap, Map<String, Map<String, List<Map<String, Object>>>> allSubDatas, List<Object> masterIds) throws BusinessException {
        List<Map> masterDataMapList = getTableDataList(formBean.getMasterTableBean().getTableName(), null, masterIds);
        for (Map<String, Object> masterData : masterDataMapList) {
            masterDataMap.put(String.valueOf(masterData.get(Enums.MasterTableField.id.getKey())), masterData);
        }
        List<FormTableBean> formSubTableBeanList = formBean.getSubTableBean();
        for (FormTableBean formSubTableBean : formSubTableBeanList) {
            String subTableName = formSubTableBean.getTableName();
            // An existing per-table map is extended, so rows already grouped for this table are
            // kept.
            Map<String, List<Map<String, Object>>> subDatas = allSubDatas.get(subTableName);
            if (subDatas == null) {
                subDatas = new HashMap<String, List<Map<String, Object>>>();
            }
            List<Map> subDataMapList = getTableDataList(subTableName, null, masterIds);
            for (Map<String, Object> subDataMap : subDataMapList) {
                // Sub rows are grouped by their formmain_id, which is converted to a string to
                // match masterDataMap keys.
                String masterId = String.valueOf(subDataMap.get(Enums.SubTableField.formmain_id.getKey()));
                List<Map<String, Object>> subData = subDatas.get(masterId);
                if (subData == null) {
                    subData = new ArrayList<Map<String, Object>>();
                    subData.add(subDataMap);
                    subDatas.put(masterId, subData);
                } else {
                    subData.add(subDataMap);
                    subDatas.put(masterId, subData);
                }
            }
            allSubDatas.put(subTableName, subDatas);
        }
    }

    /**
     * 获取需要验证唯一性的相关数据
     */
    private void getUniqueMarkDbDatas(FormBean formBean, List<Map> masterDataMapList, Map<String, Map<String, List<Map<String, Object>>>> allSubDatas, Map<String, List<String>> uniqueMarkFields) throws BusinessException {
        // The caller's field lists are changed in place: id columns are appended, so a second call
        // adds them again.
        for (Map.Entry<String, List<String>> entry : uniqueMarkFields.entrySet()) {
            String tableName = entry.getKey();
            List<String> fieldNames = entry.getValue();
            if (tableName.startsWith("formmain")) {
                // The id is added so each loaded row can be matched back to its record.
                fieldNames.add(Enums.MasterTableField.id.getKey());
                // No id list is passed here, unlike getAllUpdateDbDatas, and the master table name
                // comes from the form bean, not the map key.
                masterDataMapList.addAll(getTableDataList(formBean.getMasterTableBean().getTableName(), fieldNames, null));
            } else {
                // Sub rows also need formmain_id to be grouped under their master.
                fieldNames.add(Enums.SubTableField.id.getKey());
                fieldNames.add(Enums.SubTableField.formmain_id.getKey());
                Map<String, List<Map<String, Object>>> subDatas = allSubDatas.get(tableName);
                if (subDatas == null) {
                    subDatas = new HashMap<String, List<Map<String, Object>>>();
                }
                List<Map> subDataMapList = getTableDataList(tableName, fieldNames, null);
                for (Map<String, Object> subDataMap : subDataMapList) {
                    String masterId = String.valueOf(subDataMap.get(Enums.SubTableField.formmain_id.getKey()));
                    List<Map<String, Object>> subData = subDatas.get(masterId);
                    if (subData == null) {
                        subData = new ArrayList<Map<String, Object>>();
                    }
                    subData.add(subDataMap);
                    subDatas.put(masterId, subData);
                }
                allSubDatas.put(tableName, subDatas);
            }
        }
    }

}
