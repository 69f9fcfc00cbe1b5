/*
 * Answers the v5 template-mall routes: every handler ignores its request map and returns a new,
 * empty HashMap through the inherited success helper, so callers always get an empty result
 * object. No service is consulted and nothing is stored.
 */
package com.rentedex.ctp.rest.resources;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * v5-mall 模板市场
 */
@Path("cap4/v5mall/resource")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class CAPV5MallResource extends BaseResource {

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("checkBindMall")
    public Response checkBindMall(Map<String, Object> params){
        // A fresh map is built for each call, so responses share no state.
        return success(new HashMap<>());
    }

    /**
     * 模板市场 商品类别
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getProductCategories")
    public Response getProductCategories(Map<String, Object> params) {
        return success(new HashMap<>());
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("recommendationProducts")
    public Response recommendationProducts(Map<String, Object> params) {
        return success(new HashMap<>());
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("freeProducts")
    public Response freeProducts(Map<String, Object> params) {
        return success(new HashMap<>());
    }

}
