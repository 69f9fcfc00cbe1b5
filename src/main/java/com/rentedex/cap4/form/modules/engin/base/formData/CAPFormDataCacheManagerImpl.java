/*
 * Caches form master data beans under the master id's string form, using a CAP4DataCacheManager
 * taken from CacheEngine in init. Reads for the cap4 and ctp bean types share getData, each
 * passing its own load manager and form version. If init finds no suitable manager, cacheManager
 * stays null: removes do nothing and reads call the load manager directly. When the cache is
 * local, or getLoadByNew is false, a cached bean is rebuilt through object2JsonMap and
 * jsonMap2Object before it is returned.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.impl.CAP4DataCacheManager;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.ctp.cap.api.constant.CAPFormEnum;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPFormDataCacheManagerImpl implements CAPFormDataCacheManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPFormDataCacheManagerImpl.class);


    private CAP4DataCacheManager<CAPFormDataPojo, CAPFormDataLoaderContext> cacheManager;

    private CAPFormDataCacheLoadManager<FormDataMasterBean>  cap4FormDataCacheLoadManager;

    private CAPFormDataCacheLoadManager<com.rentedex.ctp.form.bean.FormDataMasterBean> cap3FormDataCacheLoadManager;


    @Override
    public void init() throws Exception {
        CacheEngine.getInstance().init();
        Object manager = CacheEngine.getInstance().getCacheManager(CAPFormDataPojo.class, CAPFormDataLoaderContext.class);
        // Any other type from the engine leaves cacheManager null, so the class runs uncached.
        if (manager instanceof CAP4DataCacheManager){
            cacheManager = (CAP4DataCacheManager<CAPFormDataPojo, CAPFormDataLoaderContext>) manager;
        }
        LOGGER.info("初始化表单数据缓存manager，isLocal " + reloadBean() + " , finish" + (cacheManager == null ? "cacheManager is null" : cacheManager.getClass().getName()));
    }

    @Override
    public void remove(Long formMasterId) {
        if (cacheManager != null) {
            cacheManager.remove(getCacheKey(formMasterId));
        }
    }

    @Override
    public void remove(String[] ids) {
        if (cacheManager != null) {
            for (String id : ids) {
                cacheManager.remove(getCacheKey(id));
            }
        }
    }


    @Override
    public void removeByFormId(Long formId) {

        if (cacheManager != null) {
            // Evicts by the form id's string form, unlike the per-entry keys, which are master
            // ids.
            cacheManager.removeAllId2Keys(String.valueOf(formId));
        }

    }

    @Override
    public FormDataMasterBean get4Data(Long formMasterId, Long formId) {
        return getData(formMasterId, formId, cap4FormDataCacheLoadManager, CAPFormEnum.FormVersion.FOUR);
    }

    public com.rentedex.ctp.form.bean.FormDataMasterBean get3Data(Long formMasterId, Long formId) {
        return getData(formMasterId, formId, cap3FormDataCacheLoadManager, CAPFormEnum.FormVersion.THREE);
    }

    private <T> T getData(Long formMasterId, Long formId, CAPFormDataCacheLoadManager<T> loadManager, CAPFormEnum.FormVersion formVersion) {
        T formDataMasterBean;
        // Without a cache every call loads again through the given load manager.
        if (cacheManager == null) {
            formDataMasterBean = loadManager.getData(formMasterId, formId);
        } else {
            CAPFormDataLoaderContext loaderContext = new CAPFormDataLoaderContext();
            loaderContext.setFormId(formId);
            loaderContext.setFormMasterId(formMasterId);
            loaderContext.setFormVersion(formVersion);
            // The context carries form id, master id and version alongside the key for
            // getFromCache.
            CAPFormDataPojo<T> pojo = cacheManager.getFromCache(getCacheKey(formMasterId), loaderContext);
            // A missing pojo or a pojo without a bean yields null here; the load manager is not
            // consulted on this path.
            if (pojo == null || pojo.getDataBean() == null) {
                formDataMasterBean =  null;
            } else {
                // The bean is returned as stored only when the cache is not local and getLoadByNew
                // is true; otherwise it goes through the map conversion.
                if (!reloadBean() && pojo.getLoadByNew()) {
                    formDataMasterBean = pojo.getDataBean();
                }else{
                    LOGGER.info("dataId " + formMasterId + " load by map to bean");
                    Map<String, Object> tableMap = loadManager.object2JsonMap(pojo.getDataBean());
                    formDataMasterBean  =  (T) loadManager.jsonMap2Object(tableMap);
                }

            }
        }
        return formDataMasterBean;
    }


    private String getCacheKey(Long formMasterId) {
        return getCacheKey(String.valueOf(formMasterId));
    }

    /**
     * The key is the id string itself, e.g. master id 42 gives "42", so Long and String removes
     * reach the same entry.
     */
    private String getCacheKey(String formMasterId) {
        return formMasterId;
    }

    /**
     * False whenever cacheManager is null, and true only for a local cache.
     */
    private boolean reloadBean() {
        return cacheManager != null && cacheManager.isLocalCache();
    }

    public void setCap4FormDataCacheLoadManager(CAPFormDataCacheLoadManager<FormDataMasterBean> cap4FormDataCacheLoadManager) {
        this.cap4FormDataCacheLoadManager = cap4FormDataCacheLoadManager;
    }

    public void setCap3FormDataCacheLoadManager(CAPFormDataCacheLoadManager<com.rentedex.ctp.form.bean.FormDataMasterBean> cap3FormDataCacheLoadManager) {
        this.cap3FormDataCacheLoadManager = cap3FormDataCacheLoadManager;
    }
}
