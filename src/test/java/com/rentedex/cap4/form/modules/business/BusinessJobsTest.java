/*
 * Checks business apps through the running host: pages of /cap4/business.do, Ajax calls to
 * businessManager4 built by the local ajax helper, REST calls for logos, and direct use of DAOs,
 * context beans and the Quartz scheduler. Tests that store an app with FormTestSupport.storedApp
 * delete it again through deleteCap4BizConfig, most of them inside finally, so later tests don't
 * see it. Several tests call HostTestSupport.host() first, so the host's context and scheduler are
 * up before they are read directly.
 */
package com.rentedex.cap4.form.modules.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerKey;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.bizmap.BizMapUtil;
import com.rentedex.cap4.form.modules.component.impl.Left2RightUtil;
import com.rentedex.cap4.form.modules.formSection.BusinessSectionBaseManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessModuleExportManager4BizMap;
import com.rentedex.cap4.form.modules.mutibusinessmenu.MutiBusinessSourceTypeManager;
import com.rentedex.cap4.form.po.CAPLogo;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.form.modules.bizmap.BizMapLinkType;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** Business apps as the host joins them: pages of /cap4/business.do, Ajax businessManager4, the expiry job. */
class BusinessJobsTest {

    /**
     * Builds the /ajax.do query by hand: args is the JSON array text of the method's arguments,
     * URL-encoded as a whole.
     */
    static HostTestSupport.Answer ajax(String bean, String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=" + bean + "&managerMethod=" + method + "&arguments="
                + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void listsAppsAndTheirLicences() throws Exception {
        HostTestSupport.Answer licences = HostTestSupport.get("/cap4/business.do?method=listBusinessLicenses");
        assertEquals(200, licences.status, licences.toString());
        // The licence page shows 0 allowed apps, which matches the refusals checked in the next
        // test.
        assertTrue(licences.body.contains("<dd id=\"allow\">0</dd>"), licences.body);
        HostTestSupport.Answer list = HostTestSupport.get("/cap4/business.do?method=listBusiness");
        assertTrue(list.body.contains("<dd id=\"isA6pOrNoCapAdvance\">true</dd>"), list.body);
        HostTestSupport.Answer stats = ajax("businessManager4", "bizStatisticalInfo", "[]");
        assertEquals(200, stats.status, stats.toString());
        assertTrue(stats.body.contains("\"bizTotle\""), stats.body);
    }

    @Test
    void licenceEditionAndCloudAccountChecksRefuse() throws Exception {
        // validateNewBiz answers 500 when no more apps may be added.
        HostTestSupport.Answer count = ajax("businessManager4", "validateNewBiz", "[]");
        assertEquals(500, count.status, "no app may be added: " + count);
        HostTestSupport.Answer create = HostTestSupport.post("/cap4/business.do?method=saveBusinessConfig",
                "application/x-www-form-urlencoded", "bizConfigName=x");
        // Any status of 400 or above counts as the refusal.
        assertTrue(create.status >= 400, "a new app needs cap_advance: " + create.status);
        // The nanoTime suffix keeps the app name new on each run; the app is deleted in finally
        // even if a check fails.
        CapBizConfig app = FormTestSupport.storedApp("导出" + System.nanoTime());
        try {
            HostTestSupport.Answer export = ajax("businessManager4", "exportBusiness", "[{\"bizConfigId\":\"" + app.getId() + "\"}]");
            assertTrue(export.status == 500 && export.body.contains("证书"), "export needs a cloud account: " + export);
            HostTestSupport.Answer on = ajax("businessManager4", "handleStatus", "[{\"bizConfigId\":\"" + app.getId() + "\",\"status\":\"on\"}]");
            // Enabling is refused inside a normal body with success false, not with an error
            // status.
            assertTrue(on.body.contains("\"success\":false") && on.body.contains("0个"), "enabling counts against the licence: " + on);
            HostTestSupport.Answer clear = ajax("businessManager4", "clearFormData", "[\"1\",\"123\",true,0]");
            // The check only requires that the body does not report success.
            assertTrue(!clear.body.contains("\"success\":true"), "clearing data needs the dongle number: " + clear);
        } finally {
            ajax("businessManager4", "deleteCap4BizConfig", "[\"" + app.getId() + "\"]");
        }
    }

    @Test
    void editsDisablesAndDeletesAnAppFromBehindTheGates() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("应用" + System.nanoTime());
        // findBizConfigById gets the id as a bare number in the array, while the other calls pass
        // it as a string.
        HostTestSupport.Answer found = ajax("businessManager4", "findBizConfigById", "[" + app.getId() + "]");
        assertTrue(found.body.contains("\"name\":\"" + app.getName() + "\""), found.toString());
        // Turning the app off succeeds, unlike turning it on in the licence test.
        HostTestSupport.Answer off = ajax("businessManager4", "handleStatus", "[{\"bizConfigId\":\"" + app.getId() + "\",\"status\":\"off\"}]");
        assertTrue(off.body.contains("\"success\":true"), off.toString());
        HostTestSupport.Answer tree = ajax("businessManager4", "getBizFormTree", "[\"" + app.getId() + "\",{}]");
        assertTrue(tree.body.contains("\"name\":\"" + app.getName() + "\""), tree.toString());
        // The arguments are the app id, the new owner id and name, a type string and a number;
        // with no forms in the app the change succeeds.
        HostTestSupport.Answer owner = ajax("businessManager4", "updatePeopleBelongBatch", "[\"" + app.getId() + "\",1001,\"admin\",\"biz\",1]");
        assertTrue(owner.body.contains("\"success\":true"), owner.toString());
        HostTestSupport.Answer del = ajax("businessManager4", "deleteCap4BizConfig", "[\"" + app.getId() + "\"]");
        assertTrue(del.body.contains("\"success\":true"), del.toString());
        // After the deletion the DAO finds no row for the id.
        assertNull(((BusinessDAO) HostTestSupport.context().getBean("businessDAO4")).findBizConfigById(app.getId()));
    }

    /** An app whose form can't change owner (the form is gone) keeps its owner, and the change says it failed. */
    @Test
    void anAppWhoseFormCantChangeOwnerKeepsItsOwner() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("所属人" + System.nanoTime());
        // The item ties the app to a newly made form id that no stored form has, so the owner
        // change meets a form it cannot change.
        CapBizConfigItem item = new CapBizConfigItem();
        item.setIdIfNew();
        item.setBizId(app.getId());
        item.setFormId(UUIDLong.longUUID());
        DBAgent.save(item);
        try {
            HostTestSupport.Answer owner = ajax("businessManager4", "updatePeopleBelongBatch", "[\"" + app.getId() + "\",1002,\"Zhang Wei\",\"biz\",1]");
            // The batch change reports success false in the body rather than an error status.
            assertTrue(owner.body.contains("\"success\":false"), owner.toString());
            // The owner is still 1001, not the 1002 that was asked for.
            assertEquals(Long.valueOf(1001L), ((BusinessDAO) HostTestSupport.context().getBean("businessDAO4")).findBizConfigById(app.getId()).getOwnerId());
        } finally {
            // The item is deleted before the app, so no item is left pointing at a deleted app.
            DBAgent.delete(item);
            ajax("businessManager4", "deleteCap4BizConfig", "[\"" + app.getId() + "\"]");
        }
    }

    @Test
    void editsAnAppOverHttpWhoseStoredMergeFlagIsNull() throws Exception {
        CapBizConfig app = FormTestSupport.storedApp("编辑" + System.nanoTime());
        // Sets biz_merge to null with plain JDBC, outside the DAO; exactly one row must change.
        try (Connection c = ((DataSource) HostTestSupport.context().getBean("dataSource")).getConnection();
             PreparedStatement ps = c.prepareStatement("update cap_biz_config set biz_merge = null where id = ?")) {
            ps.setLong(1, app.getId());
            assertEquals(1, ps.executeUpdate());
        }
        String name = "改名" + System.nanoTime();
        try {
            // Posting the existing id makes the save update the app instead of creating one; the
            // name is URL-encoded because it holds non-ASCII text.
            HostTestSupport.Answer edit = HostTestSupport.post("/cap4/business.do?method=saveBusinessConfig",
                    "application/x-www-form-urlencoded",
                    "bizConfigId=" + app.getId() + "&ownerId=1001&bizConfigName=" + URLEncoder.encode(name, "UTF-8"));
            assertEquals(200, edit.status, edit.toString());
            // Both the answer and the stored row show bizMerge as 0, so the null flag is saved
            // back as 0.
            assertTrue(edit.body.contains("\"name\":\"" + name + "\"") && edit.body.contains("\"bizMerge\":0"), edit.toString());
            CapBizConfig stored = ((BusinessDAO) HostTestSupport.context().getBean("businessDAO4")).findBizConfigById(app.getId());
            assertEquals(name, stored.getName());
            assertEquals(Integer.valueOf(0), stored.getBizMerge());
        } finally {
            ajax("businessManager4", "deleteCap4BizConfig", "[\"" + app.getId() + "\"]");
        }
    }

    /** The app start schedules the expiry reminder bean once a day from 01:00 (what a run sends: the reminder's own test). */
    @Test
    void expiryJobIsScheduledDaily() throws Exception {
        // Starting the host first makes the scheduler hold the triggers that are set up at start.
        HostTestSupport.host();
        Scheduler quartz = QuartzHolder.getScheduler();
        // The trigger is looked up under the job's own name and group and cast to SimpleTrigger,
        // so that its fixed interval can be read.
        SimpleTrigger daily = (SimpleTrigger) quartz.getTrigger(new TriggerKey(BizExpireJob.JOB_NAME, BizExpireJob.JOB_GROUP_NAME));
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        assertEquals(24L * 60 * 60 * 1000, daily.getRepeatInterval());
        // Only the hour and minute of the start time are compared, formatted in the JVM's default
        // time zone.
        assertEquals("01:00", new SimpleDateFormat("HH:mm").format(daily.getStartTime()));
        // The job's data map must hold the job name among its values.
        assertTrue(quartz.getJobDetail(daily.getJobKey()).getJobDataMap().containsValue(BizExpireJob.JOB_NAME), "runs the bean");
    }

    /** A business-map link to an unflow template of a form in no app opens the template's list (business id 0); a binding not there grants no right. */
    @Test
    void aMapLinkToAFormInNoAppOpensItsList() throws Exception {
        FormBean form = FormTestSupport.publishedForm("地图表单");
        BizMapLinkType link = (BizMapLinkType) HostTestSupport.context().getBean("bizMapLinkType4CAP4FormBiz");
        // The URL is the second item of the array that getLinkOpenUrl returns.
        String url = link.getLinkOpenUrl(Enums.LinkShowType.NEW.getKey(), Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey(), 5L, form.getId())[1];
        // The form belongs to no app, so the URL carries businessId 0.
        assertTrue(url.contains("businessId=0&"), url);
        assertEquals(200, HostTestSupport.get(url).status, url);
        // hasRight with the same source and form ids is false for user 1001.
        assertTrue(!link.hasRight(1001L, Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey(), 5L, form.getId()), "a deleted binding grants nothing");
    }

    @Test
    void pluginsAreFoundByTypeWhereTheModuleLooksForThem() {
        HostTestSupport.host();
        // These counts fix how many plugins of each kind the host's context registers; adding or
        // removing a bean of one of these types changes them.
        assertEquals(7, BusinessUtil.getSortedManagerList().size());
        assertEquals("secondMenuCatg", BizUtil.getSourceTypeById("secondMenuCatg").getId());
        assertEquals("portal", Left2RightUtil.get("portal").getName());
        assertEquals(5, HostTestSupport.context().getBeansOfType(MutiBusinessSourceTypeManager.class).size());
        assertEquals(2, BizMapUtil.getBizMapFormBindAppArrayList().size());
        assertEquals(2, HostTestSupport.context().getBeansOfType(BusinessSectionBaseManager.class).size());
        assertEquals(1, HostTestSupport.context().getBeansOfType(BizMenuAuthCheckInterface.class).size());
    }

    /** An imported business map keeps its plain items: one with no params and one whose params have no link type. */
    @Test
    void anImportedBusinessMapKeepsItsPlainItems() throws Exception {
        HostTestSupport.host();
        Map<String, Object> plain = new HashMap<String, Object>();
        plain.put("id", "11");
        plain.put("title", "Text box");
        plain.put("itemType", 1);
        // unlinked copies plain, then takes its own id and a param with no link type in it.
        Map<String, Object> unlinked = new HashMap<String, Object>(plain);
        unlinked.put("id", "12");
        unlinked.put("param", "{\"color\":\"red\"}");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", "10");
        map.put("bizId", "9");
        map.put("state", 1);
        map.put("layoutType", 1);
        map.put("bizMapItem", Arrays.asList(plain, unlinked));
        BusinessDataBean data = new BusinessDataBean();
        // resetId is set on the import data; both items must still be in the first map's item list
        // afterwards.
        data.setResetId(true);
        HostTestSupport.context().getBean(BusinessModuleExportManager4BizMap.class).importData(data, Collections.<String, Object>singletonMap("bizmap", Arrays.asList(map)));
        assertEquals(2, data.getBizMapBoList().get(0).getCtpBizMapItemList().size());
    }

    /**
     * An app logo's stored file is replaced by an uploaded one (REST cap4/logo/update) and its image link, made of what the
     * logo list gives, answers it; an unknown logo is refused.
     */
    @Test
    void aLogoIsReplacedByAnUploadedImage() throws Exception {
        HostTestSupport.host();
        File upload = File.createTempFile("logo", ".png");
        // The content includes nanoTime, so the image fetched later can only match this upload.
        FileUtils.writeStringToFile(upload, "new logo " + System.nanoTime(), "UTF-8");
        String uploaded = JSON.parseObject(HostTestSupport.upload("/fileUpload.do", upload).body).getString("fileId");
        CAPLogo logo = new CAPLogo();
        logo.setIdIfNew();
        // A fresh long id serves as the old file URL that the update names.
        logo.setFileUrl(UUIDLong.longUUID());
        logo.setSort(1);
        // A fixed create date is stored; the image link later takes it back from the listing.
        logo.setCreateDate(new Date(1767571200000L));
        DBAgent.save(logo);
        try {
            HostTestSupport.Answer update = HostTestSupport.post("/rest/cap4/logo/update", "application/json",
                    "{\"newFileUrl\":\"" + uploaded + "\",\"oldFileUrl\":\"" + logo.getFileUrl() + "\"}");
            assertEquals(200, update.status, update.toString());
            HostTestSupport.Answer all = HostTestSupport.get("/rest/cap4/logo/all");
            // The listing is searched for the test logo by its file URL compared as text; get()
            // fails the test if the logo is not listed.
            JSONObject listed = JSON.parseArray(all.body).stream().map(JSONObject.class::cast)
                    .filter(l -> String.valueOf(logo.getFileUrl()).equals(l.getString("fileUrl"))).findFirst().get();
            // exist true shows that the listed file URL now has a stored file behind it.
            assertTrue(listed.getBooleanValue("exist"), all.body);
            // The image link is built from the listed fileUrl and createDate, and its body must
            // equal the uploaded content.
            HostTestSupport.Answer image = HostTestSupport.get("/fileUpload.do?method=showRTE&fileId=" + listed.getString("fileUrl")
                    + "&type=image&createDate=" + listed.getString("createDate"));
            assertEquals(FileUtils.readFileToString(upload, "UTF-8"), image.body);
            // oldFileUrl 1 names no logo, and the update answers 500.
            HostTestSupport.Answer unknown = HostTestSupport.post("/rest/cap4/logo/update", "application/json",
                    "{\"newFileUrl\":\"" + uploaded + "\",\"oldFileUrl\":\"1\"}");
            assertEquals(500, unknown.status, unknown.toString());
        } finally {
            // Deletes the test logo whatever happened; the uploaded file is left as it is.
            DBAgent.delete(logo);
        }
    }
}
