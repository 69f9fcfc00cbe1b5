/*
 * Base for design-time managers of triggers that act on the form itself. getActionFromMap turns
 * the map posted by the trigger design page into a FormTriggerActionBean, and getParamFromAction
 * turns an action back into a map for that page. The two methods are inverses over the pipe-joined
 * fillBackKey, fillBackType and fillBackValue strings. A formula entry is registered on the
 * trigger and cached in its entry's extra attributes under the formula id, so the rejoin and
 * checkFieldInActionSet can reach it without a reload. The injected form cache must be set before
 * any method that reads a form.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerInnerDesignManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类<code>FormTriggerAutoBaseDesignManager</code>
 * 在表单业务数据录入过程中的自动触发器基类
 */
public abstract class FormTriggerAutoBaseDesignManager extends FormTriggerInnerDesignManager {

    /**
     * Injected form cache, used to fetch the trigger's source form for formula parsing and to load
     * formula beans that a fill-back entry does not carry.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    //------------------------------------
    //        Spring注入set方法开始
    //------------------------------------

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    @Override
    public String getTriggerBusinessTypeKey() {
        return FormTriggerBean.TriggerBusinessType.FormSelf.getKey();
    }

    @Override
    public String getTriggerBusinessTypeText() {
        return FormTriggerBean.TriggerBusinessType.FormSelf.getText();
    }

    @Override
    public String getConfigPageURL() {
        return "formInnerBusiness.do?method=editTrigger4FormSelf" + Functions.csrfSuffix();
    }

    public boolean canUse4FormType(Enums.FormType formType) {
        // Only forms without a flow (unFlowForm) can use these triggers; every other form type
        // returns false.
        return formType == Enums.FormType.unFlowForm;
    }

    /**
     * 从表单触发器设计界面点保存返回的Map对象，创建表单触发器动作对象
     * @param triggerBean 当前父触发器
     * @param map 界面返回Map对象
     * @return 表单触发器动作对象
     */
    @Override
    public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException {
        FormTriggerActionBean actionBean = new FormTriggerActionBean(triggerBean);
        String actionId = map.get("actionId");
        // A blank actionId means a new action and gets a fresh long UUID; any other value must
        // parse as a long, or Long.parseLong throws NumberFormatException.
        actionBean.setId(Strings.isBlank(actionId) ? UUIDLong.longUUID() : Long.parseLong(actionId));
        actionBean.setType(this.getId());
        actionBean.setName(this.getName());
        // DataRight is copied only when the page sent it, so it stays absent from the params
        // rather than being stored as null.
        if (map.get(FormTriggerBean.ActionParam.DataRight.getKey()) != null)
            actionBean.addParam(FormTriggerBean.ActionParam.DataRight.getKey(), map.get(FormTriggerBean.ActionParam.DataRight.getKey()));
        String fillBackKey = map.get("fillBackKey");
        String fillBackType = map.get("fillBackType");
        String fillBackValue = map.get("fillBackValue");

        List<SimpleObjectBean> fillBackList = parseFillBackFromMap4BillDesign(triggerBean, fillBackKey, fillBackType, fillBackValue);
        // FillBack is always stored, as an empty list when fillBackKey was blank, so readers of
        // the action can iterate it without a null check.
        actionBean.addParam(FormTriggerBean.ActionParam.FillBack.getKey(), fillBackList);

        return actionBean;
    }

    /**
     * 解析表单结构中返回的Map中的填充控件相关信息
     * @param triggerBean 当前触发器基本信息
     * @param fillBackKey 字符串：填充字段
     * @param fillBackType 字符串：填充类型
     * @param fillBackValue 字符串：填充值
     * @return 填充控件相关信息列表
     */
    private List<SimpleObjectBean> parseFillBackFromMap4BillDesign(FormTriggerBean triggerBean, String fillBackKey, String fillBackType, String fillBackValue) {
        List<SimpleObjectBean> fillBackList = new ArrayList<SimpleObjectBean>();
        // Nothing is parsed when fillBackKey is blank, and the type and value strings are then
        // ignored.
        if (!Strings.isBlank(fillBackKey)) {
            FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
            // The pipe is escaped because split takes a regex. Entries are matched by index, so
            // keys and values must split into at least as many parts as types; for example, types
            // "x|y", keys "a|b" and values "1|2" give the entries (a,x,1) and (b,y,2).
            String[] fillBackTypes = fillBackType.split("\\|");
            String[] fillBackKeys = fillBackKey.split("\\|");
            String[] fillBackValues = fillBackValue.split("\\|");
            for (int i = 0; i < fillBackTypes.length; i++) {
                SimpleObjectBean object = new SimpleObjectBean();
                object.setType(fillBackTypes[i]);
                object.setName(fillBackKeys[i]);
                // For a formula entry, the raw text becomes a FormFormulaBean bound to the source
                // form and is added to the trigger. The entry's value is then the formula id, and
                // the bean is cached as an extra attribute under that same id string.
                if (fillBackTypes[i].equals(FormTriggerBean.FillBackType.formula.getKey())) {
                    FormFormulaBean formulaBean = new FormFormulaBean(sourceFormBean);
                    formulaBean.loadFromFormula(fillBackValues[i]);
                    triggerBean.addFormula(formulaBean, true);
                    object.setValue(formulaBean.getFormulaId().toString());
                    object.putExtraAttr(formulaBean.getFormulaId().toString(), formulaBean);
                } else {
                    object.setValue(fillBackValues[i]);
                }
                fillBackList.add(object);
            }
        }
        return fillBackList;
    }
    /**
     * 把触发器动作对象获取需要界面输出的Map对象
     * @param triggerBean 当前父触发器
     * @param bean 表单结构使用的触发器动作对象
     * @return 界面使用的Map对象
     */
    public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException {
        Map<String, Object> actionMap = new HashMap<String, Object>();
        actionMap.put("actionId", bean.getId());
        actionMap.put("actionType", bean.getType());

        // The FillBack list is expanded into the three pipe-joined strings that the page posts
        // back; every other param is copied under its own key.
        for (Map.Entry<String, Object> entry : bean.getParam().entrySet()) {
            if (FormTriggerBean.ActionParam.FillBack.getKey().equals(entry.getKey())) {
                List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) entry.getValue();
                actionMap.putAll(getFillBackMapFromBean4BillDesign(fillBackList));
                continue;
            }
            actionMap.put(entry.getKey(), entry.getValue());
        }
        return actionMap;
    }

    /**
     * 把触发器动作对象中的填充控件相关信息获取出来
     * @param  fillBackList 填充控件相关信息对象
     * @return 要输出到表单结构用的Map对象
     */
    private Map<String, Object> getFillBackMapFromBean4BillDesign(List<SimpleObjectBean> fillBackList) {
        Map<String, Object> fillBackMap = new HashMap<String, Object>();
        StringBuilder types = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder values = new StringBuilder();
        int fillSize = fillBackList.size();
        int size = 0;
        for (SimpleObjectBean object : fillBackList) {
            // The separator goes after every entry but the last, so types x and y give "x|y". An
            // empty list yields three empty strings.
            String flag = size < (fillSize - 1) ? "|" : "";
            types.append(object.getType()).append(flag);
            keys.append(object.getName()).append(flag);

            if (object.getType().equals(FormTriggerBean.FillBackType.formula.getKey())) {
                // A formula entry shows the formula's display text, found through the extra
                // attribute keyed by the entry's value (the formula id). This is the text that
                // getActionFromMap later parses again.
                values.append(((FormFormulaBean) object.getExtraAttr(object.getValue())).getFormulaForDisplay()).append(flag);
            } else {
                values.append(object.getValue()).append(flag);
            }
            size++;
        }
        fillBackMap.put("fillBackType", types.toString());
        fillBackMap.put("fillBackKey", keys.toString());
        fillBackMap.put("fillBackValue", values.toString());
        return fillBackMap;
    }

    /**
     * 判断指定字段是否在触发器的触发动作中
     * @param formBean 表单对象
     * @param fieldName 要判断的字段
     * @param actionBean       需要判断的触发器动作，方便异步加载公式
     * @return 两个值：
     * none:不在触发器动作中
     * fillBack：在填充控件中
     */
    public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException {
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        for(SimpleObjectBean sob : fillBackList) {
            // A substring match in the entry name is enough to report fillBack.
            if(sob.getName().contains(fieldName)) {
                return FormTriggerBean.CheckResultEnum.fillBack.getKey();
            }
            String setFieldName;
            if(FormTriggerBean.FillBackType.formula.getKey().equals(sob.getType())) {
                Long formulaId = Long.valueOf(sob.getValue());
                FormFormulaBean ffb = (FormFormulaBean)sob.getExtraAttr(formulaId.toString());
                // The formula bean is loaded through the cache manager when the entry does not
                // carry it.
                if(ffb == null) {
                    ffb = this.getCap4FormCacheManager().loadFormFormulaBean(formBean, formulaId);
                }
                // For a formula, the field is looked for in the formula's SQL form; for any other
                // entry, in the raw value.
                setFieldName = ffb.getExecuteFormulaForSQL();
            } else {
                setFieldName = sob.getValue();
            }
            if(setFieldName.contains(fieldName)) {
                return FormTriggerBean.CheckResultEnum.fillBack.getKey();
            }
        }
        // Reached only when no entry's name or value mentions the field, which includes an empty
        // list.
        return FormTriggerBean.CheckResultEnum.none.getKey();
    }
}
