/* Stand-in for the platform's location service (places marked or located on form fields): only the members this
 * module calls. */
package com.rentedex.ctp.common.lbs.manager;

import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.vo.AttendanceListItem;

public interface LbsManager {

    /** The location record, or null. */
    AttendanceListItem getAttendanceInfoById(Long id) throws BusinessException;

    /**
     * Copies the location record of that id to a new one: params "lbsId" is the new id; "referenceFormId",
     * "referenceFormMasterDataId", "referenceRecordId", "referenceTemplateId", "referenceFieldName" tie it to a form
     * record (given ones replace the copied ones).
     */
    void lbsBaseCopy(Long sourceId, Map<String, Object> params) throws BusinessException;

    /** Sets the state of every location record tied to the form record. */
    void updateStateByMasterDataId(Long masterDataId, int state) throws BusinessException;
}
