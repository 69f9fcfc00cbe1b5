/*
 * Stores and reads the organization links of business templates through a DAO, converting between
 * CAPBusinessOrgBO objects and CAPBusinessTemplateOrg rows. Saving for a set of templates first
 * deletes every existing link for those template ids and then inserts the new list, all stamped
 * with a single creation time. The read methods convert each stored row back to a BO and return an
 * empty list for null input; on a BusinessException they log it and return whatever was built.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.dao.CAPBusinessTemplateOrgDAO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateOrgManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplateOrg;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class CAPBusinessTemplateOrgManagerImpl implements CAPBusinessTemplateOrgManager {

	private static final Log LOGGER  = CtpLogFactory.getLog(CAPBusinessTemplateOrgManagerImpl.class);


	private CAPBusinessTemplateOrgDAO capBusinessTemplateOrgDAO;

	@Override
	public boolean saveCAPBusinessTemplateOrgs(List<Long> templateIds, List<CAPBusinessOrgBO> capBusinessOrgBOS){
		// With no template ids the DAO is never called and false is returned.
		if(Strings.isEmpty(templateIds)){
			return false;
		}
		try {
			// Deleting before inserting makes this a full replacement of the links for these
			// templates. An exception from either step is logged and turned into false.
			capBusinessTemplateOrgDAO.deleteCAPBusinessTemplateOrgsByTemplateIds(templateIds);
			return saveCAPBusinessTemplateOrgs(capBusinessOrgBOS);
		} catch (Exception e) {
			LOGGER.error("method saveCAPBusinessTemplateOrgs is error " + e.getMessage() + " AND param templateIds is " + templateIds.toString()
					+ " AND param capBusinessOrgBOS is " + capBusinessOrgBOS.toString(),e);
			return false;
		}

	}

	@Override
	public boolean saveCAPBusinessTemplateOrgs(List<CAPBusinessOrgBO> capBusinessOrgBOS) throws BusinessException{
		boolean result = true;
		// A null or empty list counts as success, with nothing inserted.
		if(capBusinessOrgBOS==null || capBusinessOrgBOS.isEmpty()){
			return result;
		}
		try {
			List<CAPBusinessTemplateOrg> capBusinessTemplateOrgs = new ArrayList<CAPBusinessTemplateOrg>();

			// One timestamp is taken for the whole batch, so every inserted row gets the same
			// create date, stored on each BO in its string form.
			Timestamp timestamp = DateUtil.currentTimestamp();

			for(CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOS){
				capBusinessOrgBO.setCreateDate(String.valueOf(timestamp));

				capBusinessTemplateOrgs.add(capBusinessOrgBO.exportToPO());
			}
			capBusinessTemplateOrgDAO.insertCAPBusinessTemplateOrgs(capBusinessTemplateOrgs);
		} catch (ParseException e) {
			LOGGER.error("method saveCAPBusinessTemplateOrgs is error " + e.getMessage() + " AND param capBusinessOrgBOS is " + capBusinessOrgBOS.toString(),e);
			result = false;
		}
		return result;
	}

	@Override
	public List<CAPBusinessOrgBO> getCAPBusinessOrgBOsByTemplateId(Long templateId) {
		List<CAPBusinessOrgBO> capBusinessOrgBOs = new ArrayList<CAPBusinessOrgBO>();
		// A null id returns an empty list without a DAO call.
		if(templateId == null){
			return capBusinessOrgBOs;
		}
		try {
			List<CAPBusinessTemplateOrg> capBusinessTemplateOrgs = capBusinessTemplateOrgDAO.getCAPBusinessTemplateOrgsByTemplateId(templateId);
			for(CAPBusinessTemplateOrg capBusinessTemplateOrg : capBusinessTemplateOrgs){
				CAPBusinessOrgBO capBusinessOrgBO = new CAPBusinessOrgBO();
				capBusinessOrgBO.importFromPO(capBusinessTemplateOrg);
				capBusinessOrgBOs.add(capBusinessOrgBO);
			}
		} catch (BusinessException e) {
			LOGGER.error("method getCAPBusinessOrgBOsByTemplateId is error" + e.getMessage() + " AND param templateId is" + templateId);
		}
		return capBusinessOrgBOs;
	}

	@Override
	public List<CAPBusinessOrgBO> getCAPBusinessOrgBOsByOrgIds(List<Long> orgIds){
		List<CAPBusinessOrgBO> capBusinessOrgBOS = new ArrayList<CAPBusinessOrgBO>();
		// Only null is short-circuited; an empty id list still goes to the DAO.
		if(orgIds == null){
			return capBusinessOrgBOS;
		}
		try {
			List<CAPBusinessTemplateOrg> capBusinessTemplateOrgs = capBusinessTemplateOrgDAO.getCAPBusinessTemplateOrgsByOrgIds(orgIds);
			for(CAPBusinessTemplateOrg capBusinessTemplateOrg : capBusinessTemplateOrgs){
				CAPBusinessOrgBO capBusinessOrgBO = new CAPBusinessOrgBO();
				capBusinessOrgBO.importFromPO(capBusinessTemplateOrg);
				capBusinessOrgBOS.add(capBusinessOrgBO);
			}
		} catch (BusinessException e) {
			LOGGER.error("method getCAPBusinessOrgBOsByOrgIds is error" + e.getMessage() + " AND param orgIds is" + orgIds.toString());
		}
		return capBusinessOrgBOS;

	}


	public void setCapBusinessTemplateOrgDAO(
			CAPBusinessTemplateOrgDAO capBusinessTemplateOrgDAO) {
		this.capBusinessTemplateOrgDAO = capBusinessTemplateOrgDAO;
	}



}
