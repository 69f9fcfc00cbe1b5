/*
 * Implements CapConflictMappingDao through DBAgent: it loads all mappings, finds the mappings of
 * one biz config by matching the bizId property, and saves one mapping or a list of them.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CapConflictMapping;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapConflictMappingDaoImpl implements CapConflictMappingDao{


    @Override
    public List<CapConflictMapping> selectAll() {
        // Loads every row of the table with no filter.
        return DBAgent.loadAll(CapConflictMapping.class);
    }

    @Override
    public List<CapConflictMapping> selectByBizId(Long bizConfigId) {
        String sql = "from CapConflictMapping ccm where ccm.bizId=:bizConfigId";
        Map<String, Object> param = new HashMap<>(1);
        param.put("bizConfigId", bizConfigId);
        // The parameter is named bizConfigId but is compared with the entity's bizId property.
        return DBAgent.findByValueBean(sql, param);
    }

    @Override
    public void insert(CapConflictMapping conflictMapping) throws BusinessException{
        DBAgent.save(conflictMapping);
    }

    @Override
    public List<Long> insert(List<CapConflictMapping> conflictMapping) throws BusinessException{
        // Returns what DBAgent.saveAll gives back for the list.
        return DBAgent.saveAll(conflictMapping);
    }
}
