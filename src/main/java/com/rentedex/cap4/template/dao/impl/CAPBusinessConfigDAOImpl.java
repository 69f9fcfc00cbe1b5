/*
 * Persists business config records through DBAgent and reads them by primary key or by pathId, the
 * pathId forms as HQL with a named parameter. The single pathId lookup reduces its result list to
 * one object, while the multi-pathId lookup returns the list as found.
 */
package com.rentedex.cap4.template.dao.impl;

import com.rentedex.cap4.template.dao.CAPBusinessConfigDAO;
import com.rentedex.cap4.template.po.CAPBusinessConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPBusinessConfigDAOImpl implements CAPBusinessConfigDAO {
    @Override
    public void insertCAPBusinessConfig(CAPBusinessConfig capBusinessConfig) throws BusinessException {
        DBAgent.save(capBusinessConfig);
    }

    @Override
    public void insertCAPBusinessConfigs(List<CAPBusinessConfig> capBusinessConfigs) throws BusinessException {
        DBAgent.saveAll(capBusinessConfigs);
    }

    @Override
    public void updateCAPBusinessConfig(CAPBusinessConfig capBusinessConfig) throws BusinessException {
        DBAgent.update(capBusinessConfig);
    }

    @Override
    public CAPBusinessConfig getCAPBusinessConfigById(Long id) throws BusinessException {
        return (CAPBusinessConfig) DBAgent.get(CAPBusinessConfig.class,id);
    }

    @Override
    public CAPBusinessConfig getCAPBusinessConfigByPathId(Long pathId) throws BusinessException {
        // Matches on pathId; if several configs share a pathId, only the first row returned is
        // used, and the query sets no order, so which row that is is not fixed.
        StringBuilder hql = new StringBuilder("from CAPBusinessConfig cbt where cbt.pathId = :pathId ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pathId",pathId);

        List<CAPBusinessConfig> list = DBAgent.find(hql.toString(),params);
        // Yields null when the list is null, empty, or its first entry is null.
        return null != list && list.size() != 0 && null != list.get(0) ? list.get(0) : null;
    }

    @Override
    public List<CAPBusinessConfig> getCAPBusinessConfigsByPathIds(Collection<Long> pathIds) throws BusinessException {
        // No empty guard here: pathIds is bound unchanged, and since the parameter is a Collection
        // a Set works as well as a List.
        StringBuilder hql = new StringBuilder("from CAPBusinessConfig cbt where cbt.pathId IN (:pathIds) ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pathIds",pathIds);

        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public void deleteCAPBusinessConfigs(List<CAPBusinessConfig> capBusinessConfigs) throws BusinessException {
        DBAgent.deleteAll(capBusinessConfigs);
    }
}
