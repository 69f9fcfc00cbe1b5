/*
 * Looks up one method's mapping configuration in a service provider record and reshapes it for
 * callers. The constructor parses the provider's ext1 JSON list, finds the entry whose methodName
 * matches, and merges that entry's resultMapping, argsMapping and otherSet maps into this object.
 * convertMapping then picks selected keys from those maps into one flat map. The exists flag tells
 * whether a matching entry was found or the provider type needs no entry.
 */
package com.rentedex.cap4.magic.vo;

import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.ctp.util.ParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodProviderInfo {

    /**
     * 返回值映射
     */
    private Map<String, Object> resultMapping = new HashMap<String, Object>();
    /**
     * 参数值映射
     */
    private Map<String, Object> argsMapping = new HashMap<String, Object>();

    private Map<String, Object> otherSet = new HashMap<String, Object>();
    private String methodName;
    private String source;
    private String sourceType;

    /**
     * 是否存在
     */
    private boolean exists = false;

    public Map<String,Object> convertMapping(){
        Map<String,Object> result = new HashMap<>();
        // Only formData, dataRight, template and condition are copied from the argument mappings,
        // and only when their values are non-null. Other argument keys are dropped.
        if(argsMapping != null){
            Object formData = argsMapping.get("formData");
            if(formData != null)
                result.put("formData",formData);

            Object dataRight = argsMapping.get("dataRight");
            if(dataRight != null){
                result.put("dataRight",dataRight);
            }
            Object template = argsMapping.get("template");
            if(template != null){
                result.put("template",template);
            }
            Object condition = argsMapping.get("condition");
            if(condition != null){
                result.put("condition",condition);
            }
        }
        // The result mapping is always included, even when empty, because the field starts as an
        // empty map and has no setter.
        if(resultMapping != null){
            result.put("resultMapping",resultMapping);
        }
        if(otherSet != null){
            // The tableName entry of otherSet is copied under the same key.
            Object tableMapping = otherSet.get("tableName");
            if(tableMapping != null){
                result.put("tableName",tableMapping);
            }
        }
        return result;
    }

    public Map<String, Object> getArgsMapping() {
        return argsMapping;
    }

    public Map<String, Object> getOtherSet() {
        return otherSet;
    }

    public Map<String, Object> getResultMapping() {
        return resultMapping;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isExists() {
        return exists;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }


    public MethodProviderInfo(MagicServiceProviderPO provider,String methodName){
        // Extend-class, extend-Java-source and DEE providers count as existing without parsing
        // ext1, and their source, sourceType and methodName fields stay null.
        if(MagicEnums.ArticulatedType.EXTEND_CLASS.getType().equals(provider.getSourceType())   || MagicEnums.ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(provider.getSourceType()) ||
                MagicEnums.ServiceOwnerType.DEFAULT_DEE.getType().equals(provider.getSourceType()) ){
            exists = true;
            return ;
        }
        List<Map> set  = new ArrayList<Map>();

        JSONUtils.parseJSonListObj_Class(provider.getExt1(),set,Map.class);

        this.source = provider.getSource();
        this.sourceType = provider.getSourceType();

        for(Map item : set){
            // A missing methodName defaults to the empty string, so a null methodName argument
            // never matches. The break means only the first matching entry is used.
            String name = ParamUtil.getString(item,"methodName","");
            if(name.equals(methodName)){
                exists = true;
                this.methodName = methodName;
                // The nested values are cast unchecked to maps, and putAll merges them into the
                // pre-created maps. For example, an argsMapping of {formData: x} makes
                // convertMapping return formData mapped to x.
                Map<String,Object> result = (Map<String, Object>) item.get("resultMapping");
                if(result != null)
                    this.resultMapping.putAll(result);
                Map<String,Object> args = (Map<String, Object>) item.get("argsMapping");
                if(args != null)
                    this.argsMapping.putAll(args);

                Map<String,Object> other = (Map<String, Object>) item.get("otherSet");
                if(other != null)
                    this.otherSet.putAll(other);
                break;
            }
        }
    }
}
