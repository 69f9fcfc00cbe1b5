/*
 * Creates or updates an externally accessed service from a nested params map in one transaction
 * that rolls back on BusinessException. The service id decides between edit and create. An edit
 * reuses the stored business id, version, creator and create date, and clears history when saving.
 * A create makes a fresh id and derives the business id from the certificate type. Method entries
 * are turned into ServiceMethodConfig objects that share one metadata map. The owner is set,
 * listed providers are deleted or have their status updated, and everything is passed to
 * saveService together.
 */
package com.rentedex.cap4.magic.business.create.impl;

import com.rentedex.cap4.magic.business.create.IMagicCreateService;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 创建 外部访问创建 服务
 */
public class MagicExternalHandleServiceImpl extends AbstractMagicHandleService implements IMagicCreateService{

    @Override
    public String getBusinessType() {
        // The key under which this implementation is selected for external services.
        return MagicEnums.BusinessType.EXTERNAL_BUSINESS.getKey();
    }

    @Override
    public Map<String, Object> showServiceInfo(MagicServiceSummary serviceSummary) throws BusinessException {
        //把共有的东西都先取出来
        return super.absShowServiceInfo(serviceSummary);
    }

    @Override
    public Map<String, Object> createMethod(Map<String, Object> baseInfo, Map<String, Object> methodInfo) throws BusinessException {
        // Only assigns a fresh id and returns the same map. createService does not call this
        // overload; it uses the four-argument createMethod below.
        methodInfo.put("id",String.valueOf(UUIDLong.absLongUUID()));
        return methodInfo;
    }

    @Override
    public Map<String, Object> createServiceImpl(Map<String, Object> serviceInfo, Map<String, Object> setInfo) throws BusinessException {
        // Returns the empty immutable map, so callers cannot add entries to the result.
        return Collections.emptyMap();
    }

    /**
     * 格式大概为 params {
     * baseInfo{},
     * methodInfo:集合，
     * saveToDB:1,0
     * implList:集合 提供方
     * deleteImplIdList:要删除的提供方id集合
     * }
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED,rollbackFor = BusinessException.class)
    public Map<String, Object> createService(Map<String, Object> params) throws BusinessException {
        // 先获取创建所需的相关信息
        Map<String, Object> baseInfo = (Map<String, Object>) params.get("baseInfo");
        String certificateType =ParamUtil.getString(baseInfo,"certificateType","");
        //创建的时候默认为1
        String version="1";
        // A missing id becomes 0L and still goes to the lookup below. A null summary from that
        // lookup sends the flow to the create branch.
        Long id=ParamUtil.getLong(baseInfo,"id",0L);// 默认值
        String saveToDBStr=ParamUtil.getString(params,"saveToDB","1");
        // The default "1" means a missing flag saves. Example: saveToDB "0" gives false, so
        // history deletion is skipped and saveService receives false.
        boolean saveToDB = "1".equalsIgnoreCase(saveToDBStr);

        //按id查找已有的服务，查不到则为新建
        MagicServiceSummary summary = getMagicServiceSummaryDao().loadServiceInfo(id);
        // The current user is the creator for new services; an edit replaces it with the stored
        // creator.
        Long creater=AppContext.currentUserId();
        String businessId;
        Date createDate;
        if(summary!=null){
            //修改  初始数据为查出来的，除去修改的baseInfo 与method ,service信息
            businessId=summary.getBusinessId();
            version=summary.getBusinessVersion();
            createDate=summary.getCreateDate();
            creater=summary.getCreateId();
            //删除历史数据
            if(saveToDB){
                delete(summary,params);
            }

        }else{
            //赋予数据
            createDate= DateUtil.currentDate();
            id=UUIDLong.absLongUUID();
            // certificateType defaults to an empty string, so this comparison never meets null.
            // Any value other than the public certificate name, including empty, produces a
            // third-party business id.
            if(certificateType.equals(MagicEnums.CertificateType.Public_certificate.getName())){
                 //公共认证
                businessId= MagicCreateServiceUtils.generateBusinessId();
            }else{
                //第三方接口访问认证
                businessId= GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID());
            }
        }
        //处理创建method 集合 method 不需额外传入 serviceInfo
        List<Map<String,Object>> methodList =(List<Map<String, Object>>) params.get("methodInfo");
        List<ServiceMethodConfig> methodConfigs = new ArrayList<>();
        // One map is shared across all methods, so metadata built for one method is visible to the
        // next and is saved once with the service.
        Map<String,MetadataConfig> metadataConfigs = new HashMap<>();  // 共用的原数据
        for (Map<String,Object> method : methodList) {
            methodConfigs.addAll(createMethod(method,metadataConfigs,businessId,version));
        }
        // A new summary is built from baseInfo rather than changing the loaded one. The id is set
        // afterwards so an edit keeps its stored id and a create uses the id generated above.
        summary = super.createServiceSummary(creater, baseInfo, businessId, version,createDate);
        summary.setId(id); // 重新设置id
        String currentBizId= ParamUtil.getString(baseInfo,"currentBizId",""); // 当前bizId
        // A non-blank currentBizId makes the business system the owner. Otherwise, the current
        // user owns the service as an external owner.
        if(Strings.isNotBlank(currentBizId)){
            //如果是多业务系统创建的数据集需要保存在对应的业务系统的默认空间
            summary.setOwner(currentBizId);
            summary.setOwnerType(MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType());
        }else{
            //默认所有者为当前登录人
            summary.setOwner(String.valueOf(AppContext.currentUserId()));
            summary.setOwnerType(MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getType());
        }

        // 删除指定的提供方，并更新提供方状态
        List<Map<String,Object>> implInfo = (List<Map<String,Object>>)params.get("implList");
        List<String> deleteImplList = (List<String>) params.get("deleteImplIdList");
        if(deleteImplList!=null&&!deleteImplList.isEmpty()){
            List<MagicServiceProviderPO> needDelete = new ArrayList<>(deleteImplList.size());
            for(String ids: deleteImplList){
                // A non-numeric id throws NumberFormatException here. Ids with no stored provider
                // are skipped, and the rest are deleted in one batch.
                MagicServiceProviderPO provider = getMagicProviderDao().getById(Long.parseLong(ids));
                if(provider!=null){
                    needDelete.add(provider);
                }
            }
            if(!needDelete.isEmpty()){
                getMagicProviderDao().deleteProvides(needDelete);
            }
        }
        if(implInfo!=null){
            List<MagicServiceProviderPO> providerPOList = new ArrayList<>(implInfo.size());
            for(Map<String,Object> implItem:implInfo){
                Long implId = ParamUtil.getLong(implItem,"id",0L);
                // A provider without a status is set to OFF, and a missing id becomes 0L.
                // Providers that cannot be found are ignored, and the rest are updated in one
                // batch.
                int status = ParamUtil.getInt(implItem,"status", MagicEnums.ProviderStatus.OFF.getType());
                MagicServiceProviderPO po = getMagicProviderDao().getById(implId);
                if(po!=null){
                    po.setStatus(status);
                    providerPOList.add(po);
                }
            }
            if(!providerPOList.isEmpty()){
                getMagicProviderDao().updateProviders(providerPOList);
            }
        }
        // 统一保存
        super.saveService(summary,methodConfigs,metadataConfigs,saveToDB);
        // The id is returned as a string, for the caller to use.
        Map<String,Object> result = new HashMap<>();
        result.put("msg","保存成功");
        result.put("success","1");
        result.put("id",String.valueOf(summary.getId()));
        return result;
    }

    /**
     * 只是创建内容 不做保存
     */
    protected List<ServiceMethodConfig> createMethod(Map<String,Object> params,Map<String,MetadataConfig> metadatas,String businessId,String version) throws BusinessException{
        ServiceMethodConfig serviceMethodConfig = null;

        // Builds configs without saving them. The result is a one-element list, or an empty list
        // when methodType maps to no BusinessMethodType, so that method adds nothing to the
        // service.
        String methodType=ParamUtil.getString(params,"methodType","");
        //类型
        MagicEnums.BusinessMethodType st = MagicEnums.BusinessMethodType.valueOfName(methodType);

        String displayName=ParamUtil.getString(params,"displayName",""); // 展示名称
        String methodName = ParamUtil.getString(params,"methodName","");// 方法名称
        String des = ParamUtil.getString(params,"des","");
        // When argsConfig is absent, the empty list is used and both argument subsets come from
        // it.
        List<Map<String,Object>> args = Collections.emptyList();
        if(params.containsKey("argsConfig")){
            args = (List<Map<String, Object>>) params.get("argsConfig");// 条件参数
        }
        if(st==null){
            return Collections.emptyList();
        }
        // Only the three relation kinds and OUTERTRGGER build a config; any other type leaves
        // serviceMethodConfig null.
        switch (st){
            case RELATION_USER:
            case RELATION_SYS:
            case RELATION:
                // 关联
                //获取传入的条件集合
                List<Map<String,Object>> condition = getArgsSet(args,"condition");
                // A LinkedHashSet keeps first-seen order and drops repeated names. Blank names are
                // left out of this set but still go into limit.
                Set<String> conditionFields = new LinkedHashSet<>();
                // Keyed by field name, with each entry holding that field's item as JSON. Result
                // items are written after condition items, so for a field "a" in both, limit["a"]
                // holds the result item's JSON.
                Map<String,String> limit = new HashMap<>();
                if(condition!=null&&!condition.isEmpty()){
                    for(Map<String,Object> item:condition){
                        String name = ParamUtil.getString(item,"name","");// 字段内部名
                        if(Strings.isNotBlank(name)){
                            conditionFields.add(name);
                        }
                        limit.put(name, JSONUtils.getJSonString(item));
                    }
                }
                //处理返回字段
                Set<String> resultFields =new LinkedHashSet<>();
                List<Map<String,Object>> result =(List<Map<String, Object>>) params.get("resultFields");
                if(result!=null&&!result.isEmpty()){
                        for(Map<String,Object> item:result){
                            String name = ParamUtil.getString(item,"name","");// 字段内部名
                            if(Strings.isNotBlank(name)){
                                resultFields.add(name);
                            }
                            limit.put(name, JSONUtils.getJSonString(item));
                        }
                }
                serviceMethodConfig = MagicCreateServiceUtils.createRelation(displayName,methodName,businessId,version,metadatas,condition,result);
                // resultKey is always attached, even when empty, while condition is attached only
                // when conditions exist.
                serviceMethodConfig.addOtherAttr("resultKey",resultFields);
                if(condition!=null&&!condition.isEmpty()){
                    serviceMethodConfig.addOtherAttr("condition",conditionFields);
                }
                serviceMethodConfig.addOtherAttr("fieldLimit",limit);

                break;
            case OUTERTRGGER:
                // 外部触发
                List<Map<String,Object>> triggerFormDatas = getArgsSet(args,"formData");
                // Form data and conditions come from argsConfig, but the result fields come
                // straight from the method params.
                List<Map<String,Object>> triggerResultFormDatas =(List<Map<String, Object>>) params.get("resultFields");
                List<Map<String,Object>> triggerConditionDatas = getArgsSet(args,"condition");
                serviceMethodConfig = MagicCreateServiceUtils.createOutTrigger(triggerFormDatas, triggerResultFormDatas, triggerConditionDatas, displayName, methodName, businessId,metadatas,version);
                break;
        }
        List<ServiceMethodConfig> resultMethod = new ArrayList<>();

        // 总增加配置
        if(null!=serviceMethodConfig){
            // The description is added to whichever config was built.
            serviceMethodConfig.addDes(new MagicDisplay(des));
        }
        resultMethod.add(serviceMethodConfig);
        return resultMethod;
    }


}
