/*
 * Flags SQL writes to dynamic form tables that were not marked as cache-aware, using the
 * statements reported by the JDBC monitoring driver. Before a non-select statement runs,
 * putTrackTableInfo marks it with the "cap4cache" tag. onTrackTable later checks each table name
 * that starts with "formmain" or "formson". When the tag is missing or false, it builds a position
 * exception and passes it to the cache manager's postDataAsync.
 */
package com.rentedex.cap4.cache;

import com.rentedex.cap4.cache.inf.ICacheManagerId2;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.IJMTrackCallback;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMProxyDriver;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMSQLOperation;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackTableCfg;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackTableInfo;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.ProxyDriverUtils;

import java.util.List;

import org.songjian.utils.ExceptionUtils;

public class TrackTableListener_CAP4Dynamic implements IJMTrackCallback.ITrackTableEvent {

	/**
		 * 如果发现SQL语句中有用到动态表，标记这个标记有数据。
		 */
	public static final String C_sFlage_CAP4Cache = "cap4cache";

	/**
	 * Receives the reports about untagged writes; while it is null, those reports are dropped.
	 */
	private ICacheManagerId2<?, ?> fCacheManager;

	public void setCacheManager(ICacheManagerId2<?, ?> aCurrentCacheManager) {
		fCacheManager = aCurrentCacheManager;
	}

	public void onTrackTable(JMTrackTableInfo aTableInfo) {
		List<String> fTableNames = aTableInfo.getTableNames();
		if (fTableNames == null) {
			//没有表名称
			return;
		}
		// Reads never need the tag, so only insert, update and delete statements are checked.
		if (aTableInfo.getOperation() == JMSQLOperation.Select) {
			//不是增加、删除、修改操作
			return;
		}
		for (String fTableName : fTableNames) {
			boolean flage = ProxyDriverUtils.startWithIgnoreCase(fTableName, "formmain");
			if (!flage) {
				flage = ProxyDriverUtils.startWithIgnoreCase(fTableName, "formson");
			}
			if (!flage) {
				continue;
			}
			// A missing tag counts as false.
			Boolean fCacheInfo = (Boolean)aTableInfo.getTagValue(C_sFlage_CAP4Cache, Boolean.class);
			if (fCacheInfo == null) {
				fCacheInfo = false;
			}
			if ( !fCacheInfo) {//有动态表的SQL没有标记缓存动态数据
				// Returns after the first untagged dynamic table, so one statement posts at most
				// one report.
				Exception fPos = JMTrackTableCfg.getTrackPos(ExceptionUtils.newExceptionFormat("not found tag '%s'", C_sFlage_CAP4Cache), 5);
				if (fCacheManager != null) {
					fCacheManager.postDataAsync(fPos);
				}
				return;
			}
		}
	}

	/**
		 * 设置是否使用了缓存表.
		 * 
		 * @param aOperation SQL操作类型
		 * @param aTableNames 表名
		 */
	public static final void putTrackTableInfo(JMSQLOperation aOperation, String... aTableNames) {
		// Returns early when the callback gives no track info. Select statements get no tag, since
		// onTrackTable ignores them.
		JMTrackTableInfo fTrackTableInfo = JMProxyDriver.getTrackCallback()
				.putTrackTableInfo(aOperation, aTableNames);
		if (fTrackTableInfo == null) {
			return;
		}
		if (aOperation == JMSQLOperation.Select) {
			return;
		}
		fTrackTableInfo.setTagValue(C_sFlage_CAP4Cache, new Boolean(true));
	}
}
