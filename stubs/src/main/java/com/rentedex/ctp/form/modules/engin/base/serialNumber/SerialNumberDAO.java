/* Stand-in for the platform's serial-number DAO (table form_serial_number): only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.serialNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.DBAgent;

public class SerialNumberDAO {

    public FormSerialNumber selectById(long id) {
        return (FormSerialNumber) DBAgent.get(FormSerialNumber.class, id);
    }

    @SuppressWarnings("unchecked")
    public List<FormSerialNumber> selectAll() {
        return DBAgent.loadAll(FormSerialNumber.class);
    }

    @SuppressWarnings("unchecked")
    public List<FormSerialNumber> selectByFormId(Long formId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", formId);
        return DBAgent.find("from FormSerialNumber where formId = :formId", p);
    }

    public void saveOrUpdate(FormSerialNumber serialNumber) {
        serialNumber.setIdIfNew();
        DBAgent.merge(serialNumber);
    }

    /** Saves the serial number and writes it to the database at once. */
    public void saveForceFlush(FormSerialNumber serialNumber) {
        saveOrUpdate(serialNumber);
        DBAgent.commit();
    }

    public void delete(Long id) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("id", id);
        DBAgent.bulkUpdate("delete from FormSerialNumber where id = :id", p);
    }
}
