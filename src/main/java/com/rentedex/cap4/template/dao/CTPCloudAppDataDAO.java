/*
 * Declares storage operations for a member's private-cloud settings record: save and update take
 * the whole object, deletion works either by object or by user id, and reading is by member id,
 * returning one record rather than a list.
 */
package com.rentedex.cap4.template.dao;

import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface CTPCloudAppDataDAO {

    /**
     * 保存私有云对应的数据
     *
     * @param ctpCloudAppData
     * @throws BusinessException
     */
    public void saveCTPCloudAppData(CTPCloudAppData ctpCloudAppData) throws BusinessException;


    /**
     * 更新私有云对应的数据
     *
     * @param ctpCloudAppData
     * @throws BusinessException
     */
    public void updateCTPCloudAppData(CTPCloudAppData ctpCloudAppData) throws BusinessException;


    public void deleteCTPCloudAppData(CTPCloudAppData ctpCloudAppData) throws BusinessException;

    public void deleteCTPCloudAppDataByUserId(Long userId) throws BusinessException;


    /**
     * 根据memberId获取对应当前的个人的私有云参数设置信息
     *
     * @param memberId
     * @return
     * @throws BusinessException
     */
    public CTPCloudAppData getCTPCloudAppDataByMemberId(Long memberId) throws BusinessException;


}
