/*
 * Declares data access for trigger source records, keyed by the target master row. Callers can
 * save one or many, delete one entity or delete by target master, sub row and field name, and list
 * the records of a target master.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAPFormTriggerSourceRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public interface CAP4FormTriggerSourceRecordDAO {

	void save(CAPFormTriggerSourceRecord obj) throws BusinessException;

	void saveAll(List<CAPFormTriggerSourceRecord> objs) throws BusinessException;

	void delete(CAPFormTriggerSourceRecord obj) throws BusinessException;

	int delete(Long targetMasterId, Long targetSubId, String fieldName) throws BusinessException;

	List<CAPFormTriggerSourceRecord> getSourceRecordList(Long targetMasterId) throws BusinessException;

}
