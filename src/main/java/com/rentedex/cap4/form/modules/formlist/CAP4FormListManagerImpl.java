/*
 * Serves the form-list management screens: listing forms and templates, publishing, enabling,
 * disabling, deleting, reassigning owners, export, pre-delete checks, category trees and a
 * data-dictionary view. Nearly every method reads form beans and owners from the shared CAP4 form
 * cache manager, changes the matching rows through that manager's DAOs, and then writes the bean
 * back or re-initialises the cache entry so cache and database agree. The bulk operations take a
 * comma-separated id string and skip forms the current user may not edit; deleteForms also skips
 * forms missing from the cache. They finish with one batched application-log entry, and delete,
 * disable and enable also refresh the business-menu cache. Collaborators are injected through
 * setters; only the body-content and report beans are fetched by name from the application
 * context.
 */
package com.rentedex.cap4.form.modules.formlist;

import com.rentedex.apps.seeyonreport.api.SeeyonreportApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.component.ComparatorCtpTemplate;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.cap4.form.modules.importandexport.BusinessImportAndExportManager;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.util.StringUtils;
import com.rentedex.cap4.form.util.TreeNodeUtil;
import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseDetail;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseTemplateRole;
import com.rentedex.ctp.common.po.supervise.CtpSupervisor;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.common.supervise.manager.SuperviseManager;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.ComparatorTemplateBOPub;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.common.template.vo.TemplateCategory;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.OrgConstants.Role_NAME;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.privilege.manager.MenuCacheManager;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.CommonTools;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.logging.Log;
import org.dom4j.Element;

import www.seeyon.com.biz.enums.BizOperationEnum;

public class CAP4FormListManagerImpl implements CAP4FormListManager {
    /**
     * Shared logger; the per-row member lookups and table counts log their failures here and carry
     * on with the next item instead of aborting the request.
     */
    private static final Log logger = CtpLogFactory.getLog(CAP4FormListManagerImpl.class);

    /**
     * Central dependency: it supplies cached form beans and owners plus every DAO this class
     * writes through, so it must be set before nearly any public method is called.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    private FormCacheManager formCacheManager;
    private FileManager fileManager;
    private CAP4FormManager cap4FormManager;
    private TemplateManager templateManager;
    private SuperviseManager superviseManager;
    private OrgManager orgManager;
    private AppLogManager appLogManager;
    /**
     * Workflow API, used here only to delete the workflow template behind each process template
     * when a form is deleted.
     */
    private WorkflowApiManager wapi;
    private EnumManager enumManagerNew;
    private SerialNumberManager serialNumberManager;
    private CAP4SerialNumberManager cap4SerialNumberManager;
    private CAP4FormBindDesignManager cap4FormBindDesignManager;

    private MenuCacheManager menuCacheManager;

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    private SeeyonreportApi seeyonreportApi;

    private CAP4FormDesignManager cap4FormDesignManager;
    private BusinessImportAndExportManager businessImportAndExportManager;

    private ICAP4MagicManager cap4MagicManager;
    private BusinessManager businessManager4;
    private CapRunningLogManager capRunningLogManager;


    /**
     * Builds one page of the form list for the current user. The incoming filters are normalised,
     * owner and account are forced to the caller's own, the DAO fills the page, and each row is
     * then rewritten from raw codes and ids into display text. The FlipInfo passed in is returned
     * with its data replaced by the decorated rows.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner, Role_NAME.AccountAdministrator})
    public FlipInfo showFormList(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // A null filter map is replaced so the ownerId and orgAccountId entries below can always
        // be written.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // The formid filter arrives as a comma-separated string and is replaced by the parsed id
        // list before the DAO sees it, e.g. "11,12" becomes [11, 12].
        if (params.containsKey("formid")) {
            params.put("formid", CommonTools.parseStr2Ids(ParamUtil.getString(params, "formid")));
        }

        // Owner and account come from the session, so any ownerId or orgAccountId sent by the
        // client are overwritten before the query runs.
        Long owners = AppContext.currentUserId();

        params.put("ownerId", owners);
        params.put("orgAccountId", AppContext.currentAccountId());
        getStatusByCap4State(params);

        List<Map<String, Object>> listMap = cap4FormCacheManager.getCap4FormDefinitionDAO().showFormList(fi, params);
        for (Map<String, Object> map : listMap) {
            int state = ParamUtil.getInt(map, "state");
            int publishFlag = ParamUtil.getInt(map, "publishFlag", 0);
            int useFlag = ParamUtil.getInt(map, "useFlag");

            // 表单类型
            map.put("formTypeName", Enums.FormType.getEnumByKey(ParamUtil.getInt(map, "formType")).getValue());

            // State and flag values are read with ParamUtil, written back as ints and paired with
            // their enum text; publishFlag falls back to 0 when the row lacks it.
            map.put("state", state);
            map.put("useFlag", useFlag);
            map.put("useFlagText", Enums.FormUseFlagEnum.getEnumByKey(useFlag).getText());
            map.put("publishFlag", publishFlag);
            map.put("publishFlagText", Enums.FormPublishFlagEnum.getEnumByKey(publishFlag).getText());
            // createTime is turned into a formatted string here, so every later step that reads it
            // sees text, not a Date.
            map.put("createTime", DateUtil.formatDateTime((Date) map.get("createTime")));

            // 表单分类
            String categoryName = ParamUtil.getString(map, "cataName");
            // The category name may be an i18n key; the localised text replaces it only when the
            // lookup returns something non-empty, otherwise the raw name stays.
            if (Strings.isNotEmpty(categoryName)) {
                String i18nName = ResourceUtil.getString(categoryName);
                if (Strings.isNotEmpty(i18nName)) {
                    categoryName = i18nName;
                }
                map.put("cataName", categoryName);
            }
            // A missing modifyTime falls back to createTime, which by now is already formatted
            // text and is parsed back through DateUtil.toDate, whereas the other branch stores
            // formatted text.
            if (map.get("modifyTime") == null) {
                map.put("modifyTime", DateUtil.toDate(map.get("createTime").toString()));
            } else {
                map.put("modifyTime", DateUtil.formatDateTime((Date) map.get("modifyTime")));
            }

            // ownerId is overwritten with the member's display name; if the member is not found or
            // the lookup throws, the numeric id stays and the error is only logged.
            if (orgManager != null) {
                try {
                    V3xOrgMember member = orgManager.getMemberById(ParamUtil.getLong(map, "ownerId"));
                    if (member != null) {
                        map.put("ownerId", member.getName());
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }

            // A cache miss is logged and the form re-initialised once; if it is still missing
            // afterwards, a second log line is written and the row is kept in the page anyway.
            Long formId = ParamUtil.getLong(map, "id");
            FormBean fb = cap4FormCacheManager.getForm(formId);
            if (fb == null) {
                logger.error("表单:" + formId + "在缓存中找不到数据");

                cap4FormCacheManager.initForm(formId);
                fb = cap4FormCacheManager.getForm(formId);
                if (fb == null) {
                    logger.error("表单:" + formId + "重新初始化之后在缓存中还是找不到数据");
                }
            }

            // categoryId is replaced with the category's display name through getCatgName, which
            // gives an empty string when no category is found.
            CtpTemplateCategory ctc = templateManager.getCtpTemplateCategory(ParamUtil.getLong(map, "categoryId"));
            map.put("categoryId", this.getCatgName(ctc));
        }

        fi.setData(listMap);

        return fi;
    }

    /**
     * Supplies the filter options for the form-list screen: template categories, whether the
     * caller is an administrator, and code-to-text maps for the publish and use flags.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner, Role_NAME.AccountAdministrator})
    public Map<String, Object> initFormMgrInfo() throws Exception {
        Map<String, Object> returnMap = new HashMap<String, Object>();

        returnMap.put("catgs", cap4FormDesignManager.getFormTemplateCategorys());
        returnMap.put("isAdmin", AppContext.isAdministrator());

        // Every publish-flag value of the enum is offered as a choice.
        Map<Integer, String> formState = new HashMap<Integer, String>();
        for (Enums.FormPublishFlagEnum formPublishFlagEnum : Enums.FormPublishFlagEnum.values()) {
            formState.put(formPublishFlagEnum.getKey(), formPublishFlagEnum.getText());
        }
        returnMap.put("publishFlag", formState);

        // The use-flag choices are added by explicit key, only disabled and enabled, rather than
        // by iterating the enum.
        Map<Integer, String> formUseFlag = new HashMap<Integer, String>();
        formUseFlag.put(Enums.FormUseFlagEnum.disabled.getKey(), Enums.FormUseFlagEnum.disabled.getText());
        formUseFlag.put(Enums.FormUseFlagEnum.enabled.getKey(), Enums.FormUseFlagEnum.enabled.getText());
        returnMap.put("useFlag", formUseFlag);

        return returnMap;
    }

    /**
     * Flattens a category subtree depth-first, each child listed before its own descendants.
     * Children come from the parent's extra attribute named extName, and each name is prefixed
     * with spaceNum spaces, growing by three per level: with spaceNum 0 a child is unindented, a
     * grandchild gets three spaces and a great-grandchild six.
     */
    @SuppressWarnings("unchecked")
    private List<TemplateCategory> getSubCatg4Show(CtpTemplateCategory parent, int spaceNum, String extName) {

        List<TemplateCategory> subCatg = new ArrayList<TemplateCategory>();

        // A missing or empty children attribute ends the recursion and yields an empty list for
        // that branch.
        List<CtpTemplateCategory> children = (List<CtpTemplateCategory>) parent.getExtraAttr(extName);
        if (Strings.isNotEmpty(children)) {
            for (CtpTemplateCategory category : children) {
                // setName changes the category object itself before it is wrapped, so the indented
                // name stays on that object; running this again over the same objects would indent
                // them twice.
                category.setName(StringUtils.space(spaceNum) + category.getName());
                subCatg.add(new TemplateCategory(category));
                subCatg.addAll(this.getSubCatg4Show(category, spaceNum + 3, extName));
            }
        }

        return subCatg;

    }

    /**
     * Collapses the stored state and use flag into one display state: a disabled use flag wins and
     * is returned as is, an official state comes next and is returned as is, and anything else
     * maps to the unpublished display key.
     */
    @SuppressWarnings("unused")
    private int getCap4State(int state, int useFlag) {
        // 停用直接显示，不关这个已废弃状态什么事
        if (useFlag == Enums.FormUseFlagEnum.disabled.getKey()) {
            return useFlag;
        }
        // 已启用的显示出定稿即为已启用，否则为未启用
        if (state == Enums.FormStateEnum.official.getKey()) {
            return state;
        }

        return Enums.Cap4FormDisPlayStateEnum.unpublished.getKey();
    }

    // 状态参数从cap4的状态转换成原数据库的发布、启用状态
    private void getStatusByCap4State(Map<String, Object> map) {
        // Only keys already present are touched, each coerced to an int with 0 as ParamUtil's
        // default, so an absent filter stays absent instead of becoming 0.
        if (map != null) {
            if (map.containsKey("publishFlag")) {
                map.put("publishFlag", ParamUtil.getInt(map, "publishFlag", 0));
            }
            if (map.containsKey("useFlag")) {
                map.put("useFlag", ParamUtil.getInt(map, "useFlag", 0));
            }
        }
    }

    /**
     * Deletes each listed form the caller may edit together with what hangs on it: resources,
     * process templates with their permissions and workflows, write-back permissions, body
     * content, serial-number bindings, enum references, formulas, custom functions, relations, the
     * owner row, business relations, magic entries, scheduled jobs and trigger record tables.
     * Per-form cleanup runs inside the loop; trigger-table drops and definition rows are removed
     * in bulk afterwards. It returns true however many forms were actually removed.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public boolean deleteForms(String formIds) throws BusinessException {
        User user = AppContext.getCurrentUser();

        // An empty id list skips all work, including the log entry and the menu refresh.
        List<Long> idList = CommonTools.parseStr2Ids(formIds);
        if (Strings.isNotEmpty(idList)) {
            List<CAPFormDefinition> definitionList = new ArrayList<CAPFormDefinition>();
            List<String[]> labelsList = new ArrayList<String[]>();
            List<String> sqlList = new ArrayList<String>();

            for (Long formId : idList) {
                // Forms missing from the cache are skipped silently, as are forms on which
                // FormUtil.isRightEditForm denies the current user.
                FormBean formBean = cap4FormCacheManager.getForm(formId);
                if (formBean == null) {
                    continue;
                }

                FormOwner formOwner = cap4FormCacheManager.getFormOwner(formId);
                boolean hasRight = FormUtil.isRightEditForm(user.getId(), formOwner);
                if (!hasRight) {
                    continue;
                }

                // The definition row is read now but deleted only after the loop, together with
                // all the others in one DAO call.
                CAPFormDefinition capFormDefinition = cap4FormCacheManager.getCap4FormDefinitionDAO().selectById(formId);
                if (capFormDefinition != null) {
                    definitionList.add(capFormDefinition);
                }

                // One label pair per deleted form, operator name then form name, feeds the single
                // batched Form_Delete log entry.
                String[] labels = new String[]{user.getName(), formBean.getFormName()};
                labelsList.add(labels);

                cap4FormCacheManager.getCap4FormResourceDAO().delete(formId);

                // 删除模版
                if (formBean.getFormType() == Enums.FormType.processesForm.getKey()) {

                    // Only process forms carry collaboration templates here; for each template the
                    // template itself, its collaboration-module permissions and its workflow
                    // template are deleted in that order.
                    List<CtpTemplate> templateList = templateManager.getCtpTemplates(formId, false);
                    if (templateList != null) {
                        for (CtpTemplate c : templateList) {
                            templateManager.deleteCtpTemplate(c.getId());

                            List<CtpTemplateAuth> authList = this.templateManager.getCtpTemplateAuths(c.getId(), ModuleType.collaboration.getKey());
                            if (authList != null) {
                                for (CtpTemplateAuth auth : authList) {
                                    this.templateManager.deleteCtpTemplateAuth(auth);
                                }
                            }
                            wapi.deleteWorkflowTemplate(c.getWorkflowId());
                        }
                    }

                }

                // 删除回写权限
                cap4FormCacheManager.getFormAuthModuleDAO().deleteByFormId(formId);
                // 删除正文内容
                MainbodyManager mainbodyManager = (MainbodyManager) AppContext.getBean("ctpMainbodyManager");
                // Body content is removed through the ctpMainbodyManager bean looked up by name
                // from the application context, not through an injected field.
                mainbodyManager.deleteContentAllByFormAppId(formId);

                // 解绑流水号
                Set<Long> serialIdList = this.cap4SerialNumberManager.getSerialNumber4FormBean(formBean);
                // Every serial-number id the CAP4 serial-number manager finds on this form is
                // unbound through the shared serial-number manager.
                if (Strings.isNotEmpty(serialIdList)) {
                    for (Long serialId : serialIdList) {
                        serialNumberManager.unbindingSerialNumber(serialId);
                    }
                }

                cap4FormManager.saveOrDeleteEnumRef(null, formBean, false);

                // Formula, formula-condition, custom-function and relation rows keyed by this form
                // id are deleted, then the cache's relation data for the bean is dropped too.
                cap4FormCacheManager.getFormulaDAO().deleteByModuleId(formId);
                cap4FormCacheManager.getFormulaConditionDAO().deleteByModuleId(formId);
                cap4FormCacheManager.getFormCustomFunctionDAO().deleteByFormId(formId);
                cap4FormCacheManager.getRelationDAO().deleteByModuleId(formId);
                cap4FormCacheManager.removeFormRelation(formBean);

                // The owner row and the business relations sourced from this form are removed
                // before the bean leaves the cache.
                cap4FormCacheManager.getFormOwnerDAO().delete(formId);
                cap4FormCacheManager.getCap4FormBusinessRelationDAO().deleteBySourceFormId(formId);

                cap4MagicManager.deleteMagicByFormBean(formBean);

                // Each trigger id names a Quartz job group, so deleting by group removes every
                // scheduled job of that trigger.
                List<Long> list = formBean.getFormTriggerIdList();

                for (Long triggerId : list) {
                    QuartzHolder.deleteQuartzJobByGroup(String.valueOf(triggerId));
                }

                // Process forms also have bind-level scheduled jobs, removed through the bind
                // design manager.
                if (formBean.getFormType() == Enums.FormType.processesForm.getKey()) {
                    cap4FormBindDesignManager.delFormBindQuartzJob(formId);
                }

                // 如果表单存在触发则删除触发表
                if (Strings.isNotEmpty(list)) {
                    // A form with any trigger has a trigger record table; its DROP statement is
                    // queued here and run later in one batch.
                    String sqlTab = "DROP TABLE " + FormTriggerUtil.getTriggerRecordName(formBean) + "; ";
                    sqlList.add(sqlTab);
                }

                // The bean leaves the cache last, after every step above has read what it needs
                // from it.
                cap4FormCacheManager.removeFormBean(formId);
            }
            JDBCAgent jdbc = null;
            try {
                // The queued drops run in one batch on a new JDBCAgent; any failure is logged with
                // a generic message and swallowed, so the definitions are still deleted and true
                // is still returned. The finally block closes the agent whenever it was created.
                jdbc = new JDBCAgent(true);
                // 删除触发记录表
                if (Strings.isNotEmpty(sqlList)) {
                    jdbc.executeBatch(sqlList);
                }
            } catch (Exception e) {
                logger.error("删除动态表和触发记录表异常");
            } finally {
                if (jdbc != null) {
                    jdbc.close();
                }
            }
            // All collected definition rows are deleted in one call; forms skipped for a missing
            // cache entry or missing rights are not in this list.
            cap4FormCacheManager.getCap4FormDefinitionDAO().delete(definitionList);

            appLogManager.insertLogs(user, AppLogAction.Form_Delete, labelsList);
            // The business menu cache is refreshed after the log entry so removed forms drop out
            // of cached menus.
            menuCacheManager.updateBiz();
        }
        return true;
    }

    /**
     * Moves each listed form to a new owner and, when the account differs, to the new account too,
     * updating the owner row, the form's system templates, the form definition and the cache. It
     * returns "true" after all ids are processed and "false" as soon as one id has no owner row or
     * cached bean; forms handled before that one keep their changes.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.AccountAdministrator, Role_NAME.BusinessDesigner})
    public String changeOwner(String formIdStr, Long newAccountId, Long newOwnerId) throws BusinessException {

        // The id string is split on commas and each part parsed with Long.valueOf, so a blank or
        // non-numeric part throws NumberFormatException instead of being skipped.
        String[] formIds = formIdStr.split(",");
        for (String string : formIds) {
            Long formId = Long.valueOf(string);
            FormOwner formOwner = cap4FormCacheManager.getFormOwner(formId);
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            if (formOwner == null || formBean == null) {
                return "false";
            }
            // A form that already has this owner in this account is left untouched and gets no log
            // entry.
            if (newOwnerId.equals(formOwner.getOwnerId()) && newAccountId.equals(formOwner.getOrgAccountId())) {
                continue;
            }

            // 判断当前表单的ogAccountId是否为跨单位修改
            Long oldAccountId = formOwner.getOrgAccountId();
            // Primitive values are compared so two equal Long objects count as the same account;
            // overAccount decides whether category and template accounts move as well.
            boolean overAccount = newAccountId.longValue() != oldAccountId.longValue();

            Long newCategoryId = formBean.getCategoryId();
            // 跨单位授予新授权人所在单位对应的同名分类
            if (overAccount) {
                // On an account change the category becomes the one cap4FormManager.getNewCategory
                // returns for the new account; otherwise the form keeps its current category.
                newCategoryId = cap4FormManager.getNewCategory(formBean, newAccountId);
            }

            // 修改相关表单拥有者表
            formOwner.setOwnerId(newOwnerId);
            // The owner row is written before templates and the definition, so a later exception
            // leaves the owner already switched.
            formOwner.setOrgAccountId(newAccountId);
            cap4FormCacheManager.getFormOwnerDAO().update(formOwner);

            // 授权新人系统模板
            List<CtpTemplate> templateList = cap4FormManager.getFormSystemTemplate(formId);
            // Every system template of the form is reassigned to the new owner; across accounts
            // each also receives the new category and account before chownTemplete saves it.
            for (CtpTemplate template : templateList) {
                template.setMemberId(newOwnerId);
                if (overAccount) {
                    // 系统模板分类=新分类
                    template.setCategoryId(newCategoryId);
                    // 跨单位后模板的OrgAccountId=newOrgAccountId
                    template.setOrgAccountId(newAccountId);
                }
                templateManager.chownTemplete(template);
            }

            // 将表单的拥有者修改为新的拥有者
            formBean.setOwnerId(newOwnerId);
            // 修改表单表
            if (overAccount) {
                // Only across accounts is the category id written to the definition table, with
                // its own modification time, and the cached bean given the new category.
                Date modifyTime = DateUtil.currentDate();
                formBean.setCategoryId(newCategoryId);

                cap4FormCacheManager.getCap4FormDefinitionDAO().updateFormCategoryId(formBean.getId(), newCategoryId, modifyTime);
            }

            // The modification time is refreshed on every processed form, in the bean and in the
            // stored form; the cache is then notified with the key formId_newOwnerId, e.g. 101_7
            // for form 101 and owner 7, and an edit-auth log names the operator, the form and the
            // new owner.
            Date modifyTime = DateUtil.currentDate();
            formBean.setModifyDate(modifyTime);
            cap4FormManager.updateFormModifyTime(formBean.getId(), modifyTime);

            // 通知缓存表单拥有者变更
            cap4FormCacheManager.sendNotification(formId + "_" + newOwnerId, CAP4FormCache.FormCacheType.Change_owner);
            // 作插入更改拥有人日志
            appLogManager.insertLog(
                    AppContext.getCurrentUser(),
                    AppLogAction.Form_EditAuth,
                    new String[]{AppContext.currentUserName(), cap4FormManager.getForm(formId).getFormName(), orgManager.getMemberById(newOwnerId).getName()
                    });
        }
        return "true";
    }

    /**
     * Sets the use flag to disabled on each listed form the caller may edit, in the definition
     * table and in the cached bean; process forms also have their templates invalidated and their
     * bind scheduled jobs removed. It returns true whatever the outcome.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public boolean disableForms(String formIds) throws BusinessException {
        User user = AppContext.getCurrentUser();

        List<Long> idList = CommonTools.parseStr2Ids(formIds);
        if (Strings.isNotEmpty(idList)) {
            List<String[]> labelsList = new ArrayList<String[]>();

            for (Long formId : idList) {
                // The stored definition and the cached bean are read separately and each updated,
                // so the database row and the cache carry the same flag.
                CAPFormDefinition fd = cap4FormCacheManager.getCap4FormDefinitionDAO().selectById(formId);
                FormBean fb = cap4FormCacheManager.getForm(formId);

                FormOwner formOwner = cap4FormCacheManager.getFormOwner(formId);
                boolean hasRight = FormUtil.isRightEditForm(user.getId(), formOwner);
                if (!hasRight) {
                    continue;
                }

                if (fb.needCheckTotalNum()) {

                }

                fd.setUseFlag(Enums.FormUseFlagEnum.disabled.getKey());
                cap4FormCacheManager.getCap4FormDefinitionDAO().update(fd);

                fb.setUseFlag(Enums.FormUseFlagEnum.disabled.getKey());
                // The changed bean is put back with addFormBean so later cache reads see the
                // disabled flag.
                cap4FormCacheManager.addFormBean(formId, fb);

                // 如果是协同表单，关联的模板停用
                if (fb.getFormType() == Enums.FormType.processesForm.getKey()) {
                    // Templates move to the invalidation state and bind scheduled jobs are
                    // removed; ableForms reverses both steps.
                    templateManager.updateTemplates(fb.getId(), TemplateEnum.State.invalidation);
                    cap4FormBindDesignManager.delFormBindQuartzJob(formId);
                }
                String[] labels = new String[]{user.getName(), fb.getFormName()};

                labelsList.add(labels);
            }

            // One batched Form_Stop log covers all disabled forms, followed by a business-menu
            // cache refresh.
            appLogManager.insertLogs(AppContext.getCurrentUser(), AppLogAction.Form_Stop, labelsList);
            // 修改表单停用，清除菜单里的缓存
            menuCacheManager.updateBiz();
        }

        return true;
    }

    /**
     * Publishes the listed forms. When isRemainData is false, test data is first cleared through
     * cleanFormTestData for the whole id string; if that returns false nothing is published and
     * the result carries success false and a failure message. Otherwise each cached form not yet
     * published gets the published flag and a new modification time, and its cache entry is
     * re-initialised. On that path the result holds only success true, including when the id list
     * is empty.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> releaseForms(String formIds, boolean isRemainData) throws BusinessException {
        List<Long> formIdList = CommonTools.parseStr2Ids(formIds);
        Map<String, Object> result = new HashMap<String, Object>();
        if (Strings.isNotEmpty(formIdList)) {
            if (!isRemainData && !cap4FormDesignManager.cleanFormTestData(formIds)) {
                result.put("success", false);
            	result.put("message", "表单发布失败！");
                return result;
            }
            List<String[]> labelsList = new ArrayList<String[]>();
			User user = AppContext.getCurrentUser();
            for (Long formId : formIdList) {
                FormBean fb = cap4FormCacheManager.getForm(formId);
                if (fb != null && !fb.isPublished()) {
                    // The definition is built from the cached bean instead of being read through
                    // the DAO, and initForm then re-initialises the cache entry for this id so it
                    // reflects the published state.
                    CAPFormDefinition fd = fb.toFormDefinition();
                    fd.setPublishFlag(Enums.FormPublishFlagEnum.published.getKey());
                    fd.setModifyTime(DateUtil.currentDate());
                    cap4FormCacheManager.getCap4FormDefinitionDAO().update(fd);
                    cap4FormCacheManager.initForm(formId);

                    String[] label = new String[2];
                    label[0] = user.getName();
                    label[1] = fd.getName();

                    labelsList.add(label);
                }
                // When data is not kept, a running log entry is saved for every id in the list,
                // even for forms that were missing or already published; a missing form is logged
                // with an empty name.
                if (!isRemainData) {
					capRunningLogManager.saveRunningLog(0L, null, formId, fb == null ? "" : fb.getFormName(), 0L, Enums.CapLogType.DELETE.getKey(), 
							"《"+ (fb == null ? "" : fb.getFormName()) +"》" + "表单发布删除数据成功！",
							AppContext.getCurrentUser().getId(), 
							AppContext.getCurrentUser().getId(), 
							DateUtil.currentDate(),
							AppContext.currentAccountName(),
							AppContext.getRemoteAddr());
				}
            }
            // Only forms actually published in this call appear in the Form_Publish log labels.
            appLogManager.insertLogs(AppContext.getCurrentUser(), AppLogAction.Form_Publish, labelsList);
        }
        result.put("success", true);
        return result;
    }

    /**
     * Re-enables the listed forms the caller may edit: the use flag is set to enabled in the
     * definition table and the cached bean, templates of process forms return to normal, and bind
     * scheduled jobs are created again. It always returns an empty string.
     */
    @Override
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    @AjaxAccess
    public String ableForms(String formIds) throws BusinessException {
        User user = AppContext.getCurrentUser();

        List<Long> idList = CommonTools.parseStr2Ids(formIds);
        if (Strings.isNotEmpty(idList)) {

            int checkNum = 0;
            Enums.FormType type = null;
            for (Long formId : idList) {
                FormBean fb = cap4FormCacheManager.getForm(formId);
                if (type == null) {
                    type = Enums.FormType.getEnumByKey(fb.getFormType());
                }
            }
            List<String[]> labelsList = new ArrayList<String[]>();
            for (Long formId : idList) {

                CAPFormDefinition fd = cap4FormCacheManager.getCap4FormDefinitionDAO().selectById(formId);
                FormBean fb = cap4FormCacheManager.getForm(formId);

                FormOwner formOwner = cap4FormCacheManager.getFormOwner(formId);
                boolean hasRight = FormUtil.isRightEditForm(user.getId(), formOwner);
                if (!hasRight) {
                    continue;
                }

                BizOperationEnum operationEnum = BizOperationEnum.enable_form_save;

        		// The database row is updated before the cache, in the same order as disableForms.
        		fd.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
                cap4FormCacheManager.getCap4FormDefinitionDAO().update(fd);

                fb.setUseFlag(Enums.FormUseFlagEnum.enabled.getKey());
                cap4FormCacheManager.addFormBean(formId, fb);

                // 如果是协同表单，关联的模板启用
                if (fb.getFormType() == Enums.FormType.processesForm.getKey()) {
                    // The reverse of disableForms: templates return to the normal state and bind
                    // scheduled jobs are recreated through newFormBindQuartzJob.
                    templateManager.updateTemplates(fb.getId(), TemplateEnum.State.normal);
                    cap4FormBindDesignManager.newFormBindQuartzJob(formId);
                }
                String[] label = new String[]{user.getName(), fb.getFormName()};
                labelsList.add(label);
            }
            // Here the menu refresh runs before the Form_Start log, the opposite order to
            // disableForms.
            menuCacheManager.updateBiz();
            appLogManager.insertLogs(AppContext.getCurrentUser(), AppLogAction.Form_Start, labelsList);
        }

        return "";
    }

    /**
     * Delegates the export entirely to the import and export manager with the caller's params map.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> exportForm(Map<String, Object> params) throws BusinessException {
        return businessImportAndExportManager.exportForm(params);
    }

    /**
     * When the request comes from the application export type and the cap_advance plugin is
     * absent, a map holding only a localised msg entry is returned and the import and export
     * manager is not called.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> formSetup(Map<String, Object> params) throws BusinessException {
        String from = ParamUtil.getString(params, "from");
        if (BusinessEnums.ExportType.APPLICATION.getKey().equals(from) && !AppContext.hasPlugin("cap_advance")) {
            Map<String, Object> resultMap = new HashMap<String, Object>(2);
            resultMap.put("msg", ResourceUtil.getString("form.over.power.tips"));

            return resultMap;
        }

        return businessImportAndExportManager.formSetup(params);

    }

    /**
     * Starts a workflow export on a separate thread and returns at once with counts of the forms
     * and system templates found. If the lock manager reports this user as locked, result false
     * and a busy message come back and no thread starts.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> workflowExport(String formIds, String currentUserId) throws BusinessException, SQLException {

        // The user id comes from the currentUserId argument, parsed with Long.valueOf, not from
        // the session.
        Long userId = Long.valueOf(currentUserId);

        Map<String, Object> map = new HashMap<String, Object>();

        if (cap4WorkflowExportLockManager.isLock(userId)) {
            map.put("result", false);
            map.put("message", "正在导出请稍后再试");
            return map;
        }
        // Counts cover only ids whose form is in the cache: three ids with two cached forms
        // holding 2 and 3 system templates give formCount 2 and templateCount 5. All ids,
        // including missing ones, are still handed to the export task.
        int formCount = 0;
        int templateCount = 0;
        String[] ids = formIds.split(",");
        for (String id : ids) {
            FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(id));
            if (formBean != null) {
                formCount++;
                List<CtpTemplate> templateList = cap4FormManager.getFormSystemTemplate(formBean.getId());
                templateCount += templateList.size();
            }
        }

        // A plain Thread is started per request and not waited on, so result true means only that
        // the task was launched.
        Thread thread = new Thread(new CAP4WorkFlowExport(ids, userId));
        thread.start();
        Map<String, Integer> countMap = new HashMap<String, Integer>();
        countMap.put("formCount", formCount);
        countMap.put("templateCount", templateCount);
        map.put("result", true);
        map.put("countMap", countMap);

        return map;
    }


    /**
     * Lists the forms that may not be deleted because they are past the draft state and at least
     * one of their tables holds records. The result is the localised form.formlist.fromcantdel.js
     * message filled with their names, or an empty string when none qualify.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public String checkForm(String id1) throws BusinessException, SQLException {
        StringBuilder sb = new StringBuilder();
        StringBuilder relationError = new StringBuilder();
        String[] id = id1.split(",");
        FormBean fb;
        List<FormTableBean> tb;
        // 非草稿表单的数据表中有数据时不允许删除
        for (int i = 0; i < id.length; i++) {
            fb = cap4FormCacheManager.getForm(Long.valueOf(id[i]));
            if (null != fb) {
                // Draft forms are never reported; for other forms the tables are counted one at a
                // time and the first table with rows ends the scan for that form.
                if (fb.getState() != Enums.FormStateEnum.draft.getKey()) {
                    tb = fb.getTableList();
                    for (FormTableBean ftb : tb) {
                        int count = 0;
                        try {
                            // A failed count is logged and left at zero, so that table does not
                            // put the form on the list.
                            count = cap4FormCacheManager.getCap4FormDataDAO().selectRecordCount(ftb.getTableName());
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                        if (count > 0) {
                            sb.append("《" + fb.getFormName() + "》,");
                            break;
                        }
                    }
                }
            }
        }
        // The trailing comma is cut when the first comma lies past index 1: for 《A》,《B》, the first
        // comma is at index 3, so the last character goes and 《A》,《B》 remains.
        String sbStr = sb.toString().indexOf(",") > 1 ? sb.substring(0, sb.toString().length() - 1) : sb.toString();
        // relationError is never appended to in this method, so the fallback is always an empty
        // string.
        return sbStr.length() > 0 ? ResourceUtil.getString("form.formlist.fromcantdel.js", sbStr) : relationError.toString();
    }

    /**
     * Reports whether any listed form has report designs, found through the reportApi bean with
     * the form id as categoryId and the cap4Form application category. Any hit yields success
     * false and one refusal message joining the collected names; otherwise success is true. An
     * empty id list returns an empty map with no success key.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> checkFormReport(String formIds) throws BusinessException {
        List<Long> idList = CommonTools.parseStr2Ids(formIds);
        List<String> formNameList = new ArrayList<String>();
        Map<String, Object> result = new HashMap<String, Object>();
        if (Strings.isNotEmpty(idList)) {
            ReportApi reportApi = (ReportApi) AppContext.getBean("reportApi");

            for (Long formId : idList) {
                FormBean fb = cap4FormCacheManager.getForm(formId);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("categoryId", formId.toString());
                params.put("category", ApplicationCategoryEnum.cap4Form.name());
                List<Map<String, Object>> reportResult = reportApi.findDesignWithoutAuth(params);

                // The form name is added only when reports exist and is followed by each non-empty
                // report title in 《》, so a form with two titled reports contributes three entries.
                if (Strings.isNotEmpty(reportResult)) {
                    formNameList.add(fb.getFormName());
                }
                for (Map<String, Object> reportMap : reportResult) {
                    String reportTitle = ParamUtil.getString(reportMap, "title");
                    if (Strings.isNotEmpty(reportTitle)) {
                        formNameList.add("《" + reportTitle + "》");
                    }
                }
            }

            if (Strings.isNotEmpty(formNameList)) {
                result.put("success", false);
                result.put("message", "表单：" + Strings.join(formNameList, ",") + " 已设置报表，不能删除！");
                return result;
            }
            result.put("success", true);
        }

        return result;
    }

    /**
     * 检查流水号是否重名
     *
     * @param fistName
     * @param root
     * @param serialNumbeMap
     * @throws BusinessException
     */
    @SuppressWarnings("unchecked")
    public void checkExistSerialNumber(String fistName, Element root, Map<String, String> serialNumbeMap) throws BusinessException {
        // Gives a serial-number definition read from an XML element a name not yet used in the
        // current account, then saves and caches it and maps fistName to the final name. On a
        // clash the element's name attribute gets the digit 1 appended and the check recurses, so
        // SN becomes SN1, then SN11, until a free name is found; the element itself keeps the
        // changed name.
        String name = root.attributeValue("name");
        FormSerialNumberBean fsnb = formCacheManager.getSerialNumberByName(name, AppContext.currentAccountId());
        if (fsnb != null) {
            root.addAttribute("name", name + 1);
            checkExistSerialNumber(fistName, root, serialNumbeMap);
        } else {
            FormSerialNumberBean fsn = new FormSerialNumberBean();
            fsn.setNewId();
            fsn.setVariableName(name);
            // The digit, timedate, rulereset and minvalue attributes are parsed as numbers, so a
            // missing or non-numeric value throws NumberFormatException before anything is saved.
            fsn.setDigit(Integer.valueOf(root.attributeValue("digit")));
            fsn.setPrefix(root.attributeValue("prefix"));
            fsn.setSuffix(root.attributeValue("suffix"));
            fsn.setTimeDate(Integer.valueOf(root.attributeValue("timedate")));
            fsn.setTextTimeBehind(root.attributeValue("texttimebehond"));
            fsn.setRuleReset(Integer.valueOf(root.attributeValue("rulereset")));
            fsn.setTextTimeFront(root.attributeValue("texttimefont"));
            fsn.setCreateTime(DateUtil.currentTimestamp());
            fsn.setMinValue(Long.valueOf(root.attributeValue("minvalue")));
            // The current value starts at the minimum value, and the state is set to the NO key of
            // the serial-number state enum.
            fsn.setValue(fsn.getMinValue());
            fsn.setState(Enums.SerialNumberState.NO.getKey());
            fsn.setAccountId(AppContext.currentAccountId());
            // The row is saved through the DAO first, then the same bean is added to the shared
            // form cache under its new id.
            cap4FormCacheManager.getSerialNumberDAO().saveOrUpdate(fsn.toFormSerialNumber());
            formCacheManager.addFormSerialNumberBean(fsn.getId(), fsn);
            serialNumbeMap.put(fistName, fsn.getVariableName());
        }
    }

    /**
     * Builds a flat list of tree nodes: a root, one node per unflow bind template the current user
     * may use, and category nodes derived afterwards. Only enabled forms of the requested type
     * whose category exists are considered; the optional filters are a category id and a search
     * condition with a value, matched by substring against either the category name or the bind
     * name.
     */
    @Override
    public List<FormTreeNode> getUnFlowFormBindList(Map<String, Object> map) throws BusinessException {
        int formType = ParamUtil.getInt(map, "formType");
        String condition = ParamUtil.getString(map, "condition");
        String value = ParamUtil.getString(map, "data");
        String id = ParamUtil.getString(map, "id");
        // Whenever an id parameter is present the method returns null instead of a list.
        if (id != null) {
            return null;
        }
        String templateCategoryId = ParamUtil.getString(map, "templateCategoryId");
        List<FormTreeNode> nodes = new ArrayList<FormTreeNode>();
        FormTreeNode rootNode = new FormTreeNode();
        nodes.add(rootNode);
        CtpTemplateCategory currentTemplate;
        // The root gets its id and name only for the unflow form type; for any other type it stays
        // an empty node.
        if (Enums.FormType.unFlowForm.getKey() == formType) {
            rootNode.setId(Enums.FormType.unFlowForm.getKey() + "");
            rootNode.setName(Enums.FormType.unFlowForm.getValue());
        }
        // key为分类名称，value为分类
        Map<String, CtpTemplateCategory> catgMap = new HashMap<String, CtpTemplateCategory>();
        List<FormBean> formList = cap4FormCacheManager.getFormList();
        // A search applies only when both condition and data are non-blank; a condition other than
        // categoryName or bindName then filters nothing.
        boolean isSearch = Strings.isNotBlank(condition) && Strings.isNotBlank(value);
        long currentAccountId = AppContext.currentAccountId();
        Map<String, FormBindAuthBean> templates;
        for (FormBean fbean : formList) {
            if (!cap4FormCacheManager.isEnabled(fbean)) {
                continue;
            }
            int type = fbean.getFormType();
            if (type == formType) {
                currentTemplate = (CtpTemplateCategory) templateManager.getCtpTemplateCategory(fbean.getCategoryId());
                // 分类没有查询到或者是搜索条件
                if (currentTemplate == null || Strings.isNotBlank(templateCategoryId) && !templateCategoryId.equals(currentTemplate.getId().toString())) {
                    // A form whose category cannot be found is skipped, and so is one whose
                    // category id differs from a given templateCategoryId.
                    continue;
                }

                // 如果搜索条件是仅当按照分类搜索，如果不匹配则跳过
                if (isSearch && "categoryName".equals(condition) && !currentTemplate.getName().contains(value)) {
                    continue;
                }

                // A category without an account is treated as account 0, so whenever the current
                // account id is not 0 the name suffix below is attempted for it.
                long currentTempOrgId = currentTemplate.getOrgAccountId() == null ? 0L : currentTemplate.getOrgAccountId();

                FormBindBean bindBean = fbean.getBind();
                templates = bindBean.getUnFlowTemplateMap();

                for (Map.Entry<String, FormBindAuthBean> entry : templates.entrySet()) {
                    FormBindAuthBean template = entry.getValue();
                    // 如果搜索条件是仅当按照绑定名称搜索，如果不匹配则跳过
                    if (isSearch && "bindName".equals(condition) && !template.getName().contains(value)) {
                        continue;
                    }

                    // 检查用户授权
                    if (!template.checkRight(AppContext.currentUserId())) {
                        // Templates the current user has no right to are skipped, so a category is
                        // recorded only once a visible template exists in it.
                        continue;
                    }

                    // catgMap is keyed by category name, so two categories with the same name
                    // collapse to the last one seen, and template nodes use that name as their
                    // parent id.
                    catgMap.put(currentTemplate.getName(), currentTemplate);
                    String templateName = template.getName();
                    // Templates from another account get that account's name in parentheses, e.g.
                    // Leave request(Branch B); if the account is not found the plain name is kept.
                    if (currentAccountId != currentTempOrgId) {
                        V3xOrgAccount accountById = orgManager.getAccountById(currentTempOrgId);
                        if (null != accountById) {
                            templateName = templateName + "(" + orgManager.getAccountById(currentTempOrgId).getName() + ")";
                        }
                    }
                    FormTreeNode node = new FormTreeNode();
                    node.setName(templateName);
                    node.setId(template.getId().toString());
                    node.setParentId(currentTemplate.getName());
                    node.setIconString("collaboration");
                    node.setFormId(fbean.getId().toString());
                    nodes.add(node);
                }
            }

        }
        // Category nodes are then derived from catgMap by TreeNodeUtil.getTreeNode4SortCatg, which
        // receives the root and the node list built so far.
        TreeNodeUtil.getTreeNode4SortCatg(catgMap, rootNode, nodes, "", catgMap);

        return nodes;
    }

    /**
     * Returns a flat id, parentId and name list describing a category tree: a fixed root with the
     * form module key and a localised label, then the caller's flow template categories sorted
     * with ComparatorTemplateBOPub.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getFormCategoryListByMyAccount(Map<String, String> map) throws BusinessException {
        List<Map<String, Object>> wapperMapList = new ArrayList<Map<String, Object>>();
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("id", ModuleType.form.getKey());
        root.put("name", ResourceUtil.getString("formsection.config.template.label"));
        wapperMapList.add(root);
        List<CtpTemplateCategory> clonedTemplateCategorys = cap4FormManager.getFlowTemplateCategoryListByMyAccount();

        // Categories are wrapped in TemplateCategory so the comparator can sort them, then read
        // back through a raw cast to CtpTemplateCategory.
        List<TemplateCategory> templateCategories = new ArrayList<TemplateCategory>(clonedTemplateCategorys.size());
        for (CtpTemplateCategory category : clonedTemplateCategorys) {
            templateCategories.add(new TemplateCategory(category));
        }
        ComparatorTemplateBOPub comparator = new ComparatorTemplateBOPub();
        Collections.sort(templateCategories, comparator);
        for (CtpTemplateCategory category : (List<CtpTemplateCategory>) (List) templateCategories) {
            Map<String, Object> wapperMap = new HashMap<String, Object>();
            wapperMap.put("id", category.getId());
            // A category hangs under the root when its parent is null, equal to its own id, or
            // equal to the collaboration module key; otherwise it keeps its real parent. A
            // category whose parentId is the collaboration key therefore appears directly under
            // the form root.
            wapperMap.put("parentId", category.getParentId() != null && !category.getParentId().equals(category.getId()) && category.getParentId() != ModuleType.collaboration.getKey() ? category.getParentId() : root.get("id"));
            wapperMap.put("name", category.getName());
            wapperMapList.add(wapperMap);
        }
        return wapperMapList;
    }

    /**
     * Returns one page of system flow templates with form name, category, owner, permissions and
     * supervisors. A non-zero formId lists that form's templates; formId 0 lists the caller's own
     * flow templates merged with the flow templates of the editing form, with optional forcheck
     * filters. Paging happens in memory after all rows are built.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner, Role_NAME.AccountAdministrator})
    public FlipInfo getFlowTemplateList(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        boolean fromOwnerid = true;
        Long formId = Long.parseLong(params.get("formId") + "");
        List<CtpTemplate> templateList = new ArrayList<CtpTemplate>();
        // For a specific form, that form supplies name and category for every row, so fromOwnerid
        // is cleared; in the owner branch each row looks up its own form.
        if (formId != 0L) {
            templateList = templateManager.getCtpTemplates(formId, false);
            fromOwnerid = false;
        } else {
            //得到我拥有的流程模板
            templateList = cap4FormManager.getMyOwnFlowTemplate(params, params.get("notTemplateId") == null ? null : Long.parseLong(params.get("notTemplateId").toString()));
            // getMyOwnFlowTemplate receives notTemplateId, or null when absent; templates of the
            // editing form are then swapped for the versions held in the editing bean.
            FormBean currentFormBean;
            //当前表单绑定的流程模板
            currentFormBean = cap4FormManager.getEditingForm(formId);
            if (currentFormBean != null) {
                List<CtpTemplate> currentFlowList = currentFormBean.getBind().getFlowTemplateList();
                // Templates belonging to the editing form are removed from the owned list walking
                // backwards, so removals do not shift indexes still to be visited; they are
                // re-added from the editing bean below.
                for (int i = templateList.size() - 1; i >= 0; i--) {
                    if (((Long) templateList.get(i).getExtraAttr("formId")).longValue() == currentFormBean.getId().longValue()) {
                        templateList.remove(i);
                    }
                }
                // The editing form's flow templates are sorted with a descending
                // ComparatorCtpTemplate, and each gets that form's category and formId attribute
                // before being added.
                ComparatorCtpTemplate comparatorCtpTemplate = new ComparatorCtpTemplate("desc");
                //按创建时间倒序
                Collections.sort(currentFlowList, comparatorCtpTemplate);
                CtpTemplate c;
                // Walking the sorted list from its end while inserting each at index 0 keeps its
                // sorted order at the head: for sorted [A, B, C] the inserts of C, B, then A give
                // [A, B, C, then older entries].
                for (int i = currentFlowList.size() - 1; i >= 0; i--) {
                    long notTId = params.get("notTemplateId") == null ? 0 : Long.parseLong(params.get("notTemplateId").toString());
                    c = currentFlowList.get(i);
                    c.setCategoryId(currentFormBean.getCategoryId());
                    c.putExtraAttr("formId", currentFormBean.getId());
                    //排除传入的流程模板
                    if (notTId != c.getId()) {
                        // The template matching notTemplateId is left out; with forcheck set, only
                        // the first present key among templateName, formname, category and
                        // modifyTime filters, and with none present the template is added
                        // unfiltered.
                        if (params.containsKey("forcheck")) {
                            if (params.containsKey("templateName")) {
                                if (c.getSubject().contains(params.get("templateName").toString())) {
                                    templateList.add(0, c);
                                }
                            } else if (params.containsKey("formname")) {
                                if (currentFormBean.getFormName().contains(params.get("formname").toString())) {
                                    templateList.add(0, c);
                                }
                            } else if (params.containsKey("category")) {
                                if (params.get("category").toString().equals(c.getCategoryId().toString())) {
                                    templateList.add(0, c);
                                }
                            } else if (params.containsKey("modifyTime")) {
                                try {
                                    List date = (List) params.get("modifyTime");
                                    // Dates are parsed as yyyy-MM-dd; a blank start uses
                                    // FormulaFunctionUitl.DEFAULT_DATE and a blank end uses the
                                    // current date and time string. Both bounds are exclusive, so
                                    // a template modified exactly at the start instant is not
                                    // added.
                                    Date beginTime = DateUtil.parse(StringUtil.checkNull(date.get(0) + "") ? FormulaFunctionUitl.DEFAULT_DATE : date.get(0) + "", "yyyy-MM-dd");
                                    Date endTime = DateUtil.parse(StringUtil.checkNull(date.get(1) + "") ? DateUtil.getDateAndTime() : date.get(1) + "",
                                            "yyyy-MM-dd");
                                    if (c.getModifyDate().after(beginTime) && c.getModifyDate().before(endTime)) {
                                        templateList.add(0, c);
                                    }
                                } catch (ParseException e) {
                                    // A date that cannot be parsed aborts the whole request as a
                                    // BusinessException.
                                    throw new BusinessException(e);
                                }
                            } else {
                                templateList.add(0, c);
                            }
                        } else {
                            templateList.add(0, c);
                        }
                    }
                }

            }
        }
        List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
        //	获取监督人
        StringBuilder watcher = new StringBuilder();
        Map<String, Object> map;
        CtpSuperviseDetail superviseDetail = null;
        // auths is reused across rows; only its first element, the display text of the permitted
        // entities, is put into each row.
        String[] auths = new String[2];
        FormBean fb;
        String formName = "";
        CtpTemplateCategory ctc = null;
        fb = cap4FormManager.getForm(formId);
        if (fb != null) {
            formName = fb.getFormName();
            ctc = templateManager.getCtpTemplateCategory(fb.getCategoryId());
        }
        String category = "";
        String categoryName = "";
        String i18nName = "";
        if (ctc != null) {
            categoryName = ctc.getName();
            i18nName = ResourceUtil.getString(categoryName);
            category = !StringUtil.checkNull(i18nName) ? i18nName : categoryName;
        }

        String ownerName = "";
        // Only system templates become rows; other templates are skipped before any lookups.
        for (CtpTemplate template : templateList) {
            //要注意系统模版和自定义模版要进行筛选,只进行系统模板事务
            if (!template.isSystem()) {
                continue;
            }
            map = new LinkedMap();
            watcher = new StringBuilder();
            if (fromOwnerid) {
                formId = (Long) template.getExtraAttr("formId");
                fb = cap4FormManager.getEditingForm(formId);
                // The editing version of the form is preferred, falling back to the published bean
                // when no editing form comes back or its id differs.
                if (fb == null || !formId.equals(fb.getId())) {
                    fb = cap4FormManager.getForm(formId);
                }
                formName = fb.getFormName();
                category = "";
                ctc = templateManager.getCtpTemplateCategory(fb.getCategoryId());
                if (ctc != null) {
                    categoryName = ctc.getName();
                    i18nName = ResourceUtil.getString(categoryName);
                    category = !StringUtil.checkNull(i18nName) ? i18nName : categoryName;
                }
            }
            // The formname filter also applies here, outside forcheck, as a substring match on the
            // resolved form name.
            if (params.containsKey("formname")) {
                if (!formName.contains(params.get("formname").toString()))
                    continue;
            }

            map.put("workflowId", template.getWorkflowId());
            map.put("id", template.getId());
            map.put("name", template.getSubject());
            map.put("formname", formName);
            map.put("category", category);
            // formApp is the template's formId attribute concatenated into a string, so a template
            // without it shows the text null.
            map.put("formApp", template.getExtraAttr("formId") + "");
            if (orgManager != null) {
                try {
                    V3xOrgMember member = orgManager.getMemberById(template.getMemberId());
                    if (member != null) {
                        ownerName = member.getName();
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            map.put("owner", ownerName);
            // Modification times are shown to the minute, as yyyy-MM-dd HH:mm.
            map.put("modifyTime", DateUtil.format(template.getModifyDate(), "yyyy-MM-dd HH:mm"));
            //当前权限

            List<CtpTemplateAuth> authList = templateManager.getCtpTemplateAuths(template.getId(), null);
            auths[0] = Functions.showOrgEntities(authList, "authId", "authType", null);
            auths[1] = Functions.parseElements(authList, "authId", "authType");
            map.put("auths", auths.length > 0 ? auths[0] : "");
            // Supervisors come from named supervisors and from supervisor roles; the sender role
            // shows the initiator label and any other role the initiator-manager label.
            superviseDetail = superviseManager.getSupervise(template.getId());
            if (null != superviseDetail) {
                List<CtpSupervisor> supervisors = superviseManager.getSupervisors(superviseDetail.getId());
                for (CtpSupervisor ctps : supervisors) {
                    V3xOrgMember orgMember = orgManager.getMemberById(ctps.getSupervisorId());
                    if (orgMember != null)
                        watcher.append("," + orgMember.getName());
                }
                for (CtpSuperviseTemplateRole srole : superviseManager.findRoleByTemplateId(template.getId())) {
                    watcher.append("," + ("sender".equals(srole.getRole()) ? ResourceUtil.getString("collaboration.common.common.supervise.initiator")
                            : ResourceUtil.getString("collaboration.common.common.supervise.initiatorManager")));
                }

            }
            // Each name is appended with a leading comma and replaceFirst drops only the first
            // one, e.g. ,A,B,Initiator becomes A,B,Initiator.
            map.put("watcher", watcher.toString().replaceFirst(",", ""));
            listMap.add(map);
        }

        List<Map<String, Object>> newMapList = new ArrayList<Map<String, Object>>();
        //分页
        int start = fi.getStartAt();
        // Rows from startAt up to but excluding startAt plus size are copied: with startAt 20 and
        // size 10, rows 20 to 29 are returned, while the total is the full row count.
        for (int i = start; null != listMap && i < listMap.size() && i < start + fi.getSize(); i++) {
            newMapList.add(listMap.get(i));
        }
        fi.setTotal(listMap.size());
        fi.setData(newMapList);
        return fi;
    }

    /**
     * Returns true when at least one form definition uses the category, judged by the size of the
     * DAO's result for it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean checkCategorys(Long categoryId) throws BusinessException {
        boolean flag;
        flag = cap4FormCacheManager.getCap4FormDefinitionDAO().selectByCategoryId(categoryId).size() > 0 ? true : false;
        return flag;

    }

    /**
     * Returns true only when the cached form's owner id equals the current user id.
     */
    @Override
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public boolean isFormOwner(String formId) throws BusinessException {

        boolean isFormAdmin = true;
        Long currentFormId = formId == null ? null : Long.valueOf(formId);
        FormBean fb = cap4FormCacheManager.getForm(currentFormId);
        long currentUserId = AppContext.currentUserId();
        if (fb.getOwnerId() != currentUserId) {
            isFormAdmin = false;
        }
        return isFormAdmin;

    }

    /**
     * Returns id and name for each listed form the current user does not own; an empty id list
     * yields the immutable empty list from Collections.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public List<Map<String, Object>> checkFormOwner(String formIds) throws BusinessException {

        List<Long> idList = CommonTools.parseStr2Ids(formIds);
        if (Strings.isNotEmpty(idList)) {
            List<Map<String, Object>> checkResult = new ArrayList<Map<String, Object>>();

            for (Long formId : idList) {
                FormBean fb = cap4FormCacheManager.getForm(formId);
                long currentUserId = AppContext.currentUserId();
                if (fb.getOwnerId() != currentUserId) {
                    Map<String, Object> ownerMap = new HashMap<String, Object>();
                    ownerMap.put("id", formId);
                    ownerMap.put("name", fb.getFormName());

                    checkResult.add(ownerMap);

                }
            }
            return checkResult;
        }
        return Collections.emptyList();

    }

    /**
     * Returns id and name for each listed form the design manager reports as being edited; an
     * empty id list yields the immutable empty list from Collections.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public List<Map<String, Object>> checkFormIsEdit(String formIds) throws BusinessException {
        List<Long> idList = CommonTools.parseStr2Ids(formIds);
        if (Strings.isNotEmpty(idList)) {
            List<Map<String, Object>> checkResult = new ArrayList<Map<String, Object>>();

            for (Long formId : idList) {
                FormBean fb = cap4FormCacheManager.getForm(formId);
                if (cap4FormDesignManager.checkFormIsEdit(formId)) {
                    Map<String, Object> editMap = new HashMap<String, Object>();
                    editMap.put("id", formId);
                    editMap.put("name", fb.getFormName());
                    checkResult.add(editMap);
                }
            }
            return checkResult;
        }
        return Collections.emptyList();
    }

    /**
     * Converts each element's string form to a Long and hands the whole list to the report API in
     * one call; a null or empty list does nothing.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public void saveFormDataset(List formIdList) throws BusinessException {
        if (formIdList == null || formIdList.size() == 0) {
            return;
        }
        List<Long> fids = new ArrayList<Long>();
        for (Object fid : formIdList) {
            fids.add(Long.parseLong(fid.toString()));
        }
        seeyonreportApi.saveOrUpdateFormDataset(fids);
    }

    /**
     * Each element must be a map with formId and formName entries; they are collected into a
     * formId-to-name map, so a repeated formId keeps the last name. A null or empty input returns
     * null rather than an empty list.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public List<String> checkFormDatasetExists(List formIdList) throws BusinessException {
        if (formIdList == null || formIdList.size() == 0) {
            return null;
        }
        Map<String, String> formObj = new HashMap<String, String>();
        for (Object obj : formIdList) {
            Map map = (Map) obj;
            formObj.put(map.get("formId").toString(), map.get("formName").toString());
        }
        return seeyonreportApi.checkReportDatasetExists(formObj);
    }

    /**
     * Same input handling as checkFormDatasetExists, but the report API's permission-aware
     * existence check is called.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public List<String> checkFormDatasetExistsAuth(List formIdList) throws BusinessException {
        if (formIdList == null || formIdList.size() == 0) {
            return null;
        }
        Map<String, String> formObj = new HashMap<String, String>();
        for (Object obj : formIdList) {
            Map map = (Map) obj;
            formObj.put(map.get("formId").toString(), map.get("formName").toString());
        }
        return seeyonreportApi.checkReportDatasetExistsAuth(formObj);
    }

    /**
     * Every listed form receives the same administrator id list, one report API call per form;
     * both lists are parsed from their elements' string forms.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public void saveFormDatasetAuth(List formIds, List memberIds) throws BusinessException {
        List<Long> fids = new ArrayList<Long>();
        for (Object fid : formIds) {
            fids.add(Long.parseLong(fid.toString()));
        }
        List<Long> adminIds = new ArrayList<Long>();
        for (Object mid : memberIds) {
            adminIds.add(Long.parseLong(mid.toString()));
        }
        for (Long formId : fids) {
            seeyonreportApi.saveOrUpdateFormDatasetAuth(formId, adminIds);
        }
    }

    /**
     * Lists every enabled unflow form in the cache, skipping system-disabled ones, with owner,
     * account, category and times turned into display text. All rows go into the FlipInfo with the
     * total set to their count; startAt and size are not applied.
     */
    @Override
    public FlipInfo getUnflowList(FlipInfo fi, Map<String, Object> params)
            throws BusinessException {
        int[] type = new int[]{Enums.FormType.unFlowForm.getKey()};
        List<FormBean> unflowlist = cap4FormCacheManager.getFormsByTypes(type);
        List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();

        V3xOrgMember member;
        for (int i = 0; i < unflowlist.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            FormBean fb = (FormBean) unflowlist.get(i);

            //对系统屏蔽的表单就不校验了
            if (cap4FormCacheManager.isSystemDisabledForm(fb)) {
                continue;
            }
            String stateText = Enums.FormStateEnum.getEnumByKey(fb.getState()).getText();
            String useFlag = Enums.FormUseFlagEnum.getEnumByKey(fb.getUseFlag()).getText();
            // Only enabled forms become rows; disabled ones are dropped even though their state
            // and flag text were already computed.
            if (Enums.FormUseFlagEnum.enabled.getKey() == fb.getUseFlag()) {
                String formTypeName = Enums.FormType.getEnumByKey(fb.getFormType()).getValue(); // 表单类型
                map.put("name", fb.getFormName());
                map.put("id", fb.getId());
                map.put("stateText", stateText);
                map.put("useFlag", useFlag);
                map.put("formTypeName", formTypeName);
                // Owner and account names are filled only when the member is found; any lookup
                // error is logged and the row is kept without them.
                if (orgManager != null) {
                    try {
                        member = orgManager.getMemberById(fb.getOwnerId());
                        if (member != null) {
                            map.put("ownerId", member.getName());
                            V3xOrgAccount org1 = orgManager.getAccountById(member.getOrgAccountId());
                            map.put("orgId", org1.getName());
                        }
                    } catch (Exception e) {
                        logger.error("getUnflowList is error ", e);
                    }
                }
                CtpTemplateCategory ctc = templateManager.getCtpTemplateCategory(fb.getCategoryId());
                map.put("categoryId", this.getCatgName(ctc));
                map.put("createTime", DateUtil.formatDateTime(fb.getCreateDate()));
                // Without a modification date the formatted creation time is reused.
                if (fb.getModifyDate() == null) {
                    map.put("modifyTime", map.get("createTime"));
                } else {
                    map.put("modifyTime", DateUtil.formatDateTime(fb.getModifyDate()));
                }

                listMap.add(map);
            }

        }
        fi.setData(listMap);
        fi.setTotal(listMap.size());
        return fi;

    }

    /**
     * Returns the localised category name when ResourceUtil finds one for the stored name,
     * otherwise the stored name, and an empty string for a null category.
     */
    private String getCatgName(CtpTemplateCategory ctc) {
        String name = "";

        String categoryName = "";
        String i18nName = "";

        if (ctc != null) {
            categoryName = ctc.getName();
            i18nName = ResourceUtil.getString(categoryName);
            name = !StringUtil.checkNull(i18nName) ? i18nName : categoryName;
        }

        return name;
    }

    /**
     * Getters and setters for the collaborators; no field is assigned anywhere else in the class,
     * so each must be set before the methods that use it run.
     */
    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public SuperviseManager getSuperviseManager() {
        return superviseManager;
    }

    public void setSuperviseManager(SuperviseManager superviseManager) {
        this.superviseManager = superviseManager;
    }

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public AppLogManager getAppLogManager() {
        return appLogManager;
    }

    public void setAppLogManager(AppLogManager appLogManager) {
        this.appLogManager = appLogManager;
    }

    public WorkflowApiManager getWapi() {
        return wapi;
    }

    public void setWapi(WorkflowApiManager wapi) {
        this.wapi = wapi;
    }

    public EnumManager getEnumManagerNew() {
        return enumManagerNew;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public SerialNumberManager getSerialNumberManager() {
        return serialNumberManager;
    }

    public void setSerialNumberManager(SerialNumberManager serialNumberManager) {
        this.serialNumberManager = serialNumberManager;
    }


    /**
     * Matches a serialNumber(...) call with a quoted argument, allowing spaces around the
     * parentheses; group 2 captures the name, so serialNumber( "SN01" ) yields SN01. Each quote
     * group accepts either quote character, so mixed quotes such as 'SN01" match too.
     */
    Pattern getSeriaNumFormulaPattern = Pattern.compile("serialNumber\\s*\\(\\s*('|\")([^'\"]*)('|\")\\s*\\)");


    public void setCap4SerialNumberManager(CAP4SerialNumberManager cap4SerialNumberManager) {
        this.cap4SerialNumberManager = cap4SerialNumberManager;
    }

    public void setSeeyonreportApi(SeeyonreportApi seeyonreportApi) {
        this.seeyonreportApi = seeyonreportApi;
    }

    public void setCap4FormBindDesignManager(CAP4FormBindDesignManager cap4FormBindDesignManager) {
        this.cap4FormBindDesignManager = cap4FormBindDesignManager;
    }

    public void setMenuCacheManager(MenuCacheManager menuCacheManager) {
        this.menuCacheManager = menuCacheManager;
    }

    /**
     * Returns "true" when cap4FormManager finds the form and null otherwise; nothing else is
     * checked.
     */
    @Override
    public String beforeViewOneRecord(Long formId) throws BusinessException {
        FormBean fromBean = cap4FormManager.getForm(formId);
        if (null == fromBean) {
            return null;
        }

        return "true";
    }

    /**
     * Re-initialises the cache entry of each listed form already in the cache; ids with no entry
     * are skipped rather than loaded.
     */
    @Override
    public void updateFormCache(String formIds) throws BusinessException {
        logger.info("开始更新表单缓存：" + formIds);
        String[] ids = formIds.split(",");
        for (String id : ids) {
            FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(id));
            if (formBean != null) {
                cap4FormCacheManager.initForm(formBean.getId());
            }
        }

        logger.info("更新表单缓存完成：" + formIds);
    }

    /**
     * Fills a fresh map with the data dictionary of the cached form; for an id with no cached form
     * the map stays empty.
     */
    @Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = {Role_NAME.BusinessDesigner})
    public Map<String, Object> getDataDictionary(Long formId) throws BusinessException {
        Map<String, Object> map = new HashMap<String, Object>();
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        this.makeFormDataDictionary(map, formBean);
        return map;
    }

    /**
     * 制作数据字典
     *
     * @param map
     * @param formBean
     * @throws BusinessException
     */
    private Map<String, Object> makeFormDataDictionary(Map<String, Object> map, FormBean formBean) throws BusinessException {
        // keys holds the localised labels for the dictionary page under fixed lookup keys, one per
        // heading or column shown.
        if (null != formBean) {
            Map<String, String> keys = new HashMap<String, String>();
            keys.put("formInfo", ResourceUtil.getString("form.datadictionary.formInfo"));
            keys.put("masterInfo", ResourceUtil.getString("form.datadictionary.masterInfo"));
            keys.put("subInfo", ResourceUtil.getString("form.datadictionary.subInfo"));
            keys.put("formName", ResourceUtil.getString("form.datadictionary.formName"));
            keys.put("categoryName", ResourceUtil.getString("form.datadictionary.categoryName"));
            keys.put("creatorName", ResourceUtil.getString("form.datadictionary.creatorName"));
            keys.put("ownerName", ResourceUtil.getString("form.datadictionary.ownerName"));
            keys.put("formTypeName", ResourceUtil.getString("form.datadictionary.formTypeName"));
            keys.put("tableName", ResourceUtil.getString("form.datadictionary.tableName"));
            keys.put("DBtableName", ResourceUtil.getString("form.datadictionary.DBtableName"));
            keys.put("fieldName", ResourceUtil.getString("form.datadictionary.fieldName"));
            keys.put("fieldDisplay", ResourceUtil.getString("form.datadictionary.fieldDisplay"));
            keys.put("fieldType", ResourceUtil.getString("form.datadictionary.fieldType"));
            keys.put("finalFieldType", ResourceUtil.getString("form.datadictionary.finalFieldType"));
            keys.put("fieldLength", ResourceUtil.getString("form.datadictionary.fieldLength"));
            keys.put("finalInputType", ResourceUtil.getString("form.datadictionary.finalInputType"));
            keys.put("close", ResourceUtil.getString("form.datadictionary.close"));
            map.put("keys", keys);

            Map<String, Object> formInfo = new HashMap<String, Object>();
            String formName = formBean.getFormName();
            long categoryId = formBean.getCategoryId();
            int formType = formBean.getFormType();
            long creatorId = formBean.getCreatorId();
            long ownerId = formBean.getOwnerId();
            formInfo.put("formName", formName);
            // Names longer than five characters are shortened: a seven-character name keeps its
            // first five characters followed by an ellipsis.
            formInfo.put("shortformName", formName.length() > 5 ? formName.substring(0, 5) + "……" : formName);
            formInfo.put("categoryId", categoryId);
            // The category name goes through Strings.toHTML before being stored for display.
            formInfo.put("categoryName", Strings.toHTML(templateManager.getCtpTemplateCategory(categoryId).getName()));
            formInfo.put("creatorId", creatorId);
            V3xOrgMember orgMember = orgManager.getMemberById(creatorId);
            formInfo.put("creatorName", orgMember == null ? "" : orgMember.getName());
            formInfo.put("ownerId", ownerId);
            V3xOrgMember owner = orgManager.getMemberById(ownerId);
            formInfo.put("ownerName", owner == null ? "" : owner.getName());
            formInfo.put("formType", formType);
            formInfo.put("formTypeName", Enums.FormType.getEnumByKey(formType).getValue());
            map.put("formInfo", formInfo);

            // The master table is wrapped in a one-element list and processed first, then the sub
            // tables; each call stores its list under mList or sList depending on table type.
            FormTableBean mTable = formBean.getMasterTableBean();
            List<FormTableBean> mftbs = new ArrayList<FormTableBean>();
            mftbs.add(mTable);
            this.makeTableBeanList(map, mftbs);

            List<FormTableBean> sTables = formBean.getSubTableBean();

            this.makeTableBeanList(map, sTables);

        }
        return map;
    }

    /**
     * 制作表bean 列表
     *
     * @param map
     * @param ftbs
     */
    private Map<String, Object> makeTableBeanList(Map<String, Object> map, List<FormTableBean> ftbs) {
        // Converts tables into nested maps of table info and field rows. Key names start with the
        // m prefix and switch to the s prefix at the first SLAVE table; they are not reset, so
        // every later table in the same call also uses s keys, and the list is stored under
        // whichever list key was last chosen.
        if (null != ftbs && !ftbs.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            String infoList = "mList";
            String tablename = "mTableName";
            String tableStyle = "mTableStyle";
            String tableType = "mTableType";
            String tableDisplay = "mTableDisplay";
            String tableFieldsInfo = "mFieldsInfo";
            for (FormTableBean ftb : ftbs) {
                Map<String, Object> infomap = new HashMap<String, Object>();
                Map<String, Object> infos = new HashMap<String, Object>();
                if (ftb.getTableType().equals(Enums.TableType.SLAVE.getKey())) {
                    infoList = "sList";
                    tablename = "sTableName";
                    tableStyle = "sTableStyle";
                    tableType = "sTableType";
                    tableDisplay = "sTableDisplay";
                    tableFieldsInfo = "sFieldsInfo";
                }
                infos.put(tablename, ftb.getTableName());
                infos.put(tableType, ftb.getTableType());
                infos.put(tableDisplay, ftb.getDisplay());
                List<FormFieldBean> ffl = ftb.getFieldsByName();

                List<Map<String, Object>> fieldsList = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < ffl.size(); i++) {
                    FormFieldBean ff = ffl.get(i);
                    Map<String, Object> field = new HashMap<String, Object>();
                    field.put("name", ff.getName());
                    field.put("display", ff.getDisplay());
                    field.put("fieldType", ff.getFieldType());
                    // fieldLength is empty when the length is blank or the final field type is
                    // LONGTEXT; otherwise the stored length is shown.
                    field.put("fieldLength", StringUtil.checkNull(ff.getFieldLength()) ? "" : Enums.FieldType.LONGTEXT.getKey().equals(ff.getFinalFieldType()) ? "" : ff.getFieldLength());
                    field.put("finalFieldType", ff.getFinalFieldType());
                    field.put("finalInputType", ff.getInputTypeEnum().getText());
                    fieldsList.add(field);
                }
                infos.put(tableFieldsInfo, fieldsList);
                infomap.put("tableType", ftb.getTableType());
                infomap.put("Fields", infos);
                list.add(infomap);
            }
            // map.put replaces any list an earlier call stored under the same key.
            map.put(infoList, list);

        }
        return map;
    }

    /**
     * Per-user lock consulted by workflowExport; while it reports a user as locked, that user's
     * export requests are refused.
     */
    private CAP4WorkflowExportLockManager cap4WorkflowExportLockManager;

    /**
     * @param cap4WorkflowExportLockManager
     *            the cap4WorkflowExportLockManager to set
     */
    public void setCap4WorkflowExportLockManager(CAP4WorkflowExportLockManager cap4WorkflowExportLockManager) {
        this.cap4WorkflowExportLockManager = cap4WorkflowExportLockManager;
    }

    public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
        this.cap4FormDesignManager = cap4FormDesignManager;
    }

    public void setBusinessImportAndExportManager(BusinessImportAndExportManager businessImportAndExportManager) {
        this.businessImportAndExportManager = businessImportAndExportManager;
    }

    public ICAP4MagicManager getCap4MagicManager() {
        return cap4MagicManager;
    }

    public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
        this.cap4MagicManager = cap4MagicManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCapRunningLogManager(CapRunningLogManager capRunningLogManager) {
		this.capRunningLogManager = capRunningLogManager;
	}
}
