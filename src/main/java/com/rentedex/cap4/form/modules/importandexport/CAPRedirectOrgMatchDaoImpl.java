/*
 * Implements CAPRedirectOrgMatchDao through DBAgent: inserts, deletes and updates pass the
 * entities on, and queries are HQL strings with named parameters bound from a map.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CAPRedirectOrgMatch;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each key of the map given to selectByParam becomes an equality condition on the property of that
 * name.
 */
public class CAPRedirectOrgMatchDaoImpl implements CAPRedirectOrgMatchDao {

    @Override
    public void insert(CAPRedirectOrgMatch capRedirectOrgMatch) throws BusinessException {
        DBAgent.save(capRedirectOrgMatch);
    }

    @Override
    public List<Long> insert(List<CAPRedirectOrgMatch> capRedirectOrgMatchList) throws BusinessException {
        return DBAgent.saveAll(capRedirectOrgMatchList);
    }

    @Override
    public void delete(CAPRedirectOrgMatch capRedirectOrgMatch) throws BusinessException{
        DBAgent.delete(capRedirectOrgMatch);
    }

    @Override
    public void delete(List<CAPRedirectOrgMatch> capRedirectOrgMatchList) throws BusinessException {
        DBAgent.deleteAll(capRedirectOrgMatchList);
    }

    @Override
    public void update(CAPRedirectOrgMatch capRedirectOrgMatch) throws BusinessException{
        // A single entity is wrapped in a one-element list so it goes through the same batch
        // update path as the list form.
        List<CAPRedirectOrgMatch> list = new ArrayList<>();
        list.add(capRedirectOrgMatch);
        DBAgent.updateAll(list);
    }

    @Override
    public void update(List<CAPRedirectOrgMatch> capRedirectOrgMatchList) throws BusinessException{
        DBAgent.updateAll(capRedirectOrgMatchList);
    }

    @Override
    public List<CAPRedirectOrgMatch> selectByOwnerId(Long ownerId) throws BusinessException {
        // Same owner lookup as BusinessRedirectOrgMatchDAOImpl, but run through findByValueBean.
        String sql = "from CAPRedirectOrgMatch crom where crom.ownerId=:ownerId";
        Map<String, Object> param = new HashMap<>(1);
        param.put("ownerId", ownerId);
        return DBAgent.findByValueBean(sql, param);
    }

    @Override
    public List<CAPRedirectOrgMatch> selectByParam(Map<String, Object> param) throws BusinessException{
        StringBuilder hql = new StringBuilder();
        hql.append("from CAPRedirectOrgMatch crom ");
        // With an empty map no where clause is added, so every record is returned.
        if (Strings.isNotEmpty(param.keySet())) {
            // "1=1" lets each condition below start with "and" no matter how many keys there are.
            hql.append(" where 1=1 ");
            for (Map.Entry<String, Object> map : param.entrySet()) {
                // Each key is used both as the property path and as the parameter name, so keys
                // must be entity property names. For example, {ownerId=7} gives "... where 1=1 and
                // crom.ownerId =:ownerId".
                hql.append(" and crom.").append(map.getKey()).append(" =:").append(map.getKey());
            }
        }

        return DBAgent.findByValueBean(hql.toString(), param);
    }
}
