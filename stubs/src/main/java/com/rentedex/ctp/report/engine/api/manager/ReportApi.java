/* Stand-in for the report engine's API: only the members this module calls. The report engine records the report
   designs, authorisations and indexes the module hands it (through ReportImportExportApi and saveDesignAuths) and
   answers from them; a query runs over the form table named by the design's settings. */
package com.rentedex.ctp.report.engine.api.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.engine.api.ReportUtil;
import com.rentedex.ctp.report.engine.api.bean.TableBean;
import com.rentedex.ctp.report.engine.api.bo.FilterFieldBO;
import com.rentedex.ctp.report.engine.api.bo.ReportConfig;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.bo.ReportResult;
import com.rentedex.ctp.report.engine.api.bo.Result;
import com.rentedex.ctp.report.engine.api.interfaces.AbstractReportAppCategory;
import com.rentedex.ctp.report.engine.api.interfaces.AbstractTableDataSource;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler;
import com.rentedex.ctp.report.engine.api.interfaces.CustomEnumHandler.ReportEnum;
import com.rentedex.ctp.report.engine.bean.ReportIndexResult;
import com.rentedex.ctp.report.engine.po.ReportAuthInfo;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;

public class ReportApi {

    /** The report engine's records, shared with ReportImportExportApi. */
    static final Map<Long, ReportDesign> DESIGNS = new ConcurrentHashMap<Long, ReportDesign>();
    static final Map<Long, ReportAuthInfo> AUTHS = new ConcurrentHashMap<Long, ReportAuthInfo>();
    static final Map<Long, ReportIndex> INDEXES = new ConcurrentHashMap<Long, ReportIndex>();
    /** Scheduled statistics switched off, by "category|categoryId". */
    static final Map<String, Boolean> SCH_STATS_DISABLED = new ConcurrentHashMap<String, Boolean>();
    /** Exports of scheduled statistics made so far, by design id. */
    static final Map<Long, List<Map<String, Object>>> SCH_STATS_HISTORY = new ConcurrentHashMap<Long, List<Map<String, Object>>>();

    // ---- designs ----

    /** The designs matching the parameters that the user (userId) is authorised for. */
    public List<Map<String, Object>> findDesign(Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Object userId = params == null ? null : params.get("userId");
        for (ReportDesign d : select(params)) {
            if (userId == null || checkAuth(d.getId(), toLong(userId))) {
                result.add(toMap(d));
            }
        }
        return result;
    }

    /** The designs matching the parameters, whoever may see them. */
    public List<Map<String, Object>> findDesignWithoutAuth(Map<String, Object> params) throws BusinessException {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (ReportDesign d : select(params)) {
            result.add(toMap(d));
        }
        return result;
    }

    static List<ReportDesign> select(Map<String, Object> params) {
        List<ReportDesign> list = new ArrayList<ReportDesign>();
        for (ReportDesign d : DESIGNS.values()) {
            if (matches(d, params)) {
                list.add(d);
            }
        }
        Collections.sort(list, (a, b) -> {
            Date x = a.getCreateTime();
            Date y = b.getCreateTime();
            return x == null || y == null ? 0 : x.compareTo(y);
        });
        return list;
    }

    private static boolean matches(ReportDesign d, Map<String, Object> params) {
        if (params == null) {
            return true;
        }
        Object v = params.get("category");
        if (v != null && !String.valueOf(v).equals(d.getCategory())) {
            return false;
        }
        v = params.get("categoryId");
        if (v != null && !"".equals(String.valueOf(v)) && !String.valueOf(v).equals(d.getCategoryId())) {
            return false;
        }
        v = params.get("designType");
        if (v != null && !String.valueOf(v).equals(d.getDesignType())) {
            return false;
        }
        v = params.get("designTypeList");
        if (v != null && !asStrings(v).contains(d.getDesignType())) {
            return false;
        }
        v = params.get("title_like");
        if (v != null && !"".equals(v) && (d.getTitle() == null || !d.getTitle().contains(String.valueOf(v)))) {
            return false;
        }
        v = params.get("designId_in");
        if (v != null && !asStrings(v).contains(String.valueOf(d.getId()))) {
            return false;
        }
        v = params.get("designId");
        return v == null || String.valueOf(v).equals(String.valueOf(d.getId()));
    }

    private static List<String> asStrings(Object v) {
        List<String> list = new ArrayList<String>();
        Collection<?> c = v instanceof Object[] ? Arrays.asList((Object[]) v) : v instanceof Collection ? (Collection<?>) v
                : Collections.singletonList(v);
        for (Object o : c) {
            list.add(String.valueOf(o));
        }
        return list;
    }

    private static Map<String, Object> toMap(ReportDesign d) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("designId", d.getId());
        m.put("id", d.getId());
        m.put("title", d.getTitle());
        m.put("designType", d.getDesignType());
        m.put("category", d.getCategory());
        m.put("categoryId", d.getCategoryId());
        m.put("formmainIds", d.getFormmainIds());
        m.put("reportCategory", d.getReportCategory());
        m.put("createMember", d.getCreateMember());
        m.put("createTime", d.getCreateTime());
        m.put("accountId", d.getAccountId());
        return m;
    }

    private static Long toLong(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o));
    }

    /** Deletes the designs of an application (with their authorisations and indexes). */
    public void deleteReportDesign(String category, Long categoryId) {
        for (ReportDesign d : new ArrayList<ReportDesign>(DESIGNS.values())) {
            if (String.valueOf(category).equals(d.getCategory()) && String.valueOf(categoryId).equals(d.getCategoryId())) {
                DESIGNS.remove(d.getId());
                deleteDesignAuths(Collections.singletonList(d.getId()));
                List<ReportIndex> removed = new ArrayList<ReportIndex>();
                for (ReportIndex i : new ArrayList<ReportIndex>(INDEXES.values())) {
                    if (d.getId().equals(i.getReportDesignId())) {
                        INDEXES.remove(i.getId());
                        removed.add(i);
                    }
                }
                AbstractReportAppCategory plugin = appCategory(d.getCategory());
                if (plugin != null) {
                    if (!removed.isEmpty()) {
                        plugin.onDeleteIndex(removed, d);
                    }
                    plugin.onDeleteDesign(d);
                }
            }
        }
    }

    /** Gives the designs of the applications a new owner and account. */
    public void changeOwnerByCategory(String category, List<Long> categoryIds, Long accountId, Long ownerId) throws BusinessException {
        for (ReportDesign d : DESIGNS.values()) {
            if (String.valueOf(category).equals(d.getCategory()) && categoryIds != null
                    && asStrings(categoryIds).contains(d.getCategoryId())) {
                d.setCreateMember(ownerId);
                d.setAccountId(accountId);
            }
        }
    }

    /** The design's settings as the query page shows them: title, type, and its stored settings. */
    public ReportConfig getReport(Long designId, Long userId, Map<String, Object> params) throws BusinessException {
        ReportDesign d = DESIGNS.get(designId);
        if (d == null) {
            throw new BusinessException("报表不存在：" + designId);
        }
        if (userId != null && !checkAuth(designId, userId)) {
            throw new BusinessException("没有查看该报表的权限");
        }
        ReportConfig config = new ReportConfig();
        config.putAll(settings(d));
        config.put("designId", d.getId());
        config.put("title", d.getTitle());
        config.put("designType", d.getDesignType());
        // the design's filter fields, as the engine's FilterFieldBO
        Object filters = config.get("filterFields");
        config.put("filterFields", filters == null ? new ArrayList<FilterFieldBO>()
                : JSON.parseArray(JSON.toJSONString(filters), FilterFieldBO.class));
        if (params != null) {
            config.putAll(params);
        }
        return config;
    }

    private static Map<String, Object> settings(ReportDesign d) {
        if (d.getReportInfo() == null || d.getReportInfo().trim().isEmpty()) {
            return new HashMap<String, Object>();
        }
        try {
            JSONObject o = JSON.parseObject(d.getReportInfo());
            return o == null ? new HashMap<String, Object>() : new HashMap<String, Object>(o);
        } catch (RuntimeException e) {
            return new HashMap<String, Object>();
        }
    }

    // ---- running ----

    /** The report's condition operations and their SQL. */
    private static final Map<String, String> OPERATIONS = new HashMap<String, String>();

    static {
        OPERATIONS.put("Equal", "=");
        OPERATIONS.put("NotEqual", "<>");
        OPERATIONS.put("Less", "<");
        OPERATIONS.put("LessEqual", "<=");
        OPERATIONS.put("Greater", ">");
        OPERATIONS.put("GreatEqual", ">=");
        OPERATIONS.put("Like", "like");
        OPERATIONS.put("NotLike", "not like");
    }

    /**
     * The where clause of the query's "userConditions" (each: fieldName, operation, fieldValue), joined with "and";
     * their values are added to values. A condition without a value filters nothing; an operation the report does not
     * know is refused.
     */
    @SuppressWarnings("unchecked")
    private static String where(Object userConditions, List<Object> values) throws BusinessException {
        StringBuilder sb = new StringBuilder();
        if (!(userConditions instanceof List)) {
            return "";
        }
        for (Object o : (List<Object>) userConditions) {
            Map<String, Object> c = (Map<String, Object>) o;
            Object value = c.get("fieldValue");
            if (value == null || "".equals(value)) {
                continue;
            }
            String field = String.valueOf(c.get("fieldName"));
            String op = OPERATIONS.get(String.valueOf(c.get("operation")));
            if (!field.matches("[A-Za-z0-9_]+") || op == null) {
                throw new BusinessException("报表查询条件无效：" + c);
            }
            sb.append(sb.length() == 0 ? " where " : " and ").append(field).append(' ').append(op).append(" ?");
            values.add(op.endsWith("like") ? "%" + value + "%" : value);
        }
        return sb.toString();
    }

    /**
     * Runs the design's query: the rows of the table its settings name ("tableName", optional "fields") that meet the
     * "userConditions", one page.
     */
    public ReportResult findResult(ReportQueryParams params) throws BusinessException {
        ReportResult result = new ReportResult();
        Long designId = toLong(params.get("designId"));
        ReportDesign d = designId == null ? null : DESIGNS.get(designId);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        int total = 0;
        if (d != null) {
            Map<String, Object> s = settings(d);
            String table = s.get("tableName") == null ? null : String.valueOf(s.get("tableName"));
            if (table != null && table.matches("[A-Za-z0-9_]+") && offered(d, table)) {
                int page = params.get("page") == null ? 1 : Integer.parseInt(String.valueOf(params.get("page")));
                int size = params.get("pageSize") == null ? 20 : Integer.parseInt(String.valueOf(params.get("pageSize")));
                FlipInfo fi = new FlipInfo(Math.max(1, page), Math.max(1, size));
                List<Object> values = new ArrayList<Object>();
                String where = where(params.get("userConditions"), values);
                JDBCAgent agent = new JDBCAgent();
                try {
                    rows = agent.findByPaging("select * from " + table + where, values, fi);
                    total = fi.getTotal();
                } catch (SQLException e) {
                    throw new BusinessException("报表查询失败：" + e.getMessage(), e);
                } finally {
                    agent.close();
                }
            }
        }
        result.put("data", rows);
        result.put("total", total);
        result.put("designId", designId);
        return result;
    }

    /** Sends the query result to the browser as an Excel file. */
    public void exportExcel(ReportQueryParams params, HttpServletResponse response) throws BusinessException {
        ReportResult result = findResult(params);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("data");
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("report");
        int r = 0;
        if (!rows.isEmpty()) {
            Row head = sheet.createRow(r++);
            int c = 0;
            for (String key : rows.get(0).keySet()) {
                head.createCell(c++).setCellValue(key);
            }
            for (Map<String, Object> row : rows) {
                Row line = sheet.createRow(r++);
                c = 0;
                for (Object v : row.values()) {
                    line.createCell(c++).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
        }
        ReportDesign d = DESIGNS.get(toLong(params.get("designId")));
        ReportUtil.downloadExcel(wb, d == null ? "report" : d.getTitle(), response);
        try {
            wb.close();
        } catch (IOException e) {
            // the workbook has been written
        }
    }

    /** The penetration (drill-down) targets of a query row: those the design's settings list. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getQueryPenetrate(Map<String, Object> params) {
        ReportDesign d = DESIGNS.get(toLong(params.get("rptDesignId")));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (d != null && settings(d).get("penetrates") instanceof List) {
            for (Object o : (List<Object>) settings(d).get("penetrates")) {
                if (o instanceof Map) {
                    result.add(new HashMap<String, Object>((Map<String, Object>) o));
                }
            }
        }
        return result;
    }

    /** The title row of a statistics penetration list. */
    public Map<String, Object> getStatsPenetrate(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        ReportDesign d = DESIGNS.get(toLong(params.get("designId")));
        result.put("title", d == null ? "" : d.getTitle());
        Object fields = d == null ? null : settings(d).get("fields");
        result.put("fields", fields == null ? new ArrayList<Object>() : fields);
        return result;
    }

    /** One page of a statistics penetration list: the rows of the design's table. */
    public FlipInfo getStatsPenetrateData(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException {
        ReportQueryParams q = new ReportQueryParams(params);
        q.put("page", flipInfo.getPage());
        q.put("pageSize", flipInfo.getSize());
        ReportResult r = findResult(q);
        flipInfo.setTotal(((Number) r.get("total")).intValue());
        flipInfo.setData((List<?>) r.get("data"));
        return flipInfo;
    }

    /** The enumeration items the report filter offers: those its settings list under "enums". */
    @SuppressWarnings("unchecked")
    public List<ReportEnum> findEnums(Map<String, Object> params) {
        List<ReportEnum> result = new ArrayList<ReportEnum>();
        Object props = params == null ? null : params.get("properties");
        // a custom enumeration is listed by the enum handler of the field's application category
        if (params != null && "customenum".equals(params.get("fieldComType"))) {
            CustomEnumHandler handler = enumHandler(params.get("category") == null ? null : String.valueOf(params.get("category")));
            if (handler != null) {
                List<ReportEnum> values = handler.values(String.valueOf(params.get("tableName")), String.valueOf(params.get("name")),
                        props instanceof Map ? (Map<String, Object>) props : new HashMap<String, Object>());
                if (values != null) {
                    result.addAll(values);
                }
                return result;
            }
        }
        Object enums = props instanceof Map ? ((Map<String, Object>) props).get("enums") : null;
        if (enums instanceof List) {
            for (Object o : (List<Object>) enums) {
                if (o instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    result.add(new ReportEnum(String.valueOf(m.get("name")), String.valueOf(m.get("value")), m.get("id")));
                }
            }
        }
        return result;
    }

    // ---- scheduled statistics ----

    public void enableSchStats(Long categoryId, String category) throws BusinessException {
        SCH_STATS_DISABLED.remove(category + "|" + categoryId);
    }

    public void disableSchStats(Long categoryId, String category) throws BusinessException {
        SCH_STATS_DISABLED.put(category + "|" + categoryId, Boolean.TRUE);
    }

    /** The exports made of a scheduled statistics design. */
    public List<Map<String, Object>> findSchStatsList(Map<String, Object> params) {
        List<Map<String, Object>> list = SCH_STATS_HISTORY.get(toLong(params.get("designId")));
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(list);
    }

    /** The result of a scheduled statistics design, with whether its application has the export switched on. */
    public Map<String, Object> findSchStats(ReportQueryParams params) throws BusinessException {
        Map<String, Object> result = new HashMap<String, Object>(findResult(params));
        ReportDesign d = DESIGNS.get(toLong(params.get("designId")));
        result.put("enabled", d != null && !SCH_STATS_DISABLED.containsKey(d.getCategory() + "|" + d.getCategoryId()));
        return result;
    }

    // ---- authorisation ----

    /** Whether the member may see the design: its creator, named (as member, department, post, level or account) in its
     * authorisations, or granted by the plug-in of the design's application category. */
    public boolean checkAuth(Long designId, Long userId) {
        ReportDesign d = DESIGNS.get(designId);
        if (d == null || userId == null) {
            return false;
        }
        if (userId.equals(d.getCreateMember())) {
            return true;
        }
        User user = com.rentedex.ctp.common.AppContext.getCurrentUser();
        for (ReportAuthInfo a : AUTHS.values()) {
            if (!designId.equals(a.getReportId()) || a.getOrgentId() == null) {
                continue;
            }
            Long org = a.getOrgentId();
            if (org.equals(userId)) {
                return true;
            }
            if (user != null && userId.equals(user.getId()) && (org.equals(user.getAccountId()) || org.equals(user.getDepartmentId())
                    || org.equals(user.getPostId()) || org.equals(user.getLevelId()))) {
                return true;
            }
        }
        // the application the design belongs to may grant it (e.g. to the owner of a business application)
        AbstractReportAppCategory plugin = appCategory(d.getCategory());
        return plugin != null && user != null && userId.equals(user.getId())
                && Boolean.TRUE.equals(plugin.hasReportAuth(d.getCategoryId(), user));
    }

    // ---- the applications' plug-ins, found by bean type ----

    /** The application-category plug-in of a category; null when none is declared. */
    static AbstractReportAppCategory appCategory(String category) {
        if (category == null) {
            return null;
        }
        for (AbstractReportAppCategory plugin : AppContext.getBeansOfType(AbstractReportAppCategory.class).values()) {
            if (category.equals(plugin.getAppCategory())) {
                return plugin;
            }
        }
        return null;
    }

    /** The custom-enumeration handler of a category; null when none is declared. */
    /** Whether the data source of the design's category (when one is declared) offers the table to the design's
     * application. */
    private static boolean offered(ReportDesign d, String table) throws BusinessException {
        if (d.getCategory() == null) {
            return true;
        }
        for (AbstractTableDataSource source : AppContext.getBeansOfType(AbstractTableDataSource.class).values()) {
            if (d.getCategory().equals(source.getCategory())) {
                for (TableBean t : source.findTableList(d.getCategory(), d.getCategoryId())) {
                    if (table.equals(t.getTableName()) && Boolean.TRUE.equals(source.hasDataSource(t))) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    static CustomEnumHandler enumHandler(String category) {
        if (category == null) {
            return null;
        }
        for (CustomEnumHandler handler : AppContext.getBeansOfType(CustomEnumHandler.class).values()) {
            if (category.equals(handler.getCategory())) {
                return handler;
            }
        }
        return null;
    }

    public void deleteDesignAuths(List<Long> designIds) {
        for (ReportAuthInfo a : new ArrayList<ReportAuthInfo>(AUTHS.values())) {
            if (designIds != null && designIds.contains(a.getReportId())) {
                AUTHS.remove(a.getId());
            }
        }
    }

    /** Saves authorisations given as maps (reportId, orgentType, orgentId, sortNum). */
    public void saveDesignAuths(List<Map<String, Object>> auths) {
        for (Map<String, Object> m : auths) {
            ReportAuthInfo a = new ReportAuthInfo();
            a.setReportId(toLong(m.get("reportId")));
            a.setOrgentId(toLong(m.get("orgentId")));
            a.setOrgentType(m.get("orgentType") == null ? null : Integer.valueOf(String.valueOf(m.get("orgentType"))));
            a.setSortNum(m.get("sortNum") == null ? null : Integer.valueOf(String.valueOf(m.get("sortNum"))));
            a.setIdIfNew();
            AUTHS.put(a.getId(), a);
        }
    }

    // ---- indexes ----

    public List<ReportIndex> findReportIndex(String category, String categoryId) {
        List<ReportIndex> list = new ArrayList<ReportIndex>();
        for (ReportIndex i : INDEXES.values()) {
            if (String.valueOf(category).equals(i.getCategory()) && String.valueOf(categoryId).equals(i.getCategoryId())) {
                list.add(i);
            }
        }
        return list;
    }

    /** The indexes of the application whose design the member may see. */
    public List<ReportIndex> findReportIndexWithAuth(String category, String categoryId, User user) {
        List<ReportIndex> list = new ArrayList<ReportIndex>();
        for (ReportIndex i : findReportIndex(category, categoryId)) {
            if (user != null && checkAuth(i.getReportDesignId(), user.getId())) {
                list.add(i);
            }
        }
        return list;
    }

    /** The values of the indexes: each index's settings ("display", "field") and the row count of its design's query. */
    public List<ReportIndexResult> findReportIndexResult(List<Long> indexIds) throws BusinessException {
        List<ReportIndexResult> list = new ArrayList<ReportIndexResult>();
        for (Long id : indexIds) {
            ReportIndex i = INDEXES.get(id);
            if (i == null) {
                continue;
            }
            ReportIndexResult r = new ReportIndexResult();
            Map<String, Object> info = new HashMap<String, Object>();
            try {
                if (i.getIndexFieldInfo() != null) {
                    info = JSON.parseObject(i.getIndexFieldInfo());
                }
            } catch (RuntimeException e) {
                info = new HashMap<String, Object>();
            }
            r.setDisplay(info.get("display") == null ? i.getTitle() : String.valueOf(info.get("display")));
            r.setOriginalField(info.get("field") == null ? null : String.valueOf(info.get("field")));
            ReportQueryParams q = new ReportQueryParams();
            q.put("designId", i.getReportDesignId());
            q.put("pageSize", 1);
            r.setRealValue(String.valueOf(findResult(q).get("total")));
            list.add(r);
        }
        return list;
    }

    // ---- use checks (a field, table or view that a design uses may not be removed) ----

    public Result checkFieldUse(Long formId, String tableName, String fieldName, boolean maintenance) {
        List<Triple<String, String, String>> uses = new ArrayList<Triple<String, String, String>>();
        ReportDesign first = null;
        for (ReportDesign d : designsOf(formId)) {
            String info = d.getReportInfo() == null ? "" : d.getReportInfo();
            if (fieldName != null && info.contains(fieldName) && (tableName == null || info.contains(tableName))) {
                uses.add(new ImmutableTriple<String, String, String>(d.getDesignType(), fieldName, d.getTitle()));
                if (first == null) {
                    first = d;
                }
            }
        }
        return useResult(first, maintenance ? uses : null, tableName);
    }

    public Result checkTableUse(Long formId, String tableName) {
        for (ReportDesign d : designsOf(formId)) {
            if (tableName != null && d.getReportInfo() != null && d.getReportInfo().contains(tableName)) {
                return useResult(d, null, tableName);
            }
        }
        return useResult(null, null, tableName);
    }

    public Result checkViewUse(Long formId, Long viewId) {
        for (ReportDesign d : designsOf(formId)) {
            if (viewId != null && d.getReportInfo() != null && d.getReportInfo().contains(String.valueOf(viewId))) {
                return useResult(d, null, null);
            }
        }
        return useResult(null, null, null);
    }

    private static List<ReportDesign> designsOf(Long formId) {
        List<ReportDesign> list = new ArrayList<ReportDesign>();
        for (ReportDesign d : DESIGNS.values()) {
            if (formId != null && d.getFormmainIds() != null && asStrings(Arrays.asList(d.getFormmainIds().split(","))).contains(String.valueOf(formId))) {
                list.add(d);
            }
        }
        return list;
    }

    private static Result useResult(ReportDesign used, List<Triple<String, String, String>> uses, String tableName) {
        Result r = new Result();
        if (used == null) {
            r.setSuccess(true);
            return r;
        }
        r.setSuccess(false);
        r.setData(uses != null ? uses : used.getDesignType());
        r.putExtInfo("statsName", used.getTitle());
        r.putExtInfo("multiStatsName", used.getTitle());
        r.putExtInfo("tableName", tableName);
        return r;
    }
}
