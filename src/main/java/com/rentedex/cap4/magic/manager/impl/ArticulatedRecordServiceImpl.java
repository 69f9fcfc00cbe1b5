/*
 * Stores and reads records that link a class token and version to a business id through DBAgent.
 * It converts between the ArticulatedRecordPo persistence object and the ArticulatedRecords value
 * the engine passes around.
 */
package com.rentedex.cap4.magic.manager.impl;

import com.rentedex.cap4.magic.po.ArticulatedRecordPo;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.datamagic.engine.service.ArticulatedRecordService;
import com.rentedex.datamagic.engine.vo.ArticulatedRecords;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticulatedRecordServiceImpl implements ArticulatedRecordService {

    /**
     * {@inheritDoc}
     */
    @Override
    public ArticulatedRecords getServiceMapping(String classToken, String version) {
        // HQL on the entity name with named parameters bound from the map below; the classToken
        // argument is matched against the recordId column, not against classToken.
        String sql = "from ArticulatedRecordPo where recordId=:recordId and seeyonversion=:version";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("recordId", classToken);
        params.put("version", version);
        List<ArticulatedRecordPo> poList = DBAgent.find(sql, params);
        // No match yields null rather than an empty record, so callers must check for null.
        if (poList == null || poList.isEmpty()) {
            return null;
        } else {
            // When several rows match, only the first in query order is used, and the query sets
            // no ordering.
            ArticulatedRecordPo po = poList.get(0);
            ArticulatedRecords result = new ArticulatedRecords();
            result.setBusinessId(po.getRentedexBusinessId());
            result.setVersion(po.getSeeyonversion());
            result.setClassToken(po.getClassToken());
            return result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveServiceMapping(ArticulatedRecords articulatedRecords) {
        ArticulatedRecordPo po = new ArticulatedRecordPo();
        po.setClassToken(articulatedRecords.getClassToken());
        po.setCreateDate(new Date());
        po.setIdIfNew();
        // The new row takes its record id, business id and version from the getters of the passed
        // value.
        po.setRecordId(articulatedRecords.getRecordId());
        po.setRentedexBusinessId(articulatedRecords.getRentedexBusinessId());
        po.setSeeyonversion(articulatedRecords.getSeeyonversion());
        DBAgent.save(po);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update(ArticulatedRecords articulatedRecords) {
        return false;
    }
}
