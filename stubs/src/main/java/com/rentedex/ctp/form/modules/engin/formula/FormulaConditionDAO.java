/* Stand-in for the platform's formula-condition DAO (table ctp_formula_condition): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.util.DBAgent;

public class FormulaConditionDAO {

    @SuppressWarnings("unchecked")
    public List<CtpFormulaCondition> selectAllByVersion(String version) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("version", version);
        return DBAgent.find("from CtpFormulaCondition where version = :version order by sortNumber", p);
    }

    @SuppressWarnings("unchecked")
    public List<CtpFormulaCondition> selectByModuleId(Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        return DBAgent.find("from CtpFormulaCondition where moduleId = :moduleId order by sortNumber", p);
    }

    public void deleteByModuleId(Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleId", moduleId);
        DBAgent.bulkUpdate("delete from CtpFormulaCondition where moduleId = :moduleId", p);
    }

    public void insertList(List<CtpFormulaCondition> list) {
        if (list == null) {
            return;
        }
        for (CtpFormulaCondition c : list) {
            c.setIdIfNew();
            DBAgent.merge(c);
        }
    }
}
