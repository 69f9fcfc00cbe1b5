/*
 * Reads and writes CTPCloudAppData through the static DBAgent helper: save, update and delete pass
 * the entity straight through, while the member-based methods build HQL with a named memberId
 * parameter. No state is kept, so calls need no order.
 */
package com.rentedex.cap4.template.dao.impl;

import com.rentedex.cap4.template.dao.CTPCloudAppDataDAO;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CTPCloudAppDataDAOImpl implements CTPCloudAppDataDAO{

    @Override
    public void saveCTPCloudAppData(CTPCloudAppData ctpCloudAppData) throws BusinessException {
        DBAgent.save(ctpCloudAppData);
    }

    @Override
    public void updateCTPCloudAppData(CTPCloudAppData ctpCloudAppData) throws BusinessException {
        DBAgent.update(ctpCloudAppData);
    }

    @Override
    public void deleteCTPCloudAppData(CTPCloudAppData ctpCloudAppData) throws BusinessException {
        DBAgent.delete(ctpCloudAppData);
    }

    @Override
    public void deleteCTPCloudAppDataByUserId(Long memberId) throws BusinessException {
        // A null memberId returns before any statement is built, so nothing is deleted.
        if (memberId == null) {
            return;
        }
        StringBuilder hqlSB = new StringBuilder();
        Map<String, Object> params = new HashMap();
        hqlSB.append("delete from CTPCloudAppData ed where ed.memberId = :memberId");
        params.put("memberId", memberId);
        // Runs as one bulk statement, removing every row with that memberId, not just one.
        DBAgent.bulkUpdate(hqlSB.toString(), params);
    }

    @Override
    public CTPCloudAppData getCTPCloudAppDataByMemberId(Long memberId) throws BusinessException {
        StringBuilder hqlSB = new StringBuilder();
        Map<String, Object> params = new HashMap();
        hqlSB.append("from CTPCloudAppData ed where ed.memberId = :memberId");
        params.put("memberId", memberId);
        List<CTPCloudAppData> list = DBAgent.find(hqlSB.toString(), params);
        // Returns the first row, or null if the list is null, empty or starts with null; with no
        // order by, which row comes first among several is not fixed here.
        return list != null && list.size() != 0 && list.get(0) != null ? list.get(0) : null;
    }
}
