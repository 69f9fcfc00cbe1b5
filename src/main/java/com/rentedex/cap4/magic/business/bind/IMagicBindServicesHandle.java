package com.rentedex.cap4.magic.business.bind;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * <p>
 * 描述：用于处理绑定过来的数据同时返回保存后的查询实体
 * </p>
 */
public interface IMagicBindServicesHandle {
    /**
     * 处理关联关系绑定
     * 
     * @param relationshipBean
     * @param isPageSave
     * @throws BusinessException
     */
    public List<MagicReflectionRelationPO> handleRealtionShip(FormRelationshipBean relationshipBean, boolean isPageSave)
            throws BusinessException;
           

    /**
     * 处理规则按钮绑定
     * 
     * @param formTriggerBean
     * @param formTriggerActionBean
     * @param isDb
     * @throws BusinessException
     */
    MagicReflectionRelationPO handelTriggerBean(FormTriggerBean formTriggerBean,FormTriggerActionBean formTriggerActionBean, boolean isDb)
            throws BusinessException;
           
	
}
