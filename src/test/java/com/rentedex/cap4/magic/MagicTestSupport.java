/*
 * Builds the Ajax requests and argument maps that the data-service tests send, and runs the
 * multi-step flows that set up services and relations. Every call goes through ajax, which puts
 * the bean and method names in the query string of /ajax.do and its arguments there as one JSON
 * array. createInternalService asks createInternalImpl for a default provider, marks it on and
 * sends it back inside createService, then finds the stored summary by its owner form.
 * userRelation ties a relation to such a service through the bind handler. buildPackage and
 * olderEngineForm prepare a package file and an older-engine form with its table outside the Ajax
 * path.
 */
package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.magic.business.bind.IMagicBindServicesHandle;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.ZipUtil;

/** Ajax calls on the data-service managers and an external service defined through them. */
final class MagicTestSupport {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private MagicTestSupport() {
    }

    /** /ajax.do on a bean of the host with JSON arguments. */
    static HostTestSupport.Answer ajax(String bean, String method, Object... args) throws Exception {
        // The varargs become one JSON array, so ajax(b, m, x, y) sends arguments=[x,y] and a call
        // with no args sends []; UTF-8 URL-encoding keeps the brackets, quotes and non-ASCII text
        // intact in the query string.
        return HostTestSupport.get("/ajax.do?managerName=" + bean + "&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(JSON.toJSONString(args), "UTF-8"));
    }

    /** The arguments of createService for an external service with one relation method "queryOrders". */
    static Map<String, Object> externalService(String name, String certificateType) {
        // baseInfo describes the service itself; the params map built below wraps it with the
        // method list and saveToDB "1".
        Map<String, Object> baseInfo = new HashMap<String, Object>();
        baseInfo.put("displayName", name);
        baseInfo.put("des", "orders of the shop");
        baseInfo.put("businessType", "external");
        baseInfo.put("certificateType", certificateType);
        Map<String, Object> code = new HashMap<String, Object>();
        code.put("name", "code");
        code.put("display", "Order code");
        code.put("type", "String");
        // The condition argument nests the same code field under setInfo, and the method also
        // returns that field, so one field serves as both input and result.
        Map<String, Object> condition = new HashMap<String, Object>();
        condition.put("name", "condition");
        condition.put("setInfo", list(code));
        Map<String, Object> method = new HashMap<String, Object>();
        method.put("methodType", "relation");
        method.put("methodName", "queryOrders");
        method.put("displayName", "Query orders");
        method.put("argsConfig", list(condition));
        method.put("resultFields", list(code));
        // businessType is set to external both at the top level and inside baseInfo.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("businessType", "external");
        params.put("saveToDB", "1");
        params.put("baseInfo", baseInfo);
        params.put("methodInfo", list(method));
        return params;
    }

    /** Defines a private external service through Ajax and gives its id. */
    static String createExternalService(String name) throws Exception {
        // Only the HTTP status is checked, so a 200 whose body has no id key makes fastjson's
        // getString return null.
        HostTestSupport.Answer a = ajax("magicAjaxHandleService", "createService", externalService(name, "private"));
        assertEquals(200, a.status, a.toString());
        return JSON.parseObject(a.body).getString("id");
    }

    /** Defines a private internal service on a form through Ajax: one user relation method over the given
     * fields, implemented by the form itself (createInternalImpl's default implementation, switched on). */
    static MagicServiceSummary createInternalService(String name, long formId, String... fields) throws Exception {
        // The short form: a cap4form service with no extra methods.
        return createInternalService(name, "cap4form", formId, new ArrayList<Map<String, Object>>(), fields);
    }

    /** The same on a form of the given engine ("cap4form", or "cap3form" for the older engine), with more methods. */
    @SuppressWarnings("unchecked")
    static MagicServiceSummary createInternalService(String name, String formType, long formId, List<Map<String, Object>> more,
            String... fields) throws Exception {
        Map<String, Object> baseInfo = new HashMap<String, Object>();
        baseInfo.put("displayName", name);
        baseInfo.put("businessType", "internal");
        baseInfo.put("certificateType", "private");
        baseInfo.put("formId", String.valueOf(formId));
        baseInfo.put("formType", formType);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Each field name becomes a result field with only its name set; with no fields given, the
        // method has an empty result list.
        for (String f : fields) {
            Map<String, Object> field = new HashMap<String, Object>();
            field.put("name", f);
            result.add(field);
        }
        Map<String, Object> method = new HashMap<String, Object>();
        method.put("methodType", "relation");
        method.put("methodName", "listStock");
        method.put("displayName", "List stock");
        method.put("resultFields", result);
        Map<String, Object> service = new HashMap<String, Object>();
        service.put("businessType", "internal");
        service.put("baseInfo", baseInfo);
        // list gives a mutable ArrayList, so the extra methods can be appended after listStock,
        // which stays first.
        List<Map<String, Object>> methods = list(method);
        methods.addAll(more);
        service.put("methodInfo", methods);
        // createInternalImpl takes the service map and an empty second map, and its answer body is
        // parsed below as the provider.
        HostTestSupport.Answer impl = ajax("magicAjaxHandleService", "createInternalImpl", service, new HashMap<String, Object>());
        assertEquals(200, impl.status, impl.toString());
        Map<String, Object> provider = JSON.parseObject(impl.body);
        // Status 1 marks the provider as switched on; the rules test later loads it with
        // ProviderStatus.ON.
        provider.put("status", 1);
        service.put("implList", list(provider));
        // Definition and provider go in together through createService, whose answer here is
        // checked for success "1" rather than for an id.
        HostTestSupport.Answer a = ajax("magicAjaxHandleService", "createService", service);
        assertEquals("1", JSON.parseObject(a.body).getString("success"), a.toString());
        // The id is not taken from the answer. The summary is found by scanning all services for
        // one whose owner equals the form id, and the first match is returned. If two services
        // share a form, the one loadAllServices lists first wins.
        for (MagicServiceSummary s : ((IMagicServiceSummaryDao) HostTestSupport.context().getBean("magicServiceSummaryDao"))
                .loadAllServices()) {
            if (String.valueOf(formId).equals(s.getOwner())) {
                return s;
            }
        }
        // Reached when no stored service names the form as its owner.
        throw new IllegalStateException("no service stored for form " + formId);
    }

    /**
     * Builds the implementation project that createCodeZip gave, as its pom does: the sources compiled into
     * code/, interface.zip holding provider.json, serviceConfig.json and code/, and the package zip holding
     * interface.zip.
     */
    static File buildPackage(File projectZip, String businessId) throws Exception {
        // Everything lives under a new temp directory: the unpacked project, interface/ with code/
        // inside, package/ with interface.zip, and the final businessId.zip.
        File work = Files.createTempDirectory("magic-build").toFile();
        ZipUtil.unzip(projectZip, work);
        // Takes the first entry of the unpacked zip as the project folder; listFiles gives no
        // defined order, so the zip is expected to hold a single top folder.
        File project = work.listFiles()[0];
        File iface = new File(work, "interface");
        File code = new File(iface, "code");
        code.mkdirs();
        // The compiler gets the test JVM's own class path, so the sources compile against the jars
        // on the test class path, with classes written into code/.
        List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-encoding", "UTF-8", "-classpath",
                System.getProperty("java.class.path"), "-d", code.getPath()));
        // Files.walk keeps the directory open until closed, hence the try-with-resources; every
        // .java file under src/main/java becomes a compiler argument.
        try (Stream<Path> sources = Files.walk(new File(project, "src/main/java").toPath())) {
            sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        // run returns 0 on success; the null streams mean System.in, System.out and System.err, so
        // compiler errors show in the test output.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        FileUtils.copyFileToDirectory(new File(project, "provider.json"), iface);
        FileUtils.copyFileToDirectory(new File(project, "serviceConfig.json"), iface);
        File root = new File(work, "package");
        root.mkdirs();
        // Zips from the inside out: interface/ into package/interface.zip, then package/ into
        // businessId.zip, so the returned file holds interface.zip, which holds the rest.
        ZipUtil.zip(iface, new File(root, "interface.zip"), false);
        File pkg = new File(work, businessId + ".zip");
        ZipUtil.zip(root, pkg, false);
        return pkg;
    }

    /** A user relation of the order form on the service's method "listStock" (as the relation designer saves
     * it: field0001 selects, field0001 and field0002 show), bound through the bind handler. */
    static FormRelationshipMapBean userRelation(FormBean order, FormBean stock, MagicServiceSummary service) throws Exception {
        // Delegates with only the stock form's id.
        return userRelation(order, stock.getId(), service);
    }

    /**
     * Builds a user-type relation from the order form to the given form that calls the service's
     * listStock method; businessId, versionId and methodName in the map bean's params tie the
     * relation to the service.
     */
    static FormRelationshipMapBean userRelation(FormBean order, long stockFormId, MagicServiceSummary service) throws Exception {
        FormRelationshipBean ship = new FormRelationshipBean();
        // A new id from UUIDLong for each relation, so repeated calls do not reuse a relation id.
        ship.setId(UUIDLong.longUUID());
        ship.setSourceFormId(order.getId());
        ship.setTargetFormId(stockFormId);
        ship.setRelationType(FormRelationEnums.ViewSelectType.user.getKey());
        FormRelationshipMapBean map = new FormRelationshipMapBean();
        map.setRelationshipBean(ship);
        map.setSelectedField("field0001");
        map.putParams("businessId", service.getBusinessId());
        map.putParams("versionId", service.getBusinessVersion());
        map.putParams("methodName", "listStock");
        // field0001 and field0002 are shown, and a single field pair maps field0001 to itself; the
        // relation holds just this one map bean, which is also what gets returned.
        map.setShowFieldList(list(new SimpleObjectBean("field0001", "Title"), new SimpleObjectBean("field0002", "Amount")));
        Map<String, String> pair = new HashMap<String, String>();
        pair.put("field0001", "field0001");
        map.setRelationFieldMap(list(pair));
        ship.setRelationMapList(list(map));
        ((IMagicBindServicesHandle) HostTestSupport.context().getBean("magicBindServicesHandle")).handleRealtionShip(ship, false);
        return map;
    }

    /** A form of the older engine (unflow, info management) where the platform keeps it, with its master table in MariaDB
     * (field0001 text, field0002 number). The test takes it away with HostTestSupport.removeOlderForm(form) when it ends. */
    static com.rentedex.ctp.form.bean.FormBean olderEngineForm(String name) throws Exception {
        // The id is 890000000000 plus the nanosecond clock modulo one million. For example,
        // nanoTime 12345678901 gives id 890000678901, and the table name uses the last six digits:
        // formmain_m3678901.
        long formId = 890000000000L + System.nanoTime() % 1000000L;
        String table = "formmain_m3" + formId % 1000000L;
        com.rentedex.ctp.form.bean.FormBean form = new com.rentedex.ctp.form.bean.FormBean();
        form.setId(formId);
        form.setFormName(name);
        form.setFormType(com.rentedex.ctp.form.util.Enums.FormType.manageInfo.getKey());
        form.setOwnerId(1001L);
        // One master table holds both fields, each marked as a master field owned by that table.
        com.rentedex.ctp.form.bean.FormTableBean master = new com.rentedex.ctp.form.bean.FormTableBean();
        master.setTableName(table);
        master.setMainTable(true);
        String[][] fields = { { "field0001", "Title", "VARCHAR" }, { "field0002", "Amount", "DECIMAL" } };
        for (String[] f : fields) {
            com.rentedex.ctp.form.bean.FormFieldBean field = new com.rentedex.ctp.form.bean.FormFieldBean();
            field.setName(f[0]);
            field.setDisplay(f[1]);
            field.setFieldType(f[2]);
            field.setInputType("text");
            field.setMasterField(true);
            field.setOwnerTableName(table);
            master.getFieldsByName().add(field);
        }
        form.getTableList().add(master);
        // host() is called before the JDBCAgent is made, as the other tests do before direct
        // database work.
        HostTestSupport.host();
        com.rentedex.ctp.util.JDBCAgent jdbc = new com.rentedex.ctp.util.JDBCAgent();
        try {
            // Besides the fixed columns, field0001 is varchar(255) and field0002 is decimal(20,4),
            // matching the VARCHAR and DECIMAL types declared on the fields above.
            jdbc.execute("create table " + table + " (id bigint primary key, state int, start_member_id bigint, start_date datetime,"
                    + " modify_member_id bigint, modify_date datetime, field0001 varchar(255), field0002 decimal(20,4))");
        } finally {
            jdbc.close();
        }
        // The form is stored only after its table exists; removing it afterwards is left to the
        // caller.
        HostTestSupport.storeOlderForm(form);
        return form;
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        List<T> l = new ArrayList<T>();
        for (T t : items) {
            l.add(t);
        }
        return l;
    }
}
