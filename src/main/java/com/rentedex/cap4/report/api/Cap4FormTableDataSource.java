/*
 * Returns the form definitions a report data source can use, chosen by application category:
 * "global" finds forms by owner id, "cap4biz" by business id, and "cap4Form" loads one form from
 * the cache. Any other category gets an empty list.
 */
package com.rentedex.cap4.report.api;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单模板数据源
 *
 */
public class Cap4FormTableDataSource extends BaseCap4TableDataSource {

    @Override
    public List<FormBean> findFormBeans(String appCategory,String appCategoryId)throws BusinessException{
        List<FormBean> formBeans = new ArrayList<FormBean>();
        if (ApplicationCategoryEnum.global.name().equals(appCategory)) {
            formBeans = findBeansByOwner(appCategoryId);
        } else if (ApplicationCategoryEnum.cap4biz.name().equals(appCategory)) {
            formBeans = findBeansByBiz(appCategoryId);
        } else if (ApplicationCategoryEnum.cap4Form.name().equals(appCategory)) {
            // `appCategoryId` must parse as a long, or `NumberFormatException` is thrown. A form
            // missing from the cache leaves the list empty.
            FormBean bean = cap4FormCacheManager.getForm(Long.parseLong(appCategoryId));
            if(bean != null) {
                formBeans.add(bean) ;
            }
        }
        return formBeans ;
    }
}
