/*
 * Table data source for the cap4biz category that chooses which forms a report can read, based on
 * table type. The global type loads forms by owner and the cap4biz type loads them by business
 * package, both keyed by typeId through base-class lookups.
 */
package com.rentedex.cap4.report.api;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

public class Cap4BizTableDataSource extends BaseCap4TableDataSource {

    @Override
    public String getCategory() {
        return ApplicationCategoryEnum.cap4biz.name();
    }

    @Override
    public List<FormBean> findFormBeans(String tableType, String typeId)
            throws BusinessException {
        // Any other table type returns this empty list.
        List<FormBean> formBeans=new ArrayList<FormBean>();
        if (ApplicationCategoryEnum.global.name().equals(tableType)) {
            formBeans = findBeansByOwner(typeId);
        }else if (ApplicationCategoryEnum.cap4biz.name().equals(tableType)) {
            formBeans=findBeansByBiz(typeId);
        }
        return formBeans;
    }

}
