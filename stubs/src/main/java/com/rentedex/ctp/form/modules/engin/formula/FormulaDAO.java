/* Stand-in for the platform's formula DAO (table ctp_formula): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class FormulaDAO {

    @SuppressWarnings("unchecked")
    public List<CtpFormula> selectAllByVersion(String version) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("version", version);
        return DBAgent.find("from CtpFormula where version = :version", p);
    }

    @SuppressWarnings("unchecked")
    public List<CtpFormula> selectByModuleId(Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        return DBAgent.find("from CtpFormula where moduleId = :moduleId", p);
    }

    public CtpFormula selectById(Long id) throws BusinessException {
        return id == null ? null : (CtpFormula) DBAgent.get(CtpFormula.class, id);
    }

    public void deleteByModuleId(Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        DBAgent.bulkUpdate("delete from CtpFormula where moduleId = :moduleId", p);
    }

    /** Deletes the module's formulas except those listed under "formulaId" (ids kept). */
    public void deleteByModuleId(Long moduleId, Map<String, Object> params) {
        Object keep = params == null ? null : params.get("formulaId");
        if (!(keep instanceof java.util.Collection) || ((java.util.Collection<?>) keep).isEmpty()) {
            deleteByModuleId(moduleId);
            return;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        p.put("keep", keep);
        DBAgent.bulkUpdate("delete from CtpFormula where moduleId = :moduleId and id not in (:keep)", p);
    }

    /** Stores the formulas (new ones get an id). */
    public void insertList(List<?> formulas) {
        if (formulas == null) {
            return;
        }
        for (Object o : formulas) {
            if (o instanceof CtpFormula) {
                ((CtpFormula) o).setIdIfNew();
                DBAgent.merge(o);
            }
        }
    }

    public void deleteList(List<CtpFormula> formulas) {
        if (formulas == null) {
            return;
        }
        for (CtpFormula f : formulas) {
            if (f.getId() != null) {
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("id", f.getId());
                DBAgent.bulkUpdate("delete from CtpFormula where id = :id", p);
            }
        }
    }
}
