/* Stand-in for the platform's serial-number calculation record manager: only the members this module calls. */
package com.rentedex.ctp.form.modules.serialNumber;

import java.util.List;

import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialCalculateRecordDAO;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;

public class SerialCalRecordManager {

    private SerialCalculateRecordDAO serialCalculateRecordDAO;

    public void setSerialCalculateRecordDAO(SerialCalculateRecordDAO serialCalculateRecordDAO) {
        this.serialCalculateRecordDAO = serialCalculateRecordDAO;
    }

    /** Stores the serial numbers worked out for a data row. */
    public void save(List<FormSerialCalculateRecord> records) {
        if (records != null && !records.isEmpty()) {
            serialCalculateRecordDAO.save(records);
        }
    }

    /** The serial numbers worked out for the form's data row. */
    public List<FormSerialCalculateRecord> selectAllByFormData(Long formId, Long formDataId) {
        return serialCalculateRecordDAO.selectAllByFormData(formId, formDataId);
    }
}
