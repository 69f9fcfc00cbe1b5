/*
 * Stores and reads template column rows through DBAgent. Single and batch save, update and delete
 * are handed straight to it, while lookups are built as HQL strings with named parameters bound
 * from a map. The two lookups that take id lists return null without querying when given no ids,
 * while the single-template lookup always queries.
 */
package com.rentedex.cap4.template.dao.impl;

import com.rentedex.cap4.template.dao.CAPBusinessColumnDAO;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPBusinessColumnDAOImpl implements CAPBusinessColumnDAO {
    @Override
    public void insertCAPBusinessColumn(CAPBusinessColumn capBusinessColumn) throws BusinessException {
        DBAgent.save(capBusinessColumn);
   }

    @Override
    public void insertCAPBusinessColumns(List<CAPBusinessColumn> capBusinessColumns) throws BusinessException {
        DBAgent.saveAll(capBusinessColumns);
    }

    @Override
    public void updateCAPBusinessColumn(CAPBusinessColumn capBusinessColumn) throws BusinessException {
        DBAgent.update(capBusinessColumn);
    }

    @Override
    public void deleteCAPBusinessColumn(CAPBusinessColumn capBusinessColumn) throws BusinessException {
        DBAgent.delete(capBusinessColumn);
    }

    @Override
    public List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateId(Long templateId) throws BusinessException {
        // Selects columns whose templateId equals the argument; there is no empty check, so a null
        // templateId is put into the map unchanged.
        StringBuilder hql = new StringBuilder("select cbc from CAPBusinessColumn cbc where cbc.templateId = :templateId");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateId",templateId);
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public CAPBusinessColumn getCAPBusinessColumnById(Long columnId) throws BusinessException {
        // Looks the column up by primary key through DBAgent.get; the cast is needed because that
        // call's result is not typed as CAPBusinessColumn.
        return (CAPBusinessColumn) DBAgent.get(CAPBusinessColumn.class,columnId);
    }

    @Override
    public List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateIds(List<Long> templateIds) throws BusinessException {
        // Returns null, not an empty list, when Strings.isEmpty reports no ids, so callers must
        // null-check; it also keeps an IN clause with nothing in it from being run.
        if(Strings.isEmpty(templateIds)){
            return null;
        }
        // The whole list is bound to :templateIds, so ids {3, 7} match the columns of template 3
        // or template 7.
        StringBuilder hql = new StringBuilder("from CAPBusinessColumn cbc where cbc.templateId IN (:templateIds)");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateIds",templateIds);
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public void deleteCAPBusinessColumns(List<CAPBusinessColumn> capBusinessColumns) throws BusinessException {
        DBAgent.deleteAll(capBusinessColumns);
    }

    @Override
    public void updateCAPBusinessColumns(List<CAPBusinessColumn> capBusinessColumns) throws BusinessException {
        DBAgent.updateAll(capBusinessColumns);
    }

    @Override
    public List<CAPBusinessColumn> getCAPBusinessColumnsByColumnIds(List<Long> columnIds) throws BusinessException {
        if(Strings.isEmpty(columnIds)){
            return null;
        }
        // Same pattern keyed on the column's own id instead of its templateId; empty input again
        // yields null.
        StringBuilder hql = new StringBuilder("from CAPBusinessColumn cbc where cbc.id IN (:columnIds) ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("columnIds",columnIds);
        return DBAgent.find(hql.toString(),params);
    }
}
