package com.rentedex.ctp.cap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.cap.api.bean.CAPFormBean;
import com.rentedex.ctp.cap.api.constant.CAPFormEnum;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.workflow.wapi.WorkflowFormDataMapManager;

/** The form API the platform calls (capFormManager) and the workflow mapping that picks the engine of a form. */
class PlatformPluginsTest {

    @Test
    void aFormOfTheOlderEngineIsServedByIt() {
        long formId = 870000000000L + System.nanoTime() % 1000000L;
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("旧表单" + formId);
        ((FormCacheManager) HostTestSupport.context().getBean("formCacheManager")).addForm(form);

        CAPFormManager api = (CAPFormManager) HostTestSupport.context().getBean("capFormManager");
        CAPFormBean found = api.getForm(formId);
        assertEquals(CAPFormEnum.FormVersion.THREE, found.getFormVersion());
        assertSame(form, found.getInputFormBean());

        WorkflowFormDataMapManager common = (WorkflowFormDataMapManager) HostTestSupport.context()
                .getBean("workflowFormDataCommonManager");
        assertEquals(ApplicationCategoryEnum.form, common.getCapType(String.valueOf(formId)));
    }
}
