/*
 * Upgrade step ranked 71000. It upgrades stale interface definitions, creates a missing service
 * summary for each business id and version, and rebuilds the provider rows behind the upgraded
 * definitions. update groups definitions by businessId_versionId and upgrades those whose ext3 is
 * blank or below 71000 through MagicUpdateServiceUtils.updateEntity. For each group it also
 * derives a display name, owner, creator and the metadata configs that call produced. Groups
 * without a summary get one, all saved together, and then updateProviders replaces the old
 * providers of the upgraded definitions with merged rows.
 */
package com.rentedex.cap4.magic.business.update;

import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Description : 涉及服务map的变化 及对应的提供者对应的信息变化，重新构造类
 */
public class MagicUpdateV71Service implements IMagicServiceUpdate {
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private IMagicServiceSummaryDao magicServiceSummaryDao;
    private IMagicProviderDao magicProviderDao;
    /**
     * Used only to log ext2 values that cannot be parsed; such failures are caught and do not stop
     * the upgrade.
     */
    private final static Log LOGGER = CtpLogFactory.getLog(MagicUpdateV71Service.class);
    @Override
    public int updateSort() {
        // This value is also the threshold compared with each definition's ext3, and it is passed
        // to updateEntity.
        return 71000;
    }

    /**
     * REQUIRED joins a caller's transaction if one exists. rollbackFor adds BusinessException to
     * the exceptions that undo the summary saves and the provider changes together.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED,rollbackFor = BusinessException.class)
    public List<MagicInterfaceDefineEntity> update(List<MagicInterfaceDefineEntity> allEntitys, int previousVersion) throws BusinessException {
        List<MagicInterfaceDefineEntity> needUpdate = new LinkedList<MagicInterfaceDefineEntity>();
        //加载所有magic服务的基础信息
        List<MagicServiceSummary> allMagicService = magicServiceSummaryDao.loadAllServices();
        Map<String, MagicServiceSummary> servicSummary = new HashMap<String, MagicServiceSummary>();
        for(MagicServiceSummary mbf:allMagicService){
            // Existing summaries are keyed businessId_businessVersion, which matches the group key
            // built below, so the check before saving finds them.
            servicSummary.put(mbf.getBusinessId()+"_"+mbf.getBusinessVersion(),mbf);
        }
        //生成服务基础信息
        Map<String,MagicServiceSummary> needSaveBaseInfo = new HashMap<String, MagicServiceSummary>();
        //按照业务id 和 版本id 分组
        Map<String, List<MagicInterfaceDefineEntity>> groupByBusinessAndVersion = new HashMap<String, List<MagicInterfaceDefineEntity>>();
        for(MagicInterfaceDefineEntity e : allEntitys){
            // Definitions sharing a business id and version form one group, and each group yields
            // at most one new summary.
            String key = e.getBusinessId() + "_" + e.getVersionId();
            List<MagicInterfaceDefineEntity> group = groupByBusinessAndVersion.get(key);
            if(group == null){
                group = new LinkedList<MagicInterfaceDefineEntity>();
                groupByBusinessAndVersion.put(key,group);
            }
            group.add(e);
        }

        //遍历分组
        for(Map.Entry<String,List<MagicInterfaceDefineEntity>> e:groupByBusinessAndVersion.entrySet()){
            String key = e.getKey();
            String name = null;
            // This relies on neither part containing an underscore: key "B1_V2" gives business B1
            // and version V2, the values written to a new summary.
            String[] keyArray = key.split("_");
            //只使用本次更新时新生成的元数据配置
            Map<String, MetadataConfig> newMetadataConfigs = new HashMap<String, MetadataConfig>();
            String owner = "";
            String ownerType = "";
            String businessType = "";
            // The creator stays 0 until some definition's ext2 yields a non-zero creater value. A
            // failed parse is logged and the next definition is tried.
            Long creater = 0l;
            for(MagicInterfaceDefineEntity entity:e.getValue()){

                //ext3 中记录的版本低于本次升级版本时更新服务定义
                if(Strings.isBlank(entity.getExt3())
                        || updateSort() > Integer.valueOf(entity.getExt3())) {
                    // A blank ext3 always upgrades; otherwise ext3 must parse as an integer. For
                    // example, "70300" upgrades because 71000 > 70300, while "71000" does not. A
                    // non-numeric ext3 throws NumberFormatException out of update.
                    MagicUpdateServiceUtils.updateEntity(entity,updateSort(), newMetadataConfigs);
                    needUpdate.add(entity);
                }

                //生成服务展示名及所属者信息
                if(Strings.isBlank(name)){
                    // Every branch below sets name, so the name, owner, owner type and business
                    // type come from the first definition of the group. The suffix is characters 4
                    // to 8 of the business id, so an id shorter than nine characters throws
                    // StringIndexOutOfBoundsException.
                    String suffix = entity.getBusinessId().substring(4, 9);
                    if(MagicEnums.ProviderType.DEFAULT_DEE.getType().equals(entity.getSubType())){
                        name = "DEE任务接口"+suffix;
                        businessType = MagicEnums.BusinessType.EXTERNAL_BUSINESS.getKey();
                        ownerType = MagicEnums.ProviderType.DEFAULT_DEE.getType();
                    }
                    else if(MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(entity.getSubType()) || MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(entity.getSubType())){
                        // CAP4 and CAP3 default form definitions become internal services whose
                        // owner is their form, when that form resolves.
                        MagicFormBean mfb = null;
                        ownerType = entity.getSubType();
                        businessType = MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey();
                        // Any sub type other than DEFAULT_FORM that reaches here is the CAP3 form
                        // type.
                        if(MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(entity.getSubType())){
                            mfb = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM,entity.getFormId());
                        }
                        else {
                            mfb = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3,entity.getFormId());
                        }
                        // When the form does not resolve, the owner stays empty, which later also
                        // means no default authorization is built.
                        if(mfb != null && !mfb.isNull()){
                            owner = String.valueOf(mfb.getId());
                            name = mfb.getFormName()+suffix;
                        }
                        else {
                            name = "其他"+suffix;
                        }
                    }
                    else {
                        // Other sub types, including null, get the fallback name with empty owner,
                        // owner type and business type.
                        name = "其他"+suffix;
                    }
                }
                if(creater == null || creater.longValue() == 0l){
                    if(Strings.isNotBlank(entity.getExt2())){
                        try {
                            Map<String,Object> ext2 = JSONUtils.parseJSonStr_Class(entity.getExt2(),Map.class);
                            creater = ParamUtil.getLong(ext2,"creater",0l);
                        }
                        catch (Exception ex){
                            LOGGER.warn(ex.getLocalizedMessage());
                        }
                    }
                }
            }
            // Groups with an existing summary are skipped only here, after their definitions were
            // already upgraded above.
            if(servicSummary.get(key) != null || needSaveBaseInfo.get(key) != null) {
                continue;
            }
            MagicServiceSummary newInfo = new MagicServiceSummary();
            newInfo.setIdIfNew();
            newInfo.setBusinessId(keyArray[0]);
            newInfo.setBusinessVersion(keyArray[1]);
            newInfo.setNameDisplay(name);
            newInfo.setOwner(owner);
            newInfo.setCreateDate(DateUtil.currentDate());
            newInfo.setModifyDate(DateUtil.currentDate());
            newInfo.setOwnerType(ownerType);
            newInfo.setBusinessType(businessType);
            //设置默认的授权信息
            newInfo.setAuthorizationType(MagicEnums.ServiceAuthType.USERDEFINED.getKey());
            // Default authorization is built only for a numeric owner, which is a resolved form
            // id. DEE groups and unresolved forms get the USERDEFINED type with no authorization
            // info.
            if(MagicPrivateUtils.isNumeric(owner)){
                newInfo.setAuthorizationInfo(JSONUtils.getJSonString(MagicCreateServiceUtils.getDefaultAuth(Long.parseLong(owner), ownerType)));
            }
            newInfo.setCertificateType(MagicEnums.CertificateType.Private_certificate.getKey());
            // The metadata holds only the configs that updateEntity produced for this group during
            // this run.
            newInfo.setMetadata(JSONUtils.getJSonString(newMetadataConfigs.values()));
            // The creator is zero when no definition in the group supplied one.
            newInfo.setCreateId(creater);
            needSaveBaseInfo.put(key,newInfo);
        }
        // Summaries are saved before providers are rebuilt, and saveAll is called even when
        // nothing is new.
        magicServiceSummaryDao.saveAll(needSaveBaseInfo.values());
        // Only upgraded definitions have their providers rebuilt; an empty list leaves all
        // providers untouched.
        if(!needUpdate.isEmpty()){
            updateProviders(needUpdate);
        }
        return needUpdate;
    }

    /**
     * Replaces the providers of the given definitions. Matching form providers merge into one row
     * per source, source type, business and version, whose ext1 lists method mappings. Other
     * matching providers merge into one DEE row per business and version. Every matched original
     * is deleted. Keys here use a comma, so the later splits assume no part contains one.
     */
    private void updateProviders(List<MagicInterfaceDefineEntity> allEntitys){
        String splitChar = ",";
        Map<String,MagicInterfaceDefineEntity> entityMapper = new HashMap<String, MagicInterfaceDefineEntity>();
        for(MagicInterfaceDefineEntity e:allEntitys){
            entityMapper.put(e.getBusinessId()+splitChar+e.getVersionId()+splitChar+e.getMethodName(),e);
        }

        // All providers are loaded regardless of status, unlike the V70SP3 step, so switched-off
        // ones are merged too.
        List<MagicServiceProviderPO> allProviders = this.magicProviderDao.loadAllProviders();
        Map<String,Map<String,List<MagicServiceProviderPO>>> mapper = new HashMap<String, Map<String, List<MagicServiceProviderPO>>>();
        Map<String,List<MagicServiceProviderPO>> deeProvider = new HashMap<String, List<MagicServiceProviderPO>>();
        for(MagicServiceProviderPO p:allProviders){
            String subKey = p.getBusinessId()+splitChar+p.getVersionId();
            // Providers with no upgraded definition for their business, version and method are
            // left as they are.
            if(entityMapper.get(subKey+splitChar+p.getMethodName()) == null)
                continue;
            // Any source type other than the two form types is treated as DEE and grouped only by
            // business and version.
            if(!MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(p.getSourceType()) && !MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())){
                List<MagicServiceProviderPO> providers = deeProvider.get(subKey);
                if(providers == null){
                    providers = new LinkedList<MagicServiceProviderPO>();
                    deeProvider.put(subKey,providers);
                }
                providers.add(p);
                continue;
            }

            // Form providers are grouped twice: source 123 with type T, business B and version V
            // lands in mapper["123,T"]["B,V"].
            String key = p.getSource()+splitChar+p.getSourceType();
            Map<String,List<MagicServiceProviderPO>> cacheMapper = mapper.get(key);
            if(cacheMapper == null){
                cacheMapper = new HashMap<String, List<MagicServiceProviderPO>>();
                mapper.put(key,cacheMapper);
            }
            List<MagicServiceProviderPO> providers = cacheMapper.get(subKey);
            if(providers == null){
                providers = new LinkedList<MagicServiceProviderPO>();
                cacheMapper.put(subKey,providers);
            }
            providers.add(p);
        }
        List<MagicServiceProviderPO> needSaveList = new LinkedList<MagicServiceProviderPO>();
        List<MagicServiceProviderPO> needDeleteList = new LinkedList<MagicServiceProviderPO>();
        for(Map.Entry<String,Map<String,List<MagicServiceProviderPO>>> e:mapper.entrySet()){
            String key = e.getKey();
            String[] keyArray = key.split(splitChar);
            for(Map.Entry<String,List<MagicServiceProviderPO>> entry:e.getValue().entrySet()){
                String subKey = entry.getKey();
                String[] subKeyArray = subKey.split(splitChar);
                MagicServiceProviderPO tempP = new MagicServiceProviderPO();
                tempP.setIdIfNew();
                tempP.setSource(keyArray[0]);
                tempP.setSourceType(keyArray[1]);
                tempP.setBusinessId(subKeyArray[0]);
                tempP.setVersionId(subKeyArray[1]);
                tempP.setCreateDate(DateUtil.currentDate());
                List<Map<String,Object>> methodMapping = new ArrayList<Map<String, Object>>();
                // The merged row is ON if any of its originals is ON, otherwise OFF.
                Integer status = MagicEnums.ProviderStatus.OFF.getType();
               for(MagicServiceProviderPO p:entry.getValue()){
                   MagicInterfaceDefineEntity serviceEntity = entityMapper.get(subKey+splitChar+p.getMethodName());
                   if(p.getStatus() == MagicEnums.ProviderStatus.ON.getType()){
                       status = MagicEnums.ProviderStatus.ON.getType();
                   }
                   if(serviceEntity != null) {
                       MagicEnums.ServiceOwnerType serviceOwnerType = MagicEnums.ServiceOwnerType.getEnumByType(p.getSourceType());
                       //设置元数据映射关系
                       if (Strings.isNotBlank(p.getExt1()) && serviceOwnerType != null && MagicPrivateUtils.isNumeric(p.getSource())) {
                           // A mapping is produced only when the old provider has ext1, a known
                           // owner type and a numeric source form id.
                           MagicFormBean mfb = new MagicFormBean(serviceOwnerType, Long.parseLong(p.getSource()));
                           // updateProviderMappingSet turns the old ext1 map into the new method
                           // mapping; null or empty results are dropped.
                           Map<String,Object> newProviders = MagicUpdateServiceUtils.updateProviderMappingSet(serviceEntity, mfb, JSONUtils.parseJSonStr_Class(p.getExt1(), Map.class));
                           if(newProviders != null && !newProviders.isEmpty() ){
                               methodMapping.add(newProviders);
                           }
                           // With several originals, the display name comes from the last one
                           // whose form resolved.
                           if(!mfb.isNull()){
                               tempP.setDisplayName(mfb.getFormName());
                           }
                       }
                       // The creator comes from the first definition in the group whose ext2
                       // parses to a non-zero creater.
                       if (tempP.getCreater() == null || tempP.getCreater().longValue() == 0l) {
                           if (Strings.isNotBlank(serviceEntity.getExt2())) {
                               try {
                                   Map<String, Object> ext2 = JSONUtils.parseJSonStr_Class(serviceEntity.getExt2(), Map.class);
                                   tempP.setCreater(ParamUtil.getLong(ext2, "creater", 0l));
                               } catch (Exception ex) {
                                   LOGGER.warn(ex.getLocalizedMessage());
                               }
                           }
                       }
                       // Every original is queued for deletion whichever branch runs.
                       needDeleteList.add(p);
                   }
                   else {
                       needDeleteList.add(p);
                   }
               }
               tempP.setStatus(status);
                // A merged row is saved only when it has at least one mapping; its originals are
                // deleted regardless.
                if(!methodMapping.isEmpty()){
                    tempP.setExt1(JSONUtils.getJSonString(methodMapping));
                    needSaveList.add(tempP);
                }
            }
        }
        // Each DEE group becomes one row whose ext1 is a list of maps holding only methodName; no
        // source or create date is set on it.
        for(Map.Entry<String,List<MagicServiceProviderPO>> entry:deeProvider.entrySet()){
            String subKey = entry.getKey();
            List<MagicServiceProviderPO> values = entry.getValue();
            Integer status = MagicEnums.ProviderStatus.OFF.getType();
            String[] subKeyArray = subKey.split(splitChar);
            MagicServiceProviderPO tempP = new MagicServiceProviderPO();
            tempP.setIdIfNew();
            tempP.setBusinessId(subKeyArray[0]);
            tempP.setVersionId(subKeyArray[1]);
            tempP.setSourceType(MagicEnums.ProviderType.DEFAULT_DEE.getType());
            List<Map<String,Object>> extMapper = new ArrayList<Map<String, Object>>();
            for(MagicServiceProviderPO p:values){
                if(p.getStatus()==MagicEnums.ProviderStatus.ON.getType()){
                    status = MagicEnums.ProviderStatus.ON.getType();
                }
                Map<String,Object> currentMethodMapping = new HashMap<String, Object>();
                currentMethodMapping.put("methodName",p.getMethodName());
                extMapper.add(currentMethodMapping);
            }
            needDeleteList.addAll(values);
            tempP.setExt1(JSONUtils.getJSonString(extMapper));
            tempP.setStatus(status);
            needSaveList.add(tempP);
        }
        // New rows are saved before the originals are deleted, and both calls run even with empty
        // lists.
        this.magicProviderDao.saveProviders(needSaveList);
        this.magicProviderDao.deleteProvides(needDeleteList);
    }
    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }
}
