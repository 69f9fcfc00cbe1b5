/*
 * Declares one binding strategy. getBindType returns the binding kind that an implementation
 * handles. bindTrigger and bindRelation each take a service summary and return a
 * MagicReflectionRelationPO.
 */
package com.rentedex.cap4.magic.business.bind;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 该接口定义了所有绑定的业务操作
 */
public interface IMagicBusinessBindService {
    /**
     * 获取绑定类型
     */
    public String getBindType();

    /**
     * Takes the trigger, one of its actions and the interface define entity, and passes isPageSave
     * through as given.
     */
    public MagicReflectionRelationPO bindTrigger(MagicServiceSummary summary, FormTriggerBean triggerBean,
    		FormTriggerActionBean triggerActionBean,MagicInterfaceDefineEntity definePO, boolean isPageSave) throws BusinessException;
 
    /**
     * Same shape as bindTrigger, with a relationship and one of its map entries taking the place
     * of the trigger and its action.
     */
    public MagicReflectionRelationPO bindRelation(MagicServiceSummary summary, FormRelationshipBean relationshipBean,
    		FormRelationshipMapBean relationshipMapBean,MagicInterfaceDefineEntity definePO, boolean isPageSave) throws BusinessException;
}
