/*
 * Converts cached form data between bean, JSON string and UTF-8 byte forms, and loads a missing
 * entry from the database. loadObject picks one of two load managers by the context's form version
 * and fetches the bean. object2JsonStr wraps the manager's JSON map in a two-key map of version
 * and data, and jsonStr2Object reads that version back to pick the same manager for decoding. The
 * byte methods just add UTF-8 encoding around the string methods. getPojo wraps every result and
 * sets loadByNew to false for database loads and true for beans decoded from JSON.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.cache.inf.ICacheObjectLoader;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.ctp.cap.api.constant.CAPFormEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * CAP4 表单信息 json 转对象序列化
 */
public class CAPFormDataCacheObjectLoader implements ICacheObjectLoader<CAPFormDataPojo, CAPFormDataLoaderContext> {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPFormDataCacheObjectLoader.class);
    //@formatter:off
    private static final String CHARSET = "UTF-8";
    private static final String VERSION = "version";
    private static final String DATA = "data";
    /**
     * Both managers are looked up from the application context in field initializers, so they are
     * resolved once, each time an instance is constructed.
     */
    private CAPFormDataCacheLoadManager<FormDataMasterBean> cap4FormDataCacheLoadManager = (CAPFormDataCacheLoadManager) AppContext.getBean("cap4FormDataCacheLoadManager");
    private CAPFormDataCacheLoadManager<com.rentedex.ctp.form.bean.FormDataMasterBean> cap3FormDataCacheLoadManager = (CAPFormDataCacheLoadManager) AppContext.getBean("cap3FormDataCacheLoadManager");


    //@formatter:on
    public CAPFormDataCacheObjectLoader() {
    }

    /**
     * 数据信息加载
     *
     * @param aKey     数据库id
     * @param aContext 获取数据库缓冲池的时候需要的一些信息
     * @return
     */
    @Override
    public CAPFormDataPojo loadObject(String aKey, CAPFormDataLoaderContext aContext) {
        LOGGER.info("dataId " + aKey + " load from db");
        // Only FOUR selects the version-four manager; any other value, including a null version,
        // falls to the version-three manager.
        if (CAPFormEnum.FormVersion.FOUR.equals(aContext.getFormVersion())) {
            FormDataMasterBean formDataMasterBean = cap4FormDataCacheLoadManager.getData(aContext.getFormMasterId(), aContext.getFormId());
            if (null != formDataMasterBean) {
                // A false loadByNew flag marks a bean read from the database rather than decoded
                // from a cached string.
                return getPojo(formDataMasterBean, false);
            }
        } else {
            com.rentedex.ctp.form.bean.FormDataMasterBean formDataMasterBean = cap3FormDataCacheLoadManager.getData(aContext.getFormMasterId(), aContext.getFormId());
            if (null != formDataMasterBean) {
                return getPojo(formDataMasterBean, false);
            }

        }
        // Reached when the chosen manager returns no bean, so the cache gets null for this key.
        return null;
    }

    @Override
    public String object2JsonStr(CAPFormDataPojo aObject) {
        Map<String, Object> map = null;
        if (aObject != null) {
            // The version is taken from the bean's runtime type, and the same choice later writes
            // the version key.
            boolean isCap4 = aObject.isCAP4();
            Map<String, Object> dataMap;
            if (isCap4) {
                dataMap = cap4FormDataCacheLoadManager.object2JsonMap((FormDataMasterBean) aObject.getDataBean());
            } else {
                dataMap = cap3FormDataCacheLoadManager.object2JsonMap((com.rentedex.ctp.form.bean.FormDataMasterBean) aObject.getDataBean());
            }
            // A null map from the manager leaves map null, so the method returns null and
            // object2Bytes returns null too.
            if (dataMap != null) {
                map = new HashMap<String, Object>(2);
                // 对象使用枚举，键值使用 version
                map.put(CAPFormDataCacheObjectLoader.VERSION, isCap4 ? CAPFormEnum.FormVersion.FOUR.getName() : CAPFormEnum.FormVersion.THREE.getName());
                map.put(CAPFormDataCacheObjectLoader.DATA, dataMap);
            }
        } else {
            // A null object is only logged; map stays null and the method returns null.
            LOGGER.error("object2JsonStr aObject is null");
        }
        return map == null ? null : JSONUtil.toJSONString(map);
    }

    @Override
    public CAPFormDataPojo jsonStr2Object(String jsonStr) {
        // Blank input yields null before any parsing.
        if (Strings.isBlank(jsonStr)) {
            return null;
        }
        CAPFormDataPojo ret = null;
        Map<String, Object> map = (Map<String, Object>) JSONUtil.parseJSONString(jsonStr);
        if (map != null && !map.isEmpty()) {
            // 对象使用枚举，键值使用 version
            if (CAPFormEnum.FormVersion.FOUR.getName().equals(map.get(CAPFormDataCacheObjectLoader.VERSION))) {
                FormDataMasterBean formDataMasterBean = cap4FormDataCacheLoadManager.jsonMap2Object((Map<String, Object>) map.get(CAPFormDataCacheObjectLoader.DATA));
                if (formDataMasterBean != null) {
                    LOGGER.info("dataId " + formDataMasterBean.getId() + " load from cache");
                    // A true loadByNew flag marks a bean rebuilt from the cached string.
                    ret = getPojo(formDataMasterBean, true);
                }
            } else {
                com.rentedex.ctp.form.bean.FormDataMasterBean formDataMasterBean = cap3FormDataCacheLoadManager.jsonMap2Object((Map<String, Object>) map.get(CAPFormDataCacheObjectLoader.DATA));
                if (formDataMasterBean != null) {
                    LOGGER.info("dataId " + formDataMasterBean.getId() + " load from cache");
                    ret = getPojo(formDataMasterBean, true);
                }
            }

        }
        return ret;
    }

    /**
     * Builds the wrapper that every load and decode path returns, with the bean and the loadByNew
     * flag set.
     */
    private <T> CAPFormDataPojo<T> getPojo(T dataBean, boolean loadNew) {
        CAPFormDataPojo<T> pojo = new CAPFormDataPojo<T>();
        pojo.setDataBean(dataBean);
        pojo.setLoadByNew(loadNew);
        return pojo;
    }

    @Override
    public byte[] object2Bytes(CAPFormDataPojo aObject) {
        String jsonStr = object2JsonStr(aObject);
        // Encodes as UTF-8, the same charset bytes2Object decodes with through CHARSET.
        return jsonStr == null ? null : jsonStr.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public CAPFormDataPojo bytes2Object(byte[] aBytes) {
        if (aBytes == null) {
            return null;
        }
        String jsonStr = null;
        try {
            jsonStr = new String(aBytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure jsonStr stays null and is still passed on, so the result
            // depends on jsonStr2Object's blank check.
            LOGGER.error("bytes2Object exception", e);
        }
        return jsonStr2Object(jsonStr);
    }

}
