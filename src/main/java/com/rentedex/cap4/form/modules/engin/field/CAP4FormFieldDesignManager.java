package com.rentedex.cap4.form.modules.engin.field;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.SQLException;
import java.util.Map;

/**
 * 表单字段设计
 */
public interface CAP4FormFieldDesignManager {

    /**
     * 获取关联关系
     * @param flipInfo
     * @param paramMap
     * @return
     * @throws BusinessException
     */
    public FlipInfo relationFormList(FlipInfo flipInfo,Map<String, Object> paramMap) throws BusinessException;

    /**
     * 根据外部数据源类型获取单独的表单关联模板项
     * @param dateSourceType
     * @return
     * @throws BusinessException
     */
    public String getRelationAttrByType(int dateSourceType) throws BusinessException;

    /**
     * 合并字段模板信息(ejs模板)与字段属性信息
     * @param field 字段属性
     * @return 字段模板信息
     * @throws BusinessException
     */
    public String mergeBaseInfo(Map<String, String> field) throws BusinessException;

    /**
     * 校验表单字段变更
     * @param paramMap
     * @return
     * @throws BusinessException
     * @throws SQLException
     */
    public String validateFormFieldChange(Map<String, Object> paramMap) throws BusinessException, SQLException ;

    /**
     * 执行表单字段变更动作
     * @param paramMap
     * @throws BusinessException
     */
    public void updateFormFieldChange(Map<String, Object> paramMap) throws BusinessException ;

    /**
     * 根据表名和 formId，获取当前对应的编辑中or使用中的表名
     * @param formId
     * @param tableName
     * @return
     * @throws BusinessException
     */
    public String getFormTableName(Long formId, String tableName) throws BusinessException;

    /**
     * 表单字段绑定枚举
     * @param formId  表单业务ID
     * @param fieldName  字段名
     * @param enumId  枚举ID(新建时可为0)
     * @param isNew   枚举是否为新
     * @param isMultipleSelect 是否多选（单选框、选择框支持，数组）
     * @throws BusinessException
     */
    void updateFormFieldBindEnum(Long formId, String fieldName, long enumId, boolean isNew, boolean isMultipleSelect) throws BusinessException;

    /**
     * 判断是否有数据
     * @param tableName
     * @param formId
     * @return
     * @throws BusinessException
     * @throws SQLException
     */
	boolean isHasData(String tableName,Long formId) throws BusinessException ,SQLException;

}
