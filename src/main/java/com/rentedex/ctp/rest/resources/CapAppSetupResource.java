/*
 * Exposes the JSON endpoints of the application package install flow: package verification or
 * direct online install, system checks, import checks, organisation matching and redirection, node
 * policy merging, completion, cancellation and export validation. Every handler passes the request
 * map unchanged to the single setup manager, except verifyApp, which first reads setupType to
 * choose between two manager calls. A BusinessException thrown by the manager is not caught here
 * and leaves each method as declared.
 */
package com.rentedex.ctp.rest.resources;

import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.cap4.form.modules.importandexport.CapAppSetupManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.ParamUtil;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * 应用安装包接口
 */
@Path("cap4/appsetup")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class CapAppSetupResource extends BaseResource {

    // Resolved by bean name at construction and used by every endpoint; this class holds no
    // install state of its own.
    private CapAppSetupManager capAppSetupManager = (CapAppSetupManager) AppContext.getBean("capAppSetupManager");

    /**
     * 应用包校验，在线安装时直接安装
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("verifyApp")
    public Response verifyApp(Map<String, Object> params) throws BusinessException {
        // setupType has no default, so a body without it yields whatever ParamUtil returns for a
        // missing key.
        String setupType = ParamUtil.getString(params, "setupType");
        // The comparison is called on the enum key, so a null setupType just fails the test
        // instead of throwing, and that request falls through to plain verification.
        if(BusinessEnums.SetupType.ONLINE.getKey().equals(setupType)) {
            // 在线安装
            return success(capAppSetupManager.onlineInstall(params));
        }
        // Any setupType other than the online key, including none, takes the verification path
        // instead of onlineInstall.
        return success(capAppSetupManager.verifyApp(params));
    }

    /**
     * 系统级校验
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("systemDetection")
    public Response systemDetection(Map<String, Object> params) throws BusinessException {
        return success(capAppSetupManager.systemDetection(params));
    }

    /**
     * 导入前校验
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("officialImport")
    public Response officialImport(Map<String, Object> params) throws BusinessException {
        return success(capAppSetupManager.officialImport(params));
    }

    /**
     * 组织机构智能匹配
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("intelligentMatch")
    public Response intelligentMatch(Map<String, Object> params) throws BusinessException {
        return success(capAppSetupManager.intelligentMatch(params));
    }

    /**
     * 跳过单位组织机构重定向
     * @param params
     * @throws BusinessException
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("redirectSingleOrg")
    public Response redirectSingleOrg(Map<String, Object> params) throws BusinessException {
        // The whole map is forwarded; which organisation to skip is read by the manager, not here.
        return success(capAppSetupManager.redirectSingleOrg(params));
    }

    /**
     * 完成安装
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("completeSetup")
    public Response completeSetup(Map<String, Object> params) throws BusinessException {
        // Completion and cancellation below both hand the map to the manager unchanged.
        return success(capAppSetupManager.completeSetup(params));
    }

    /**
     * 取消安装
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("cancelSetup")
    public Response cancelSetup(Map<String, Object> params) throws BusinessException {
        return success(capAppSetupManager.cancelSetup(params));
    }

    /**
     * 合并节点策略
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("mergeNodePolicy")
    public Response mergeNodePolicy(Map<String, Object> params) throws BusinessException {
        return success(capAppSetupManager.mergeNodePolicy(params));
    }

    /**
     * 导出应用校验
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("exportAppValidate")
    public Response exportAppValidate(Map<String, Object> params) throws BusinessException {
        // Export validation uses the same manager as installation, with the map forwarded as is.
        return success(capAppSetupManager.exportAppValidate(params));
    }
}
