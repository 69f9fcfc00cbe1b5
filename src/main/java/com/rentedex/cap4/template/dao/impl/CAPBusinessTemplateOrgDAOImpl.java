/*
 * Stores the personnel-scope rows that tie a template to an orgId, saving them in batches and
 * reading them by templateId or by a list of orgIds. Deletion takes a list of template ids and
 * runs as one HQL delete through bulkUpdate, so the rows are removed without first being loaded.
 */
package com.rentedex.cap4.template.dao.impl;

import com.rentedex.cap4.template.dao.CAPBusinessTemplateOrgDAO;
import com.rentedex.cap4.template.po.CAPBusinessTemplateOrg;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAPBusinessTemplateOrgDAOImpl implements CAPBusinessTemplateOrgDAO {

    @Override
    public void insertCAPBusinessTemplateOrgs(List<CAPBusinessTemplateOrg> capBusinessTemplateOrgs) throws BusinessException {
        DBAgent.saveAll(capBusinessTemplateOrgs);
    }

    @Override
    public List<CAPBusinessTemplateOrg> getCAPBusinessTemplateOrgsByTemplateId(Long templateId) throws BusinessException {
        // Returns every scope row of one template; there is no null guard, so a null templateId
        // goes into the map unchanged.
        StringBuilder hql = new StringBuilder("from CAPBusinessTemplateOrg cbto where cbto.templateId = :templateId ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateId",templateId);
        return DBAgent.find(hql.toString(),params);
    }

    @Override
    public void deleteCAPBusinessTemplateOrgsByTemplateIds(List<Long> templateIds) throws BusinessException {
        StringBuilder hql = new StringBuilder("delete from CAPBusinessTemplateOrg cbto where cbto.templateId IN (:templateIds) ");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("templateIds",templateIds);
        DBAgent.bulkUpdate(hql.toString(),params);

    }

    @Override
    public List<CAPBusinessTemplateOrg> getCAPBusinessTemplateOrgsByOrgIds(List<Long> orgIds) throws BusinessException {
        // Neither list-taking method here checks for an empty list; the ids are bound as given to
        // the IN clause.
        StringBuilder hql = new StringBuilder("from CAPBusinessTemplateOrg cbto where cbto.orgId IN ( :orgIds )");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("orgIds", orgIds);
        return DBAgent.find(hql.toString(),params);

    }
}
