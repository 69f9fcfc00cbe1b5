package com.rentedex.cap4.form.control;

import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * Custom controls: packages installed from the mall or from a file into the cluster's shared
 * folder "capCustomCtrls" and deployed into the application folder.
 */
public interface ControlManager {

    /**
     * The installed control packages: name, file size, modification time.
     */
    List<Map<String, Object>> getAllControls() throws BusinessException;

    /**
     * Marks each registered custom control valid or not, by its licence.
     */
    void validateFormFieldCtrl(List<FormFieldCtrl> customCtrls) throws BusinessException;

    /**
     * Deploys again the installed package(s) of a control (cluster reload).
     */
    void reloadControl(String key);

    /**
     * Installs a control package: "contrlPackage" (File), optionally "goodsId", "goodsName",
     * "goodsIsFree" ("1"/"0"). The package must pass the package check first.
     */
    void setupContrl(Map<String, Object> params) throws BusinessException;
}
