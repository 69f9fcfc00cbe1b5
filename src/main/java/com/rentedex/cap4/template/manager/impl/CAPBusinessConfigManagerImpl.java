/*
 * Converts business configs between stored records and business objects, and wraps the config DAO
 * for lookup by path id, insert, update and delete. The single-record methods and the path-id
 * reads catch failures, log them and report them as null or false. The batch insert and delete
 * instead turn a ParseException from exportToPO into BusinessException and let DAO
 * BusinessExceptions through. Inserts stamp create and modify dates and updates stamp only the
 * modify date, each from one timestamp per call, written onto the caller's BOs.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessConfigBO;
import com.rentedex.cap4.template.dao.CAPBusinessConfigDAO;
import com.rentedex.cap4.template.manager.CAPBusinessConfigManager;
import com.rentedex.cap4.template.po.CAPBusinessConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;

public class CAPBusinessConfigManagerImpl implements CAPBusinessConfigManager {

    private static final Log    LOGGER            = CtpLogFactory.getLog(CAPBusinessConfigManagerImpl.class);
    private CAPBusinessConfigDAO capBusinessConfigDAO;

    @Override
    public List<CAPBusinessConfigBO> getCAPBusinessConfigBOsByPathIds(Collection<Long> pathIds) {
        if(pathIds == null || pathIds.size() == 0){
            return null;
        }
        try {
            List<CAPBusinessConfig> capBusinessConfigs = capBusinessConfigDAO.getCAPBusinessConfigsByPathIds(pathIds);
            if(capBusinessConfigs==null){
                return null;
            }
            List<CAPBusinessConfigBO> capBusinessConfigBOS = new ArrayList<CAPBusinessConfigBO>();
            for(CAPBusinessConfig capBusinessConfig : capBusinessConfigs){
                CAPBusinessConfigBO capBusinessConfigBO = new CAPBusinessConfigBO();
                capBusinessConfigBO.importFromPO(capBusinessConfig);
                capBusinessConfigBOS.add(capBusinessConfigBO);
            }
            return capBusinessConfigBOS;
        } catch (BusinessException e) {
            LOGGER.error("method getCAPBusinessConfigBOsByPathIds is error "+e.getMessage() + " AND param pathIds is" + pathIds);
            return null;
        }
    }



    @Override
    public CAPBusinessConfigBO getCAPBusinessConfigBOByPathId(Long pathId) {
        if(pathId==null){
            return null;
        }
        try {
            CAPBusinessConfig capBusinessConfig = capBusinessConfigDAO.getCAPBusinessConfigByPathId(pathId);
            if(capBusinessConfig == null){
                return null;
            }
            CAPBusinessConfigBO capBusinessConfigBO = new CAPBusinessConfigBO();
            capBusinessConfigBO.importFromPO(capBusinessConfig);
            return capBusinessConfigBO;
        } catch (BusinessException e) {
            LOGGER.error("method getCAPBusinessConfigBOById is error "+e.getMessage() + " AND param pathId is" + pathId);
            return null;
        }
    }

    @Override
    public boolean insertCAPBusinessConfigBO(CAPBusinessConfigBO capBusinessConfigBO) {
        boolean result = false;
        if(capBusinessConfigBO==null){
            return result;
        }
        // The dates are set on the caller's BO before the insert is tried, so they stay changed
        // even when the method returns false.
        java.sql.Timestamp timestamp = DateUtil.currentTimestamp();
        capBusinessConfigBO.setModifyDate(String.valueOf(timestamp));
        capBusinessConfigBO.setCreateDate(String.valueOf(timestamp));
        try {
            capBusinessConfigDAO.insertCAPBusinessConfig(capBusinessConfigBO.exportToPO());
            // result turns true only after both the export and the DAO insert complete; either
            // exception type is logged and yields false.
            result = true;
        } catch (ParseException e) {
            LOGGER.error("method insertCAPBusinessConfig is error "+e.getMessage() + " AND param capBusinessConfigBO is" + capBusinessConfigBO);
        } catch (BusinessException e) {
            LOGGER.error("method insertCAPBusinessConfig is error "+e.getMessage() + " AND param capBusinessConfigBO is" + capBusinessConfigBO);
        }
        return result;
    }

    @Override
    public void insertCAPBusinessConfigBOs(List<CAPBusinessConfigBO> capBusinessConfigBOs) throws BusinessException {
        if(capBusinessConfigBOs==null || capBusinessConfigBOs.size()==0){
            return;
        }
        try {
            List<CAPBusinessConfig> capBusinessConfigs = new ArrayList();
            // A single timestamp serves the whole batch. All BOs are exported before the one DAO
            // call, so a ParseException on any of them stops the batch before anything is
            // inserted.
            java.sql.Timestamp timestamp = DateUtil.currentTimestamp();
            for(CAPBusinessConfigBO capBusinessConfigBO : capBusinessConfigBOs){
                capBusinessConfigBO.setModifyDate(String.valueOf(timestamp));
                capBusinessConfigBO.setCreateDate(String.valueOf(timestamp));
                capBusinessConfigs.add(capBusinessConfigBO.exportToPO());
            }
            capBusinessConfigDAO.insertCAPBusinessConfigs(capBusinessConfigs);
        } catch (ParseException e) {
            LOGGER.error("method insertCAPBusinessConfigBOs is error ",e);
            throw new BusinessException(e.getMessage(),e);
        }
    }

    @Override
    public boolean updateCAPBusinessConfigBO(CAPBusinessConfigBO capBusinessConfigBO) {
        boolean result = false;
        if(capBusinessConfigBO==null){
            return result;
        }
        java.sql.Timestamp timestamp = DateUtil.currentTimestamp();
        // Only the modify date is refreshed; the create date goes to the DAO exactly as the BO
        // already holds it.
        capBusinessConfigBO.setModifyDate(String.valueOf(timestamp));
        try {
            capBusinessConfigDAO.updateCAPBusinessConfig(capBusinessConfigBO.exportToPO());
            result = true;
        } catch (ParseException e) {
            LOGGER.error("method updateCAPBusinessConfig is error "+e.getMessage() + " AND param capBusinessConfigBO is" + capBusinessConfigBO);
        } catch (BusinessException e) {
            LOGGER.error("method updateCAPBusinessConfig is error "+e.getMessage() + " AND param capBusinessConfigBO is" + capBusinessConfigBO);
        }
        return result;
    }

    @Override
    public void deleteCAPBusinessConfigBOs(List<CAPBusinessConfigBO> capBusinessConfigBOs) throws BusinessException {
        if(capBusinessConfigBOs==null || capBusinessConfigBOs.size()==0){
            return;
        }
        try {
            // No dates are touched for deletion. Each BO is exported in full, and the list goes to
            // the DAO in one call only after every export succeeds.
            List<CAPBusinessConfig> capBusinessConfigs = new ArrayList();
            for(CAPBusinessConfigBO capBusinessConfigBO : capBusinessConfigBOs){
                capBusinessConfigs.add(capBusinessConfigBO.exportToPO());
            }
            capBusinessConfigDAO.deleteCAPBusinessConfigs(capBusinessConfigs);
        } catch (ParseException e) {
            LOGGER.error("method insertCAPBusinessConfigBOs is error ",e);
            throw new BusinessException(e.getMessage(),e);
        }
    }

    public void setCapBusinessConfigDAO(CAPBusinessConfigDAO capBusinessConfigDAO) {
        this.capBusinessConfigDAO = capBusinessConfigDAO;
    }
}
