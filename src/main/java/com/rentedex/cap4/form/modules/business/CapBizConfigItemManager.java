package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 业务框架表单配置关系 部分较特殊操作及权限控制处理
 */
public interface CapBizConfigItemManager {


    /**
     * 通过业务定义ID 查找关联表单集合
     *
     * @param bizConfigId
     * @return
     * @throws BusinessException
     */
    List<CapBizConfigItem> findByBizId(Long bizConfigId) throws BusinessException;


    /**
     * 查询表单所属业务框架
     *
     * @param formId
     */
    CapBizConfigItem findBizInfoByFormId(Long formId) throws BusinessException;


    /**
     * 保存
     *
     * @param bizId
     * @param formId
     * @throws BusinessException
     */
    void saveOrUpdate(Long bizId, Long formId) throws BusinessException;


    /**
     * 导入
     *
     * @param formBeanList
     * @param bizId
     * @throws BusinessException
     */
    List<Long> importBizFormRelation(List<FormBean> formBeanList, Long bizId) throws BusinessException;


    /**
     * 删除业务表单
     *
     * @param capBizConfigItemList
     * @throws BusinessException
     */
    void deleteAll(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException;

    /**
     * 删除业务框架表单
     *
     * @param bizConfigId
     * @param formId
     * @throws BusinessException
     */
    public void deleteByBizIdAndFormId(Long bizConfigId, Long formId) throws BusinessException;

}
