package com.rentedex.cap4.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.ctp.boot.HostTestSupport;

/** The rules the data-service jobs rest on: the gates that stay closed, saving, deleting and empty answers. */
class MagicRulesTest {

    private static IMagicServiceSummaryDao summaries() {
        return (IMagicServiceSummaryDao) HostTestSupport.context().getBean("magicServiceSummaryDao");
    }

    @Test
    void closedGatesRefuseOrHide() throws Exception {
        // a public service needs the enterprise id of the cloud account, which has none
        HostTestSupport.Answer refused = MagicTestSupport.ajax("magicAjaxHandleService", "createService",
                MagicTestSupport.externalService("Public orders", "public"));
        assertEquals(500, refused.status, refused.toString());
        assertTrue(refused.body.contains("无法获取企业唯一ID"), refused.body);
        // without the advanced edition only private services are offered, with no toolbar
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/magic.do?method=magicServiceManager");
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains("<span id=\"certificateType\">private</span>"), page.body);
        assertTrue(page.body.contains("<span id=\"toolbarList\"></span>"), page.body);
        // the CAP3 form service is offered only with the form plug-ins
        assertNull(CAP4MagicCacheInitializer.getOutServiceByType("cap3form"));
    }

    @Test
    void savingAgainUpdatesTheSameServiceAndDeleteRemovesIt() throws Exception {
        String id = MagicTestSupport.createExternalService("Orders v1");
        MagicServiceSummary first = summaries().loadServiceInfo(Long.valueOf(id));
        Map<String, Object> again = MagicTestSupport.externalService("Orders v2", "private");
        ((Map<String, Object>) again.get("baseInfo")).put("id", id);
        HostTestSupport.Answer saved = MagicTestSupport.ajax("magicAjaxHandleService", "createService", again);
        assertEquals(id, JSON.parseObject(saved.body).getString("id"), saved.body);
        MagicServiceSummary second = summaries().loadServiceInfo(Long.valueOf(id));
        assertEquals("Orders v2", second.getNameDisplay());
        assertEquals(first.getBusinessId(), second.getBusinessId());
        IMagicInterfaceDefineDao methods = (IMagicInterfaceDefineDao) HostTestSupport.context().getBean("magicInterfaceDefineDao");
        assertEquals(1, methods.loadAllEntitys(first.getBusinessId(), first.getBusinessVersion()).size());

        HostTestSupport.Answer deleted = MagicTestSupport.ajax("magicAjaxHandleService", "deleteService", MagicTestSupport.list(id));
        assertEquals("1", JSON.parseObject(deleted.body).getString("success"), deleted.body);
        assertNull(summaries().loadServiceInfo(Long.valueOf(id)));
        assertTrue(methods.loadAllEntitys(first.getBusinessId(), first.getBusinessVersion()).isEmpty());
    }

    @Test
    void unknownServicesAndUnboundRelationsGiveEmptyAnswers() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("serviceId", "-5");
        params.put("providerId", "-6");
        JSONObject switched = JSON.parseObject(MagicTestSupport.ajax("magicAjaxHandleService", "switchMagicImpl", params).body);
        assertEquals("0", switched.getString("success"));
        assertEquals("未找到接口定义!", switched.getString("msg"));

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
}
