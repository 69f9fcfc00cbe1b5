/*
 * Lets a cache load form master data and convert it to and from a map. getData looks up the
 * FormBean in CAP4FormCacheManager and asks CAP4FormDataDAO for the master record. object2JsonMap
 * and jsonMap2Object switch between the bean and its map form. Failures are logged and come back
 * as null instead of being thrown. Both collaborators are set through setters and must be in place
 * before getData is called.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAP4FormDataCacheLoadManagerImpl implements CAPFormDataCacheLoadManager<FormDataMasterBean>{
    private final static Log LOGGER = CtpLogFactory.getLog(CAP4FormDataCacheLoadManagerImpl.class);

    private final static String CHARSET = "UTF-8";
    private CAP4FormDataDAO cap4FormDataDAO;
    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public FormDataMasterBean getData(Long formDataMasterId, Long formId) {
        // The form definition comes from the cache manager and tells the DAO which tables and
        // fields make up the record.
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        FormDataMasterBean formDataMasterBean = null;
        try{
            // Passing null for fields asks the DAO for all properties, as its selectDataByMasterId
            // contract describes.
            formDataMasterBean = cap4FormDataDAO.selectDataByMasterId(formDataMasterId, formBean, null);
        }catch (SQLException e){
            // A SQL or business failure logs the master id and leaves the result null, so callers
            // cannot tell a failed load from a missing record.
            LOGGER.error("loadObject " + formDataMasterId, e);
        }catch (BusinessException e){
            LOGGER.error("loadObject " + formDataMasterId, e);
        }
        return formDataMasterBean;
    }

    @Override
    public Map<String, Object> object2JsonMap(FormDataMasterBean formDataBean) {

        Map<String, Object> map = null;
        if(formDataBean != null){
            try {
                // If getTableDataMap throws, the error is logged with the bean id and null is
                // returned.
                map = formDataBean.getTableDataMap();
            } catch (BusinessException e) {
                LOGGER.error("object2JsonMap " + formDataBean.getId(), e);
            }
        }else{
            LOGGER.error("object2JsonMap formDataBean is null");
        }
        return map;
    }

    @Override
    public FormDataMasterBean jsonMap2Object(Map<String, Object> dataMap) {
        // A null map short-circuits to null without calling CAPFormUtil.
        if(dataMap == null){
            return null;
        }else{
            return CAPFormUtil.structureFormDataBeanByJSON(dataMap);
        }
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }
}
