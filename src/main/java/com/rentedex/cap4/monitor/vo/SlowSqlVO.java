/*
 * Slow-SQL record extended with three display strings for presentation: the alarm level name, a
 * formatted creation time and a form-or-object label.
 */
package com.rentedex.cap4.monitor.vo;

import com.rentedex.cap4.monitor.po.SlowSql;
import com.rentedex.ctp.util.BeanUtils;

public class SlowSqlVO extends SlowSql {
	private String alarmLevelName;
	private String createTimeStr;
	private String formOrEntityStr;
	
	public SlowSqlVO() {}
	
	/**
	 * Populates this view from slowSql through BeanUtils.convert. The three display fields stay
	 * null until their setters are called.
	 */
	public SlowSqlVO(SlowSql slowSql) {
		BeanUtils.convert(this, slowSql);
	}

	public String getAlarmLevelName() {
		return alarmLevelName;
	}

	public void setAlarmLevelName(String alarmLevelName) {
		this.alarmLevelName = alarmLevelName;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}

	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}

	public String getFormOrEntityStr() {
		return formOrEntityStr;
	}

	public void setFormOrEntityStr(String formOrEntityStr) {
		this.formOrEntityStr = formOrEntityStr;
	}

}
