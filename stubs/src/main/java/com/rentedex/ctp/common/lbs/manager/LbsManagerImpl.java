/* Stand-in for the platform's location service: location records are rows of cmp_lbs_base. */
package com.rentedex.ctp.common.lbs.manager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.po.CmpLBSBase;
import com.rentedex.ctp.common.lbs.vo.AttendanceListItem;
import com.rentedex.ctp.util.DBAgent;

public class LbsManagerImpl implements LbsManager {

    @Override
    public AttendanceListItem getAttendanceInfoById(Long id) {
        CmpLBSBase b = id == null ? null : (CmpLBSBase) DBAgent.get(CmpLBSBase.class, id);
        if (b == null) {
            return null;
        }
        AttendanceListItem item = new AttendanceListItem();
        item.setId(b.getId());
        item.setMemberId(b.getMemberId());
        item.setLbsLongitude(b.getLbsLongitude());
        item.setLbsLatitude(b.getLbsLatitude());
        item.setLbsAddr(b.getLbsAddr());
        item.setLbsNearAddress(b.getLbsNearAddress());
        item.setLbsContinent(b.getLbsContinent());
        item.setLbsCountry(b.getLbsCountry());
        item.setLbsProvince(b.getLbsProvince());
        item.setLbsCity(b.getLbsCity());
        item.setLbsTown(b.getLbsTown());
        item.setLbsStreet(b.getLbsStreet());
        item.setCreateDate(b.getCreateDate());
        return item;
    }

    private static Long toLong(Object o) throws BusinessException {
        if (o == null || String.valueOf(o).trim().isEmpty()) {
            return null;
        }
        try {
            return o instanceof Number ? Long.valueOf(((Number) o).longValue()) : Long.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new BusinessException("Not a number: " + o);
        }
    }

    @Override
    public void lbsBaseCopy(Long sourceId, Map<String, Object> params) throws BusinessException {
        CmpLBSBase src = sourceId == null ? null : (CmpLBSBase) DBAgent.get(CmpLBSBase.class, sourceId);
        if (src == null) {
            throw new BusinessException("No location record " + sourceId);
        }
        Long newId = toLong(params == null ? null : params.get("lbsId"));
        if (newId == null) {
            throw new BusinessException("No id for the copy of location record " + sourceId);
        }
        CmpLBSBase c = new CmpLBSBase();
        c.setId(newId);
        c.setMemberId(src.getMemberId());
        c.setLbsLongitude(src.getLbsLongitude());
        c.setLbsLatitude(src.getLbsLatitude());
        c.setLbsAddr(src.getLbsAddr());
        c.setLbsNearAddress(src.getLbsNearAddress());
        c.setLbsContinent(src.getLbsContinent());
        c.setLbsCountry(src.getLbsCountry());
        c.setLbsProvince(src.getLbsProvince());
        c.setLbsCity(src.getLbsCity());
        c.setLbsTown(src.getLbsTown());
        c.setLbsStreet(src.getLbsStreet());
        c.setState(src.getState());
        c.setReferenceFormId(src.getReferenceFormId());
        c.setReferenceFormMasterDataId(src.getReferenceFormMasterDataId());
        c.setReferenceRecordId(src.getReferenceRecordId());
        c.setReferenceTemplateId(src.getReferenceTemplateId());
        c.setReferenceFieldName(src.getReferenceFieldName());
        if (params.containsKey("referenceFormId")) {
            c.setReferenceFormId(toLong(params.get("referenceFormId")));
        }
        if (params.containsKey("referenceFormMasterDataId")) {
            c.setReferenceFormMasterDataId(toLong(params.get("referenceFormMasterDataId")));
        }
        if (params.containsKey("referenceRecordId")) {
            c.setReferenceRecordId(toLong(params.get("referenceRecordId")));
        }
        if (params.containsKey("referenceTemplateId")) {
            c.setReferenceTemplateId(toLong(params.get("referenceTemplateId")));
        }
        if (params.get("referenceFieldName") != null) {
            c.setReferenceFieldName(String.valueOf(params.get("referenceFieldName")));
        }
        c.setCreateDate(new Date());
        DBAgent.merge(c);
    }

    @Override
    public void updateStateByMasterDataId(Long masterDataId, int state) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("state", state);
        p.put("masterDataId", masterDataId);
        DBAgent.bulkUpdate("update CmpLBSBase set state = :state where referenceFormMasterDataId = :masterDataId", p);
    }
}
