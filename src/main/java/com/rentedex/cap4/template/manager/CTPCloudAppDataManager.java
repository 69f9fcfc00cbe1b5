/*
 * Declares a manager mirroring the DAO's save, update, delete and member lookup, but reporting
 * success as boolean without declaring BusinessException, plus mall binding operations.
 */
package com.rentedex.cap4.template.manager;

import com.rentedex.cap4.template.po.CTPCloudAppData;

import java.util.Map;

public interface CTPCloudAppDataManager {

    boolean saveCTPCloudAppData(CTPCloudAppData appData);

    boolean updateCTPCloudAppData(CTPCloudAppData appData);

    boolean deleteCTPCloudAppData(CTPCloudAppData appData);

    boolean deleteCTPCloudAppDataByUserId(Long memberId);

    CTPCloudAppData getCTPCloudAppDataByMemberId(Long memberId);

    void unbindMall(Long memberId);

    CTPCloudAppData getBindMallUserData();

    Map<String, Object> getBindMallResult(CTPCloudAppData appData);
}
