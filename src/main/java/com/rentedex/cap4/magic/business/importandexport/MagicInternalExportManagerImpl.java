/*
 * Imports and exports the internal-provider side of service interfaces. On export, each
 * ServiceConfig is signed, written with its implementations cleared, paired with a provider.json
 * built from the stored providers, and zipped into the export folder's "interface" directory. On
 * import, the provider file is read from the unzipped folder and new method definitions are
 * cached, skipping those already stored. The zip is then copied into the cluster public
 * "interface" folder, and each exported provider is either created or merged into an existing one
 * matched by its token. Old form, template, view, right and table identifiers are rewritten
 * through the BusinessDataBean id and string maps.
 */
package com.rentedex.cap4.magic.business.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportFileVo;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicExportProvider;
import com.rentedex.cap4.magic.business.importandexport.vo.MagicInternalProviderInfo;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums.BusinessType;
import com.rentedex.cap4.magic.vo.MagicEnums.CertificateType;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderStatus;
import com.rentedex.cap4.magic.vo.MagicEnums.ServiceOwnerType;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.songjian.utils.StreamUtils;

public class MagicInternalExportManagerImpl extends MagicExportBaseManager {

    /**
     * Injected through the setter; used only during import, to load the remapped form whose field
     * limits are rewritten into a method definition's ext1.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public void importMagic(File zipFolder, File unzipFolder, ServiceConfig sc, BusinessDataBean businessDataBean, MagicImportResult importResult) throws BusinessException{
        // The provider may be null; importProviderServices then imports only the summary and
        // method definitions and copies the zip.
        MagicExportProvider provider = readProviderByImportFile(unzipFolder);
        importProviderServices(zipFolder,sc,provider,businessDataBean,importResult);
    }


    /**
     * 导入提供规则的method
     * @param sc
     * @throws BusinessException
     */
    private void importProviderServices(File zipFolder,ServiceConfig sc,MagicExportProvider provider, BusinessDataBean businessDataBean, MagicImportResult importResult) throws BusinessException {
        String bid = sc.getBusinessId();
        String vId = sc.getVersion();
        // The summary is imported before any method definition, using the business id and version
        // that key every lookup below.
        getCap4MagicManager().importServiceSummary(bid,vId,sc,importResult,businessDataBean);
        ServiceOwnerType sot = ServiceOwnerType.getEnumByType(sc.getOwnerType());
        List<ServiceMethodConfig> methodConfigs = sc.getMethodConfig();
        for(ServiceMethodConfig mc:methodConfigs) {
            // A definition already stored under this business id, version and method name is
            // recorded as both existing and new and left unchanged.
            MagicInterfaceDefineEntity checkExist = getMagicInterfaceDefineDao().loadDefineById(bid,vId,mc.getMethodName());
            if(null != checkExist) {
                importResult.addProviderExists(checkExist);
                importResult.addProviderNew(checkExist);
                continue;
            }
            // Only definitions not yet stored reach here; they are built fresh from the method
            // config and the owner fields.
            checkExist = MagicCreateServiceUtils.convertMethodToPo(sc.getOwnerType(),sc.getOwner(),bid,vId,mc);
            if(sot != null){
                switch (sot) {
                    case DEFAULT_FORM:
                    case DEFAULT_CAP4_BIZ:{
                        //根据新老id转换，重新设值formId
                        Long newId = businessDataBean.genNewIdByOldId(Long.parseLong(sc.getOwner()));
                        if(newId != null){
                            checkExist.setFormId(newId);
                        }else {
                            newId = 0l;
                        }
                        if(Strings.isNotBlank(checkExist.getExt1())){
                            FormBean fb = cap4FormCacheManager.getForm(newId);
                            // ext1 is rewritten against the remapped form so its field limits
                            // point at the imported form.
                            checkExist.setExt1(MagicCreateServiceUtils.updateFieldLimit(checkExist.getExt1(),fb));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // The category is set only when the certificate type matches one of the two names; any
            // other value leaves the converted category as is.
            if(CertificateType.Private_certificate.getName().equals(sc.getCertificateType())){
                checkExist.setCategory(CertificateType.Private_certificate.getKey());
            }else if(CertificateType.Public_certificate.getName().equals(sc.getCertificateType())){
                checkExist.setCategory(CertificateType.Public_certificate.getKey());
            }
            importResult.addProviderNew(checkExist);
            // New definitions are saved to the cache here, not written directly, and are also
            // listed in the import result.
            getMagicInterfaceDefineDao().saveEntityInCache(checkExist);
        }
        //copy文件出去
        File publicFolders = SystemEnvironment.getClusterPublicFolder("interface");
        File businessFolder = new File(publicFolders,sc.getBusinessId()+".zip");
        // The target name uses only the business id, so a second import of the same business
        // copies over the earlier zip.
        FileUtil.copyFile(zipFolder,businessFolder);
        // Loaded once before the loop; providers created in this loop are not added to the list,
        // so two exported providers with the same token each create a new record.
        List<MagicServiceProviderPO> allProviders = getMagicProviderDao().loadProviders(bid, vId);
        if(provider != null) {
            if(provider.getInternalProviderInfo() != null) {
                if(provider.getInternalProviderInfo().getProviders() != null) {
                    if(!provider.getInternalProviderInfo().getProviders().isEmpty()) {
                        for(Map<String,Object> i:provider.getInternalProviderInfo().getProviders()) {
                            String uniqueToken = ParamUtil.getString(i,"uniqueToken","");//第三方业务token
                            String sourceType = ParamUtil.getString(i,"sourceType","");
                            String source = ParamUtil.getString(i,"source","");
                            String comment = ParamUtil.getString(i,"comment","");
                            String status = ParamUtil.getString(i,"status","");
                            String displayName = ParamUtil.getString(i,"displayName","");
                            // Each mapping entry is rewritten for the new ids and keyed by method
                            // name; a later entry with the same name replaces an earlier one, and
                            // entries that are null, empty or have a blank name are dropped.
                            List<Map> methodMapping = (List<Map>)i.get("methodMapping");
                            Map<String,Map> redirectMap = new HashMap<>();
                            if(methodMapping != null) {
                                for(Map x:methodMapping) {
                                    if(x != null) {
                                        if(!x.isEmpty()) {
                                            String tempName = ParamUtil.getString(x,"methodName");
                                            if(Strings.isNotBlank(tempName)) {
                                                Map<String, Object> redirectMethod = redirectMethodMapping(sourceType, source, x, businessDataBean);
                                                if(redirectMethod != null && !redirectMethod.isEmpty()) {
                                                    redirectMap.put(tempName, redirectMethod);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            //根据externalBusinessToken，判断是覆盖还是新增
                            MagicServiceProviderPO existPo = null;
                            MagicServiceProviderPO p;
                            if(allProviders != null) {
                                if(!allProviders.isEmpty()) {
                                    for(Iterator iterator = allProviders.iterator(); iterator.hasNext(); ) {
                                        p = (MagicServiceProviderPO)iterator.next();
                                        // The match needs a non-blank ext4 equal to the token, so
                                        // an exported provider with a blank token never matches
                                        // and is always created as new.
                                        if(Strings.isNotBlank(p.getExt4()) && p.getExt4().equals(uniqueToken)) {
                                            existPo = p;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(existPo == null) {
                                existPo = new MagicServiceProviderPO();
                                existPo.setIdIfNew();
                                existPo.setBusinessId(bid);
                                existPo.setSourceType(sourceType);
                                existPo.setSource(source);
                                // A numeric source is treated as an old form id and replaced when
                                // a new id is mapped; otherwise the exported source is kept.
                                if(MagicPrivateUtils.isNumeric(source)) {
                                    Long newFormId = businessDataBean.getNewIdByOldId(Long.parseLong(source));
                                    if(newFormId != null) {
                                        existPo.setSource(String.valueOf(newFormId));
                                    }
                                }
                                // Only the remapped values are stored, as a JSON list; the method
                                // names used as keys are not stored separately.
                                existPo.setExt1(JSONUtils.getJSonString(redirectMap.values()));
                                existPo.setVersionId(vId);
                                existPo.setComment(comment);
                                existPo.setDisplayName(displayName);
                                existPo.setExt4(uniqueToken);//第三方业务token
                                ProviderStatus pt = null;
                                try {
                                    // An empty or unknown status makes valueOf throw
                                    // IllegalArgumentException, which is caught so the provider
                                    // falls back to OFF.
                                    pt = ProviderStatus.valueOf(status);
                                } catch(IllegalArgumentException e) {
                                    pt = null;
                                }
                                if(pt != null) {
                                    existPo.setStatus(pt.getType());
                                } else{
                                    existPo.setStatus(ProviderStatus.OFF.getType());//状态默认关闭
                                }
                                // Only new providers go to the new cache; merged ones below go to
                                // both caches.
                                importResult.addNewProvierCache(existPo);
                            }else {
                                if(Strings.isBlank(existPo.getExt4())) {
                                    existPo.setExt4(GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID()));
                                }
                                String existMethodMapping = existPo.getExt1();
                                if(Strings.isBlank(existMethodMapping)) {
                                    existPo.setExt1(JSONUtils.getJSonString(redirectMap.values()));
                                }else {
                                    // Existing mappings are kept in their stored order and take
                                    // precedence: an incoming mapping is appended only if its
                                    // method name is absent. Example: stored names [a, b] and
                                    // incoming {b, c} give [a, b, c'], where the stored b stays
                                    // and c' is the remapped incoming c.
                                    List<Map> existList = new ArrayList<>();
                                    JSONUtils.parseJSonListObj_Class(existPo.getExt1(),existList,Map.class);
                                    List<Map> mergeMethodMapping = new LinkedList<>();
                                    mergeMethodMapping.addAll(existList);
                                    Set<String> existMethodNames = new HashSet<>();
                                    for(Map map:existList) {
                                        existMethodNames.add(ParamUtil.getString(map,"methodName",""));
                                    }
                                    //只追加已有映射中没有的方法
                                    for(Map.Entry<String,Map> entry:redirectMap.entrySet()) {
                                        if(!existMethodNames.contains(entry.getKey())) {
                                            mergeMethodMapping.add(entry.getValue());
                                        }
                                    }
                                    existPo.setExt1(JSONUtils.getJSonString(mergeMethodMapping));
                                }
                                importResult.addNewProvierCache(existPo);
                                importResult.addExistsProvierCache(existPo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a shallow copy of the mapping, with ids rewritten only for DEFAULT_FORM sources. The
     * nested argsMapping map is changed in place, so the caller's original entry sees the same
     * changes. For a form source that is not numeric, Long.parseLong throws NumberFormatException.
     */
    private Map<String,Object> redirectMethodMapping(String sourceType,String source,Map oldMethodMapping, BusinessDataBean businessDataBean) {
        Map<String,Object> result = new HashMap<>();
        result.putAll(oldMethodMapping);
        if(ServiceOwnerType.DEFAULT_FORM.getType().equals(sourceType)) {
            //dataRight 或 template 有内容时 替换新的ID
            Long newFormId = businessDataBean.getNewIdByOldId(Long.parseLong(source));
            if(newFormId == null) {
                // With no new form id the copy is returned with all old ids untouched.
                return result;
            }
            MagicFormBean formBean = new MagicFormBean(ServiceOwnerType.DEFAULT_FORM, newFormId);
            if(!formBean.isNull()) {
                Map argsMappingObj = (Map) oldMethodMapping.get("argsMapping");
                if(argsMappingObj != null) {
                    // Only one of dataRight and template is rewritten; when both keys exist,
                    // template keeps its old ids.
                    if(argsMappingObj.containsKey("dataRight")) {
                        argsMappingObj.put("dataRight",redirectDataRight((Map)argsMappingObj.get("dataRight"),businessDataBean));
                    }
                    else if(argsMappingObj.containsKey("template")) {
                        argsMappingObj.put("template",redirectTemplate((Map)argsMappingObj.get("template"),businessDataBean));
                    }
                    result.put("argsMapping",argsMappingObj);
                }
                Map otherSet = (Map) oldMethodMapping.get("otherSet");
                if(otherSet != null) {
                    // otherSet is replaced by a map that holds only the rewritten tableName; any
                    // other keys in the original otherSet are not carried over.
                    result.put("otherSet",redirectFormTableName(otherSet, businessDataBean));
                }
            }
        }
        return result;
    }

    /**
     * 重定向 otherset 表名
     * @param oldFormTable
     * @param businessDataBean
     * @return
     */
    private Map<String,Object> redirectFormTableName(Map oldFormTable,BusinessDataBean businessDataBean) {
        // Builds {"tableName": {...}} from the old mapping. Keys with blank values or no new name
        // are dropped, so an absent or unmapped tableName still yields an empty inner map rather
        // than null.
        Map<String,Object> newTableMapping = new HashMap<>();
        Map<String,Object> tableMapping = (Map<String,Object>) oldFormTable.get("tableName");
        if(tableMapping != null) {
            for(Object t:tableMapping.keySet()) {
                String oldValue = ParamUtil.getString(tableMapping,t.toString());
                if(Strings.isBlank(oldValue)) {
                    continue;
                }
                // Table names are remapped through the bean's string map, not its id map. Example:
                // {"main": "t_old"} with t_old mapped to t_new gives {"tableName": {"main":
                // "t_new"}}.
                String newTableName = businessDataBean.getOldAndNewStringMap(oldValue);
                if(newTableName != null) {
                    newTableMapping.put(t.toString(),newTableName);
                }
            }
        }
        Map<String,Object> result = new HashMap<>();
        result.put("tableName",newTableMapping);
        return result;
    }

    /**
     * Every non-blank value must be a numeric old template id; unmapped ids are dropped, and
     * mapped ones are stored as Long rather than String. Example: {"a": "12"} with 12 mapped to 34
     * gives {"a": 34L}.
     */
    private Map<String,Object> redirectTemplate(Map oldTemplateMapping,BusinessDataBean businessDataBean) {
        Map<String,Object> result = new HashMap<>();
        for(Object t:oldTemplateMapping.keySet()) {
            String oldValue = ParamUtil.getString(oldTemplateMapping,t.toString());
            if(Strings.isBlank(oldValue)) {
                continue;
            }
            Long newTemplateId = businessDataBean.getNewIdByOldId(Long.parseLong(oldValue));
            if(newTemplateId != null) {
                result.put(t.toString(),newTemplateId);
            }
        }
        return result;
    }

    private Map<String,Object> redirectDataRight(Map oldDataRightMapping,BusinessDataBean businessDataBean) {
        Map<String,Object> result = new HashMap<>();
        for(Object t:oldDataRightMapping.keySet()) {
            String oldValue = ParamUtil.getString(oldDataRightMapping,t.toString());
            if(Strings.isBlank(oldValue)) {
                continue;
            }
            // Each value has the form viewId.rightId, split on a literal dot; a value without a
            // dot makes the index-1 access throw ArrayIndexOutOfBoundsException.
            String[] oldValueArray = oldValue.split("[.]");
            String viewId = oldValueArray[0];
            String rightId = oldValueArray[1];
            Long newViewId = businessDataBean.getNewIdByOldId(Long.parseLong(viewId));
            Long newRightId = businessDataBean.getNewIdByOldId(Long.parseLong(rightId));
            // The entry is kept only when both parts map. Example: "11.22" with 11 mapped to 51
            // and 22 to 72 becomes "51.72"; if either is unmapped the key is dropped.
            if(newViewId != null && newRightId != null) {
                result.put(t.toString(),newViewId + "." + newRightId);
            }
        }
        return result;
    }


    @Override
    public void exortMagic(BusinessDataBean businessDataBean, List<ServiceConfig> serviceConfigs) throws BusinessException {
        String zipFolder = businessDataBean.getZipFolder();
        // Every service's zip is placed under the "interface" directory of the export root held by
        // the bean.
        File exportMagicFolder = new File(zipFolder,"interface");
        // One temporary folder is created for the whole batch; each service gets its own business
        // subfolder inside it.
        File tempMagicFolderItem = createExportFolder();
        for(ServiceConfig sc:serviceConfigs){
            // Each config is signed here and signed again inside exportServiceConfig after its
            // implementations are cleared.
            super.signServiceConfig(sc);
            exportServiceConfig(exportMagicFolder,sc,tempMagicFolderItem);
        }
    }

    /**
     * 导出指定实现
     */
    private void exportServiceConfig(File exportMagicFolder, ServiceConfig serviceConfig, File tempFolder) throws BusinessException {
        try {
            // Every failure in this method, checked or not, is rethrown wrapped in a
            // BusinessException, so the first failing service stops the rest of the batch.
            MagicExportFileVo thisServiceFolder = createBusinessExportFolder(tempFolder,serviceConfig.getBusinessId());
            //获得所有的provider
            List<MagicServiceProviderPO> providers = getMagicProviderDao().loadProviders(serviceConfig.getBusinessId(),serviceConfig.getVersion());
            // Implementations are not exported; the written config carries an empty list, and
            // providers go to provider.json instead.
            serviceConfig.setImplsConfigs(Collections.emptyList());
            super.signServiceConfig(serviceConfig);
            // Both the service config and provider.json go into the same interface subfolder
            // before it is zipped.
            saveServiceConfig(serviceConfig,thisServiceFolder.getInterfaceFolder());
            //写入providers
            MagicExportProvider exportProvider = convertProvider(providers, serviceConfig);
            saveInternalProvider(exportProvider,thisServiceFolder.getInterfaceFolder());
            // Zips this service's folder into the export root under its business id; the true flag
            // is passed as given to the base helper.
            zipAndCopyToExportRoot(exportMagicFolder,thisServiceFolder,true,serviceConfig.getBusinessId());
        }catch(Exception e){
            throw new BusinessException(e);
        }
    }

    /**
     * Marks the export as INTERNAL_BUSINESS and adds one map per stored provider, in the loaded
     * order. The import loop reads keys such as uniqueToken, sourceType, source, status and
     * methodMapping from these maps. An empty list yields a provider info with nothing added.
     */
    private MagicExportProvider convertProvider(List<MagicServiceProviderPO> alls, ServiceConfig sc) {
        MagicExportProvider result = new MagicExportProvider();
        result.setBusinessId(sc.getBusinessId());
        result.setVersion(sc.getVersion());
        result.setProviderType(BusinessType.INTERNAL_BUSINESS.getKey());
        MagicInternalProviderInfo internalProviderInfo = new MagicInternalProviderInfo();
        for(MagicServiceProviderPO p:alls){
            internalProviderInfo.addProvider(p.getExportJSONFormPublish());
        }
        result.setInternalProviderInfo(internalProviderInfo);
        return result;
    }

    private void saveInternalProvider(MagicExportProvider provider,File folder) throws BusinessException {
        try{
            // The fixed name provider.json is the file the export writes alongside the config; any
            // write failure is wrapped in a BusinessException.
            File providerInfoFile = new File(folder,"provider.json");
            StreamUtils.writeStringToFile(providerInfoFile.getPath(),JSONUtils.getJSonString(provider),"UTF-8");
        }catch(Exception e){
            throw new BusinessException(e);
        }
    }

    /**
     * Accessor pair for the injected form cache manager.
     */
    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

}
