/*
 * Exposes one JSON POST endpoint that hands the whole request map to the form data API service and
 * returns that service's result through the inherited success helper.
 */
package com.rentedex.ctp.rest.resources;

import com.rentedex.cap4.template.service.CAPFormDataApiService;
import com.rentedex.ctp.common.AppContext;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("cap4/form/api")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class CAP4FormApiResource extends BaseResource {
    // Looked up by bean name when the resource instance is constructed, and shared by every
    // request this instance handles.
    CAPFormDataApiService capFormDataApiService = (CAPFormDataApiService) AppContext.getBean("capFormDataApiService");

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("updateCacheFormData")
    public Response updateCacheFormData(Map<String, Object> params) {
        return success(capFormDataApiService.updateCacheFormData(params));
    }

}
