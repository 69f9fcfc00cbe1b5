/*
 * Applies one field edit from the client to a master data bean held in session, and optionally to
 * one sub-table row of it, then reports the outcome as a code/message map. The bean is found by
 * formMasterDataId and changed while its monitor is held, so updates to the same cached bean run
 * one at a time. The code 2000 means success, 2004 a missing parameter, 2010 a bean no longer in
 * session and 2001 an exception during the update.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPFormDataApiService {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPFormDataApiService.class);
    private static final String CODE = "2000";
    private static final String MESSAGE = "this option is success!";
    private static final String CODE1 = "2001";
    private static final String MESSAGE1 = "this option exception!";
    private static final String CODE4 = "2004";
    private static final String MESSAGE4 = "this param %s is null!";
    private static final String CODE10 = "2010";  // session失效
    private static final String MESSAGE10 = "缓存已经失效,请重新打开!";


    /**
     * Supplies the session lookup of cached master beans; it is injected through the setter.
     */
    private CAP4FormManager cap4FormManager;

    public Map<String, Object> updateCacheFormData(Map<String,Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String formMasterDataId = (String) params.get("formMasterDataId");
        String formId = (String) params.get("formId");
        String fieldName = (String) params.get("fieldName");
        String fromRecordId = (String) params.get("fromRecordId"); // 子表记录Id
        String formSonTableName = (String) params.get("formSonTableName"); // 子表标识
        // mergeData is keyed by table name: the master table name maps to a map of field values,
        // and a sub table name maps to a list of row maps.
        Map<String, Object> mergeData = params.get("mergeData") != null ? (Map<String, Object>) params.get("mergeData") : null;

        if (Strings.isBlank(formMasterDataId)||Strings.isBlank(formId)||Strings.isBlank(fieldName)||mergeData==null) {
            result.put("code", CODE4);
            result.put("message", String.format(MESSAGE4, "formMasterDataId or formId or rightId "));
            return result;
        }

        // A non-numeric formMasterDataId throws NumberFormatException here, outside the try block,
        // so it reaches the caller instead of producing code 2001.
        FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterDataId));

        if (cacheFormDataMasterBean == null) {
            result.put("code", CODE10);
            result.put("message", MESSAGE10);
            return result;
        }
		/* 同一个表单的多个请求串行处理，避免计算相互干扰 */
        synchronized (cacheFormDataMasterBean){
            try {
                Map<String, Object> masterData = (Map<String, Object>) mergeData.get(cacheFormDataMasterBean.getFormTable().getTableName());

                // The master value is written only when fieldName belongs to the master table. If
                // mergeData has no entry for the master table, the lookup fails and the request
                // ends with code 2001.
                if (cacheFormDataMasterBean.getFormTable().getFieldBeanByName(fieldName)!=null){
                    cacheFormDataMasterBean.addFieldValue(fieldName, masterData.get(fieldName));
                }

                FormDataSubBean formDataSubBean = null;
                // The sub row is found by comparing the string form of each row id with
                // fromRecordId.
                if (Strings.isNotBlank(fromRecordId)&&Strings.isNotBlank(formSonTableName)) {
                    List<FormDataSubBean> formDataSubBeans = cacheFormDataMasterBean.getSubData(formSonTableName);
                    for ( FormDataSubBean formDataSubBean1:formDataSubBeans){
                        if (fromRecordId.equals(String.valueOf(formDataSubBean1.getId()))){
                            formDataSubBean = formDataSubBean1;
                            break;
                        }
                    }
                }
                if (formDataSubBean!=null) { // 子表计算
                    List<Map<String,Object>> subDatas = CAPParamUtil.getParamsListByKey(mergeData, formDataSubBean.getFormTable().getTableName());
                    // 只比对第一条子表数据
                    Iterator<Map<String, Object>> subDataIt = subDatas.iterator();
                    if (subDataIt.hasNext()) {
                        Map<String, Object> subData = subDataIt.next();
                        // The row's "id" entry must be a String equal to fromRecordId. A numeric
                        // id object never equals the string, so the row stays unchanged.
                        if (subData.get("id").equals(fromRecordId)) {
                            formDataSubBean.addFieldValue(fieldName, subData.get(fieldName));
                        }
                    }

                }
                result.put("code", CODE);
                result.put("message", MESSAGE);
            } catch (Exception e) {
                LOGGER.error("updateCacheFormData.error ", e);
                result.put("code", CODE1);
                result.put("message", MESSAGE1);
            }
        }

        return result;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }
}
