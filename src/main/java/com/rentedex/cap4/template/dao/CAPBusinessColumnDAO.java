package com.rentedex.cap4.template.dao;

import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * Persistence operations for template columns (CAPBusinessColumn). In the implementation, the
 * batch lookups by template IDs or column IDs return null, not an empty list, when given a null or
 * empty ID list. Callers must check for null before iterating. The lookup by a single template ID
 * returns every column of that template.
 */
public interface CAPBusinessColumnDAO {

    /**
     * 插入模板栏目
     *
     * @param cap4BusinessColumn
     * @throws BusinessException
     */
    public void insertCAPBusinessColumn(CAPBusinessColumn cap4BusinessColumn) throws BusinessException;

    /**
     * 批量插入模板栏目
     *
     * @param cap4BusinessColumns
     * @throws BusinessException
     */
    public void insertCAPBusinessColumns(List<CAPBusinessColumn> cap4BusinessColumns) throws BusinessException;


    /**
     * 批量update模板栏目
     *
     * @param cap4BusinessColumns
     * @throws BusinessException
     */
    public void updateCAPBusinessColumns(List<CAPBusinessColumn> cap4BusinessColumns) throws BusinessException;

    /**
     * 更新模板栏目
     *
     * @param cap4BusinessColumn
     * @throws BusinessException
     */
    public void updateCAPBusinessColumn(CAPBusinessColumn cap4BusinessColumn) throws BusinessException;

    /**
     * 删除模板栏目
     *
     * @param cap4BusinessColumn
     * @throws BusinessException
     */
    public void deleteCAPBusinessColumn(CAPBusinessColumn cap4BusinessColumn) throws BusinessException;

    /**
     * 批量删除模板栏目
     *
     * @param cap4BusinessColumns
     * @throws BusinessException
     */
    public void deleteCAPBusinessColumns(List<CAPBusinessColumn> cap4BusinessColumns) throws BusinessException;

    /**
     * 根据templateId获取对应的模板栏目
     *
     * @param templateId
     * @return
     * @throws BusinessException
     */
    public List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateId(Long templateId) throws BusinessException;

    /**
     * 根据模板栏目ID获取对应的模板栏目
     *
     * @param columnId
     * @return
     * @throws BusinessException
     */
    public CAPBusinessColumn getCAPBusinessColumnById(Long columnId) throws BusinessException;

    /**
     * 根据模板IDs获取对应的模板栏目
     *
     * @param templateIds
     * @throws BusinessException
     */
    public List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateIds(List<Long> templateIds) throws BusinessException;

    /**
     * 根据栏目IDs获取对应的模板栏目
     *
     * @param columnIds
     * @throws BusinessException
     */
    public List<CAPBusinessColumn> getCAPBusinessColumnsByColumnIds(List<Long> columnIds) throws BusinessException;


}
