/*
 * Checks report usage before a form field is changed or a table, whole form or view is deleted,
 * and reports whether the operation may go ahead. Each check asks `ReportApi` and turns its
 * `Result` into a `ResultInfoVO`. For tables and fields, a successful `Result` means no report
 * uses the item, so the operation is allowed. Otherwise the result's data and ext info are used to
 * build the message. Field checks coming from "maintenance" return one tip per usage instead of a
 * single error message. Form deletion finds the main table and reuses the table check.
 */
package com.rentedex.cap4.report.api;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.report.engine.api.ReportConstants.DesignType;
import com.rentedex.ctp.report.engine.api.bo.Result;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.ParamUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 表单字段、表、视图变更或删除时的报表引用检测
 *
 */
public class Cap4FormOperationManager4Report extends CAP4FormOperationBaseManager {

    private ReportApi reportApi;

    public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }

    public Integer getSort() {
        return 1;
    }

    @Override
    public String getId() {
        return "report";
    }


    @Override
    public boolean externalBusiness() {
        // Returns false from the base-class hook `externalBusiness`.
        return false;
    }


    @Override
    public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException {
        String fieldName = ParamUtil.getString(param, "name");
        FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
        String from = ParamUtil.getString(param, "from");
        // The last argument is true only for "maintenance" calls, and the reading of
        // `rs.getData()` below depends on it. In that case the data is read as a list of triples;
        // otherwise it is read as a single design type name.
        Result rs = reportApi.checkFieldUse(formBean.getId(), fieldBean.getOwnerTableName(), fieldName, "maintenance".equals(from));
        if (rs.isSuccess()) {
            return new ResultInfoVO(true);
        }

        if ("maintenance".equals(from)) {
            ResultInfoVO vo = new ResultInfoVO(false);
            // The cast is unchecked. The left of each triple must be the exact name of a
            // `DesignType` constant, or `valueOf` throws `IllegalArgumentException`.
            List<Triple<String, String, String>> tips = (List<Triple<String, String, String>>) rs.getData();
            for (Triple<String, String, String> triple : tips) {
                DesignType dtype = DesignType.valueOf(triple.getLeft());
                // Both branches currently build identical tips; the split only marks multi-file
                // and scheduled stats.
                if (dtype.equals(DesignType.MULTSTATS) || dtype.equals(DesignType.SCHEDULEDSTATS)) {
                    //多文件统计，定时导出需要检测多文件统计字段
                    vo.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), ResourceUtil.getString(dtype.getI18n()), triple.getRight(), "使用了字段", triple.getMiddle(), Enums.CheckCategory.REPORT.getKey()));
                } else {
                    vo.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), ResourceUtil.getString(dtype.getI18n()), triple.getRight(), "使用了字段", triple.getMiddle(), Enums.CheckCategory.REPORT.getKey()));
                }
            }
            return vo;
        }

        // Outside maintenance, the data is one `DesignType` name. `statsName`, plus
        // `multiStatsName` for multi-file and scheduled stats, comes from the ext info.
        DesignType dtype = DesignType.valueOf(rs.getData().toString());
        if (dtype.equals(DesignType.MULTSTATS) || dtype.equals(DesignType.SCHEDULEDSTATS)) {
            // For multi-file stats M containing stats S, this gives "<type
            // name>《M》中的统计《S》使用了字段《<field display>》".
            String errorMsg = String.format("%s《%s》中的统计《%s》使用了字段《%s》", ResourceUtil.getString(dtype.getI18n()), rs.getExtInfo("multiStatsName"), rs.getExtInfo("statsName"), fieldBean.getDisplay());
            return new ResultInfoVO(false, errorMsg);
        } else {
            String errorMsg = String.format("%s《%s》使用了字段《%s》", ResourceUtil.getString(dtype.getI18n()), rs.getExtInfo("statsName"), fieldBean.getDisplay());
            return new ResultInfoVO(false, errorMsg);
        }
    }

    @Override
    public ResultInfoVO checkTable4Delete(FormBean formBean, String tableName) throws BusinessException {
        Result rs = reportApi.checkTableUse(formBean.getId(), tableName);
        if (rs.isSuccess()) {
            return new ResultInfoVO(true);
        }

        DesignType dtype = DesignType.valueOf(rs.getData().toString());
        // The table name in the message comes from the result's ext info, not from the `tableName`
        // argument.
        String errorMsg = String.format("%s《%s》使用了表单《%s》", ResourceUtil.getString(dtype.getI18n()), rs.getExtInfo("statsName"), rs.getExtInfo("tableName"));
        return new ResultInfoVO(false, errorMsg);
    }

    @Override
    public ResultInfoVO checkFormBean4Delete(FormBean formBean) throws BusinessException {
        // If no table is marked as main, the empty string is passed to the table check.
        String formMainTableName = "";
        for (FormTableBean table : formBean.getTableList()) {
            if (table.isMainTable()) {
                formMainTableName = table.getTableName();
                break;
            }
        }
        return checkTable4Delete(formBean, formMainTableName);
    }

    @Override
    public ResultInfoVO checkView4Delete(FormBean formBean, Long viewId) throws BusinessException {
        Long formId = formBean.getId();
        Result result = reportApi.checkViewUse(formId, viewId);
        ResultInfoVO vo = new ResultInfoVO();
        vo.setMsg(result.getMsg());
        // The flags are inverted compared with the other checks. A successful view result sets
        // `needConfirm` true and success false, while an unsuccessful one sets success true
        // without confirmation.
        vo.setNeedConfirm(result.isSuccess());
        vo.setSuccess(!result.isSuccess());
        return vo;
    }
}
