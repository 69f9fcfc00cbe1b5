/*
 * Persistence operations for CAPRedirectOrgMatch records: save one or a list, delete one, list all
 * records of an owner, and find one record by its old org type, old org name and owner id.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CAPRedirectOrgMatch;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public interface BusinessRedirectOrgMatchDAO {

    void save(CAPRedirectOrgMatch businessRedirectOrgMatch) throws BusinessException;

    void saveList(List<CAPRedirectOrgMatch> orgMatchList) throws BusinessException;

    void delete(CAPRedirectOrgMatch businessRedirectOrgMatch) throws BusinessException;

    List<CAPRedirectOrgMatch> selectByOwnerId(Long ownerId) throws BusinessException;

    CAPRedirectOrgMatch selectByOldAndOwnerId(String oldOrgType, String oldOrgName, Long ownerId) throws BusinessException;
}
