/*
 * Checks through the host's Ajax endpoint, its pages and its beans how the data-service module
 * behaves at its edges. A public service is refused, and the manager page offers only private
 * services. Saving a service again with its id updates that same row, and deleting removes the row
 * and its method definitions. Lookups by ids that match nothing answer with empty results rather
 * than errors. Tests that need a service create it through MagicTestSupport and share only the
 * running host's database and Spring context.
 */
package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.filemanager.V3XFile;

/** The rules the data-service jobs rest on: the gates that stay closed, saving, deleting and empty answers. */
class MagicRulesTest {

    /**
     * Fetches the summary DAO from the host's Spring context by bean name on each call; the cast
     * throws ClassCastException if the bean has another type.
     */
    private static IMagicServiceSummaryDao summaries() {
        return (IMagicServiceSummaryDao) HostTestSupport.context().getBean("magicServiceSummaryDao");
    }

    /**
     * Expects three closed gates. createService must refuse a public external service. The manager
     * page must render with certificateType private and an empty toolbar list. No outside service
     * may be cached under type cap3form.
     */
    @Test
    void closedGatesRefuseOrHide() throws Exception {
        // a public service needs the enterprise id of the cloud account, which has none
        HostTestSupport.Answer refused = MagicTestSupport.ajax("magicAjaxHandleService", "createService",
                MagicTestSupport.externalService("Public orders", "public"));
        // The refusal is expected as an HTTP 500 from /ajax.do rather than a success flag in a 200
        // body; the answer is the assertion message so a failure shows the whole body.
        assertEquals(500, refused.status, refused.toString());
        assertTrue(refused.body.contains("无法获取企业唯一ID"), refused.body);
        // without the advanced edition only private services are offered, with no toolbar
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/magic.do?method=magicServiceManager");
        assertEquals(200, page.status, page.toString());
        // The page carries its settings in spans, so these checks match the exact markup the view
        // writes for certificateType and toolbarList.
        assertTrue(page.body.contains("<span id=\"certificateType\">private</span>"), page.body);
        assertTrue(page.body.contains("<span id=\"toolbarList\"></span>"), page.body);
        // the CAP3 form service is offered only with the form plug-ins
        assertNull(CAP4MagicCacheInitializer.getOutServiceByType("cap3form"));
    }

    /**
     * Saves the same service twice, the second time with the first id in baseInfo, and expects one
     * summary whose name changed while its businessId stayed; deleteService on that id must then
     * remove both the summary and its method definitions.
     */
    @Test
    void savingAgainUpdatesTheSameServiceAndDeleteRemovesIt() throws Exception {
        // createService answers with the new id as a string holding a long, which is parsed with
        // Long.valueOf below.
        String id = MagicTestSupport.createExternalService("Orders v1");
        MagicServiceSummary first = summaries().loadServiceInfo(Long.valueOf(id));
        Map<String, Object> again = MagicTestSupport.externalService("Orders v2", "private");
        ((Map<String, Object>) again.get("baseInfo")).put("id", id);
        // The test relies on the id put into baseInfo just above to make this call update rather
        // than add; the answer must echo that same id.
        HostTestSupport.Answer saved = MagicTestSupport.ajax("magicAjaxHandleService", "createService", again);
        assertEquals(id, JSON.parseObject(saved.body).getString("id"), saved.body);
        MagicServiceSummary second = summaries().loadServiceInfo(Long.valueOf(id));
        assertEquals("Orders v2", second.getNameDisplay());
        // businessId and businessVersion are the keys the method definitions are read by, so an
        // unchanged businessId lets the first summary's keys still find them after the update.
        assertEquals(first.getBusinessId(), second.getBusinessId());
        IMagicInterfaceDefineDao methods = (IMagicInterfaceDefineDao) HostTestSupport.context().getBean("magicInterfaceDefineDao");
        // externalService declares exactly one method, queryOrders, so one definition is expected
        // after two saves; a count of 2 would mean the second save appended instead of replacing.
        assertEquals(1, methods.loadAllEntitys(first.getBusinessId(), first.getBusinessVersion()).size());

        // deleteService takes a list of ids, so list(id) wraps the single one; its answer carries
        // success as the string "1".
        HostTestSupport.Answer deleted = MagicTestSupport.ajax("magicAjaxHandleService", "deleteService", MagicTestSupport.list(id));
        assertEquals("1", JSON.parseObject(deleted.body).getString("success"), deleted.body);
        assertNull(summaries().loadServiceInfo(Long.valueOf(id)));
        // The first summary's keys are used here because the summary row itself is already gone.
        assertTrue(methods.loadAllEntitys(first.getBusinessId(), first.getBusinessVersion()).isEmpty());
    }

    /**
     * Ids that match nothing. switchMagicImpl with negative service and provider ids must answer
     * success "0" with a message instead of failing. A relation whose id was never bound must give
     * a page of zero rows.
     */
    @Test
    void unknownServicesAndUnboundRelationsGiveEmptyAnswers() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("serviceId", "-5");
        params.put("providerId", "-6");
        JSONObject switched = JSON.parseObject(MagicTestSupport.ajax("magicAjaxHandleService", "switchMagicImpl", params).body);
        // success, total and dataCount all come back as strings, so they are compared with "0" and
        // not with 0.
        assertEquals("0", switched.getString("success"));
        assertEquals("未找到接口定义!", switched.getString("msg"));

        // The relation bean exists only in memory; id -8001 was never passed to the bind handler,
        // so the execute manager finds no service for it.
        FormRelationshipBean relation = new FormRelationshipBean();
        relation.setId(-8001L);
        FormRelationshipMapBean map = new FormRelationshipMapBean();
        map.setRelationshipBean(relation);
        map.setSelectedField("field0001");
        ICAP4MagicExecuteManager execute = (ICAP4MagicExecuteManager) HostTestSupport.context().getBean("cap4MagicExecuteManager");
        Map<String, Object> page = execute.getFormRelationDatasByMagic(new HashMap<String, Object>(), relation, map);
        assertEquals("0", page.get("total"));
        assertEquals("0", page.get("dataCount"));
    }

    /**
     * Two refusals of installExternal in order: first the fileUrl names no stored file, then it
     * names a real upload that holds no interface definition.
     */
    @Test
    void installRefusesAnUnknownFileOrService() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("serviceId", "-9");
        // fileUrl carries a stored file id, not a URL; -1 names no stored file.
        params.put("fileUrl", "-1");
        HostTestSupport.Answer noFile = MagicTestSupport.ajax("magicAjaxHandleService", "installExternal", params);
        assertEquals(500, noFile.status, noFile.toString());
        assertTrue(noFile.body.contains("找不到指定文件"), noFile.body);

        // A one-byte temp file saved through the FileManager gives a real file id; one byte cannot
        // be a zip with a definition inside, so the second call gets past the file lookup and
        // fails on the definition.
        File pkg = Files.createTempFile("magic", ".zip").toFile();
        Files.write(pkg.toPath(), new byte[] {1});
        V3XFile upload = ((FileManager) HostTestSupport.context().getBean("fileManager")).save(pkg, ApplicationCategoryEnum.cap4Form,
                pkg.getName(), new Date(), false);
        // The same params map is reused, so serviceId stays -9 and only fileUrl changes between
        // the two calls.
        params.put("fileUrl", String.valueOf(upload.getId()));
        HostTestSupport.Answer noService = MagicTestSupport.ajax("magicAjaxHandleService", "installExternal", params);
        assertEquals(500, noService.status, noService.toString());
        assertTrue(noService.body.contains("找不到接口定义文件"), noService.body);
    }

    /**
     * Builds a form-backed service, deletes its only provider, then binds it to a user relation.
     * The execute manager must answer code "2000" with total "0" and an empty data list rather
     * than fail.
     */
    @Test
    void aBoundRelationWithoutProviderGivesAnEmptyPage() throws Exception {
        FormBean stock = FormTestSupport.publishedForm("Magic shelf");
        // The helper stores the form's default implementation with status 1, which loadProviders
        // finds just below under ProviderStatus.ON.
        MagicServiceSummary service = MagicTestSupport.createInternalService("Shelf list", stock.getId(), "field0001");
        IMagicProviderDao providers = (IMagicProviderDao) HostTestSupport.context().getBean("magicProviderDao");
        MagicServiceProviderPO provider = providers.loadProviders(service.getBusinessId(), service.getBusinessVersion(),
                MagicEnums.ProviderStatus.ON);
        // Deleting the provider by id leaves the service defined but with no implementation to
        // run.
        MagicTestSupport.ajax("magicAjaxHandleService", "deleteServiceImpl", MagicTestSupport.list(String.valueOf(provider.getId())));
        FormRelationshipMapBean map = MagicTestSupport.userRelation(FormTestSupport.publishedForm("Magic cart"), stock, service);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("isMainSelecter", 1);
        Map<String, Object> page = ((ICAP4MagicExecuteManager) HostTestSupport.context().getBean("cap4MagicExecuteManager"))
                .getFormRelationDatasByMagic(params, map.getRelationshipBean(), map);
        assertEquals("2000", page.get("code"), page.toString());
        assertEquals("0", page.get("total"));
        assertTrue(((List<?>) page.get("data")).isEmpty());
    }
}
