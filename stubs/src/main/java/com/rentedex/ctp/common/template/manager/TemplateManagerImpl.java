/* Stand-in for the platform's template manager: templates, categories and authorisations are rows of ctp_template,
 * ctp_template_category and ctp_template_auth. A member may use a template when one of its authorisations names the
 * member, or the member's account, department, post or level. */
package com.rentedex.ctp.common.template.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DBAgent;

public class TemplateManagerImpl implements TemplateManager {

    private static final int NORMAL = TemplateEnum.State.normal.ordinal();

    private OrgManager orgManager;

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    private OrgManager orgManager() {
        return orgManager != null ? orgManager : (OrgManager) AppContext.getBean("orgManager");
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> find(String hql, Map<String, Object> params) {
        return new ArrayList<T>(DBAgent.find(hql, params));
    }

    private static List<Integer> keys(List<ModuleType> moduleTypes) {
        List<Integer> keys = new ArrayList<Integer>();
        if (moduleTypes != null) {
            for (ModuleType t : moduleTypes) {
                if (t != null) {
                    keys.add(t.getKey());
                }
            }
        }
        return keys;
    }

    @Override
    public CtpTemplate getCtpTemplate(Long id) {
        return id == null ? null : (CtpTemplate) DBAgent.get(CtpTemplate.class, id);
    }

    @Override
    public List<CtpTemplate> getCtpTemplates(Long formAppId, boolean onlyNormal) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formAppId", formAppId);
        String hql = "from CtpTemplate t where t.formAppId = :formAppId and t.delete = false";
        if (onlyNormal) {
            hql += " and t.state = :state";
            p.put("state", NORMAL);
        }
        return find(hql + " order by t.createDate", p);
    }

    @Override
    public List<CtpTemplate> getCtpTemplates(Long categoryId, String subject, Long memberId, Boolean system) {
        Map<String, Object> p = new HashMap<String, Object>();
        StringBuilder hql = new StringBuilder("from CtpTemplate t where t.delete = false");
        if (categoryId != null) {
            hql.append(" and t.categoryId = :categoryId");
            p.put("categoryId", categoryId);
        }
        if (subject != null) {
            hql.append(" and t.subject = :subject");
            p.put("subject", subject);
        }
        if (memberId != null) {
            hql.append(" and t.memberId = :memberId");
            p.put("memberId", memberId);
        }
        if (system != null) {
            hql.append(" and t.system = :system");
            p.put("system", system);
        }
        return find(hql.append(" order by t.createDate").toString(), p);
    }

    @Override
    public CtpTemplate getTempleteByTemplateNumber(String templeteNumber) {
        if (templeteNumber == null) {
            return null;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("number", templeteNumber);
        List<CtpTemplate> list = find("from CtpTemplate t where t.templeteNumber = :number and t.delete = false order by t.createDate", p);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<CtpTemplate> normalSystemTemplates() {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("state", NORMAL);
        return find("from CtpTemplate t where t.system = true and t.delete = false and t.state = :state order by t.createDate", p);
    }

    /** "Type|id" of the member and of the account, department, post and level it belongs to. */
    private Set<String> scopes(Long memberId) throws BusinessException {
        Set<String> scopes = new HashSet<String>();
        if (memberId == null) {
            return scopes;
        }
        scopes.add("Member|" + memberId);
        V3xOrgMember m;
        try {
            m = orgManager().getMemberById(memberId);
        } catch (Exception e) {
            throw new BusinessException("Cannot read member " + memberId, e);
        }
        if (m != null) {
            scopes.add("Account|" + m.getOrgAccountId());
            scopes.add("Department|" + m.getOrgDepartmentId());
            scopes.add("Post|" + m.getOrgPostId());
            scopes.add("Level|" + m.getOrgLevelId());
        }
        return scopes;
    }

    /** Ids of the templates among those given that have an authorisation within the scopes. */
    private Set<Long> authorised(Collection<CtpTemplate> templates, Set<String> scopes) {
        Set<Long> ids = new HashSet<Long>();
        if (templates.isEmpty() || scopes.isEmpty()) {
            return ids;
        }
        Set<Long> wanted = new HashSet<Long>();
        for (CtpTemplate t : templates) {
            wanted.add(t.getId());
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("ids", wanted);
        List<CtpTemplateAuth> auths = find("from CtpTemplateAuth a where a.moduleId in (:ids)", p);
        for (CtpTemplateAuth a : auths) {
            if (scopes.contains(a.getAuthType() + "|" + a.getAuthId())) {
                ids.add(a.getModuleId());
            }
        }
        return ids;
    }

    @Override
    public List<CtpTemplate> getSystemFormTemplates(Long memberId) throws BusinessException {
        List<CtpTemplate> candidates = new ArrayList<CtpTemplate>();
        for (CtpTemplate t : normalSystemTemplates()) {
            if (t.getFormAppId() != null) {
                candidates.add(t);
            }
        }
        Set<Long> ok = authorised(candidates, scopes(memberId));
        List<CtpTemplate> result = new ArrayList<CtpTemplate>();
        for (CtpTemplate t : candidates) {
            if (ok.contains(t.getId())) {
                result.add(t);
            }
        }
        return result;
    }

    @Override
    public List<Long> getSystemTemplateIdsByAcl(Long memberId) throws BusinessException {
        List<CtpTemplate> all = normalSystemTemplates();
        Set<Long> ok = authorised(all, scopes(memberId));
        List<Long> ids = new ArrayList<Long>();
        for (CtpTemplate t : all) {
            if (ok.contains(t.getId())) {
                ids.add(t.getId());
            }
        }
        return ids;
    }

    @Override
    public List<CtpTemplate> getSystemTemplatesByMaxAcl(Long accountId, List<ModuleType> moduleTypes) {
        List<Integer> keys = keys(moduleTypes);
        List<CtpTemplate> result = new ArrayList<CtpTemplate>();
        if (keys.isEmpty()) {
            return result;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("state", NORMAL);
        p.put("types", keys);
        StringBuilder hql = new StringBuilder(
                "from CtpTemplate t where t.system = true and t.delete = false and t.state = :state and t.moduleType in (:types)");
        if (accountId != null) {
            hql.append(" and t.orgAccountId = :accountId");
            p.put("accountId", accountId);
        }
        return find(hql.append(" order by t.createDate").toString(), p);
    }

    @Override
    public List<CtpTemplate> getSystemTempletes(Long accountId, List<ModuleType> moduleTypes,
            Map<TemplateEnum.searchCondtion, Object> conditions) {
        List<CtpTemplate> all = getSystemTemplatesByMaxAcl(accountId, moduleTypes);
        if (conditions == null || conditions.isEmpty()) {
            return all;
        }
        Object subject = conditions.get(TemplateEnum.searchCondtion.subject);
        Object categoryId = conditions.get(TemplateEnum.searchCondtion.categoryId);
        Object formIds = conditions.get(TemplateEnum.searchCondtion.formIds);
        Set<String> forms = null;
        if (formIds instanceof Collection) {
            forms = new HashSet<String>();
            for (Object o : (Collection<?>) formIds) {
                forms.add(String.valueOf(o));
            }
        } else if (formIds != null) {
            forms = new HashSet<String>();
            for (String s : String.valueOf(formIds).split(",")) {
                forms.add(s.trim());
            }
        }
        List<CtpTemplate> result = new ArrayList<CtpTemplate>();
        for (CtpTemplate t : all) {
            if (subject != null && (t.getSubject() == null || !t.getSubject().contains(String.valueOf(subject)))) {
                continue;
            }
            if (categoryId != null && !String.valueOf(categoryId).equals(String.valueOf(t.getCategoryId()))) {
                continue;
            }
            if (forms != null && !forms.contains(String.valueOf(t.getFormAppId()))) {
                continue;
            }
            result.add(t);
        }
        return result;
    }

    @Override
    public boolean isTemplateEnabled(Long templateId, Long memberId) throws BusinessException {
        CtpTemplate t = getCtpTemplate(templateId);
        if (t == null || t.isDelete() || t.getState() == null || t.getState() != NORMAL) {
            return false;
        }
        List<CtpTemplate> one = new ArrayList<CtpTemplate>();
        one.add(t);
        return authorised(one, scopes(memberId)).contains(t.getId());
    }

    @Override
    public void updateTemplates(Long formAppId, TemplateEnum.State state) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("state", state.ordinal());
        p.put("modifyDate", new Date());
        p.put("formAppId", formAppId);
        DBAgent.bulkUpdate("update CtpTemplate set state = :state, modifyDate = :modifyDate where formAppId = :formAppId", p);
    }

    @Override
    public void updateCtpTemplate(CtpTemplate template) {
        if (template.getId() == null || DBAgent.get(CtpTemplate.class, template.getId()) == null) {
            DBAgent.save(template);
        } else {
            DBAgent.merge(template);
        }
    }

    @Override
    public void deleteCtpTemplate(Long id) {
        CtpTemplate t = getCtpTemplate(id);
        if (t != null && !t.isDelete()) {
            t.setDelete(true);
            t.setModifyDate(new Date());
            DBAgent.merge(t);
        }
    }

    @Override
    public void chownTemplete(CtpTemplate template) {
        template.setModifyDate(new Date());
        updateCtpTemplate(template);
    }

    @Override
    public CtpTemplate addOrgIntoTempalte(CtpTemplate template) {
        if (template != null) {
            template.putExtraAttr("authList", getCtpTemplateAuths(template.getId(), template.getModuleType()));
        }
        return template;
    }

    @Override
    public List<CtpTemplateAuth> getCtpTemplateAuths(Long moduleId, Integer moduleType) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        String hql = "from CtpTemplateAuth a where a.moduleId = :moduleId";
        if (moduleType != null) {
            hql += " and a.moduleType = :moduleType";
            p.put("moduleType", moduleType);
        }
        return find(hql + " order by a.sort", p);
    }

    @Override
    public void saveCtpTemplateAuths(List<CtpTemplateAuth> auths) {
        if (auths == null || auths.isEmpty()) {
            return;
        }
        for (CtpTemplateAuth a : auths) {
            a.setIdIfNew();
            if (a.getCreateDate() == null) {
                a.setCreateDate(new Date());
            }
        }
        DBAgent.saveAll(auths);
    }

    @Override
    public void deleteCtpTemplateAuth(CtpTemplateAuth auth) {
        if (auth == null || auth.getId() == null) {
            return;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("id", auth.getId());
        DBAgent.bulkUpdate("delete from CtpTemplateAuth where id = :id", p);
    }

    @Override
    public void deleteCtpTemplateAuths(long moduleId, int moduleType) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        p.put("moduleType", moduleType);
        DBAgent.bulkUpdate("delete from CtpTemplateAuth where moduleId = :moduleId and moduleType = :moduleType", p);
    }

    @Override
    public CtpTemplateCategory getCtpTemplateCategory(Long id) {
        return id == null ? null : (CtpTemplateCategory) DBAgent.get(CtpTemplateCategory.class, id);
    }

    @Override
    public void saveCtpTemplateCategory(CtpTemplateCategory category) {
        Date now = new Date();
        if (category.getCreateDate() == null) {
            category.setCreateDate(now);
        }
        category.setModifyDate(now);
        if (category.isDelete() == null) {
            category.setDelete(Boolean.FALSE);
        }
        if (category.getId() == null || DBAgent.get(CtpTemplateCategory.class, category.getId()) == null) {
            DBAgent.save(category);
        } else {
            DBAgent.merge(category);
        }
    }

    @Override
    public List<CtpTemplateCategory> getCategorys(Long accountId, List<ModuleType> moduleTypes) {
        List<Integer> keys = keys(moduleTypes);
        if (keys.isEmpty()) {
            return new ArrayList<CtpTemplateCategory>();
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("types", keys);
        StringBuilder hql = new StringBuilder(
                "from CtpTemplateCategory c where (c.delete is null or c.delete = false) and c.type in (:types)");
        if (accountId != null) {
            hql.append(" and c.orgAccountId = :accountId");
            p.put("accountId", accountId);
        }
        return find(hql.append(" order by c.sort, c.id").toString(), p);
    }

    @Override
    public List<CtpTemplateCategory> getCategoryByName(String name, Long accountId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("name", name);
        StringBuilder hql = new StringBuilder(
                "from CtpTemplateCategory c where (c.delete is null or c.delete = false) and c.name = :name");
        if (accountId != null) {
            hql.append(" and c.orgAccountId = :accountId");
            p.put("accountId", accountId);
        }
        return find(hql.append(" order by c.sort, c.id").toString(), p);
    }
}
