/*
 * Builds the data for one shortcut menu: at most one map of name, id, type and isUseCustomTemplate
 * flag, wrapped in a list under the SHORT_CUT alias. With no appId, the business config named by
 * bussId describes the entry. The four list types take the subject of the flow template given by
 * appId. Create, form, query and report types each fill the map only after a permission check for
 * the current user. When no branch fills the map, the reply is still code 1000, with an empty
 * list.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.DataSource;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TemplateType;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TrueOrFalseEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBussinessMenuManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 功能描述：数据源为快捷菜单的类型时业务实现
 */
public class CAPBussinessMenuManagerImpl extends AbstractColumnElementDataManager implements CAPBussinessMenuManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBussinessMenuManagerImpl.class);

    /**
     * Injected through the setters below and used without null checks, so each one must be set
     * before getColumnElementData is called.
     */
    private BusinessManager businessManager4;
    private TemplateManager templateManager;
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private CAP4FormManager cap4FormManager;
    private ReportApi reportApi;
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Holds the keys of the four list types (sent, waiting to send, done, pending). It is filled
     * once in the static block and only read by contains(), so a null or unlisted type falls
     * through to the else branch.
     */
    private static final List<String> dataSourceList = new ArrayList<>();

    static {
        dataSourceList.add(DataSource.LIST_SENT.getKey());
        dataSourceList.add(DataSource.LIST_WAIT_SEND.getKey());
        dataSourceList.add(DataSource.LIST_DONE.getKey());
        dataSourceList.add(DataSource.LIST_PENDING.getKey());
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }


    /**
     * Only bussId is required. A blank type skips the 1001 check, so with an appId present no
     * branch matches and the list comes back empty.
     */
    @Override
    public Map<String, Object> getColumnElementData(Map<String, Object> params) {
        // 构建返回结果对象
        Map<String, Object> result = new HashMap<>();
        String bussId = (String) params.get("bussId");
        String type = (String) params.get("type");
        // 判断必输入的参数是否输入
        if (Strings.isBlank(bussId)) {
            // Code 1001 is returned here only when bussId is blank. The later 1001 returns cover a
            // missing formId.
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bussId or type"));
            return result;
        }
        try {
            // 构建每个栏目的数据返回结果集合
            Map<String, Object> data = new HashMap<>();
            Map<String, Object> menu = new HashMap<>();
            String appId = (String) params.get("appId");
            // Without appId the entry stands for the business itself: appId is set to bussId, and
            // bussId is passed as both ids to the TP_FLOW template check.
            if (Strings.isBlank(appId)) {
                BizConfigBean bizConfigBean = businessManager4.findBizConfigById(Long.valueOf(bussId));
                menu.put("menuName", bizConfigBean.getName());
                menu.put("appId", bussId);
                menu.put("type", type);
                menu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bussId), Long.valueOf(bussId), TemplateType.TP_FLOW.getType()) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
            } else if (dataSourceList.contains(type)) {
                // 业务场景(待发，已发，待办，已办)
                CtpTemplate ctpTemplate = templateManager.getCtpTemplate(Long.valueOf(appId));
                menu.put("menuName", ctpTemplate.getSubject());
                menu.put("appId", appId);
                menu.put("type", type);
                menu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bussId), Long.valueOf(appId), TemplateType.TP_FLOW.getType()) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
            } else {
                // For a flow create entry, formId must be non-blank, although the lookups below
                // read only appId.
                if (DataSource.LIST_CREATE.getKey().equals(type)) {
                    String formId = (String) params.get("formId");
                    if (Strings.isBlank(formId)) {
                        result.put("code", "1001");
                        result.put("message", String.format("this param %s is null!", "formId"));
                        return result;
                    }
                    // 流程发起
                    if (templateManager.isTemplateEnabled(Long.valueOf(appId), AppContext.currentUserId())) {
                        CtpTemplate ctpTemplate = templateManager.getCtpTemplate(Long.valueOf(appId));
                        menu.put("menuName", ctpTemplate.getSubject());
                        menu.put("appId", appId);
                        menu.put("type", type);
                        menu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bussId), Long.valueOf(appId), TemplateType.TP_FLOW.getType()) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                    }
                }
                if (DataSource.UNFLOW_CREATE.getKey().equals(type) || DataSource.UNFLOW_LIST.getKey().equals(type)) {
                    String formId = (String) params.get("formId");
                    if (Strings.isBlank(formId)) {
                        result.put("code", "1001");
                        result.put("message", String.format("this param %s is null!", "formId"));
                        return result;
                    }

                    //表单应用(非流程发起)
                    //判断当前用户是否有数据新建权限
                    if (cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.BindAppForm, Long.parseLong(appId), Long.valueOf(AppContext.currentUserId()), Long.valueOf(Long.parseLong(formId)))) {
                        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
                        // The bind auth entry is looked up by appId within the form read from the
                        // cache, and its name becomes the menu name.
                        FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(appId);
                        menu.put("menuName", formBindAuthBean.getName());
                        menu.put("appId", appId);
                        menu.put("type", type);
                        menu.put("formId", formId);
                        menu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(Long.parseLong(bussId), Long.parseLong(appId), TemplateType.TP_UNFLOW.getType()) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                    }
                }
                // Both query and report entries take their display name from the "name" param,
                // which may be absent. The flag comes from the TP_QUERY check.
                if (DataSource.QUERY_LIST.getKey().equals(type) || DataSource.CACL_LIST.getKey().equals(type)) {
                    if (reportApi.checkAuth(Long.valueOf(appId), AppContext.currentUserId())) {
                        menu.put("menuName", params.get("name"));
                        menu.put("appId", appId);
                        menu.put("type", type);
                        //查询/统计
                        menu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bussId), Long.valueOf(appId), TemplateType.TP_QUERY.getType()) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                    }

                }

                // For CACL_LIST both blocks run. This one repeats the auth check and overwrites
                // isUseCustomTemplate with the TP_CACL result. So a report entry ends with the
                // calculation template type, while a query entry keeps TP_QUERY.
                if (DataSource.CACL_LIST.getKey().equals(type)) {
                    if (reportApi.checkAuth(Long.valueOf(appId), AppContext.currentUserId())) {
                        menu.put("menuName", params.get("name"));
                        menu.put("appId", appId);
                        menu.put("type", type);
                        menu.put("isUseCustomTemplate", capBusinessTemplateManager.isUseCustomTemplate(Long.valueOf(bussId), Long.valueOf(appId), TemplateType.TP_CACL.getType()) ? TrueOrFalseEnum.TRUE.getKey() : TrueOrFalseEnum.FALSE.getKey());
                    }
                }
            }
            // The list holds at most one entry, and it is empty whenever no branch filled the map.
            List<Map<String, Object>> menuArray = new ArrayList<>();
            if (!menu.isEmpty()) {
                menuArray.add(menu);
            }
            data.put(CAPBusinessEnum.ColumnType.SHORT_CUT.getAlias(), menuArray);

            result.put("code", "1000");
            result.put("message", "the operation is success!!!");
            result.put("data", data);
        } catch (BusinessException e) {
            // The params are logged and code 1002 is returned with no "data" key. Number-format
            // errors from the id parsing are not caught here.
            LOGGER.error("CAPBussinessMenuManagerImpl.BusinessException, params=" + params.toString(), e);
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "CAPBussinessMenuManagerImpl.BusinessException"));
        }

        return result;
    }

    /**
     * Returns the shortcut column type as a decimal string, which identifies this manager.
     */
    @Override
    public String getClassId() {
        return String.valueOf(CAPBusinessEnum.ColumnType.SHORT_CUT.getType());
    }

}
