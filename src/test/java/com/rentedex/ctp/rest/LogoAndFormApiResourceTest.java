/*
 * Calls two REST endpoints of the running host: the logo list, and the form cache update API with
 * an empty body.
 */
package com.rentedex.ctp.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;

/** REST cap4/logo (over capLogoManager) and cap4/form/api/updateCacheFormData. */
class LogoAndFormApiResourceTest {

    @Test
    void logosAreListedAndTheFormApiChecksItsParameters() throws Exception {
        HostTestSupport.Answer logos = HostTestSupport.get("/rest/cap4/logo/all");
        assertEquals(200, logos.status, logos.toString());
        // Only the start of a JSON array is checked, so an empty logo list also passes.
        assertTrue(logos.body.startsWith("["), logos.body);
        HostTestSupport.Answer api = HostTestSupport.post("/rest/cap4/form/api/updateCacheFormData",
                "application/json", "{}");
        assertEquals(200, api.status, api.toString());
        // An empty object must still get status 200, with code 2004 carried in the JSON body
        // instead.
        assertTrue(api.body.contains("\"code\":\"2004\""), api.body);
    }
}
