/* Stand-in for the platform's form relation DAO (table form_relation): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.relation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class FormRelationDAO {

    @SuppressWarnings("unchecked")
    public List<FormRelation> selectAllByVersion(String version) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("version", version);
        return DBAgent.find("from FormRelation where version = :version", p);
    }

    @SuppressWarnings("unchecked")
    public List<FormRelation> selectByModuleId(Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        return DBAgent.find("from FormRelation where moduleId = :moduleId", p);
    }

    public FormRelation selectById(Long id) throws BusinessException {
        return id == null ? null : (FormRelation) DBAgent.get(FormRelation.class, id);
    }

    public void deleteByModuleId(Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        DBAgent.bulkUpdate("delete from FormRelation where moduleId = :moduleId", p);
    }

    public void insertList(List<FormRelation> list) {
        if (list == null) {
            return;
        }
        for (FormRelation r : list) {
            r.setIdIfNew();
            DBAgent.merge(r);
        }
    }
}
