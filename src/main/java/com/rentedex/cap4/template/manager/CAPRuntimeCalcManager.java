/*
 * Declares form calculation steps: execCalcAll returns a set of field names, which matches the
 * fieldNames parameter of the result builders, while needCalc and needCalcSysRelation compare a
 * new and an old data bean.
 */
package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CAPRuntimeCalcManager {

    /**
     * The final modifiers on interface parameters do not bind implementations, which may drop
     * them.
     */
    Set<String> execCalcAll(final FormBean formBean, final FormDataMasterBean masterBean, final FormAuthViewBean authViewBean, final Map<String, List<Long>> idsMap) throws BusinessException;

    /**
     * Returns void, so any output must reach the caller through its arguments, such as resultMap,
     * or through other state.
     */
    void buildCalcAllResult(final FormBean formBean, final FormDataMasterBean masterBean, final FormAuthViewBean authViewBean, Object result, final Set<String> fieldNames, final CAPBusinessEnum.SubBeanNewFrom newFrom, final Map<String, Map<String, Object>> resultMap) throws BusinessException;

    Map<String, Object> buildCalcResult(final FormBean formBean, final FormDataMasterBean masterBean, final FormAuthViewBean authViewBean, final Set<String> fieldNames) throws BusinessException;

    /**
     * Same inputs as needCalc plus a list of ids.
     */
    boolean needCalcSysRelation(final FormDataBean dataBean, final FormDataBean oldDataBean, final FormFieldBean fieldBean, final List<Long> ids, final Set<String> fieldNames);

    boolean needCalc(final FormDataBean dataBean, final FormDataBean oldDataBean, final FormFieldBean fieldBean, final Set<String> fieldNames);

    Map<String, String> getFormSonAuth(final FormAuthorizationTableBean authTableBean, final boolean flag);

    /**
     * Takes the same authorization table bean and flag as getFormSonAuth, plus form, view and
     * table beans, and returns button data as a list of maps.
     */
    List<Map<String, Object>> getFormSonAuthButtons(final FormBean formBean, final FormAuthViewBean authViewBean, final FormTableBean tableBean, final FormAuthorizationTableBean authTableBean, final boolean flag);

    FormDataMasterBean mergeFormData(final FormBean formBean, final FormDataMasterBean masterBean, final FormAuthViewBean authViewBean, final Map<String, Object> data);
}
