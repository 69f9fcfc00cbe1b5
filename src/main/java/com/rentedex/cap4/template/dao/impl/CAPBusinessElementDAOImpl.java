/*
 * Persists template elements in batches through DBAgent and reads them by column id, by element
 * id, or by a filter joining elements to their columns. Lookups that take a list or a parameter
 * map return null when it is null or empty rather than querying.
 */
package com.rentedex.cap4.template.dao.impl;

import com.rentedex.cap4.template.dao.CAPBusinessElementDAO;
import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPBusinessElementDAOImpl implements CAPBusinessElementDAO {

    @Override
    public void insertCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException {
        DBAgent.saveAll(capBusinessElements);
    }

    @Override
    public List<CAPBusinessElement> getCAPBusinessElementsByColumnId(Long columnId) throws BusinessException {
        StringBuilder hql = new StringBuilder("from CAPBusinessElement cbe where cbe.columnId = :columnId");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("columnId",columnId);
        return DBAgent.find(hql.toString(),params);

    }

    @Override
    public void deleteCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException {
        DBAgent.deleteAll(capBusinessElements);
    }

    @Override
    public List<CAPBusinessElement> getCAPBusinessElementsByColumnIds(List<Long> columnIds) throws BusinessException {
        // The explicit null or size-zero check makes a null list return null just like an empty
        // one, instead of reaching the IN clause.
        if(null == columnIds || columnIds.size() == 0){
            return null;
        }
        StringBuilder hql = new StringBuilder("from CAPBusinessElement cbe where cbe.columnId IN (:columnIds) ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("columnIds",columnIds);
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public List<CAPBusinessElement> getCAPBusinessElementsByElementIds(List<Long> elementIds) throws BusinessException {
        if(null == elementIds || elementIds.size() == 0){
            return null;
        }
        StringBuilder hql = new StringBuilder("from CAPBusinessElement cbe where cbe.id IN (:elementIds) ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("elementIds",elementIds);
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public void updateCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException {
        DBAgent.updateAll(capBusinessElements);
    }

    @Override
    public List<CAPBusinessElement> getConfigedCAPBusinessElementsByParams(Map<String, Object> params) throws BusinessException {
        // params is passed whole as the query's bindings, so it must hold elementType, name and
        // columnId, with columnId a collection because it feeds an IN clause; columnName is
        // optional.
        if(null == params || params.size() == 0){
            return null;
        }
        // Joins elements to columns by listing both entities and matching cbc.id to cbe.columnId
        // in the WHERE clause, so an element whose column row is missing is dropped; only elements
        // with non-null dataInfo are kept.
        StringBuilder hql = new StringBuilder("SELECT cbe FROM CAPBusinessElement cbe , CAPBusinessColumn cbc ");
        hql.append(" WHERE cbc.id = cbe.columnId AND cbe.elementType =:elementType ");
        hql.append(" AND cbe.name = :name");
        hql.append(" AND cbc.id IN (:columnId)");
        hql.append(" AND cbe.dataInfo IS NOT NULL");
        // The column-name filter is appended only when that key is present: {elementType 1, name
        // x, columnId [5, 6]} returns matching elements of both columns, and adding columnName
        // narrows this to columns with that name.
        if(params.containsKey("columnName")){
            hql.append(" AND cbc.name = :columnName ");
        }
        return DBAgent.find(hql.toString(),params);
    }


}
