/*
 * Handles the form designer's field-level requests against the editing form held in the cache by
 * cap4FormManager. mergeBaseInfo is the main path: it parses the submitted design JSON, rebuilds
 * the master and sub tables, field lists, views and check rules on that cached FormBean, works out
 * which tables and fields were deleted or renamed, lets the auth and bind managers adjust to that,
 * and stores the form back with addEditForm. validateFormFieldChange asks every check manager for
 * the form type whether a field edit needs confirmation, and updateFormFieldChange then applies
 * the confirmed action. The other methods list relation forms and attributes, generate table names
 * from a shared counter, rebind enum fields and test whether a field already holds data.
 */
package com.rentedex.cap4.form.modules.engin.field;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.authorization.CAP4FormAuthDesignManager;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.util.StringUtils;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.supervise.manager.SuperviseManager;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.manager.OrgRelationDataManager;
import com.rentedex.ctp.organization.webmodel.RelationMemberAttribute;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 表单设计插件类，处理表单设计相关的操作
 *
 */
public class CAP4FormFieldDesignManagerImpl implements CAP4FormFieldDesignManager {
    /**
     * Shared by every instance; used to record the table-name choices and missing categories
     * during merges.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormFieldDesignManagerImpl.class);
    /**
     * Source of the editing FormBean that nearly every method reads and changes through
     * getEditingForm.
     */
    private CAP4FormManager cap4FormManager; // 表单基本信息
    /**
     * Only used here to draw the next table number in getFormTableName.
     */
    private FormManager formManager;
    private CAP4FormCacheManager cap4FormCacheManager; // 表单设计缓存信息
    /**
     * Supplies the paged form rows for relationFormList.
     */
    private CAP4FormDefinitionDAO cap4FormDefinitionDAO;
    /**
     * Counts stored records for a field in isHasData.
     */
    private CAP4FormDataDAO cap4FormDataDAO;
    /**
     * Tells updateFormFieldBindEnum whether an enum has items on more than one level.
     */
    private EnumManager enumManagerNew; // 枚举管理器
    private TemplateManager templateManager; // 模版管理器
    private AttachmentManager attachmentManager; // 附件管理器
    private SuperviseManager superviseManager;
    private SerialNumberManager serialNumberManager; // 流水号设置管理器
    /**
     * Provides the per-form-type check managers and receives the merged form through addEditForm.
     */
    private CAP4FormDesignManager cap4FormDesignManager;
    /**
     * Receives the deleted and renamed table and field lists at the end of mergeBaseInfo so view
     * permissions follow the new structure.
     */
    private CAP4FormAuthDesignManager cap4FormAuthDesignManager;
    /**
     * Receives the deleted table and field lists at the end of mergeBaseInfo so bindings follow
     * the new structure.
     */
    private CAP4FormBindDesignManager cap4FormBindDesignManager;
    private BusinessManager businessManager4;
    /**
     * Provides the member attributes offered when the relation type is member.
     */
    private OrgRelationDataManager orgRelationDataManager;


    /**
     * Each field of this class is assigned only through its setter, so it stays null until that
     * setter has run.
     */
    public CAP4FormAuthDesignManager getCap4FormAuthDesignManager() {
        return cap4FormAuthDesignManager;
    }


    public void setOrgRelationDataManager(OrgRelationDataManager orgRelationDataManager) {
        this.orgRelationDataManager = orgRelationDataManager;
    }

    public CAP4FormBindDesignManager getCap4FormBindDesignManager() {
        return cap4FormBindDesignManager;
    }

    public void setCap4FormBindDesignManager(CAP4FormBindDesignManager cap4FormBindDesignManager) {
        this.cap4FormBindDesignManager = cap4FormBindDesignManager;
    }

    public void setCap4FormAuthDesignManager(CAP4FormAuthDesignManager cap4FormAuthDesignManager) {
        this.cap4FormAuthDesignManager = cap4FormAuthDesignManager;
    }


    @Override
    @AjaxAccess
    public FlipInfo relationFormList(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // The DAO fills one map per form row for the page described by fi; the loop below rewrites
        // each row in place before it goes back to the caller.
        List<Map<String, Object>> formMaps = cap4FormDefinitionDAO.selectByFilpInfo4Flow(fi, params);
        for (Map<String, Object> formMap : formMaps) {
            // Every row is given the current user's name as owner, not the form's stored owner.
            formMap.put("ownerId", AppContext.currentUserName());
            // The raw bindType value is copied to categoryId first, because the next line
            // overwrites bindType with a localized label.
            formMap.put("categoryId", formMap.get("bindType"));
            formMap.put("bindType", ResourceUtil.getString("workflow.no.label"));
        }
        fi.setData(formMaps);
        return fi;
    }

    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
    public String getRelationAttrByType(int toRelationAttrType) throws BusinessException {
        // An unknown key yields null and is rejected at once, so the branches below only see known
        // enum values.
        FormRelationEnums.ToRelationAttrType type = FormRelationEnums.ToRelationAttrType.getEnumByKey(toRelationAttrType);
        if (null == type) {
            throw new BusinessException("不支持的ToRelationAttrType类型：" + toRelationAttrType);
        }

        // These four key names are shared by every branch, so all three attribute kinds produce
        // rows with the same keys.
        String textKey = "text",
                valKey = "value",
                attrCtrlTypeKet = "type",
                fieldTypeKey = "fieldType";

        Map<String, Object> resultJsonObj = new HashMap<String, Object>(16);
        List<Map<String, Object>> resultJsonObjs = new ArrayList<Map<String, Object>>();
        // Each branch builds one map per attribute; the result is serialized as an object whose
        // "result" entry is that list, e.g.
        // {"result":[{"text":...,"value":...,"type":...,"fieldType":...}]}.
        if (type.equals(FormRelationEnums.ToRelationAttrType.data_relation_department)) {
            //部门
            List<FormRelationEnums.DepartmentViewAttrValue> departmentViewAttrValues = FormRelationEnums.DepartmentViewAttrValue.getAllViewAttrValue();
            for (FormRelationEnums.DepartmentViewAttrValue departmentViewAttrValue : departmentViewAttrValues) {
                Map<String, Object> depJsonObj = new HashMap<String, Object>(16);
                depJsonObj.put(textKey, departmentViewAttrValue.getText());
                depJsonObj.put(valKey, departmentViewAttrValue.getKey());
                depJsonObj.put(attrCtrlTypeKet, departmentViewAttrValue.getInputType());
                depJsonObj.put(fieldTypeKey, departmentViewAttrValue.getFieldType());
                resultJsonObjs.add(depJsonObj);
            }
        } else if (type.equals(FormRelationEnums.ToRelationAttrType.data_relation_member)) {
            //人员
            List<RelationMemberAttribute> memberAttributes = orgRelationDataManager.getMemberRelationAttribute();
            for (RelationMemberAttribute memberAttribute : memberAttributes) {
                Map<String, Object> depJsonObj = new HashMap<String, Object>(16);
                // A member attribute with a non-blank i18n key shows the localized text for that
                // key; otherwise its plain description is shown.
                String tempStr = Strings.isBlank(memberAttribute.getI18n()) ? memberAttribute.getDesc() : ResourceUtil.getString(memberAttribute.getI18n());
                depJsonObj.put(textKey, tempStr);
                depJsonObj.put(valKey, memberAttribute.getCode());
                depJsonObj.put(attrCtrlTypeKet, memberAttribute.getFormFieldCtrl());
                depJsonObj.put(fieldTypeKey, memberAttribute.getFieldType());
                depJsonObj.put("fieldLength", memberAttribute.getFieldLenth());
                // Only decimal attributes carry a digitNum entry, so other field types send
                // fieldLength alone.
                if (Enums.FieldType.DECIMAL.getKey().equals(memberAttribute.getFieldType())) {
                    depJsonObj.put("digitNum", memberAttribute.getDigitNum());
                }
                resultJsonObjs.add(depJsonObj);
            }
        } else if (type.equals(FormRelationEnums.ToRelationAttrType.data_relation_map)) {
            //地图
            List<FormRelationEnums.MapViewAttrValue> mapViewAttrValues = FormRelationEnums.MapViewAttrValue.getAllViewAttrValue();
            for (FormRelationEnums.MapViewAttrValue mapViewAttrValue : mapViewAttrValues) {
                Map<String, Object> depJsonObj = new HashMap<String, Object>(16);
                depJsonObj.put(textKey, mapViewAttrValue.getText());
                depJsonObj.put(valKey, mapViewAttrValue.getKey());
                depJsonObj.put(attrCtrlTypeKet, mapViewAttrValue.getInputType());
                depJsonObj.put(fieldTypeKey, mapViewAttrValue.getFieldType());
                resultJsonObjs.add(depJsonObj);
            }
        } else {
            // Known enum values other than department, member and map still fail here, so callers
            // must handle the exception for those types too.
            throw new BusinessException("暂不支持的ToRelationAttrType类型：" + toRelationAttrType);
        }
        resultJsonObj.put("result", resultJsonObjs);
        return JSONUtil.toJSONString(resultJsonObj);
    }

    /**
     * 表单设计时，保存的表单结构信息包含表单基本信息/表信息，都合并掉
     */
    @Override
    @SuppressWarnings("unchecked")
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner})
    public String mergeBaseInfo(Map<String, String> map) throws BusinessException {
        String formBaseInfoStr = map.get("formBaseInfo");
        // The submitted string wraps the design in a top-level "formBaseInfo" object; views,
        // formInfo and tableInfo are all read from that inner map.
        Map<String, Object> formBaseInfo = (Map<String, Object>) ((Map<String, Object>) JSONUtil.parseJSONString(formBaseInfoStr)).get("formBaseInfo");
        Map<String, Object> views = (Map<String, Object>) formBaseInfo.get("views");
        Map<String, Object> formInfo = (Map<String, Object>) formBaseInfo.get("formInfo");
        Map<String, Object> tableInfo = (Map<String, Object>) formBaseInfo.get("tableInfo");
        //表单基本信息
        Long formId = ParamUtil.getLong(formInfo, "id", 0L);
        String formName = ParamUtil.getString(formInfo, "formName");// 名称
        int formTypeKey = ParamUtil.getInt(formInfo, "formType");
        Enums.FormType formType = Enums.FormType.getEnumByKey(formTypeKey);// 类型
        Long categoryId = ParamUtil.getLong(formInfo, "categoryId");// 分类
        String desc = ParamUtil.getString(formInfo, "desc");// 描述
        // When the string form of the uniques entry counts as empty to checkNull, dealUnique gets
        // null and returns an empty list, which clears the form's unique rules.
        Map<String, Object> uniqueMap = StringUtil.checkNull(String.valueOf(formInfo.get("uniques"))) ? null : (Map<String, Object>) formInfo.get("uniques");
        List<List<String>> uniqueList = dealUnique(uniqueMap);// 表的唯一性
        // All later changes are made on this cached bean, so a missing cache entry must stop the
        // merge before anything is changed.
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        if (formBean == null) {
            throw new BusinessException("表单缓存找不到,表单id:" + formId);
        }
        formBean.setFormName(formName.trim());
        formBean.setFormType(formType.getKey());
        // A missing category is only logged; the null is still written to the form on the next
        // statement.
        if (null == categoryId) {
            LOGGER.error("表单" + formBean.getId() + "合并表单缓存找不到categoryId");
        }
        formBean.setCategoryId(categoryId);
        formBean.setDesc(desc);
        formBean.setUniqueFieldList(uniqueList);
        //表单校验规则
        Map<String, Object> checkRulInfo = (Map<String, Object>) formInfo.get("checkRuleData");
        // A non-empty rule map is turned back into JSON text so it can be parsed into FORM_CHECK
        // condition beans; a missing or empty map removes all check rules.
        if (null != checkRulInfo && checkRulInfo.size() != 0) {
            String rulInfo = JSONUtil.toJSONString(checkRulInfo);
            formBean.setCheckRuleList(getFormCheckRuleList(formBean, rulInfo));
        } else {
            formBean.setCheckRuleList(null);
        }
        //表单高级设置
        Map<String, Object> advancedSettings = (Map<String, Object>) formInfo.get("advancedSettings");
        // Advanced settings are stored as the submitted map, and a missing or empty map clears
        // them.
        if (null != advancedSettings && advancedSettings.size() != 0) {
            formBean.setAdvancedSet(advancedSettings);
        } else {
            formBean.setAdvancedSet(null);
        }
        //表单表信息
        Map<String, Object> mainTableInfo = (Map<String, Object>) tableInfo.get("front_formmain");
        List<Map<String, Object>> subTableInfos = (List<Map<String, Object>>) tableInfo.get("formsons");
        // 旧的基础信息
        FormTableBean masterTable = formBean.getMasterTableBean();
        //存储旧的所有字段，用于判断字段是否被删除
        List<String> oldFields = formBean.getAllFieldNames();
        List<FormTableBean> tableList = formBean.getTableList();
        // A copy of the live table list made before new tables are added, so it holds only the
        // tables that existed before this save and drives the deleted/renamed table checks.
        List<FormTableBean> oldTableList = new ArrayList<FormTableBean>(tableList);//旧的所有表单信息
        List<FormTableBean> newTableList = new ArrayList<FormTableBean>();//定义新的所有表单信息
        Map<String, String> eidtFieldMap = new HashMap<String, String>();
        // A form without a master table gets a new one with an id and the master type, added to
        // the live list so it is part of the form during field parsing.
        if (null == masterTable) {
            masterTable = new FormTableBean();
            masterTable.setIdIfNew();
            masterTable.setFormId(formId);
            masterTable.setTableType(Enums.TableType.MASTER.getKey());
            tableList.add(masterTable);
        } else if (masterTable.getId() == null) {
            masterTable.setIdIfNew();
        }
        // The master table always takes index 0 and is the first entry of the new table list; sub
        // tables follow from index 1.
        masterTable.setTableIndex(0);
        newTableList.add(masterTable);
        //主表
        String tableName = ParamUtil.getString(mainTableInfo, "tableName");
        LOGGER.info("表单(" + formId + ")保存，前端提交的tableName：" + tableName);
        String masterFrontTableName = ParamUtil.getString(mainTableInfo, "frontTableName");
        // The table name is chosen in three steps: the submitted name, then the existing master
        // table's name, then a new name drawn from the shared counter for a brand new table.
        if (StringUtil.checkNull(tableName)) {
            tableName = masterTable.getTableName();
            LOGGER.info(formId + "masterTable的tableName" + tableName);
        }
        //表单从缓存中获取，表名为空说明是新表
        if (StringUtil.checkNull(tableName)) {
            tableName = this.getFormTableName(formId, Enums.TableType.MASTER.getKey());
        }
        masterTable.setTableName(tableName);
        masterTable.setFrontTableName(masterFrontTableName);
        String display = ParamUtil.getString(mainTableInfo, "display");
        masterTable.setDisplay(display);
        List<Map<String, Object>> fieldInfos = (List<Map<String, Object>>) mainTableInfo.get("fieldInfo");
        List<FormFieldBean> newFieldList = new LinkedList<FormFieldBean>();
        // Every parsed field is added to the master table at once, so it is already part of the
        // table while the following fields and their formulas are parsed.
        for (Map<String, Object> fieldInfo : fieldInfos) {
            // eidtFieldMap is shared by the parse calls for the master and every sub table and is
            // later given to updateFieldDisplay.
            FormFieldBean fieldBean = FormDesignUtil.parseFieldFromJsonInfo(fieldInfo, formBean, masterTable, eidtFieldMap);
            newFieldList.add(fieldBean);
            masterTable.addFormField(fieldBean);
            String formulaInfo = ParamUtil.getString(fieldInfo, "formulaInfo");
            // A non-empty formulaInfo becomes FORM_CACULATE condition beans tied to this field; an
            // empty one clears any earlier calculation.
            if (!StringUtil.checkNull(formulaInfo)) {
                List<FormConditionActionBean> formConditionList = FormDesignUtil.changeFormula2ConditionBeanList(formBean, formulaInfo, Enums.FormulaConditionType.FORM_CACULATE.getKey(), fieldBean);
                fieldBean.setFormConditionList(formConditionList);
            } else {
                fieldBean.setFormConditionList(null);
            }
        }
        // The table is emptied and refilled with exactly the submitted fields in submitted order,
        // so a field the client no longer sends is removed from the master table.
        masterTable.delAllFormField();
        for (FormFieldBean temp : newFieldList) {
            masterTable.addFormField(temp);
        }
        //子表
        if (null != subTableInfos && subTableInfos.size() > 0) {
            // Sub tables get indexes in submission order: the first submitted sub table is index
            // 1, the second is 2.
            for (int i = 0; i < subTableInfos.size(); i++) {
                Map<String, Object> subTableInfo = subTableInfos.get(i);
                String subTableName = ParamUtil.getString(subTableInfo, "tableName");
                String subTableDisplay = ParamUtil.getString(subTableInfo, "display");
                String subTableFrontName = ParamUtil.getString(subTableInfo, "frontTableName");
                //表单从缓存中获取，表名为空说明是新表
                if (StringUtil.checkNull(subTableName)) {
                    subTableName = this.getFormTableName(formId, Enums.TableType.SLAVE.getKey());
                }
                FormTableBean subTableBean = formBean.getTableByTableName(subTableName);
                // A table not found by name is created, marked with the isNew extra attribute,
                // owned by the master table's current name and added to the live list.
                if (null == subTableBean) {
                    subTableBean = new FormTableBean();
                    subTableBean.setIdIfNew();
                    subTableBean.setFormId(formId);
                    subTableBean.putExtraAttr("isNew", true);
                    tableList.add(subTableBean);
                    subTableBean.setOwnerTable(masterTable.getTableName());
                } else if (subTableBean.getId() == null) {
                    subTableBean.setIdIfNew();
                }
                subTableBean.setTableIndex(i + 1);
                newTableList.add(subTableBean);
                subTableBean.setTableType(Enums.TableType.SLAVE.getKey());
                subTableBean.setTableName(subTableName);
                subTableBean.setFrontTableName(subTableFrontName);
                // The display shown before this save is kept as oldDisplay before being
                // overwritten; the rename check below compares against it.
                subTableBean.putExtraAttr("oldDisplay", subTableBean.getDisplay());
                subTableBean.setDisplay(subTableDisplay);
                List<Map<String, Object>> subFieldInfos = (List<Map<String, Object>>) subTableInfo.get("fieldInfo");
                // The same list is reused for each sub table; the master table's fields were
                // already added to it one by one, so clearing the list does not remove them.
                newFieldList.clear();
                for (Map<String, Object> subFieldInfo : subFieldInfos) {
                    FormFieldBean fieldBean = FormDesignUtil.parseFieldFromJsonInfo(subFieldInfo, formBean, subTableBean, eidtFieldMap);
                    newFieldList.add(fieldBean);
                    subTableBean.addFormField(fieldBean);
                    String formulaInfo = ParamUtil.getString(subFieldInfo, "formulaInfo");
                    if (!StringUtil.checkNull(formulaInfo)) {
                        List<FormConditionActionBean> formConditionList = FormDesignUtil.changeFormula2ConditionBeanList(formBean, formulaInfo, Enums.FormulaConditionType.FORM_CACULATE.getKey(), fieldBean);
                        fieldBean.setFormConditionList(formConditionList);
                    } else {
                        fieldBean.setFormConditionList(null);
                    }
                }
                // As with the master table, the sub table is refilled with only the submitted
                // fields in submitted order.
                subTableBean.delAllFormField();
                for (FormFieldBean temp : newFieldList) {
                    subTableBean.addFormField(temp);
                }
            }
        }
        // Replacing the table list drops every table that was not resubmitted; the old list kept
        // in oldTableList is still needed to find them.
        formBean.setTableList(newTableList);
        // When the combined field lengths fail the check, the editing form is removed from the
        // cache before throwing, so the half-merged bean is not kept.
        if (!formBean.checkFieldLength()) {
            cap4FormManager.removeEditForm(formBean.getId());
            throw new BusinessException(ResourceUtil.getString("form.base.inporterror.mysql65535"));
        }
        // deletedTableList 存储被删除表的display，renameTableMap存储重命名表的旧display与新display
        List<String> deletedTableList = new ArrayList<String>();
        Map<String, String> renameTableMap = new HashMap<String, String>();//存rename表信息
        List<String> deletedFormFieldList = new ArrayList<String>();//存删除字段信息
        // Only sub tables are compared. An old sub table with no same-named sub table in the new
        // list is deleted; a match whose display differs from its recorded oldDisplay is renamed.
        for (FormTableBean oldTable : oldTableList) {
            //主表不处理
            if (oldTable.isMainTable()) {
                continue;
            }
            boolean deleted = true;
            boolean rename = false;
            for (FormTableBean newTable : newTableList) {
                //主表不处理
                if (newTable.isMainTable()) {
                    continue;
                }
                if (newTable.getTableName().equals(oldTable.getTableName())) {
                    deleted = false;
                    // The recorded oldDisplay is read through String.valueOf, so a missing
                    // attribute becomes the text "null" for this comparison.
                    if (!newTable.getDisplay().equals(String.valueOf((Object) oldTable.getExtraAttr("oldDisplay")))) {
                        rename = true;
                    }
                    break;
                }
            }
            if (deleted) {
                deletedTableList.add(oldTable.getDisplay());
            }
            if (rename) {
                // The rename map key is the recorded old display and the value is the old table
                // bean's display at this point.
                renameTableMap.put(String.valueOf((Object) oldTable.getExtraAttr("oldDisplay")), oldTable.getDisplay());
            }
        }
        List<String> currentFieldNames = formBean.getAllFieldNames();
        //比较字段是否删除
        for (String oldField : oldFields) {
            if (!StringUtil.checkNull(oldField) && !currentFieldNames.contains(oldField)) {
                deletedFormFieldList.add(oldField);
            }
        }
        formBean.putExtraAttr("DELETED_FIELD_LIST", deletedFormFieldList);
        //视图
        List<Map<String, Object>> pcViews = (List<Map<String, Object>>) views.get("pc");
        List<Map<String, Object>> mbViews = (List<Map<String, Object>>) views.get("mb");
        List<FormViewBean> cacheViewBeans = formBean.getFormViewList();
        List<FormViewBean> sortedPcViews = new ArrayList<FormViewBean>();
        List<FormViewBean> sortedMbViews = new ArrayList<FormViewBean>();
        // PC and mobile views are parsed separately so each set is numbered from 1; the cached
        // list is then refilled with PC views first and mobile views after them, which drops views
        // that were not resubmitted.
        dealViewInfo(formBean, pcViews, sortedPcViews, Enums.ViewType.RentedexForm);
        dealViewInfo(formBean, mbViews, sortedMbViews, Enums.ViewType.Phone);
        cacheViewBeans.clear();
        cacheViewBeans.addAll(sortedPcViews);
        cacheViewBeans.addAll(sortedMbViews);
        //处理视图的权限信息
        cap4FormAuthDesignManager.mergeAuth4Design(formBean, deletedTableList, deletedFormFieldList, renameTableMap);
        //处理视图的绑定信息
        cap4FormBindDesignManager.mergeBindInfo4Design(formBean, deletedTableList, deletedFormFieldList);
        //更新字段
        updateFieldDisplay(formBean, eidtFieldMap);
        Map<String, Object> jsonObject = new HashMap<String, Object>();
        // The reply gives the client the rebuilt table JSON and the view JSON; addEditForm then
        // stores the merged bean as the editing form.
        jsonObject.put("tableInfo", formBean.getTableJsonObj4design());// 表信息
        jsonObject.put("views", formBean.getViewJsonObject(false));// 视图信息
        cap4FormDesignManager.addEditForm(formBean);
        return JSONUtil.toJSONString(jsonObject);
    }

    /**
     * Keeps submission order; the index passed to parseFormViewBean becomes the view's sort value,
     * one-based.
     */
    private void dealViewInfo(FormBean formBean, List<Map<String, Object>> viewInfos, List<FormViewBean> sortedViewBeans, Enums.ViewType type) {
        for (int i = 0; i < viewInfos.size(); i++) {
            Map<String, Object> viewInfo = viewInfos.get(i);
            FormViewBean viewBean = parseFormViewBean(formBean, i, viewInfo, type);
            if (viewBean != null) {
                sortedViewBeans.add(viewBean);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private FormViewBean parseFormViewBean(FormBean formBean, int sort, Map<String, Object> viewInfoMap, Enums.ViewType type) {
        FormViewBean viewBean = null;
        String viewContent = String.valueOf(viewInfoMap.get("viewContent"));
        String viewId = String.valueOf(viewInfoMap.get("id"));
        String fieldNames = String.valueOf(viewInfoMap.get("fieldNames"));
        List<String> fieldNameList = new ArrayList<String>();
        // fieldNames is a comma-separated string; e.g. "field0001,field0002" gives a two-element
        // list that replaces the view's field list.
        Collections.addAll(fieldNameList, fieldNames.split(","));
        // Sort is the list index plus one, so the first view in a list gets sort 1.
        int next = sort + 1;
        if (StringUtil.checkNull(viewId)) {
            // A new view gets a random long id and its auth views are created from the form; an
            // existing view only has its default auth checked.
            viewBean = new FormViewBean();
            viewBean.setId(UUIDLong.longUUID());
            viewBean.setSort(next);
            viewBean.createFormAuthViewBean(formBean);
        } else {
            // The id is parsed as a long and must belong to a view of this form.
            viewBean = formBean.getFormView(Long.parseLong(viewId));
            viewBean.setSort(next);
            viewBean.checkDefaultAuth(formBean);
        }
        viewBean.setFormViewName(String.valueOf(viewInfoMap.get("name")));
        // Blank view content leaves the existing content untouched, so the client can resend a
        // view without its body.
        if (!StringUtil.checkNull(viewContent)) {
            viewBean.setFormViewContent(viewContent);
        }
        viewBean.setFormViewType(type.getText());
        viewBean.setFieldList(fieldNameList);
        return viewBean;
    }

    /**
     * 获取唯一性信息，去掉冗余的层级信息
     */
    @SuppressWarnings("unchecked")
    private List<List<String>> dealUnique(Map<String, Object> uniqueMap) {
        // Flattens the per-table unique groups into one list: the main table's groups first, then
        // each sub table's "fields" groups in order. E.g. formmain [[a,b]] and formsons
        // [{fields:[[c]]}] give [[a,b],[c]].
        List<List<String>> uniqueList = new ArrayList<List<String>>();
        // A null or empty map gives an empty list, never null.
        if (uniqueMap == null || uniqueMap.isEmpty()) {
            return uniqueList;
        }
        List<List<String>> mainUnique = (List<List<String>>) uniqueMap.get("formmain");
        if (mainUnique != null) {
            uniqueList.addAll(mainUnique);
        }
        List<Map<String, Object>> sonUnique = (List<Map<String, Object>>) uniqueMap.get("formsons");
        if (sonUnique != null) {
            for (int i = 0; i < sonUnique.size(); i++) {
                Map<String, Object> sonMap = sonUnique.get(i);
                List<List<String>> sonList = (List<List<String>>) sonMap.get("fields");
                uniqueList.addAll(sonList);
            }
        }
        return uniqueList;
    }

    /**
     * 字段显示名有修改时，通知各校验管理器更新
     */
    private void updateFieldDisplay(FormBean formBean, Map<String, String> editMap) throws BusinessException {
        // Does nothing when no field display changed; otherwise each check manager for the form
        // type receives the same change map in turn.
        if (editMap == null || editMap.isEmpty()) {
            return;
        }
        List<CAP4FormOperationBaseManager> checkManagers = cap4FormDesignManager.getCheckManagerList(formBean.getFormType());
        for (CAP4FormOperationBaseManager manager : checkManagers) {
            manager.updateFormFieldDisplayChange(formBean, editMap);
        }
    }

    /**
     * 获取校验规则
     */
    private List<FormConditionActionBean> getFormCheckRuleList(FormBean formBean, String formula) {
        // Check rules use the FORM_CHECK condition type and are not tied to a field, so null is
        // passed where calculation formulas pass their field.
        return FormDesignUtil.changeFormula2ConditionBeanList(formBean, formula, Enums.FormulaConditionType.FORM_CHECK.getKey(), null);
    }

    /**
     * 表单设计，修改字段，校验是否需要更新字段权限
     */
    @Override
    @SuppressWarnings("unchecked")
    @AjaxAccess
    public String validateFormFieldChange(Map<String, Object> dataMap) throws BusinessException, SQLException {
        // The reply is always the JSON form of a ResultInfoVO, which starts as a success.
        Long formId = ParamUtil.getLong(dataMap, "formId");
        Map<String, Object> fieldInfo = (Map<String, Object>) JSONUtil.parseJSONString(dataMap.get("fieldInfo").toString());
        ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        if (formBean == null) {
            resultInfoVO.setMsg("表单缓存不存在，请检查！");
            resultInfoVO.setSuccess(false);
            return JSONUtil.toJSONString(resultInfoVO.getJsonObject());
        }
        //新增字段不校验
        String fieldName = ParamUtil.getString(fieldInfo, "name");
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
        // A field name not yet in the editing form is a newly added field and passes without
        // asking any manager.
        if (formFieldBean == null) {
            return JSONUtil.toJSONString(resultInfoVO.getJsonObject());
        }
        // The handle type defaults to "modify"; it and the "design" source are written into
        // fieldInfo so every manager sees them.
        String handleType = ParamUtil.getString(dataMap, "handleType", "modify");
        fieldInfo.put("handleType", handleType);
        fieldInfo.put("from", "design");
        businessManager4.findBizConfigByFormId(formId);
        List<CAP4FormOperationBaseManager> checkManagers = cap4FormDesignManager.getCheckManagerList(formBean.getFormType());
        List<ResultInfoVO> confirmResult = new LinkedList<ResultInfoVO>();
        boolean force = false;
        // Managers run in list order. A success moves on; a failure that needs no confirmation
        // ends the loop and becomes the reply as it stands; a failure that needs confirmation is
        // collected.
        for (CAP4FormOperationBaseManager manager : checkManagers) {
            resultInfoVO = manager.onFieldInfoChange(formBean, fieldInfo);
            if (resultInfoVO.isSuccess()) {
                continue;
            }
            if (!resultInfoVO.isNeedConfirm()) {
                // 无需确认的失败结果，直接返回，不再确认
                force = true;
                break;
            }
            confirmResult.add(resultInfoVO);
        }
        // With only confirmable failures, the first one is returned; when there are several, its
        // message is replaced by the confirm text built from all of them. When every manager
        // succeeds, the last manager's result is returned.
        if (!force && Strings.isNotEmpty(confirmResult)) {
            resultInfoVO = confirmResult.get(0);
            if (confirmResult.size() > 1) {
                String confirmStr = "";
                for (ResultInfoVO vo : confirmResult) {
                    // Each collected result adds its code's text when the code is known, otherwise
                    // its own message; the parts are joined with no separator.
                    ResultInfoVO.CodeEnum codeEnum = ResultInfoVO.CodeEnum.getCodeEnumByKey(vo.getHandleCode());
                    if (codeEnum != null) {
                        confirmStr += codeEnum.getText();
                    } else {
                        confirmStr += vo.getMsg();
                    }
                }
                resultInfoVO.setMsg(ResourceUtil.getString("form.modify.field.confirm.info", confirmStr));
            }
        }
        return JSONUtil.toJSONString(resultInfoVO.getJsonObject());
    }

    /**
     * 表单设计，确认修改字段后，执行相应的操作
     *
     * @param param
     * @throws BusinessException
     */
    @Override
    @SuppressWarnings("unchecked")
    @AjaxAccess
    public void updateFormFieldChange(Map<String, Object> param) throws BusinessException {
        // Applies the action the user confirmed after validateFormFieldChange; only the
        // AUTH_DEFAULT code has an effect here, other codes leave the form unchanged.
        Long formId = ParamUtil.getLong(param, "formId");
        String code = ParamUtil.getString(param, "code");
        Map<String, Object> fieldInfo = (Map<String, Object>) JSONUtil.parseJSONString(param.get("fieldInfo").toString());
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        String fieldName = ParamUtil.getString(fieldInfo, "name");
        if (ResultInfoVO.CodeEnum.AUTH_DEFAULT.getKey().equals(code)) {
            //处理默认值
            resetDefaultValue(formBean, fieldName);
        }
    }


    /**
     * 设置默认值为空
     *
     * @param fb
     */
    private void resetDefaultValue(FormBean fb, String fieldName) {
        // Clears the field's default value in every auth view that has one and sets its access to
        // null wherever the field has an auth entry.
        List<FormAuthViewBean> listAuth = fb.getAllFormAuthViewBeans();
        if (null != listAuth) {
            //设置默认值为空
            for (FormAuthViewBean favb : listAuth) {
                FormAuthViewFieldBean favfb = favb.getFormAuthorizationField(fieldName);
                if (null != favfb && !StringUtil.checkNull(favfb.getDefaultValue())) {
                    favfb.resetDefaultValue();
                }
                if (null != favfb) {
                    favfb.setAccess(null);
                }
            }
        }
    }

    /**
     * 给表单生成表名
     */
    @Override
    public String getFormTableName(Long formId, String tableType) throws BusinessException {
        // The counter is asked for one table number and the result plus one is used; e.g. a
        // returned 41 makes 42 the table number.
        long currentNum = formManager.getFormTableNumber(1); // 产生一个新的表单表号
        currentNum += 1;
        String tableName;
        // Only the master type key gets the master prefix; any other type string, including null,
        // gets the slave prefix.
        if (Enums.TableType.MASTER.getKey().equals(tableType)) {
            // The number is formatted by StringUtils.getFieldNumByCount with a count of 4 and
            // joined to the type's table prefix by an underscore.
            tableName = Enums.TableType.MASTER.getTableSufName() + "_" + StringUtils.getFieldNumByCount(currentNum, 4);
        } else {
            tableName = Enums.TableType.SLAVE.getTableSufName() + "_" + StringUtils.getFieldNumByCount(currentNum, 4);
        }
        LOGGER.info("表单" + formId + "占用表号：" + tableName);
        return tableName;
    }

    /**
     * @param isFinalChild    值是否是末级的
     * @param finalChildChange 末级选项是否改变
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public void updateFormFieldBindEnum(Long formId, String fieldName, long enumId, boolean isFinalChild, boolean finalChildChange) throws BusinessException {
        // Does nothing unless the field exists and is an enum field.
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
        if (formFieldBean != null && formFieldBean.isEnumField()) {
            // Defaults are cleared when the field is bound to a different enum, or when the enum
            // has items on more than one level and the final-child choice changed; the level is
            // always reset to 0.
            boolean hasMore = enumManagerNew.hasMoreLevelEnumItem(enumId);
            if (enumId != formFieldBean.getEnumId() || (hasMore && finalChildChange)) {
                resetDefaultValue(formBean, fieldName);
            }
            formFieldBean.setEnumId(enumId);
            formFieldBean.setEnumLevel(0);
            formFieldBean.setIsFinalChild(isFinalChild);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    @AjaxAccess
    public boolean isHasData(String fieldName, Long formId) throws BusinessException, SQLException {
        FormBean formBean = cap4FormManager.getEditingForm(formId);//获取表单定义信息
        // Only a saved form in official state can hold records; new forms and any other state
        // always answer false.
        if (!formBean.isNewForm() && formBean.getState() == Enums.FormStateEnum.official.getKey()) {
            FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
            if (null == fieldBean) return false;
            //新增字段单独处理
            List<String> newFieldList = (List<String>) formBean.getExtraAttr("newFieldList");
            boolean isNew = false;
            if (Strings.isNotEmpty(newFieldList) && newFieldList.contains(fieldBean.getDisplay())) {
                isNew = true;
            }
            int count = 0;
            if (!isNew) {
                // The field's owner table is queried for its record count; any count other than 0
                // means data exists.
                count = cap4FormDataDAO.selectRecordCount(fieldBean.getOwnerTableName(), fieldName);
            }
            return count != 0;
        }
        return false;
    }


    /**
     * The methods from here to the end only get or set the collaborators above.
     */
    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public CAP4FormDefinitionDAO getCap4FormDefinitionDAO() {
        return cap4FormDefinitionDAO;
    }

    public void setCap4FormDefinitionDAO(CAP4FormDefinitionDAO cap4FormDefinitionDAO) {
        this.cap4FormDefinitionDAO = cap4FormDefinitionDAO;
    }

    public CAP4FormDataDAO getCap4FormDataDAO() {
        return cap4FormDataDAO;
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public EnumManager getEnumManagerNew() {
        return enumManagerNew;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public SuperviseManager getSuperviseManager() {
        return superviseManager;
    }

    public void setSuperviseManager(SuperviseManager superviseManager) {
        this.superviseManager = superviseManager;
    }

    public SerialNumberManager getSerialNumberManager() {
        return serialNumberManager;
    }

    public void setSerialNumberManager(SerialNumberManager serialNumberManager) {
        this.serialNumberManager = serialNumberManager;
    }

    public CAP4FormDesignManager getCap4FormDesignManager() {
        return cap4FormDesignManager;
    }

    public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
        this.cap4FormDesignManager = cap4FormDesignManager;
    }

    /**
     * Needed before getFormTableName can draw table numbers.
     */
    public void setFormManager(FormManager formManager) {
        this.formManager = formManager;
    }

    /**
     * Needed before validateFormFieldChange, which calls it for the form's business config.
     */
    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }
}
