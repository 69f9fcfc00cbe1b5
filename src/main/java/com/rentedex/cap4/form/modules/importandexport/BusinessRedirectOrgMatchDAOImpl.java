/*
 * Implements BusinessRedirectOrgMatchDAO by passing entities straight to DBAgent and running HQL
 * queries whose named parameters are bound from a map.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CAPRedirectOrgMatch;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessRedirectOrgMatchDAOImpl implements BusinessRedirectOrgMatchDAO {

    @Override
    public void save(CAPRedirectOrgMatch orgMatch) throws BusinessException {
        DBAgent.save(orgMatch);
    }

    @Override
    public void saveList(List<CAPRedirectOrgMatch> orgMatchList) throws BusinessException{
        DBAgent.saveAll(orgMatchList);
    }

    @Override
    public void delete(CAPRedirectOrgMatch orgMatch) throws BusinessException {
        DBAgent.delete(orgMatch);
    }

    @Override
    public List<CAPRedirectOrgMatch> selectByOwnerId(Long ownerId) throws BusinessException{
        // Returns every record of the owner; the result is whatever DBAgent.find returns when
        // nothing matches.
        String hql = " from CAPRedirectOrgMatch f where f.ownerId = :ownerId";
        Map<String, Object> map = new HashMap();
        map.put("ownerId", ownerId);
        return DBAgent.find(hql, map);
    }

    @Override
    public CAPRedirectOrgMatch selectByOldAndOwnerId(String oldOrgType, String oldOrgName, Long ownerId) throws BusinessException{
        // All three conditions must match exactly, so a null argument matches no rows under HQL
        // equality.
        String hql = " from CAPRedirectOrgMatch f where f.oldOrgType = :oldOrgType and f.oldOrgName = :oldOrgName and f.ownerId = :ownerId";
        Map<String, Object> map = new HashMap();
        map.put("oldOrgType", oldOrgType);
        map.put("oldOrgName", oldOrgName);
        map.put("ownerId", ownerId);
        List<CAPRedirectOrgMatch> list = DBAgent.find(hql, map);
        // Returns the first row when several match, and null when none do.
        return Strings.isEmpty(list) ? null : list.get(0);
    }
}
