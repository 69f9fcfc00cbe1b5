/*
 * Contract for running form relations and trigger pre-writes through configured magic mappings.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Map;
import java.util.Set;

public interface ICAP4MagicExecuteManager {

    /**
     * Returns paging keys and data for a relation on the map bean's selected field.
     */
    Map<String, Object> getFormRelationDatasByMagic(Map<String, Object> param, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean) throws BusinessException;

    /**
     * Like the relation lookup, but keyed for auto-increase rows and carrying the paging info to
     * the executor.
     */
    Map<String, Object> getRelationAutoIncreaseRow(FlipInfo flipInfo, Map<String, Object> param, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean) throws BusinessException;

    /**
     * Runs a system relation keyed by the condition formula id; results reach the caller only
     * through the objects passed in.
     */
    void dealSysRelationDataByMagic(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, Set<String> fillBackFields)
            throws BusinessException;

    Map<String, Object> getRelationData(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException;

    /**
     * Runs the mapped trigger action before write and returns a result map.
     */
    Map<String, Object> triggerPreWrite(FormTriggerBean triggerBean, FormTriggerActionBean actionBean, Map<String, Object> param)
            throws BusinessException;

}
