/*
 * Report-engine type handler for the cap4biz category that turns a stored value into its display
 * text. It finds the form owning the suggested table in the form cache, takes that form's field
 * with the same name, and asks the field for its display value. The cache manager must be injected
 * through its setter before format is called.
 */
package com.rentedex.cap4.report.api;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.interfaces.CustomTypeHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class Cap4BizCustomTypeHandler implements CustomTypeHandler {

    private final Log logger = CtpLogFactory.getLog(Cap4BizCustomTypeHandler.class);

    private CAP4FormCacheManager cap4FormCacheManager;

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    @Override
    public String getCategory() {
        return ApplicationCategoryEnum.cap4biz.name();
    }

    @Override
    public Object format(String suggestTableName,FieldBean field, Object value) {
        
        // The result stays an empty string unless the display array's second element is non-null
        // and non-empty. A BusinessException during conversion is logged and also leaves it empty.
        // Only that second element is used as the text.
        String display="";
        FormBean form = cap4FormCacheManager.getFormByFormTableName(suggestTableName);
        FormFieldBean fieldBean = form.getFieldBeanByName(field.getName());
        try {
            Object[] objs = fieldBean.getDisplayValue(value, false);
            if(objs!=null && objs[1]!=null && StringUtils.isNotEmpty(objs[1].toString())){
                display=objs[1].toString();
            }
        } catch (BusinessException e) {
            logger.error("转换异常：", e);
        }
        return display;
    }
}
