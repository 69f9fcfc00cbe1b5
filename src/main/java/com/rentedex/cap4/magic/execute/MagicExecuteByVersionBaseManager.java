/*
 * Supplies the shared lookups that version-specific executors use before delegating to a provider
 * executor. getServiceByRelation parses the relation's JSON mapping config and loads an interface
 * definition for the callee business and version. getServiceProvider then finds the active
 * provider for that interface. Both DAOs are injected through setters and must be set before
 * either lookup runs.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class MagicExecuteByVersionBaseManager implements MagicExecuteByVersionManager {

    private IMagicInterfaceDefineDao magicInterfaceDefineDao;

    private IMagicProviderDao        magicProviderDao;

    /**
     * 根据关联关系里面包含的接口信息获取接口实体对象
     * 
     * @param magicReflectionRelation
     * @throws BusinessException
     */
    @SuppressWarnings("unchecked")
    protected MagicInterfaceDefineEntity getServiceByRelation(MagicReflectionRelationPO magicReflectionRelation) throws BusinessException {
        // The callee business id and version id identify which registered interface the relation
        // points to.
        String cbid = magicReflectionRelation.getCalleeBusinessId();
        String cvid = magicReflectionRelation.getCalleeVersionId();
        String mappingConfig = magicReflectionRelation.getMappingConfig();
        List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
        // The JSON mapping config is parsed into the list in place; a config with no entries
        // leaves the list empty.
        JSONUtils.parseJSonListObj_Class(mappingConfig, mmcList, MethodMappingConfig.class);
        // An empty mapping yields null, and callers treat null as "interface does not exist".
        if (mmcList.isEmpty()) {
            return null;
        }
        MagicInterfaceDefineEntity interfaceEntity = null;
        // Each mapped method name is looked up in turn, and the variable is overwritten every
        // pass, so the result is the lookup for the last entry, possibly null even if an earlier
        // one was found.
        for (MethodMappingConfig t : mmcList) {
            interfaceEntity = magicInterfaceDefineDao.loadDefineById(cbid, cvid, t.getMethodName());
            if (interfaceEntity != null && MagicEnums.BusinessMethodType.QUERY.getType() != interfaceEntity.getServiceType()) {
            }
        }
        return interfaceEntity;
    }

    /**
     * 根据提供的实体信息去数据库查询对应的数据提供者
     * 
     * @param interfaceEntity
     * @return
     * @throws BusinessException
     */
    protected MagicServiceProviderPO getServiceProvider(MagicInterfaceDefineEntity interfaceEntity) throws BusinessException {
        // Looks up the provider by the interface's own business and version ids, restricted to
        // status ON; callers check the result for null.
        return magicProviderDao.loadProviders(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId(), MagicEnums.ProviderStatus.ON);
    }

    /**
     * @return the magicInterfaceDefineDao
     */
    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    /**
     * @param magicInterfaceDefineDao
     *            the magicInterfaceDefineDao to set
     */
    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    /**
     * @return the magicProviderDao
     */
    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    /**
     * @param magicProviderDao
     *            the magicProviderDao to set
     */
    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

}
