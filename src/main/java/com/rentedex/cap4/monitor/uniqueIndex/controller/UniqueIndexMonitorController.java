/*
 * Serves the monitoring pages for unique-index run records kept in the static map
 * UniqueIndexUtil.uniqueRunInfo, keyed by the id request parameter. optimizationView reads one
 * record, finds the owner table of each unique field and counts rows per distinct table.
 * optimization asks UniqueIndexService to build an index and flags the record, and cleanData
 * empties the map. These three methods share that map, so after cleanData the others find no
 * record for any id. The two @RequestMapping actions write escaped JSON straight to the response.
 */
package com.rentedex.cap4.monitor.uniqueIndex.controller;

import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.monitor.po.FormUniqueIndexInfo;
import com.rentedex.ctp.monitor.unique.UniqueIndexService;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

public class UniqueIndexMonitorController extends BaseController {

	final static private Log log = LogFactory.getLog(UniqueIndexMonitorController.class);

	/**
	 * Injected through its setter and used only by optimization.
	 */
	UniqueIndexService uniqueIndexService;
	private CAP4FormCacheManager cap4FormCacheManager;
	/**
	 * getTableNamebyFieldName checks the CAP4 form cache first and falls back to this cache when
	 * CAP4 has no form for the id.
	 */
	private FormCacheManager formCacheManager;

	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/monitor/optimize/index");
		return mav;
	}

	public ModelAndView optimizationView(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String id = request.getParameter("id");
		try {
			// If decoding fails the error is logged and the raw id is used for the lookup.
			id = URLDecoder.decode(id, "utf-8");
		} catch (UnsupportedEncodingException e) {
			log.error(id + " ," + e.getMessage(), e);
		}
		FormUniqueIndexInfo indexInfos = (FormUniqueIndexInfo) UniqueIndexUtil.uniqueRunInfo.get(id);
		ModelAndView mav = new ModelAndView("cap4/monitor/optimize/better");
		// With no record for the id, the page gets empty strings for both dataCount and sql.
		if (indexInfos != null) {
			indexInfos.getDataCount();
			String sql = indexInfos.getSql();
			long formId = indexInfos.getFormId();
			Set<String> fieldNameSet = indexInfos.getUniqueField().keySet();
			List<String> fields = new ArrayList<String>();
			fields.addAll(fieldNameSet);
			// Used as a set, so each table is counted once even when several unique fields live in
			// it; for example, fields a and b in T1 and c in T2 give two count queries.
			Map<String, String> tablenames = new HashMap<String, String>();
			String tablename = "";
			String sqlCount = "";
			String allCount = "";
			int allDataCount = 0;
			for (String fieldName : fields) {
				tablename = getTableNamebyFieldName(formId, fieldName);
				if (tablenames.get(tablename) == null) {
					tablenames.put(tablename, tablename);
					String selectSql = "select count(*) as count from " + tablename;
					JDBCAgent jdbc = new JDBCAgent();
					try {
						jdbc.execute(selectSql);
						Map m = jdbc.resultSetToMap();
						allCount = String.valueOf(m.get("count"));
						allDataCount += Integer.parseInt(allCount);
						sqlCount += tablename + ":" + allCount + ",";
					} catch (SQLException e) {
					} finally {
						jdbc.close();
					}
				}
			}
			if (allDataCount > 0) {
				// Strips the trailing comma, so T1 with 10 rows and T2 with 5 rows gives
				// "15(T1:10,T2:5)"; when every count is 0 or failed, just "0" is shown.
				sqlCount = sqlCount.substring(0, sqlCount.lastIndexOf(","));
				mav.addObject("dataCount", allDataCount + "(" + sqlCount + ")");
			} else {
				mav.addObject("dataCount", "0");
			}
			mav.addObject("sql", sql == null ? "" : sql);
		} else {
			mav.addObject("dataCount", "");
			mav.addObject("sql", "");
		}
		return mav;
	}

	private String getTableNamebyFieldName(long formId, String fieldName) throws BusinessException {
		String tableName = null;
		// getForm on the CAP4 cache is called again in the else branch to fetch the same form.
		if (cap4FormCacheManager.getForm(formId) == null) {
			FormBean fb = formCacheManager.getForm(formId);
			FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
			tableName = ffb.getOwnerTableName();
		} else {
			com.rentedex.cap4.form.bean.FormBean fb = cap4FormCacheManager.getForm(formId);
			com.rentedex.cap4.form.bean.FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
			tableName = ffb.getOwnerTableName();
		}
		return tableName;
	}

	@RequestMapping("/optimization")
	@ResponseBody
	public void optimization(HttpServletRequest request, HttpServletResponse response) throws BusinessException, IOException {
		String fieldName = request.getParameter("fieldName");
		String id = request.getParameter("id");
		FormUniqueIndexInfo fi = (FormUniqueIndexInfo) UniqueIndexUtil.uniqueRunInfo.get(id);
		int i = uniqueIndexService.createIndexForField(id, fieldName);
		Map<String, Object> map = new HashMap<String, Object>();
		// createIndexForField gives 1 when the index was made, -1 when it failed.
		if (i == 1) {
			map.put("result", true);
		} else {
			map.put("result", false);
		}
		// The record is flagged as optimized whether or not index creation succeeded.
		fi.setOptimization(true);
		// The charset must be set before getWriter, otherwise the writer ignores it.
		response.setCharacterEncoding("utf-8");
		PrintWriter out = null;
		try {
			out = response.getWriter();
			// The JSON, such as {"result":true}, is escaped for JavaScript before it is printed.
			out.print(Strings.escapeJavascript(JSONUtil.toJSONString(map)));
		} catch (IOException e) {
			out = response.getWriter();
			out.print(Strings.escapeJavascript(JSONUtil.toJSONString(map)));
			log.error(e.getMessage(), e);
		}
	}

	@RequestMapping("/cleanData")
	@ResponseBody
	public void cleanData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = null;
		Map<String,Object> map = new HashMap<String,Object>();
		try {
			// Drops every stored run record at once, not only one id.
			UniqueIndexUtil.uniqueRunInfo.clear();
			map.put("result", true);
			out = response.getWriter();
			out.print(Strings.escapeJavascript(JSONUtil.toJSONString(map)));
		} catch (IOException e) {
			//back with fail;
			map.put("result", false);
			out = response.getWriter();
			out.print(Strings.escapeJavascript(JSONUtil.toJSONString(map)));
			log.error(e.getMessage(), e);
		}
	}

	public UniqueIndexService getUniqueIndexService() {
		return uniqueIndexService;
	}

	/**
	 * Setters let the container inject the service and both form caches.
	 */
	public void setUniqueIndexService(UniqueIndexService uniqueIndexService) {
		this.uniqueIndexService = uniqueIndexService;
	}

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public FormCacheManager getFormCacheManager() {
		return formCacheManager;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}
}
