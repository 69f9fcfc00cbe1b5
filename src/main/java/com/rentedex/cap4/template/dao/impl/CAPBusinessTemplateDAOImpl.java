/*
 * Persists business templates through DBAgent and queries them by id, id list, eggId, goodId, or
 * the pathId, templateType and client triple, plus a max-sort lookup. Single-result lookups take
 * the first row of a query's list. getCAPBusinessTemplatesByIds returns null on empty input, while
 * the goodId lookup and the bulk delete bind whatever list they receive.
 */
package com.rentedex.cap4.template.dao.impl;

import com.rentedex.cap4.template.dao.CAPBusinessTemplateDAO;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPBusinessTemplateDAOImpl implements CAPBusinessTemplateDAO {
    @Override
    public void insertCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) throws BusinessException {
        DBAgent.save(capBusinessTemplate);
    }

    @Override
    public void insertCAPBusinessTemplates(List<CAPBusinessTemplate> capBusinessTemplates) throws BusinessException {
        DBAgent.saveAll(capBusinessTemplates);
    }

    @Override
    public void updateCAPBusinessTemplates(List<CAPBusinessTemplate> capBusinessTemplates) throws BusinessException {
        DBAgent.updateAll(capBusinessTemplates);
    }
     @Override
    public void updateCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate)throws BusinessException {
         DBAgent.update(capBusinessTemplate);
     }

    @Override
    public CAPBusinessTemplate getCAPBusinessTemplateById(Long templateId) throws BusinessException {
        return (CAPBusinessTemplate) DBAgent.get(CAPBusinessTemplate.class,templateId);
    }

    @Override
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByBizId(Long bizId) throws BusinessException {
        // Filters on eggId using the bizId argument; the value reaches the query through the
        // :bizId placeholder, whatever the field is called.
        StringBuilder hql = new StringBuilder("from CAPBusinessTemplate cbt where cbt.eggId = :bizId");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bizId",bizId);
        // Sorted by sort, then by name, so templates with equal sort values come out
        // alphabetically; the ORDER BY is appended after the WHERE clause, which keeps the HQL
        // valid.
        hql.append(" order by cbt.sort ASC , cbt.name ASC");
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByIds(List<Long> templateIds) throws BusinessException {
        // Null or empty ids return null rather than an empty list.
        if(null == templateIds || templateIds.size() == 0){
            return null;
        }
        StringBuilder hql = new StringBuilder("from CAPBusinessTemplate cbt where cbt.id IN ( :templateIds )");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateIds",templateIds);
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public void deleteCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) throws BusinessException {
        DBAgent.delete(capBusinessTemplate);
    }

    @Override
    public void deleteCAPBusinessTemplatesByTemplateIds(List<Long> templateIds) throws BusinessException {
        // Deletes matching rows with a single HQL delete statement through bulkUpdate, rather than
        // deleting one entity object as deleteCAPBusinessTemplate does.
        StringBuilder hql = new StringBuilder("delete from CAPBusinessTemplate cbt where cbt.id IN ( :templateIds )");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateIds",templateIds);
        DBAgent.bulkUpdate(hql.toString(),params);
    }

    @Override
    public int getMaxSortByBizIdAndTemplateType(Long eggId, Integer templateType) throws BusinessException {
        // Aggregates max(sort) over templates with the given type and eggId; the interface's bizId
        // arrives here named eggId.
        StringBuilder hql = new StringBuilder("select max(sort) from CAPBusinessTemplate cbt where cbt.templateType = :templateType and cbt.eggId = :eggId");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateType",templateType);
        params.put("eggId",eggId);
        List<Integer> list = DBAgent.find(hql.toString(),params);
        // Returns the first element, or 0 when the list is null or that element is null, as SQL
        // MAX gives for no matching rows; e.g. sorts 1, 4 and 2 give 4, and no rows give 0.
        return null != list && null != list.get(0) ? list.get(0) : 0;
    }

    @Override
    public CAPBusinessTemplate getCAPBusinessTemplateByPathIdAndTypeAndClient(Long pathId, Integer templateType, Integer client) throws BusinessException {
        // All three parameters must match; if more than one template does, the first row is
        // returned, with no ordering to decide which.
        StringBuilder hql = new StringBuilder("from CAPBusinessTemplate cbt where cbt.pathId = :pathId and cbt.templateType = :templateType and cbt.client = :client");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateType",templateType);
        params.put("client",client);
        params.put("pathId",pathId);
        List<CAPBusinessTemplate> list = DBAgent.find(hql.toString(),params);
        return null != list && list.size() != 0 && null != list.get(0) ? list.get(0) : null;
    }

    @Override
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByGoodId(List<Long> goodIds) throws BusinessException {
        StringBuilder hql = new StringBuilder("from CAPBusinessTemplate cbt where cbt.goodId IN (:goodIds)");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("goodIds",goodIds);
        return DBAgent.find(hql.toString(),params);
    }
}
