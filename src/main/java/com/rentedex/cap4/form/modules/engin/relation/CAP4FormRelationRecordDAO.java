package com.rentedex.cap4.form.modules.engin.relation;

import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.sql.SQLException;
import java.util.List;

/**
 * <p>Title       : 表单数据记录关联DAO接口</p>
 */
public interface CAP4FormRelationRecordDAO {

    /**
     * 移除所有和源表单数据ID有关联的记录
     *
     * @param fromMasterDataId
     * @return
     * @throws BusinessException
     */
    int deleteByFromFormMasterDataId(Long fromMasterDataId) throws BusinessException;

    /**
     * 移除所有和源表单数据ID有关联的记录
     *
     * @param fromMasterDataIds
     * @return
     * @throws BusinessException
     */
    int deleteByFromFormMasterDataIds(List<Long> fromMasterDataIds) throws BusinessException, SQLException;

    /**
     * 删除单个源表单数据记录和指定的关联字段下面的记录
     *
     * @param fromMasterDataId
     * @param fromFormFieldName
     * @param fromSubDataId
     * @return
     * @throws BusinessException
     */
    int deleteFieldRecord(Long fromMasterDataId, String fromFormFieldName, Long fromSubDataId) throws BusinessException;

    /**
     * 删除单个源表单数据记录和指定的关联字段下面的记录
     *
     * @param fromMasterDataId
     * @param fromFormFieldNames
     * @param fromSubDataId
     * @return
     * @throws BusinessException
     */
    int deleteFieldRecord(Long fromMasterDataId, List<String> fromFormFieldNames, Long fromSubDataId) throws BusinessException;

    /**
     * 获得源表单主表数据记录下的所有关联的记录
     *
     * @param fromMasterDataId
     * @return
     * @throws BusinessException
     */
    List<CAPFormRelationRecord> selectRecordByFormMasterDataId(Long fromMasterDataId) throws BusinessException;

    /**
     * 获得被表单数据记录关联的所有记录
     *
     * @param toMasterDataId
     * @return
     * @throws BusinessException
     */
    List<CAPFormRelationRecord> selectRecordByToMasterDataId(Long toMasterDataId) throws BusinessException;

    /**
     * 批量添加表单数据记录之间的关联关系
     *
     * @param relationRecords
     * @return
     * @throws BusinessException
     */
    List<Long> insertCAPFormRelationRecords(List<CAPFormRelationRecord> relationRecords) throws BusinessException;

    /**
     * 添加单个表单数据记录之间的关联关系
     *
     * @param relationRecord
     * @throws BusinessException
     */
    void insertCAPFormRelationRecord(CAPFormRelationRecord relationRecord) throws BusinessException;
}
