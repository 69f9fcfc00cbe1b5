package com.rentedex.cap4.validity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.validity.service.CloudResourceManager;
import com.rentedex.cap4.validity.service.ValidateManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.exceptions.BusinessException;

/** The package page, the cloud resources (no cloud account) and the licence rules the app jobs rest on. */
class ValidityJobsTest {

    @Test
    void packagePageAndCloudAppsWithoutAccount() throws Exception {
        assertEquals(200, HostTestSupport.get("/cap4/validity.do?method=index").status);
        CloudResourceManager cloud = (CloudResourceManager) HostTestSupport.context().getBean("cloudResourceManager");
        assertThrows(BusinessException.class, cloud::getCloudApp);
    }

    @Test
    void theLicenceHoldsNoAppAndNoCloudAccount() throws Exception {
        ValidateManager licence = (ValidateManager) HostTestSupport.context().getBean("validateManager");
        CapBizConfig config = new CapBizConfig();
        config.setName("许可");
        assertFalse(licence.validateRuntime(new BizConfigBean(config)));
        assertFalse(licence.validateRuntime(null));
        assertFalse(licence.validateCloud(null));
        assertEquals(0, licence.getActiveExpireDates());
    }
}
