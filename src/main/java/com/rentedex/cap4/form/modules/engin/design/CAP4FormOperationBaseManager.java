package com.rentedex.cap4.form.modules.engin.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormSaveAsBean;
import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A part of the form design (fields, auth, binds, relations, reports …) that is asked before a
 * form, table, view or field changes or goes away, and told when fields are renamed or the form is
 * saved as a copy. The design manager collects every bean of this type, ordered by sort number,
 * and keeps those that can be used for the form's type. A part that takes no share in a check
 * answers that the change may go ahead.
 */
public abstract class CAP4FormOperationBaseManager implements FormCollectionSortInterface {

    /**
     * 调用类型（唯一）
     */
    public abstract String getId();

    /**
     * 排序号
     */
    @Override
    public abstract Integer getSort();

    /**
     * 是否是表单外部的业务（报表等），默认否
     */
    public boolean externalBusiness() {
        // Parts outside the form itself (reports and the like) override this to return true.
        return false;
    }

    /**
     * 是否可用，默认可用
     */
    public boolean canUse() {
        return true;
    }

    /**
     * 是否适用于该类型的表单，默认适用于全部类型
     */
    public boolean canUse4FormType(Enums.FormType formType) {
        // The form type is not looked at here, so a part fits every form type unless it overrides
        // this.
        return true;
    }

    /**
     * 字段修改/删除前的校验
     * @param param 字段信息：name, handleType (modify/delete), from (design/maintenance), inputType …
     */
    public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException {
        // Each check returns a new passing result, so a part that finds no use of the field never
        // blocks the change.
        return new ResultInfoVO(true);
    }

    /**
     * 删除表（明细表）前的校验
     */
    public ResultInfoVO checkTable4Delete(FormBean formBean, String tableName) throws BusinessException {
        return new ResultInfoVO(true);
    }

    /**
     * 删除表单前的校验
     */
    public ResultInfoVO checkFormBean4Delete(FormBean formBean) throws BusinessException {
        return new ResultInfoVO(true);
    }

    /**
     * 删除视图前的校验
     */
    public ResultInfoVO checkView4Delete(FormBean formBean, Long viewId) throws BusinessException {
        return new ResultInfoVO(true);
    }

    /**
     * 字段显示名修改后的同步
     * @param editMap 字段名 -> 新显示名
     */
    public void updateFormFieldDisplayChange(FormBean formBean, Map<String, String> editMap) throws BusinessException {
        // this part keeps no field display names of its own
    }

    /**
     * 表单另存为时复制本部分的设置
     */
    public void formSaveAs(FormBean formBean, FormSaveAsBean saveAsBean) throws BusinessException {
        // this part has no settings of its own to copy
    }

    /**
     * One tip of a check that did not pass, for the designer: where the field (or table, view) is
     * used.
     * @param formName 表单名称
     * @param formId 表单id
     * @param formType 表单类型
     * @param typeName 使用的类型（唯一标识、报表、关联……）
     * @param objectName 使用者名称
     * @param desc 说明（如“使用了字段”）
     * @param objectId 使用者id
     * @param category 校验分类（Enums.CheckCategory）
     */
    protected Map<String, Object> setTipsInfoObject(String formName, String formId, String formType, String typeName,
            String objectName, String desc, String objectId, String category) {
        // LinkedHashMap keeps the keys in the order they are put, so a tip always lists them in
        // this order. Null arguments are kept as entries with null values.
        Map<String, Object> tip = new LinkedHashMap<String, Object>();
        tip.put("formName", formName);
        tip.put("formId", formId);
        tip.put("formType", formType);
        tip.put("typeName", typeName);
        tip.put("objectName", objectName);
        tip.put("desc", desc);
        tip.put("objectId", objectId);
        tip.put("category", category);
        return tip;
    }
}
