/*
 * Holds one service purchase record for a user. importFromMallMap fills it from a key/value map
 * whose snake_case keys (user_id, begin_time, end_time, service_type, counts) supply the fields.
 * The getters and setters otherwise only store and return values.
 */
package com.rentedex.cap4.form.modules.business.operationcenter.vo;

import com.rentedex.cap4.form.modules.business.operationcenter.CAP4OperationCenterEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.util.DateUtil;

import java.util.Date;
import java.util.Map;

public class MallMaverickBuyingVO {
	//    user_id(integer:必须),
	private Integer userId;

	//开始时间，sql时间型，时间戳精确到毫秒
	//    begin_time(time),
	private Date beginTime;

	//结束时间，sql时间型，时间戳精确到毫秒
	//    end_time(time),
	private Date endTime;

	//购买服务的类型（时间系列、条次系列）
	//    service_type(必须),
	private CAP4OperationCenterEnum.ChargeType serviceType;

	//服务数量
	//    counts(integer:必须),
	private Integer validCount;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public CAP4OperationCenterEnum.ChargeType getServiceType() {
		return serviceType;
	}

	public void setServiceType(CAP4OperationCenterEnum.ChargeType serviceType) {
		this.serviceType = serviceType;
	}

	public Integer getValidCount() {
		return validCount;
	}

	public void setValidCount(Integer validCount) {
		this.validCount = validCount;
	}

	public void importFromMallMap(Map<String, Object> map) {
		this.userId = CAPParamUtil.getInteger(map, "user_id");
		// A missing begin_time or end_time stays null; any other value is turned into text with
		// String.valueOf and parsed by DateUtil.toDate.
		this.beginTime = (map.get("begin_time") == null ? null : DateUtil.toDate(String.valueOf(map.get("begin_time"))));
		this.endTime = (map.get("end_time") == null ? null : DateUtil.toDate(String.valueOf(map.get("end_time"))));//TODO 精确到毫秒的日期转换
		// The numeric service_type code is compared against each ChargeType's own type code. A
		// code that matches neither FREQUENCY nor TIME leaves serviceType unchanged, and a null
		// type throws NullPointerException when it is unboxed.
		Integer type = CAPParamUtil.getInteger(map, "service_type");
		if(CAP4OperationCenterEnum.ChargeType.FREQUENCY.getType() == type.intValue()){
			this.serviceType = CAP4OperationCenterEnum.ChargeType.FREQUENCY;
		}else if(CAP4OperationCenterEnum.ChargeType.TIME.getType() == type.intValue()){
			this.serviceType = CAP4OperationCenterEnum.ChargeType.TIME;
		}
		this.validCount = CAPParamUtil.getIntValue(map, "counts");
	}

}
