/*
 * Reads the state of the form data cache and of the SQLite file it logs to, for the monitor pages.
 * getCacheMonitorInfo looks up the cache manager on first use and builds a status map from the
 * monitor's JSON config and run info. It also stores the config's logfile path in the static
 * dataPath. Every other method opens that same file through getCacheSqliteConnection, so they work
 * on the file named by the last getCacheMonitorInfo call that found a logfile entry. Connections
 * have autocommit off, and each method closes its own; writes commit explicitly.
 */
package com.rentedex.cap4.monitor.cacheMonitor.manager;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.impl.CAP4DataCacheManager;
import com.rentedex.cap4.cache.impl.CAP4DataCacheMonitor;
import com.rentedex.cap4.cache.inf.ICacheManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataLoaderContext;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataPojo;
import com.rentedex.cap4.monitor.cacheMonitor.vo.CacheLogVo;
import com.rentedex.cap4.monitor.cacheMonitor.vo.DataAsyncVo;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.geode.management.internal.cli.util.JsonUtil;
import org.sqlite.JDBC;

/**
 * 加载缓存监控相关信息
 */
public class CacheMonitorManagerImpl implements CacheMonitorManager {
	/**
	 * Filled lazily by initCacheManager. It stays null while the engine's manager for form data is
	 * not a CAP4DataCacheManager, and the lookup is then retried on the next status call.
	 */
	private CAP4DataCacheManager<CAPFormDataPojo, CAPFormDataLoaderContext> fCAP4DataCacheManager = null;
	/**
	 * FastDateFormat is thread-safe, so one shared instance serves all calls. Its yyyy_MM_dd
	 * output is the suffix of each day's connectlog table.
	 */
	private static FastDateFormat dataFormat = FastDateFormat.getInstance("yyyy_MM_dd");
	/**
	 * Shared by all instances and written only by getCacheMonitorInfo; it is the SQLite file path
	 * that every connection opens.
	 */
	public static String dataPath = "";
	
	private void initCacheManager() {
		ICacheManager<CAPFormDataPojo, CAPFormDataLoaderContext> fManager = CacheEngine.getInstance().getCacheManager(CAPFormDataPojo.class, CAPFormDataLoaderContext.class);
		// Any other manager type is ignored rather than cast, which leaves the field null.
		if (fManager instanceof CAP4DataCacheManager) {
			fCAP4DataCacheManager = (CAP4DataCacheManager<CAPFormDataPojo, CAPFormDataLoaderContext>)fManager;
		}
	}

	@Override
	public Map<String, Object> getCacheMonitorInfo(Map<String, Object> params) throws BusinessException {
		if(fCAP4DataCacheManager == null) {
			initCacheManager();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		// With no usable manager the method returns null instead of a map.
		if (fCAP4DataCacheManager != null) {
			CAP4DataCacheMonitor fCAP4DataCacheMonitor = fCAP4DataCacheManager.getCAP4DataCacheMonitor();
			result.put("name", fCAP4DataCacheMonitor.getCacheType());
			result.put("state", fCAP4DataCacheMonitor.getState());
			// These defaults make sure the keys exist even when config or run info is absent or
			// lacks them. dataAsync is overwritten below with the row count once the log file
			// opens.
			result.put("host", "");
			result.put("port", "");
			result.put("connecTime", "");
			result.put("dataAsync", "0");

			String config = fCAP4DataCacheMonitor.getConfig();
			// The config is parsed as a JSON object with string values. logfile also sets
			// dataPath, which is how the other methods find the database.
			if (config != null && config.length() > 1) {
				Map<String, String> configMap = JsonUtil.jsonToMap(config);
				String logfile = configMap.get("logfile");
				if (logfile != null && logfile.length() != 0) {
					result.put("logFile", logfile);
					dataPath = logfile;
				}
				
				String ttl = configMap.get("ttl");
				if (ttl != null && ttl.length() != 0) {
					result.put("ttl", ttl);
				}
				
				String serverid = configMap.get("serverid");
				if (serverid != null && serverid.length() != 0) {
					result.put("serverid", serverid);
				}
				
				String startId = configMap.get("StartId");
				if (startId != null && startId.length() != 0) {
					result.put("startId", startId);
				}

				// Keys are matched by substring, so any key containing host, port or connectime
				// fills that entry. If several keys match, the one iterated last wins.
				for (String configMapKey : configMap.keySet()) {
					if (configMapKey.indexOf("host") != -1) {
						String host = configMap.get(configMapKey);
						if (host != null && host.length() != 0) {
							result.put("host", host);
						}
						continue;
					} else if (configMapKey.indexOf("port") != -1) {
						String port = configMap.get(configMapKey);
						if (port != null && port.length() != 0) {
							result.put("port", port);
						}
						continue;
					}else if (configMapKey.indexOf("connectime") != -1) {
						String connectime = configMap.get(configMapKey);
						if (connectime != null && connectime.length() != 0) {
							result.put("connectime", connectime);
						}
						continue;
					}
				}
			}
			result.put("heartBeatTime", "");
			List<String> serverList = new ArrayList<String>();
			result.put("serverList", serverList);
			String runInfo = fCAP4DataCacheMonitor.getRunInfo();
			// Only keys containing heartbeat are used; master_info keys are matched but nothing is
			// recorded for them.
			if (runInfo != null && runInfo.length() > 1) {
				Map<String, String> runInfoMap = JsonUtil.jsonToMap(runInfo);
				for (String runInfoMapKey : runInfoMap.keySet()) {
					if (runInfoMapKey.indexOf("heartbeat") != -1) {
						String heartBeatTime = runInfoMap.get(runInfoMapKey);
						if (heartBeatTime != null && heartBeatTime.length() > 0) {
							result.put("heartBeatTime", heartBeatTime);
						}
						continue;
					}
					else if(runInfoMapKey.indexOf("master_info") != -1){
					}
				}
			}


			// This is the count of rows in the dataasync table. When no connection is open, the
			// string default 0 stays in place.
			Connection connection = getCacheSqliteConnection();
			ResultSet resultSetTotal = null;
			PreparedStatement preparedStatement = null;
			try {
				if (connection != null && !connection.isClosed()) {
					preparedStatement = connection.prepareStatement("select count(*) from dataasync");
					resultSetTotal = preparedStatement.executeQuery();
					int total = 0;
					if (resultSetTotal.next()) {
						total = resultSetTotal.getInt(1);
					}
					result.put("dataAsync", total);
				}
			} catch (SQLException e) {
				// SQL errors surface as BusinessException carrying the driver's message.
				throw new BusinessException(e.getMessage());
			} finally {
				try {
					if (preparedStatement != null) {
						preparedStatement.close();
					}
					if (resultSetTotal != null) {
						resultSetTotal.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (SQLException e) {
					throw new BusinessException(e.getMessage());
				}
			}
			return result;
		}

		return null;
	}


	@Override
	public FlipInfo getLogInfo(FlipInfo info, Map<String, Object> params) throws BusinessException {
		List<CacheLogVo> cacheLogVoList = new ArrayList<CacheLogVo>();

		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		PreparedStatement pStatementTotal = null;
		ResultSet resultSetTotal = null;
		String tableName = "";
		try {
			// Offset is (page - 1) * size, so page 3 with size 10 skips 20 rows.
			int limitNumber = info.getSize();
			int offsetNumber = (info.getPage() - 1) * limitNumber;

			connection = getCacheSqliteConnection();

			// Without a database the page comes back empty with total 0 rather than as an error.
			if (connection == null || connection.isClosed()) {
				info.setTotal(0);
				info.setData(cacheLogVoList);
				return info;
			}
			String time = (String) params.get("time");

			String selectSql = "";
			String totalSql = "";
			if (time != null) {
				// the date becomes part of the table name, so only digits and dashes are allowed
				if (!time.matches("[0-9-]*")) {
					throw new BusinessException(time + "当天没有日志信息，请选择其他时间！");
				}
				// Dashes become underscores to match the table suffix, so yyyy-MM-dd gives
				// connectlog_yyyy_MM_dd. tableName is kept for the error message below.
				tableName = "connectlog_" + time.replace("-", "_");
				selectSql = "select *from " + "connectlog_" + time.replace("-", "_");
				totalSql = "select count(*) from connectlog_" + time.replace("-", "_");
			} else {
				// Without a time param, today's table is read, with its name built from
				// dataFormat.
				tableName = "connectlog_" + dataFormat.format(System.currentTimeMillis());
				selectSql = "select *from " + "connectlog_" + dataFormat.format(System.currentTimeMillis());
				totalSql = "select count(*) from connectlog_" + dataFormat.format(System.currentTimeMillis());
			}

			pStatementTotal = connection.prepareStatement(totalSql);
			resultSetTotal = pStatementTotal.executeQuery();
			int total = 0;
			if (resultSetTotal.next()) {
				total = resultSetTotal.getInt(1);
			}

			info.setTotal(total);
			// Pages past the end fall back to page 1. For example, with total 15 and offset 20,
			// the offset resets to 0.
			if (offsetNumber > total) {
				info.setPage(1);
				offsetNumber = 0;
			}
			// Limit and offset are ints from FlipInfo, appended to the SQL as text.
			selectSql += " order by dtime desc limit " + limitNumber + " offset " + offsetNumber;

			preparedStatement = connection.prepareStatement(selectSql);
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				CacheLogVo cacheLogVo = new CacheLogVo();

				cacheLogVo.setConnectId(resultSet.getString("connectid"));
				cacheLogVo.setData(resultSet.getString("ddata"));
				cacheLogVo.setState(resultSet.getString("dstate"));
				cacheLogVo.setTime(resultSet.getString("dtime"));

				cacheLogVoList.add(cacheLogVo);
			}
		} catch (SQLException e) {
			String message = e.getMessage();
			// SQLite reports a missing day table as no such table. The table name is turned back
			// into the day for a message asking for another date, so connectlog_yyyy_MM_dd gives
			// yyyy-MM-dd.
			if (message.indexOf("no such table") != -1) {
				throw new BusinessException(tableName.replace("_", "-").replace("connectlog-", "") + "当天没有日志信息，请选择其他时间！");
			}
			e.printStackTrace();
			throw new BusinessException(e.getMessage());
		} finally {
			// Every statement and the connection are closed here, so each call opens a fresh
			// connection to dataPath.
			try {
				if (resultSetTotal != null) {
					resultSetTotal.close();
				}
				if (resultSet != null) {
					resultSet.close();
				}
				if (pStatementTotal != null) {
					pStatementTotal.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw new BusinessException(e.getMessage());
			}
		}

		info.setData(cacheLogVoList);
		return info;
	}


	@Override
	public List<DataAsyncVo> getDataAsyncInfo(Map<String, Object> params) throws BusinessException {
		// Lists every dataasync row, newest first by dtime. With no connection the list is empty.
		Connection connection = getCacheSqliteConnection();
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		List<DataAsyncVo> dataAsyncVoList = new ArrayList<DataAsyncVo>();
		if (connection != null) {
			try {
				preparedStatement = connection.prepareStatement("SELECT sid,dtime,pos from dataasync order by dtime desc");
				resultSet = preparedStatement.executeQuery();
				while (resultSet.next()) {
					DataAsyncVo dataAsyncVo = new DataAsyncVo();
					dataAsyncVo.setId(resultSet.getString("sid"));
					dataAsyncVo.setTime(resultSet.getString("dtime"));
					dataAsyncVo.setPos(resultSet.getString("pos"));

					dataAsyncVoList.add(dataAsyncVo);
				}
			} catch (Exception e) {
				throw new BusinessException(e.getMessage());
			} finally {
				try {
					if (resultSet != null) {
						resultSet.close();
					}
					if (preparedStatement != null) {
						preparedStatement.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
					throw new BusinessException(e.getMessage());
				}
			}
		}
		return dataAsyncVoList;
	}


	@Override
	public boolean deleteDataAsyncInfoById(String id) throws BusinessException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		boolean deleteResult = false;
		try {
			connection = getCacheSqliteConnection();
			if (connection == null) {
				return deleteResult;
			}
			// sid is bound as a parameter, so the id is never spliced into the SQL.
			preparedStatement = connection.prepareStatement("delete from dataasync where sid=?");
			preparedStatement.setObject(1, id);
			int t= preparedStatement.executeUpdate();
			// The commit is needed because the connection has autocommit off; closing without it
			// would not keep the delete.
			connection.commit();
			// True only when at least one row matched. No connection or an unknown id gives false.
			if (t >= 1) {
				deleteResult = true;
			}
		} catch (SQLException sqlException) {
			throw new BusinessException(sqlException.getMessage());
		} finally {
			try {
				if (preparedStatement != null) {
					preparedStatement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw new BusinessException(e.getMessage());
			}
		}
		return deleteResult;
	}

	@Override
	public boolean deleteAllLog(Map<String, Object> params) throws BusinessException {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		Statement statement = null;
		boolean type = false;
		try {
			connection = getCacheSqliteConnection();
			if (connection != null && !connection.isClosed()) {

				preparedStatement = connection.prepareStatement("SELECT name FROM sqlite_master WHERE type='table' order by name");
				resultSet = preparedStatement.executeQuery();
				String today = dataFormat.format(System.currentTimeMillis());

				List<String> dropTableSqlList = new ArrayList<String>();
				while (resultSet.next()) {
					String tableName = resultSet.getString(1);
					// Tables are picked by substring. A connectlog table carrying today's
					// yyyy_MM_dd suffix has its rows deleted so the table stays, and any other
					// connectlog table is dropped.
					if (tableName.indexOf("connectlog") != -1) {
						if (tableName.indexOf(today) != -1) {
							String dropTable = "delete from  " + tableName;
							dropTableSqlList.add(dropTable);
							continue;
						}
						String dropTable = "DROP TABLE  " + tableName;
						dropTableSqlList.add(dropTable);
					}
				}
				// Statements are collected first and run only after the sqlite_master query is
				// closed, so no table is dropped while that listing is still open.
				resultSet.close();
				preparedStatement.close();
				connection.commit();
				statement = connection.createStatement();
				for (String dropSql : dropTableSqlList) {
					statement.execute(dropSql);
				}
				connection.commit();
			}
			// This line is also reached when no connection opens, so true then means nothing was
			// attempted. A SQLException is printed and gives false.
			type = true;
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				throw new BusinessException(e.getMessage());
			}
		}
		return type;
	}


	/**
	 * 获取cache sqlite数据库连接
	 */
	private Connection getCacheSqliteConnection() {
		try {
			// A new driver instance connects directly instead of going through DriverManager, and
			// the path comes from dataPath.
			Driver sqlite = new org.sqlite.JDBC();
			Properties info = new Properties();
			Connection connection = sqlite.connect("jdbc:sqlite:" + dataPath, info);
			// Autocommit is off, so every caller that writes must commit before closing.
			connection.setAutoCommit(false);
			return connection;
		} catch (SQLException e) {
			// Failures are printed and reported as null, and callers treat null as no database.
			e.printStackTrace();
		}
		return null;
	}
}
