/*
 * Collects the JSON REST endpoints for CAP4 template design: editing templates and their element
 * columns, element configuration types, organisation permissions, downloads and listings from the
 * template mall, and runtime data for menus and templates. Each handler pulls a few typed values
 * from the request map, path or query, or passes the whole map, to one of four services and wraps
 * the return value through the inherited success helper. The edit service takes the
 * editable-template and cache calls, the design service takes template and element metadata, the
 * mall service takes downloads, goods and listings, and the data service takes data and menu
 * lookups.
 */
package com.rentedex.ctp.rest.resources;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.service.CAPTemplateDataService;
import com.rentedex.cap4.template.service.CAPTemplateDesignEditService;
import com.rentedex.cap4.template.service.CAPTemplateDesignMallService;
import com.rentedex.cap4.template.service.CAPTemplateDesignService;
import com.rentedex.cap4.template.util.CAPBuildM3Util;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("cap4/template")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class CAPTemplateResource extends BaseResource {

    // All four services are resolved by bean name when the resource is constructed and shared by
    // every request this instance handles.
    private CAPTemplateDesignService capTemplateDesignService = (CAPTemplateDesignService) AppContext
            .getBean("capTemplateDesignService");

    // Receives the editable-template calls: saving, caching, restoring, cancelling and
    // column-level reads and writes.
    private CAPTemplateDesignEditService capTemplateDesignEditService = (CAPTemplateDesignEditService)AppContext
            .getBean("capTemplateDesignEditService");

    // Receives the download, goods detail and listing calls for the template mall, plus saving a
    // report template as a new version.
    private  CAPTemplateDesignMallService capTemplateDesignMallService
            = (CAPTemplateDesignMallService) AppContext.getBean("capTemplateDesignMallService");

    // Receives the data lookups used when rendering templates, menus and the current user.
    private  CAPTemplateDataService capTemplateDataService
            = (CAPTemplateDataService) AppContext.getBean("capTemplateDataService");

    @Context
    private HttpServletResponse resp;

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("saveEditableTemplate")
    public Response saveEditableTemplate(Map<String, Object> params) {
        // Works together with the cache endpoints below: put, get and remove address the cached
        // edit configuration, while save, restore and cancel finish or reset an edit; the map is
        // forwarded unchanged in each case.
        return success(capTemplateDesignEditService.saveEditableTemplate(params));
    }
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getCacheEditableConfigJSON")
    public Response getCacheEditableConfigJSON(Map<String, Object> params) {
        return success(capTemplateDesignEditService.getCacheEditableConfigJSON(params));
    }
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("restoreEditableTemplateToInitial")
    public Response restoreEditableTemplateToInitial(Map<String, Object> params) {
        // Route and service method names differ: restoreEditableTemplateToInitial calls
        // restoreToInitial.
        return success(capTemplateDesignEditService.restoreToInitial(params));
    }
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("cancelEditTemplate")
    public Response cancelEditTemplate(Map<String, Object> params) {
        return success(capTemplateDesignEditService.cancelEditTemplate(params));
    }
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("removeCacheEditableConfigJSON")
    public Response removeCacheEditableConfigJSON(Map<String, Object> params) {
        return success(capTemplateDesignEditService.removeCacheEditableConfigJSON(params));
    }
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("putCacheEditableConfigJSON")
    public Response putCacheEditableConfigJSON(Map<String, Object> params) {
        return success(capTemplateDesignEditService.putCacheEditableConfigJSON(params));
    }

    /**
     * 通过菜单ID 获取关联模板列表
     *
     * @param params {menuId: 菜单ID}
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getMobileTemplatesByMenuId")
    public Response getMobileTemplatesByMenuId(Map<String, Object> params) {
        return success(capTemplateDataService.getMobileTemplatesByMenuId(params));
    }

    /**
     * 通过路径ID 获取关联模版
     *
     * @param params {pathId: 路径ID}
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getMobileTemplatesByPathId")
    public Response getMobileTemplatesByPathId(Map<String, Object> params) {
        // Forwards the whole map; the path id is read inside the data service, not here.
        return success(capTemplateDataService.getMobileTemplatesByPathId(params));
    }

    /**
     * 流式报表 - 模板另存为新版本
     * @param params 请求参数
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("reportTemplateSaveAsNew")
    public Response reportTemplateSaveAsNew(Map<String, Object> params) {
        return success(capTemplateDesignMallService.reportTemplateSaveAsNew(params));
    }

    /**
     * 智能配置元素数据源
     *
     * @param params 请求参数
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("autoMatchElementData")
    public Response autoMatchElementData(Map<String, Object> params) {
        // The editable-template variant below calls the method of the same name on the edit
        // service instead of the design service.
        return success(capTemplateDesignService.autoMatchElementData(params));
    }

    /**
     * 智能配置可编辑模板的元素数据源
     *
     * @param params 请求参数
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("autoMatchEditableElementDataSource")
    public Response autoMatchEditableElementDataSource(Map<String, Object> params) {
        // Route name and service method differ: this one calls autoMatchElementData on the edit
        // service.
        return success(capTemplateDesignEditService.autoMatchElementData(params));
    }

    /**
     * 保存元素中文名称
     *
     * @param params 请求参数
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("saveElementName")
    public Response saveElementName(Map<String, Object> params) {
        return success(capTemplateDesignService.saveElementName(params));
    }


    /**
     * 清空元素数据源
     *
     * @param params 原数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("clearElementDataConfig")
    public Response clearElementDataConfig(Map<String, Object> params) {
        return success(capTemplateDesignService.clearElementDataConfig(params));
    }

    /**
     * 保存流程映射字段配置
     *
     * @param params 原数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("saveFlowFieldConfig")
    public Response saveFlowFieldConfig(Map<String, Object> params) {
        return success(capTemplateDesignService.saveFlowFieldConfig(params));
    }

    /**
     * 获取流程映射字段配置
     *
     * @param params 原数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getFlowFieldConfig")
    public Response getFlowFieldConfig(Map<String, Object> params) {
        return success(capTemplateDesignService.getFlowFieldConfig(params));
    }

    /**
     * 获取未关联流程的表单和关联了流程的表单
     *
     * @param params 原数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getUnflowAndFlowTemplates")
    public Response getUnflowAndFlowTemplates(Map<String, Object> params) {
        return success(capTemplateDesignService.getUnflowAndFlowTemplates(params));
    }

    /**
     * 获取配置界面 所有类型
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getElementConfigTypes")
    public Response getElementConfigTypes(Map<String, Object> params) {
        return success(capTemplateDesignService.getElementConfigTypes(params));
    }
    /**
     * 新建修改用户个性化元素类型
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("saveElementConfigType")
    public Response saveElementConfigType(Map<String, Object> params) {
        // The route saveElementConfigType maps to multiSaveElementConfigType on the design
        // service.
        return success(capTemplateDesignService.multiSaveElementConfigType(params));
    }


    /**
     * 获取所有基础element
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getElements")
    public Response getElements(Map<String, Object> params) {
        return success(capTemplateDesignService.getElements(params));
    }


    /**
     * 根据columnId获取element
     *
     * @param params 原数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getElementsByColumnId")
    public Response getElementsByColumnId(Map<String, Object> params) {
        // Column-scoped element reads and writes go to the edit service, while template-scoped
        // element lists below go to the design service.
        return success(capTemplateDesignEditService.getElementsByColumnId(params));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("saveElementByColumnId")
    public Response saveElementByColumnId(Map<String, Object> params) {
        return success(capTemplateDesignEditService.saveElementByColumnId(params));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getElementsList")
    public Response getElementsList(Map<String, Object> params) {
        // Route name and service name differ: getElementsList calls getElementsByTemplateIds.
        return success(capTemplateDesignService.getElementsByTemplateIds(params));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getElementsListByBizId")
    public Response getElementsListByBizId(Map<String, Object> params) {
        // Same design service as getElementsList, but the lookup is keyed by business id instead
        // of template ids.
        return success(capTemplateDesignService.getElementsByBizId(params));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("multiUpdateColumn")
    public Response multiUpdateColumn(Map<String, Object> params) {
        // The route multiUpdateColumn maps to multiUpdateColumnSingleField on the design service.
        return success(capTemplateDesignService.multiUpdateColumnSingleField(params));
    }

    /**
     * 更新element
     *
     * @param params 原数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("updateColumns")
    public Response updateColumns(Map<String, Object> params) {
        // Bulk column updates from the editor go to the edit service, unlike multiUpdateColumn
        // above.
        return success(capTemplateDesignEditService.updateColumns(params));
    }

    /**
     * 根据 templateIds 获取关联的element
     *
     * @param params 原数据
     *               1 templateIds   集合
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getColumnsByTemplateIds")
    public Response getColumnsByTemplateIds(Map<String, Object> params) {
        // The plural templateIds lookup goes to the design service, while the single templateId
        // lookup below goes to the edit service.
        return success(capTemplateDesignService.getColumnsByTemplateIds(params));
    }
    /**
     * 根据 templateId 获取关联的element
     *
     * @param params 原数据
     *               1 templateId  单个
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getColumnsByTemplateId")
    public Response getColumnsByTemplateId(Map<String, Object> params) {
        return success(capTemplateDesignEditService.getColumnsByTemplateId(params));
    }


    /**
     * 获取F端模板的权限信息
     *
     * @param templateId 模板Id
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getTemplateOrgAuth/{templateId}")
    public Response getTemplateOrgAuth(@PathParam("templateId") Long templateId) {
        // templateId comes from the path as a Long; JAX-RS answers a segment it cannot convert
        // with 404 before this method runs.
        return success(capTemplateDesignService.getTemplateOrgAuth(templateId));
    }
    /**
     * 保存F端模板的权限信息
     *
     * @return 保存结果
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("saveTemplateOrgAuth")
    public Response saveTemplateOrgAuth(Map<String, Object> params) {
        // The route saveTemplateOrgAuth maps to multiSaveTemplateOrgAuth.
        return success(capTemplateDesignService.multiSaveTemplateOrgAuth(params));
    }

    /**
     * 删除模板和数据
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("multiDeleteTemplate")
    public Response multiDeleteTemplate(Map<String, Object> params) {
        return success(capTemplateDesignService.multiDeleteTemplate(params));
    }

    /**
     * 更新模板单个字段
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("multiUpdateTemplate")
    public Response multiUpdateTemplate(Map<String, Object> params) {
        // The route multiUpdateTemplate maps to multiUpdateTemplateSingleField.
        return success(capTemplateDesignService.multiUpdateTemplateSingleField(params));
    }
    /**
     * 获取当前业务下的所有模板信息
     *
     * @param bizId 业务ID
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getCAPBusinessTemplates/{bizId}")
    public Response getCAPBusinessTemplates(@PathParam("bizId") Long bizId) {
        // The GET form fixes the type argument to TP_BIZ_INDEX; the POST form below lets the body
        // choose the type.
        return success(capTemplateDesignService.getCAPBusinessTemplates(bizId, CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()));
    }
    /**
     * 获取当前业务下的所有模板信息
     *
     * @param params bizId 业务ID  type 根据type类型查询业务模板
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getCAPBusinessTemplates")
    public Response getCAPBusinessTemplates(Map<String, Object> params) {
        // Same service call as the GET form, but bizId has no default and type falls back to -1
        // when the body omits it.
        Long bizId = ParamUtil.getLong(params, "bizId");
        Integer type = ParamUtil.getInt(params, "type", -1);
        return success(capTemplateDesignService.getCAPBusinessTemplates(bizId, type));
    }


    /**
     * 自定义控件下载
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("downloadCustomCtrl")
    public Response downloadCustomCtrl(Map<String, Object> params) {
        // Writes downloadZipType into the caller's map before delegating, replacing any value the
        // client sent, so the shared download method receives the custom-control type.
        params.put("downloadZipType", CAPBusinessEnum.DownloadZipType.CUSTOM_CTRL.getType());
        return success(capTemplateDesignMallService.download(params));
    }

    /**
     * 自定义按钮下载
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("downloadCustomButton")
    public Response downloadCustomButton(Map<String, Object> params){
        // Same shared download call as downloadCustomCtrl, but with the map set to the
        // bound-button type.
        params.put("downloadZipType", CAPBusinessEnum.DownloadZipType.CUSTOM_BIND_BUTTON.getType());
        return success(capTemplateDesignMallService.download(params));
    }

    /**
     * 栏位下载
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("downloadColumn")
    public Response downloadColumn(Map<String, Object> params){
        return success(capTemplateDesignMallService.downloadColumn(params));
    }


    /**
     * 模板下载
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("downloadTemplate")
    public Response downloadTemplate(Map<String, Object> params){
        return success(capTemplateDesignMallService.downloadTemplate(params));
    }

    /**
     * 模板商城下载
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("mallDownload")
    public Response mallDownload(Map<String, Object> params){
        // Unlike the two variants above, the map reaches download unchanged, so whatever
        // downloadZipType the client sent is what the service receives.
        return success(capTemplateDesignMallService.download(params));
    }

    /**
     * 根据业务ID 编译成M3应用
     *
     * @param bizId 业务ID
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("buildM3AppsByBizId/{bizId}")
    public Response buildM3AppsByBizId(@PathParam("bizId") Long bizId) {
        // Calls the static build utility directly rather than a service bean, with false as its
        // second argument.
        return success(CAPBuildM3Util.buildM3AppsByBizId(bizId, false));
    }

    /**
     * 自动更新模板信息
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("autoUpdateTemplate")
    public Response autoUpdateTemplate(Long bizId) {
        // The service call takes no arguments.
        return success(capTemplateDesignService.autoUpdateTemplate());
    }

	/**
	 * cap4-mall 模板详情
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("show")
	public Response show(Map<String, Object> params) {
		// Both goodId and flag are read without defaults and passed straight to getGoods.
		Long goodId = ParamUtil.getLong(params, "goodId");
		Integer flag = ParamUtil.getInt(params, "flag");
		return success(capTemplateDesignMallService.getGoods(goodId, flag));
	}

	/**
	 * cap4-mall 模板列表
	 *
	 * @param params {listType, type, platform, page, pageSize}
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("list")
	public Response list(Map<String, Object> params) {
		// Paging falls back to page 1 and 20 rows per page; both go into the FlipInfo that every
		// branch below receives.
		Integer page = ParamUtil.getInt(params, "page", 1);
        Integer pageSize = ParamUtil.getInt(params, "pageSize", 20);
        FlipInfo fi = new FlipInfo(page.intValue(), pageSize.intValue());

        // listType picks the listing: TEMPLATE and COLUMN get template or column listings, and any
        // other value gets the custom control list with listType passed along; the default 1 takes
        // whichever branch its value matches.
        Integer listType = ParamUtil.getInt(params, "listType", 1);
        // A listType equal to neither TEMPLATE nor COLUMN returns here, so platform and type are
        // never read for it.
        if(listType.intValue()
                != CAPBusinessEnum.DownloadZipType.TEMPLATE.getType()
                && listType.intValue()
                != CAPBusinessEnum.DownloadZipType.COLUMN.getType()
        ) {
            return success(capTemplateDesignMallService.getBusinessCustomCtrlList(listType, fi));
        }

        // Platform falls back to the PC type; type has no default and is passed as read.
        Integer platform = ParamUtil.getInt(params, "platform", CAPBusinessEnum.Platform.PC.getType());
        Integer type = ParamUtil.getInt(params, "type");

        // Only TEMPLATE and COLUMN reach this point, so the else branch always means COLUMN.
        if(listType.intValue() == CAPBusinessEnum.DownloadZipType.TEMPLATE.getType()) {
            return success(capTemplateDesignMallService.getBusinessTemplateList(type, platform, fi));
        } else {
            return success(capTemplateDesignMallService.getBusinessColumnList(type, platform, fi));
        }
	}


    @GET
    @Produces("application/json")
    @Path("getDataByTemplateId/{templateId}")
    public Response getDataByTemplateId(@PathParam("templateId") String templateId) {
        // templateId stays a String here, whereas getTemplateOrgAuth converts its path id to Long.
        return success(capTemplateDataService.getDataByTemplateId(templateId));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getDataByColumnIds")
    public Response getDataByColumnIds(Map<String, Object> params) {
        // Column ids come from the body map, unlike getDataByTemplateId, which takes one id from
        // the path.
        return success(capTemplateDataService.getDataByColumnIds(params));
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getDataByElementIds")
    public Response getDataByElementIds(Map<String, Object> params) {
        return success(capTemplateDataService.getDataByElementIds(params));
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getDataByRealParams")
    public Response getDataByRealParams(Map<String, Object> params) {
        return success(capTemplateDataService.getDataByRealParams(params));
    }

    /**
     * 通过bizId和client 获取当前人员下所有的模板信息
     * @param bizId
     * @param client
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getTemplatesByCurrentUser/{bizId}/{client}")
    public Response getTemplatesByCurrentUser(@PathParam("bizId") String bizId, @PathParam("client") String client) {
        // Both path segments are required by the route and reach the service as strings.
        return success(capTemplateDataService.getTemplatesByCurrentUser(bizId, client));
    }

    /**
     * 获取当前登录人的信息
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getCurrentUserInfo")
    public Response getCurrentUserInfo() {
        return success(capTemplateDataService.getCurrentUserInfo());
    }

    /**
     * 通过业务id和platform 查询菜单
     * @param bussId
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getMenusByBussId/{bussId}")
    public Response getMenusByBussId(@PathParam("bussId") String bussId, @QueryParam("platform") String platform) {
        // platform is an optional query parameter; when it is absent JAX-RS passes null to the
        // service.
        return success(capTemplateDataService.getMenusByBussId(bussId, platform));
    }

    /**
     * 获取默认的模板数据
     * @param bussId
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getDefaultTemplateDataById/{bussId}")
    public Response getDefaultTemplateDataById(@PathParam("bussId") String bussId, @QueryParam("platform") String platform) {
        // Takes the same bussId path and optional platform query as getMenusByBussId, but calls
        // getDefaultTemplateDatas.
        return success(capTemplateDataService.getDefaultTemplateDatas(bussId, platform));
    }

    /**
     * 获取地图的数据
     */
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("getNearbyMap")
    public Response getNearbyMap(Map<String, Object> params) {
        return success(capTemplateDataService.getNearbyMap(params));
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("getMenuSettingsList/{bussId}")
    public Response getMenuSettingsList(@PathParam("bussId") String bussId, @QueryParam("platform") String platform) {
        // Same bussId and optional platform pairing as the menu lookup above, but for menu
        // settings.
        return success(capTemplateDataService.getMenuSettingsList(bussId, platform));
    }
}
