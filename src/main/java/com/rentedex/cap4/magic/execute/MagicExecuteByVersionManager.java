/*
 * Contract that each version-specific magic executor implements, covering trigger execution,
 * pre-trigger checks, relation queries and relation data retrieval.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;
import java.util.Set;

public interface MagicExecuteByVersionManager {

    /**
     * Identifies which execution version this implementation handles, e.g. "1".
     */
    String getExecuteVersion();

    /**
     * The trigger type is an int supplied by the caller; the pre-write path passes 1.
     */
    public boolean trigger(FormTriggerActionContext context, MagicReflectionRelationPO magicReflectionRelation, int triggerType)
            throws BusinessException;

    public boolean preTrigger(FormTriggerActionContext context, MagicReflectionRelationPO magicReflectionRelation) throws BusinessException;

    /**
     * fillbackList may be null, as the selected-field and auto-increase-row paths pass null.
     */
    Map<String, Object> relation(Map<String, Object> params, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean, Set<String> fillbackList, MagicReflectionRelationPO relation)
            throws BusinessException;

    Map<String, Object> getRelationData(Map<String, Object> params, FormRelationshipBean formRelationshipBean,
            FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation) throws BusinessException;

}
