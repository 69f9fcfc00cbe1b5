/*
 * Serves the editor for composite business menus to business designers and account administrators.
 * saveOrUpdateMutiBusinessMenu creates or renames a menu and returns it as JSON. newMutiMenu opens
 * the editor for an existing menu. listMutiMenuDataTree and listMutiMenudata build the tree of
 * sources a menu item can point at, through the source type the request names. saveMutiMenuConfig
 * gathers menu items from JSON form domains into parallel arrays and hands them to the manager as
 * extra attributes. mutiBusinessMenuManager does the persistence.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * 复合业务应用controller
 *
 */
@CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner,OrgConstants.Role_NAME.AccountAdministrator})
public class MutiBusinessMenuController extends BaseController{

	/**
	 * 复合业务应用Manager
	 */
    private MutiBusinessMenuManager mutiBusinessMenuManager;

    /**
     * 表单Manager，用于取表单分类
     */
    private CAP4FormManager cap4FormManager;

    /**
     * 复合业务应用新建
     * @param request
     * @param response
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public void saveOrUpdateMutiBusinessMenu(HttpServletRequest request, HttpServletResponse response) throws Exception{
       // A blank id means a new menu. Any other value must parse as a long, or parseLong throws.
       String mutiBusinessMenuId = request.getParameter("mutiBusinessMenuId");//复合业务应用修改
       CapMutiBusinessMenu mutiBusinessMenu = new CapMutiBusinessMenu();
       // A new menu gets its id here and carries isNew as an extra attribute, while an edit
       // carries only the parsed id.
       if(Strings.isBlank(mutiBusinessMenuId)){//新建
          mutiBusinessMenu.setNewId();
          mutiBusinessMenu.putExtraAttr("isNew", "true");
       }else{//修改
        mutiBusinessMenu.setId(Long.parseLong(mutiBusinessMenuId));
       }
       String mutiBusinessMenuName = request.getParameter("mutiBusinessMenuName");
       // A blank name leaves the name unset on the record rather than clearing it.
       if(Strings.isNotBlank(mutiBusinessMenuName)){
    	   mutiBusinessMenu.setName(mutiBusinessMenuName);
        }

       String icon = ReqUtil.getString(request,"icon");
       // iconType is sent only together with an icon and defaults to -1 when the request lacks it.
       if (Strings.isNotBlank(icon)){
           int iconType = ReqUtil.getInt(request,"iconType",-1);
           mutiBusinessMenu.putExtraAttr("iconType",iconType);
           mutiBusinessMenu.setIcon(icon);
       }

        mutiBusinessMenuManager.saveOrUpdateMutiBusinessMenu(mutiBusinessMenu);

        // The menu is reloaded after the save, and only its plain record fields are returned as
        // JSON.
        MutiBusinessMenuBean mutiBusinessMenuBean = mutiBusinessMenuManager.findMutiBusinessMenuBeanById(mutiBusinessMenu.getId());
        super.rendText(response, JSONUtil.toJSONString(mutiBusinessMenuBean.getMutiBusinessMenu()));
    }
    /**
     * 新建，修改复合业务应用
     * @param request
     * @param response
     */
    @SuppressWarnings("unchecked")
	public ModelAndView newMutiMenu(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String mutiBusinessMenuId = request.getParameter("mutiBusinessMenuId");
    	ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/newMutiMenu");
        // Source types are fetched before the id check but are used only in the edit view.
        List<MutiBusinessSourceTypeManager> mutilist = MutiBusinessSourceTypeUtil.getCanUseSourceTypeList();
    	if(Strings.isNotBlank(mutiBusinessMenuId)){//修改复合业务应用
    		MutiBusinessMenuBean mutiBusinessMenuBean = mutiBusinessMenuManager.findMutiBusinessMenuBeanById(Long.parseLong(mutiBusinessMenuId));
    		modelAndView.addObject("mutiBusinessMenu", mutiBusinessMenuBean);
    		modelAndView.addObject("typelist", mutilist);
    		return modelAndView;

    	}else {//未指定复合业务应用时无权访问
            // Without an id no editor is shown, and the no-access page is returned instead.
            return new ModelAndView("cap4/form/common/noauth");
        }

    }

    /**
     * 列表返回的树的数据
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public ModelAndView listMutiMenudata(HttpServletRequest request, HttpServletResponse response) throws Exception{
	   ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/listMutiMenudata");
	   String type = request.getParameter("type");
	   Map parma = ParamUtil.getJsonParams();
	   String queryType = (String)parma.get("queryType");//查询范围
	   String condition = (String)parma.get("condition");
	   String textfield = (String)parma.get("textfield");
	   // appType defaults to 0 when absent.
	   int appType = ParamUtil.getInt(parma, "appType", 0);
	   // The request's type must name a known source type.
	   MutiBusinessSourceTypeManager sourceType = MutiBusinessSourceTypeUtil.getSourceTypeById(type);
	   String bizConfigId = (String)parma.get("bizConfigId");
       Long bizConfigL = 0L;
       // A blank bizConfigId becomes 0, and a non-blank one must parse as a long.
       if (Strings.isNotBlank(bizConfigId)) bizConfigL = Long.parseLong(bizConfigId);
       boolean isAll = false;
       // Only queryType "account" sets isAll. Any other or missing value leaves it false.
       if (Strings.isNotEmpty(queryType) && "account".equals(queryType)) {

           isAll = true;
       }

	   // The search runs for the current user with the condition, text field, range flag, config
	   // id and app type.
	   List<MutiFormAppBO> mutiFormAppBOList = sourceType.getFormAppBOList(AppContext.getCurrentUser(), condition, textfield, isAll, bizConfigL, appType);

	   boolean needExpan = false;
	   // A non-blank search condition tells the view to show the tree expanded.
	   if(Strings.isNotBlank(condition)){
		   needExpan = true;
	   }
	   modelAndView.addObject("needExpan", needExpan);
       // The tree goes into a request attribute under ffformTemplateTree, not into the model.
       request.setAttribute("ffformTemplateTree", mutiFormAppBOList);
       return modelAndView;
    }

    /**
     * 数据源支持查询范围时显示最上层的树，由listMutiMenudata查找下层
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public ModelAndView listMutiMenuDataTree(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView("cap4/form/business/bizconfigApp/listMutiMenuDataTree");
		String type = request.getParameter("type");
		 MutiBusinessSourceTypeManager sourceType = MutiBusinessSourceTypeUtil.getSourceTypeById(type);
			// A source type that supports a search range gets a top-level tree of form categories,
			// and its lower levels load through the URL below. For type "x" that URL ends with
			// listMutiMenudata&type=x.
			if(Strings.isNotBlank(sourceType.getSupportedSearchType())){
				modelAndView.addObject("queryType",sourceType.getSupportedSearchType());
				// Categories come from the current user's account.
				List<CtpTemplateCategory> list = cap4FormManager.getFormCategoryListByMyAccount();
                modelAndView.addObject("category",list);
                modelAndView.addObject("url", "/cap4/mutiBusinessMenu.do?method=listMutiMenudata&type="+type);
				return modelAndView;
			}
        return listMutiMenudata(request, response);//不支持查询范围时直接返回树的数据
    }


    /**
     * 保存复合业务应用的菜单配置
     * @param request
     * @param response
     */
    @SuppressWarnings("unchecked")
	public void saveMutiMenuConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{//可能是多个，保存多个
    	
    	CapMutiBusinessMenu mutiBusinessMenu = new CapMutiBusinessMenu();
    	// domain2 holds one map per menu item, and each item fills the same index in eight
    	// parallel arrays.
    	List<Map<String,String>> list = ParamUtil.getJsonDomainGroup("domain2");
    	
    	String[] sourceTypeAry =  new String[list.size()];
        String[] sourceIdAry =  new String[list.size()];
        String[] menuNameAry =  new String[list.size()];
        String[] formAppmainIdAry =  new String[list.size()];
        String[] flowMenuTypeNameAry =  new String[list.size()];
        String[] menuIdAry =  new String[list.size()];
		/* 菜单图标  start */
        String[] menuIconAry =  new String[list.size()];
		/* 菜单图标  end */
        String[] appTypeAry =  new String[list.size()];

        
        for(int i =0;i<list.size();i++){
        	Map<String,String> map = list.get(i);
        	sourceTypeAry[i] = (String) map.get("sourceType");
            sourceIdAry[i] = (String) map.get("sourceId");
       	 	menuIdAry[i] = (String) map.get("menuId");
       	    String menuName = (String) map.get("menuName");
       	    // Double quotes are stored as &quot;. menuName must be present, or replaceAll throws.
       	    menuName = menuName.replaceAll("\"", "&quot;");
            menuNameAry[i] =  menuName;
            formAppmainIdAry[i] = (String) map.get("formAppmainId");
            flowMenuTypeNameAry[i] =  (String) map.get("flowMenuTypeName");
            // Two-step lookup: flowMenuTypeName names another key in the same map, and that key's
            // value is stored. So {flowMenuTypeName: "t", t: "List"} stores "List".
            flowMenuTypeNameAry[i] =  (String) map.get(flowMenuTypeNameAry[i]);
		/* 菜单图标  start */
            menuIconAry[i] =  ParamUtil.getString(map,"menuIcon");
		/* 菜单图标  end */
            appTypeAry[i] =  (String) map.get("appType");



        }
        // When domain2 yields no group, it is read as a single object, and each array is rebuilt
        // with one slot from it.
        if(Strings.isEmpty(list)){
        	 Map<String,String> map =(Map<String, String>) ParamUtil.getJsonDomain("domain2");
        	 sourceTypeAry =  new String[1];
             sourceIdAry =  new String[1];
             menuNameAry =  new String[1];
             formAppmainIdAry =  new String[1];
             flowMenuTypeNameAry =  new String[1];
             menuIdAry =  new String[1];
        	 sourceTypeAry[0] = (String) map.get("sourceType");
             sourceIdAry[0] = (String) map.get("sourceId");
        	 menuIdAry[0] = (String) map.get("menuId");
        	 String menuName = (String) map.get("menuName");
        	 menuName = menuName.replaceAll("\"", "&quot;");
             menuNameAry[0] = menuName;
             formAppmainIdAry[0] = (String) map.get("formAppmainId");
             flowMenuTypeNameAry[0] =  (String) map.get("flowMenuTypeName");
             flowMenuTypeNameAry[0] =  (String) map.get(flowMenuTypeNameAry[0]);
		/* 菜单图标  start */
             menuIconAry= new String[1];
		/* 菜单图标  end */
             menuIconAry[0] =  ParamUtil.getString(map,"menuIcon");
             appTypeAry = new String[1];
             appTypeAry[0] =  (String) map.get("appType");


        }
        // domain1 carries the menu's own id, its name and its authorised people.
        Map<String,String> map =(Map<String, String>) ParamUtil.getJsonDomain("domain1");
        String mutiBusinessMenuId = map.get("mutiBusinessMenuId");
        if(Strings.isBlank(mutiBusinessMenuId)){//新建
	       mutiBusinessMenu.setNewId();
	       mutiBusinessMenu.putExtraAttr("isNew", "true");
	    }else{//修改
	     mutiBusinessMenu.setId(Long.parseLong(mutiBusinessMenuId));
	    }
        String mutiBusinessMenuName = map.get("mutiBusinessMenuName");
        mutiBusinessMenu.setName(mutiBusinessMenuName);
        // A blank authId is stored as an empty string, never as null.
        String authId = "";//默认值为""
        if(Strings.isNotBlank(map.get("authId"))){
        	authId = map.get("authId");
        }
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_AUTHA_VALUE",authId);
        // Each array has one slot per item, and all of them share the same order.
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_SOURCE_TYPE_ARRAY", sourceTypeAry);
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_SOURCE_ID_ARRAY", sourceIdAry);
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_NAME_ARRAY", menuNameAry);
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_FORM_ID_ARRAY", formAppmainIdAry);
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_TYPE_ARRAY", flowMenuTypeNameAry);
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_ID_ARRAY", menuIdAry);
		/* 菜单图标  start */
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_ICON_ARRAY", menuIconAry);
		/* 菜单图标  end */
        mutiBusinessMenu.putExtraAttr("MUTI_MENU_APP_TYPE_ARRAY",appTypeAry);

        // {"success":true} is written only after the manager returns, so an exception from the
        // save skips the response.
        mutiBusinessMenuManager.saveOrUpdateMutiBusinessMenu(mutiBusinessMenu);
        Map<String, Object> returnVale = new HashMap<String, Object>(1);
        returnVale.put("success", true);
        super.rendText(response, JSONUtil.toJSONString(returnVale));
    }

    public void setMutiBusinessMenuManager(MutiBusinessMenuManager mutiBusinessMenuManager) {
        this.mutiBusinessMenuManager = mutiBusinessMenuManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

}
