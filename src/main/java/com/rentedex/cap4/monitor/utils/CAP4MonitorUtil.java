/*
 * Static helpers for the monitoring module: the start of the current week, an alarm level picked
 * from comma-separated thresholds, and '@@'-separated tags that label an application, form,
 * operation or object. contactTag writes tags in the prefix@@id@@name shape that splitTags reads
 * back into a SlowSql record.
 */
package com.rentedex.cap4.monitor.utils;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.monitor.enums.AlarmLevelEnum;
import com.rentedex.cap4.monitor.po.SlowSql;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CAP4MonitorUtil {
	/**应用监控持久化数据和业务逻辑之间的分割标记*/
	public static final String MONITOR_DATA_SEPARATOR = "_M#@SEEYON@#_";
	
	private static final Log log = LogFactory.getLog(CAP4MonitorUtil.class);
	/**
	 * 获取周一0点
	 */
	public static Date getWeekStartDate(){
		//获取日历类
		Calendar cal=Calendar.getInstance();
		//1是周日，2可以理解为周一
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// Monday is set as the first day of the week, so choosing Monday here moves to the Monday
		// of the current week. The hour, minute and second are then zeroed.
		cal.set(Calendar.DAY_OF_WEEK,  2);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
		 //获取此日历的时间,当前日期数据
		Date date=cal.getTime();
		return date;
	}
	public static String contactTag(Object obj){
		if(obj == null)
			return "";
		StringBuilder sb = new StringBuilder();
		if(obj instanceof BizConfigBean){
			BizConfigBean bizConfigBean = (BizConfigBean)obj;
			sb.append("应用").append("@@").append(bizConfigBean.getId()).append("@@").append(bizConfigBean.getName());
		}else if(obj instanceof FormBean){
			FormBean formBean = (FormBean)obj;
			sb.append("表单").append("@@").append(formBean.getId()).append("@@").append(formBean.getFormName());
		}
		return sb.toString();
	}
	
	   
	/**
	 * Returns the key of the alarm enum entry whose index is the first threshold that number does
	 * not exceed. Above the last threshold it uses the index equal to the count of thresholds, and
	 * a missing enum entry falls back to 1. Example: section "10,100" and number 50 gives the
	 * entry for index 1, while 500 gives index 2.
	 */
	public static int getAlarmLevel(String section,long number) {
		String[] sectionArray=section.split(",");
		int len=sectionArray.length;
		for(int i=0;i<len;i++) {
			if(number<=Long.valueOf(sectionArray[i])) {
				if(AlarmLevelEnum.getEnumByKey(i)!=null) {
					return AlarmLevelEnum.getEnumByKey(i).getKey();
				}else {
					return 1;
				}
			}else {
				if(i==(len-1)) {
					if(AlarmLevelEnum.getEnumByKey(i+1)!=null) {
						return AlarmLevelEnum.getEnumByKey(i+1).getKey();
					}else {
						return 1;
					}
				}else {
					continue;
				}
			}
		}
		return 1;
	}
	
	/**
	 * Each tag is split on '@@' and dispatched by its prefix, and tags with any other prefix are
	 * ignored. The positions of id, type and name follow the contactTag layout, so a tag with too
	 * few parts or a non-numeric id throws.
	 */
	public static void splitTags(String[] aTags,SlowSql slowSql){
		for(int i=0;i<aTags.length;i++){
			String[] strs = aTags[i].split("@@");
			if(aTags[i].startsWith("操作@@"))
				slowSql.setActionName(strs[1]);
			else if(aTags[i].startsWith("应用@@")){
				slowSql.setAppId(Long.valueOf(strs[1]));
				slowSql.setAppName(strs[2]);
			}
			else if(aTags[i].startsWith("表单@@")){
				slowSql.setFormId(Long.valueOf(strs[1]));
				slowSql.setFormName(strs[2]);
			}
			else if(aTags[i].startsWith("对象@@")){
				slowSql.setEntityId(Long.valueOf(strs[1]));
				slowSql.setEntityType(Integer.valueOf(strs[2]));
				slowSql.setEntityName(strs[3]);
			}
		}
	}
}
