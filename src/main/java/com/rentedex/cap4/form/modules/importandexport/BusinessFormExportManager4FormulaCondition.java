/*
 * Turns a form's formula conditions, the formulas those conditions use and the form's custom
 * functions into map lists under "conditionInfo", "formulaInfo" and "customFunction", and rebuilds
 * them from the same keys on import. On export the conditions are converted first, because that
 * conversion is the only thing that fills the formula list the next loop reads; each source list
 * is also stored on the BusinessDataBean. For FORM exports each formula's display text is scanned
 * for serialNumber calls, and the serial numbers they name are added to the bean's serial number
 * list once each. Import reads formulas, then conditions, then custom functions, and finally hands
 * the bean to the form.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessFormExportManager4FormulaCondition extends AbstractBusinessFormExportManager {

    /**
     * Matches a serialNumber call with one quoted argument and optional spaces, such as
     * serialNumber( "SN01" ). Single and double quotes are accepted on either side, and the
     * argument itself can contain neither kind of quote.
     */
    private static final Pattern serialPattern = Pattern.compile("serialNumber\\s*\\(\\s*('|\")([^'\"]*)('|\")\\s*\\)");

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Integer getSort() {
        return 2;
    }

    @Override
    public void exportData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> formDataMap) throws BusinessException {
        List<CtpFormula> ctpFormulaList = new ArrayList<CtpFormula>();
        List<CtpFormulaCondition> formulaConditionList;
        // Only FORM exports take the list from getFormulaConditionList4Export; every other export
        // type uses the form's plain condition list.
        if (businessDataBean.getExportType() == BusinessEnums.ExportType.FORM) {
            formulaConditionList = formBean.getFormulaConditionList4Export();
        } else {
            formulaConditionList = formBean.getFormulaConditionList();
        }
        List<Map<String, Object>> conditionListMap = new ArrayList<Map<String, Object>>();
        for (CtpFormulaCondition fc : formulaConditionList) {
            // ctpFormulaList starts empty and nothing else in this method adds to it, so the
            // formulas exported below are exactly the ones this call collects while converting
            // each condition.
            conditionListMap.add(FormDesignUtil.getFormulaConditionJsonMap4Export(fc, ctpFormulaList, businessDataBean));
        }
        businessDataBean.setCtpFormulaConditionList(formulaConditionList);
        formDataMap.put("conditionInfo", conditionListMap);

        List<Map<String, Object>> formulaListMap = new ArrayList<Map<String, Object>>();
        for (CtpFormula formula : ctpFormulaList) {
            Map<String, Object> formulaMap = FormDesignUtil.getFormulaJsonMap4Export(formBean, formula, null, businessDataBean);
            // Serial numbers are gathered only for FORM exports, and only from the formula's
            // "expression4Display" entry.
            if(businessDataBean.getExportType() == BusinessEnums.ExportType.FORM){
            	getSerialNumberInFormula(businessDataBean,formulaMap.get("expression4Display").toString());
            }
            formulaListMap.add(formulaMap);
        }
        businessDataBean.setCtpFormulaList(ctpFormulaList);
        formDataMap.put("formulaInfo", formulaListMap);

        List<FormCustomFunction> customFunctionList = formBean.getCustomFunctionList();
        List<Map<String, Object>> customFuncListMap = new ArrayList<Map<String, Object>>();
        // The keys written here must match the ones importData reads back for each custom
        // function.
        for (FormCustomFunction customFunc : customFunctionList) {
            Map<String, Object> customFuncMap = new HashMap<String, Object>();
            customFuncMap.put("id", customFunc.getId());
            customFuncMap.put("functionName", customFunc.getFunctionName());
            customFuncMap.put("functionParam", customFunc.getFunctionParam());
            customFuncMap.put("codeText", customFunc.getCodeText());
            customFuncMap.put("returnType", customFunc.getReturnType());
            customFuncMap.put("formId", customFunc.getFormId());
            customFuncMap.put("version", customFunc.getVersion());
            customFuncMap.put("auditState", customFunc.getAuditState());
            customFuncListMap.add(customFuncMap);
        }
        businessDataBean.setFormCustomFunctionList(customFunctionList);
        formDataMap.put("customFunction", customFuncListMap);
    }


    /**
     * 加入公式中引用的流水号
     *
     * @param businessDataBean
     * @param formulaDisplay   公式文本（显示值）
     */
    private void getSerialNumberInFormula(BusinessDataBean businessDataBean, String formulaDisplay) {
        Matcher matcher = serialPattern.matcher(formulaDisplay);
        String serialName;
        SerialNumberManager serialNumberManager = (SerialNumberManager) AppContext.getBean("serialNumberManager");
        while (matcher.find()) {
            String group = matcher.group();
            // Double quotes become single quotes so that one split handles both forms. For
            // example, serialNumber("SN01") becomes serialNumber('SN01'), which splits on the
            // quote into "serialNumber(", "SN01" and ")", so the name is the second part.
            group = group.replace("\"", "'");
            String[] serialNumberParts;
            serialName = "";
            serialNumberParts = group.split("'");
            // An empty argument such as serialNumber('') splits into "serialNumber(", "" and ")",
            // which leaves a blank name that the next check skips.
            if (serialNumberParts.length > 2) {
                serialName = serialNumberParts[1];
            }
            if (Strings.isNotBlank(serialName)) {
                // Any exception from the lookup or from the list update is swallowed, so a serial
                // number that can't be loaded is simply left out of the export.
                try {
                    FormSerialNumberBean serialBean = serialNumberManager.querySerialNumberByName(serialName);
                    if (serialBean != null) {
                        //防止重复添加
                        boolean containTag = false;
                        // Duplicates are found by id with a linear scan of the entries already
                        // gathered, because several formulas can name the same serial number.
                        for (FormSerialNumber formSerialNumber : businessDataBean.getFormSerialNumberList()) {
                            if (formSerialNumber.getId().equals(serialBean.getId())) {
                                containTag = true;
                                break;
                            }
                        }
                        if (!containTag) {
                            businessDataBean.getFormSerialNumberList().add(serialBean.toFormSerialNumber());
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void importData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        // Formulas are read back before conditions, the reverse of the order in which exportData
        // wrote them.
        List<Map<String, Object>> formulaListMap = (List<Map<String, Object>>) dataMap.get("formulaInfo");
        if (Strings.isNotEmpty(formulaListMap)) {
            for (Map<String, Object> formulaMap : formulaListMap) {
                FormDesignUtil.getFormulaFromMap4Import(businessDataBean, formulaMap, formBean, 1, true);
            }
        }
        List<Map<String, Object>> conditionListMap = (List<Map<String, Object>>) dataMap.get("conditionInfo");
        if (Strings.isNotEmpty(conditionListMap)) {
            for (Map<String, Object> conditionMap : conditionListMap) {
                FormDesignUtil.getFormulaConditionFromMap4Import(businessDataBean, conditionMap);
            }
        }
        List<Map<String, Object>> customFunctionListMap = (List<Map<String, Object>>) dataMap.get("customFunction");
        if (Strings.isNotEmpty(customFunctionListMap)) {
            List<FormCustomFunction> customFuncList = businessDataBean.getFormCustomFunctionList();
            for (Map<String, Object> customFuncMap : customFunctionListMap) {
                FormCustomFunction customFunc = new FormCustomFunction();
                // The function's own id goes through genNewIdByOldId, while its formId below goes
                // through getNewIdByOldId.
                Long oldId = Long.valueOf(customFuncMap.get("id").toString());
                Long newId = businessDataBean.genNewIdByOldId(oldId);
                customFunc.setId(newId);
                // Every key except auditState is read with toString, so each one must be present
                // in the map; returnType is parsed from its string form, so "2" becomes 2.
                customFunc.setFunctionName(customFuncMap.get("functionName").toString());
                customFunc.setFunctionParam(customFuncMap.get("functionParam").toString());
                customFunc.setCodeText(customFuncMap.get("codeText").toString());
                customFunc.setReturnType(Integer.valueOf(customFuncMap.get("returnType").toString()));
                customFunc.setFormId(businessDataBean.getNewIdByOldId(Long.valueOf(customFuncMap.get("formId").toString())));
                customFunc.setVersion(customFuncMap.get("version").toString());
                // A missing auditState defaults to 1.
                customFunc.setAuditState(customFuncMap.get("auditState") == null ? 1 : Integer.valueOf(customFuncMap.get("auditState").toString()));
                customFuncList.add(customFunc);
            }
        }
        // Runs last, after the formula, condition and custom function data have been placed on
        // businessDataBean.
        formBean.setFormulaConditionList4Import(businessDataBean);
    }
}
