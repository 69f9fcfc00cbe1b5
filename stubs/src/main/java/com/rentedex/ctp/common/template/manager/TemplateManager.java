/* Stand-in for the platform's template manager (templates, their categories and authorisations): only the members
 * this module calls. */
package com.rentedex.ctp.common.template.manager;

import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.enums.TemplateEnum;

public interface TemplateManager {

    CtpTemplate getCtpTemplate(Long id) throws BusinessException;

    /** The templates bound to the form (not deleted); only those in the normal state when onlyNormal. */
    List<CtpTemplate> getCtpTemplates(Long formAppId, boolean onlyNormal) throws BusinessException;

    /** The templates (not deleted) matching every given filter; a null filter matches all. */
    List<CtpTemplate> getCtpTemplates(Long categoryId, String subject, Long memberId, Boolean system);

    /** The template (not deleted) of that number, or null. */
    CtpTemplate getTempleteByTemplateNumber(String templeteNumber);

    /** The system form templates (normal, not deleted) the member is authorised to use. */
    List<CtpTemplate> getSystemFormTemplates(Long memberId) throws BusinessException;

    /** The ids of the system templates (normal, not deleted) the member is authorised to use. */
    List<Long> getSystemTemplateIdsByAcl(Long memberId) throws BusinessException;

    /** Every system template (normal, not deleted) of the account of those module types. */
    List<CtpTemplate> getSystemTemplatesByMaxAcl(Long accountId, List<ModuleType> moduleTypes) throws BusinessException;

    /** As getSystemTemplatesByMaxAcl, narrowed by the conditions (subject part, category id, form ids). */
    List<CtpTemplate> getSystemTempletes(Long accountId, List<ModuleType> moduleTypes,
            Map<TemplateEnum.searchCondtion, Object> conditions) throws BusinessException;

    /** Whether the template exists, is in the normal state, not deleted, and the member may use it. */
    boolean isTemplateEnabled(Long templateId, Long memberId) throws BusinessException;

    /** Sets the state of every template of the form. */
    void updateTemplates(Long formAppId, TemplateEnum.State state) throws BusinessException;

    void updateCtpTemplate(CtpTemplate template) throws BusinessException;

    /** Marks the template deleted. */
    void deleteCtpTemplate(Long id) throws BusinessException;

    /** Stores the template whose owner (and category, account) the caller changed. */
    void chownTemplete(CtpTemplate template) throws BusinessException;

    /** Puts the template's authorisations into its extra attribute "authList" and returns it. */
    CtpTemplate addOrgIntoTempalte(CtpTemplate template) throws BusinessException;

    /** The authorisations of the template (of that module type when given), in sort order. */
    List<CtpTemplateAuth> getCtpTemplateAuths(Long moduleId, Integer moduleType) throws BusinessException;

    void saveCtpTemplateAuths(List<CtpTemplateAuth> auths) throws BusinessException;

    void deleteCtpTemplateAuth(CtpTemplateAuth auth) throws BusinessException;

    /** Removes every authorisation of the template of that module type. */
    void deleteCtpTemplateAuths(long moduleId, int moduleType) throws BusinessException;

    CtpTemplateCategory getCtpTemplateCategory(Long id) throws BusinessException;

    void saveCtpTemplateCategory(CtpTemplateCategory category) throws BusinessException;

    /** The categories (not deleted) of the account whose type is one of the module types. */
    List<CtpTemplateCategory> getCategorys(Long accountId, List<ModuleType> moduleTypes) throws BusinessException;

    /** The categories (not deleted) of the account of that name. */
    List<CtpTemplateCategory> getCategoryByName(String name, Long accountId) throws BusinessException;
}
