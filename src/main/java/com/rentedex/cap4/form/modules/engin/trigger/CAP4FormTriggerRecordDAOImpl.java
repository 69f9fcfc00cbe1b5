/*
 * Stores trigger execution records in a per-form table whose name the caller passes in.
 * createTriggerRecordTable builds that table and three indexes with dialect-specific column types,
 * after hasRecordTable confirms the table is absent. The query overloads build a WHERE clause and
 * pass it to the private getRecordList(String), which turns each row into a CAP4FormTriggerRecord.
 * saveOrUpdate replaces rows by deleting their ids and inserting again through saveAll, and puts
 * the old rows back if the insert reports 0. Every query runs on a JDBCAgent created for that call
 * and closed in finally, and most database errors are logged, not thrown, so callers get empty
 * lists, zero counts or false.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;

public class CAP4FormTriggerRecordDAOImpl implements CAP4FormTriggerRecordDAO {

	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormTriggerRecordDAOImpl.class);

	/**
	 * Creates the table only when hasRecordTable reports it missing. The CREATE TABLE and the
	 * three CREATE INDEX statements run in one executeBatch. Any failure is logged and the method
	 * returns normally.
	 */
	@Override
	public void createTriggerRecordTable(String tableName) throws BusinessException {
		if (hasRecordTable(tableName)) {
			LOGGER.warn("已存在此触发记录表，不在新建" + tableName);
			return;
		}

		JDBCAgent jdbc = null;
		try {
			jdbc = new JDBCAgent(true);
			Dialect dialect = jdbc.getDialect();

			// The JSON and description columns default to the dialect's type for Types code 12.
			// Oracle and DM use the dialect's CLOB type, SQL Server uses ntext and PostgreSQL uses
			// text, so these databases get a large text type.
			String jsonType = dialect.getTypeName(12);
			if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
				jsonType = dialect.getTypeName(Types.CLOB);
			}else if(ReportDBUtils.isSQLServerRuntime()){
				jsonType = "ntext";
			}else if(ReportDBUtils.isPostgreSQLRuntime()){
				jsonType = "text";
			}

			StringBuilder createSql = new StringBuilder();
			// The \r\t separators only lay out the statement. Each column type is the dialect's
			// name for a java.sql.Types code. The four-argument getTypeName passes length,
			// precision and scale where a size matters, for example length 50 for ACTION_TYPE.
			createSql.append(dialect.getCreateTableString()).append(" ").append(tableName).append(" (\r\t");
			// ID and SOURCE_MASTER_ID are the only NOT NULL columns, and ID becomes the primary
			// key below.
			createSql.append("ID ").append(dialect.getTypeName(-5)).append(" not null").append(",\r\t");
			createSql.append(" SOURCE_MASTER_ID ").append(dialect.getTypeName(-5)).append(" not null").append(",\r\t");
			createSql.append(" SOURCE_SUB_ID ").append(dialect.getTypeName(-5)).append(" null").append(",\r\t");
			createSql.append(" TARGET_FORM_ID ").append(dialect.getTypeName(-5)).append(" null").append(",\r\t");
			createSql.append(" STATE ").append(dialect.getTypeName(4, 0, 4, 0)).append(" null").append(",\r\t");
			createSql.append(" LAST_TRIGGER_TIME ").append(dialect.getTypeName(93, 7, 0, 0)).append(" null").append(",\r\t");
			createSql.append(" TRIGGER_ID ").append(dialect.getTypeName(-5)).append(" null").append(",\r\t");
			createSql.append(" ACTION_ID ").append(dialect.getTypeName(-5)).append(" null").append(",\r\t");
			createSql.append(" TRIGGER_JSON ").append(jsonType).append(" null").append(",\r\t");
			createSql.append(" ACTION_TYPE ").append(dialect.getTypeName(12, 50, 0, 0)).append(" null").append(",\r\t");
			createSql.append(" TRIGGER_CONTENT_ID ").append(dialect.getTypeName(-5)).append(" null").append(",\r\t");
			createSql.append(" TRIGGER_CONTENT_DESC ").append(jsonType).append(" null").append(",\r\t");
			createSql.append(" CREATE_ID ").append(dialect.getTypeName(-5)).append(" null").append(",\r\t");
			// Hibernate's PrimaryKey mapping renders the key clause in the dialect's syntax. The
			// clause is appended after the trailing comma of the last column, which keeps the
			// column list well formed.
			PrimaryKey pk = new PrimaryKey(new Table(tableName));
			pk.addColumn(new Column("ID"));
			createSql.append(pk.sqlConstraintString(dialect));
			createSql.append(")");

			// Index names are IDX_ plus the table name plus _1, _2 or _3; for example, table T_REC
			// gives IDX_T_REC_1. The indexed columns match the filters of the query methods below:
			// the master id, then master, trigger and action, then trigger, content id and action
			// type.
			StringBuilder indexSql1 = new StringBuilder();
			indexSql1.append("CREATE INDEX ").append(" IDX_").append(tableName).append("_1 on ").append(tableName);
			indexSql1.append(" (").append("SOURCE_MASTER_ID").append(")");

			StringBuilder indexSql2 = new StringBuilder();
			indexSql2.append("CREATE INDEX ").append(" IDX_").append(tableName).append("_2 on ").append(tableName);
			indexSql2.append(" (").append("SOURCE_MASTER_ID, TRIGGER_ID, ACTION_ID").append(")");

			StringBuilder indexSql3 = new StringBuilder();
			indexSql3.append("CREATE INDEX ").append(" IDX_").append(tableName).append("_3 on ").append(tableName);
			indexSql3.append(" (").append("TRIGGER_ID, TRIGGER_CONTENT_ID, ACTION_TYPE").append(")");

			// CREATE TABLE is placed first in the list so the index statements that follow refer
			// to a table that already exists.
			List<String> sqlList = new ArrayList<String>();
			sqlList.add(createSql.toString());
			sqlList.add(indexSql1.toString());
			sqlList.add(indexSql2.toString());
			sqlList.add(indexSql3.toString());

			jdbc.executeBatch(sqlList);

			LOGGER.info("创建触发记录表成功！" + tableName);
		} catch (Exception e) {
			LOGGER.error("创建触发记录表异常：" + e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.close();
			}
		}
	}

	/**
	 * Returns whether tableName exists. MySQL is probed by running a query on the table. Other
	 * databases are checked by looking the name up in their catalogue. A failed lookup or an empty
	 * result gives false.
	 */
	private boolean hasRecordTable(String tableName) {
		boolean flag = false;
		String sql = "";
		if (ReportDBUtils.isMySQLRuntime()) {
			// On MySQL the table exists if a query against it succeeds
			JDBCAgent jdbc = null;
			sql = " select count(id) from " + tableName;
			try {
				jdbc = new JDBCAgent(true);
				jdbc.execute(sql);
				flag = true;
			} catch (Exception e) {
				LOGGER.info("不存在表");
			} finally {
				if (jdbc != null) {
					jdbc.close();
				}
			}
			return flag;
		} else {
			if (ReportDBUtils.isSQLServerRuntime()) {
				sql = "select name from sysobjects where type='U' and name = '" + tableName + "'";
			} else if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()) {
				// Oracle keeps unquoted names in upper case in user_tables, so the comparison
				// matches only when tableName is given in that case.
				sql = "select table_name from user_tables where table_name = '" + tableName + "'";
			} else if (ReportDBUtils.isPostgreSQLRuntime()) {
				// PostgreSQL stores unquoted names in lower case, so the name is lowered before
				// the comparison.
				sql = "select table_name from information_schema.tables where table_name = '"
						+ Strings.lowerCase(tableName) + "'";
			}

			JDBCAgent jdbc = null;
			try {
				jdbc = new JDBCAgent(true);
				jdbc.execute(sql);
				// Any returned row means the table exists, and an empty result list leaves flag
				// false.
				if (Strings.isNotEmpty(jdbc.resultSetToList())) {
					flag = true;
				}
			} catch (Exception e) {
				LOGGER.error(e);
			} finally {
				if (jdbc != null) {
					jdbc.close();
				}
			}
		}
		return flag;
	}

	@Override
	public void dropRecordTable(String tableName) throws BusinessException {
		JDBCAgent jdbc = null;
		try {
			jdbc = new JDBCAgent(true);
			String sql = "DROP TABLE " + tableName;
			jdbc.execute(sql);
		} catch (Exception e) {
			LOGGER.error(e);
		} finally {
			if (jdbc != null) {
				jdbc.close();
			}
		}
	}

	@Override
	public List<CAP4FormTriggerRecord> getRecordListByMasterId(String tableName, long masterId)
			throws BusinessException {
		// masterId is a long, so it goes into the SQL as a bare number without quotes.
		String sql = "select * from " + tableName + " where source_master_id = " + masterId;
		return getRecordList(sql);
	}

	/**
	 * Filters by master row and trigger, the leading columns of index 2.
	 */
	@Override
	public List<CAP4FormTriggerRecord> getRecordList(String tableName, long masterId, long triggerId)
			throws BusinessException {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(tableName).append(" where ");
		sql.append(" source_master_id = ").append(masterId);
		sql.append(" and trigger_id = ").append(triggerId);
		return getRecordList(sql.toString());
	}

	/**
	 * Adds the action id to the master and trigger filter, which covers all three columns of index
	 * 2.
	 */
	@Override
	public List<CAP4FormTriggerRecord> getRecordList(String tableName, long masterId, long triggerId,
			long actionId) throws BusinessException {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(tableName).append(" where ");
		sql.append(" source_master_id = ").append(masterId);
		sql.append(" and trigger_id = ").append(triggerId);
		sql.append(" and action_id = ").append(actionId);
		return getRecordList(sql.toString());
	}

	/**
	 * Matches the three columns of index 3. actionType is escaped before it is placed inside
	 * quotes.
	 */
	@Override
	public List<CAP4FormTriggerRecord> getRecordList(String tableName, long triggerId, long contentId,
			String actionType) throws BusinessException {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(tableName).append(" where ");
		sql.append(" trigger_id = ").append(triggerId);
		sql.append(" and trigger_content_id = ").append(contentId);
		sql.append(" and action_type = '").append(escapeSqlLiteral(actionType)).append("'");
		return getRecordList(sql.toString());
	}

	/**
	 * Matches content id and action type across every trigger and master row.
	 */
	@Override
	public List<CAP4FormTriggerRecord> getRecordList(String tableName, long contentId,
			String actionType) throws BusinessException {
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(tableName).append(" where ");
		sql.append(" trigger_content_id = ").append(contentId);
		sql.append(" and action_type = '").append(escapeSqlLiteral(actionType)).append("'");
		return getRecordList(sql.toString());
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value stays null. StringBuilder then appends it as the text null inside the
		// quotes, so the query matches only that literal string.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Used by every public query overload. It runs the built SQL and maps each row to a
	 * CAP4FormTriggerRecord. The result is an empty list, never null, when there are no rows or
	 * the query fails.
	 */
	private List<CAP4FormTriggerRecord> getRecordList(String sql) {
		List<CAP4FormTriggerRecord> recordList = new ArrayList<CAP4FormTriggerRecord>();

		JDBCAgent jdbc = null;
		try {
			jdbc = new JDBCAgent();
			jdbc.execute(sql);
			List<Map<String, Object>> result = jdbc.resultSetToList();
			for (Map<String, Object> map : result) {
				CAP4FormTriggerRecord record = new CAP4FormTriggerRecord(map);
				recordList.add(record);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.close();
			}
		}
		return recordList;
	}

	@Override
	public List<Long> getTriggeredSubDataIds(String tableName, long masterId, long triggerId, int triggerState)
			throws BusinessException {
		// Only source_sub_id is selected, so each row map holds exactly one entry and adds one
		// element.
		String sql = "select source_sub_id from " + tableName + " where source_master_id = " + masterId + " and trigger_id = " + triggerId
				+ " and state = " + triggerState;
		List<Long> list = new ArrayList<Long>();
		JDBCAgent jdbc = null;
		try {
			jdbc = new JDBCAgent();
			jdbc.execute(sql);
			List<Map<String, Object>> result = jdbc.resultSetToList();
			for (Map<String, Object> map : result) {
				for (Map.Entry<String, Object> row : map.entrySet()) {
					Object obj = row.getValue();
					// Numeric columns come back as BigDecimal from some drivers, such as Oracle's
					// NUMBER, and as Long from others. A null SOURCE_SUB_ID is added as a null
					// element.
					if (obj instanceof BigDecimal) {
						list.add(((BigDecimal) obj).longValue());
					} else {
						list.add((Long) obj);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			if (jdbc != null) {
				jdbc.close();
			}
		}
		return list;
	}

	@Override
	public int delete(String tableName, Long recordId) throws BusinessException {
		// Wraps the id in a one-element array for the batch delete. A null recordId is skipped by
		// that method's loop.
		return delete(tableName, new Long[]{recordId});
	}

	@Override
	public int delete(String tableName, Long[] recordIds) throws BusinessException {
		// Deletes by id with one prepared statement run as a batch. Null or empty input returns 0
		// before any connection is opened, and null entries are skipped. The count is whatever
		// batch3Execute reports, or 0 after an error.
		if (recordIds == null || recordIds.length == 0) {
			return 0;
		}
		int count = 0;
		JDBCAgent jdbc = new JDBCAgent();

		try {
			String sql = "delete from " + tableName + " where id =  ?";
			jdbc.batch1Prepare(sql);
			for (Long id : recordIds) {
				if (id != null) {
					// batch2Add takes the parameter values of one row as a list; here that list
					// holds only the id.
					List<Long> ids = new ArrayList<Long>(1);
					ids.add(id);
					jdbc.batch2Add(ids);
				}
			}
			count = jdbc.batch3Execute();
		} catch (Exception e) {
			LOGGER.error(e);
		} finally {
			jdbc.close();
		}
		return count;
	}

	@Override
	public int saveOrUpdate(String tableName, CAP4FormTriggerRecord record) throws BusinessException {
		// Update is done as delete-by-id then insert, so every column is rewritten from the
		// record; the list overload puts the stored row back when the insert fails.
		List<CAP4FormTriggerRecord> list = new ArrayList<CAP4FormTriggerRecord>();
		list.add(record);
		return saveOrUpdate(tableName, list);
	}

	@Override
	public int saveOrUpdate(String tableName, List<CAP4FormTriggerRecord> recordList) throws BusinessException {
		// Returns 0 for a null or empty list. A record with a null id is skipped by both the
		// lookup and the delete, but saveAll still inserts it.
		LOGGER.info("开始保存执行记录 " + tableName);

		Long[] recordIds = getRecordListId(recordList);
		if (recordIds == null) {
			return 0;
		}
		// The stored rows are read first and written back when the new ones fail to insert, so a
		// failed update leaves the records as they were.
		List<CAP4FormTriggerRecord> stored = getStoredRecords(tableName, recordIds);
		// Deleting first lets the insert replace the existing rows instead of colliding with the
		// ID primary key.
		delete(tableName, recordIds);

		int count = saveAll(tableName, recordList);
		// Saving records 5 and 7 when only 5 exists works like this: stored holds the old 5, and
		// both ids are deleted. If the insert returns 0, the old 5 is inserted again and 7 stays
		// absent. The caller still gets 0.
		if (count == 0 && !stored.isEmpty()) {
			delete(tableName, recordIds);
			saveAll(tableName, stored);
		}
		return count;
	}

	/** The stored records of the ids (null ids skipped). */
	private List<CAP4FormTriggerRecord> getStoredRecords(String tableName, Long[] recordIds) {
		List<CAP4FormTriggerRecord> recordList = new ArrayList<CAP4FormTriggerRecord>();
		JDBCAgent jdbc = new JDBCAgent();
		try {
			// Each id is queried separately with a bound parameter on the one agent. If a query
			// fails, the records read so far are returned, and the restore in saveOrUpdate covers
			// only those.
			for (Long id : recordIds) {
				if (id != null) {
					jdbc.execute("select * from " + tableName + " where id = ?", Collections.singletonList(id));
					for (Map<String, Object> map : jdbc.resultSetToList()) {
						recordList.add(new CAP4FormTriggerRecord(map));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			jdbc.close();
		}
		return recordList;
	}

	/**
	 * Builds an array aligned with the list, with null for records that have no id. A null or
	 * empty list gives null instead of an empty array, and saveOrUpdate treats that as nothing to
	 * save.
	 */
	private Long[] getRecordListId(List<CAP4FormTriggerRecord> recordList) {
		if (Strings.isEmpty(recordList)) {
			return null;
		} else {
			Long[] recordIds = new Long[recordList.size()];
			for (int i = 0; i < recordList.size(); i++) {
				recordIds[i] = recordList.get(i).getId();
			}
			return recordIds;
		}
	}

	@Override
	public int saveAll(String tableName, List<CAP4FormTriggerRecord> recordList) throws BusinessException {
		LOGGER.info("执行记录表：" + tableName);

		if (Strings.isEmpty(recordList)) {
			return 0;
		}

		StringBuilder fieldNames = new StringBuilder();
		StringBuilder ps = new StringBuilder();
		Set<String> keys = CAP4FormTriggerRecord.getKeySet();

		int count = 0;
		// Puts a comma after every key except the last. For example, keys ID and STATE give
		// (ID,STATE) and (?,?).
		for (String string : keys) {
			count++;
			String splitStr = count == keys.size() ? "" : ",";
			fieldNames.append(string).append(splitStr);
			ps.append("?").append(splitStr);
		}

		JDBCAgent jdbc = new JDBCAgent();
		String sql = "insert into " + tableName + " (" + fieldNames.toString() + ") values (" + ps.toString() + ")";
		LOGGER.info("插入执行记录sql : " + sql);

		try {
			jdbc.batch1Prepare(sql);
			for (CAP4FormTriggerRecord record : recordList) {
				Map<String, Object> rowDataMap = record.getValueMap2DB();
				List<Object> values = new ArrayList<Object>();
				for (String string : keys) {
					// A key missing from getValueMap2DB's map is bound as null.
					values.add(rowDataMap.get(string));
				}
				jdbc.batch2Add(values);
			}
			count = jdbc.batch3Execute();
			LOGGER.info("插入执行记录 count = " + count);
		} catch (Exception e) {
			// Any failure reports 0, and saveOrUpdate takes that as its signal to restore the
			// stored rows.
			count = 0;
			LOGGER.error(e);
		} finally {
			jdbc.close();
		}

		return count;
	}

}
