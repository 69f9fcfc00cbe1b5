/*
 * Turns stored form column values into report display values and lists the values a report can
 * offer for those columns. `format` checks map fields first, turning a numeric LBS id into a map
 * of location details and, for one format type, its first attachment. It next turns flow opinion
 * fields into text through `FormUtil`, and finally turns the `state`, `ratifyflag` and
 * `finishedflag` columns of `formmain_N` and `formson_N` tables into enum text. `values` builds
 * the option list for the same three columns. Both methods read the `formType` property to choose
 * between flow-form and free-form states. `lbsManager` and `attachmentManager` must be injected
 * through their setters before map fields are formatted.
 */
package com.rentedex.cap4.report.api;

import com.google.common.collect.Maps;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.lbs.vo.AttendanceListItem;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

/**
 * 自定义枚举值翻译，流程表单与非流程表单下，数据有不同的状态
 *
 */
public class Cap4FormCustomEnumHandler implements CustomEnumHandler {

    private final Log logger = CtpLogFactory.getLog(this.getClass());

    /**
     * 声明LBS接口 可以查询到签到地址、经纬度等信息
     */
    private LbsManager lbsManager;

    /**
     * 注入LBS接口
     *
     * @param lbsManager
     */
    public void setLbsManager(LbsManager lbsManager) {
        this.lbsManager = lbsManager;
    }

    /**
     * 声明附件接口
     */
    private AttachmentManager attachmentManager;

    /**
     * 注入附件接口
     *
     * @param attachmentManager
     */
    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    /**
     * Returns the name of the `cap4Form` application category, the category string this handler
     * reports.
     */
    public String getCategory() {
        return ApplicationCategoryEnum.cap4Form.name();
    }

    public Object format(String tableName, FieldBean field, Object value) {
        String fieldName = field.getName();
        Map<String, Object> properties = field.getProperties();

        //适用于地图组件值格式化
        if (ReportConstants.FieldComType.MAP.getComName().equals(field.getFieldComType())) {
            try {
                Long lbsId = Long.parseLong(value.toString());
                AttendanceListItem item = lbsManager.getAttendanceInfoById(lbsId);
                Map<String, Object> map = Maps.newHashMap();
                map.put("longitude", String.valueOf(item.getLbsLongitude()));
                map.put("latitude", String.valueOf(item.getLbsLatitude()));
                map.put("continent", item.getLbsContinent());
                map.put("province", item.getLbsProvince());
                map.put("country", item.getLbsCountry());
                map.put("city", item.getLbsCity());
                map.put("town", item.getLbsTown());
                map.put("street", item.getLbsStreet());
                map.put("nearAddress", item.getLbsNearAddress());
                map.put("address", item.getLbsAddr());

                //地图附带图片界面格式化才加上
                if ("showMapAndImage".equals(field.getFormatType())) {
                    List<Attachment> atts = attachmentManager.getBySubReference(Arrays.asList(lbsId));
                    if (CollectionUtils.isNotEmpty(atts)) {
                        map.put("attachments", atts.subList(0, 1));
                    } else {
                        map.put("attachments", Collections.emptyList());
                    }
                }
                return map;
            } catch (Exception e) {
                logger.error("转换异常：", e);
                return null;
            }
        }

        //针对处理意见处理
        if (FormFieldComEnum.FLOWDEALOPITION.name().equals(properties.get("specialFormatType"))) {
            if (value != null) {
                return FormUtil.dealFlowDealSignet(value.toString());
            }
        } else {//表单数据状态处理
            //判断是主表还是从表
            if (tableName.matches("formmain_\\d+") || tableName.matches("formson_\\d+")) {
                if (value == null) {
                    return null;
                }
                if ("state".equals(fieldName)) {
                    // `Integer.valueOf` throws `NumberFormatException` on non-numeric text, and
                    // unlike the map branch nothing here catches it.
                    int state = Integer.valueOf(value.toString());
                    Enums.FormDataStateEnum e = null;
                    // The `formType` property must be present, because `toString()` on a missing
                    // entry throws. Only the processes-form key selects the flow lookup; every
                    // other type uses the free-form lookup.
                    Integer type = Integer.valueOf(properties.get("formType").toString());
                    if (type.intValue() == Enums.FormType.processesForm.getKey()) {//流程表单
                        e = Enums.FormDataStateEnum.getFlowFormDataStateEnumByKey(state);
                    } else {
                        e = Enums.FormDataStateEnum.getUnFlowFormDataStateEnumByKey(state);
                    }
                    return e.getText();
                } else if ("ratifyflag".equals(fieldName)) {
                    int state = Integer.valueOf(value.toString());
                    Enums.FormDataRatifyFlagEnum e = Enums.FormDataRatifyFlagEnum.getFromLogOperateTypeByKey(state);
                    return e.getText();
                } else if ("finishedflag".equals(fieldName)) {
                    int state = Integer.valueOf(value.toString());
                    Enums.FromDataFinishedFlagEnum e = Enums.FromDataFinishedFlagEnum.getFlowStateByKey(state);
                    return e.getText();
                }

            }
        }

        // Reached for unmatched columns, for tables outside the form pattern, and for null opinion
        // values.
        return null;
    }

    @Override
    public List<ReportEnum> values(String tableName, String fieldName, Map<String, Object> properties) {
        // Unmatched tables or fields get this shared empty list from `Collections.emptyList()`,
        // which cannot be modified.
        List<ReportEnum> enums = Collections.emptyList();
        if (tableName.matches("formmain_\\d+") || tableName.matches("formson_\\d+")) {
            if ("state".equals(fieldName)) {
                Integer type = Integer.valueOf(properties.get("formType").toString());
                Enums.FormDataStateEnum[] vs = null;
                if (type.intValue() == Enums.FormType.processesForm.getKey()) {//流程表单
                    // Flow forms offer four states: draft, unaudited, passed and not passed. Free
                    // forms offer only the unlocked and locked states, so the choice must match
                    // the `formType` test used in `format`.
                    vs = new Enums.FormDataStateEnum[]{Enums.FormDataStateEnum.FLOW_DRAFT, Enums.FormDataStateEnum.FLOW_UNAUDITED, Enums.FormDataStateEnum.FLOW_AUDITEDPASS, Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS};
                } else {//自由表单
                    vs = new Enums.FormDataStateEnum[]{Enums.FormDataStateEnum.UNFLOW_UNLOCK, Enums.FormDataStateEnum.UNFLOW_LOCKED};
                }
                enums = new ArrayList<>(vs.length);
                for (Enums.FormDataStateEnum formDataStateEnum : vs) {
                    // Each option carries the display text, the constant's `ordinal()` as a string
                    // and its key. The ordinal is the constant's declared position in the enum,
                    // which is separate from the key.
                    ReportEnum e = new ReportEnum(formDataStateEnum.getText(), String.valueOf(formDataStateEnum.ordinal()), formDataStateEnum.getKey());
                    enums.add(e);
                }
            } else if ("ratifyflag".equals(fieldName)) {
                // Unlike `state`, the `ratifyflag` and `finishedflag` columns offer every constant
                // of their enums.
                Enums.FormDataRatifyFlagEnum[] vs = Enums.FormDataRatifyFlagEnum.values();
                enums = new ArrayList<>(vs.length);
                for (Enums.FormDataRatifyFlagEnum formDataRatifyFlagEnum : vs) {
                    ReportEnum e = new ReportEnum(formDataRatifyFlagEnum.getText(), String.valueOf(formDataRatifyFlagEnum.ordinal()), formDataRatifyFlagEnum.getKey());
                    enums.add(e);
                }
            } else if ("finishedflag".equals(fieldName)) {
                Enums.FromDataFinishedFlagEnum[] vs = Enums.FromDataFinishedFlagEnum.values();
                enums = new ArrayList<>(vs.length);
                for (Enums.FromDataFinishedFlagEnum fromDataFinishedFlagEnum : vs) {
                    ReportEnum e = new ReportEnum(fromDataFinishedFlagEnum.getText(), String.valueOf(fromDataFinishedFlagEnum.ordinal()), fromDataFinishedFlagEnum.getKey());
                    enums.add(e);
                }
            }
        }
        return enums;
    }
}
