/*
 * Keeps the form enum handler's behaviour but reports itself under the cap4biz application
 * category.
 */
package com.rentedex.cap4.report.api;

import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;

public class Cap4BizCustomEnumHandler extends Cap4FormCustomEnumHandler {

    @Override
    public String getCategory() {
        return ApplicationCategoryEnum.cap4biz.name();
    }
}
