/* Stand-in for the platform's serial-number calculation record DAO (table form_serial_calculate_record): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.serialNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.DBAgent;

public class SerialCalculateRecordDAO {

    /** The records of the form's data rows. */
    @SuppressWarnings("unchecked")
    public List<FormSerialCalculateRecord> selectAllSerialNumberByFormData(Long formId, List<Long> formDataIds) {
        if (formDataIds == null || formDataIds.isEmpty()) {
            return new ArrayList<FormSerialCalculateRecord>();
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        p.put("dataIds", formDataIds);
        return DBAgent.find("from FormSerialCalculateRecord where formId = :formId and formDataId in (:dataIds)", p);
    }

    @SuppressWarnings("unchecked")
    public List<FormSerialCalculateRecord> selectAllByFormData(Long formId, Long formDataId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        p.put("dataId", formDataId);
        return DBAgent.find("from FormSerialCalculateRecord where formId = :formId and formDataId = :dataId", p);
    }

    public void save(List<FormSerialCalculateRecord> records) {
        for (FormSerialCalculateRecord r : records) {
            r.setIdIfNew();
            DBAgent.merge(r);
        }
    }
}
