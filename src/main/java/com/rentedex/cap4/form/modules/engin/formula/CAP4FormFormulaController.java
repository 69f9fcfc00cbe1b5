/*
 * Builds the dialogs of a form-formula editor. Each public handler reads request parameters and
 * loads the current form, often the editing copy with the cached copy as a fallback. It may also
 * load a second form or a data-service detail from the cap4MagicManager bean, then filters fields
 * into lists that suit the chosen function and returns a ModelAndView naming a view under
 * cap4/form/formula. When otherFormType is "dataMagic", the like, in and extend handlers (and
 * dateCal when prefix is "b") hand off to private variants that build fields from each
 * AttributeType's limitConfig. The injected managers must be set before any handler runs.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.flag.SysFlag;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.taglibs.standard.functions.Functions;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers keep all per-request data in local variables, so the only instance state is the logger
 * and the injected managers, which every request shares.
 */
public class CAP4FormFormulaController extends BaseController {
    /**
     * Used only when a custom function is saved, to log the form id, the function id and the audit
     * state just assigned.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormFormulaController.class);
    /**
     * Supplies forms by id for the "other" form and serves as the fallback when
     * cap4FormManager.getEditingForm returns null.
     */
    private CAP4FormCacheManager cap4FormCacheManager;
    /**
     * Provides getForm, used by the index, in, dateCal and getPreRow handlers, and getEditingForm,
     * which the other handlers try before the cache.
     */
    private CAP4FormManager cap4FormManager;
    /**
     * Backs the custom-function handlers: selectById loads a stored function, while updateCache,
     * addCache and delById change the stored set, each keyed by form id.
     */
    private CAP4FormCustomFunctionManager cap4FormCustomFunctionManager;

    /**
     * 公式定义对话框
     */
    public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // Both ids default to 0, which means no form. An otherformId of 0 skips every other-form
        // step further down, so the dialog then lists only the current form's fields.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/formula4CAP4");
        long formId = ReqUtil.getLong(request, "formId", 0L);
        long otherFormId = ReqUtil.getLong(request, "otherformId", 0);
        String formulaStr = ReqUtil.getString(request, "formulaStr", "");
        boolean isTrigger = ReqUtil.getBoolean(request, "isTrigger", false);
        // qsType is escaped for JavaScript right away, because the same escaped value is compared
        // with "4" below and added to the model at the end.
        String qsType = ReqUtil.getString(request, "qsType", "0");
        qsType = Strings.escapeJavascript(qsType);
        FormBean form = null, otherForm = null;
        // For qsType "4", every form-dependent attribute is skipped: form, fieldList,
        // cannotCalcFields, sys and numberList. otherForm then stays null, so the other-form block
        // at the end is skipped as well, and the view gets only the form id, variables, tips and
        // the formula.
        if (!"4".equals(qsType)) {
            // The form comes from cap4FormManager.getForm without a null check. The other form, by
            // contrast, is read from the cache only when a non-zero id was given.
            form = cap4FormManager.getForm(formId);
            if (otherFormId != 0) {
                otherForm = cap4FormCacheManager.getForm(otherFormId);
            }
            // The next steps split the field list in two. filterCannotCalcFields keeps the fields
            // that may be used in calculations. Any field sharing a name with one of those goes
            // into removeList, stopping at the first match. After removeAll, tempList holds only
            // the rest. Example: fields A (calculable) and B (not) give fieldList [A] and
            // cannotCalcFields [B]. removeAll changes the list that getAllFieldBeans returned.
            List<FormFieldBean> tempList = form.getAllFieldBeans();
            List<FormFieldBean> fieldList = filterCannotCalcFields(tempList);
            List<FormFieldBean> removeList = new ArrayList<FormFieldBean>();
            for (FormFieldBean bean : tempList) {
                for (FormFieldBean field : fieldList) {
                    if (bean.getName().equals(field.getName())) {
                        removeList.add(bean);
                        break;
                    }
                }
            }
            // 剩下不能参与计算的字段
            tempList.removeAll(removeList);

            // A LinkedHashMap keeps the system fields in the enum's declaration order, which is
            // the order the view shows them in.
            Map<String, String> sys = new LinkedHashMap<String, String>();
            // When an other form is loaded, its form type, not the current form's, decides which
            // system data fields isSupport admits.
            int formType = form.getFormType();
            if (otherForm != null) {
                formType = otherForm.getFormType();
            }
            for (FormulaEnums.SystemDataField e : FormulaEnums.SystemDataField.values()) {
                // 触发的条件配置，排除流程相关字段
                if (isTrigger && (e == FormulaEnums.SystemDataField.approvalState
                        || e == FormulaEnums.SystemDataField.ratifyState || e == FormulaEnums.SystemDataField.flowState)) {
                    continue;
                }

                if (e.isSupport(formType)) {
                    sys.put(e.getKey(), e.getText());
                }
            }
            // Serial-number beans are fetched by form id from the separately injected
            // FormCacheManager, not from the CAP4 cache manager used elsewhere.
            List<FormSerialNumberBean> numberList = formCacheManager.getAccountUnuseSerialNumberList(form.getId());
            modelAndView.addObject("form", form);
            modelAndView.addObject("fieldList", fieldList);
            modelAndView.addObject("cannotCalcFields", tempList);
            modelAndView.addObject("sys", sys);
            modelAndView.addObject("numberList", numberList);
        }
        modelAndView.addObject("formId", formId);

        // Formula variables are sorted by key prefix. "org_" keys go to org once needIncludeChild
        // allows them, and "date_" keys go to date. Keys with any other prefix are left out of
        // both maps.
        Map<String, String> org = new LinkedHashMap<String, String>();
        Map<String, String> date = new LinkedHashMap<String, String>();
        for (FormulaEnums.FormulaVar e : FormulaEnums.FormulaVar.values()) {
            if (e.getKey().startsWith("org_")) {
                if (needIncludeChild(e)) {
                    org.put(e.getKey(), e.getText());
                }
            } else if (e.getKey().startsWith("date_")) {
                date.put(e.getKey(), e.getText());
            }
        }
        modelAndView.addObject("org", org);
        modelAndView.addObject("date", date);

        // tipStr joins the localized names of every component type whose control can extend,
        // putting "、" after each one. The substring below then drops the trailing separator, so
        // two names N1 and N2 give "N1、N2".
        String tipStr = "";
        for (FormFieldComEnum e : FormFieldComEnum.values()) {
            FormFieldCtrl tempCtrl = FormFieldUtil.getFormFieldCtrl(e.getKey());
            if (null != tempCtrl) {
                if (tempCtrl.canExtend()) {
                    tipStr += ResourceUtil.getStringByParams(e.getText()) + "、";
                }
            }
        }
        tipStr = tipStr.substring(0, tipStr.length() - 1);
        modelAndView.addObject("tipStr", tipStr);
        // The formula text is escaped before it goes into the model, so the view can place it in a
        // JavaScript string.
        formulaStr = Strings.escapeJavascript(formulaStr);
        modelAndView.addObject("formulaStr", formulaStr);
        modelAndView.addObject("isAdvanced", true);
        modelAndView.addObject("qsType", qsType);

        // Only other-form fields whose control allows calculation are offered. Each is tagged with
        // a canExtend extra attribute, just as filterCannotCalcFields tags the current form's
        // fields.
        if (otherForm != null) {
            List<FormFieldBean> otherFormTempList = otherForm.getAllFieldBeans();
            List<FormFieldBean> otherFormFieldList = new ArrayList<FormFieldBean>();
            String targetField = ReqUtil.getString(request, "targetField");
            if (Strings.isNotBlank(targetField) && targetField.contains(".")) {
                targetField = targetField.substring(targetField.indexOf(".") + 1);
            } else {
                targetField = "xxx";
            }
            for (FormFieldBean field : otherFormTempList) {
                FormFieldCtrl formFieldCtrl = FormFieldUtil.getFormFieldCtrl(field.getInputType());
                if (formFieldCtrl.canInCalc()) {
                    field.putExtraAttr("canExtend", formFieldCtrl.canExtend());
                    otherFormFieldList.add(field);
                }
            }
            modelAndView.addObject("otherForm", otherForm);
            modelAndView.addObject("otherFormFieldList", otherFormFieldList);
        }
        return modelAndView;
    }

    /**
     * Reuses index for the whole base model, reading the same request, and then adds other-form
     * data built from a data-service detail. If no detail is found, or it has no attributes,
     * index's model is returned unchanged.
     */
    public ModelAndView showDecimalFormulaForMagic(HttpServletRequest request, HttpServletResponse response)
            throws BusinessException {
        ModelAndView modelAndView = this.index(request, response);
        // otherMagicId is a string id; "0" is the default and is passed to getServiceDetailById as
        // it stands.
        String otherMagicId = ReqUtil.getString(request, "otherMagicId", "0");// 数据ID
        String operationType = ReqUtil.getString(request, "operationType", "trigger");// 操作类型
        // The data-service manager is looked up by bean name on each call rather than injected
        // like the other managers.
        ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager) AppContext.getBean("cap4MagicManager");
        MagicServiceDetail msd = cap4MagicManager.getServiceDetailById(otherMagicId);
        if (msd != null) {
            List<AttributeType> fillBackLists = (List<AttributeType>) msd.getArgsMapper().get("fillback");
            // Trigger conditions read the attribute list stored under "fillback" in the detail's
            // args mapper. Every other operation type uses the attributes of the result config.
            if ("trigger".equals(operationType)) {// 触发条件
                fillBackLists = (List<AttributeType>) msd.getArgsMapper().get("fillback");
            } else {// 数据替换
                fillBackLists = msd.getResultConfig().getAttrs();
            }
            if (null == fillBackLists || fillBackLists.isEmpty()) {// 没有配置任意字段
                return modelAndView;
            }
            // otherForm is a plain map shaped like what the view reads from a form:
            // masterTableBean.tableName (the "master" ext attribute, default "") and formName.
            Map<String, Object> otherForm = new HashMap<String, Object>();
            Map<String, Object> masterTableBean = new HashMap<String, Object>();
            masterTableBean.put("tableName", ParamUtil.getString(msd.getExtAttr(), "master", ""));
            otherForm.put("masterTableBean", masterTableBean);
            otherForm.put("formName", msd.getName());
            List<FormFieldBean> otherFormFieldList = new ArrayList<FormFieldBean>();
            for (AttributeType at : fillBackLists) {
                Map<String, Object> limitCofig = at.getLimitConfig();
                // Attributes with no limit config, and the one named "flowTitleName", are never
                // offered.
                if (null == limitCofig || "flowTitleName".equals(at.getName())) {
                    continue;
                }
                String inputType = ParamUtil.getString(limitCofig, "inputType");
                String fieldType = ParamUtil.getString(limitCofig, "fieldType");
                String ownerTableName = ParamUtil.getString(limitCofig, "ownerTableName");
                // 触发条件只查出文本-小数类型字段
                if ("trigger".equals(operationType)) {
                    // For triggers, an attribute survives only if its inputType is the TEXT key
                    // and its fieldType is the DECIMAL key. Failing either test skips it.
                    if (!FormFieldComEnum.TEXT.getKey().equals(inputType)
                            || !Enums.FieldType.DECIMAL.getKey().equals(fieldType)) {
                        continue;
                    }
                }
                // The FormFieldBean is built from limitConfig entries rather than loaded from a
                // form, so it carries only display, input type, name, field type and owner table.
                FormFieldBean item = new FormFieldBean();
                item.setDisplay(ParamUtil.getString(limitCofig, "displayName"));
                item.setInputType(inputType);
                item.setName(at.getName());
                item.setFieldType(fieldType);
                item.setOwnerTableName(ownerTableName);
                // As with real form fields, a built field is kept only if its control allows
                // calculation, and it gets the canExtend extra attribute.
                FormFieldCtrl formFieldCtrl = FormFieldUtil.getFormFieldCtrl(item.getInputType());
                if (formFieldCtrl.canInCalc()) {
                    item.putExtraAttr("canExtend", formFieldCtrl.canExtend());
                    otherFormFieldList.add(item);
                }
            }
            modelAndView.addObject("otherForm", otherForm);
            // "dataMagic" is the same otherFormType value that the like, in and extend handlers
            // test to switch to their data-service variants.
            modelAndView.addObject("otherFormType", "dataMagic");
            modelAndView.addObject("otherFormFieldList", otherFormFieldList);
        }
        return modelAndView;
    }

    /**
     * Returns false only when the sys_isA6Ver flag is true and the variable's key is one of the
     * eight "IncludeChild" organization variables listed. Every other case returns true. Example:
     * org_currentUserIncludeChildUnitId is dropped when the flag is set and kept when it is not.
     */
    private boolean needIncludeChild(FormulaEnums.FormulaVar e) {
        Boolean isA6Ver = (Boolean) SysFlag.sys_isA6Ver.getFlag();
        // A6版本不提供带下级的组织变量
        if (isA6Ver && (e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildDepartmentId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildUnitId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildManagerDepartmentId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildLeaderDepartmentId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildDeputyPostDepartmentId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildSuperiorDeptId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildFirstDeptId.getKey())
                || e.getKey().equals(FormulaEnums.FormulaVar.org_currentUserIncludeChildDeptAndDeputyPostDeptId.getKey()))) {
            return false;
        }
        return true;
    }

    /**
     * Builds the "like" dialog when the other source is a data service. The selected field comes
     * from the service's result attributes, while fieldList and masterCalcFields always come from
     * the current form.
     */
    private ModelAndView like4Magic(Map<String, Object> params) throws BusinessException {
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_like");
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        // Here otherformId is kept as a string, because it is used as a data-service id rather
        // than a form id.
        String otherFormId = ParamUtil.getString(params, "otherformId", "0");// 事项ID
        String fieldName = ParamUtil.getString(params, "fieldName");
        String function_str = ParamUtil.getString(params, "function_str", true);
        String qsType = ParamUtil.getString(params, "qsType", "0");
        // The editing copy of the form is tried first and the cached copy second. Later steps call
        // form.getAllFieldBeans without a further null check.
        FormBean form = cap4FormManager.getEditingForm(formId);
        if (form == null) {
        	form = cap4FormCacheManager.getForm(formId);
        }
        FormFieldBean field = null;
        ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager) AppContext.getBean("cap4MagicManager");
        MagicServiceDetail msd = cap4MagicManager.getServiceDetailById(otherFormId);
        if (msd != null) {
            List<AttributeType> fillBackLists = msd.getResultConfig().getAttrs();
            if (null != fillBackLists && !fillBackLists.isEmpty()) {// 有配置字段
                // The mock FormBean carries only the service name; the view receives no field list
                // for it from this method.
                FormBean otherForm = new FormBean();
                otherForm.setFormName(msd.getName());
                List<FormFieldBean> otherFormFieldList = new ArrayList<FormFieldBean>();
                for (AttributeType at : fillBackLists) {
                    Map<String, Object> limitCofig = at.getLimitConfig();
                    // Only attributes named exactly fieldName build a field. If several match,
                    // each overwrites field, so the last one wins.
                    if (null == limitCofig || !fieldName.equals(at.getName())) {
                        continue;
                    }
                    String inputType = ParamUtil.getString(limitCofig, "inputType");
                    String fieldType = ParamUtil.getString(limitCofig, "fieldType");
                    String ownerTableName = ParamUtil.getString(limitCofig, "ownerTableName");
                    field = new FormFieldBean();
                    field.setDisplay(ParamUtil.getString(limitCofig, "displayName"));
                    field.setInputType(inputType);
                    field.setFieldType(fieldType);
                    field.setOwnerTableName(ownerTableName);
                }
                modelAndView.addObject("otherForm", otherForm);
                if (field != null) {
                    // The display reference is "{b" plus the owner table name after its first "_",
                    // then "." and the display name, then "}". Example: owner table "t_x" and
                    // display "Amount" give "{bx.Amount}". JSTL substringAfter returns "" when
                    // there is no "_", giving "{b.Amount}".
                    modelAndView.addObject("fieldDisplay", "{b" + Functions.substringAfter(field.getOwnerTableName(), "_")
                            + "." + field.getDisplay() + "}");
                }
            }
        }
        List<FormFieldBean> tempList = form.getAllFieldBeans();
        List<FormFieldBean> masterFields = new ArrayList<FormFieldBean>();
        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        // fieldList gathers the current form's text inputs stored as VARCHAR. masterFields is
        // filled only when qsType trimmed is "1", and only with master-table fields, which are
        // then reduced to calculable ones.
        for (FormFieldBean f : tempList) {
            if (f.getInputType().equals(FormFieldComEnum.TEXT.getKey())
                    && f.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())) {
                fieldList.add(f);
            }
            if ("1".equals(qsType.trim()) && f.isMasterField()) {
                masterFields.add(f);
            }
        }
        List<FormFieldBean> masterCalcFields = filterCannotCalcFields(masterFields);
        qsType = Strings.escapeJavascript(qsType);
        function_str = Strings.escapeJavascript(function_str);
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("qsType", qsType);
        modelAndView.addObject("masterCalcFields", masterCalcFields);
        modelAndView.addObject("fieldList", fieldList);
        modelAndView.addObject("function_str", function_str);
        return modelAndView;
    }

    /**
     * 包含公式
     */
    public ModelAndView like(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_like");
        // The raw parameter map lets ParamUtil read typed values. otherformId is read through
        // ReqUtil instead, with 0 meaning no other form.
        Map params = request.getParameterMap();
        String otherFormType = ParamUtil.getString(params, "otherFormType", "");
        // A "dataMagic" request is handled by like4Magic, which builds its own ModelAndView; the
        // one created above is dropped.
        if ("dataMagic".equals(otherFormType)) {
            return like4Magic(params);
        }
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        long otherFormId = ReqUtil.getLong(request, "otherformId", 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String function_str = ParamUtil.getString(params, "function_str", true);
        String qsType = ParamUtil.getString(params, "qsType", "0");
        // Editing copy first, cached copy as fallback, as in like4Magic.
        FormBean form = cap4FormManager.getEditingForm(formId);
        if (form == null) {
        	form = cap4FormCacheManager.getForm(formId);
        }
        FormBean otherForm = null;
        FormFieldBean field = null;

        // The field is looked up by name in the current form when there is no other form, and in
        // the cached other form otherwise. fieldDisplay below reads field without a null check.
        if (otherFormId == 0) {
            field = form.getFieldBeanByName(fieldName);
        } else {
            otherForm = cap4FormCacheManager.getForm(otherFormId);
            field = otherForm.getFieldBeanByName(fieldName);
        }

        // Builds the same fieldList and masterCalcFields as like4Magic: text VARCHAR fields, and
        // calculable master fields only when qsType is "1".
        List<FormFieldBean> tempList = form.getAllFieldBeans();
        List<FormFieldBean> masterFields = new ArrayList<FormFieldBean>();
        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        for (FormFieldBean f : tempList) {
            if (f.getInputType().equals(FormFieldComEnum.TEXT.getKey())
                    && f.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())) {
                fieldList.add(f);
            }
            if ("1".equals(qsType.trim()) && f.isMasterField()) {
                masterFields.add(f);
            }
        }
        List<FormFieldBean> masterCalcFields = filterCannotCalcFields(masterFields);
        // Own-form fields are shown as "{Display}". Other-form fields get "{b" plus the owner
        // table name after its first "_", then "." and the display name, then "}". The other form
        // is added to the model only in the second case.
        if (otherFormId == 0) {
            modelAndView.addObject("fieldDisplay", "{" + field.getDisplay() + "}");
        } else {
            modelAndView.addObject("fieldDisplay", "{b" + Functions.substringAfter(field.getOwnerTableName(), "_") + "."
                    + field.getDisplay() + "}");
            modelAndView.addObject("otherForm", otherForm);
        }
        qsType = Strings.escapeJavascript(qsType);
        function_str = Strings.escapeJavascript(function_str);
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("qsType", qsType);
        modelAndView.addObject("masterCalcFields", masterCalcFields);
        modelAndView.addObject("fieldList", fieldList);
        modelAndView.addObject("function_str", function_str);
        return modelAndView;
    }

    /**
     * Returns the beans whose control reports canInCalc, in input order; an empty input gives an
     * empty list. temp is the same object as field, so putExtraAttr sets canExtend on the caller's
     * bean itself. The input list is not changed.
     */
    private List<FormFieldBean> filterCannotCalcFields(List<FormFieldBean> tempList) throws BusinessException {
        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        for (FormFieldBean field : tempList) {
            if (FormFieldUtil.getFormFieldCtrl(field.getInputType()).canInCalc()) {
                FormFieldBean temp = field;
                temp.putExtraAttr("canExtend", FormFieldUtil.getFormFieldCtrl(temp.getInputType()).canExtend());
                fieldList.add(temp);
            }
        }
        return fieldList;
    }

    /**
     * Description: 包含
     *
     * @param params
     * @return
     * @throws BusinessException
     * @throws CloneNotSupportedException
     */
    private ModelAndView in4Magic(Map<String, Object> params) throws BusinessException, CloneNotSupportedException {
        // Builds the "in" (contains) dialog for a data-service source. Every result attribute with
        // a limit config becomes a FormFieldBean in formFieldBeanList; the one named fieldName
        // becomes ffb. The rest of the method follows in's flow, with string ids compared to "0".
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_in");
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        String otherFormId = ParamUtil.getString(params, "otherformId", "0");

        String fieldName = ParamUtil.getString(params, "fieldName");
        String fieldTableName = ParamUtil.getString(params, "fieldTableName");
        String allowSubFieldAloneUse = ParamUtil.getString(params, "allowSubFieldAloneUse");// 允许只用本表单独使用子表
        String extendSubDep = ParamUtil.getString(params, "extendSubDep");// 是否包含子部门
        // getForm is used here, not getEditingForm, so a form being edited is read as stored.
        FormBean form = cap4FormManager.getForm(formId);
        FormBean otherForm = new FormBean();
        FormFieldBean ffb = null;
        ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager) AppContext.getBean("cap4MagicManager");
        MagicServiceDetail msd = cap4MagicManager.getServiceDetailById(otherFormId);
        // formFieldBeanList holds every built attribute field. Only the system-variable branch
        // reads it, and only when otherformId is not "0"; otherwise that branch replaces it with
        // the current form's fields.
        List<FormFieldBean> formFieldBeanList = new ArrayList<FormFieldBean>();

        if (msd != null) {
            List<AttributeType> fillBackLists = msd.getResultConfig().getAttrs();
            if (null != fillBackLists && !fillBackLists.isEmpty()) {// 有配置字段
                otherForm.setFormName(msd.getName());
                for (AttributeType at : fillBackLists) {
                    Map<String, Object> limitCofig = at.getLimitConfig();
                    if (null == limitCofig) {
                        continue;
                    }

                    String inputType = ParamUtil.getString(limitCofig, "inputType");
                    String fieldType = ParamUtil.getString(limitCofig, "fieldType");
                    String ownerTableName = ParamUtil.getString(limitCofig, "ownerTableName");
                    FormFieldBean ffb1 = new FormFieldBean();
                    ffb1.setDisplay(ParamUtil.getString(limitCofig, "displayName"));
                    ffb1.setInputType(inputType);
                    ffb1.setFieldType(fieldType);
                    ffb1.setOwnerTableName(ownerTableName);
                    ffb1.setName(at.getName());
                    formFieldBeanList.add(ffb1);
                    // ffb is the built field named fieldName; if several attributes share that
                    // name, the last one is kept.
                    if (fieldName.equals(at.getName())) {
                        ffb = ffb1;
                    }
                }
            }
        }
        // This fieldDisplay is set early, but both branches below that run when ffb is not null
        // set fieldDisplay again.
        if (ffb != null) {
            modelAndView.addObject("fieldDisplay", "{b" + Functions.substringAfter(ffb.getOwnerTableName(), "_") + "."
                    + ffb.getDisplay() + "}");
        }
        // compHtml starts as an open input tag. The switch appends a class and a comp attribute
        // for the chosen picker, and "/>" closes the tag afterwards.
        String compHtml = "<input type='text' id='fieldvalue1' name='fieldvalue1' ";
        List<String> optionList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        FormFieldComEnum inputType = FormFieldComEnum.TEXT;
        FormFieldBean finalFfb = null;
        if (ffb != null) {
            // The rest of the branch reads a clone of ffb. The clone call is why
            // CloneNotSupportedException is declared.
            finalFfb = ffb.clone();
            if (FormFieldComEnum.EXTEND_MEMBER == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_ACCOUNT == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_DEPARTMENT == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_LEVEL == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_POST == finalFfb.getInputTypeEnum()) {

                // Each single organization type is mapped to its multi-select type by prefixing
                // "multi" to its input-type key and looking that key up. The switch below then
                // chooses the picker from the multi type.
                inputType = FormFieldComEnum.getEnumByKey("multi" + finalFfb.getInputType());
                if (FormFieldComEnum.EXTEND_DEPARTMENT == finalFfb.getInputTypeEnum()) {

                    // 内部部门
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()) {

                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserManagerDepartmentId.getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildManagerDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserLeaderDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildLeaderDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserDeputyPostDepartmentId.getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildDeputyPostDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserDeptAndDeputyPostDeptId.getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildDeptAndDeputyPostDeptId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildSuperiorDeptId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildFirstDeptId.getText());

                        // 互联单位部门
                    } else if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1
                            .ordinal()) {
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserManagerExternalSuperiorDepartmentId
                                .getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildManagerExternalSuperiorDepartmentId
                                        .getText());

                        // 互联集团部门
                    } else if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect2
                            .ordinal()) {
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserManagerExternalDepartmentId.getText());
                    }

                    // 包含下级单位
                } else if (FormFieldComEnum.EXTEND_ACCOUNT == finalFfb.getInputTypeEnum()) {
                    // A single account field adds only the current-user unit variable that
                    // includes child units.
                    optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildUnitId.getText());
                }
            }
            String panels = "";
            // inputType stays TEXT unless it was mapped above, and TEXT falls to default, leaving
            // a plain text input. Each "\\\"" in these literals emits a backslash followed by a
            // quote, so the comp attribute holds escaped double quotes inside its single quotes.
            switch (inputType) {
                case EXTEND_MULTI_MEMBER:
                    // The member picker offers six panels. For an Interconnect1 field these are
                    // replaced by the single panel "JoinOrganization".
                    panels = "Department,Team,Post,Level,Outworker,RelatePeople";
                    //互联单位
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
                        panels = "JoinOrganization";
                    }
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",isNeedCheckLevelScope:false,showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\""
                            + panels + "\\\",minSize:0,selectType:\\\"Member\\\"'";
                    break;
                case EXTEND_MULTI_DEPARTMENT:
                    // The department picker defaults to the "Department" panel. Interconnect1
                    // switches to "JoinOrganization" and adds showExternalType "1", while
                    // Interconnect2 switches to "JoinAccount". Only this case writes
                    // isConfirmExcludeSubDepartment:false, which the extendSubDep step may flip.
                    panels = "Department";
                    String showExternalType = "";
                    //互联单位
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
                        panels = "JoinOrganization";
                        showExternalType = ",showExternalType: \\\"1\\\"";
                    } else if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect2
                            .ordinal()) {//互联集团
                        panels = "JoinAccount";
                    }
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\""
                            + panels
                            + "\\\""
                            + showExternalType
                            + ",isAllowContainsChildDept:true,isConfirmExcludeSubDepartment:false,selectType:\\\"Department\\\",minSize:0'";
                    break;
                case EXTEND_MULTI_LEVEL:
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\"Level\\\",minSize:0,selectType:\\\"Level\\\"'";
                    break;
                case EXTEND_MULTI_POST:
                    // Posts use the "Post" panel, or "JoinPost" for an Interconnect1 field. Levels
                    // and accounts use one fixed panel each.
                    panels = "Post";
                    //互联单位
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
                        panels = "JoinPost";
                    }
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\""
                            + panels + "\\\",minSize:0,selectType:\\\"Post\\\"'";
                    break;
                case EXTEND_MULTI_ACCOUNT:
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\"Account\\\",minSize:0,selectType:\\\"Account\\\"'";
                    break;
                default:
                    break;
            }
            compHtml += "/>";

            // When extendSubDep is exactly "true", the literal text
            // isConfirmExcludeSubDepartment:false becomes true. Only the department picker
            // contains that text, so the other pickers are unchanged.
            if (Strings.isNotBlank(extendSubDep) && "true".equals(extendSubDep)) {
                compHtml = compHtml.replaceAll("isConfirmExcludeSubDepartment:false",
                        "isConfirmExcludeSubDepartment:true");
            }

            modelAndView.addObject("compHtml", compHtml);
            modelAndView.addObject("externalType", finalFfb.getExternalType());

            // With otherformId "0" the field is shown in own-form style. A blank fieldTableName
            // defaults to ffb's owner table, so the scope follows the selected field's table.
            if ("0".equals(otherFormId)) {
                modelAndView.addObject("fieldDisplay", "{" + ffb.getDisplay() + "}");
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                // 如果选择字段是字表字段，将主表字段及字表字段中同一字表的字段显示出来
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = ffb.getOwnerTableName();
                }

                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());
                // A field stays in scope if it is master, or sub-table when the scope is that same
                // sub-table, and is not LONGTEXT. Among those, only the multi-select counterpart
                // of the selected single type is listed. Example: a single department in sub-table
                // T lists the multi-department fields of the master table and of T. A selected
                // field that is already multi matches none of the five tests, giving an empty
                // list.
                for (FormFieldBean f : tempList) {
                    if ((!isMaster || f.isMasterField())
                            && (!isSlave || f.isMasterField() || (isSlave && f.getOwnerTableName()
                                    .equals(fieldTableName)))
                            && !Enums.FieldType.LONGTEXT.getKey().equals(f.getFieldType())) {
                        if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_POST.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                    }
                }
                modelAndView.addObject("fieldList", fieldList);
            } else {
                // In this branch fieldTableName is not defaulted, so a blank value leaves both
                // scope flags false and every non-LONGTEXT field of the current form is tested.
                modelAndView.addObject("fieldDisplay", "{b" + Functions.substringAfter(ffb.getOwnerTableName(), "_")
                        + "." + ffb.getDisplay() + "}");
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();

                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());
                for (FormFieldBean f : tempList) {
                    if ((!isMaster || f.isMasterField())
                            && (!isSlave || f.isMasterField() || (isSlave && f.getOwnerTableName()
                                    .equals(fieldTableName)))
                            && !Enums.FieldType.LONGTEXT.getKey().equals(f.getFieldType())) {
                        if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_POST.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                    }
                }
                modelAndView.addObject("fieldList", fieldList);
                modelAndView.addObject("otherForm", otherForm);
            }
        } else {
            // 系统变量公式
            if (FormulaEnums.FormulaVar.org_currentUserId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_MEMBER;
            } else if (FormulaEnums.FormulaVar.org_currentUserDepartmentId.getKey().equals(fieldName)
                    || FormulaEnums.FormulaVar.org_currentUserSuperiorDeptId.getKey().equals(fieldName)
                    || FormulaEnums.FormulaVar.org_currentUserFirstDeptId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_DEPARTMENT;
            } else if (FormulaEnums.FormulaVar.org_currentUserPostId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_POST;
            } else if (FormulaEnums.FormulaVar.org_currentUserJobLevelId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_LEVEL;
            } else if (FormulaEnums.FormulaVar.org_currentUserUnitId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_ACCOUNT;
            }
            // With "0" the candidates are the current form's fields, and a blank table defaults to
            // its master table. Otherwise the candidates are the built service fields, and a blank
            // table defaults to the ext attribute keyed by the MASTER table type, with "" as the
            // default.
            if ("0".equals(otherFormId)) {
                formFieldBeanList = form.getAllFieldBeans();
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = form.getMasterTableBean().getTableName();
                }
            } else {
                if (Strings.isBlank(fieldTableName)) {//取数据魔方的主表
                    fieldTableName = ParamUtil.getString(msd.getExtAttr(),
                            Enums.TableType.MASTER.getKey(), "");
                }
            }

            // Master fields always qualify. A sub-table field qualifies unless
            // allowSubFieldAloneUse is exactly "false" (an absent value counts as allowed), and
            // then only when the table is blank or equals the field's owner table.
            for (FormFieldBean formFieldBean : formFieldBeanList) {
                if (formFieldBean.isMasterField()
                        || (!"false".equals(allowSubFieldAloneUse)
                        && (Strings.isBlank(fieldTableName) || formFieldBean.getOwnerTableName().equals(
                                fieldTableName)))) {
                    // optionList and valueList grow together, so the same index gives a field's
                    // label and its formula reference: "{Display}" for the own form, or the
                    // "{b<suffix>.Display}" form otherwise.
                    if (!(inputType == FormFieldComEnum.TEXT) && inputType == formFieldBean.getInputTypeEnum()) {
                        optionList.add(formFieldBean.getDisplay());
                        if ("0".equals(otherFormId)) {
                            valueList.add("{" + formFieldBean.getDisplay() + "}");
                        } else {
                            valueList.add("{b" + Functions.substringAfter(formFieldBean.getOwnerTableName(), "_")
                                    + "." + formFieldBean.getDisplay() + "}");
                        }
                    }
                }
            }
            // A system variable is shown in square brackets with its enum text. getEnumByKey is
            // called with fieldName as given.
            modelAndView.addObject("fieldDisplay",
                    "[" + FormulaEnums.FormulaVar.getEnumByKey(fieldName).getText() + "]");
        }

        modelAndView.addObject("optionList", optionList);
        modelAndView.addObject("valueList", valueList);
        modelAndView.addObject("fieldName", fieldName);
        return modelAndView;
    }

    /**
     * Description: 包含公式
     *
     * @param request
     * @param response
     * @return
     * @throws BusinessException
     * @throws CloneNotSupportedException
     */
    public ModelAndView in(HttpServletRequest request, HttpServletResponse response) throws BusinessException,
            CloneNotSupportedException {
        // Mirrors in4Magic for real forms: ids are longs with 0 meaning no other form, and the
        // selected field is read from the current form or from the cached other form.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_in");
        Map params = request.getParameterMap();
        String otherFormType = ParamUtil.getString(params, "otherFormType", "");
        if ("dataMagic".equals(otherFormType)) {
            return in4Magic(params);
        }
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        long otherFormId = ParamUtil.getLong(params, "otherformId", 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String fieldTableName = ParamUtil.getString(params, "fieldTableName");
        String allowSubFieldAloneUse = ParamUtil.getString(params, "allowSubFieldAloneUse");// 允许只用本表单独使用子表
        String extendSubDep = ParamUtil.getString(params, "extendSubDep");// 是否包含子部门
        FormBean form = cap4FormManager.getForm(formId);
        FormBean otherForm = null;
        FormFieldBean ffb = null;
        if (otherFormId == 0) {
            // With no other form, fieldName must name a field of the current form; otherwise ffb
            // is null and the system-variable branch below runs.
            ffb = form.getFieldBeanByName(fieldName);
        } else {
            otherForm = cap4FormCacheManager.getForm(otherFormId);
            ffb = otherForm.getFieldBeanByName(fieldName);
        }
        String compHtml = "<input type='text' id='fieldvalue1' name='fieldvalue1' ";
        List<String> optionList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        FormFieldComEnum inputType = FormFieldComEnum.TEXT;
        FormFieldBean finalFfb = null;
        if (ffb != null) {
            // Works on a clone of the found field. The "multi" key mapping, option lists, picker
            // HTML and extendSubDep rewrite that follow are the same as in in4Magic.
            finalFfb = ffb.clone();
            if (FormFieldComEnum.EXTEND_MEMBER == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_ACCOUNT == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_DEPARTMENT == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_LEVEL == finalFfb.getInputTypeEnum()
                    || FormFieldComEnum.EXTEND_POST == finalFfb.getInputTypeEnum()) {

                inputType = FormFieldComEnum.getEnumByKey("multi" + finalFfb.getInputType());
                if (FormFieldComEnum.EXTEND_DEPARTMENT == finalFfb.getInputTypeEnum()) {

                    // 内部部门
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()) {

                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserManagerDepartmentId.getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildManagerDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserLeaderDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildLeaderDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserDeputyPostDepartmentId.getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildDeputyPostDepartmentId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserDeptAndDeputyPostDeptId.getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildDeptAndDeputyPostDeptId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildSuperiorDeptId.getText());
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildFirstDeptId.getText());

                        // 互联单位部门
                    } else if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1
                            .ordinal()) {
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserManagerExternalSuperiorDepartmentId
                                .getText());
                        optionList
                                .add(FormulaEnums.FormulaVar.org_currentUserIncludeChildManagerExternalSuperiorDepartmentId
                                        .getText());

                        // 互联集团部门
                    } else if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect2
                            .ordinal()) {
                        optionList.add(FormulaEnums.FormulaVar.org_currentUserManagerExternalDepartmentId.getText());
                    }

                    // 包含下级单位
                } else if (FormFieldComEnum.EXTEND_ACCOUNT == finalFfb.getInputTypeEnum()) {
                    optionList.add(FormulaEnums.FormulaVar.org_currentUserIncludeChildUnitId.getText());
                }
            }
            String panels = "";

            switch (inputType) {
                case EXTEND_MULTI_MEMBER:
                    panels = "Department,Team,Post,Level,Outworker,RelatePeople";
                    //互联单位
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
                        panels = "JoinOrganization";
                    }
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",isNeedCheckLevelScope:false,showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\""
                            + panels + "\\\",minSize:0,selectType:\\\"Member\\\"'";
                    break;
                case EXTEND_MULTI_DEPARTMENT:
                    panels = "Department";
                    String showExternalType = "";
                    //互联单位
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
                        panels = "JoinOrganization";
                        showExternalType = ",showExternalType: \\\"1\\\"";
                    } else if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect2
                            .ordinal()) {//互联集团
                        panels = "JoinAccount";
                    }
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\""
                            + panels
                            + "\\\""
                            + showExternalType
                            + ",isAllowContainsChildDept:true,isConfirmExcludeSubDepartment:false,selectType:\\\"Department\\\",minSize:0'";
                    break;
                case EXTEND_MULTI_LEVEL:
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\"Level\\\",minSize:0,selectType:\\\"Level\\\"'";
                    break;
                case EXTEND_MULTI_POST:
                    panels = "Post";
                    //互联单位
                    if (finalFfb.getExternalType().intValue() == OrgConstants.ExternalType.Interconnect1.ordinal()) {
                        panels = "JoinPost";
                    }
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\""
                            + panels + "\\\",minSize:0,selectType:\\\"Post\\\"'";
                    break;
                case EXTEND_MULTI_ACCOUNT:
                    compHtml += "class='comp' comp = 'type:\\\"selectPeople\\\",showBtn:true,extendWidth:true,mode:\\\"open\\\",panels:\\\"Account\\\",minSize:0,selectType:\\\"Account\\\"'";
                    break;
                default:
                    break;
            }
            compHtml += "/>";

            if (Strings.isNotBlank(extendSubDep) && "true".equals(extendSubDep)) {
                compHtml = compHtml.replaceAll("isConfirmExcludeSubDepartment:false",
                        "isConfirmExcludeSubDepartment:true");
            }

            modelAndView.addObject("compHtml", compHtml);
            modelAndView.addObject("externalType", finalFfb.getExternalType());

            // With no other form, fieldTableName falls back to the selected field's table before
            // the scope flags are computed. The other-form branch below skips that fallback.
            if (otherFormId == 0) {
                modelAndView.addObject("fieldDisplay", "{" + ffb.getDisplay() + "}");
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                // 如果选择字段是字表字段，将主表字段及字表字段中同一字表的字段显示出来
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = ffb.getOwnerTableName();
                }

                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());
                for (FormFieldBean f : tempList) {
                    if ((!isMaster || f.isMasterField())
                            && (!isSlave || f.isMasterField() || (isSlave && f.getOwnerTableName()
                                    .equals(fieldTableName)))
                            && !Enums.FieldType.LONGTEXT.getKey().equals(f.getFieldType())) {
                        if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_POST.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                    }
                }
                modelAndView.addObject("fieldList", fieldList);
            } else {
                // The referenced field belongs to the other form, but the candidate fields listed
                // beside it come from the current form, under the same scope and multi-counterpart
                // rules.
                modelAndView.addObject("fieldDisplay", "{b" + Functions.substringAfter(ffb.getOwnerTableName(), "_")
                        + "." + ffb.getDisplay() + "}");
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                // 如果选择字段是字表字段，将主表字段及字表字段中同一字表的字段显示出来

                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());
                for (FormFieldBean f : tempList) {
                    if ((!isMaster || f.isMasterField())
                            && (!isSlave || f.isMasterField() || (isSlave && f.getOwnerTableName()
                                    .equals(fieldTableName)))
                            && !Enums.FieldType.LONGTEXT.getKey().equals(f.getFieldType())) {
                        if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_POST.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                        if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(ffb.getInputType())
                                && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(f.getInputType())) {
                            fieldList.add(f);
                        }
                    }
                }
                modelAndView.addObject("fieldList", fieldList);
                modelAndView.addObject("otherForm", otherForm);
            }
        } else {
            // 系统变量公式
            if (FormulaEnums.FormulaVar.org_currentUserId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_MEMBER;
            } else if (FormulaEnums.FormulaVar.org_currentUserDepartmentId.getKey().equals(fieldName)
                    || FormulaEnums.FormulaVar.org_currentUserSuperiorDeptId.getKey().equals(fieldName)
                    || FormulaEnums.FormulaVar.org_currentUserFirstDeptId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_DEPARTMENT;
            } else if (FormulaEnums.FormulaVar.org_currentUserPostId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_POST;
            } else if (FormulaEnums.FormulaVar.org_currentUserJobLevelId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_LEVEL;
            } else if (FormulaEnums.FormulaVar.org_currentUserUnitId.getKey().equals(fieldName)) {
                inputType = FormFieldComEnum.EXTEND_MULTI_ACCOUNT;
            }
            // The system-variable branch draws candidates from the current form, or from the other
            // form when one is loaded. A blank table name defaults to that form's master table
            // name.
            List<FormFieldBean> formFieldBeanList = null;
            if (otherFormId == 0) {
                formFieldBeanList = form.getAllFieldBeans();
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = form.getMasterTableBean().getTableName();
                }
            } else {
                formFieldBeanList = otherForm.getAllFieldBeans();
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = otherForm.getMasterTableBean().getTableName();
                }
            }

            // Same qualifying rule as in4Magic: master fields always qualify, and sub-table fields
            // qualify only when allowSubFieldAloneUse is not "false" and the table matches or is
            // blank.
            for (FormFieldBean formFieldBean : formFieldBeanList) {
                if (formFieldBean.isMasterField()
                        || (!"false".equals(allowSubFieldAloneUse) && (Strings.isBlank(fieldTableName) || formFieldBean
                        .getOwnerTableName().equals(fieldTableName)))) {

                    if (!(inputType == FormFieldComEnum.TEXT) && inputType == formFieldBean.getInputTypeEnum()) {

                        optionList.add(formFieldBean.getDisplay());
                        if (otherFormId == 0) {
                            valueList.add("{" + formFieldBean.getDisplay() + "}");
                        } else {
                            valueList.add("{b" + Functions.substringAfter(formFieldBean.getOwnerTableName(), "_")
                                    + "." + formFieldBean.getDisplay() + "}");
                        }
                    }
                }
            }
            modelAndView.addObject("fieldDisplay",
                    "[" + FormulaEnums.FormulaVar.getEnumByKey(fieldName).getText() + "]");
        }

        modelAndView.addObject("optionList", optionList);
        modelAndView.addObject("valueList", valueList);
        modelAndView.addObject("fieldName", fieldName);
        return modelAndView;
    }

    /**
     * Date-calculation dialog for a data-service source. The service id is read from the "formId"
     * parameter, not from otherformId, and form is a map that holds only the master table name.
     */
    private ModelAndView dateCalMagic(Map<String, Object> params) throws BusinessException {
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_date");
        String otherMagicId = ParamUtil.getString(params, "formId", "0");// 数据魔方ID
        String fieldName = ParamUtil.getString(params, "fieldName");
        String fieldType = ParamUtil.getString(params, "fieldType");
        String function_str = ParamUtil.getString(params, "function_str", true);
        String fieldTableName = ParamUtil.getString(params, "fieldTableName", "");
        String conditionType = ParamUtil.getString(params, "conditionType");

        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager) AppContext.getBean("cap4MagicManager");
        MagicServiceDetail msd = cap4MagicManager.getServiceDetailById(otherMagicId);
        FormFieldBean field = null;
        // The view gets this map as "form"; masterTableBean.tableName is the "master" ext
        // attribute, or "" when absent.
        Map<String, Object> form = new HashMap<String, Object>();
        if (msd != null) {
            List<AttributeType> fillBackLists = msd.getResultConfig().getAttrs();
            Map<String, Object> masterTableBean = new HashMap<String, Object>();
            masterTableBean.put("tableName", ParamUtil.getString(msd.getExtAttr(), "master", ""));
            form.put("masterTableBean", masterTableBean);
            if (null != fillBackLists && !fillBackLists.isEmpty()) {// 有配置字段
                FormBean otherForm = new FormBean();
                otherForm.setFormName(msd.getName());
                for (AttributeType at : fillBackLists) {
                    Map<String, Object> limitCofig = at.getLimitConfig();
                    if (null == limitCofig) {
                        continue;
                    }
                    String inputType = ParamUtil.getString(limitCofig, "inputType");
                    String tfieldType = ParamUtil.getString(limitCofig, "fieldType");
                    String ownerTableName = ParamUtil.getString(limitCofig, "ownerTableName");
                    FormFieldBean item = new FormFieldBean();
                    item.setDisplay(ParamUtil.getString(limitCofig, "displayName"));
                    item.setInputType(inputType);
                    item.setName(at.getName());
                    item.setFieldType(fieldType);
                    item.setOwnerTableName(ownerTableName);
                    // field becomes the attribute named fieldName, with the last match winning.
                    // The function mapping below tests field for null before reading it.
                    if (at.getName().equals(fieldName)) {
                        field = item;
                    }
                    // An attribute is listed when its stored field type equals the requested one,
                    // ignoring case, or when a TIMESTAMP was requested and the attribute is
                    // DATETIME. Under "conditionType_hign_auth", the table name is passed on only
                    // if it contains "formson"; otherwise "" is passed, which filterField treats
                    // as no restriction.
                    if (tfieldType.equalsIgnoreCase(fieldType)) {
                        if ("conditionType_hign_auth".equals(conditionType)) {
                            filterField((fieldTableName.contains("formson") ? fieldTableName : ""), item, fieldList);
                        } else {
                            filterField(fieldTableName, item, fieldList);
                        }
                    }

                    if ("TIMESTAMP".equalsIgnoreCase(fieldType) && "DATETIME".equals(tfieldType)) {
                        if ("conditionType_hign_auth".equals(conditionType)) {
                            filterField((fieldTableName.contains("formson") ? fieldTableName : ""), item, fieldList);
                        } else {
                            filterField(fieldTableName, item, fieldList);
                        }
                    }
                }
            }
        }

        String function_display = "";
        // Maps the chosen function to a display symbol and a function key. The differDate key, or
        // the field "yearday", shows "-", and the differDate key is kept except for yearday, which
        // keeps its original function_str. differDateTime also shows "-". "+" and "-" keep their
        // symbol, and the key becomes calcDateTime for a DATETIME field or calcDate for a
        // TIMESTAMP field; otherwise the bare symbol stays.
        if (function_str.equals(FormulaEnums.FunctionSymbol.differDate.getKey()) || "yearday".equals(fieldName)) {
            function_display = "-";
            if (!"yearday".equals(fieldName)) {
                function_str = FormulaEnums.FunctionSymbol.differDate.getKey();
            }

        } else if (function_str.equals(FormulaEnums.FunctionSymbol.differDateTime.getKey())) {
            function_display = "-";
            function_str = FormulaEnums.FunctionSymbol.differDateTime.getKey();
        } else if ("+".equals(function_str) || "-".equals(function_str)) {
            function_display = function_str;
            if (field != null && field.getFieldType().equals(Enums.FieldType.DATETIME.getKey())) {
                function_str = FormulaEnums.FunctionSymbol.calcDateTime.getKey();
            } else if (field != null && field.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())) {
                function_str = FormulaEnums.FunctionSymbol.calcDate.getKey();
            }
        }

        // Every "date_" formula variable is offered, in enum order, as an operand.
        List<FormulaEnums.FormulaVar> date = new ArrayList<FormulaEnums.FormulaVar>();
        for (FormulaEnums.FormulaVar e : FormulaEnums.FormulaVar.values()) {
            if (e.getKey().startsWith("date_")) {
                date.add(e);
            }
        }
        function_str = Strings.escapeJavascript(function_str);
        modelAndView.addObject("date", date);
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("fieldList", fieldList);
        modelAndView.addObject("function_str", function_str);
        modelAndView.addObject("function_display", function_display);
        return modelAndView;
    }

    /**
     * Description: 日期计算
     *
     * @param request
     * @param response
     * @return
     * @throws BusinessException
     */
    public ModelAndView dateCal(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // The data-service variant is used only when otherFormType is "dataMagic" and prefix is
        // "b"; prefix defaults to "a", so other requests use the real form.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_date");
        Map params = request.getParameterMap();
        String otherFormType = ParamUtil.getString(params, "otherFormType", "");
        String prefix = ParamUtil.getString(params, "prefix", "a");
        if ("dataMagic".equals(otherFormType) && "b".equals(prefix)) {
            return dateCalMagic(params);
        }
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String fieldType = ParamUtil.getString(params, "fieldType");
        String function_str = ParamUtil.getString(params, "function_str", true);
        String fieldTableName = ParamUtil.getString(params, "fieldTableName", "");
        String conditionType = ParamUtil.getString(params, "conditionType");
        // The form comes from getForm, and field is read without a null check; the "+"/"-" mapping
        // below dereferences it.
        FormBean form = cap4FormManager.getForm(formId);
        FormFieldBean field = form.getFieldBeanByName(fieldName);
        List<FormFieldBean> tempList = form.getAllFieldBeans();
        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        // The first test compares field types ignoring case, while the DATETIME test below is
        // case-sensitive on the field's type. A TIMESTAMP request therefore lists both date and
        // datetime fields.
        for (FormFieldBean f : tempList) {
            // 选取相同日期类型字段
            if (f.getFieldType().equalsIgnoreCase(fieldType)) {
                // 高级条件仅选取主表和本表子表字段
                if ("conditionType_hign_auth".equals(conditionType)) {
                    filterField((fieldTableName.contains("formson") ? fieldTableName : ""), f, fieldList);
                } else {
                    filterField(fieldTableName, f, fieldList);
                }
            }
            // 日期类型时也可选取日期时间字段
            if ("TIMESTAMP".equalsIgnoreCase(fieldType) && "DATETIME".equals(f.getFieldType())) {
                if ("conditionType_hign_auth".equals(conditionType)) {
                    filterField((fieldTableName.contains("formson") ? fieldTableName : ""), f, fieldList);
                } else {
                    filterField(fieldTableName, f, fieldList);
                }
            }
        }

        String function_display = "";
        // Same function mapping as dateCalMagic, but field is not null-checked here.
        if (function_str.equals(FormulaEnums.FunctionSymbol.differDate.getKey()) || "yearday".equals(fieldName)) {
            function_display = "-";
            if (!"yearday".equals(fieldName)) {
                function_str = FormulaEnums.FunctionSymbol.differDate.getKey();
            }

        } else if (function_str.equals(FormulaEnums.FunctionSymbol.differDateTime.getKey())) {
            function_display = "-";
            function_str = FormulaEnums.FunctionSymbol.differDateTime.getKey();
        } else if ("+".equals(function_str) || "-".equals(function_str)) {
            function_display = function_str;
            if (field.getFieldType().equals(Enums.FieldType.DATETIME.getKey())) {
                function_str = FormulaEnums.FunctionSymbol.calcDateTime.getKey();
            } else if (field.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())) {
                function_str = FormulaEnums.FunctionSymbol.calcDate.getKey();
            }
        }
        // otherformId defaults to -1, and both 0 and -1 mean no other form, so the cached other
        // form is loaded only for other values.
        long otherFormId = ReqUtil.getLong(request, "otherformId", -1);
        if (otherFormId != 0 && otherFormId != -1) {
            FormBean otherForm = cap4FormCacheManager.getForm(otherFormId);
            modelAndView.addObject("otherForm", otherForm);
        }
        List<FormulaEnums.FormulaVar> date = new ArrayList<FormulaEnums.FormulaVar>();
        for (FormulaEnums.FormulaVar e : FormulaEnums.FormulaVar.values()) {
            if (e.getKey().startsWith("date_")) {
                date.add(e);
            }
        }

        function_str = Strings.escapeJavascript(function_str);
        modelAndView.addObject("date", date);
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("fieldList", fieldList);
        modelAndView.addObject("function_str", function_str);
        modelAndView.addObject("function_display", function_display);
        return modelAndView;
    }

    /**
     * Adds f when it is a master field. A sub-table field is added only when the table name is
     * blank, or contains "formson" and equals f's owner table. Example: "t_formson_1" keeps master
     * fields plus that sub-table, a non-blank name without "formson" keeps master fields only, and
     * "" keeps everything.
     */
    private void filterField(String fieldTableName, FormFieldBean f, List<FormFieldBean> fieldList) {
        if (f.isMasterField()) {
            fieldList.add(f);
        } else {
            if (Strings.isBlank(fieldTableName) || (fieldTableName.contains("formson") && fieldTableName.equals(f.getOwnerTableName()))) {
                fieldList.add(f);
            }
        }
    }

    /**
     * Description: 取余
     *
     * @param request
     * @param response
     * @return
     * @throws BusinessException
     * @throws CloneNotSupportedException
     */
    public ModelAndView getMod(HttpServletRequest request, HttpServletResponse response) throws BusinessException,
            CloneNotSupportedException {
        // Lists the DECIMAL fields usable in a modulo, leaving out the field whose name exactly
        // equals filterFields. That is a single name, not a list, and each candidate is scoped by
        // filterField.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_mod");
        Map params = request.getParameterMap();
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String filterFields = ParamUtil.getString(params, "filterFields");
        String fieldTableName = ParamUtil.getString(params, "fieldTableName", "");
        // Editing copy first, cached copy second. field may be null if fieldName is not in the
        // form; it is only passed to the view.
        FormBean form = cap4FormManager.getEditingForm(formId);
        if (form == null) {
        	form = cap4FormCacheManager.getForm(formId);
        }
        FormFieldBean field = form.getFieldBeanByName(fieldName);
        List<FormFieldBean> tempList = form.getAllFieldBeans();
        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        for (FormFieldBean f : tempList) {
            if (!f.getName().equals(filterFields) && f.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())) {
                filterField(fieldTableName, f, fieldList);
            }
        }
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("fieldList", fieldList);
        return modelAndView;
    }

    /**
     * Extend dialog for a data-service source. With otherformId "0" the field comes from the
     * current form; otherwise it is built from the matching result attribute, or from a
     * master-table system field when nothing matches.
     */
    private ModelAndView extend4Magic(Map<String, Object> params) throws BusinessException, CloneNotSupportedException {
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/extend");
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L); // 表单ID
        String otherFormId = ParamUtil.getString(params, "otherformId", "0");// 事项ID
        String fieldName = ParamUtil.getString(params, "fieldName");
        String fieldTableName = ParamUtil.getString(params, "fieldTableName");
        String extendSubDep = ParamUtil.getString(params, "extendSubDep");// 是否包含子部门
        FormBean form = cap4FormManager.getEditingForm(formId);
        if (form == null) {
        	form = cap4FormCacheManager.getForm(formId);
        }
        // The mock FormBean carries only the service name and is added to the model only in the
        // non-system, non-"0" branch.
        FormBean otherForm = new FormBean();// 模拟的FormBean
        FormFieldBean field = null;
        boolean isSystem = false;

        if ("0".equals(otherFormId)) {
            field = form.getFieldBeanByName(fieldName);
        }
        ICAP4MagicManager cap4MagicManager = (ICAP4MagicManager) AppContext.getBean("cap4MagicManager");
        MagicServiceDetail msd = cap4MagicManager.getServiceDetailById(otherFormId);

        if (msd != null) {
            List<AttributeType> fillBackLists = msd.getResultConfig().getAttrs();
            if (null != fillBackLists && !fillBackLists.isEmpty()) {// 有配置字段
                otherForm.setFormName(msd.getName());
                for (AttributeType at : fillBackLists) {
                    Map<String, Object> limitCofig = at.getLimitConfig();
                    if (null == limitCofig || !fieldName.equals(at.getName())) {
                        continue;
                    }
                    String inputType = ParamUtil.getString(limitCofig, "inputType");
                    String fieldType = ParamUtil.getString(limitCofig, "fieldType");
                    String ownerTableName = ParamUtil.getString(limitCofig, "ownerTableName");
                    field = new FormFieldBean();
                    field.setDisplay(ParamUtil.getString(limitCofig, "displayName"));
                    field.setInputType(inputType);
                    field.setFieldType(fieldType);
                    field.setName(at.getName());
                    String value = ParamUtil.getString(limitCofig, "value");

                    // Radio, image radio, select and image select fields that have a non-blank
                    // value take it as the enum id. A non-numeric value makes Long.parseLong throw
                    // NumberFormatException. enumLevel defaults to 0, and isFinalChild is true
                    // only for "1".
                    if ((FormFieldComEnum.RADIO.getKey().equals(field.getInputType())
                            || FormFieldComEnum.IMAGE_RADIO.getKey().equals(field.getInputType())
                            || FormFieldComEnum.SELECT.getKey().equals(field.getInputType())
                            || FormFieldComEnum.IMAGE_SELECT.getKey().equals(field.getInputType()))
                            && Strings.isNotBlank(value)) {
                        field.setEnumId(Long.parseLong(value)); // 设置枚举ID
                        int enumLevel = ParamUtil.getInt(limitCofig, "enumLevel", 0);
                        String finalChild = ParamUtil.getString(limitCofig, "isFinalChild", "0");
                        field.setEnumLevel(enumLevel);
                        field.setIsFinalChild("1".equals(finalChild));
                    }
                    field.setOwnerTableName(ownerTableName);
                }
            }
        }
        // When no field was found, fieldName is treated as a master-table system field key and
        // isSystem is set; that later changes fieldDisplay and skips the field list.
        if (field == null) {// 系统变量
            field = Enums.MasterTableField.getEnumByKey(fieldName).getFormFieldBean();
            isSystem = true;
        }
        // From here on field is a clone, and realField is the same object as that clone, not a
        // second copy.
        field = field.clone();
        String html = "";

        StringBuilder sb = new StringBuilder("");
        FormFieldBean realField = field;

        // Each flow-state system field gets a fixed set of checkboxes whose ids join a group name,
        // "_" and the state key, so every id is unique. approvalState builds four under
        // UnflowFormDataLockState, ratifyState three under FormDateSate_VOUCH, and flowState three
        // under FlowState.
        if (field.getName().equals(FormulaEnums.SystemDataField.approvalState.getKey())) {
            sb.append("<input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_tb_5' id='"
                    + "UnflowFormDataLockState" + "_" + Enums.FormDataStateEnum.FLOW_DRAFT.getKey() + "' name='"
                    + "UnflowFormDataLockState" + "' value='" + Enums.FormDataStateEnum.FLOW_DRAFT.getKey()
                    + "' text=''/><span class='padding_t_5'>" + Enums.FormDataStateEnum.FLOW_DRAFT.getText() + "</span>");
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "UnflowFormDataLockState"
                    + "_"
                    + Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey()
                    + "' name='"
                    + "UnflowFormDataLockState"
                    + "' value='"
                    + Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey()
                    + "'/><span class='padding_t_5'>" + Enums.FormDataStateEnum.FLOW_UNAUDITED.getText() + "</span>");
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "UnflowFormDataLockState"
                    + "_"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey()
                    + "' name='"
                    + "UnflowFormDataLockState"
                    + "' value='"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey()
                    + "'/><span class='padding_t_5'>"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getText() + "</span>");
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "UnflowFormDataLockState"
                    + "_"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getKey()
                    + "' name='"
                    + "UnflowFormDataLockState"
                    + "' value='"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getKey()
                    + "'/><span class='padding_t_5'>"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getText() + "</span>");
            html = sb.toString();
        } else if (field.getName().equals(FormulaEnums.SystemDataField.ratifyState.getKey())) {
            sb.append("<input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_tb_5' id='"
                    + "FlowFormDataVouchState"
                    + "_"
                    + Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getKey()
                    + "' name='"
                    + "FormDateSate_VOUCH"
                    + "' value='"
                    + Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getKey()
                    + "'/>"
                    + Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowFormDataVouchState"
                    + "_"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getKey()
                    + "' name='"
                    + "FormDateSate_VOUCH"
                    + "' value='"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getKey()
                    + "'/>" + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowFormDataVouchState"
                    + "_"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getKey()
                    + "' name='"
                    + "FormDateSate_VOUCH"
                    + "' value='"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getKey()
                    + "'/>" + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getText());
            html = sb.toString();
        } else if (field.getName().equals(FormulaEnums.SystemDataField.flowState.getKey())) {
            sb.append("<input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_tb_5' id='"
                    + "FlowState"
                    + "_"
                    + Enums.FromDataFinishedFlagEnum.END_NO.getKey()
                    + "' name='FlowState' value='"
                    + Enums.FromDataFinishedFlagEnum.END_NO.getKey()
                    + "'/>"
                    + Enums.FromDataFinishedFlagEnum.END_NO.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowState"
                    + "_"
                    + Enums.FromDataFinishedFlagEnum.END_YES.getKey()
                    + "' name='FlowState' value='"
                    + Enums.FromDataFinishedFlagEnum.END_YES.getKey()
                    + "'/>"
                    + Enums.FromDataFinishedFlagEnum.END_YES.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowState"
                    + "_"
                    + Enums.FromDataFinishedFlagEnum.STOP.getKey()
                    + "' name='FlowState' value='"
                    + Enums.FromDataFinishedFlagEnum.STOP.getKey()
                    + "'/>"
                    + Enums.FromDataFinishedFlagEnum.STOP.getText());
            html = sb.toString();
        } else if (realField.getInputTypeEnum() == FormFieldComEnum.SELECT && 0 != realField.getEnumLevel()) {
            // 树形
            html = "<input type='text' value='' onclick='selectEnums(\"" + realField.getEnumId() + "\",\""
                    + realField.getEnumLevel() + "\")'>";
        } else {
            realField.putExtraAttr("is_extend_get_html", true);
            realField.getExtraMap().remove("is_extend_get_html");
            if (realField.isOrg()) {
                html = html.replace("style='", "style='width:200px;");
            }
        }

        // 树形枚举相关参数
        boolean useTreeEnum = realField.getInputTypeEnum() == FormFieldComEnum.SELECT && 0 != realField.getEnumLevel();
        if (useTreeEnum) {
            modelAndView.addObject("useTreeEnum", useTreeEnum);
            modelAndView.addObject("enumId", realField.getEnumId());
            modelAndView.addObject("enumLevel", realField.getEnumLevel());
        }
        // 单选框、选项的HTML代码
        List<CtpEnumItem> enumItems = getHtmlForRadioExtend(realField);
        modelAndView.addObject("enumItems", enumItems);
        modelAndView.addObject("fieldname", realField.getName());
        modelAndView.addObject("isMasterFiled", realField.isMasterField());
        modelAndView.addObject("displayName", realField.getDisplay());
        modelAndView.addObject("fieldType", realField.getFieldType());
        modelAndView.addObject("formatType", realField.getFormatType());
        modelAndView.addObject("realField", realField);

        // The current user's department id is passed on; this fails if there is no current user.
        Long deptId = AppContext.getCurrentUser().getDepartmentId();
        modelAndView.addObject("deptId", deptId);

        // 组件包含子部门
        if (Strings.isNotBlank(extendSubDep) && "true".equals(extendSubDep)) {
            html = html.replaceAll("isConfirmExcludeSubDepartment:false", "isConfirmExcludeSubDepartment:true");
        }

        String fieldDisplay = null;
        // fieldDisplay for the own form is "{text}" for a system field and "{display}" otherwise.
        // For a service, a system field uses the master table from ext attributes after its first
        // "_", and a real field uses its owner table, in the "{b<suffix>.display}" form.
        if ("0".equals(otherFormId)) {
            if (isSystem) {// 系统变量显示
                fieldDisplay = "{" + Enums.MasterTableField.getEnumByKey(fieldName).getText() + "}";
            } else {
                fieldDisplay = "{" + field.getDisplay() + "}";
            }
        } else {
            if (isSystem) {// 系统变量显示
                // 系统变量公式都是主表
                fieldDisplay = "{b" + Functions.substringAfter(ParamUtil.getString(msd.getExtAttr(), Enums.TableType.MASTER.getKey(), ""), "_") + "."
                        + field.getDisplay() + "}";
            } else {
                fieldDisplay = "{b" + Functions.substringAfter(field.getOwnerTableName(), "_") + "."
                        + field.getDisplay() + "}";
            }

            if (!isSystem) {
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();

                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());
                // Out-of-scope fields are skipped. A current-form field is then listed if it is
                // calculable with the same input, external and field type, or if it is a single
                // organization field matching a multi selected field. Member, department and post
                // need an inner external type; account and level do not.
                for (FormFieldBean f : tempList) {
                    if ((isMaster && !f.isMasterField())
                            || (isSlave && !f.isMasterField() && !f.getOwnerTableName().equals(fieldTableName))) {
                        continue;
                    }
                    FormFieldBean rf = f;
                    if (FormFieldUtil.getFormFieldCtrl(f.getInputType()).canInCalc()
                            && f.getInputType().equals(field.getInputType())
                            && rf.getExternalType().equals(realField.getExternalType())
                            && f.getFieldType().equals(field.getFieldType())) {
                        fieldList.add(f);
                    }

                    // 多人员，对应人员模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(f.getInputType())
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 多单位，对应单位模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
                            && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 多部门，对应部门模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType())
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 多岗位，对应岗位模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_POST.getKey().equals(f.getInputType())
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(f.getInputType())
                            && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                }
                modelAndView.addObject("otherForm", otherForm);
                modelAndView.addObject("fieldList", fieldList);
            }
        }

        // 人员组件允许包含本部门下
        boolean showInclude = false;
        // Multi organization fields get an extra list of same-kind fields, but only when
        // otherformId is "0".
        showInclude = field.isMultiOrg() || realField.isMultiOrg();
        modelAndView.addObject("showInclude", showInclude);
        if (showInclude) {
            if ("0".equals(otherFormId)) {// 本表单
                // 多选的组织模型，显示单选的同类型组织模型字段
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = field.getOwnerTableName();
                }
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());

                // Besides the scope tests, LONGTEXT fields and the selected field itself are
                // skipped. Both single and multi fields of the same kind are listed, for example
                // single and multi departments when a multi-department field is selected, with the
                // inner-only rule for member, department and post.
                for (FormFieldBean f : tempList) {
                    if ((isMaster && !f.isMasterField())
                            || Enums.FieldType.LONGTEXT.getKey().equals(f.getFieldType())
                            || (isSlave && !f.isMasterField() && !f.getOwnerTableName().equals(fieldTableName))
                            || f.getName().equals(field.getName())) {
                        continue;
                    }
                    FormFieldBean rf = f;
                    // 人员对应人员
                    if ((FormFieldComEnum.EXTEND_MEMBER.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(f.getInputType()))
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 账号对应账号
                    if ((FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(f.getInputType()))
                            && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 部门对应部门
                    if ((FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(f.getInputType()))
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 岗位对岗位
                    if ((FormFieldComEnum.EXTEND_POST.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(f.getInputType()))
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                    // 层级对应层级
                    if ((FormFieldComEnum.EXTEND_LEVEL.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(f.getInputType()))
                            && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(field.getInputType())) {
                        fieldList.add(f);
                    }
                }
                modelAndView.addObject("fieldList", fieldList);
            }
        }

        // currentFieldList uses the same matching rules as fieldList above, but only over the
        // current form's master-table fields and with no scope check.
        List<FormFieldBean> currentFieldList = new ArrayList<FormFieldBean>();
        List<FormFieldBean> tempList = form.getMasterTableBean().getFields();
        for (FormFieldBean f : tempList) {
            FormFieldBean rf = f;
            if (FormFieldUtil.getFormFieldCtrl(f.getInputType()).canInCalc()
                    && f.getInputType().equals(field.getInputType())
                    && rf.getExternalType().equals(realField.getExternalType())
                    && f.getFieldType().equals(field.getFieldType())) {
                currentFieldList.add(f);
            }

            // 多人员，对应人员模型时，允许赋值
            if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(f.getInputType())
                    && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                    && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(field.getInputType())) {
                currentFieldList.add(f);
            }
            // 多单位，对应单位模型时，允许赋值
            if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
                    && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(field.getInputType())) {
                currentFieldList.add(f);
            }
            // 多部门，对应部门模型时，允许赋值
            if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType())
                    && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                    && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(field.getInputType())) {
                currentFieldList.add(f);
            }
            // 多岗位，对应岗位模型时，允许赋值
            if (FormFieldComEnum.EXTEND_POST.getKey().equals(f.getInputType())
                    && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                    && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(field.getInputType())) {
                currentFieldList.add(f);
            }
            if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(f.getInputType())
                    && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(field.getInputType())) {
                currentFieldList.add(f);
            }
        }

        modelAndView.addObject("currentFieldList", currentFieldList);
        if ("0".equals(otherFormId)) {
            // 选人控件配置：选人范围（人员/人员&角色）--- 员工
            boolean canSelectRole = FormFieldComEnum.EXTEND_MEMBER.getKey().equals(field.getInputType());
            boolean isV5Input = realField.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal();
            modelAndView.addObject("canSelectRole", canSelectRole && isV5Input);
        }

        // 兼职岗位
        boolean needConcurrpost = true;
        // needConcurrpost simply mirrors the sys_isGroupVer flag.
        boolean isGroupVer = (boolean) SysFlag.sys_isGroupVer.getFlag();
        if (!isGroupVer) {
            needConcurrpost = false;

        }
        modelAndView.addObject("needConcurrpost", needConcurrpost);
        modelAndView.addObject("fieldDisplay", fieldDisplay);
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("inputType", field.getInputType());
        modelAndView.addObject("html", html);
        modelAndView.addObject("fieldName", field.getName());
        return modelAndView;
    }

    /**
     * Description: 组件扩展
     *
     * @param request
     * @param response
     * @return
     * @throws BusinessException
     * @throws CloneNotSupportedException
     */
    public ModelAndView extend(HttpServletRequest request, HttpServletResponse response) throws BusinessException,
            CloneNotSupportedException {
        // Extend dialog for real forms; it mirrors extend4Magic, and "dataMagic" requests are
        // handed to that method instead.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/extend");

        Map params = request.getParameterMap();
        String otherFormType = ParamUtil.getString(params, "otherFormType", "");
        if ("dataMagic".equals(otherFormType)) {
            return extend4Magic(params);
        }
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        long otherFormId = ParamUtil.getLong(params, "otherformId", (Long) 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String fieldTableName = ParamUtil.getString(params, "fieldTableName");
        String extendSubDep = ParamUtil.getString(params, "extendSubDep");// 是否包含子部门
        FormBean form = cap4FormManager.getEditingForm(formId);
        if (form == null) {
        	form = cap4FormCacheManager.getForm(formId);
        }
        FormBean otherForm = null;
        FormFieldBean field = null;
        boolean isSystem = false;

        // The field is searched in the current form or the cached other form. A miss in either
        // makes fieldName a master-table system key below.
        if (otherFormId == 0) {
            field = form.getFieldBeanByName(fieldName);
        } else {
            otherForm = cap4FormCacheManager.getForm(otherFormId);
            field = otherForm.getFieldBeanByName(fieldName);
        }

        if (field == null) {// 系统变量
            field = Enums.MasterTableField.getEnumByKey(fieldName).getFormFieldBean();
            isSystem = true;
        }
        // As in extend4Magic, the clone is what the checkbox, tree-enum and list steps read, and
        // realField aliases it.
        field = field.clone();
        String html = "";

        StringBuilder sb = new StringBuilder("");
        FormFieldBean realField = field;

        if (field.getName().equals(FormulaEnums.SystemDataField.approvalState.getKey())) {
            sb.append("<input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_tb_5' id='"
                    + "UnflowFormDataLockState" + "_" + Enums.FormDataStateEnum.FLOW_DRAFT.getKey() + "' name='"
                    + "UnflowFormDataLockState" + "' value='" + Enums.FormDataStateEnum.FLOW_DRAFT.getKey()
                    + "' text=''/><span class='padding_t_5'>" + Enums.FormDataStateEnum.FLOW_DRAFT.getText() + "</span>");
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "UnflowFormDataLockState"
                    + "_"
                    + Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey()
                    + "' name='"
                    + "UnflowFormDataLockState"
                    + "' value='"
                    + Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey()
                    + "'/><span class='padding_t_5'>" + Enums.FormDataStateEnum.FLOW_UNAUDITED.getText() + "</span>");
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "UnflowFormDataLockState"
                    + "_"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey()
                    + "' name='"
                    + "UnflowFormDataLockState"
                    + "' value='"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey()
                    + "'/><span class='padding_t_5'>"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getText() + "</span>");
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "UnflowFormDataLockState"
                    + "_"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getKey()
                    + "' name='"
                    + "UnflowFormDataLockState"
                    + "' value='"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getKey()
                    + "'/><span class='padding_t_5'>"
                    + Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getText() + "</span>");
            html = sb.toString();
        } else if (field.getName().equals(FormulaEnums.SystemDataField.ratifyState.getKey())) {
            sb.append("<input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_tb_5' id='"
                    + "FlowFormDataVouchState"
                    + "_"
                    + Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getKey()
                    + "' name='"
                    + "FormDateSate_VOUCH"
                    + "' value='"
                    + Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getKey()
                    + "'/>"
                    + Enums.FormDataRatifyFlagEnum.FLOW_UNVOUCH.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowFormDataVouchState"
                    + "_"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getKey()
                    + "' name='"
                    + "FormDateSate_VOUCH"
                    + "' value='"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getKey()
                    + "'/>" + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHPASS.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowFormDataVouchState"
                    + "_"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getKey()
                    + "' name='"
                    + "FormDateSate_VOUCH"
                    + "' value='"
                    + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getKey()
                    + "'/>" + Enums.FormDataRatifyFlagEnum.FLOW_VOUCHUNPASS.getText());
            html = sb.toString();
        } else if (field.getName().equals(FormulaEnums.SystemDataField.flowState.getKey())) {
            sb.append("<input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_tb_5' id='"
                    + "FlowState"
                    + "_"
                    + Enums.FromDataFinishedFlagEnum.END_NO.getKey()
                    + "' name='FlowState' value='"
                    + Enums.FromDataFinishedFlagEnum.END_NO.getKey()
                    + "'/>"
                    + Enums.FromDataFinishedFlagEnum.END_NO.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowState"
                    + "_"
                    + Enums.FromDataFinishedFlagEnum.END_YES.getKey()
                    + "' name='FlowState' value='"
                    + Enums.FromDataFinishedFlagEnum.END_YES.getKey()
                    + "'/>"
                    + Enums.FromDataFinishedFlagEnum.END_YES.getText());
            sb.append("<br/><input type='checkbox' style='width:30px;height:14px;' class='xdBehavior_Boolean padding_b_5' id='"
                    + "FlowState"
                    + "_"
                    + Enums.FromDataFinishedFlagEnum.STOP.getKey()
                    + "' name='FlowState' value='"
                    + Enums.FromDataFinishedFlagEnum.STOP.getKey()
                    + "'/>"
                    + Enums.FromDataFinishedFlagEnum.STOP.getText());
            html = sb.toString();
        } else if (realField.getInputTypeEnum() == FormFieldComEnum.SELECT && 0 != realField.getEnumLevel()) {
            // 树形
            html = "<input type='text' value='' onclick='selectEnums(\"" + realField.getEnumId() + "\",\""
                    + realField.getEnumLevel() + "\")'>";
        } else {
            realField.putExtraAttr("is_extend_get_html", true);
            realField.getExtraMap().remove("is_extend_get_html");
            if (realField.isOrg()) {
                html = html.replace("style='", "style='width:200px;");
            }
        }

        // 树形枚举相关参数
        boolean useTreeEnum = realField.getInputTypeEnum() == FormFieldComEnum.SELECT && 0 != realField.getEnumLevel();
        if (useTreeEnum) {
            modelAndView.addObject("useTreeEnum", useTreeEnum);
            modelAndView.addObject("enumId", realField.getEnumId());
            modelAndView.addObject("enumLevel", realField.getEnumLevel());
        }
        // 单选框、选项的HTML代码
        List<CtpEnumItem> enumItems = getHtmlForRadioExtend(realField);
        modelAndView.addObject("enumItems", enumItems);
        modelAndView.addObject("fieldname", realField.getName());
        modelAndView.addObject("isMasterFiled", realField.isMasterField());
        modelAndView.addObject("displayName", realField.getDisplay());
        modelAndView.addObject("fieldType", realField.getFieldType());
        modelAndView.addObject("formatType", realField.getFormatType());
        modelAndView.addObject("realField", realField);

        Long deptId = AppContext.getCurrentUser().getDepartmentId();
        modelAndView.addObject("deptId", deptId);

        // 组件包含子部门
        if (Strings.isNotBlank(extendSubDep) && "true".equals(extendSubDep)) {
            html = html.replaceAll("isConfirmExcludeSubDepartment:false", "isConfirmExcludeSubDepartment:true");
        }

        String fieldDisplay = null;
        if (otherFormId == 0) {
            if (isSystem) {// 系统变量显示
                fieldDisplay = "{" + Enums.MasterTableField.getEnumByKey(fieldName).getText() + "}";
            } else {
                fieldDisplay = "{" + field.getDisplay() + "}";
            }
        } else {
            if (isSystem) {// 系统变量显示
                // 系统变量公式都是主表
                fieldDisplay = "{b" + Functions.substringAfter(otherForm.getMasterTableBean().getTableName(), "_")
                        + "." + field.getDisplay() + "}";
            } else {
                fieldDisplay = "{b" + Functions.substringAfter(field.getOwnerTableName(), "_") + "."
                        + field.getDisplay() + "}";
            }

            if (!isSystem) {
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());
                // Lists current-form fields that can take the other form's field value, using the
                // same type and external-type matching as extend4Magic.
                for (FormFieldBean f : tempList) {
                    if ((isMaster && !f.isMasterField())
                            || (isSlave && !f.isMasterField() && !f.getOwnerTableName().equals(fieldTableName))) {
                        continue;
                    }
                    FormFieldBean rf = f;
                    if (FormFieldUtil.getFormFieldCtrl(f.getInputType()).canInCalc()
                            && f.getInputType().equals(field.getInputType())
                            && rf.getExternalType().equals(realField.getExternalType())
                            && f.getFieldType().equals(field.getFieldType())
                    ) {
                        fieldList.add(f);
                    }

                    // 多人员，对应人员模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(f.getInputType())
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 多单位，对应单位模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
                            && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 多部门，对应部门模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType())
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 多岗位，对应岗位模型时，允许赋值
                    if (FormFieldComEnum.EXTEND_POST.getKey().equals(f.getInputType())
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(f.getInputType())
                            && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                }
                modelAndView.addObject("otherForm", otherForm);
                modelAndView.addObject("fieldList", fieldList);
            }
        }

        // 人员组件允许包含本部门下
        boolean showInclude = false;
        showInclude = field.isMultiOrg() || realField.isMultiOrg();
        modelAndView.addObject("showInclude", showInclude);
        if (showInclude) {
            // Only own-form multi organization fields get the same-kind list. fieldTableName falls
            // back to the field's table, and the field itself is excluded.
            if (otherFormId == 0) {// 本表单
                // 多选的组织模型，显示单选的同类型组织模型字段
                if (Strings.isBlank(fieldTableName)) {
                    fieldTableName = field.getOwnerTableName();
                }
                List<FormFieldBean> tempList = form.getAllFieldBeans();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                // 选择字段是否是主表字段
                boolean isMaster = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.MASTER.getTableSufName());
                // 选择字段是否是字表字段
                boolean isSlave = Strings.isNotBlank(fieldTableName)
                        && fieldTableName.contains(Enums.TableType.SLAVE.getTableSufName());

                for (FormFieldBean f : tempList) {
                    if ((isMaster && !f.isMasterField())
                            || Enums.FieldType.LONGTEXT.getKey().equals(f.getFieldType())
                            || (isSlave && !f.isMasterField() && !f.getOwnerTableName().equals(fieldTableName))
                            || f.getName().equals(field.getName())) {
                        continue;
                    }
                    FormFieldBean rf = f;
                    // 人员对应人员
                    if ((FormFieldComEnum.EXTEND_MEMBER.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(f.getInputType()))
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 账号对应账号
                    if ((FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(f.getInputType()))
                            && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 部门对应部门
                    if ((FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(f.getInputType()))
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 岗位对岗位
                    if ((FormFieldComEnum.EXTEND_POST.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(f.getInputType()))
                            && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                            && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                    // 层级对应层级
                    if ((FormFieldComEnum.EXTEND_LEVEL.getKey().equals(f.getInputType())
                    || FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(f.getInputType()))
                            && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(field.getInputType())
                    ) {
                        fieldList.add(f);
                    }
                }
                modelAndView.addObject("fieldList", fieldList);
            }
        }

        // Candidate master-table fields of the current form are matched to the selected field's
        // types exactly as in extend4Magic.
        List<FormFieldBean> currentFieldList = new ArrayList<FormFieldBean>();
        List<FormFieldBean> tempList = form.getMasterTableBean().getFields();
        for (FormFieldBean f : tempList) {
            FormFieldBean rf = f;
            if (FormFieldUtil.getFormFieldCtrl(f.getInputType()).canInCalc()
                    && f.getInputType().equals(field.getInputType())
                    && rf.getExternalType().equals(realField.getExternalType())
                    && f.getFieldType().equals(field.getFieldType())
            ) {
                currentFieldList.add(f);
            }

            // 多人员，对应人员模型时，允许赋值
            if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(f.getInputType())
                    && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                    && FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(field.getInputType())
            ) {
                currentFieldList.add(f);
            }
            // 多单位，对应单位模型时，允许赋值
            if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(f.getInputType())
                    && FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(field.getInputType())
            ) {
                currentFieldList.add(f);
            }
            // 多部门，对应部门模型时，允许赋值
            if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(f.getInputType())
                    && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                    && FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(field.getInputType())
            ) {
                currentFieldList.add(f);
            }
            // 多岗位，对应岗位模型时，允许赋值
            if (FormFieldComEnum.EXTEND_POST.getKey().equals(f.getInputType())
                    && rf.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal()
                    && FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(field.getInputType())
            ) {
                currentFieldList.add(f);
            }
            if (FormFieldComEnum.EXTEND_LEVEL.getKey().equals(f.getInputType())
                    && FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(field.getInputType())
            ) {
                currentFieldList.add(f);
            }
        }

        modelAndView.addObject("currentFieldList", currentFieldList);
        if (otherFormId == 0) {
            // 选人控件配置：选人范围（人员/人员&角色）--- 员工
            boolean canSelectRole = FormFieldComEnum.EXTEND_MEMBER.getKey().equals(field.getInputType());
            boolean isV5Input = realField.getExternalType().intValue() == OrgConstants.ExternalType.Inner.ordinal();
            modelAndView.addObject("canSelectRole", canSelectRole && isV5Input);
        }

        // 兼职岗位
        boolean needConcurrpost = true;
        boolean isGroupVer = (boolean) SysFlag.sys_isGroupVer.getFlag();
        if (!isGroupVer) {
            needConcurrpost = false;

        }
        modelAndView.addObject("needConcurrpost", needConcurrpost);
        modelAndView.addObject("fieldDisplay", fieldDisplay);
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("inputType", field.getInputType());
        modelAndView.addObject("html", html);
        modelAndView.addObject("fieldName", field.getName());
        return modelAndView;
    }

    /**
     * Description: 组件扩展，单选框、选项的HTML代码
     *
     * @return
     * @throws BusinessException
     */
    private List<CtpEnumItem> getHtmlForRadioExtend(FormFieldBean field) throws BusinessException {
        // Despite the name, returns enum items, not HTML. Radio types use getFormRadioEnumItemList
        // with the field's enum id. Select types pass a parameter map with the field's enum id,
        // level and final-child flag and root parent 0. Any other input type returns an empty
        // list.
        EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");
        List<CtpEnumItem> enumItems = new ArrayList<CtpEnumItem>();

        if (FormFieldComEnum.RADIO.getKey().equals(field.getInputType())
                || FormFieldComEnum.IMAGE_RADIO.getKey().equals(field.getInputType())) {
            enumItems = enumManager.getFormRadioEnumItemList(field.getEnumId(), 0, field.getEnumId(), 0L, false, false);
        }
        if (FormFieldComEnum.SELECT.getKey().equals(field.getInputType())
                || FormFieldComEnum.IMAGE_SELECT.getKey().equals(field.getInputType())) {
            Map<String, Object> selectParams = new HashMap<String, Object>();
            selectParams.put("bizModel", false);
            selectParams.put("isFinalChild", field.getIsFinalChild());
            selectParams.put("enumId", field.getEnumId());
            selectParams.put("enumLevel", field.getEnumLevel());
            selectParams.put("value", null);
            selectParams.put("value4Db", "");
            selectParams.put("isDataRelMulEnum", false);
            selectParams.put("parentId", 0l);

            enumItems = enumManager.getFormSelectEnumItemList(selectParams);
        }
        return enumItems;
    }

    /**
     * 公式帮助对话框
     */
    public ModelAndView formulaHelp(HttpServletRequest request, HttpServletResponse response) {
        // Returns the fixed help view and adds nothing to the model.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/formulaHelp4CAP4");
        return modelAndView;
    }

    /**
     * 自定义函数
     */
    public ModelAndView customFunctionList(HttpServletRequest request, HttpServletResponse response) {
        // Each request parameter is escaped for JavaScript before going into the model; an absent
        // parameter stays null.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/customFunctionList");
        modelAndView.addObject("formId", escapeParam(request.getParameter("formId")));
        modelAndView.addObject("formulaType", escapeParam(request.getParameter("formulaType")));
        modelAndView.addObject("componentType", escapeParam(request.getParameter("componentType")));
        modelAndView.addObject("fieldName", escapeParam(request.getParameter("fieldName")));
        modelAndView.addObject("fieldTableName", escapeParam(request.getParameter("fieldTableName")));
        return modelAndView;
    }

    /**
     * Null-tolerant wrapper: null passes through, and any other value goes through
     * Strings.escapeJavascript.
     */
    private static String escapeParam(String value) {
        return value == null ? null : Strings.escapeJavascript(value);
    }

    /**
     * 帮助文档
     */
    public ModelAndView customFunctionHelp(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/customFunctionHelp");
        return modelAndView;
    }

    /**
     * 自定义函数设计界面
     */
    public ModelAndView formulaFunctionDesign(HttpServletRequest request, HttpServletResponse response) throws BusinessException {

        // Editing copy first, cached copy second. Unlike the other handlers, form may still be
        // null here; then formId becomes 0 and needTable "".
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/editCustomFunction");
        Map params = request.getParameterMap();
    	long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
    	FormBean form = cap4FormManager.getEditingForm(formId);
    	if (form == null) {
    		form = cap4FormCacheManager.getForm(formId);
    	}
    	String componentType = ParamUtil.getString(params, "componentType");//条件-componentType_condition
    	String formulaType = ParamUtil.getString(params, "formulaType");//公式-formulaType_number
    	String fieldName = ParamUtil.getString(params, "fieldName");
    	String pageType = ParamUtil.getString(params, "pageType");
    	long id = ParamUtil.getLong(params, "id", (Long) 0L);

        FormFieldBean ffb = form == null ? null:form.getFieldBeanByName(fieldName) ;
        // The return type defaults to VARCHAR. "componentType_condition" gives BOOLEAN, and
        // "componentType_formula" gives DECIMAL when formulaType is "formulaType_number" or
        // "auto_number", else VARCHAR.
        int returnType =FormulaEnums.CustomFunctionType.VARCHAR.getKey();
        if("componentType_condition".equals(componentType)){
            returnType = FormulaEnums.CustomFunctionType.BOOLEAN.getKey();
        }else if("componentType_formula".equals(componentType)){
            returnType = "formulaType_number".equals(formulaType)||"auto_number".equals(formulaType) ? FormulaEnums.CustomFunctionType.DECIMAL.getKey():FormulaEnums.CustomFunctionType.VARCHAR.getKey();
        }
        modelAndView.addObject("formId", form == null ? 0L :form.getId().longValue());
        modelAndView.addObject("formulaType", returnType);
        modelAndView.addObject("returnTypeDisplay", FormulaEnums.CustomFunctionType.getEnumByKey(returnType).getValueType());
        modelAndView.addObject("needTable", ffb == null ? "":ffb.getOwnerTableName());

        // A non-zero id opens an existing function. Its fields are placed on the request as
        // ffcustomArea rather than in the model.
        if(id!=0){//编辑
            FormCustomFunction customBean = cap4FormCustomFunctionManager.selectById(id,formId);
            Map<String, String> map = new HashMap<String, String>();
            map.put("id",String.valueOf(id));
            map.put("functionName", customBean.getFunctionName());
            map.put("codeText", customBean.getCodeText());
            // The stored value has the form "params|selection" and is split on a literal bar,
            // which the regex needs escaped. The limit -1 keeps trailing empty parts, so a value
            // saved as "a|" gives functionParam "a" and an empty selectParam. "a|b" gives functionParam "a"
            // and selectParam "b"; anything after a second bar is ignored.
            if(customBean.getFunctionParam()!=null&&customBean.getFunctionParam().split("\\|", -1).length>1){
                map.put("functionParam", customBean.getFunctionParam().split("\\|", -1)[0]);
                map.put("selectParam", customBean.getFunctionParam().split("\\|", -1)[1]);
            }else{
                map.put("functionParam", "");
                map.put("selectParam", "");
            }
            request.setAttribute("ffcustomArea", map);
        }
        modelAndView.addObject("pageType", escapeParam(pageType));
        modelAndView.addObject("fieldName", escapeParam(fieldName));
        return modelAndView;
    }

    /**
     * 保存或修改自定义函数
     */
    public ModelAndView saveOrUpdateCustomFunction(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // Parameters come from a JSON body, not the query. Absent text values become "", an absent
        // returnType becomes 0, and a non-numeric returnType makes Integer.parseInt throw.
        Map params = ParamUtil.getJsonParams();
        String functionName = params.get("functionName")==null ? "":params.get("functionName").toString();
        String paramValue =  params.get("functionParam")==null ? "":params.get("functionParam").toString();
        String paramName =  params.get("selectParam")==null ? "":params.get("selectParam").toString();
        String codeText =  params.get("codeText")==null ? "":params.get("codeText").toString();
        int returnType = params.get("returnType")==null ? 0:Integer.parseInt(params.get("returnType").toString()) ;
        FormCustomFunction customBean = null;
    	long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
    	// Only the editing copy is looked up here, with no cache fallback; form.getId is read in
    	// both branches.
    	FormBean form = cap4FormManager.getEditingForm(formId);
        // A non-empty id updates the stored function through updateCache; otherwise a new one gets
        // an id through setIdIfNew and is stored through addCache. Both paths set version "4.0"
        // and mark the function UNAUDITED, so every save resets its audit state.
        if(params.get("id")!=null&&!"".equals(params.get("id").toString())){//修改
            long id = Long.parseLong(params.get("id").toString());
            customBean = cap4FormCustomFunctionManager.selectById(id,formId);
            customBean.setFunctionName(functionName);
            // Joins the parameter list and the selection with a bar, the format
            // formulaFunctionDesign splits again. An empty selection stores "x|", which reads back
            // as "x" and an empty selection.
            customBean.setFunctionParam(paramValue+"|"+paramName);
            customBean.setReturnType(returnType);
            customBean.setCodeText(codeText);
            customBean.setFormId(form.getId());
            customBean.setVersion("4.0");
        	customBean.setAuditState(Enums.FormCustomFuncAuditEnum.UNAUDITED.getKey());
            cap4FormCustomFunctionManager.updateCache(customBean,formId);
        }else{
            customBean = new FormCustomFunction();
            customBean.setIdIfNew();
            customBean.setFunctionName(functionName);
            customBean.setFunctionParam(paramValue+"|"+paramName);
            customBean.setReturnType(returnType);
            customBean.setCodeText(codeText);
            customBean.setFormId(form.getId());
            customBean.setVersion("4.0");
    		customBean.setAuditState(Enums.FormCustomFuncAuditEnum.UNAUDITED.getKey());
            cap4FormCustomFunctionManager.addCache(customBean,formId);
        }
		LOGGER.info("审核自定义函数：" + formId + "_" + customBean.getId() + "_" + customBean.getAuditState());
        // Returns null, so no view is rendered for this call.
        return null;
    }

    /**
     * 逻辑删除自定义函数
     */
    public ModelAndView delCustomFunction(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
        // ids is a comma-separated list. An absent parameter becomes "", whose split gives one
        // empty element that Long.parseLong rejects, and spaces around commas are not trimmed
        // either. Deletion runs one id at a time, so a failure partway leaves earlier ids deleted.
        String ids = request.getParameter("ids")==null ? "":request.getParameter("ids");
    	Long formId = ReqUtil.getLong(request, "formId");
        String [] idValue = ids.split(",");
        for(int i=0;i<idValue.length;i++){
            //逻辑删除
            cap4FormCustomFunctionManager.delById(Long.parseLong(idValue[i]),formId);
        }
        return null;
    }

    /**
     * Description: 得到上条数据
     *
     * @param request
     * @param response
     * @return
     * @throws BusinessException
     * @throws CloneNotSupportedException
     */
    public ModelAndView getPreRow(HttpServletRequest request, HttpServletResponse response) throws BusinessException,
            CloneNotSupportedException {
        // Lists sub-table fields for the previous-row function. getForm is used, and field must
        // exist in the form.
        ModelAndView modelAndView = new ModelAndView("cap4/form/formula/function_preRow");
        Map params = request.getParameterMap();
        long formId = ParamUtil.getLong(params, "formId", (Long) 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String oFieldName = ParamUtil.getString(params, "oFieldName");
        FormBean form = cap4FormManager.getForm(formId);
        FormFieldBean field = form.getFieldBeanByName(fieldName);
        FormFieldBean oField = form.getFieldBeanByName(oFieldName);
        List<FormFieldBean> tempList = form.getAllFieldBeans();
        List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
        for (FormFieldBean f : tempList) {
            // For a DECIMAL field, only DECIMAL sub-table fields of the same table are listed.
            // Otherwise the type test reads the selected field, not f, so a VARCHAR field lists
            // every sub-table field of its table of any type, and any other type lists none.
            if (field.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())) {
                if (f.isSubField() && field.getOwnerTableName().equals(f.getOwnerTableName())
                        && field.getFieldType().equals(f.getFieldType())) {
                    fieldList.add(f);
                }
            } else {
                if (field.getOwnerTableName().equals(f.getOwnerTableName())
                        && field.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())) {
                    if (f.isSubField()) {
                        fieldList.add(f);
                    }
                }
            }
        }
        modelAndView.addObject("form", form);
        modelAndView.addObject("field", field);
        modelAndView.addObject("oField", oField);
        modelAndView.addObject("fieldList", fieldList);
        return modelAndView;
    }

    /**
     * Setter used by the container to inject the cache manager before handlers run.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    
    /**
     * Exposes the injected custom-function manager.
     */
    public CAP4FormCustomFunctionManager getCap4FormCustomFunctionManager() {
		return cap4FormCustomFunctionManager;
	}

	/**
	 * Injection point for the custom-function manager used by the design, save and delete
	 * handlers.
	 */
	public void setCap4FormCustomFunctionManager(CAP4FormCustomFunctionManager cap4FormCustomFunctionManager) {
		this.cap4FormCustomFunctionManager = cap4FormCustomFunctionManager;
	}

	/**
     * Spring/IOC容器构造后注入对象
     *
     * @param cap4FormManager
     */
    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        // Injection point for the manager behind getForm and getEditingForm; handlers fail on a
        // null field here.
        this.cap4FormManager = cap4FormManager;
    }
    /**
     * Only index reads this manager, to fetch serial-number beans by form id.
     */
    private FormCacheManager formCacheManager;
	public FormCacheManager getFormCacheManager() {
		return formCacheManager;
	}

	/**
	 * Injection point for the FormCacheManager used in index.
	 */
	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}
}
