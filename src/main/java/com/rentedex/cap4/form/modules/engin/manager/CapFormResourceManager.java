package com.rentedex.cap4.form.modules.engin.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * Removes all resources that belong to one form.
 */
public interface CapFormResourceManager {

    /**
     * 根据 formId 删除表单资源
     * @param formId
     * @return
     * @throws BusinessException
     */
    int deleteByFormId(long formId) throws BusinessException;

}
