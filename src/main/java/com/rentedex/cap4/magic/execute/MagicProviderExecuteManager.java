/*
 * Contract for executors of one service-provider type, covering relationship queries, relationship
 * data, form triggers and cache removal; MagicProviderExecuteBaseManager implements
 * getRelationData and removeCacheExecute for its subclasses.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;
import java.util.Set;

public interface MagicProviderExecuteManager {
    /**
     * Returns a string naming the provider type an implementation is registered for.
     */
    public String getProviderType();
    public Map<String,Object> relation(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean,
                                       MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity, MagicServiceProviderPO provider, Set<String> formulaDisplay)throws BusinessException;

    /**
     * In the base class this returns a fixed paging envelope around rows from
     * getProviderRelationData.
     */
    public Map<String,Object> getRelationData(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean,
                                               MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity, MagicServiceProviderPO provider)throws BusinessException;

    /**
     * Both trigger and preTrigger take a trigger action context plus the relation, interface and
     * provider, and report a boolean outcome.
     */
    public boolean trigger(FormTriggerActionContext context, MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity, MagicServiceProviderPO provider) throws BusinessException;

    public boolean preTrigger(FormTriggerActionContext context, MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity, MagicServiceProviderPO provider) throws BusinessException;

    /**
     * Keyed by business id and version id, the same pair the base class uses to load providers.
     */
    public void removeCacheExecute(String businessId,String verionId) throws BusinessException;
}
