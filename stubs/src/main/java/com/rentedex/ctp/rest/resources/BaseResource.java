/* Stand-in for the platform's REST resource base class: only the members this module calls. */
package com.rentedex.ctp.rest.resources;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class BaseResource {

    /** 200 with the data as JSON. */
    protected Response success(Object data) {
        return Response.ok(data, MediaType.APPLICATION_JSON_TYPE).build();
    }
}
