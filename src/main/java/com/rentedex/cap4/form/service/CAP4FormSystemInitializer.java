/*
 * At startup, makes sure the serial-number stored procedure exists in the database when the form
 * manager says procedures are in use, then initializes the form subsystems in a fixed order. The
 * managers come from the setters; the business, validation, monitor and slow-SQL services are
 * fetched by bean name from AppContext. Steps inside a try/catch log their failure and let later
 * steps run. The formula, trigger, cache, template and report-task steps are not guarded, so an
 * exception there ends the initialization.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.cap4.form.modules.business.BusinessManagerImpl;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.monitor.service.MonitorConfigServiceImpl;
import com.rentedex.cap4.monitor.service.SlowSqlServiceImpl;
import com.rentedex.cap4.task.ReportTaskExecuteManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.validity.service.ValidateManagerImpl;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.JDBCAgent;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;

public class CAP4FormSystemInitializer extends AbstractSystemInitializer {
	
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormSystemInitializer.class);
	
	private CAP4FormCacheManager cap4FormCacheManager;

	private CAP4FormDesignManager cap4FormDesignManager;
	
	private CAPBusinessTemplateManager capBusinessTemplateManager;
	
	private ReportTaskExecuteManager reportTaskExecuteManager;

	private CAPFormDataCacheManager capFormDataCacheManager;

	private CAPFormManager capFormManager;


	public void setCapFormManager(CAPFormManager capFormManager) {
		this.capFormManager = capFormManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}

	public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
		this.capBusinessTemplateManager = capBusinessTemplateManager;
	}

	public void setReportTaskExecuteManager(ReportTaskExecuteManager reportTaskExecuteManager) {
		this.reportTaskExecuteManager = reportTaskExecuteManager;
	}
	public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
		this.capFormDataCacheManager = capFormDataCacheManager;
	}

	@Override
	public void initialize() {

		// The procedure check is optional, but initFormOnStart runs either way.
		if(capFormManager.isUseProc()){
			initSerialNumberProcedure();
		}

		initFormOnStart();

	}


	/**
	 * 如果数据库中不存在流水号存储过程,重新生成
	 */
	private void initSerialNumberProcedure() {

		LOGGER.info("校验数据库中是否存在流水号存储过程开始");
		// The agent runs the queries. The raw connection is opened only to read the catalog name,
		// which the MySQL query uses to filter by schema. Both are closed in the finally block.
		JDBCAgent jdbc = new JDBCAgent();
		java.sql.Connection rawConnection= null;
		try {
			String dbType = JDBCAgent.getDBType();
			rawConnection = JDBCAgent.getRawConnection();
			String dbName = rawConnection.getCatalog();
			// The query is chosen by the runtime database checks in ReportDBUtils. With no match
			// it is an empty string, and any exception from executing it is logged by the catch
			// below.
			String sql = getQuerySql(dbType, dbName);
			int count = 0;
			jdbc.execute(sql);
			ResultSet result = jdbc.getQueryResult();
			// Count stays 0 when there is no result or no row, which leads to generating the
			// procedure.
			if (null != result && result.next()) {
				count = result.getInt(1);
			}
			// For example, a count of 1 only logs that the procedure exists. A count of 0 reads
			// and executes the procedure script.
			if (count <= 0) {
				LOGGER.info("数据库中没有流水号存储过程，需重新生成存储过程。");
				String procedureSql = getProcedureSql(dbType);
				// An empty script means the directory is missing or empty, or no file name
				// matched.
				if (procedureSql.isEmpty()) {
					LOGGER.warn("获取生成流水号的存储过程失败！请检查文件名及文件存放位置是否符合要求！");
					return;
				}
				jdbc.execute(procedureSql);
			} else {
				LOGGER.info("数据库中已有流水号存储过程");
			}
		} catch (Exception e) {
			// Every exception is logged and swallowed, so a failed check never stops the form
			// initialization that follows.
			LOGGER.error(e.getMessage(), e);
		} finally {
			jdbc.close();
			if (null != rawConnection) {
				try {
					rawConnection.close();
				} catch (SQLException e) {
					LOGGER.error(e);
				}
			}
		}
		LOGGER.info("校验数据库中是否存在流水号存储过程结束");
	}

	/**
	 * Each variant returns a single count column, which the caller reads as column 1. dbName is
	 * concatenated into the filter only in the MySQL branch.
	 */
	private String getQuerySql(String dbType , String dbName) {
		String sql = "";
		String sqlFormat = "SELECT count(1) from %s WHERE %s";
		if (ReportDBUtils.isSQLServerRuntime()) {
			sql  = String.format(sqlFormat, "sys.procedures", "name='proc_nextserialnumber' AND type='P'");
		} else  if (ReportDBUtils.isOracleRuntime()||ReportDBUtils.isDMSQLRuntime()) {
			sql  = String.format(sqlFormat, "user_objects", "object_type='PROCEDURE' AND object_name='proc_nextserialnumber' OR object_name='PROC_NEXTSERIALNUMBER'");
		} else  if (ReportDBUtils.isMySQLRuntime()) {
			sql = String.format(sqlFormat, "mysql.proc", "db='" + dbName + "' AND type='PROCEDURE' AND name='proc_nextserialnumber'");
		} else  if (ReportDBUtils.isPostgreSQLRuntime()) {
			sql = String.format(sqlFormat, "pg_proc", "proname='proc_nextserialnumber'");
		}
		return sql;
	}

	private String getProcedureSql(String dbType) {
		// Scripts are looked up under the startup/procedures folder of the configuration home.
		File sqlDir = new File(AppContext.getCfgHome(),"startup"+File.separator+"procedures");
		File[] files = sqlDir.listFiles();
		if (files == null || files.length < 1) {
			LOGGER.warn(AppContext.getCfgHome()+File.separator+"sql"+File.separator+"procedures" +"不存在生成流水号的存储过程文件！");
			return "";
		} else {
			// The first file whose lower-cased name contains dbType wins, so dbType must be lower
			// case to match. File.listFiles guarantees no order, so with several matches the pick
			// is not fixed. A name containing "server" also matches on SQL Server.
			for (File file : files) {
				String fileName = file.getName().toLowerCase();
				if (fileName.contains(dbType)) {
					return FileUtil.readFile(file);
				} else if (fileName.contains("server") && ReportDBUtils.isSQLServerRuntime()) {
					return FileUtil.readFile(file);
				}
			}
		}
		// Reached when no file name matched.
		return "";
	}
	/**
	 * Form design is initialized first, then formulas, triggers and the form cache. A design
	 * failure is only logged, at info level, and the rest continues.
	 */
	private void initFormOnStart() {
		try {
			cap4FormDesignManager.init();
		} catch (BusinessException e) {
			LOGGER.info("Initialization form design failed:" + e.getMessage(), e);
		}
		//初始化表单公式
		FormulaFunctionUitl.init();

		//初始化表单触发规则
		FormTriggerUtil.init();

		// 初始化表单缓存
		cap4FormCacheManager.initialize();

		BusinessManagerImpl businessManager = (BusinessManagerImpl) AppContext.getBean("businessManager4");
		ValidateManagerImpl validateManager = (ValidateManagerImpl) AppContext.getBean("validateManager");

		// Validation and business share one try block, so if validation throws, business
		// initialization is skipped.
		try {
			validateManager.init();
			businessManager.init();
		} catch (BusinessException e) {
			LOGGER.error("初始化businessManager失败", e);
		}

		MonitorConfigServiceImpl monitorConfigService = (MonitorConfigServiceImpl) AppContext.getBean("monitorConfigService");

		SlowSqlServiceImpl slowSqlService = (SlowSqlServiceImpl) AppContext.getBean("slowSqlService");
		// If the monitor config init throws, slow-SQL init is skipped for the same reason.
		try {
			monitorConfigService.init();
			slowSqlService.init();
		} catch (BusinessException e) {
			LOGGER.error("初始化monitorConfigService失败", e);
		}

		try {
			capFormDataCacheManager.init();
		}
		catch (Exception e){
			LOGGER.error("初始化cap4FormDataCacheManager失败", e);
		}

		capBusinessTemplateManager.systemStartInitialize();

		reportTaskExecuteManager.init();

	}
	@Override
	public int getSortOrder() {
		return -2;
	}

}
