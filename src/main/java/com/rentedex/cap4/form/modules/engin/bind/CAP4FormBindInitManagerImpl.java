/*
 * Builds the application-binding part of a form when its definition is loaded. initDefinitionAttr
 * reads the definition's bind JSON. For a process form it attaches an empty FormBindBean. For
 * other forms it parses the JSON into a FormBindBean and expands each formBindAuthList entry into
 * a FormBindAuthBean carrying field lists, formula, custom buttons and button order. It then
 * attaches the stored module authorisations by module id. Both setters must be called before
 * initDefinitionAttr runs, and getSort reports this initializer's position value of 3.
 */
package com.rentedex.cap4.form.modules.engin.bind;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionInitManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAP4FormBindInitManagerImpl implements CAP4FormDefinitionInitManager {
    
    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormBindInitManagerImpl.class); 
    
    private FormAuthModuleDAO formAuthModuleDAO;
    
    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public void initDefinitionAttr(FormBean formBean, CAPFormDefinition definition) throws BusinessException {
        
        // When the definition has no bind info, formBean.getBind() is left as it was.
        if (Strings.isNotEmpty(definition.getAppbindInfo())) {
            try {
                // Process forms skip JSON parsing entirely; their bind bean holds only the
                // back-reference to the form.
                if (formBean.getFormType() == Enums.FormType.processesForm.getKey()) {
                    FormBindBean bindBean = new FormBindBean();
            		bindBean.setFormBean(formBean);
                    formBean.setBind(bindBean);
                } else {
                    FormBindBean bindBean = (FormBindBean)JSONUtil.parseJSONString(definition.getAppbindInfo(), FormBindBean.class);
                    
                    bindBean.setFormBean(formBean);
                    // Auth beans are built from the raw JSON here, so this must run before the DAO
                    // loop below, which finds them by module id.
                    initBindAuthFromJson(bindBean, definition.getAppbindInfo());
                    List<FormModuleAuth> moduleAuthList = this.formAuthModuleDAO.selectByFormIdAndModuleType(formBean.getId(), Enums.FormModuleAuthModuleType.BindAppForm.getKey());
                    if(Strings.isNotEmpty(moduleAuthList)) {
                        for (FormModuleAuth formModuleAuth : moduleAuthList) {
                           // Lookup key is the module id as a string; a stored auth whose module
                           // id has no matching bind auth is silently dropped.
                           FormBindAuthBean formBindAuthBean = bindBean.getFormBindAuthBean(""+formModuleAuth.getModuleId());
                           if(formBindAuthBean!=null) {
                               formBindAuthBean.getModuleAuthList().add(formModuleAuth);
                           }
                        }
                    }
                    // The bind is set only after every auth is attached, so any failure above
                    // leaves the form without a bind.
                    formBean.setBind(bindBean);
                }
            }
            catch (Exception e) {
                LOGGER.error("解析应用绑定信息时异常: " + formBean.getId(), e);
                // Any failure, including a missing JSON key reached through toString, is rethrown
                // as BusinessException and fails the definition load.
                throw new BusinessException(e);
            }
        }
    }
    
    /**
     * A non-empty map must contain "formBindAuthList", otherwise toString on the null value throws
     * and the caller wraps it. Each element is parsed as a typed bean, then filled field by field
     * from its map.
     */
    private void initBindAuthFromJson(FormBindBean formBindBean,String jsonString) throws BusinessException {
        Map<String, Object> jsonMap = (Map<String, Object>) JSONUtil.parseJSONString(jsonString);
        if(jsonMap.size()>0) {
            String bindAuthStr = jsonMap.get("formBindAuthList").toString();
            if (Strings.isNotEmpty(bindAuthStr)) {
                List<Map<String, Object>> jsonArray = (List<Map<String, Object>>) JSONUtil.parseJSONString(bindAuthStr, List.class);
                for (Map<String, Object> object : jsonArray) {
                    FormBindAuthBean bindAuth =(FormBindAuthBean)JSONUtil.parseJSONString(object.toString(),FormBindAuthBean.class);
                    // The back-link must be set before initBeanFromJson, which reaches the
                    // FormBean through it to load the formula.
                    bindAuth.setFormBindBean(formBindBean);
                    initBeanFromJson(bindAuth, object);
                    formBindBean.addFormBindAuthBean(bindAuth);
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
	private void initBeanFromJson(FormBindAuthBean bindAuth,Map<String, Object> jsonObject) throws BusinessException{
        // Each list is cleared and then replaced with a freshly parsed list. The keys
        // updateAuthList, authList, searchFieldList and formFormula must all be present, or
        // toString on null throws.
        bindAuth.getUpdateAuthList().clear();
        bindAuth.setUpdateAuthList(initSimpleObjectBean(jsonObject.get("updateAuthList").toString()));
        
        bindAuth.getAuthList().clear();
        bindAuth.setAuthList(initSimpleObjectBean(jsonObject.get("authList").toString()));
        
        bindAuth.getSearchFieldList().clear();
        bindAuth.setSearchFieldList(initSimpleObjectBean(jsonObject.get("searchFieldList").toString()));
        
        String formulaJson=jsonObject.get("formFormula").toString();
        Map<String, Object> formulaMap = (Map<String, Object>) JSONUtil.parseJSONString(formulaJson,Map.class);
        // An empty formula object means no formula. Otherwise "value" holds the id, e.g.
        // {"value":"123"} loads formula 123 for the owning form from the cache manager.
        if (!formulaMap.isEmpty()) {
        	Long formulaId=Long.parseLong(formulaMap.get("value").toString());
        	FormFormulaBean ffb=cap4FormCacheManager.loadFormFormulaBean(bindAuth.getFormBindBean().getFormBean(), formulaId);
        	bindAuth.setFormFormulaBean(ffb);
        }
        
        //自定义按钮
        if(jsonObject.containsKey("customBtnList")){
            List<Map<String, Object>> customBtnList = (List<Map<String, Object>>)jsonObject.get("customBtnList");
            bindAuth.setCustomBtnList(customBtnList);
        }
        
        //没有按钮显示顺序信息时先升级
        if(!jsonObject.containsKey("btnShowOrderList")) {
            // Older data without button-order info is upgraded first, so initBtnShowOrderMap below
            // always has order data to work from.
            FormDesignUtil.upgradeBindAuth(bindAuth);
        }
    	
        FormDesignUtil.initBtnShowOrderMap(bindAuth);
    }
    
    @SuppressWarnings("unchecked")
    private List<SimpleObjectBean> initSimpleObjectBean(String sobJsonString) {
        List<SimpleObjectBean> sobList = new ArrayList<SimpleObjectBean>();
        List<Map<String, Object>> jsonArray = (List<Map<String, Object>>) JSONUtil.parseJSONString(sobJsonString, List.class);
        for (Map<String, Object> object : jsonArray) {
            SimpleObjectBean simpleObjectBean = (SimpleObjectBean)JSONUtil.parseJSONString(object.toString(),
                                                                           SimpleObjectBean.class);
            Object extMapObj = object.get("extMap");
            if (null != extMapObj) {
                String extMapJson = extMapObj.toString();
                Map<String,Object> extMap = (Map<String,Object>)JSONUtil.parseJSONString(extMapJson,Map.class);
                for (Map.Entry<String,Object> entry : extMap.entrySet()) {
                    simpleObjectBean.addExtAttr(entry.getKey(), entry.getValue() == null?"" : String.valueOf(entry.getValue()));
                }
            }
            sobList.add(simpleObjectBean);
        }
        return sobList;
    }

    public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
    	this.formAuthModuleDAO = formAuthModuleDAO;
    }
    
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    @Override
    public Integer getSort() {
        return 3;
    }

}
