/*
 * Declares the save operation that stores a CAP4-to-CAP3 trigger's base template or form
 * information together with its list of action maps.
 */
package com.rentedex.cap4.interflow;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

public interface CapInterFlowManager {
    /**
     * CAP4表单触发CAP3表单保存动作与模板/表单关联信息
     *
     * @param baseInfo   模板/表单信息
     */
    String saveTrigger2DBCap4To3(Map<String, String> baseInfo, List<Map<String, String>> actionList) throws BusinessException;

}
