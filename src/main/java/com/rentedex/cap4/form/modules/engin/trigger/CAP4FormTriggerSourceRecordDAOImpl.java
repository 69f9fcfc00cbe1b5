/*
 * Implements source-record data access by delegating each call to DBAgent. The delete-by-fields
 * and list queries are HQL on the mapped CAPFormTriggerSourceRecord entity, so they name entity
 * properties, not table columns.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAPFormTriggerSourceRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormTriggerSourceRecordDAOImpl implements CAP4FormTriggerSourceRecordDAO {

	@Override
	public void save(CAPFormTriggerSourceRecord obj) throws BusinessException {
		DBAgent.save(obj);
	}

	@Override
	public void saveAll(List<CAPFormTriggerSourceRecord> objs) throws BusinessException {
		DBAgent.saveAll(objs);
	}

	@Override
	public void delete(CAPFormTriggerSourceRecord obj) throws BusinessException {
		DBAgent.delete(obj);
	}

	@Override
	public int delete(Long targetMasterId, Long targetSubId, String fieldName) throws BusinessException {
		// Positional parameters are bound in the order master id, sub id, field name. The method
		// returns the count given by bulkUpdate.
		String sql = "delete from CAPFormTriggerSourceRecord where targetMasterDataId = ? and targetSubDataId = ? and fieldName = ?";
		return DBAgent.bulkUpdate(sql, new Object[] { targetMasterId, targetSubId, fieldName });
	}

	@Override
	public List<CAPFormTriggerSourceRecord> getSourceRecordList(Long targetMasterId) throws BusinessException {
		// Records come back oldest first by createTime.
		String sql = "FROM CAPFormTriggerSourceRecord WHERE targetMasterDataId = :targetMasterId ORDER BY createTime";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("targetMasterId", targetMasterId);
		return DBAgent.find(sql, map);
	}

}
