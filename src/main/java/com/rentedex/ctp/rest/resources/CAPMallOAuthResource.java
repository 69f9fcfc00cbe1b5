/*
 * Serves JSON endpoints for authenticating against the template mall: image and SMS verification
 * codes, checking and binding a mall user, authorization and certificate checks. Each handler
 * reads at most a few keys from the request map, or forwards the whole map, to the one mall OAuth
 * service and wraps its return value with the inherited success helper. This class keeps no state
 * of its own between calls.
 */
package com.rentedex.ctp.rest.resources;

import com.rentedex.cap4.template.service.CAPMallOAuthService;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.util.ParamUtil;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * cap4-mall 模板市场 鉴权
 */
@Path("cap4/mall/oauth")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class CAPMallOAuthResource extends BaseResource {

    // Resolved by bean name at construction; every endpoint below goes through this single service
    // instance.
    private CAPMallOAuthService capMallOAuthService = (CAPMallOAuthService) AppContext
            .getBean("capMallOAuthService");


    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("randomImg")
    public Response randomImg(Map<String, Object> params){
        // Width and height come from the keys w and h, with 100 and 40 passed as defaults, so an
        // empty body asks for a 100 by 40 image.
        Integer w = ParamUtil.getInt(params, "w", 100);
        Integer h = ParamUtil.getInt(params, "h", 40);
        return success(capMallOAuthService.getRandomImg(w, h));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("checkBindMall")
    public Response checkBindMall(Map<String, Object> params){
        // The request body is accepted but not read; the service call takes no arguments.
        return success(capMallOAuthService.checkBindMall());
    }

    /**
     * 发送短信验证码
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("sendCode")
    public Response sendCode(Map<String, Object> params) {
        // Unlike checkCode below, the whole map is forwarded, so the service decides which keys it
        // reads.
        return success(capMallOAuthService.sendCode(params));
    }

    /**
     * 校验短信验证码是否正确
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("checkCode")
    public Response checkCode(Map<String, Object> params) {
        // Only mobile and code are pulled out of the body, with no defaults, and handed to the
        // service as plain strings.
        String mobile = ParamUtil.getString(params, "mobile");
        String code = ParamUtil.getString(params, "code");
        return success(capMallOAuthService.checkCode(mobile, code));
    }

    /**
     * 校验图片验证码是否正确
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("checkImgCode")
    public Response checkImgCode(Map<String, Object> params) {
        String imgcode = ParamUtil.getString(params, "imgcode");
        return success(capMallOAuthService.checkImgCode(imgcode));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("authorize")
    public Response authorize(Map<String, Object> params){
        // A request without a username key passes the literal mall_demo, given here as the
        // default.
        String username = ParamUtil.getString(params, "username", "mall_demo");
        return success(capMallOAuthService.authorize(username));
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("bindMallUser")
    public Response bindMallUser(Map<String, Object> params) {
        return success(capMallOAuthService.bindMallUser(params));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getAuthState")
    public Response getAuthState(){
        return success(capMallOAuthService.getAuthState());
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("certificated")
    public Response certificated(){
        // The only GET endpoint here; instead of a parsed body it gives the service the raw
        // servlet request taken from AppContext.
        return success(capMallOAuthService.certificated(AppContext.getRawRequest()));
    }

}
