/*
 * Persistence contract for CAPRedirectOrgMatch records, with single and list forms of insert,
 * delete and update, a lookup by owner id, and a query by any set of property values.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.po.CAPRedirectOrgMatch;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

public interface CAPRedirectOrgMatchDao {

    void insert(CAPRedirectOrgMatch capRedirectOrgMatch) throws BusinessException;

    /**
     * The list form returns what the implementation gets back from DBAgent.saveAll.
     */
    List<Long> insert(List<CAPRedirectOrgMatch> capRedirectOrgMatchList) throws BusinessException;

    /**
     * 根据主键删除实体
     * @param capRedirectOrgMatch
     */
    void delete(CAPRedirectOrgMatch capRedirectOrgMatch) throws BusinessException;

    /**
     * 根据主键批量删除实体
     * @param capRedirectOrgMatchList
     */
    void delete(List<CAPRedirectOrgMatch> capRedirectOrgMatchList) throws BusinessException;

    /**
     * 根据主键更新实体
     * @param capRedirectOrgMatch
     */
    void update(CAPRedirectOrgMatch capRedirectOrgMatch) throws BusinessException;

    /**
     * 更新多实体数据
     * @param capRedirectOrgMatchList
     */
    void update(List<CAPRedirectOrgMatch> capRedirectOrgMatchList) throws BusinessException;

    /**
     * 根据业务id查询数据
     * @param ownerId
     * @return
     */
    List<CAPRedirectOrgMatch> selectByOwnerId(Long ownerId) throws BusinessException;

    /**
     * 根据参数查询
     * @param param
     * @return
     */
    List<CAPRedirectOrgMatch> selectByParam(Map<String, Object> param) throws BusinessException;

}
