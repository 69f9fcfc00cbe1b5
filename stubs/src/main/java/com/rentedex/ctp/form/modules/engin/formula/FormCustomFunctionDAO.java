/* Stand-in for the platform's custom-function DAO (table form_custom_function): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class FormCustomFunctionDAO {

    @SuppressWarnings("unchecked")
    public List<FormCustomFunction> selectAllByVersion(String version) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("version", version);
        return DBAgent.find("from FormCustomFunction where version = :version", p);
    }

    @SuppressWarnings("unchecked")
    public List<FormCustomFunction> selectByFormId(Long formId) throws BusinessException {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        return DBAgent.find("from FormCustomFunction where formId = :formId", p);
    }

    /** The functions with the given name, of the form (or of no form when formId is 0). */
    @SuppressWarnings("unchecked")
    public List<FormCustomFunction> selectByName(String functionName, long formId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("name", functionName);
        p.put("formId", formId);
        return DBAgent.find("from FormCustomFunction where functionName = :name and formId = :formId", p);
    }

    /** One page of functions filtered by the parameters (functionName like, formId, auditState). */
    @SuppressWarnings("unchecked")
    public List<FormCustomFunction> selectCustomFuncByFlipInfo(FlipInfo fi, Map<String, Object> params) {
        StringBuilder hql = new StringBuilder("from FormCustomFunction where 1 = 1");
        Map<String, Object> p = new HashMap<String, Object>();
        if (params != null) {
            if (params.get("functionName") != null && !"".equals(params.get("functionName"))) {
                hql.append(" and functionName like :name");
                p.put("name", "%" + params.get("functionName") + "%");
            }
            if (params.get("formId") != null && !"".equals(params.get("formId"))) {
                hql.append(" and formId = :formId");
                p.put("formId", Long.valueOf(String.valueOf(params.get("formId"))));
            }
            if (params.get("auditState") != null && !"".equals(params.get("auditState"))) {
                hql.append(" and auditState = :auditState");
                p.put("auditState", Integer.valueOf(String.valueOf(params.get("auditState"))));
            }
        }
        hql.append(" order by id desc");
        return fi == null ? DBAgent.find(hql.toString(), p) : DBAgent.find(hql.toString(), p, fi);
    }

    public void updateAuditState(Long id, int auditState) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("id", id);
        p.put("state", auditState);
        DBAgent.bulkUpdate("update FormCustomFunction set auditState = :state where id = :id", p);
    }

    public void deleteByFormId(Long formId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        DBAgent.bulkUpdate("delete from FormCustomFunction where formId = :formId", p);
    }

    public void insertList(List<FormCustomFunction> list) {
        if (list == null) {
            return;
        }
        for (FormCustomFunction f : list) {
            f.setIdIfNew();
            DBAgent.merge(f);
        }
    }
}
