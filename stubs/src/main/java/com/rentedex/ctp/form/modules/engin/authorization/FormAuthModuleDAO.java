/* Stand-in for the platform's module authorisation DAO (table form_module_auth): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.authorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.DBAgent;

public class FormAuthModuleDAO {

    @SuppressWarnings("unchecked")
    public List<FormModuleAuth> selectByModuleId(long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        return DBAgent.find("from FormModuleAuth where moduleId = :moduleId", p);
    }

    @SuppressWarnings("unchecked")
    public List<FormModuleAuth> selectByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<FormModuleAuth>();
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("ids", ids);
        return DBAgent.find("from FormModuleAuth where id in (:ids)", p);
    }

    @SuppressWarnings("unchecked")
    public List<FormModuleAuth> selectByFormIdAndModuleType(Long formId, int moduleType) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        p.put("moduleType", moduleType);
        return DBAgent.find("from FormModuleAuth where formId = :formId and moduleType = :moduleType", p);
    }

    /** The authorisations of the module type granted to any of the organisation entities. */
    @SuppressWarnings("unchecked")
    public List<FormModuleAuth> selectModuleAuthByOrgList(Enums.FormModuleAuthModuleType type, List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<FormModuleAuth>();
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleType", type.getKey());
        p.put("orgIds", orgIds);
        return DBAgent.find("from FormModuleAuth where moduleType = :moduleType and orgId in (:orgIds)", p);
    }

    /** How many authorisations of the module grant it to any of the organisation entities. */
    public int selectAuthCountByOrgAndModuleId(List<Long> orgIds, int moduleType, long moduleId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return 0;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleType", moduleType);
        p.put("moduleId", moduleId);
        p.put("orgIds", orgIds);
        return DBAgent.count("from FormModuleAuth where moduleType = :moduleType and moduleId = :moduleId and orgId in (:orgIds)", p);
    }

    public void saveOrUpdate(List<FormModuleAuth> auths) {
        if (auths == null) {
            return;
        }
        for (FormModuleAuth a : auths) {
            a.setIdIfNew();
            DBAgent.merge(a);
        }
    }

    public void delete(List<FormModuleAuth> auths) {
        if (auths == null) {
            return;
        }
        for (FormModuleAuth a : auths) {
            if (a.getId() != null) {
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("id", a.getId());
                DBAgent.bulkUpdate("delete from FormModuleAuth where id = :id", p);
            }
        }
    }

    public void deleteByFormId(Long formId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        DBAgent.bulkUpdate("delete from FormModuleAuth where formId = :formId", p);
    }

    public void deleteByModuleId(long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        DBAgent.bulkUpdate("delete from FormModuleAuth where moduleId = :moduleId", p);
    }
}
