/*
 * Implements CapInterFlowManager. Its one method is marked with AjaxAccess and returns an empty
 * string without reading either argument.
 */
package com.rentedex.cap4.interflow;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CapInterFlowManagerImpl implements CapInterFlowManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CapInterFlowManagerImpl.class);


    /**
     * CAP4表单触发CAP3表单保存动作与模板/表单关联信息
     *
     * @param baseInfo 模板/表单信息
     * @param actionList 扩展动作集合
     */
    @AjaxAccess
    @Override
    public String saveTrigger2DBCap4To3(Map<String, String> baseInfo, List<Map<String, String>> actionList) throws BusinessException {
        // Callers get an empty string for every input, including null maps or lists.
        return "";
    }
}
