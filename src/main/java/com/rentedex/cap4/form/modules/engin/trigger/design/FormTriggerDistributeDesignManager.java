/*
 * Defines the distribution trigger designer, which is allowed only from one unflowed form to
 * another and adds a regeneration flag and an optional feed-back list to the action built by its
 * parent class. getActionFromMap parses designer strings that are joined with separators into
 * SimpleObjectBean entries, and getParamFromAction joins them back under the same four keys.
 * initializeActionBean and toJsonObject make the same round trip for stored JSON, optionally
 * renaming table prefixes through a BusinessDataBean. When feed-back exists, the cached target
 * form records the trigger id, and checkFieldInActionSet uses the list to report fields involved
 * in feed-back.
 */
package com.rentedex.cap4.form.modules.engin.trigger.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：表单触发器--分送
 */
public class FormTriggerDistributeDesignManager extends FormTriggerOuterDesignManager {

    public String getId() {
        return FormTriggerBean.TriggerType.Distribution.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.Distribution.getText();
    }

    /**
     * The sort position is the enum ordinal, so reordering the TriggerType constants changes where
     * this trigger sorts.
     */
    public Integer getSort() {
        return FormTriggerBean.TriggerType.Distribution.ordinal();
    }

    /**
     * Returns true only when both forms are unflowed; every other pairing is rejected.
     */
    public boolean canUse4FormType(Enums.FormType sourceType, Enums.FormType targetType) {
        // 仅无流程表单 -> 无流程表单
        return sourceType == Enums.FormType.unFlowForm && targetType == Enums.FormType.unFlowForm;
    }

    @Override
    public FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map)
            throws BusinessException {

        // The parent builds the base action first and this method only adds to it; Integer.valueOf
        // throws if the regeneration entry is missing or not numeric.
        FormTriggerActionBean actionBean = super.getActionFromMap(triggerBean, map);

        // param.regeneration
        actionBean.setRegeneration(Integer.valueOf(map.get(FormTriggerBean.ActionParam.Regeneration.getKey())));

        // 【源表单】为无流程表单时设置回填，将数据回填至【源表单】
        FormBean sourceFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getSourceFormId());
        // The feed-back block runs only for an unflowed source form, comparing the form's type
        // code with the enum key.
        if (sourceFormBean.getFormType() == Enums.FormType.unFlowForm.getKey()) {

            // These are parallel lists, so part i of the type, key, value and trigger-source
            // strings together describe one feed-back mapping.
            String feedBackKey = map.get("feedBackKey");
            String feedBackType = map.get("feedBackType");
            String feedBackValue = map.get("feedBackValue");
            String feedTriggerSource = map.get("feedTriggerSource");

            // 装载回填列表（回填至源单）
            List<SimpleObjectBean> feedBackList = new ArrayList<SimpleObjectBean>();

            // Fetched before the branch because both branches update this target form's trigger
            // set.
            FormBean targetFormBean = this.getCap4FormCacheManager().getForm(triggerBean.getTargetFormId());
            if (Strings.isNotBlank(feedBackKey)) {
                // split takes a regex, so the pipe is escaped; the loop runs over the type parts,
                // so the key and value strings must have at least as many parts.
                String[] fillBackTypes = feedBackType.split("\\|");
                String[] fillBackKeys = feedBackKey.split("\\|");
                String[] fillBackValues = feedBackValue.split("\\|");
                // The empty default lets the bounds check below skip trigger sources when none
                // were sent.
                String[] feedTriggerSources = new String[0];
                if (Strings.isNotBlank(feedTriggerSource)) {
                    // getParamFromAction appends this delimiter after every entry, and split drops
                    // trailing empty parts. For example,
                    // ":::feedTriggerSource:::b:::feedTriggerSource:::" gives ["", "b"], which
                    // keeps "b" at index 1.
                    feedTriggerSources = feedTriggerSource.split(":::feedTriggerSource:::");
                }

                for (int i = 0; i < fillBackTypes.length; i++) {
                    SimpleObjectBean object = new SimpleObjectBean();
                    object.setType(fillBackTypes[i]);
                    object.setName(fillBackKeys[i]);
                    object.setValue(fillBackValues[i]);
                    // The index check covers the empty trailing sources that split removed, and a
                    // blank source leaves phoneValue unset.
                    if (i < feedTriggerSources.length && Strings.isNotBlank(feedTriggerSources[i])) {
                        object.setPhoneValue(feedTriggerSources[i]);
                    }
                    feedBackList.add(object);
                }

                actionBean.addParam(FormTriggerBean.ActionParam.FeedBack.getKey(), feedBackList);

                // 标记：【目标表单】涉及【回填触发器】
                if (targetFormBean != null) {
                    // Add here and remove in the else branch keep the cached target form's trigger
                    // set in step with whether feed-back is defined.
                    targetFormBean.addFormTriggerSet(triggerBean.getId());
                }
            } else {
                // 无回填设置时，剔除标识
                if (targetFormBean != null) {
                    targetFormBean.removeFormTriggerSet(triggerBean.getId());
                }
            }
        }

        return actionBean;

    }

    @Override
    public Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean)
            throws BusinessException {

        // Starts from the parent's map, then adds regeneration and, if present, the four feed-back
        // strings.
        Map<String, Object> actionMap = super.getParamFromAction(triggerBean, bean);

        // param.regeneration
        actionMap.put(FormTriggerBean.ActionParam.Regeneration.getKey(), bean.getRegeneration());

        // 回填定义
        List<SimpleObjectBean> feedBackList = (List<SimpleObjectBean>)bean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey());
        // A null or empty list adds no feed-back keys, which getActionFromMap reads back as no
        // feed-back because the key is blank.
        if (feedBackList != null && feedBackList.size() > 0) {
            Map<String, Object> feedBackMap = new HashMap<String, Object>();

            StringBuilder types = new StringBuilder();
            StringBuilder keys = new StringBuilder();
            StringBuilder values = new StringBuilder();
            StringBuilder triggerSources = new StringBuilder();

            int fillSize = feedBackList.size();
            int size = 0;
            String flag;
            String triggerSource;
            String srcCFlag = ":::feedTriggerSource:::";// 分隔符
            for (SimpleObjectBean object : feedBackList) {
                // A pipe goes after every entry except the last, so types A and B give "A|B".
                flag = size < fillSize - 1 ? "|" : "";
                types.append(object.getType()).append(flag);
                keys.append(object.getName()).append(flag);
                values.append(object.getValue()).append(flag);

                // 触发源
                triggerSource = "";
                if (Strings.isNotBlank(object.getPhoneValue())) {
                    triggerSource = object.getPhoneValue();
                }
                // Unlike the pipe lists, the delimiter follows every entry, including blank ones,
                // so positions stay aligned. Sources null and "x" give
                // ":::feedTriggerSource:::x:::feedTriggerSource:::".
                triggerSources.append(triggerSource).append(srcCFlag);

                size++;
            }

            feedBackMap.put("feedBackType", types.toString());
            feedBackMap.put("feedBackKey", keys.toString());
            feedBackMap.put("feedBackValue", values.toString());
            feedBackMap.put("feedTriggerSource", triggerSources.toString());

            actionMap.putAll(feedBackMap);
        }

        return actionMap;

    }

    @Override
    @SuppressWarnings("static-access")
    public String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean)
            throws BusinessException {

        // Any parent result other than none is returned at once; feed-back is checked only when
        // the parent found nothing.
        String result = super.checkFieldInActionSet(formBean, fieldName, actionBean);
        if (!FormTriggerBean.CheckResultEnum.none.getKey().equals(result)) {
            return result;
        }
        List<SimpleObjectBean> feedBackList =
                (List<SimpleObjectBean>)actionBean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey());
        if (Strings.isNotEmpty(feedBackList)) {
            // 1、检测当前表单是否为源表单。
            // 分送出去的【源表单】
            if (formBean.getId().equals(actionBean.getFormTriggerBean().getSourceFormId())) {
                // For the source form the feed-back names are checked, and for any other form the
                // values are checked. Matching is by substring, so a name that contains the field
                // name anywhere counts.
                for (SimpleObjectBean sob : feedBackList) {
                    if (sob.getName().contains(fieldName)) {
                        return FormTriggerBean.CheckResultEnum.feedBack.getKey();
                    }
                }
            }
            // 2、检测当前表单是否为目标表单。
            // 分送进来的【目标表单】
            else {
                for (SimpleObjectBean sob : feedBackList) {
                    if (sob.getValue().contains(fieldName)) {
                        return FormTriggerBean.CheckResultEnum.feedBack.getKey();
                    }
                }
            }
        }
        return FormTriggerBean.CheckResultEnum.none.getKey();
    }

    @Override
    public void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap,
            BusinessDataBean businessDataBean) throws BusinessException {

        // Regeneration defaults to 0 when absent; toString before parsing accepts a JSON number or
        // string.
        super.initializeActionBean(actionBean, jsonMap, businessDataBean);

        // param.regeneration
        actionBean.setRegeneration(jsonMap.get(FormTriggerBean.ActionParam.Regeneration.getKey()) == null ? 0 : Integer
                .valueOf(jsonMap.get(FormTriggerBean.ActionParam.Regeneration.getKey()).toString()));

        // Feed-back definitions are read from the nested "param" map, not from the top-level JSON.
        Map<String, Object> paramJsonMap = (Map<String, Object>)jsonMap.get("param");

        // 【源表单】回填定义
        if (paramJsonMap.get(FormTriggerBean.ActionParam.FeedBack.getKey()) != null) {
            List<Map<String, Object>> feedBackMapList =
                    (List<Map<String, Object>>)paramJsonMap.get(FormTriggerBean.ActionParam.FeedBack.getKey());

            List<SimpleObjectBean> feedBackList = new ArrayList<SimpleObjectBean>();
            for (Map<String, Object> map : feedBackMapList) {
                SimpleObjectBean object = new SimpleObjectBean();
                object.setType((String)map.get("type"));

                if (businessDataBean == null) {
                    object.setName((String)map.get("name"));
                    object.setValue((String)map.get("value"));
                } else {
                    // When a BusinessDataBean is given, the table prefix before the first "." is
                    // looked up and replaced. For example, "formmain_1.field2" with formmain_1
                    // mapped to formmain_9 becomes "formmain_9.field2". Both name and value must
                    // contain ".", and replace changes every occurrence of the old prefix.
                    String name = (String)map.get("name");
                    String oldTableName = name.substring(0, name.indexOf("."));
                    String newTableName = businessDataBean.getOldAndNewStringMap(oldTableName);
                    if (Strings.isNotEmpty(newTableName)) {
                        name = name.replace(oldTableName, businessDataBean.getOldAndNewStringMap(oldTableName));
                    }
                    object.setName(name);

                    String value = (String)map.get("value");
                    oldTableName = value.substring(0, value.indexOf("."));
                    newTableName = businessDataBean.getOldAndNewStringMap(oldTableName);
                    if (Strings.isNotEmpty(newTableName)) {
                        value = value.replace(oldTableName, newTableName);
                    }
                    object.setValue(value);
                }

                // For data-interface and outer-form triggers the phoneValue trigger source is
                // stored as given; all other types pass it to handleTriggerSource along with the
                // BusinessDataBean.
                if (map.get("phoneValue") != null) {
                    FormTriggerBean triggerBean = actionBean.getFormTriggerBean();
                    // 数据接口、外部表单类型的触发器直接保存触发源
                    if (triggerBean != null
                            && (FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType()) || FormTriggerBean.TriggerBusinessType.OuterForm
                                .getKey().equals(triggerBean.getType()))) {
                        object.setPhoneValue((String)map.get("phoneValue"));
                    } else {
                        handleTriggerSource(object, (String)map.get("phoneValue"), businessDataBean);
                    }
                }

                feedBackList.add(object);
            }

            actionBean.addParam(FormTriggerBean.ActionParam.FeedBack.getKey(), feedBackList);

            // Only marks the target form here, so unlike getActionFromMap, an empty list does not
            // remove an existing mark.
            if (Strings.isNotEmpty(feedBackList)) {
                // 标记：【目标表单】涉及【回填触发器】
                FormBean targetFormBean =
                        this.getCap4FormCacheManager().getForm(actionBean.getFormTriggerBean().getTargetFormId());
                if (targetFormBean != null) {
                    targetFormBean.addFormTriggerSet(actionBean.getFormTriggerBean().getId());
                }
            }
        }
    }

    @Override
    public Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean,
            boolean forRecord) {

        // Regeneration is copied from the action's param map, and the feed-back list is converted
        // by FormDesignUtil with the same BusinessDataBean.
        Map<String, Object> jsonMap = super.toJsonObject(actionBean, businessDataBean, forRecord);

        // add param
        jsonMap.put(FormTriggerBean.ActionParam.Regeneration.getKey(),
                actionBean.getParam(FormTriggerBean.ActionParam.Regeneration.getKey()));
        List<SimpleObjectBean> feedBackList =
                (List<SimpleObjectBean>)actionBean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey());
        jsonMap.put(FormTriggerBean.ActionParam.FeedBack.getKey(),
                FormDesignUtil.getJsonObjList4SimpleObj(feedBackList, businessDataBean));

        return jsonMap;
    }

}
