/* Stand-in for the platform's form owner DAO (table form_owner): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class FormOwnerDAO {

    @SuppressWarnings("unchecked")
    public List<FormOwner> selectByFormId(Long formId) throws BusinessException {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        return DBAgent.find("from FormOwner where formId = :formId", p);
    }

    @SuppressWarnings("unchecked")
    public List<FormOwner> selectAllByVersion(String version) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("version", version);
        return DBAgent.find("from FormOwner where version = :version", p);
    }

    public void insert(FormOwner owner) {
        owner.setIdIfNew();
        DBAgent.merge(owner);
    }

    public void update(FormOwner owner) {
        DBAgent.merge(owner);
    }

    /** Deletes the owner rows of the form. */
    public void delete(Long formId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        DBAgent.bulkUpdate("delete from FormOwner where formId = :formId", p);
    }
}
