/*
 * Checks how the platform's form API, the workflow mapping and the full-text index handle forms
 * stored through HostTestSupport.storeOlderForm. Each test builds a FormBean in memory, and two of
 * them also create the form's tables through JDBCAgent and insert rows. Each then looks up a
 * Spring bean from HostTestSupport.context() and asserts what it returns. Every test that stores a
 * form or creates tables removes the form and drops the tables in a finally block, so a failed
 * assertion doesn't leave a record behind for later runs.
 */
package com.rentedex.ctp.cap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.apps.index.api.IndexApi;
import com.rentedex.apps.index.bo.IndexInfo;
import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.cap.api.bean.CAPFormBean;
import com.rentedex.ctp.cap.api.constant.CAPFormEnum;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.workflow.wapi.WorkflowFormDataMapManager;

/** The form API the platform calls (capFormManager), the workflow mapping that picks the engine of a form, the form index provider. */
class PlatformPluginsTest {

    @Test
    void aFormOfTheOlderEngineIsServedByIt() {
        // The id adds nanoTime % 1000000 to a fixed base, so repeated runs get ids from
        // 870000000000 to 870000999999 and rarely collide with a form left behind earlier.
        long formId = 870000000000L + System.nanoTime() % 1000000L;
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("旧表单" + formId);
        HostTestSupport.storeOlderForm(form);
        try {
            CAPFormManager api = (CAPFormManager) HostTestSupport.context().getBean("capFormManager");
            CAPFormBean found = api.getForm(formId);
            // A form stored through storeOlderForm must come back marked as version THREE, with
            // the same FormBean as its input bean.
            assertEquals(CAPFormEnum.FormVersion.THREE, found.getFormVersion());
            assertEquals(form.getFormName(), ((FormBean) found.getInputFormBean()).getFormName());

            WorkflowFormDataMapManager common = (WorkflowFormDataMapManager) HostTestSupport.context()
                    .getBean("workflowFormDataCommonManager");
            // The workflow mapping takes the form id as a string and must classify it as a form
            // application.
            assertEquals(ApplicationCategoryEnum.form, common.getCapType(String.valueOf(formId)));
        } finally {
            HostTestSupport.removeOlderForm(formId);
        }
    }

    @Test
    void aSubFormMemberFieldIsReadOnlyFromTheRowsOfRecordsModifiedInTheRange() throws Exception {
        // The base is a multiple of 1000000, so formId % 1000000 equals the random part: a random
        // part of 123456 gives formmain_mod123456 and formson_mod123456.
        long formId = 890000000000L + System.nanoTime() % 1000000L;
        String main = "formmain_mod" + formId % 1000000L;
        String son = "formson_mod" + formId % 1000000L;
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("Modified form " + formId);
        FormTableBean master = new FormTableBean();
        master.setTableName(main);
        master.setMainTable(true);
        FormTableBean sub = new FormTableBean();
        sub.setTableName(son);
        FormFieldBean member = new FormFieldBean();
        member.setName("field0002");
        member.setInputType(FormFieldComEnum.EXTEND_MEMBER.getKey());
        member.setOwnerTableName(son);
        member.setMasterField(false);
        // The member field belongs to the sub table and is not a master field, so its values come
        // from formson rows joined through formmain_id.
        sub.getFieldsByName().add(member);
        form.getTableList().add(master);
        form.getTableList().add(sub);
        JDBCAgent jdbc = new JDBCAgent();
        try {
            HostTestSupport.host();
            jdbc.execute("create table " + main + " (id bigint primary key, modify_date datetime)");
            jdbc.execute("create table " + son + " (id bigint primary key, formmain_id bigint, field0002 varchar(255))");
            // Record 1 was modified inside the range queried below and record 2 in 2020, outside
            // it.
            jdbc.execute("insert into " + main + " values (1, '2024-03-10 12:00:00'), (2, '2020-01-01 12:00:00')");
            jdbc.execute("insert into " + son + " values (11, 1, '1002'), (21, 2, '1003')");
            HostTestSupport.storeOlderForm(form);

            CAPFormManager api = (CAPFormManager) HostTestSupport.context().getBean("capFormManager");
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            List<Map> values = api.getEndedFieldValByModifyDate(formId, "field0002", day.parse("2024-03-01"), day.parse("2024-04-01"),
                    new FlipInfo());
            // Only sub row 11 points to record 1, so its value 1002 is the only one returned; row
            // 21's value 1003 is excluded through record 2's date.
            assertEquals("[{field0002=1002}]", values.toString());
        } finally {
            HostTestSupport.removeOlderForm(formId);
            jdbc.execute("drop table if exists " + main);
            jdbc.execute("drop table if exists " + son);
            jdbc.close();
        }
    }

    @Test
    void aSubjectWithoutAFormGetsItsSystemVariablesFilledIn() throws Exception {
        FormTestSupport.signIn();
        CAPFormManager api = (CAPFormManager) HostTestSupport.context().getBean("capFormManager");
        // The braced system variable is replaced by the signed-in user admin, and the stray
        // bracket in front of it is kept as written.
        assertEquals("Costs] of admin", api.getCollSubjuet(null, "Costs] of {System.当前用户}", null, false));
    }

    @Test
    void fullTextIndexTakesAFormRecordsEntryFromTheFormIndexProvider() throws Exception {
        long formId = 880000000000L + System.nanoTime() % 1000000L;
        String table = "formmain_idx" + formId % 1000000L;
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("Indexed form " + formId);
        FormTableBean master = new FormTableBean();
        master.setTableName(table);
        master.setMainTable(true);
        FormFieldBean title = new FormFieldBean();
        title.setName("field0001");
        title.setDisplay("Title");
        title.setFieldType("VARCHAR");
        title.setInputType("text");
        title.setMasterField(true);
        title.setOwnerTableName(table);
        master.getFieldsByName().add(title);
        form.getTableList().add(master);
        // The record id is formId + 1; the id after it, recordId + 1, has no row and is used later
        // as the missing case.
        long recordId = formId + 1;
        JDBCAgent jdbc = new JDBCAgent();
        try {
            HostTestSupport.host();
            jdbc.execute("create table " + table + " (id bigint primary key, start_member_id bigint, start_date datetime, field0001 varchar(255))");
            // start_member_id 1002 is the value expected as the index entry's owner.
            jdbc.execute("insert into " + table + " values (?, ?, ?, ?)", Arrays.<Object>asList(recordId, 1002L, new Date(), "quarterly figures"));
            HostTestSupport.storeOlderForm(form);

            IndexApi index = (IndexApi) HostTestSupport.context().getBean("indexApi");
            index.update(recordId, ApplicationCategoryEnum.form.getKey());
            IndexInfo entry = index.getIndexInfo(recordId);
            assertEquals(form.getFormName(), entry.getTitle());
            // The content must pair the field's display name with its value, as "Title: quarterly
            // figures".
            assertTrue(entry.getContent().contains("Title: quarterly figures"), entry.getContent());
            assertEquals(Arrays.asList(1002L), entry.getAuthorizationInfo().getOwner());

            // The index is updated with an id that has no row, and the entry it builds must still
            // exist, titled with that id as a string.
            index.update(recordId + 1, ApplicationCategoryEnum.form.getKey());
            assertEquals(String.valueOf(recordId + 1), index.getIndexInfo(recordId + 1).getTitle(), "no such record: its id as title");
        } finally {
            HostTestSupport.removeOlderForm(formId);
            jdbc.execute("drop table if exists " + table);
            jdbc.close();
        }
    }
}
