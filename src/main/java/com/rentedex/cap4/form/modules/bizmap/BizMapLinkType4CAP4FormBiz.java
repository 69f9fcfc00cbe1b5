/*
 * Supplies the form-application entries of a business map, each described as a FormAppBO: a fixed
 * root node, template-category nodes, and flow or non-flow form templates. Every public method
 * branches on sourceType in the same way: root, then parent category, then anything else as a
 * template of the form formAppmainId. The template case branches again on whether the cached
 * FormBean is a flow form. getItem builds one entry, getLinkOpenUrl picks the link that opens it,
 * hasRight checks access, getItems lists the root plus visible flow templates, and getCategory
 * lists valid businesses. All collaborators arrive through setters and must be set before use.
 */
package com.rentedex.cap4.form.modules.bizmap;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.bizmap.BizMapLinkType;
import com.rentedex.ctp.form.modules.business.FormAppBO;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class BizMapLinkType4CAP4FormBiz extends BizMapLinkType {

    /**
     * 模板管理类
     */
    private TemplateManager templateManager;

    /**
     * Supplies FormBean objects by form id and reports whether a form is enabled; every template
     * branch in this class reads it.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Resolves a form's owner id to a member, so the owner's name can be shown as the form
     * creator.
     */
    private OrgManager orgManager;

    private CAP4FormManager cap4FormManager;

    /**
     * Finds the business config a form belongs to, for getItem and getLinkOpenUrl, and lists
     * businesses for getCategory.
     */
    private BusinessManager businessManager4;

    /**
     * Provides the form list whose ids bound which templates getItems looks up.
     */
    private CAP4FormListManager cap4FormListManager;

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }


    //表单模板 业务地图目录名称
    private String ROOTNAME = "表单模板";

    @Override
    public String getId() {
        return "cap4FormBiz";
    }

    @Override
    public String getName() {
        return "表单应用";
    }

    /**
     * Returns null instead of an entry when the category is missing or deleted, when the form is
     * not cached, when a flow form is disabled or its template is gone, or when a non-flow form
     * has no bind or no matching template.
     */
    @Override
    public FormAppBO getItem(int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException {
        FormAppBO bo = new FormAppBO();

        if (Enums.SourceType.SOURCE_TYPE_ROOT.getKey() == sourceType) {

            // The root id is the form module key as text, the same id getItems gives its root
            // entry.
            bo.setId(String.valueOf(ModuleType.form.getKey()));
            bo.setName(ROOTNAME);
            bo.setSourceType(Enums.SourceType.SOURCE_TYPE_ROOT.getKey());
            bo.setTitle(ROOTNAME);
        } else if (Enums.SourceType.SOURCE_TYPE_PARENT.getKey() == sourceType) {
            // A category counts only while it exists and is not deleted; hasRight applies the same
            // test.
            CtpTemplateCategory category = templateManager.getCtpTemplateCategory(sourceValue);

            if (category == null || category.isDelete()) {
                return null;
            }

            bo.setId(String.valueOf(category.getId()));
            bo.setName(category.getName());
            bo.setTitle(category.getName());
            bo.setSourceType(Enums.SourceType.SOURCE_TYPE_PARENT.getKey());
            bo.setSourceValue(category.getId());
        } else {
            // Any sourceType other than root or parent is read as a template of form
            // formAppmainId. The form's kind decides whether sourceValue is a flow template id or
            // a non-flow bind template id.
            FormBean formBean = cap4FormCacheManager.getForm(formAppmainId);
            if (formBean == null) {
                return null;
            }

            // Fetched before the flow/non-flow split because both branches copy the business name
            // when the form belongs to a business config.
            BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formAppmainId);
            if (formBean != null) {
                if (formBean.isFlowForm()) {
                    CtpTemplate template = templateManager.getCtpTemplate(sourceValue);
                    // A flow template is shown only while its form is enabled and the template
                    // itself still exists.
                    if (!cap4FormCacheManager.isEnabled(formAppmainId) || template == null) {
                        return null;
                    }

                    bo.setId(String.valueOf(template.getId()));
                    bo.setName(template.getSubject());
                    bo.setSourceType(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
                    bo.setSourceValue(template.getId());
                    bo.setFormAppmainId(formAppmainId);
                    // The title joins template subject and form name, e.g. subject "Leave" with
                    // form "HR" gives "Leave(HR)".
                    bo.setTitle(template.getSubject() + "(" + formBean.getFormName() + ")");
                    if (bizConfigBean != null) {
                        bo.setBusinessName(bizConfigBean.getName());
                    }
                    // The owner name is optional; if no member is found, the creator is left unset
                    // and the entry is still returned.
                    V3xOrgMember member = orgManager.getMemberById(cap4FormCacheManager.getForm(formAppmainId).getOwnerId());
                    if (member != null) {
                        bo.setFormCreator(member.getName());
                    }
                } else {
                    FormBindBean bindBean = formBean.getBind();
                    if (bindBean == null) {
                        return null;
                    }

                    // For non-flow forms, sourceValue is looked up among the unflow templates of
                    // the form's bind.
                    FormBindAuthBean template = bindBean.getUnFlowTemplateById(sourceValue);
                    if (template == null) {
                        return null;
                    }

                    bo.setId(template.getId().toString());
                    bo.setSourceValue(template.getId());
                    // Non-flow entries get the form module key as category, which the flow branch
                    // here does not set.
                    bo.setCategoryId(String.valueOf(ModuleType.form.getKey()));
                    bo.setFormAppmainId(formBean.getId());
                    bo.setName(template.getName());
                    bo.setTitle(template.getName()+"(" + cap4FormCacheManager.getForm(formBean.getId().longValue()).getFormName()+")");
                    V3xOrgMember owner = orgManager.getMemberById(cap4FormCacheManager.getForm(formBean.getId()).getOwnerId());
                    if (owner != null) {
                        bo.setFormCreator(owner.getName());
                    }
                    // This branch and the flow-template entries in getItems use
                    // com.rentedex.cap4.form.util.Enums, while every other source type uses the
                    // imported Enums. Keep the class when editing.
                    bo.setSourceType(com.rentedex.cap4.form.util.Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey());


                    if (bizConfigBean != null) {
                        bo.setBusinessName(bizConfigBean.getName());
                    }
                }
            }

        }
        return bo;

    }

    /**
     * Returns a two-element array of open type and URL. Only a template entry with the VIEW show
     * type gets OPEN; root, category and list links all use HREF.
     */
    @Override
    public String[] getLinkOpenUrl(int linkShowType, int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException {
        String linkOpenType = "";
        String linkOpenUrl = "";
        if (Enums.SourceType.SOURCE_TYPE_ROOT.getKey() == sourceType) {
            // For the root, VIEW goes to the more-templates page, and any other show type lists
            // collaborations with condition templeteAll.
            if (Enums.LinkShowType.VIEW.getKey() == linkShowType) {
                linkOpenType = Enums.LinkOpenType.HREF.getKey();
                linkOpenUrl = "/form/formSection.do?method=moreTemplate";
            } else {
                linkOpenType = Enums.LinkOpenType.HREF.getKey();
                linkOpenUrl = "/form/bizMap.do?method=linkColList&sourceType=" + sourceType + "&condition=templeteAll" + "&textfield=all";
            }
        } else if (Enums.SourceType.SOURCE_TYPE_PARENT.getKey() == sourceType) {
            if (Enums.LinkShowType.VIEW.getKey() == linkShowType) {
                linkOpenType = Enums.LinkOpenType.HREF.getKey();
                // The category id is sent as templateCategoryId for view and as textfield for the
                // list.
                linkOpenUrl = "/form/formSection.do?method=moreTemplate&templateCategoryId=" + sourceValue;
            } else {
                linkOpenType = Enums.LinkOpenType.HREF.getKey();
                linkOpenUrl = "/form/bizMap.do?method=linkColList&sourceType=" + sourceType + "&condition=templeteCategorys" + "&textfield=" + sourceValue;
            }
        } else {
            // These defaults serve flow forms and forms missing from the cache: view starts a new
            // collaboration on the template, and the list filters by template id.
            String viewUrl = "/collaboration/collaboration.do?method=newColl&templateId=" + sourceValue;
            String listUrl = "/form/bizMap.do?method=linkColList&sourceType=" + sourceType + "&condition=templeteIds" + "&textfield=" + sourceValue;
            FormBean formBean = cap4FormCacheManager.getForm(formAppmainId);
            // A cached non-flow form replaces both URLs with CAP4 business template pages.
            // sourceValue goes in as moduleId, and for view also as formTemplateId.
            if (null != formBean && !formBean.isFlowForm()) {
                BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formAppmainId);
                // The tag carries the current time in milliseconds, so every call yields a
                // distinct list URL. A form in no business config gives business id 0.
                listUrl = "/cap4/businessTemplateController.do?method=capUnflowList&srcFrom=bizconfig&businessId=" + (bizConfigBean == null ? 0L : bizConfigBean.getId()) + "&moduleId=" + sourceValue + "&formId=" + formAppmainId + "&type=baseInfo"
                        + "&tag=" + (new Date().getTime());
                viewUrl = "/cap4/businessTemplateController.do?method=formContent" + Functions.csrfSuffix() + "#/create?rightId=-1&moduleId=" + sourceValue + "&moduleType=42&formTemplateId=" + sourceValue;
            }

            if (Enums.LinkShowType.VIEW.getKey() == linkShowType) {
                linkOpenType = Enums.LinkOpenType.OPEN.getKey();
                linkOpenUrl = viewUrl;
            } else {
                linkOpenType = Enums.LinkOpenType.HREF.getKey();
                linkOpenUrl = listUrl;
            }
        }
        String[] respUrl = new String[]{linkOpenType, linkOpenUrl};
        return respUrl;
    }

    /**
     * Root is always allowed, and a category is allowed while it is present and not deleted. A
     * template first needs its form cached and enabled. Then the template manager decides for flow
     * forms, and the bind's auth bean decides for non-flow forms.
     */
    @Override
    public boolean hasRight(Long userId, int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException {

        if (Enums.SourceType.SOURCE_TYPE_ROOT.getKey() == sourceType)
            return true;

        if (Enums.SourceType.SOURCE_TYPE_PARENT.getKey() == sourceType) {
            CtpTemplateCategory category = templateManager.getCtpTemplateCategory(sourceValue);
            return category == null || category.isDelete() ? false : true;
        }

        FormBean formBean = cap4FormCacheManager.getForm(formAppmainId);
        if (formBean == null || !formBean.isEnabled()) {
            return false;
        }
        if (formBean.isFlowForm()) {
            // For flow forms, whether this user may use the template is decided entirely by the
            // template manager.
            return templateManager.isTemplateEnabled(sourceValue, userId);
        } else {
            // For non-flow forms, the right comes from the bind's auth bean keyed by sourceValue
            // as text; a binding no longer there grants nothing.
            FormBindAuthBean authBean = formBean.getBind().getFormBindAuthBean(sourceValue.toString());
            return authBean != null && authBean.checkRight(userId);
        }
    }

    /**
     * The root entry is added first, so the returned list always holds at least one item.
     */
    @Override
    public List<FormAppBO> getItems(Long userId, Long accountId, boolean isAll, String conditionType, String conditionValue, String layoutType) throws BusinessException {
        List<FormAppBO> items = new ArrayList<FormAppBO>();
        FormAppBO root = new FormAppBO();
        root.setId(String.valueOf(ModuleType.form.getKey()));
        root.setName(ROOTNAME);
        root.setTitle(ROOTNAME);
        root.setSourceType(Enums.SourceType.SOURCE_TYPE_ROOT.getKey());
        items.add(root);

        // With a bizConfigId condition, every registered CAP4BizMapFormBindApp adds its own
        // entries, and no templates are looked up in this class.
        if ("bizConfigId".equals(conditionType)) {

            List<CAP4BizMapFormBindApp> bizMapList = BizMapUtil.getBizMapFormBindAppArrayList();
            for (CAP4BizMapFormBindApp cap4BizMapFormBindApp : bizMapList) {
                items.addAll(cap4BizMapFormBindApp.getItems(userId, accountId, isAll, conditionType, conditionValue, layoutType));
            }

        } else {
            // The rows returned by showFormList give the candidate form ids; a row without an id
            // contributes -1.
            FlipInfo fiTemp = new FlipInfo(-1);
            fiTemp = cap4FormListManager.showFormList(fiTemp, null);
            if (null != fiTemp) {
                List<Long> formIdList = new ArrayList<Long>();
                List<Map<String, Object>> forms = fiTemp.getData();
                if (CollectionUtils.isNotEmpty(forms)) {
                    for (Map<String, Object> map : forms) {
                        formIdList.add(ParamUtil.getLong(map, "id", -1L));
                    }
                }
                if (CollectionUtils.isNotEmpty(formIdList)) {
                    // Templates are searched in the collaboration and form categories, restricted
                    // to the collected form ids.
                    List<ModuleType> categoryList = new ArrayList<ModuleType>();
                    categoryList.add(ModuleType.collaboration);
                    categoryList.add(ModuleType.form);

                    // LinkedHashSet keeps the manager's order while dropping duplicate templates;
                    // boIds also skips any later template whose id was already seen.
                    Set<CtpTemplate> templates = new LinkedHashSet<CtpTemplate>();
                    Set<Long> boIds = new LinkedHashSet<Long>();

                    Map<TemplateEnum.searchCondtion, Object> searchCondtionObjectMap = new HashMap<TemplateEnum.searchCondtion, Object>();
                    searchCondtionObjectMap.put(TemplateEnum.searchCondtion.formIds, formIdList);
                    // A non-blank conditionType must be the name of a searchCondtion constant,
                    // since Enum.valueOf throws IllegalArgumentException for any other text;
                    // conditionValue is then added under that condition.
                    if (Strings.isNotBlank(conditionType) && TemplateEnum.searchCondtion.valueOf(conditionType) != null) {
                        searchCondtionObjectMap.put(TemplateEnum.searchCondtion.valueOf(conditionType), conditionValue);
                    }


                    List<CtpTemplate> tempTemplates = this.getTemplateManager().getSystemTempletes(accountId, categoryList, searchCondtionObjectMap);


                    if (Strings.isNotEmpty(tempTemplates)) {
                        templates.addAll(tempTemplates);
                    }

                    for (CtpTemplate template : templates) {
                        if (!boIds.add(template.getId())) {
                            continue;
                        }
                        CtpTemplateCategory category = templateManager.getCtpTemplateCategory(template.getCategoryId());

                        // Templates whose category cannot be found are left out of the map.
                        if (category == null) {
                            continue;
                        }

                        Long formId = template.getFormAppId();
                        FormBean fb = cap4FormCacheManager.getForm(formId);

                        // Templates of a disabled form are left out; here isEnabled receives the
                        // FormBean rather than the form id.
                        if (!cap4FormCacheManager.isEnabled(fb)) {
                            continue;
                        }

                        FormAppBO bo = new FormAppBO();
                        bo.setId(template.getId().toString());
                        bo.setSourceValue(template.getId());
                        bo.setName(template.getSubject());
                        bo.setCategoryId(String.valueOf(ModuleType.form.getKey()));
                        bo.setFormAppmainId(formId);
                        bo.setTitle(template.getSubject() + "(" + fb.getFormName() + ")");
                        V3xOrgMember member = this.getOrgManager().getMemberById(fb.getOwnerId());
                        if (member != null) {
                            bo.setFormCreator(member.getName());
                        }
                        //业务地图只加入协同模板
                        bo.setSourceType(com.rentedex.cap4.form.util.Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
                        items.add(bo);
                    }
                }
            }
        }
        return items;
    }

    @Override
    public String getSupportedSearchType() {
        return "2";
    }

    @Override
    public String getSupportedShowType() {
        return "2";
    }

    @Override
    public Integer getSort() {
        return 0;
    }

    /**
     * Lists valid businesses of businessType 0 as entries carrying only id and name. The result is
     * empty when there is no validBusiness page or the page has no data.
     */
    @Override
    public List<FormAppBO> getCategory() throws BusinessException {
        List<FormAppBO> formAppBOList = new ArrayList<FormAppBO>();
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("businessType", "0");

        // Only the validBusiness entry of the returned map is used, and it is cast to FlipInfo.
        FlipInfo fi = (FlipInfo) businessManager4.listBusiness(new FlipInfo(1, -1), parameterMap).get("validBusiness");
        if (null != fi && Strings.isNotEmpty(fi.getData())) {
            List<Map<String, Object>> listMap = fi.getData();
            //将数据封装到BO中去
            for (Map<String, Object> businessInfo : listMap) {
                String bizConfigId = ParamUtil.getString(businessInfo, "id");
                FormAppBO formAppBO = new FormAppBO();
                formAppBO.setId(bizConfigId);
                formAppBO.setName(ParamUtil.getString(businessInfo, "name"));
                formAppBOList.add(formAppBO);
            }
            return formAppBOList;
        } else {
            // Collections.EMPTY_LIST is immutable, so callers cannot add to the empty result.
            return Collections.EMPTY_LIST;
        }

    }

    /**
     * Every template branch of getItem, getLinkOpenUrl, hasRight and getItems reads this manager,
     * so it must be set before those run.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }


    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
        this.cap4FormListManager = cap4FormListManager;
    }
}
