/*
 * Auto-insert trigger action that builds a new form record from the record that fired the trigger,
 * using the configured fill-back mappings. execute first runs beforeExecute and checks that the
 * document content exists. It then clones the current master record, and fillMappingData collects
 * mapped values into one FormTriggerFillBackResultVo: masterMap for master fields, subMap and
 * sub2Sub for sub-table rows. getNewMasterBean turns those maps into a fresh master record with
 * its sub rows, which dealOtherInfoAndValidate then processes. A thread-context change-tag map is
 * registered while the new record is built and validated.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.mainbody.MainbodyService;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

//自动插入的TriggerAction实现
public class FormTriggerAutoInsertAction extends FormTriggerAutoBaseAction {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerAutoInsertAction.class);

    /**
     * Registers under the AutoInsert trigger type's key; getActionType returns the same type's
     * text.
     */
    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.AutoInsert.getKey();
    }

    @Override
    public String getActionType() {
        return FormTriggerBean.TriggerType.AutoInsert.getText();
    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {

        // Set before any check, so the context carries the auto-insert log type on every path
        // below, including the early returns.
        context.setLogOperateType(Enums.CapLogType.AUTOINSERT);

        String msg = beforeExecute(context);
        if (Strings.isNotBlank(msg)) {
            // A precondition message mentioning permission ("权限") is sent as an error with the
            // flag false. Any other message is stored as a check error. Either way no record is
            // inserted.
            if (msg.contains("权限"))
            {
                sendErrorMsg(context, msg, false);
            } else {
                saveCheckErrMsg(context, msg);
            }

            return;
        }

        // Looks up the content of the triggering document by module type and id. If there is none,
        // an error is sent with the flag true and nothing is built.
        CtpContentAll contentAll = MainbodyService.getInstance().getContent(context.getModuleType(), context.getModuleId());
        if (contentAll == null) {
            sendErrorMsg(context, "当前单据正文数据不存在", true);
            return;
        }

        try {
            //记录FormDataSubBean与OldFormDataSubBean的对应关系
            FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();

            // Mappings read source values from a clone of the current master record. Formula fills
            // also receive the uncloned record as nowMasterBean.
            FormDataMasterBean matchConditionDataBean = FormTriggerUtil.cloneNowMasterBean(context, context.getMasterBean());

            fillMappingData(context, matchConditionDataBean, resultVo);

            //获取需要执行的DataList，并执行字段校验功能，将校验错过的子表行的记录移除resultVo
            Map<String, Map<String, Boolean>> changeTag = new HashMap<String, Map<String, Boolean>>();
            // The change-tag map is placed under "fieldChangeTag" for code reached from
            // getNewMasterBean and dealOtherInfoAndValidate. It is removed once validation
            // returns, and the new record's tag map is then dropped from resultVo.
            AppContext.putThreadContext("fieldChangeTag", changeTag);
            FormDataMasterBean toMasterBean = getNewMasterBean(context, resultVo);

            dealOtherInfoAndValidate(context, toMasterBean, resultVo);
            AppContext.removeThreadContext("fieldChangeTag");
            resultVo.removeDataChangeTagMap(toMasterBean.getId());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            sendErrorMsg(context, "发生异常:" + e.getMessage(), true);
        }
    }

    /**
     * Walks the FillBack parameter list. Each entry's name is a "table.field" target. Formula
     * entries are delegated to fillFormulaData. Other entries name a source field by display name
     * and copy either one master value or one value per source sub row.
     */
    private void fillMappingData(FormTriggerActionContext context, FormDataMasterBean matchConditionDataBean,
                                 FormTriggerFillBackResultVo resultVo) throws BusinessException {

        FormBean formBean = context.getFormBean();
        FormTriggerActionBean actionBean = context.getActionBean();
        FormDataMasterBean nowMasterBean = context.getMasterBean();

        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
        Map<String, FormDataSubBean> sub2Sub = resultVo.getSub2Sub();

        List<SimpleObjectBean> fillBackList = (List) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());

        if(Strings.isNotEmpty(fillBackList)){
            for (SimpleObjectBean objectBean : fillBackList) {
                String type = objectBean.getType();
                String key = objectBean.getName();
                String value = objectBean.getValue();

                // Splits the target on the dot, so "tbl.fld" gives table "tbl" and field "fld".
                String[] valueTo = key.split("\\.");

                FormTableBean toTableBean = formBean.getTableByTableName(valueTo[0]);
                FormFieldBean toFieldBean = toTableBean.getFieldBeanByName(valueTo[1]);
                // An unknown target field is logged and only that entry is skipped.
                if (toFieldBean == null) {
                    LOGGER.error("字段" + valueTo[1] + " 解析异常，当前编辑表单中未找到此字段！\r\n");
                    continue;
                }

                // A formula entry is handled entirely by fillFormulaData. A returned message is
                // sent with the flag false, but the loop still moves on to the next entry.
                if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {
                    String msg = fillFormulaData(formBean, matchConditionDataBean, nowMasterBean, toFieldBean, objectBean, masterMap, subMap);
                    if(Strings.isNotBlank(msg)){
                        sendErrorMsg(context, msg, false);
                    }
                    continue;
                }

                // Drops the first and last characters of the display reference, so a
                // seven-character value keeps its middle five.
                value = value.substring(1, value.length() - 1);
                FormFieldBean fromFieldBean = formBean.getFieldBeanByDisplay(value);
                if (fromFieldBean == null) {
                    LOGGER.error("拷贝型更新，解析 " + value + " 字段异常，跳过此行！");
                    continue;
                }

                LOGGER.info("自动更新表单：" + formBean.getFormName());
                //主表数据（主表字段->主表字段）
                if (fromFieldBean.isMasterField()) {
                    // Master-to-master copy writes into masterMap from the cloned record, with no
                    // source or target row.
                    FormTriggerUtil.fillMappingValueMap(context,resultVo, masterMap, matchConditionDataBean, fromFieldBean, null, toFieldBean, null);
                    continue;
                }

                //子表数据（子表字段->子表字段）
                List<FormDataSubBean> subDataList = matchConditionDataBean.getSubData(fromFieldBean.getOwnerTableName());
                // A source sub table with no rows contributes nothing for this entry.
                if (Strings.isEmpty(subDataList)) {
                    LOGGER.info("没有符合条件的重复表数据!");
                    continue;
                }

                for (FormDataSubBean fromSubBean : subDataList) {
                    // sub2Sub is keyed by "targetTable,sourceRowId". A hit means this source row already
                    // has a target row, so values are added to that row instead of creating a
                    // second one.
                    FormDataSubBean newSubBean =sub2Sub.get(toTableBean.getTableName()+","+ fromSubBean.getId());

                    //如果自己表关联自己表，不用重新生成一条数据，直接在原来的数据上加即可
                    if(newSubBean == null){
                        // First time this source row maps into this target table: a new target row
                        // is created, and sub2Sub is passed along with it.
                        newSubBean = FormTriggerUtil.addNewSubBean(toTableBean, fromSubBean, toTableBean, sub2Sub);
                    }

                    // The mapped value is written into the row's data map, which is then applied
                    // back to the row with addFieldValue.
                    Map<String, Object> valueMap = newSubBean.getRowData();
                    FormTriggerUtil.fillMappingValueMap(context,resultVo, valueMap, fromSubBean, fromFieldBean, fromSubBean, toFieldBean, newSubBean);
                    newSubBean.addFieldValue(valueMap);
                }

            }
        }

    }


    /**
     * Default values go in first, then putAll(masterMap) overwrites any key the mappings also set.
     * A mapped start_date, for example, replaces the current timestamp.
     */
    private FormDataMasterBean getNewMasterBean(FormTriggerActionContext context, FormTriggerFillBackResultVo resultVo) throws BusinessException {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put(Enums.MasterTableField.start_member_id.getKey(), AppContext.currentUserId());
        valueMap.put(Enums.MasterTableField.modify_member_id.getKey(), AppContext.currentUserId());
        valueMap.put(Enums.MasterTableField.start_date.getKey(), DateUtil.currentTimestamp());
        valueMap.put(Enums.MasterTableField.state.getKey(), Enums.FormDataStateEnum.FLOW_UNOFFICIAL.getKey());

        valueMap.putAll(resultVo.getMasterMap());

        FormBean formBean = context.getFormBean();

        FormDataMasterBean newMasterBean = new FormDataMasterBean(formBean.getMasterTableBean(), new boolean[]{true});
        newMasterBean.addFieldValue(valueMap);

        // When sub2Sub has rows, each one is copied into a fresh row with a new long UUID, linked
        // to the new master. The subMap entry under the same key is layered on top. subMap alone
        // is used only when sub2Sub is empty.
        if(!resultVo.getSub2Sub().isEmpty()){
            Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
            for (Map.Entry<String, FormDataSubBean> entry : resultVo.getSub2Sub().entrySet()) {
                FormDataSubBean subBean = entry.getValue();
                FormTableBean tableBean = subBean.getFormTable();

                Long newId = UUIDLong.longUUID();
                FormDataSubBean tempSubBean = new FormDataSubBean(tableBean, newMasterBean, new boolean[]{true});
                tempSubBean.addFieldValue(subBean.getRowData());
                tempSubBean.setId(newId);
                tempSubBean.setFormmainId(newMasterBean.getId());

                if(subMap.get(entry.getKey()) != null){
                    tempSubBean.addFieldValue(subMap.get(entry.getKey()));
                }

                // Marks every copied row with the NO_NEED_DELETE_SUBLINE key/value pair. Rows from
                // the subMap-only branch and the blank rows below do not get this mark.
                tempSubBean.putExtraAttr("NO_NEED_DELETE_SUBLINE_KEY", "NO_NEED_DELETE_SUBLINE_VALUE");

                newMasterBean.addSubData(tableBean.getTableName(), tempSubBean);
            }
        } else if(! resultVo.getSubMap().isEmpty()){
            for (Map.Entry<String, Map<String, Object>> entity : resultVo.getSubMap().entrySet()) {
                // subMap keys are comma-joined, and only the first part is used as the table name,
                // so "tbl,42" resolves table "tbl".
                String[] key = entity.getKey().split(",");
                FormTableBean tableBean = formBean.getTableByTableName(key[0]);

                FormDataSubBean subBean = new FormDataSubBean(tableBean, newMasterBean, new boolean[]{true});
                subBean.addFieldValue(entity.getValue());
                subBean.setFormmainId(newMasterBean.getId());

                newMasterBean.addSubData(tableBean.getTableName(), subBean);
            }
        }

        List<FormTableBean> tableBeans = formBean.getSubTableBean();
        if(Strings.isNotEmpty(tableBeans)){

            for (FormTableBean subTableBean : tableBeans) {
                // Runs for every sub table of the form, not only those the mappings filled.
                FormTriggerUtil.deleteNullSubData(subTableBean.getTableName(), newMasterBean, false);
                //每个子表至少保留一行空数据
                List<FormDataSubBean> subBeans = newMasterBean.getSubData(subTableBean.getTableName());
                // If removing empty rows left a table with no rows, one blank row linked to the
                // new master id is added.
                if(Strings.isEmpty(subBeans)) {
                    FormDataSubBean subBean = new FormDataSubBean(subTableBean, newMasterBean, new boolean[]{true});
                    subBean.setFormmainId(newMasterBean.getId());
                    newMasterBean.addSubData(subTableBean.getTableName(), subBean);
                }
            }
        }


        return newMasterBean;
    }
}
