/*
 * Base source type for multi-business menus, which subclasses extend and override. It returns
 * neutral defaults: null id, name and type code, an empty search type, no export, no menu category
 * and null app lists. It reports itself as usable and as a base source type. It holds the managers
 * injected through setters and exposes them through getters; MutiBusinessSourceType4BindApp, for
 * example, reaches the business manager through getBusinessManager4. getURL calls getId, so a
 * subclass that overrides getId also changes the URL.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.manager.OrgManagerDirect;

import java.util.List;

public class MutiBusinessSourceType implements MutiBusinessSourceTypeManager {
    private BusinessManager businessManager4;
    private OrgManager orgManager;
    private CAP4FormCacheManager cap4FormCacheManager;
    private FormAuthModuleDAO formAuthModuleDAO;
    private OrgManagerDirect orgManagerDirect;
    private CAP4FormManager cap4FormManager;
    private CAP4FormListManager cap4FormListManager;
    private TemplateManager templateManager;
    private CapBizConfigItemManager capBizConfigItemManager;

    /**
     * Stays null until setSort is called, and getSort returns it unchanged.
     */
    private Integer sort;

    @Override
    public String getId() {
        // Returns null here; concrete types override it, and getURL depends on the result.
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean isMenuCatg(){
        return false;
    }

    /**
     * Every source type built on this class is usable unless it overrides this.
     */
    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getIcon() {
        return "common_second_5.png ";
    }

    @Override
    public String getSupportedTypeCode() {
        return null;
    }

    @Override
    public String getURL() {
        // With the null id here the query ends in "type=null", while
        // MutiBusinessSourceType4BindApp's id gives "type=formApp".
        return "/cap4/mutiBusinessMenu.do?method=listMutiMenuDataTree&type=" + getId();
    }

    @Override
    public String getSupportedSearchType() {
        return "";
    }

    @Override
    public List<MutiFormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue,
                                                boolean isAll, Long bizId, int appType) throws BusinessException {
        // Returns null rather than an empty list; a source type that supplies entries must
        // override both overloads.
        return null;
    }

    @Override
    public List<MutiFormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue,
                                                boolean isAll, boolean containCurrentForm, Long bizId, int appType) throws BusinessException {
        return null;
    }

    @Override
    public boolean isSupportedExport(){
        return false;
    }

    /**
     * Marks this type as a base type, and the empty id below means it names no other base type.
     */
    @Override
    public boolean isBaseSourceType(){
        return true;
    }
    @Override
    public String getBaseSourceTypeId(){
        return "";
    }


    @Override
    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
        this.formAuthModuleDAO = formAuthModuleDAO;
    }

    public void setOrgManagerDirect(OrgManagerDirect orgManagerDirect) {
        this.orgManagerDirect = orgManagerDirect;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    /**
     * Public getters let subclasses reach the injected managers, since the fields are private.
     */
    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public FormAuthModuleDAO getFormAuthModuleDAO() {
        return formAuthModuleDAO;
    }

    public OrgManagerDirect getOrgManagerDirect() {
        return orgManagerDirect;
    }

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public CAP4FormListManager getCap4FormListManager() {
        return cap4FormListManager;
    }

    public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
        this.cap4FormListManager = cap4FormListManager;
    }
}
