/*
 * Answers two questions for the monitor layer from the form track configuration DAO: whether a
 * form has business tracking in progress, and which tables have data tracking in progress, with
 * their display names. Both methods filter on the in-tracking status and read through the injected
 * DAO, so setCap4FormTrackConfigDao has to run before either is called.
 */
package com.rentedex.cap4.track.manager;

import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormTableBean;
import com.rentedex.cap4.track.TrackEnums;
import com.rentedex.cap4.track.dao.ICAP4FormTrackConfigDao;
import com.rentedex.cap4.track.po.FormBusinessTrackConfig;
import com.rentedex.cap4.track.po.FormDataTrackConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.monitor.utils.MonitorTrackConfig;
import com.rentedex.ctp.util.FlipInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorTrackConfigImpl implements MonitorTrackConfig {

	private ICAP4FormTrackConfigDao cap4FormTrackConfigDao;
	

	/**
	 * 业务留痕配置信息是否包含这个表单编号
	 * @param formid 表单编号
	 */
	@Override
	public boolean needDataTrace(long formid) throws BusinessException {
		
		// Only the first page of up to 20 rows is read, because a single in-tracking match is
		// enough to answer true.
		FlipInfo info = new FlipInfo(1, 20);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("formId", formid);
		params.put("trackStatus",TrackEnums.TrackStatus.IN_TRACKING.getKey());
		List<FormBusinessTrackConfig> data = cap4FormTrackConfigDao.loadBusinessTrackConfig(info, params);
		// A null or empty result means this form has no in-tracking business config, so the answer
		// is false.
		if(data!=null && data.isEmpty()==false){
			return true;
		}
		return false;
	}

	/**
	 * 查询数据留痕配置
	 * @return key= 表名  value =表的显示名称
	 */
	@Override
	public Map<String, String> getTrackTables() throws BusinessException {
		Map<String,Object> params=new HashMap<String, Object>();
		params.put("trackStatus",TrackEnums.TrackStatus.IN_TRACKING.getKey());
		Map<String,String> tables=new HashMap<String,String>();
		// Reads the results 20 at a time until a page comes back short. With 45 configs the pages
		// hold 20, 20 and 5, and the third page ends the loop. With exactly 40, a third query
		// returns 0 rows, and that ends it.
		for(int page=1;;page++){
		FlipInfo info = new FlipInfo(page, 20);
		List<FormDataTrackConfig> data = cap4FormTrackConfigDao.loadDataTrackConfig(info, params);
		for(FormDataTrackConfig c:data){
			MagicEnums.ServiceOwnerType type=MagicEnums.ServiceOwnerType.getEnumByType(c.getFormType());
			MagicFormBean formBean=new MagicFormBean(type,c.getFormId());
			// A config whose form can't be resolved is skipped, and so is one whose table name has
			// no table bean. If a table name repeats, it keeps the display name seen last.
			if(formBean.isNull())continue;
			MagicFormTableBean tableBean=formBean.getTableByTableName(c.getFormTableName());
			if(tableBean!=null){
				tables.put(c.getFormTableName(), tableBean.getDisplay());
			}
		}
		if(data.size()<20)break;
		}
		return tables;
	}

	public ICAP4FormTrackConfigDao getCap4FormTrackConfigDao() {
		return cap4FormTrackConfigDao;
	}

	public void setCap4FormTrackConfigDao(
			ICAP4FormTrackConfigDao cap4FormTrackConfigDao) {
		this.cap4FormTrackConfigDao = cap4FormTrackConfigDao;
	}
}
