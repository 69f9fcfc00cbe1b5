package com.rentedex.cap4.form.button;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * Custom buttons of binds: packages installed from the mall or from a file.
 */
public interface ButtonManager {

    /**
     * Installs a button package: "buttonPackage" (File), optionally "goodsId", "goodsName",
     * "goodsIsFree" ("1"/"0"). The package must pass the package check first.
     */
    void setupButton(Map<String, Object> params) throws BusinessException;
}
