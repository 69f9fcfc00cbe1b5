package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.magic.vo.IncisionResult;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 表单增补接口
 */
public interface ICAP4MagicIncisionManager {
    /**
     * 获取增补项目类型
     */
    public MagicEnums.ServiceOwnerType getType();


    /**
     *
     * @param trigger 触发器信息
     * @param isOnly 标志位
     * @return 增补结果
     */
    public IncisionResult triggerIncision(FormTriggerActionBean trigger, boolean isOnly) throws BusinessException;


    /**
     *
     * @param relation 关联关系
     * @param relationMap 关联映射关系
     * @param isOnly 标志位
     * @return 增补结果
     */
    public IncisionResult relationIncision(FormRelationshipBean relation, FormRelationshipMapBean relationMap,boolean isOnly) throws BusinessException;

}
