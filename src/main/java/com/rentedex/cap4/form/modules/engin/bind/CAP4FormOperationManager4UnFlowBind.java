/*
 * Guards and copies the bind settings of forms that run without a workflow. Field edits and view
 * deletions are checked against every bind template's show list, search list, batch-update and
 * add/browse/update grants, and scope formula, and the check reports failures as a message or as
 * tips. When a display name changes, the manager renames the field references in all show and
 * search lists. A form save-as rewrites the bind, and each of its templates, in place. formSaveAs
 * calls initAuthBean once per template, which relies on initSimpleObjectBeanList and
 * initFormulaFrom, and all of them take new ids and table names from the same FormSaveAsBean.
 */
package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormSaveAsBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.button.CommonBtn;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.component.ComponentLeft2Right;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.component.impl.Left2RightUtil;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CAP4FormOperationManager4UnFlowBind extends CAP4FormOperationBaseManager {
    FormulaDAO formulaDAO;

    public FormulaDAO getFormulaDAO() {
        return formulaDAO;
    }

    public void setFormulaDAO(FormulaDAO formulaDAO) {
        this.formulaDAO = formulaDAO;
    }

    public Integer getSort() {
        return 4;
    }

    @Override
    public String getId() {
        // Key under which this manager is identified among the form operation managers.
        return "unFlowBind";
    }

    @Override
    public boolean externalBusiness() {
        return false;
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public boolean canUse4FormType(Enums.FormType formType) {
        // Enabled only for form types that report isUnFlowForm, so flow forms never reach these
        // checks.
        return formType.isUnFlowForm();
    }

    /**
     * Starts with success true and clears it on any hit. Outside "maintenance" mode, most failures
     * set a message and return at once, but a search-list hit only breaks its loop, so later
     * checks can still overwrite the message. In "maintenance" mode each hit across all templates
     * is added as a tip and scanning continues. The one exception is the log-field block on
     * delete, which returns in both modes.
     */
    @Override
    public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException {
        ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        String fieldName = ParamUtil.getString(param, "name");
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
        // The show, search and log lists store references as "table.field". For example, field0001
        // owned by formmain_0001 is matched as "formmain_0001.field0001".
        String fieldNameIncludeTable = formFieldBean.getOwnerTableName() + "." + fieldName;
        String handleType = ParamUtil.getString(param, "handleType");
        // Any handleType other than "delete" is treated as a modification of the field's type.
        boolean deleteFlag = "delete".equals(handleType);
        //表单维护时新的输入类型取inputType，否则取type
        String from = ParamUtil.getString(param, "from");
        String newInputType = ParamUtil.getString(param, "type");
        if ("maintenance".equals(from)) {
            newInputType = ParamUtil.getString(param, "inputType");
        }

        String fieldType = ParamUtil.getString(param, "fieldType");

        //新inputType下该字段是否仍在可选的显示字段中
        boolean canInShowItem = false;//字段类型发生改变，能否在显示列表项中出现
        // On delete this stays false, so any show-list reference to the field blocks the deletion.
        if (!deleteFlag) {
            try {
                // The trial inputType and fieldType go onto a clone, so asking the "showItem"
                // component which fields it would offer leaves the real form untouched.
                FormBean cloneForm = formBean.clone();
                FormFieldBean cloneFieldBean = cloneForm.getFieldBeanByName(fieldName);
                cloneFieldBean.setInputType(newInputType);
                cloneFieldBean.setFieldType(fieldType);

                ComponentLeft2Right left2Right = Left2RightUtil.get("showItem");
                List<Left2RightVO> showItemList = left2Right.filterFieldList(cloneForm);
                for (Left2RightVO vo : showItemList) {
                    // Substring match on the offered value, not an equality test.
                    if (vo.getValue().contains(fieldName)) {
                        canInShowItem = true;
                        break;
                    }
                }
            } catch (CloneNotSupportedException e) {
                // The clone failure is rethrown as BusinessException with the same message.
                throw new BusinessException(e.getMessage());
            }
        }
        //新inputType是否能批量修改
        FormFieldCtrl fieldCtrl = FormFieldUtil.getFormFieldCtrl(newInputType);
        // When the new input type cannot be batch updated, existing batch-update grants on the
        // field become a conflict, which is checked per template below.
        boolean needCheckBatchUpdate = fieldCtrl.canBathUpdate();

        // Label naming the operation (delete or update), inserted into the failure messages built
        // below.
        String handleTips = deleteFlag ? ResourceUtil.getString("form.datamatch.del.label") : ResourceUtil.getString("form.oper.update.label");

        FormBindBean formBindBean = formBean.getBind();
        List<String> logFieldList = formBindBean.getLogFieldList();
        // 如果有设置日志，拦截提示
        if (!Strings.isEmpty(logFieldList) && deleteFlag && logFieldList.contains(fieldNameIncludeTable)) {
            resultInfoVO.setSuccess(false);
            resultInfoVO.setMsg("该字段参与了应用绑定日志设置，不能删除！");

            return resultInfoVO;
        }

        Map<String, FormBindAuthBean> allAuthMap = formBean.getBind().getUnFlowTemplateMap();
        for (Map.Entry<String, FormBindAuthBean> entry : allAuthMap.entrySet()) {
            FormBindAuthBean formBindAuthBean = entry.getValue();

            List<SimpleObjectBean> showList = formBindAuthBean.getShowFieldList();
            boolean checkThrough = true;
            for (SimpleObjectBean temp : showList) {
                // A show-list reference fails only if the field, with its new type, could no
                // longer be chosen as a show item.
                if (fieldNameIncludeTable.equals(temp.getName()) && !canInShowItem) {
                    resultInfoVO.setSuccess(false);
                    if (!"maintenance".equals(from)) {
                        checkThrough = false;
                        resultInfoVO.setMsg(ResourceUtil.getString("form.check.field.bind.showOrsearch.set.tips", handleTips));
                        break;
                    } else {
                        String checkItem = "列表显示项";
                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), "应用绑定", formBindAuthBean.getName(), checkItem, formBean.getId().toString(), Enums.CheckCategory.UNFLOW_BIND.getKey()));
                    }
                }
            }
            // Set only in non-maintenance mode, to stop before the remaining checks for this
            // template.
            if (!checkThrough) {
                return resultInfoVO;
            }
            List<SimpleObjectBean> searchList = formBindAuthBean.getSearchFieldList();
            for (SimpleObjectBean temp : searchList) {
                // Search-list references fail whatever the new type is, unlike show-list
                // references.
                if (fieldNameIncludeTable.equals(temp.getName())) {
                    resultInfoVO.setSuccess(false);
                    if (!"maintenance".equals(from)) {
                        resultInfoVO.setMsg("该字段参与了无流程应用绑定自定义查询项设置，不能" + handleTips);
                        break;
                    } else {
                        String checkItem = "查询项设置";
                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), "应用绑定", formBindAuthBean.getName(), checkItem, formBean.getId().toString(), Enums.CheckCategory.UNFLOW_BIND.getKey()));
                    }
                }
            }
            // Batch-update grants matter when the field is deleted or when its new type cannot be
            // batch updated.
            if (!needCheckBatchUpdate || deleteFlag) {

                String auth = formBindAuthBean.getAuthByName(FormBindAuthBean.AuthName.BATHUPDATE.getKey());
                // The grant string is searched for the bare field name, without its table prefix.
                if (Strings.isNotBlank(auth) && auth.contains(fieldName)) {
                    resultInfoVO.setSuccess(false);
                    if (!"maintenance".equals(from)) {
                        resultInfoVO.setMsg("该字段参与了应用绑定批量修改，不能" + handleTips);
                        return resultInfoVO;
                    } else {
                        resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), "应用绑定", formBindAuthBean.getName(), "批量修改", formBean.getId().toString(), Enums.CheckCategory.UNFLOW_BIND.getKey()));
                    }
                }
            }

            FormFormulaBean formFormulaBean = formBindAuthBean.getFormFormulaBean();
            // The template's operation-scope formula referencing the field is a conflict for both
            // edit and delete.
            if (formFormulaBean != null && formFormulaBean.isInThisFormula(fieldName)) {
                resultInfoVO.setSuccess(false);
                if ("maintenance".equals(from)) {
                    resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), "应用绑定", formBindAuthBean.getName(), "操作范围", formBean.getId().toString(), Enums.CheckCategory.UNFLOW_BIND.getKey()));
                } else {
                    resultInfoVO.setMsg(ResourceUtil.getString("form.unflow.bind.scope.check.tips", handleTips));
                    return resultInfoVO;
                }
            }

        }

        return resultInfoVO;
    }

    /**
     * Always returns null, so this manager never objects to deleting form content.
     */
    public String validateFormContent4Delete(FormBean formBean) throws BusinessException {
        return null;
    }

    public void updateFormContentDelete(FormBean formBean) throws BusinessException {

    }

    /**
     * The show and search lists of every template are merged into one list and passed with editMap
     * to changeSimpleObjectName. addAll copies references, so the renaming lands in the templates'
     * own entries. A null or empty editMap changes nothing.
     */
    @Override
    public void updateFormFieldDisplayChange(FormBean formBean, Map<String, String> editMap) throws BusinessException {
        if (editMap == null || editMap.isEmpty()) {
            return;
        }
        List<SimpleObjectBean> simpleFieldList = new ArrayList<SimpleObjectBean>();
        Map<String, FormBindAuthBean> unFlowTemplateMap = formBean.getBind().getUnFlowTemplateMap();
        for (Map.Entry<String, FormBindAuthBean> entry : unFlowTemplateMap.entrySet()) {
            FormBindAuthBean formBindAuthBean = entry.getValue();
            simpleFieldList.addAll(formBindAuthBean.getShowFieldList());
            simpleFieldList.addAll(formBindAuthBean.getSearchFieldList());
        }
        FormDesignUtil.changeSimpleObjectName(simpleFieldList, editMap);
    }

    /**
     * Fails at the first template that still grants the view. That covers any update-grant entry,
     * or an add or browse grant, whose PC or phone value contains the view id as a substring. The
     * message names that template.
     */
    @Override
    public ResultInfoVO checkView4Delete(FormBean formBean, Long viewId) throws BusinessException {
        ResultInfoVO resultInfoVO = new ResultInfoVO(true);
        Map<String, FormBindAuthBean> bindAuthMap = formBean.getBind().getUnFlowTemplateMap();
        for (Map.Entry<String, FormBindAuthBean> entry : bindAuthMap.entrySet()) {
            FormBindAuthBean formBindAuthBean = entry.getValue();
            for (SimpleObjectBean tempObj : formBindAuthBean.getUpdateAuthList()) {
                String pcAuth = tempObj.getValue();
                String phoneAuth = tempObj.getPhoneValue();
                if ((Strings.isNotBlank(pcAuth) && pcAuth.contains(viewId.toString()))
                        || (Strings.isNotBlank(phoneAuth) && phoneAuth.contains(viewId.toString()))) {
                    resultInfoVO.setMsg(ResourceUtil.getString("form.delete.view.check.tips", formBindAuthBean.getName()));
                    resultInfoVO.setSuccess(false);
                    return resultInfoVO;
                }
            }
            for (SimpleObjectBean tempObj : formBindAuthBean.getAuthList()) {
                if (FormBindAuthBean.AuthName.ADD.getKey().equals(tempObj.getName())
                        || FormBindAuthBean.AuthName.BROWSE.getKey().equals(tempObj.getName())) {
                    String auth = tempObj.getValue();
                    String phoneAuth = tempObj.getPhoneValue();
                    if ((!StringUtil.checkNull(auth) && auth.contains(viewId.toString()))
                            || (!StringUtil.checkNull(phoneAuth) && phoneAuth.contains(viewId.toString()))) {
                        resultInfoVO.setMsg(ResourceUtil.getString("form.delete.view.check.tips", formBindAuthBean.getName()));
                        resultInfoVO.setSuccess(false);
                        return resultInfoVO;
                    }
                }
            }
        }
        return resultInfoVO;
    }

    @Override
    public void formSaveAs(FormBean formBean, FormSaveAsBean saveAsBean) throws BusinessException {
        // 另存无流程表单
        if (!formBean.isFlowForm()) {
            // The bind is modified in place and given the id that saveAsBean maps from its old id.
            FormBindBean bind = formBean.getBind();

            Long id = saveAsBean.genNewIdByOldId(bind.getId());
            bind.setId(id);
            List<String> logFieldList = bind.getLogFieldList();
            List<String> new_log_list = new ArrayList<String>();
            // Each log field's table prefix is swapped via getHtTable. For example,
            // "formmain_1.field0001" with formmain_1 mapped to formmain_9 becomes
            // "formmain_9.field0001". String.replace changes every occurrence of the table name,
            // and entries without a "." are dropped from the new list.
            for (String logField : logFieldList) {
                if (logField.contains(".")) {
                    String tableName = logField.split("[.]")[0];
                    String new_logField = logField.replace(tableName, (CharSequence) saveAsBean.getHtTable().get(tableName));
                    new_log_list.add(new_logField);
                }
            }
            bind.setLogFieldList(new_log_list);
            Map<String, FormBindAuthBean> unFlowTemplateMap = bind.getUnFlowTemplateMap();
            // The map is rebuilt because initAuthBean changes each template's id, and keys must
            // equal the new ids.
            Map<String, FormBindAuthBean> new_unFlowTemplateMap = new HashMap<String, FormBindAuthBean>();
            for (String key : unFlowTemplateMap.keySet()) {
                FormBindAuthBean formBindAuthBean = unFlowTemplateMap.get(key);
                initAuthBean(formBindAuthBean, formBean, saveAsBean);
                new_unFlowTemplateMap.put(String.valueOf(formBindAuthBean.getId()), formBindAuthBean);
            }
            bind.setUnFlowTemplateMap(new_unFlowTemplateMap);
        }
    }

    /**
     * Re-keys one template for the copied form. It sets a new id, the copy suffix on the name, the
     * new form id, the current user as creator and fresh timestamps. It then rewrites the
     * template's lists, batch-update fields, module grants, scope formula and custom buttons. Ids
     * come from saveAsBean so that references between copied objects stay consistent.
     */
    public void initAuthBean(FormBindAuthBean formBindAuthBean, FormBean formBean, FormSaveAsBean saveAsBean)
            throws BusinessException {
        Long oldId = formBindAuthBean.getId();
        Long newId = saveAsBean.genNewIdByOldId(oldId);
        formBindAuthBean.setId(newId);
        formBindAuthBean.setName(formBindAuthBean.getName() + "副本");
        formBindAuthBean.setFormId(formBean.getId());
        formBindAuthBean.setCreator(AppContext.currentUserId());
        // Creation and modification times are set from the same formatted instant.
        String timeStr = Datetimes.formatNoTimeZone(new Date(), "yyyy-MM-dd HH:mm:ss.S");
        formBindAuthBean.setCreateTime(timeStr);
        formBindAuthBean.setModifyTime(timeStr);

        // The flags select the rewriting. Show and order-by lists get table renames only. The
        // search list also gets the default-value attribute. Grant and update-grant lists get the
        // attribute but no table rename. Custom-grant and button-order lists get only the id
        // remapping that applies to Auth entries.
        initSimpleObjectBeanList(formBindAuthBean.getShowFieldList(), saveAsBean, false, true);
        initSimpleObjectBeanList(formBindAuthBean.getOrderByList(), saveAsBean, false, true);
        initSimpleObjectBeanList(formBindAuthBean.getSearchFieldList(), saveAsBean, true, true);
        initSimpleObjectBeanList(formBindAuthBean.getAuthList(), saveAsBean, true, false);
        initSimpleObjectBeanList(formBindAuthBean.getUpdateAuthList(), saveAsBean, true, false);
        initSimpleObjectBeanList(formBindAuthBean.getCustomAuthList(), saveAsBean, false, false);
        initSimpleObjectBeanList(formBindAuthBean.getBtnShowOrderList(), saveAsBean, false, false);

        // The batch-update grant holds comma-separated "table.field" names. Each distinct table is
        // replaced once across the whole string. For example, "formmain_1.f1,formmain_1.f2" needs
        // one replace call. The set keeps a table from being replaced again, which would corrupt
        // names if a new name contained the old one.
        for (SimpleObjectBean simpleObjectBean : formBindAuthBean.getAuthList()) {
            if (FormBindAuthBean.AuthName.BATHUPDATE.getKey().equals(simpleObjectBean.getName()) && Strings.isNotBlank(simpleObjectBean.getValue())) {
                String batchField = simpleObjectBean.getValue();
                Set<String> replaceTable = new HashSet<String>();
                String[] fieldName = batchField.split(",");
                for (String name : fieldName) {
                    if (name.contains(".")) {
                        String tableName = name.split("[.]")[0];
                        if (!replaceTable.contains(tableName)) {
                            replaceTable.add(tableName);
                            batchField = batchField.replace(tableName, (CharSequence) saveAsBean.getHtTable().get(tableName));
                        }
                    }
                }
                simpleObjectBean.setValue(batchField);
            }
        }

        // Module grants get new ids and the new form id, and their module ids are mapped the same
        // way.
        List<FormModuleAuth> moduleAuthList = formBindAuthBean.getModuleAuthList();
        if (null != moduleAuthList && moduleAuthList.size() > 0) {
            for (FormModuleAuth moduleAuth : moduleAuthList) {
                moduleAuth.setId(saveAsBean.genNewIdByOldId(moduleAuth.getId()));
                moduleAuth.setFormId(formBean.getId());
                Long newModuleId = saveAsBean.genNewIdByOldId(moduleAuth.getModuleId());
                moduleAuth.setModuleId(newModuleId);
            }
        }

        FormFormulaBean formFormulaBean = formBindAuthBean.getFormFormulaBean();
        if (formFormulaBean != null) {
            initFormulaFrom(formFormulaBean, saveAsBean, formBean, 1);
        }

        // Only entries with a "type" are copied. Each gets a fresh random id, and the old-to-new
        // pair is recorded in saveAsBean before the button's own otherSave runs, so later lookups
        // of the old id resolve.
        List<Map<String, Object>> customBtns = formBindAuthBean.getCustomBtnList();
        if (null != customBtns && customBtns.size() > 0) {
            for (Map<String, Object> customBtnInfo : customBtns) {
                if (customBtnInfo.containsKey("type")) {
                    String btnType = String.valueOf(customBtnInfo.get("type"));
                    CommonBtn commonBtn = FormFieldUtil.getBindBtnByKey(btnType);
                    Long oldBtnId = Long.parseLong(String.valueOf(customBtnInfo.get("id")));
                    Long newBtnId = UUIDLong.longUUID();
                    customBtnInfo.put("id", String.valueOf(newBtnId));
                    saveAsBean.addOldAndNewIdMap(oldBtnId, newBtnId);
                    commonBtn.otherSave(saveAsBean, formBean, customBtnInfo);
                }
            }
        }
    }

    /**
     * A formula that already has an id gets the mapped id, and one without an id gets a newly
     * generated one. The referenced formulaId is always mapped through saveAsBean.
     */
    private void initFormulaFrom(FormFormulaBean formFormulaBean, FormSaveAsBean saveAsBean, FormBean formBean, int from)
            throws BusinessException {
        Long oldId = formFormulaBean.getId();

        if (oldId != null) {
            Long newId = saveAsBean.genNewIdByOldId(oldId);
            formFormulaBean.setId(newId);
        } else {
            formFormulaBean.setNewId();
        }

        Long newId_f = saveAsBean.genNewIdByOldId(formFormulaBean.getFormulaId());
        formFormulaBean.setFormulaId(newId_f);
    }

    /**
     * Rewrites each entry in place. The name's table prefix is swapped only when
     * needReplaceTableName is set and the mapping is non-blank. For Auth entries named update,
     * browse or add, every id in the PC and phone values is remapped. With needExtMap, the
     * "defaultValJOSN" attribute gets the same table rename.
     */
    private void initSimpleObjectBeanList(List<SimpleObjectBean> sObjs, FormSaveAsBean saveAsBean, boolean needExtMap, boolean needReplaceTableName) {
        for (SimpleObjectBean sObj : sObjs) {
            String value = sObj.getValue();
            String type = sObj.getType();
            String name = sObj.getName();
            String phoneVal = sObj.getPhoneValue();
            String tableName = "";
            if (needReplaceTableName && sObj.getName().contains(".")) {
                tableName = name.split("[.]")[0];
                String newName = (String) saveAsBean.getHtTable().get(tableName);
                if (Strings.isNotBlank(newName)) {
                    name = name.replace(tableName, newName);
                }
            }
            sObj.setName(name);

            // The grant values list ids joined by "." inside segments joined by "|". For example,
            // "101.202|101.303" yields 101, 202 and 303. Each id is replaced once in the whole
            // string and in the phone value, and a non-numeric piece makes Long.valueOf throw.
            if (SimpleObjectBean.ColumnType.Auth.getKey().equals(type)) {
                if (FormBindAuthBean.AuthName.UPDATE.getKey().equals(name) || FormBindAuthBean.AuthName.BROWSE.getKey().equals(name) || FormBindAuthBean.AuthName.ADD.getKey().equals(name)) {
                    Set<String> operationSet = new HashSet<String>();

                    if (!StringUtil.checkNull(value)) {
                        String[] operations = value.split("[|]");
                        for (String temp : operations) {
                            String[] array = temp.split("[.]");
                            for (String str : array) {
                                if (!operationSet.contains(str)) {
                                    operationSet.add(str);
                                    String newId = String.valueOf(saveAsBean.getNewIdByOldId(Long.valueOf(str)));
                                    value = value.replace(str, newId);
                                    if (!StringUtil.checkNull(phoneVal)) {
                                        phoneVal = phoneVal.replace(str, newId);
                                    }
                                }
                            }
                        }
                    }

                    // Covers ids that appear only in the phone value. Ids already handled are
                    // skipped through the shared set.
                    if (!StringUtil.checkNull(phoneVal)) {
                        String[] operations = phoneVal.split("[|]");
                        for (String temp : operations) {
                            String[] array = temp.split("[.]");
                            for (String str : array) {
                                if (!operationSet.contains(str)) {
                                    operationSet.add(str);
                                    String newId = String.valueOf(saveAsBean.getNewIdByOldId(Long.valueOf(str)));
                                    phoneVal = phoneVal.replace(str, newId);
                                }
                            }
                        }
                    }
                }
            }

            sObj.setValue(value);
            // A null or empty phone value is left as it was rather than overwritten.
            if (!StringUtil.checkNull(phoneVal))
                sObj.setPhoneValue(phoneVal);
            if (needExtMap && sObj.getExtAttr("defaultValJOSN") != null) {
                String defaultValJson = String.valueOf(sObj.getExtAttr("defaultValJOSN"));
                // The table name is known only if this entry's name carried a prefix. Otherwise
                // the attribute is not rewritten.
                if (needReplaceTableName && Strings.isNotBlank(tableName) && Strings.isNotBlank(defaultValJson)) {
                    String newName = (String) saveAsBean.getHtTable().get(tableName);
                    if (Strings.isNotBlank(newName)) {
                        defaultValJson = defaultValJson.replace(tableName, newName);
                    }
                    sObj.addExtAttr("defaultValJOSN", defaultValJson);
                }
            }
        }
    }

    /**
     * Appends "1" repeatedly until no content title equals the result. For example, "Report"
     * becomes "Report1", and if that is taken, "Report11".
     */
    private String getFormBindAuthBeanNewNameByOld(String oldName, List<CtpContentAll> contentList) {
        String newName = oldName + "1";
        if (isExist(newName, contentList)) {
            return getFormBindAuthBeanNewNameByOld(newName, contentList);
        }
        return newName;
    }

    /**
     * Exact title match. An empty content list yields false.
     */
    private boolean isExist(String oldName, List<CtpContentAll> contentList) {
        boolean exist = false;
        for (CtpContentAll ctpContentAll : contentList) {
            if (oldName.equals(ctpContentAll.getTitle())) {
                exist = true;
                break;
            }
        }
        return exist;
    }

}
