/* Stand-in for the platform's constant-formula manager: formulas are rows of ctp_formula_constant. */
package com.rentedex.ctp.common.formula.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.formula.Formula;
import com.rentedex.ctp.util.DBAgent;

public class FormulaManagerImpl implements FormulaManager {

    @Override
    @SuppressWarnings("unchecked")
    public Map<Long, Boolean> hasFormulaByIds(String ids) throws BusinessException {
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        List<Long> wanted = new ArrayList<Long>();
        if (ids != null) {
            for (String s : ids.split(",")) {
                if (!s.trim().isEmpty()) {
                    try {
                        Long id = Long.valueOf(s.trim());
                        wanted.add(id);
                        result.put(id, Boolean.FALSE);
                    } catch (NumberFormatException e) {
                        throw new BusinessException("Not a formula id: " + s);
                    }
                }
            }
        }
        if (!wanted.isEmpty()) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("ids", wanted);
            Set<Long> found = new HashSet<Long>(DBAgent.find("select f.id from com.rentedex.ctp.common.po.formula.Formula f where f.id in (:ids)", p));
            for (Long id : found) {
                result.put(id, Boolean.TRUE);
            }
        }
        return result;
    }

    @Override
    public void saveConstantBatch(String json) throws BusinessException {
        List<Formula> formulas;
        try {
            formulas = JSON.parseArray(json, Formula.class);
        } catch (JSONException e) {
            throw new BusinessException("Not a list of formulas", e);
        }
        if (formulas == null) {
            return;
        }
        for (Formula f : formulas) {
            f.setIdIfNew();
            if (f.getCreateDate() == null) {
                f.setCreateDate(new Date());
            }
            DBAgent.merge(f);
        }
    }
}
