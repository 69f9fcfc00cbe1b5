/*
 * Checks that the validity package page answers 200 and that the cloud app lookup fails when no
 * cloud account is set up.
 */
package com.rentedex.cap4.validity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.validity.service.CloudResourceManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.exceptions.BusinessException;

/** The package page and the cloud resources (no cloud account). */
class ValidityJobsTest {

    @Test
    void packagePageAndCloudAppsWithoutAccount() throws Exception {
        assertEquals(200, HostTestSupport.get("/cap4/validity.do?method=index").status);
        CloudResourceManager cloud = (CloudResourceManager) HostTestSupport.context().getBean("cloudResourceManager");
        // With no cloud account, getCloudApp must throw BusinessException rather than return
        // normally.
        assertThrows(BusinessException.class, cloud::getCloudApp);
    }
}
