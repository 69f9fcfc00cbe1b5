/*
 * Reads, deletes and inserts records that link a source form record to related records. Each
 * method builds one HQL statement over CAPFormRelationRecord and hands it, with its parameters, to
 * a static DBAgent helper. Lookups filter on the source master data id or on the target master
 * data id. Deletes remove all records of one source row, all records of a list of source rows, or
 * only named fields within one sub-row. No state is kept between calls.
 */
package com.rentedex.cap4.form.modules.engin.relation;

import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title       : 表单数据记录关联DAO接口实现</p>
 */
public class CAP4FormRelationRecordDAOImpl implements CAP4FormRelationRecordDAO {

    @Override
    public List<CAPFormRelationRecord> selectRecordByFormMasterDataId(Long fromMasterDataId) throws BusinessException {
        // Finds records on the source side, the links this master row holds, unlike
        // selectRecordByToMasterDataId, which finds records pointing at a row.
        String hql = " from CAPFormRelationRecord f where f.fromMasterDataId = :fromMasterDataId";
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("fromMasterDataId", fromMasterDataId);
        return DBAgent.find(hql, map);
    }

    @Override
    public List<CAPFormRelationRecord> selectRecordByToMasterDataId(Long toMasterDataId) throws BusinessException {
        String hql = " from CAPFormRelationRecord f where f.toMasterDataId = :toMasterDataId";
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("toMasterDataId", toMasterDataId);
        return DBAgent.find(hql, map);
    }

    @Override
    public int deleteByFromFormMasterDataId(Long fromMasterDataId) throws BusinessException {
        // Binds a positional ? from the Object array rather than a named parameter, and returns
        // whatever DBAgent.bulkUpdate returns.
        String hql = "delete from CAPFormRelationRecord f where f.fromMasterDataId = ?";
        return DBAgent.bulkUpdate(hql, new Object[]{fromMasterDataId});
    }

    @Override
    public int deleteByFromFormMasterDataIds(List<Long> masterIds) throws BusinessException, SQLException {
        // The whole id list is bound to :masterIds, so one statement covers every listed source
        // row; for example, ids [5, 9] delete the records whose fromMasterDataId is 5 or 9.
        String hql = "delete from CAPFormRelationRecord f where f.fromMasterDataId IN (:masterIds)";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("masterIds", masterIds);
        return DBAgent.bulkUpdate(hql, params);
    }

    @Override
    public int deleteFieldRecord(Long fromMasterDataId, String fromFormFieldName, Long fromSubDataId) throws BusinessException {
        StringBuilder hql = new StringBuilder("delete from CAPFormRelationRecord f ");
        // All three conditions must match, so only one field's records under one sub-row of one
        // master row are removed.
        hql.append(" where f.fromMasterDataId = :fromMasterDataId and f.fieldName = :fieldName ");
        hql.append(" and f.fromSubdataId = :fromSubDataId");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fromMasterDataId", fromMasterDataId);
        map.put("fieldName", fromFormFieldName);
        map.put("fromSubDataId", fromSubDataId);
        return DBAgent.bulkUpdate(hql.toString(), map);
    }

    @Override
    public int deleteFieldRecord(Long fromMasterDataId, List<String> fromFormFieldNames, Long fromSubDataId) throws BusinessException {
        // When Strings.isEmpty reports the name list empty, 0 is returned and no delete is issued,
        // so an empty IN list never reaches the statement.
        if (Strings.isEmpty(fromFormFieldNames)) {
            return 0;
        }
        StringBuilder hql = new StringBuilder("delete from CAPFormRelationRecord f ");
        hql.append(" where f.fromMasterDataId = :fromMasterDataId ");
        hql.append(" and f.fieldName in (:fieldName) ");
        hql.append(" and f.fromSubdataId = :fromSubDataId");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fromMasterDataId", fromMasterDataId);
        map.put("fieldName", fromFormFieldNames);
        map.put("fromSubDataId", fromSubDataId);
        return DBAgent.bulkUpdate(hql.toString(), map);
    }

    @Override
    public List<Long> insertCAPFormRelationRecords(List<CAPFormRelationRecord> relationRecords) throws BusinessException {
        // Saves all the records in one DBAgent.saveAll call and returns the list that call yields.
        return DBAgent.saveAll(relationRecords);
    }

    @Override
    public void insertCAPFormRelationRecord(CAPFormRelationRecord relationRecord) throws BusinessException {
        DBAgent.save(relationRecord);
    }

}
