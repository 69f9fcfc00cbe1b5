/*
 * Binds form relationships and trigger actions to the service method named in their params and
 * builds the reflection records that link them. For each entry, the method definition is loaded by
 * businessId, versionId and methodName, and its service summary decides the business type.
 * CAP4MagicCacheInitializer then supplies the bind service registered for that type, and that
 * service builds the MagicReflectionRelationPO. Relationship handling replaces every stored record
 * for the relationship id with the new set. Trigger handling does no deleting or saving here and
 * simply returns the bound record. Both hand their records to the compiler manager when generate
 * is true.
 */
package com.rentedex.cap4.magic.business.bind;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.ParamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 将关系 触发器绑定到对应的服务 并生成相关的类
 */
public class MagicBindServicesHandleImpl implements IMagicBindServicesHandle {

    /**
     * Collaborators are supplied through the setters at the end of the class. Neither handler
     * checks them for null, so the ones a handler uses must be set before it is called.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private IMagicCompilerManager magicCompilerManager;
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private IMagicServiceSummaryDao magicServiceSummaryDao;

    @Override
    public List<MagicReflectionRelationPO> handleRealtionShip(FormRelationshipBean ships, boolean generate) throws BusinessException {// 处理关联关系
        // Each map bean yields at most one record. An entry whose type has no registered bind
        // service is skipped silently, and the loop moves on.
        List<FormRelationshipMapBean> relationShipMapBeans = ships.getRelationMapList();
        List<MagicReflectionRelationPO> allRelations = new ArrayList<>();

        for (FormRelationshipMapBean relationShipMapBean : relationShipMapBeans) {
            // 参数
            Map<String, Object> params = relationShipMapBean.getParams();
            //businessId versionId methodName
            String businessId = ParamUtil.getString(params, "businessId", "");
            // All three keys default to an empty string when absent, and the lookup still runs
            // with those values.
            String version = ParamUtil.getString(params, "versionId", "");
            String methodName = ParamUtil.getString(params, "methodName", "");

            // 获取值
            MagicInterfaceDefineEntity entry = magicInterfaceDefineDao.loadDefineById(businessId, version, methodName);
            //获取所属的模式
            MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(entry.getBusinessId(), entry.getVersionId());

            // When there is no summary, the type is INTERNAL_BUSINESS. When a summary's
            // businessType cannot be mapped, valueOfType gives null, and the lookup below turns
            // that into the INTERNAL_BUSINESS key as well.
            MagicEnums.BusinessType type = MagicEnums.BusinessType.INTERNAL_BUSINESS;
            if (serviceSummary != null) {
                type = MagicEnums.BusinessType.valueOfType(serviceSummary.getBusinessType());
            }
            //获取绑定service
            IMagicBusinessBindService bindServices = CAP4MagicCacheInitializer.getBindService(type == null ? MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey() : type.getKey());
            //查找后填充并保存
            if (bindServices != null) {
                // The same ships bean is passed for every entry. Binding therefore sees any target
                // form version set by an earlier entry in this loop, but not the one set just
                // below for this same entry.
                MagicReflectionRelationPO mmc = bindServices.bindRelation(serviceSummary, ships, relationShipMapBean, entry, false);
                allRelations.add(mmc);
            }
            //系统关联时，按服务所属类型设置目标表单版本
            if(serviceSummary!=null && ships.getRelationType()== FormRelationEnums.ViewSelectType.system.getKey()){
                // Only the two default form owner types change the target version, and only for
                // system relations. Other owners leave it as it was, and if several entries match,
                // the last one processed decides the value.
                if(MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(serviceSummary.getOwnerType())){
                    ships.setTargetFormVersion(MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType());
                }else if(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(serviceSummary.getOwnerType())){
                    ships.setTargetFormVersion(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType());
                }
            }
        }
        //删除旧的保留新的
        magicReflectionRelationDao.deleteByActionOrShipId(String.valueOf(ships.getId()));
        // Old records for this relationship id are deleted before the new list is saved. If the
        // relation map list is empty, this clears the relationship's records and saves nothing.
        magicReflectionRelationDao.saveAll(allRelations);//批量保存

        // 触发编译
        if (generate) {
            // Compilation runs after saving, on the same list that is returned to the caller.
            magicCompilerManager.generateByRelations(allRelations);
        }
        return allRelations;
    }

    @Override
    public MagicReflectionRelationPO handelTriggerBean(FormTriggerBean triggers, FormTriggerActionBean action, boolean generate) throws BusinessException { // 处理触发器
        // This stays null when no bind service is registered for the resolved type.
        MagicReflectionRelationPO mmc = null;
        Map<String, Object> params = action.getParam();//获取action的param参数存入map
        //businessId versionId methodName
        String businessId = ParamUtil.getString(params, "businessId", "");
        String version = ParamUtil.getString(params, "versionId", "");
        String methodName = ParamUtil.getString(params, "methodName", "");
        // 获取值
        MagicInterfaceDefineEntity entry = magicInterfaceDefineDao.loadDefineById(businessId, version, methodName);

        //获取该方法所属的模式
        MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(entry.getBusinessId(), entry.getVersionId());

        // Same type resolution as the relationship path: a missing summary or an unmapped
        // businessType falls back to INTERNAL_BUSINESS.
        MagicEnums.BusinessType type = MagicEnums.BusinessType.INTERNAL_BUSINESS;
        if (serviceSummary != null) {
            type = MagicEnums.BusinessType.valueOfType(serviceSummary.getBusinessType());
        }
        // 获取相对应的服务并绑定
        IMagicBusinessBindService bindServices = CAP4MagicCacheInitializer.getBindService(type == null ? MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey() : type.getKey());
        if (bindServices != null) {
            mmc = bindServices.bindTrigger(serviceSummary, triggers, action, entry, false);
        }

        if (generate) {
            magicCompilerManager.generateByRelation(mmc);
        }
        return mmc;
    }

    // 获取接口定义
    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    // 获取编译管理器
    public IMagicCompilerManager getMagicCompilerManager() {
        return magicCompilerManager;
    }

    public void setMagicCompilerManager(IMagicCompilerManager magicCompilerManager) {
        this.magicCompilerManager = magicCompilerManager;
    }

    // 获取反射关系
    public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
        return magicReflectionRelationDao;
    }

    public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
        this.magicReflectionRelationDao = magicReflectionRelationDao;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }
}
