package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CapConflictMapping;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * Conflict mappings, read in full or by business config id. The list insert returns what the batch
 * save yields.
 */
public interface CapConflictMappingDao {

    /**
     * 查询所有数据
     * @return
     */
    List<CapConflictMapping> selectAll();

    /**
     * 通过业务生成器id查询
     * @param bizConfigId
     * @return
     */
    List<CapConflictMapping> selectByBizId(Long bizConfigId);

    /**
     * 新增
     * @param conflictMapping
     * @throws BusinessException
     */
    void insert(CapConflictMapping conflictMapping) throws BusinessException;

    /**
     * 新增list
     * @param conflictMapping
     * @throws BusinessException
     */
    List<Long> insert(List<CapConflictMapping> conflictMapping) throws BusinessException;
}
