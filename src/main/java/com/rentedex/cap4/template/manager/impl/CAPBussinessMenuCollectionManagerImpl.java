/*
 * Builds the shortcut list for one business navigation entry. It loads the business config by
 * bussId and gets the menus under that config's menu id that the current user has rights to. Each
 * eligible menu becomes a map of name, id, icon, type and an isUseCustomTemplate flag. The
 * requested type decides which kinds of menu are kept and which extra keys each map gets. The
 * collaborators are injected through the setters, and they must all be set before
 * getColumnElementData runs.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.DataSource;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TemplateType;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TrueOrFalseEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBussinessMenuCollectionManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPBussinessMenuCollectionManagerImpl extends AbstractColumnElementDataManager implements CAPBussinessMenuCollectionManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBussinessMenuCollectionManagerImpl.class);

    /**
     * Set through the setters below and dereferenced without null checks, so each one must be
     * injected before the first call to getColumnElementData.
     */
    private BusinessManager businessManager4;
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private CAP4FormCacheManager cap4FormCacheManager;

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }


    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    /**
     * Needs the params "bussId" and "type", and optionally "client". It returns a map whose "code"
     * is 1000 (success, list under "data"), 1001 (a required param is blank) or 1002 (a
     * BusinessException was caught), along with a "message".
     */
    @Override
    public Map<String, Object> getColumnElementData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String bussId = (String) params.get("bussId");
        String type = (String) params.get("type");
        // 判断必输入的参数是否输入
        if (Strings.isBlank(bussId) || Strings.isBlank(type)) {
            // A blank bussId or type returns at once with code 1001 and no "data" key, before any
            // lookup.
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bussId or type"));
            return result;
        }
        // Every template check below runs Integer.parseInt(client), so client must be numeric.
        // When it is absent, the current user's login sign is used instead. A non-numeric client
        // throws NumberFormatException, which is not a BusinessException and so leaves this
        // method.
        String client = (String) params.get("client");
        if (Strings.isBlank(client)) {
            client = String.valueOf(AppContext.getCurrentUser().getLoginSign());
        }

        try {
            // 构建返回结果对象
            Map<String, Object> data = new HashMap<>();
            List<Map<String, Object>> shortCutArray = new ArrayList<>();
            // 根据业务导航id查询对应的菜单列表
            Long bizId = Long.valueOf(bussId);
            BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizId);
            // 查询当前用户有权限的菜单
            List<PrivMenuBO> hasAuthMenuList = businessManager4.checkMenuAuth(bizConfigBean.getMenuId());
            for (PrivMenuBO privMenuBO : hasAuthMenuList) {
                // Wrapping the menu in a CtpBizConfigItem lets the checks below read its source
                // type, source id, flow menu type, form id, name and icon.
                CtpBizConfigItem ctpBizConfigItem = new CtpBizConfigItem();
                ctpBizConfigItem.setPrivMenuBO(privMenuBO);
                // Menus with source type -1 or the category source type are skipped before any map
                // is built.
                if (ctpBizConfigItem.getSourceType() == -1 || ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_CATG.getKey()) {
                    continue;
                }
                // 每个菜单的数据返回结果集合
                Map<String, Object> privMenu;
                // Each menu gets its own map. "type" starts as the requested type and is only
                // replaced in the ALL_MENU_COLLECTION branch.
                privMenu = new HashMap<>();
                privMenu.put("menuName", ctpBizConfigItem.getName());
                privMenu.put("appId", ctpBizConfigItem.getSourceId().toString());
                privMenu.put("menuIcon", ctpBizConfigItem.getMenuIcon());
                privMenu.put("type", type);
                // When the type maps to no DataSource (null), maps are built but never added, so
                // the reply is success with an empty list.
                DataSource dataSource = DataSource.getDataSourceByKey(type);

                if (dataSource != null) {
                    switch (dataSource) {
                        //全部协同类型菜单
                        case ALL_MENU_COLLECTION:
                            //流程协同类型菜单收藏
                            if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()
                                    && ctpBizConfigItem.getFlowMenuType() == 1 && ctpBizConfigItem.getSourceId() != 0) {
                                // The ALL_MENU_COLLECTION branch applies the four kind checks in
                                // turn. Each match adds the map and overwrites "type" with the
                                // narrower key. For example, a flow-template menu with
                                // flowMenuType 1 and a non-zero source id goes out typed
                                // FLOW_CREATE_MENU_COLLECTION. Its flag comes from the TP_FLOW
                                // template check for this bizId, source id and client.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, ctpBizConfigItem.getSourceId(), TemplateType.TP_FLOW.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                privMenu.put("type", DataSource.FLOW_CREATE_MENU_COLLECTION.getKey());
                                shortCutArray.add(privMenu);
                            }
                            //表单协同类型菜单收藏
                            if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey() &&
                                    ctpBizConfigItem.getFlowMenuType() == 0) {
                                // Form menus are those with the info-manage source type and
                                // flowMenuType 0. They also carry "formId", the item's form
                                // appmain id, and are retyped UNFLOW_MENU_COLLECTION.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, ctpBizConfigItem.getSourceId(), TemplateType.TP_UNFLOW.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                privMenu.put("formId", String.valueOf(ctpBizConfigItem.getFormAppmainId()));
                                privMenu.put("type", DataSource.UNFLOW_MENU_COLLECTION.getKey());
                                shortCutArray.add(privMenu);
                            }

                            //查询类型的菜单收藏
                            if (Enums.SourceType.SOURCE_TYPE_QUERY.getKey() == privMenuBO.getExt12()) {
                                // Query and report menus are matched on privMenuBO.getExt12()
                                // rather than the item's source type, and their template check is
                                // passed getExt17() as the id.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, privMenuBO.getExt17(), TemplateType.TP_QUERY.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                privMenu.put("type", DataSource.QUERY_MENU_COLLECTION.getKey());
                                shortCutArray.add(privMenu);
                            }

                            //统计
                            if (Enums.SourceType.SOURCE_TYPE_REPORT.getKey() == privMenuBO.getExt12()) {
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, privMenuBO.getExt17(), TemplateType.TP_CACL.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                privMenu.put("type", DataSource.CACL_MENU_COLLECTION.getKey());
                                shortCutArray.add(privMenu);
                            }
                            break;
                        //流程协同类型菜单收藏
                        case FLOW_CREATE_MENU_COLLECTION:
                            if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey()
                                    && ctpBizConfigItem.getFlowMenuType() == 1 && ctpBizConfigItem.getSourceId() != 0) {
                                // Same condition and TP_FLOW check as the flow part of
                                // ALL_MENU_COLLECTION, but "type" stays as requested and no extra
                                // keys are added.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, ctpBizConfigItem.getSourceId(), TemplateType.TP_FLOW.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                shortCutArray.add(privMenu);
                            }
                            break;
                        //表单协同类型菜单收藏
                        case UNFLOW_CREATE_MENU_COLLECTION:
                            // 构建菜单的基本信息
                            if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey() &&
                                    ctpBizConfigItem.getFlowMenuType() == 0) {
                                // Form menus for this type are kept only if their form binding has
                                // an ADD auth entry that yields a view for the caller's platform.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, ctpBizConfigItem.getSourceId(), TemplateType.TP_UNFLOW.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                privMenu.put("formId", String.valueOf(ctpBizConfigItem.getFormAppmainId()));
                                // 查询表单绑定信息
                                FormBean formBean = cap4FormCacheManager.getForm(ctpBizConfigItem.getFormAppmainId());
                                // The form is read from the form cache by the item's form appmain
                                // id, and its bind auth is looked up by the item's source id as a
                                // string.
                                FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(ctpBizConfigItem.getSourceId()));
                                // 获取新建权限配置信息
                                SimpleObjectBean add = formBindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ADD.getKey());
                                // With no ADD entry the map is never added and the menu is
                                // dropped.
                                if (add != null) {
                                    // PC clients use the ADD value and mobile clients use its
                                    // phone value. A client matching neither platform type adds
                                    // nothing. The value must hold at least one dot, with the view
                                    // id before it and the auth id after it.
                                    if (Strings.isNotBlank(add.getValue()) && CAPBusinessEnum.Platform.PC.getType() == Integer.parseInt(client)) {
                                        String[] viewIdAndAuthId = add.getValue().split("\\.");
                                        // Example: a value of "12.34" gives viewId "12" and authId
                                        // "34".
                                        privMenu.put("viewId", viewIdAndAuthId[0]);
                                        privMenu.put("authId", viewIdAndAuthId[1]);
                                        shortCutArray.add(privMenu);
                                    }
                                    if (Strings.isNotBlank(add.getPhoneValue()) && CAPBusinessEnum.Platform.MOBILE.getType() == Integer.parseInt(client)) {
                                        String[] viewIdAndAuthId2 = add.getPhoneValue().split("\\.");
                                        privMenu.put("phoneViewId", viewIdAndAuthId2[0]);
                                        privMenu.put("phoneAuthId", viewIdAndAuthId2[1]);
                                        shortCutArray.add(privMenu);
                                    }
                                }
                            }
                            break;
                        //表单模板菜单收藏
                        case UNFLOW_MENU_COLLECTION:
                            if (ctpBizConfigItem.getSourceType() == Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey() &&
                                    ctpBizConfigItem.getFlowMenuType() == 0) {
                                // Like the form part of ALL_MENU_COLLECTION but keeps the
                                // requested type. It needs no bind auth lookup, so a form menu is
                                // listed whether or not it has an ADD entry.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, ctpBizConfigItem.getSourceId(), TemplateType.TP_UNFLOW.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                privMenu.put("formId", String.valueOf(ctpBizConfigItem.getFormAppmainId()));
                                shortCutArray.add(privMenu);
                            }
                            break;
                        //查询类型的菜单收藏
                        case QUERY_MENU_COLLECTION:
                            if (Enums.SourceType.SOURCE_TYPE_QUERY.getKey() == privMenuBO.getExt12()) {
                                // Matched on ext12 as in the ALL branch. The flag comes from the
                                // TP_QUERY check against ext17.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, privMenuBO.getExt17(), TemplateType.TP_QUERY.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                shortCutArray.add(privMenu);
                            }
                            break;
                        //统计
                        case CACL_MENU_COLLECTION:
                            if (Enums.SourceType.SOURCE_TYPE_REPORT.getKey() == privMenuBO.getExt12()) {
                                // Report menus use the TP_CACL template type instead of TP_QUERY.
                                privMenu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(bizId, privMenuBO.getExt17(), TemplateType.TP_CACL.getType(), Integer.parseInt(client)) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                                shortCutArray.add(privMenu);

                            }
                            break;
                    }
                }
            }

            // The list is stored under the SHORT_CUT column alias, even though getClassId reports
            // the menu-collection type.
            data.put(CAPBusinessEnum.ColumnType.SHORT_CUT.getAlias(), shortCutArray);

            result.put("code", "1000");
            result.put("message", "the operation is success!!!");
            result.put("data", data);
        } catch (BusinessException e) {
            // The full params map is logged. The reply carries code 1002 and no "data" key.
            LOGGER.error("CAPBussinessMenuCollectionManagerImpl.BusinessException, params=" + params.toString(), e);
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "CAPBussinessMenuCollectionManagerImpl.BusinessException"));
        }

        return result;
    }

    /**
     * Returns the menu-collection column type as a decimal string, as the identifier of this
     * manager.
     */
    @Override
    public String getClassId() {
        return String.valueOf(CAPBusinessEnum.ColumnType.MENU_COLLECTION.getType());
    }
}
