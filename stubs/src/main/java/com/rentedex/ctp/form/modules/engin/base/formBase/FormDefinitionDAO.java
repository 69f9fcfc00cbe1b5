/* Stand-in for the platform's form definition DAO (table form_definition): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormDefinition;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;

public class FormDefinitionDAO {

    @SuppressWarnings("unchecked")
    public List<FormDefinition> selectAll() {
        return DBAgent.loadAll(FormDefinition.class);
    }

    /** The definitions (as maps) filtered by "formtype" (a comma list of types) and "stateList"; one page when fi is given. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> selectByFlipInfo(FlipInfo fi, Map<String, Object> params) {
        StringBuilder hql = new StringBuilder("from FormDefinition where 1 = 1");
        Map<String, Object> p = new HashMap<String, Object>();
        if (params != null && params.get("formtype") != null && !"".equals(params.get("formtype"))) {
            List<Integer> types = new ArrayList<Integer>();
            for (String t : Arrays.asList(String.valueOf(params.get("formtype")).split(","))) {
                if (!t.trim().isEmpty()) {
                    types.add(Integer.valueOf(t.trim()));
                }
            }
            hql.append(" and formType in (:types)");
            p.put("types", types);
        }
        if (params != null && params.get("stateList") != null) {
            hql.append(" and state in (:states)");
            p.put("states", params.get("stateList"));
        }
        List<FormDefinition> list = fi == null ? DBAgent.find(hql.toString(), p) : DBAgent.find(hql.toString(), p, fi);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (FormDefinition d : list) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", d.getId());
            m.put("name", d.getName());
            m.put("formType", d.getFormType());
            m.put("state", d.getState());
            m.put("sourceType", d.getSourceType());
            m.put("ownerId", d.getOwnerId());
            m.put("categoryId", d.getCategoryId());
            result.add(m);
        }
        return result;
    }
}
