/*
 * Maps business columns between their stored records and business objects, and passes batch reads
 * and writes through to the column DAO. Writes stamp the modify date, and on insert the create
 * date too, from one timestamp per call before handing the records to the DAO. Reads fetch records
 * by template, template list or column list and convert each one to a BO. The single-column lookup
 * reuses the per-template read and scans it. The DAO comes from the setter and must be set before
 * any DAO-backed method runs.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.dao.CAPBusinessColumnDAO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.cap4.template.vo.config.ConfigColumnVO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class CAPBusinessColumnManagerImpl implements CAPBusinessColumnManager {

    private static final Log                 LOGGER                           = CtpLogFactory.getLog(CAPBusinessColumnManagerImpl.class);

    private CAPBusinessColumnDAO             capBusinessColumnDAO;

    /**
     * Builds an unsaved BO from a config column plus the good, template and member ids. The member
     * is recorded as both creator and modifier, and both dates are the same timestamp rendered
     * with String.valueOf. Nothing is written to the DAO here.
     */
    @Override
    public CAPBusinessColumnBO analysisDownloadColumn(ConfigColumnVO columnVO , String goodId , String goodName , String templateId , String memberId){
        CAPBusinessColumnBO capBusinessColumnBO = new CAPBusinessColumnBO();
        capBusinessColumnBO.setId(columnVO.getColumnId());
        capBusinessColumnBO.setName(columnVO.getName());
        capBusinessColumnBO.setColumnType(columnVO.getType());
        capBusinessColumnBO.setState(columnVO.getState());
        java.sql.Timestamp timestamp = DateUtil.currentTimestamp();
        capBusinessColumnBO.setCreateMemberId(memberId);
        capBusinessColumnBO.setModifyMemberId(memberId);
        capBusinessColumnBO.setCreateDate(String.valueOf(timestamp));
        capBusinessColumnBO.setModifyDate(String.valueOf(timestamp));
        capBusinessColumnBO.setGoodId(goodId);
        capBusinessColumnBO.setGoodName(goodName);
        capBusinessColumnBO.setTemplateId(templateId);
        return capBusinessColumnBO;
    }

    @Override
    public boolean updateCAPBusinessColumns(List<CAPBusinessColumn> capBusinessColumns) throws BusinessException {
        // One timestamp is taken before the loop, so every column in the batch gets the same
        // modify date; the passed-in objects themselves are changed.
        java.sql.Timestamp timestamp = DateUtil.currentTimestamp();
        for(CAPBusinessColumn capBusinessColumn : capBusinessColumns){
            capBusinessColumn.setModifyDate(timestamp);
        }
        capBusinessColumnDAO.updateCAPBusinessColumns(capBusinessColumns);
        // True is returned whenever the DAO call returns; a DAO failure surfaces as
        // BusinessException rather than false.
        return true;
    }

    @Override
    public void saveCAPBusinessColumnBOs(List<CAPBusinessColumnBO> capBusinessColumnBOs) throws BusinessException{
        List<CAPBusinessColumn> capBusinessColumns = new ArrayList();
        try {
            java.sql.Timestamp timestamp = DateUtil.currentTimestamp();
            for(CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs){
                // Both dates on the caller's BOs are overwritten with one shared timestamp string,
                // so any create date already on a BO is replaced.
                capBusinessColumnBO.setModifyDate(String.valueOf(timestamp));
                capBusinessColumnBO.setCreateDate(String.valueOf(timestamp));
                // exportToPO can throw ParseException. Because the insert runs only after the
                // loop, a failure on any BO means none of the batch is inserted.
                capBusinessColumns.add(capBusinessColumnBO.exportToPO());
            }
            capBusinessColumnDAO.insertCAPBusinessColumns(capBusinessColumns);
        } catch (ParseException e) {
            LOGGER.error("method saveCAPBusinessColumnBOs is error ",e);
            throw new BusinessException(e.getMessage(),e);
        }
    }

    /**
     * Loads every column of the template through getCAPBusinessColumnBOsByTemplateId and returns
     * the first whose id string equals columnId as text; for example, columnId 42 matches id "42".
     * Returns null when nothing matches.
     */
    @Override
    public CAPBusinessColumnBO getCAPBusinessColumnBOFromCacheById(Long templateId,Long columnId) throws BusinessException {
        CAPBusinessColumnBO capBusinessColumnBO = null;
        List<CAPBusinessColumnBO> capBusinessColumnBOS = getCAPBusinessColumnBOsByTemplateId(templateId);
        for(CAPBusinessColumnBO capBusinessColumnBO1 : capBusinessColumnBOS){
            if(capBusinessColumnBO1.getId().equals(String.valueOf(columnId))){
                capBusinessColumnBO = capBusinessColumnBO1;
                break;
            }
        }
        return capBusinessColumnBO;
    }

    @Override
    public List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateIds(List<Long> templateIds) throws BusinessException {
        return capBusinessColumnDAO.getCAPBusinessColumnsByTemplateIds(templateIds);
    }

    @Override
    public List<CAPBusinessColumnBO> getCAPBusinessColumnBOsByTemplateIds(List<Long> templateIds) throws BusinessException{
        List<CAPBusinessColumn> capBusinessColumns = null;
        // When Strings.isNotEmpty rejects the id list, the DAO is not queried and null is passed
        // on, so the result is the empty list that importColumnBOsFromPOs starts with.
        if(Strings.isNotEmpty(templateIds)) {
            capBusinessColumns = this.getCAPBusinessColumnsByTemplateIds(templateIds);
        }
        return this.importColumnBOsFromPOs(capBusinessColumns);
    }

    @Override
    public List<CAPBusinessColumn> getCAPBusinessColumnsByTemplateId(Long templateId) throws BusinessException {
        return capBusinessColumnDAO.getCAPBusinessColumnsByTemplateId(templateId);
    }

    @Override
    public List<CAPBusinessColumnBO> getCAPBusinessColumnBOsByTemplateId(Long templateId) throws BusinessException {
        List<CAPBusinessColumn> capBusinessColumns = this.getCAPBusinessColumnsByTemplateId(templateId);
        return this.importColumnBOsFromPOs(capBusinessColumns);
    }

    @Override
    public List<CAPBusinessColumn> getCAPBusinessColumnsByColumnIds(List<Long> columnIds) throws BusinessException {
        return capBusinessColumnDAO.getCAPBusinessColumnsByColumnIds(columnIds);
    }

    /**
     * Converts each record into a new BO via importFromPO, keeping the order. The result is always
     * a new list, never null, and it stays empty when Strings.isNotEmpty rejects the input.
     */
    private List<CAPBusinessColumnBO> importColumnBOsFromPOs(List<CAPBusinessColumn> capBusinessColumns) throws BusinessException{
        List<CAPBusinessColumnBO> capBusinessColumnBOs = new ArrayList();
        if(Strings.isNotEmpty(capBusinessColumns)) {
            for (CAPBusinessColumn capBusinessColumn : capBusinessColumns) {
                CAPBusinessColumnBO capBusinessColumnBO = new CAPBusinessColumnBO();
                capBusinessColumnBO.importFromPO(capBusinessColumn);
                capBusinessColumnBOs.add(capBusinessColumnBO);
            }
        }
        return capBusinessColumnBOs;
    }


    public void setCapBusinessColumnDAO(
            CAPBusinessColumnDAO capBusinessColumnDAO) {
        this.capBusinessColumnDAO = capBusinessColumnDAO;
    }


}
