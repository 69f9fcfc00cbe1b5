/*
 * Exports a business application's configuration as a "bizconfig" map, and on import rebuilds,
 * saves, rolls back and re-targets it. Export adds the application's forms to the shared
 * BusinessDataBean and registers the icon and logic-image file ids as attachments. Import builds a
 * CapBizConfig and its menu items with remapped ids and icon file ids, then keeps them as a
 * BizConfigBean on that same bean. saveImportData applies verify info and setup parameters, binds
 * the forms, saves and reloads. Authorization is a comma-separated string of "type|id" entries
 * paired by position with a "、"-separated name string; redirectBusiness reports the entries whose
 * organization is not found, mergeRedirectData swaps in replacements, and finalSaveRedirectData
 * activates the application and saves it.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class BusinessModuleExportManager4BizConfig extends AbstractBusinessModuleExportManager {

    /**
     * Both managers are set through the setters at the end of the class and are used without null
     * checks.
     */
    private BusinessManager businessManager4;
    private CapBizConfigItemManager capBizConfigItemManager;
    private final Log logger = CtpLogFactory.getLog(BusinessModuleExportManager4BizConfig.class);

    @Override
    public Integer getSort() {
        return 1;
    }

    @Override
    public void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException {
        BizConfigBean bizConfigBean = businessDataBean.getBizConfigBean();
        if (bizConfigBean != null) {
            Long bizConfigId = bizConfigBean.getId();
            // Every form of this application is appended to the bean's form list, the same list
            // saveImportData binds to the application on import.
            businessDataBean.getFormBeanList().addAll(businessManager4.getFormBeanListByBizId(bizConfigId));

            Map<String, Object> bizConfigMap = bizConfigBean.getJsonMap4BizExport();

            String bizIcon = ParamUtil.getString(bizConfigMap, "bizIcon");
            // The icon URL's fileId and the logic image id below are both registered as "bizImage"
            // attachments; a non-numeric id makes Long.parseLong throw.
            setIconFieldId(bizIcon, businessDataBean);
            String bizLogicImgId = ParamUtil.getString(bizConfigMap, "bizLogicImgId");
            if (Strings.isNotEmpty(bizLogicImgId)) {
                businessDataBean.addUnifiedExportAttachment("bizImage", Long.parseLong(bizLogicImgId));
            }

            List<Map<String, Object>> bizConfigMenuList = bizConfigBean.getJsonMap4MenuExport();

            if (Strings.isNotEmpty(bizConfigMenuList)) {
                for (Map<String, Object> menuMap : bizConfigMenuList) {
                    String menuIcon = ParamUtil.getString(menuMap, "menuIcon");
                    setIconFieldId(menuIcon, businessDataBean);
                }
            }
            // Menus are stored under "menus", the key importData reads them back from.
            bizConfigMap.put("menus", bizConfigMenuList);
            bizConfigMap.put("authValue", bizConfigBean.getAuthValue());
            bizConfigMap.put("authText", bizConfigBean.getAuthText());
            //是否是自定义首页
            int bizPage = 0;
            if (BusinessUtil.isBizPage(bizConfigBean)) {
                bizPage = 1;
            }
            bizConfigMap.put("bizPage", bizPage);
            rootMap.put("bizconfig", bizConfigMap);
        }

    }

    /**
     * Takes the text between "fileId=" and the next "&". For example, "...?fileId=123&w=1" gives
     * 123. Without a following "&" the id runs to the end of the URL, and a non-numeric id throws
     * on parse.
     */
    private void setIconFieldId(String bizIcon, BusinessDataBean businessDataBean) {
        if (Strings.isNotEmpty(bizIcon) && bizIcon.indexOf("fileId=") != -1) {
            int idIndex = bizIcon.indexOf("fileId=") + "fileId=".length();
            int endIndex = bizIcon.indexOf("&", idIndex);
            String fieldId = bizIcon.substring((idIndex), endIndex == -1 ? bizIcon.length() : endIndex);
            businessDataBean.addUnifiedExportAttachment("bizImage", Long.parseLong(fieldId));
        }
    }

    /**
     * Finds the fileId the same way setIconFieldId does and swaps in the id businessDataBean maps
     * it to, so "a?fileId=123&w=1" with 123 mapped to 456 becomes "a?fileId=456&w=1". Without a
     * mapping the icon is returned unchanged. String.replace changes every occurrence of the old
     * id text in the URL, not only the one after fileId=.
     */
    private String recoveryFieldId(BusinessDataBean businessDataBean, String icon) {
        if (Strings.isNotEmpty(icon) && icon.indexOf("fileId=") != -1) {
            int idIndex = icon.indexOf("fileId=") + "fileId=".length();
            int endIndex = icon.indexOf("&", idIndex);
            String fieldId = icon.substring((idIndex), endIndex == -1 ? icon.length() : endIndex);
            String newFieldId = businessDataBean.getNewFileID(fieldId);
            if (Strings.isNotEmpty(newFieldId)) {
                icon = icon.replace(fieldId, newFieldId);
            }
        }
        return icon;
    }

    @Override
    public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        // Without a "bizconfig" entry nothing is imported and the bean's config is left as it was.
        if (dataMap != null && dataMap.containsKey("bizconfig")) {
            Map<String, Object> bizConfigMap = (Map<String, Object>)dataMap.get("bizconfig");
            CapBizConfig capBizConfig = new CapBizConfig(businessDataBean, bizConfigMap);
            List<CtpBizConfigItem> ctpBizConfigItemList = new ArrayList<CtpBizConfigItem>();
            List<Map<String, Object>> bizConfigMenuList = (List<Map<String, Object>>) bizConfigMap.get("menus");
            if (Strings.isNotEmpty(bizConfigMenuList)) {
                for (Map<String, Object> menuMap : bizConfigMenuList) {
                    CtpBizConfigItem ctpBizConfigItem = new CtpBizConfigItem(businessDataBean, menuMap);
                    ctpBizConfigItem.setMenuId(UUIDLong.longUUID());//子菜单 不复用ID
                    // Each menu is tied to the id that the CapBizConfig constructor gave the
                    // imported config.
                    ctpBizConfigItem.setBizConfigId(capBizConfig.getId());
                    // The menu's source id and form id are remapped through genNewIdByOldId, so
                    // they carry the ids the bean assigns for this import.
                    ctpBizConfigItem.setSourceId(businessDataBean.genNewIdByOldId(ctpBizConfigItem.getSourceId()));
                    ctpBizConfigItem.setMenuIcon(recoveryFieldId(businessDataBean, ctpBizConfigItem.getMenuIcon()));
                    ctpBizConfigItem.setFormAppmainId(businessDataBean.genNewIdByOldId(ctpBizConfigItem.getFormAppmainId()));
                    ctpBizConfigItemList.add(ctpBizConfigItem);
                }
            }
            String bizIcon = capBizConfig.getBizIcon();
            // The application icon's fileId is remapped in the same way as each menu icon.
            capBizConfig.setBizIcon(recoveryFieldId(businessDataBean, bizIcon));


            //是否自定义驾驶舱

            capBizConfig.putExtraAttr("BIZ_PAGE_VALUE", ParamUtil.getInt(bizConfigMap, "bizPage").intValue());
            BizConfigBean bizConfigBean = new BizConfigBean(capBizConfig);
            bizConfigBean.setAuthValue(ParamUtil.getString(bizConfigMap, "authValue", ""));
            bizConfigBean.setAuthText(ParamUtil.getString(bizConfigMap, "authText", ""));
            bizConfigBean.setItems(ctpBizConfigItemList);
            // The page flag is also stored on the bean, because saveImportData reads it back from
            // the bean's extra attributes.
            bizConfigBean.putExtraAttr("BIZ_PAGE_VALUE", ParamUtil.getInt(bizConfigMap, "bizPage").intValue());
            businessDataBean.setBizConfigBean(bizConfigBean);
        }
    }


    @Override
    public void saveImportData(BusinessDataBean businessDataBean, List directSaveList) throws BusinessException {
        BizConfigBean bizConfigBean = businessDataBean.getBizConfigBean();
        CapBizConfig capBizConfig = bizConfigBean.getConfig();
    	// The auth value string is copied onto the config as "BIZ_AUTHORITY_VALUE" before saving.
    	capBizConfig.putExtraAttr("BIZ_AUTHORITY_VALUE", bizConfigBean.getAuthValue());
        //读取许可信息
        if (businessDataBean.getParams().get("verifyInfo") != null && businessDataBean.getParams().get("verifyInfo") instanceof Map) {
            // Every verifyInfo entry is copied into the config's extra map. The config id is then
            // replaced by the id mapped from "resultAppId", which must be present and numeric.
            Map verifyInfo = (Map)businessDataBean.getParams().get("verifyInfo");
            capBizConfig.getExtraMap().putAll(verifyInfo);
            Long appId = Long.valueOf(verifyInfo.get("resultAppId").toString());
            capBizConfig.setId(businessDataBean.genNewIdByOldId(appId));
            // Boolean.valueOf ignores case, so "true" and "TRUE" both mark a trial, and a missing
            // value falls back to "false".
            boolean trial = Boolean.valueOf(ParamUtil.getString(verifyInfo, "trial", "false")).booleanValue();
            if(trial){
                capBizConfig.setTrial(BizEnums.BizTrial.trial.getKey());
            }else{
                capBizConfig.setTrial(BizEnums.BizTrial.noTrial.getKey());
            }
            try {
                // The end time must be in "yyyy-MM-dd HH:mm:ss" form; if parsing fails, the error
                // is logged and this step sets no end date.
                capBizConfig.setEndDate(DateUtil.parse(ParamUtil.getString(verifyInfo, "endtime"), "yyyy-MM-dd HH:mm:ss"));
            } catch (ParseException e) {
            	logger.error("日期转换错误！" + ParamUtil.getString(verifyInfo, "endtime"), e);
            }
        }
        //是否自定义驾驶舱
        if(bizConfigBean.getExtraAttr("BIZ_PAGE_VALUE")!=null){
            // importData stores the flag as an int, which autoboxing turns into the Integer this
            // cast expects.
            capBizConfig.putExtraAttr("BIZ_PAGE_VALUE", ((Integer) bizConfigBean.getExtraAttr("BIZ_PAGE_VALUE")).intValue());
        }
        //判断是否是在线应用
        Map<String, Object> onlineParam = businessDataBean.getParams();
        if (onlineParam != null) {
            // The version parameter replaces the config's version only for "online" setups, and
            // only when it is non-empty.
            String onLineFlag = ParamUtil.getString(onlineParam, "setupType", "");
            if ("online".equals(onLineFlag)) {
                String bizVersion = ParamUtil.getString(onlineParam, "version");
                if (Strings.isNotEmpty(bizVersion)) {
                    capBizConfig.setBizVersion(bizVersion);
                }
            }
            // sourceValue defaults to the Import source key and is saved both as the create type
            // and as "BIZ_SOURCE_VALUE".
            int sourceValue = ParamUtil.getInt(onlineParam, "sourceValue", BizEnums.BizCreateSourceType.Import.getKey());
            capBizConfig.setBizCreateType(sourceValue);
            capBizConfig.putExtraAttr("BIZ_SOURCE_VALUE", sourceValue);//记录应用来源类型
        }
        List<FormBean> formBeanList = businessDataBean.getFormBeanList();
        // 先绑定表单与应用的关系，再保存应用及菜单
        capBizConfigItemManager.importBizFormRelation(formBeanList, capBizConfig.getId());
        businessManager4.doSaveBizConfig4Import(capBizConfig, bizConfigBean.getItems());
        // Reloads the saved config by the bean's id. When it is found, it replaces the bean on
        // businessDataBean, and the imported auth value, text and items are copied onto it only
        // when both auth strings are non-empty.
        BizConfigBean bizConfigBeanNew = businessManager4.findBizConfigById(bizConfigBean.getId());
        if (bizConfigBeanNew != null) {
            businessDataBean.setBizConfigBean(bizConfigBeanNew);

            //已有授权信息时直接设定到新查出的应用上
            if (Strings.isNotEmpty(bizConfigBean.getAuthValue()) && Strings.isNotEmpty(bizConfigBean.getAuthText())) {
                bizConfigBeanNew.setAuthText(bizConfigBean.getAuthText());
                bizConfigBeanNew.setAuthValue(bizConfigBean.getAuthValue());
                if (Strings.isNotEmpty(bizConfigBean.getItems())) {
                    bizConfigBeanNew.setItems(bizConfigBean.getItems());
                }
            }
        }

    }

    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        // A null bean or null config means there is nothing to roll back. Exceptions from the
        // rollback propagate here, unlike in clearBusinessData, which logs them.
        if (businessDataBean != null) {
            BizConfigBean bizConfigBean = businessDataBean.getBizConfigBean();
            if (bizConfigBean != null) {
                businessManager4.cap4BizImportRollBack(bizConfigBean.getId());
            }
        }

    }

    /**
     * 取消导入时 根据导入的业务id 清除导入数据
     *
     * @param bizConfigBean
     */
    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        if (bizConfigBean != null) {
            try {
                businessManager4.cap4BizImportRollBack(bizConfigBean.getId());
            } catch (Exception e) {
            	logger.error("取消应用安装异常：" + e.getMessage(),e);
            }
        }
    }

    /**
     * 重定向应用
     *
     * @param businessRedirectDataBean
     * @param businessDataBean
     * @throws BusinessException
     */
    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean) throws BusinessException {
        BizConfigBean bizConfigBean = businessDataBean.getBizConfigBean();
        String authValue = bizConfigBean.getAuthValue();
        String authText = bizConfigBean.getAuthText();
        if (Strings.isNotEmpty(authValue) && Strings.isNotEmpty(authText)) {
            // Value entries are "type|id" split on commas and names are split on "、", paired by
            // index, so authText needs at least as many entries as authValue and each value entry
            // needs a "|".
            String[] authValueArray = authValue.split(",");
            String[] authTextArray = authText.split("、");
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            for (int i = 0; i < authValueArray.length; i++) {
                String[] authData = authValueArray[i].split("\\|");
                String orgType = authData[0];
                String orgId = authData[1];
                // Only entries whose organization can't be found are reported. For example, with
                // authValue "t|11,t|22" and authText "A、B", if 22 is not found, a result keyed by
                // createKey("t", "B") records old id "22" and old name "B".
                V3xOrgEntity entity = orgManager.getEntity(orgType, Long.valueOf(Long.parseLong(orgId)));
                if (null == entity) {
                    String orgName = authTextArray[i];
                    String key = BusinessRedirectDataBean.createKey(orgType, orgName);

                    BusinessRedirectResultBean4Authorization authorization = new BusinessRedirectResultBean4Authorization();
                    authorization.setAuthorizationType(BusinessRedirectResultBean4Authorization.AuthorizationType.APPLICATION.name());
                    authorization.setSourceId(bizConfigBean.getId());
                    authorization.setOldValue4Show(orgName);
                    authorization.setOldValue4System(orgId);
                    authorization.setOrgType(orgType);
                    businessRedirectDataBean.addResultBean(key, authorization);
                    // The detail map records where the authorization sits, its kind and the
                    // application name, all under the same key as the result bean.
                    Map<String, String> valueMap = new HashMap<String, String>();
                    valueMap.put(BusinessEnums.AuthorizationDetailKey.LOCATION.getKey(), "授权明细");
                    valueMap.put(BusinessEnums.AuthorizationDetailKey.TYPE.getKey(), "应用");
                    valueMap.put(BusinessEnums.AuthorizationDetailKey.AUTH_ITEM.getKey(), bizConfigBean.getName());
                    businessRedirectDataBean.addRedirectDetail(key, authorization.getCategory(), valueMap);
                }
            }
        }
    }

    /**
     * 用重定向结果替换应用授权范围中的旧值
     *
     * @param redirectData
     * @param bizConfigBean
     * @throws BusinessException
     */
    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean) throws BusinessException {
        if (bizConfigBean != null) {
            // Only results under "authorization" whose type is APPLICATION are applied; both auth
            // strings must be non-empty.
            List<Map<String, Object>> authList = redirectData.get("authorization");
            if (Strings.isNotEmpty(authList)) {
                String authValue = bizConfigBean.getAuthValue();
                String authText = bizConfigBean.getAuthText();
                if (Strings.isNotEmpty(authText) && Strings.isNotEmpty(authValue)) {
                    for (Map<String, Object> authMap : authList) {
                        String authorizationType = ParamUtil.getString(authMap, "authorizationType");
                        if (BusinessRedirectResultBean4Authorization.AuthorizationType.APPLICATION.name().equals(authorizationType)) {
                            String oldValue4System = ParamUtil.getString(authMap, "oldValue4System");
                            String newValue4Show = ParamUtil.getString(authMap, "newValue4Show");
                            String newValue4System = ParamUtil.getString(authMap, "newValue4System");
                            // Both arrays are re-split from the updated strings for each result,
                            // so several replacements build on each other. For example,
                            // "t|22,t|33" with "A、B" and a result mapping 22 to 44 shown as "C"
                            // gives "t|44,t|33" and "C、B".
                            String[] authValueArray = authValue.split(",");
                            String[] authTextArray = authText.split("、");
                            for (int i= 0 ; i<authValueArray.length; i++) {
                                String[] authData = authValueArray[i].split("\\|");
                                // Matching compares the id part exactly, but the replacement then
                                // changes every occurrence of the old id text within that entry.
                                if (oldValue4System.equals(authData[1])) {
                                    authValueArray[i] = authValueArray[i].replace(oldValue4System, newValue4System);
                                    authTextArray[i] = newValue4Show;
                                }
                            }

                            authValue = Strings.join(",", authValueArray);
                            authText = Strings.join("、", authTextArray);
                        }

                    }
                    bizConfigBean.setAuthValue(authValue);
                    bizConfigBean.setAuthText(authText);
                }
            }
        }
    }

    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        CapBizConfig capBizConfig = bizConfigBean.getConfig();
        // The config is marked Activated and given the merged auth value before saving. Any
        // failure is logged and rethrown as a BusinessException that carries only the message.
        capBizConfig.setBizState(BizEnums.BizState.Activated.getKey());

        capBizConfig.putExtraAttr("BIZ_AUTHORITY_VALUE", bizConfigBean.getAuthValue());
        try {
            businessManager4.doSaveOrUpdateBizConfig(capBizConfig);
        } catch (Exception e) {
        	logger.error("导入应用保存异常："+e.getMessage(),e);
            throw new BusinessException(e.getMessage());
        }
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
        this.capBizConfigItemManager = capBizConfigItemManager;
    }

}
