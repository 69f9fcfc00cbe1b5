/*
 * Upgrade step ranked 70300. It makes sure that each interface definition whose form still
 * resolves has an enabled provider row, and it returns the definitions that have no sub type.
 * update loads the enabled providers once and indexes them by business id, version id and method
 * name. It then walks the definitions and builds a provider from the cached form for each one not
 * already matched. All new providers are saved in one batch at the end, so the DAO and cache
 * manager setters must be called before update.
 */
package com.rentedex.cap4.magic.business.update;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MagicUpdateV70SP3Service implements IMagicServiceUpdate {
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private IMagicProviderDao magicProviderDao;
    private CAP4FormCacheManager cap4FormCacheManager;
    @Override
    public int updateSort() {
        // Ordering value of this step; the V71 step returns the higher value 71000.
        return 70300;
    }

    @Override
    public List<MagicInterfaceDefineEntity> update(List<MagicInterfaceDefineEntity> allEntitys, int previousVersion) throws BusinessException {
        List<MagicInterfaceDefineEntity> needUpdateServices = new LinkedList<MagicInterfaceDefineEntity>();

        // Only providers in the ON status are loaded, so a definition whose existing provider is
        // switched off gets a second, enabled provider here.
        List<MagicServiceProviderPO> allOnProviders = magicProviderDao.loadAllProviders(MagicEnums.ProviderStatus.ON);
        Map<String,MagicServiceProviderPO> providerMaps = new HashMap<String, MagicServiceProviderPO>();
        for(MagicServiceProviderPO p:allOnProviders){
            // The key is businessId_versionId_methodName, the same shape built for each definition
            // below. A later provider with an equal key overwrites an earlier one; only presence
            // is tested afterwards.
            providerMaps.put(p.getBusinessId()+"_"+p.getVersionId()+"_"+p.getMethodName(),p);
        }
        List<MagicServiceProviderPO> saveList = new ArrayList<MagicServiceProviderPO>();
        for(MagicInterfaceDefineEntity entity : allEntitys){
            MagicServiceProviderPO exists = providerMaps.get(entity.getBusinessId()+"_"+entity.getVersionId()+"_"+entity.getMethodName());
            // The sub type test runs before the existence check, so definitions without a sub type
            // are returned even when they already have a provider.
            if(entity.getSubType() == null){
                needUpdateServices.add(entity);
            }
            if(exists != null){
                continue;
            }
            FormBean fb = cap4FormCacheManager.getForm(entity.getFormId());
            // A form missing from the cache produces no provider and no error; the definition is
            // simply passed over.
            if(fb != null){
                MagicServiceProviderPO provider = new MagicServiceProviderPO();
                CAP4FormManager cap4FormManager = (CAP4FormManager)AppContext.getBean("cap4FormManager");
                Map<String,Map<String,String>> ext1 = new HashMap<String, Map<String, String>>();
                // Only flow forms get a templates entry in ext1; other forms carry just dataRight
                // and tableName.
                if(fb.isFlowForm()){
                    //流程表单 往ext1 里面设置模板ID
                    List<CtpTemplate> templateList = cap4FormManager.getFormSystemTemplate(fb.getId());
                    Map<String,String> temp = new HashMap<String, String>();
                    // Template ids map to themselves, so template 42 gives the entry "42" -> "42".
                    for(CtpTemplate template:templateList){
                        String key = String.valueOf(template.getId());
                        temp.put(key,key);
                    }
                    ext1.put("templates",temp);
                }
                List<FormViewBean> pcViewList = fb.getFormViewList();
                Map<String,String> right = new HashMap<String, String>();
                for(FormViewBean fvb : pcViewList){
                    String viewId = String.valueOf(fvb.getId());
                    List<FormAuthViewBean> ops = fvb.getAllOperations();
                    for(FormAuthViewBean t:ops){
                        String rightId = String.valueOf(t.getId());
                        // Each right is keyed and valued as viewId.operationId, so view 10 with
                        // operation 3 yields "10.3" -> "10.3". A form with no views leaves
                        // dataRight as an empty map.
                        right.put(viewId+"."+rightId,viewId+"."+rightId);
                    }
                }
                ext1.put("dataRight",right);
                ext1.put("tableName", MagicPrivateUtils.getFormTableDefaultMapping(fb));
                provider.setBusinessId(entity.getBusinessId());
                provider.setVersionId(entity.getVersionId());
                provider.setCreateDate(new Date());
                // The creator is the current user running the upgrade, not the author recorded on
                // the definition.
                provider.setCreater(AppContext.currentUserId());
                provider.setIdIfNew();
                provider.setMethodName(entity.getMethodName());
                provider.setStatus(MagicEnums.ProviderStatus.ON.getType());
                // The form id is stored as text in source, and the source type marks this as a
                // default form provider, which is the shape the V71 step later merges.
                provider.setSource(String.valueOf(entity.getFormId()));
                provider.setSourceType(MagicEnums.ProviderType.DEFAULT_FORM.getType());
                provider.setExt1(JSONUtil.toJSONString(ext1));
                saveList.add(provider);
            }
        }
       if(!saveList.isEmpty()){
           this.magicProviderDao.saveProviders(saveList);
       }
        // The returned list depends only on sub types, not on which providers were created.
        return needUpdateServices;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }
}
