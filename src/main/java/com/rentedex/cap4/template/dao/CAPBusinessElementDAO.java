package com.rentedex.cap4.template.dao;

import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Persistence operations for template elements (CAPBusinessElement), each linked to a column
 * through columnId. The batch lookups by column IDs or element IDs, and the parameter-map query,
 * return null rather than an empty list for null or empty input. The parameter-map query only
 * returns elements whose dataInfo is set.
 */
public interface CAPBusinessElementDAO {

    /**
     * 批量插入多个模板元素
     *
     * @param capBusinessElements
     * @throws BusinessException
     */
    public void insertCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException;


    /**
     * 根据业务字段ID,对应业务字段下的模板元素
     *
     * @param columnId
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessElement> getCAPBusinessElementsByColumnId(Long columnId) throws BusinessException;

    /**
     * 批量更新对应的模板元素信息
     *
     * @param capBusinessElements
     * @throws BusinessException
     */
    public void updateCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException;

    /**
     * 根据模板元素对象列表 批量删除对应的模板元素
     *
     * @param capBusinessElements
     * @throws BusinessException
     */
    public void deleteCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException;


    /**
     * 根据一组栏目ID获取到对应的模板元素
     *
     * @param columnIds
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessElement> getCAPBusinessElementsByColumnIds(List<Long> columnIds) throws BusinessException;

    /**
     * 根据一组 模板元素ID获取到对应的模板元素
     *
     * @param elementIds
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessElement> getCAPBusinessElementsByElementIds(List<Long> elementIds) throws BusinessException;


    /**
     * 根据参数列表获取已配置的模板元素列表
     *
     * @param param
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessElement> getConfigedCAPBusinessElementsByParams(Map<String, Object> param) throws BusinessException;

}
