package com.rentedex.cap4.template.service;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.enums.ColQueryCondition;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateOrgManager;
import com.rentedex.cap4.template.manager.CAPBussinessMenuColumnManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.po.CmpLBSBase;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.util.StringUtils;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.manager.PrivilegeManager;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.report.engine.bean.ReportIndexResult;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.springframework.util.ConcurrentReferenceHashMap;

/**
 * 模板数据获取Service
 */
public class CAPTemplateDataService {
	
	private final static Log LOGGER = CtpLogFactory.getLog(CAPTemplateDataService.class);
	//状态正常时的返回码 
	private final static String CODE = "4000";
	//状态正常时的返回message 
	private final static String MESSAGE = "this option is success!";
	//必填参数为空时的错误码
	private final static String CODE1 = "4001";
	//必填参数为空时的错误message
	private final static String MESSAGE1 = "this param %s is null!";
	//当调用服务发生异常时的错误码
	private final static String CODE2 = "4002";
	//当调用服务发生异常时的错误message
	private final static String MESSAGE2 = "%s option exception!";
	//登录成员姓名
	private final static String MEMBER_NAME = "memberName";
	//登录成员头像
	private final static String MEMBER_IMG = "memberImg";
	//登录成员id
	private final static String MEMBER_ID = "memberId";
	//登录人岗位
	private final static String MEMBER_POST_NAME = "memberPostName";
	//模板id
	private final static String TEMPLATE_ID = "templateId";
	
	/**
	 * Default search radius in kilometres for getNearbyMap, kept when the request gives no radius
	 * or a unit other than the metre and kilometre keys; there it is divided by the earth radius
	 * in kilometres.
	 */
	private final static double DIS = 3D;
	
	/**
	 * None of these collaborators is null-checked before use; each is set through the matching
	 * setter at the end of the class.
	 */
	private OrgManager orgManager;
	
	private CAPBusinessManager capBusinessManager;
	
	private CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager;
	
	private CAPBusinessTemplateManager capBusinessTemplateManager;
	
	private CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager;
	
	private CAPBusinessColumnManager capBusinessColumnManager;
	
	private CAPBusinessElementManager capBusinessElementManager;
	
	private BusinessManager businessManager4;
	
	private CAP4FormCacheManager cap4FormCacheManager;
	
	private ReportApi reportApi;
	
	private TemplateManager templateManager;
	
	private CollaborationApi collaborationApi;
	
	private CAPBussinessMenuColumnManager capBussinessMenuColumnManager;

	private PrivilegeManager privilegeManager;

	//默认模板配置文件的修改时间
	private final static Map<String, Long> configLastModified = new ConcurrentHashMap<String, Long>();
	
	//默认模板配置文件的json字符串
	private static final Map<String, Map<String, Object>> configJson = new ConcurrentReferenceHashMap<String, Map<String, Object>>(16, ConcurrentReferenceHashMap.ReferenceType.WEAK);

	/**
	 * 从运行态获取模板数据
	 * @param templateId  模板id，必填
	 * @return {code:4000, message:"this option is success!", data:{...}}
	 */
	@Deprecated
	public Map<String, Object> getDataByTemplateId(String templateId){
		
		// The envelope starts as success and is only overwritten on failure, so an early return
		// that skips those overwrites, such as a failed access check, still answers with CODE and
		// an empty data map.
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		
		// A blank id yields CODE1 with the message "this param templateId is null!".
		if(Strings.isBlank(templateId)){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, TEMPLATE_ID));
			return result;
		}
		
		// At runtime (isEdit false) the template must not be disabled and must be bound to one of
		// the user's organisation units. The id must parse as a long, because validateDataAuth
		// calls Long.valueOf on it before the try block is entered.
		if(!this.validateDataAuth(templateId, false)){
			return result;
		}
		
		try {
			List<CAPBusinessColumnBO> capBusinessColumnBOs = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(Long.valueOf(templateId));
			// Passing null column ids makes getConfigInfoMap collect the config of every element
			// in every column of the template.
			Map<String, Map<String, Object>> configInfos = getConfigInfoMap(templateId, null, false);
			// With isEdit false, putColumnsData always reloads each column's elements through
			// capBusinessElementManager rather than using lists carried on the column objects.
			this.putColumnsData(capBusinessColumnBOs, data, configInfos, false);
			
		} catch (BusinessException e) {
			// Only the status is replaced here; entries already written into data before the
			// failure stay in the response.
			LOGGER.error("getDataByTemplateId is exception", e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getDataByTemplateId"));
		}
		
		return result;
		
	}
	
	/**
	 * 获取指定几个栏目的数据
	 * @param params columnIds,templateId，字段必传,isEdit可选
	 * @return {code:4000, message:"this option is success!", data:{...}}
	 */
	public Map<String, Object> getDataByColumnIds(Map<String, Object> params){
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		
		List<String> columnIds = CAPParamUtil.getParamsListByKey(params, "columnIds");
		String templateId = CAPParamUtil.getString(params, TEMPLATE_ID);
		
		// Edit mode is on only when isEdit equals the TRUE key text; a missing value or any other
		// value means runtime data.
		boolean isEdit = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(CAPParamUtil.getString(params, "isEdit"));
		
		// Only a null list is rejected; an empty columnIds list passes and produces an empty data
		// map, since no column can match it below.
		if(Strings.isBlank(templateId) || columnIds == null){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "columnIds or templateId"));
			return result;
		}
		if(!this.validateDataAuth(templateId, isEdit)){
			return result;
		}
		
		try {
			int columnIdSize = columnIds.size();
			List<CAPBusinessColumnBO> bos = null;
			if(isEdit){
				// The edit cache result is kept only if it holds exactly one column per requested
				// id; for example, three ids with only two cached columns fall through to the
				// stored columns below.
				bos = capBusinessTemplate4EditManager.getCacheEditableCAPBusinessColumnBOs(Long.valueOf(templateId), columnIds, true);
			}
			if(bos == null || bos.size() != columnIdSize) {
				bos = new ArrayList<CAPBusinessColumnBO>();
				List<CAPBusinessColumnBO> capBusinessColumnBOS = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(Long.valueOf(templateId));
				for(CAPBusinessColumnBO columnBO : capBusinessColumnBOS){
					// The fallback keeps enabled columns whose id is listed, in the template's own
					// column order rather than the order of columnIds; disabled columns are left
					// out even in edit mode.
					if(columnIds.contains(columnBO.getId()) && String.valueOf(CAPBusinessEnum.State.ENABLE.getState()).equals(columnBO.getState())){
						bos.add(columnBO);
					}
				}
			}
			
			// The same columnIds narrow the config map to elements of these columns, keyed by
			// element id.
			Map<String, Map<String, Object>> configInfos = getConfigInfoMap(templateId, columnIds, isEdit);
			
			this.putColumnsData(bos, data, configInfos, isEdit);
			
		} catch (BusinessException e) {
			LOGGER.error("getDataByColumnIds is exception " + e.getMessage(), e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getDataByColumnIds"));
		}
		return result;
	}
	
	/**
	 * 获取指定几个元素的数据
	 * @param params elementIds, columnId, templateId字段必传, isEdit可选
	 * @return {code:4000, message:"this option is success!", data:{...}}
	 */
	@Deprecated
	public Map<String, Object> getDataByElementIds(Map<String, Object> params){
		// templateId is read as a Long here; it is turned back into text for validateDataAuth,
		// while the config lookup further down uses the column's own template id.
		List<String> elementIds = CAPParamUtil.getParamsListByKey(params, "elementIds");
		Long columnId = CAPParamUtil.getLong(params, "columnId");
		Long templateId = CAPParamUtil.getLong(params, TEMPLATE_ID);
		boolean isEdit = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(CAPParamUtil.getString(params, "isEdit"));
		
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		
		if(elementIds == null || columnId == null || templateId == null){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "elementIds or columnId"));
			return result;
		}
		if(!this.validateDataAuth(String.valueOf(templateId), isEdit)){
			return result;
		}
		try {
			List<CAPBusinessElementBO> capBusinessElementBOs = null;
			CAPBusinessColumnBO capBusinessColumnBO = null;
			// In edit mode the column and its element list come from the edit cache; if the column
			// is not cached, or in runtime mode, the stored column and its stored elements are
			// loaded instead.
			if(isEdit){
				capBusinessColumnBO = capBusinessTemplate4EditManager.getCacheEditableCAPBusinessColumnBO(templateId, columnId);
				if(capBusinessColumnBO != null){
					capBusinessElementBOs = capBusinessColumnBO.getCapBusinessElementBOs();
				}
			}
			if(capBusinessColumnBO == null){
				capBusinessColumnBO = capBusinessColumnManager.getCAPBusinessColumnBOFromCacheById(templateId, columnId);
				capBusinessElementBOs = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(columnId);
			}
			// Keeps the requested elements in the column's element order; ids in elementIds that
			// the column lacks are ignored.
			List<CAPBusinessElementBO> elementBOS = new ArrayList<CAPBusinessElementBO>();
			for(CAPBusinessElementBO elementBO : capBusinessElementBOs){
				if(elementIds.contains(elementBO.getId())){
					elementBOS.add(elementBO);
				}
			}
			
			// A single-entry column list restricts getConfigInfoMap to this column's elements.
			List<String> columnIds = new ArrayList<String>(1);
			columnIds.add(capBusinessColumnBO.getId());
			
			Map<String, Map<String, Object>> configInfos = getConfigInfoMap(capBusinessColumnBO.getTemplateId(), columnIds, isEdit);
			
			this.putColumnElementsData(capBusinessColumnBO,elementBOS,data, configInfos, isEdit);
		} catch (BusinessException e) {
			LOGGER.error("getDataByElementIds is exception " + e.getMessage(), e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getDataByElementIds"));
		}
		return result;
	}
	
	/**
	 * 通过类似数据填报的数据结构，获取数据。(提供给外部接口)
	 * @param params  elementType dataInfo dynamicKey
	 * @return ｛...｝
	 */
	public Map<String, Object> getDataByRealParams(Map<String, Object> params) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		
		// A missing elementType turns into the text "null" here, which is then looked up like any
		// other class id.
		String elementType = String.valueOf(params.get("elementType"));
		
		//数据样式为 ｛ configInfo ｛ page :1, pageSize:10｝｝
		Map<String, Object> dataInfo = (Map<String, Object>)params.get("dataInfo");
		String dynamicKey = (String)params.get("dynamicKey");
		
		AbstractColumnElementDataManager abstractColumnElementDataManage = this.getAbstractColumnElementDataManagerByClassId(elementType);
		if(abstractColumnElementDataManage == null){
			LOGGER.error("elementType is error.elementType is " + elementType);
			// For an unknown type the caller gets its own dataInfo map back, not the envelope
			// built above.
			return dataInfo;
		}
		// Flat paging keys are moved into a nested configInfo only when none exists yet: {page:2,
		// pageSize:10, a:1} becomes {a:1, configInfo:{page:2, pageSize:10}}, and with neither key
		// an empty configInfo is added. An existing configInfo leaves any flat keys untouched.
		if(dataInfo.get("configInfo") == null){
			Map<String, Object> configInfo = new HashMap<String, Object>();
			if(dataInfo.get("page") != null){
				configInfo.put("page", dataInfo.get("page"));
				dataInfo.remove("page");
			}
			if(dataInfo.get("pageSize") != null){
				configInfo.put("pageSize", dataInfo.get("pageSize"));
				dataInfo.remove("pageSize");
			}
			dataInfo.put("configInfo", configInfo);
		}
		Map<String, Object> elementManagerData = abstractColumnElementDataManage.getColumnElementData(dataInfo);
		
		// The top-level code and message are the data manager's own values, so a successful call
		// carries its "1000" rather than CODE.
		result.put("code", elementManagerData.get("code"));
		result.put("message", elementManagerData.get("message"));
		
		Map<String, Object> elementData = new HashMap<String, Object>();
		elementData.put("code", elementManagerData.get("code"));
		elementData.put("message", elementManagerData.get("message"));
		// Only on "1000" is the manager's data map flattened into the element entry; other codes
		// leave just code and message.
		if("1000".equals(elementManagerData.get("code"))){
			elementData.putAll((Map<String, Object>) elementManagerData.get("data"));
		}
		// isEg FALSE marks the entry as real data, as opposed to the sample entries that
		// putColumnElementsData marks TRUE.
		elementData.put("isEg", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
		
		// The element entry is stored under dynamicKey; HashMap accepts a null key.
		data.put(dynamicKey,  elementData);
		return result;
	}
	
	/**
	 * Scans every AbstractColumnElementDataManager bean in the application context on each call
	 * and returns the first whose getClassId equals classId; a blank classId, or no match, gives
	 * null. If two beans report the same class id, the one returned depends on the map's iteration
	 * order.
	 */
	private AbstractColumnElementDataManager getAbstractColumnElementDataManagerByClassId(String classId){
		Map<String, AbstractColumnElementDataManager> map = AppContext.getBeansOfType(AbstractColumnElementDataManager.class);
		Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()){
			String key = iterator.next().toString();
			AbstractColumnElementDataManager abstractColumnElementDataManager = map.get(key);
			if(Strings.isNotBlank(classId) && classId.equals(abstractColumnElementDataManager.getClassId())){
				return abstractColumnElementDataManager;
			}
		}
		return null;
	}
	
	/**
	 * All columns write into the one data map keyed by each element's dynamicKey, so an element
	 * whose key repeats one from an earlier column overwrites that entry. In edit mode the element
	 * list carried on the column is used when present; otherwise elements are loaded by the column
	 * id parsed as a long.
	 */
	private void putColumnsData(List<CAPBusinessColumnBO> capBusinessColumnBOs,Map<String, Object> data, Map<String, Map<String, Object>> configInfos, boolean isEdit) throws BusinessException {
		for(CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs){
			List<CAPBusinessElementBO> capBusinessElementBOs;
			if (isEdit && capBusinessColumnBO.getCapBusinessElementBOs() != null) {
				capBusinessElementBOs = capBusinessColumnBO.getCapBusinessElementBOs();
			} else {
				capBusinessElementBOs = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(Long.valueOf(capBusinessColumnBO.getId()));
			}
			this.putColumnElementsData(capBusinessColumnBO,capBusinessElementBOs,data, configInfos, isEdit);
		}
	}
	
	/**
	 * Fills each element's entry in one of three ways: elements with dataInfo ask their data
	 * manager, elements without it whose type is the menu column type get the business menus, and
	 * the rest get sample data marked isEg TRUE. A null element list writes nothing.
	 */
	private void putColumnElementsData(CAPBusinessColumnBO capBusinessColumnBO,List<CAPBusinessElementBO> capBusinessElementBOs, Map<String, Object> data, Map<String, Map<String, Object>> configInfos, boolean isEdit)  {
		if(capBusinessElementBOs == null) return;

		// Sample data is read at most once per call and shared by all sample elements of this
		// column.
		Map<String, Object> egData = null;
		
		for(CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOs){
			Map<String, Object> dataInfo = capBusinessElementBO.getDataInfo();
			String elementType = capBusinessElementBO.getElementType();
			
			Map<String, Object> extendInfo = capBusinessElementBO.getExtendInfo();
			// dynamicKey is the key the client uses to find this element's entry in data.
			String dynamicKey = CAPParamUtil.getString(extendInfo, "dynamicKey");
			
			if(dataInfo != null){
				Map<String, Object> elementData = new HashMap<String, Object>();
				
				AbstractColumnElementDataManager abstractColumnElementDataManage = this.getAbstractColumnElementDataManagerByClassId(elementType);
				if(abstractColumnElementDataManage == null){
					// An unknown element type still produces an entry, holding CODE2, this
					// message, dataInfo and isEg FALSE, so one bad element does not stop the
					// others.
					String message = "elementType is error.elementType is " + elementType + "and elementId is " + capBusinessElementBO.getId();
					LOGGER.error(message);
					elementData.put("code", CODE2);
					elementData.put("message", String.format(MESSAGE2, message));
				}else{
					//若存在配置信息，添加上物理分页的信息
					Map<String, Object> configInfo = configInfos.get(capBusinessElementBO.getId());
					if(configInfo != null){
						// The config is put into the element's own dataInfo map, the same object
						// the manager receives, so paging reaches the manager without a separate
						// argument.
						dataInfo.put("configInfo", configInfo);
					}
					Map<String, Object> elementManagerData = abstractColumnElementDataManage.getColumnElementData(dataInfo);
					
					//为了不影响控件的正常使用，此处移除 配置信息
					if(configInfo != null){
						dataInfo.remove("configInfo");
						// The config is also echoed in the entry, so the client sees which paging
						// was applied.
						elementData.put("configInfo", configInfo);
					}
					
					//若success，将data中的内容平铺展开
					if("1000".equals(elementManagerData.get("code"))){
						elementData.put("code", elementManagerData.get("code"));
						elementData.put("message", elementManagerData.get("message"));
						elementData.putAll((Map<String, Object>) elementManagerData.get("data"));
					}else{
						// On any other code the manager's whole result is copied, so its data, if
						// any, stays nested under the data key instead of being flattened.
						elementData.putAll(elementManagerData);
					}
				}
				// dataInfo is returned after configInfo has been taken out of it.
				elementData.put("dataInfo", dataInfo);
				elementData.put("isEg", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				data.put(dynamicKey,elementData);
			} else if(CAPBusinessEnum.ColumnType.MENU_COLUMN.getType() == Integer.valueOf(elementType)){//菜单元素
				String templateId = capBusinessColumnBO.getTemplateId();
				// Menus are looked up by the template's eggId and client, so every menu element of
				// the same template gets the same menus.
				CAPBusinessTemplateBO capBusinessTemplateBO = capBusinessTemplateManager.getCAPBusinessTemplateBOById(Long.valueOf(templateId));
				String bussId = capBusinessTemplateBO.getEggId();
				String platform = capBusinessTemplateBO.getClient();
				Map<String, Object> dataMap = new HashMap<String, Object>();
				// If getMenusByBussId throws, dataMap is still the empty map created above, so the
				// entry holds only the CODE2 status, the message and isEg.
				try {
					dataMap = capBussinessMenuColumnManager.getMenusByBussId(bussId, platform);
					dataMap.put("code","1000");
					dataMap.put("message","the operation is success!!!");
				} catch (BusinessException e) {
					LOGGER.error("getMenusByBussId.BusinessException, bussId = " + bussId + ", platform=" + platform, e);
					dataMap.put("code", CODE2);
					dataMap.put("message", String.format(MESSAGE2, "getMenusByBussId.BusinessException"));
				}
				dataMap.put("isEg", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
				data.put(dynamicKey,dataMap);
			}else{
				if(egData == null){
					// Sample data is looked up by the column's own template id, in the runtime or
					// edit location that isEdit selects.
					egData = this.getEGDataByTemplateId(capBusinessColumnBO.getTemplateId(), isEdit);
				}
				
				//使用null，防止代码复杂度，四目
				Map<String, Object> elementEgData = (Map<String, Object>)egData.get(dynamicKey);
				if(elementEgData == null){
					elementEgData = new HashMap<String, Object>();
				}
				
				elementEgData.put("isEg", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
				data.put(dynamicKey,elementEgData);
			}
		}
		
	}
	
	/**
	 * Reads the template's sample data from its runtime or edit directory; "eg" and "data.json"
	 * are appended to the returned path without adding a separator first, so that path must
	 * already end with one.
	 */
	public Map<String, Object> getEGDataByTemplateId(String templateId, boolean isEdit) {
		CAPBusinessTemplateBO capBusinessTemplateBO = capBusinessTemplateManager.getCAPBusinessTemplateBOById(Long.valueOf(templateId));
		String templatePath = CAPBusinessTemplateUtil.getTemplatePath("runtime", capBusinessTemplateBO, isEdit);
		
		Map<String, Object> result = CAPBusinessUtil.readConfigJSON(templatePath+"eg" + File.separator + "data.json");
		
		// A null from readConfigJSON becomes an empty map, so callers can call get on the result
		// without a null check.
		return result==null?new HashMap<String, Object>() : result;
	}
	
	/**
	 * 获取默认模板需要的数据（懒加载）。如待办事项呀，指标数据呀等
	 * @param bizId platform
	 * @return {code:4000, message:"this option is success!", data:{...}}
	 */
	public Map<String, Object> getDefaultTemplateDatas(String bizId, String platform){
		// The blank-id failure here carries no data key, unlike the methods that put data before
		// validating.
		Map<String, Object> result = new HashMap<String, Object>();
		if(Strings.isBlank(bizId)){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "bizId"));
			return result;
		}
		
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		
		// The steps run in the order user info, menus, default data; each runs only if the one
		// before returned CODE, and the first failure's own envelope is returned whole, dropping
		// what was gathered so far.
		Map<String, Object> userInfo = this.getCurrentUserInfo();
		if(CODE.equals(userInfo.get("code"))){
			data.put("userInfo", userInfo.get("data"));
			
			Map<String, Object> menus = getMenusByBussId(bizId, platform);
			if(CODE.equals(menus.get("code"))){
				data.put("menus", menus.get("data"));
				
				Map<String, Object> defaultData = this.getDefaultTemplateData(bizId);
				if(CODE.equals(defaultData.get("code"))){
					data.put("defaultData", defaultData.get("data"));
				}else{
					return defaultData;
				}
			}else{
				return menus;
			}
		}else{
			return userInfo;
		}
		return result;
	}
	
	/**
	 * 获取默认模板的数据，作为插入点使用。如待办事项呀，指标数据呀等
	 * @param bussId
	 * @return {code:4000, message:"this option is success!", data:{flowDatas,indexDatas}}
	 */
	public Map<String, Object> getDefaultTemplateData(String bussId){
		// Gathers two things for the home page: counts of the current user's collaboration affairs
		// in four states, limited to the templates of this business's process forms, and the
		// report index results the user may see for the business.
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		try {
			// Ids are joined with a trailing comma; for example, templates 11 and 12 give
			// "11,12,", which is trimmed below to "11,12".
			StringBuilder templeteIdStringBuilder = new StringBuilder("");
			List<CAPFormDefinition> formList = businessManager4.getCAP4FormByBizId(Long.valueOf(bussId));
			for(CAPFormDefinition formDefine : formList) {
				FormBean fb = cap4FormCacheManager.getForm(formDefine.getId());
				// Only forms of the process type contribute templates; other form types are
				// skipped.
				if(Enums.FormType.processesForm.getKey() == fb.getFormType()) {
					List<CtpTemplate> templateList = templateManager.getCtpTemplates(fb.getId(), false);
					for(CtpTemplate ctpTemplate : templateList) {
						templeteIdStringBuilder.append(ctpTemplate.getId()).append(",");
					}
				}
			}
			
			List<Map<String, Object>> flowDatas = new ArrayList<Map<String, Object>>();
			
			// One originalField map is shared by all four count entries, so changing it for one
			// changes it for all.
			Map<String, Object> originalField = new HashMap<String, Object>();
			originalField.put("dbType", "DECIMAL");
			originalField.put("comType", "TEXT");
			
			Map<String, Object> listPending = new HashMap<String, Object>();
			listPending.put("name", CAPBusinessEnum.DataSource.LISTPENDING_NUN.getName());
			listPending.put("originalField", originalField);
			
			Map<String, Object> listDone = new HashMap<String, Object>();
			listDone.put("name", CAPBusinessEnum.DataSource.LISTDONE_NUN.getName());
			listDone.put("originalField", originalField);
			
			Map<String, Object> listWaitSend = new HashMap<String, Object>();
			listWaitSend.put("name", CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getName());
			listWaitSend.put("originalField", originalField);
			
			Map<String, Object> listSent = new HashMap<String, Object>();
			listSent.put("name", CAPBusinessEnum.DataSource.LISTSENT_NUN.getName());
			listSent.put("originalField", originalField);
			
			// Without any process template the four counts are set to "0" and no query is made.
			if(Strings.isBlank(templeteIdStringBuilder.toString())) {
				listPending.put("realValue", "0");
				listPending.put("display", "0");
				
				listDone.put("realValue", "0");
				listDone.put("display", "0");
				
				
				listWaitSend.put("realValue", "0");
				listWaitSend.put("display", "0");
				
				
				listSent.put("realValue", "0");
				listSent.put("display", "0");
			}else {
				String templeteIds = StringUtils.replaceLast(templeteIdStringBuilder.toString(), ",", "");
				
				Map<String, String> requestMap = new HashMap<String, String>();
				// requestMap is reused for all four counts: template ids and current user stay
				// fixed and only the state key is overwritten before each query, so each count
				// reflects the state set just above it.
				requestMap.put(ColQueryCondition.templeteIds.name(), templeteIds);
				requestMap.put(ColQueryCondition.currentUser.name(), String.valueOf(AppContext.currentUserId()));
				
				requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_pending.getKey()));
				int listPendingNum = collaborationApi.getColAffairsCountByCondition(requestMap);
				listPending.put("realValue", String.valueOf(listPendingNum));
				listPending.put("display", String.valueOf(listPendingNum));
				
				requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_done.getKey()));
				int listDoneNum = collaborationApi.getColAffairsCountByCondition(requestMap);	
				listDone.put("realValue", String.valueOf(listDoneNum));
				listDone.put("display", String.valueOf(listDoneNum));
				
				requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_waitSend.getKey()));
				int listWaitSendNum = collaborationApi.getColAffairsCountByCondition(requestMap);
				listWaitSend.put("realValue", String.valueOf(listWaitSendNum));
				listWaitSend.put("display", String.valueOf(listWaitSendNum));
				
				requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_sent.getKey()));
				int listSentNum = collaborationApi.getColAffairsCountByCondition(requestMap);
				listSent.put("realValue", String.valueOf(listSentNum));
				listSent.put("display", String.valueOf(listSentNum));
			}
			
			// flowDatas always holds these four entries in this order: pending, done, waiting to
			// send, sent.
			flowDatas.add(listPending);
			flowDatas.add(listDone);
			flowDatas.add(listWaitSend);
			flowDatas.add(listSent);
			
			data.put("flowDatas", flowDatas);
			
			// Report indices are those the current user may access for this business under the
			// cap4biz category; their ids go to one findReportIndexResult call, which gets an
			// empty list when there are none.
			List<ReportIndex> reportIndices = reportApi.findReportIndexWithAuth(ApplicationCategoryEnum.cap4biz.name(), bussId, AppContext.getCurrentUser());
			List<Long> indesIds = new ArrayList<Long>(reportIndices.size());
			for(ReportIndex reportIndex: reportIndices) {
				indesIds.add(reportIndex.getId());
			}
			List<ReportIndexResult> reportIndexResults = reportApi.findReportIndexResult(indesIds);
			data.put("indexDatas", reportIndexResults);
		} catch (BusinessException e) {
			// If the failure comes after flowDatas was stored, a CODE2 response still carries the
			// counts.
			LOGGER.error("getDefaultTemplateData.BusinessException, bussId="+bussId, e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getDefaultTemplateData.BusinessException"));
		}
		
		return result;
	}
	
	/**
	 * 获取登录成员的信息（如姓名，头像）
	 * @return {code:4000, message:"this option is success!", data:{memberName,memberImg,memberId,memberPostName}}
	 */
	public Map<String, Object> getCurrentUserInfo(){
		// On success all four member keys are present: memberId is text, and memberPostName is an
		// empty string when the user's post is not found.
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("data", data);
		
		try {
			data.put(MEMBER_NAME, AppContext.currentUserName());
			data.put(MEMBER_IMG, orgManager.getAvatarImageUrl(AppContext.currentUserId()));
			data.put(MEMBER_ID, String.valueOf(AppContext.currentUserId()));
			V3xOrgPost post = orgManager.getPostById(AppContext.getCurrentUser().getPostId());
			if (post != null) {
				data.put(MEMBER_POST_NAME, post.getName());
			} else{
				data.put(MEMBER_POST_NAME, "");
			}
		} catch (BusinessException e) {
			LOGGER.error("getCurrentUserInfo.BusinessException", e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getCurrentUserInfo.BusinessException"));
		} 
		return result;
	}
	
	/**
	 * 根据业务Id获取菜单
	 * @param bizId
	 * @param platform
	 * @return {code:4000, message:"this option is success!", data:{}}
	 */
	public Map<String, Object> getMenusByBussId(String bizId, String platform) {
		// Wraps the menu manager's map in the envelope; the data key is present only on success.
		Map<String, Object> result = new HashMap<String, Object>();
		if(Strings.isBlank(bizId)){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "bizId"));
			return result;
		}
		
		try {
			Map<String, Object> data = capBussinessMenuColumnManager.getMenusByBussId(bizId, platform);
			result.put("code", CODE);
			result.put("message", MESSAGE);
			result.put("data", data);
		} catch (BusinessException e) {
			LOGGER.error("getMenusByBussId.BusinessException, bussId = " + bizId + ", platform=" + platform, e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getMenusByBussId.BusinessException"));
		}
		return result;
	}
	
	/**
	 * 根据业务应用Id获取配置菜单
	 * @param bizId
	 * @param platform
	 * @return {code:4000, message:"this option is success!", data:{}}
	 */
	public Map<String, Object> getMenuSettingsList(String bizId, String platform){
		
		// Same shape as getMenusByBussId but for the menu settings list; a failure is logged
		// without the ids.
		Map<String, Object> result = new HashMap<String, Object>();
		if(Strings.isBlank(bizId)){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "bizId"));
			return result;
		}
		
		try {
			Map<String, Object> data = capBussinessMenuColumnManager.getMenuSettingsList(bizId, platform);
			result.put("code", CODE);
			result.put("message", MESSAGE);
			result.put("data", data);
		} catch (BusinessException e) {
			LOGGER.error(e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getMenuSettingsList.BusinessException"));
		}
		return result;
	}

	/**
	 * Returns the templates of business bizId that are bound to any of the user's organisation
	 * units, enabled, for clientType, and of templateType when that is not null. The order is that
	 * of a HashSet, so callers sort the list themselves.
	 */
	public List<CAPBusinessTemplateBO> getAuthorizeTemplates(Long bizId,Long uesrId,String clientType,String templateType) throws BusinessException{
		Set<CAPBusinessTemplateBO> bos = new HashSet<CAPBusinessTemplateBO>();
		List<Long> orgIds = orgManager.getAllUserDomainIDs(uesrId);
		List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
		// No templates for the business, or null org ids, give an empty list.
		if(Strings.isNotEmpty(capBusinessTemplateBOS) && orgIds != null){
			Map<String, CAPBusinessTemplateBO> map = new HashMap<String, CAPBusinessTemplateBO>();
			for(CAPBusinessTemplateBO bo : capBusinessTemplateBOS){
				// Indexes templates by id so each org binding is resolved with one lookup; a
				// template bound through several units maps to the same object and so is added to
				// the set once.
				map.put(bo.getId(), bo);
			}
			List<CAPBusinessOrgBO> capBusinessOrgBOs = capBusinessTemplateOrgManager.getCAPBusinessOrgBOsByOrgIds(orgIds);
			for(CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOs){
				String templateId = capBusinessOrgBO.getTemplateId();
				if(!Strings.isBlank(templateId) && map.get(templateId) != null){
					CAPBusinessTemplateBO capBusinessTemplateBO = map.get(templateId);
					// eggId, state and client are compared as text, so bizId and the ENABLE state
					// are converted with String.valueOf first.
					if(String.valueOf(bizId).equals(capBusinessTemplateBO.getEggId()) && 
							String.valueOf(CAPBusinessEnum.State.ENABLE.getState()).equals(capBusinessTemplateBO.getState())
							&& clientType.equals(capBusinessTemplateBO.getClient())){
						if(templateType == null){
							bos.add(capBusinessTemplateBO);
						}else {
							if(templateType.equals(capBusinessTemplateBO.getTemplateType())) {
								bos.add(capBusinessTemplateBO);
							}
						}
					}
				}
				
			}
		}
		List<CAPBusinessTemplateBO> boList = new ArrayList<CAPBusinessTemplateBO>();
		boList.addAll(bos);
		return boList;
	}
	
	public Map<String,Object> getAuthorizeTemplatesInfo(Long bizId,int templateType,String templateId){
		User user = AppContext.getCurrentUser();
		int clientType = CAPBusinessEnum.Platform.PC.getType();
		// Phone logins look for mobile templates; every other login sign uses PC.
		if(user.getLoginSign() == Constants.login_sign.phone.value()){
			clientType = CAPBusinessEnum.Platform.MOBILE.getType();
		}
		Map<String,Object> map = new HashMap<String,Object>();
		boolean hasCustomTemplate = false;
		boolean useFrame = true;
		String firstTemplateId = "";
		try {
			// templateType is always passed as text here, so unlike in getTemplatesByCurrentUser
			// the list is always narrowed to one type.
			List<CAPBusinessTemplateBO> bos = this.getAuthorizeTemplates(bizId, AppContext.currentUserId(), String.valueOf(clientType),String.valueOf(templateType));
			if(bos.size() > 1){
				Collections.sort(bos,new CAPBusinessTemplateBO.SortComparator());
			}
			if(!bos.isEmpty()){
				// With templateId null, any authorised template counts and the first after sorting
				// is chosen. With templateId given, hasCustomTemplate turns true only if that id
				// is in the list: for bos [A, B], templateId B picks B, while templateId C leaves
				// hasCustomTemplate false but firstTemplateId still A.
				hasCustomTemplate = templateId == null ? true:hasCustomTemplate;
				CAPBusinessTemplateBO firstBo = bos.get(0);
				if(templateId != null){
					// The loop does not break, so if ids repeat the last match wins.
					for(CAPBusinessTemplateBO bo : bos){
						if(templateId.equals(bo.getId())){
							hasCustomTemplate = true;
							firstBo = bo;
						}
					}
				}
				// useFrame is true only when frameType equals the NEED_FRAME type as text; with no
				// templates it keeps its default true.
				useFrame =  String.valueOf(CAPBusinessEnum.TemplateFrameType.NEED_FRAME.getType()).equals(firstBo.getFrameType())?true:false;
				firstTemplateId = firstBo.getId();
			}
			
		} catch (BusinessException e) {
			// On failure the defaults are returned: no custom template, frame used, empty first
			// id.
			LOGGER.error("getAuthorizeTemplates is exception " + e.getMessage(), e);
		}
		map.put("hasCustomTemplate", hasCustomTemplate);
		map.put("useFrame", useFrame);
		map.put("firstTemplateId", firstTemplateId);
		return map;
	}
	
	/**
	 * Lists the current user's templates of any type for the business and client, sorted by
	 * SortComparator, each reduced to id, sort, templateType, name and frameType.
	 */
	public Map<String, Object> getTemplatesByCurrentUser(String bizId, String client){
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> datas = new ArrayList<Map<String,Object>>();
		result.put("code", CODE);
		result.put("message", MESSAGE);
		
		if(Strings.isBlank(bizId) || Strings.isBlank(client)){
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "bizId or client"));
			return result;
		}
		// data is attached only after validation, so the CODE1 response has no data key, while a
		// CODE2 response carries an empty list.
		result.put("data", datas);
		try {
			List<CAPBusinessTemplateBO> capBusinessTemplateBOS = this.getAuthorizeTemplates(Long.valueOf(bizId),AppContext.currentUserId(),client,null);
			if(capBusinessTemplateBOS.size() > 1){
				Collections.sort(capBusinessTemplateBOS,new CAPBusinessTemplateBO.SortComparator());
			}
			for(CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS){
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("id", capBusinessTemplateBO.getId());
				data.put("sort", capBusinessTemplateBO.getSort());
				data.put("templateType",capBusinessTemplateBO.getTemplateType());
				data.put("name",capBusinessTemplateBO.getName());
				data.put("frameType",capBusinessTemplateBO.getFrameType());
				datas.add(data);
			}
		} catch (BusinessException e) {
			LOGGER.error("getTemplatesByCurrentUser is error.error is:" + e.getMessage(), e);
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getTemplatesByCurrentUser"));
		}
		return result;
	}

	/**
	 * 判断是否有权查看数据的权限
	 * @param isEdit：true，设计态的数据；false，运行态的数据
	 * @return true：有权；false：无权
	 */
	private boolean validateDataAuth(String templateId, boolean isEdit){
		
		boolean result = false;
		// templateId must be numeric text; it is parsed before any check.
		CAPBusinessTemplateBO capBusinessTemplateBO = capBusinessTemplateManager.getCAPBusinessTemplateBOById(Long.valueOf(templateId));
		
		if (isEdit) {//设计态的权限验证
			result = capBusinessManager.checkBizOwnerAuth4Template(Long.valueOf(capBusinessTemplateBO.getEggId()));
		} else {	//运行态的权限验证
			//已停用
			if (CAPBusinessEnum.State.DISABLE.getState() == Integer.valueOf(capBusinessTemplateBO.getState())) {
				return false;
			}
			
			List<Long> orgIds = null;
			try{
				// A failure here is only logged, leaving orgIds null for the binding lookup below.
				orgIds = orgManager.getAllUserDomainIDs(AppContext.currentUserId());
			}catch(BusinessException e){
				LOGGER.error("getAllUserDomainIDs.BusinessException templateId="+templateId, e);
			}
			List<CAPBusinessOrgBO> capBusinessOrgBOs = capBusinessTemplateOrgManager.getCAPBusinessOrgBOsByOrgIds(orgIds);
			for (CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOs) {
				if (Strings.isNotBlank(templateId) && templateId.equals(capBusinessOrgBO.getTemplateId())) {
					result = true;
					break;
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * templateType must arrive as an Integer object, because it is cast directly. Only a mobile
	 * template of that path id and type whose state is 1 adds data; otherwise the success envelope
	 * returns without a data key.
	 */
	public Map<String, Object> getMobileTemplatesByPathId(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String pathId = (String) params.get("pathId");
		Integer templateType = (Integer) params.get("templateType");
		result.put("code", CODE);
		result.put("message", MESSAGE);
		if(Strings.isBlank(pathId) || templateType == null) {
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "pathId or templateType"));
			return result;
		}
		
		CAPBusinessTemplate capBusinessTemplate = capBusinessTemplateManager.getCAPBusinessTemplateByPathIdAndTypeAndClient(Long.valueOf(pathId),templateType, CAPBusinessEnum.Platform.MOBILE.getType());
		if(capBusinessTemplate != null && capBusinessTemplate.getState() == 1){
			Map<String, Object> data = new HashMap<String, Object>();
			// The returned id is the template's path id, not its own id.
			data.put("id", String.valueOf(capBusinessTemplate.getPathId()));
			data.put("templateType", String.valueOf(capBusinessTemplate.getTemplateType()));
			result.put("data", data);
		}
		return result;
	}
    
    /**
     * Appends to the caller's list and returns that same list, adding every mobile template of the
     * business except those of the TP_BIZ_INDEX type, without checking state or user bindings.
     * Entries added here carry the path id as id, while the caller's entries carry template ids.
     */
    private List<Map<String, String>> getMobileTemplates(Long bizId, List<Map<String, String>> data){
		List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
		for(CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS){
			if(capBusinessTemplateBO.getClient().equals(String.valueOf(CAPBusinessEnum.Platform.MOBILE.getType()))
					&& !capBusinessTemplateBO.getTemplateType().equals(String.valueOf(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()))){
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", capBusinessTemplateBO.getPathId());
				map.put("templateType", capBusinessTemplateBO.getTemplateType());
				data.add(map);
			}
		}
		return data;
	}
	
	/**
	 * 根据menuId获取手机端新模板列表
	 * @param params {"menuId":"","sourceType":来源类型}
	 * @return
	 */
	public Map<String, Object> getMobileTemplatesByMenuId(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String menuId = (String) params.get("menuId");
		if(Strings.isBlank(menuId)) {
			result.put("code", CODE1);
			result.put("message", String.format(MESSAGE1, "menuId"));
			return result;
		}
		//来源为业务应用首页时，使用父菜单id查找业务配置
		int sourceType = ParamUtil.getInt(params, "sourceType", -1);
		if(Enums.SourceType.SOURCE_TYPE_BIZHOMEPAGE.getKey() == sourceType) {
			// menuId must be numeric text here; if the menu is not found, the original id is kept.
			PrivMenuBO privMenuBO = privilegeManager.findMenuById(Long.parseLong(menuId));
			if(privMenuBO != null) {
				menuId = privMenuBO.getParentId()+"";
			}
		}
		try {
			// Only findBizConfigByMenuId can raise the BusinessException caught below, so a CODE2
			// response carries no data key.
			BizConfigBean bizConfigBean = businessManager4.findBizConfigByMenuId(Long.valueOf(menuId));
			
			Map<String, Object> data = new HashMap<String, Object>();
			result.put("code", CODE);
			result.put("message", MESSAGE);
			result.put("data", data);
			
			// Reuses getTemplatesByCurrentUser for the mobile client; its data list is null only
			// when its own validation failed.
			Map<String, Object> currentMap = getTemplatesByCurrentUser(String.valueOf(bizConfigBean.getId()), 
					String.valueOf(CAPBusinessEnum.Platform.MOBILE.getType()));
			List<Map<String, Object>> currentUserTemplates = (List<Map<String, Object>>) currentMap.get("data");
			List<Map<String, String>> allTemplates = new ArrayList<Map<String,String>>();
			if(currentUserTemplates != null){
				for(Map<String, Object> map : currentUserTemplates){
					Map<String, String> tempMap = new HashMap<String, String>();
					tempMap.put("id", String.valueOf(map.get("id")));
					tempMap.put("templateType", String.valueOf(map.get("templateType")));
					allTemplates.add(tempMap);
				}
			}
			
			// currentUserTemplates keeps the full rows, while allTemplates starts with id and
			// templateType copies of them and then has the business's other mobile templates
			// appended.
			data.put("currentUserTemplates", currentUserTemplates);
			data.put("allTemplates", getMobileTemplates(bizConfigBean.getId(), allTemplates));
			data.put("bussId", String.valueOf(bizConfigBean.getId()));
		} catch (BusinessException e) {
			result.put("code", CODE2);
			result.put("message", String.format(MESSAGE2, "getMobileUpdatedTemplatesByMenuId"));
		}
		
		return result;
	}
	
	/**
	 * Builds report query params from designId, the current user id, an optional schstatsStoreId
	 * and optional userConditions converted by FormSearchUtil, then lets reportApi write the
	 * export into the response. A BusinessException is only logged; this method writes nothing to
	 * the response itself.
	 */
	public void exportReportExcel(Map<String, Object> params, HttpServletResponse httpServletResponse){
		String designId = (String) params.get("designId");
		try {
			ReportQueryParams reportQueryParams = new ReportQueryParams();
			reportQueryParams.put("designId", designId);
			reportQueryParams.put("userId", AppContext.currentUserId());
			String schstatsStoreId = (String) params.get("schstatsStoreId");
			if(Strings.isNotBlank(schstatsStoreId)){
				reportQueryParams.put("schstatsStoreId", schstatsStoreId);
			}
			if (params.get("userConditions") != null) {
				List<Map<String, Object>> userConditions = FormSearchUtil.getReportUserConditions((List<Map<String, Object>>) params.get("userConditions"));
				reportQueryParams.put("userConditions", userConditions);
			}
			reportApi.exportExcel(reportQueryParams, httpServletResponse);
		} catch (BusinessException e) {
			LOGGER.error("exportReportExcel.reportApi.exportExcel error, designId = " + designId, e);
		}
	}
	
/**
  	 * 获取附近数据
  	 * @param params
  	 * @return
  	 */
  	public Map<String, Object> getNearbyMap(Map<String, Object> params) {
  		Map<String, Object> result = new HashMap<String, Object>();
  		String strLatitude = (String) params.get("latitude");
  		String strLongitude = (String) params.get("longitude");
  		if(Strings.isBlank(strLatitude) || Strings.isBlank(strLongitude)) {
  			result.put("code", CODE1);
  			result.put("message", String.format(MESSAGE1, "latitude or longitude"));
  			return result;
  		}
  		// Radius rules: unit M divides radius by 1000, so "500" gives 0.5 km; unit KM uses the
  		// radius as is; a missing radius or any other unit keeps DIS. A non-numeric radius or
  		// coordinate makes parseDouble throw.
  		double dis = DIS;
  		String radius = (String) params.get("radius");
  		String unit = (String) params.get("unit");
  		if(Strings.isNotBlank(unit) && CAPBusinessEnum.DistanceUnitEnum.M.getKey().equals(unit) && Strings.isNotBlank(radius)){
  			dis = Double.parseDouble(radius) / 1000D;
  		}
  		
  		if(Strings.isNotBlank(unit) && CAPBusinessEnum.DistanceUnitEnum.KM.getKey().equals(unit) && Strings.isNotBlank(radius)){
  			dis = Double.parseDouble(radius);
  		}
  		
  		double latitude = Double.parseDouble(strLatitude);
  		double longitude = Double.parseDouble(strLongitude);
  		double r = 6371d;// 地球半径千米
  		// The longitude half-width comes from the great-circle relation, widened by
  		// 1/cos(latitude) because meridians converge. At latitude 30 with 3 km:
  		// sin(3/12742)=0.00023544, divided by cos 30° (0.8660) gives 0.00027186, and 2·asin of
  		// that is 0.00054373 rad, about 0.03115 degrees.
  		double dlng = 2 * Math.asin(Math.sin(dis / (2d * r)) / Math.cos(latitude * Math.PI / 180));
  		dlng = dlng * 180 / Math.PI;// 弧度转为角度
  		// The latitude half-height is the arc angle dis/r; 3 km gives 3/6371 = 0.00047089 rad,
  		// about 0.02698 degrees.
  		double dlat = dis / r;
  		dlat = dlat * 180 / Math.PI;
  		// The bounds are narrowed to float before being bound as query parameters.
  		float minlat = Double.valueOf(latitude - dlat).floatValue();
  		float maxlat = Double.valueOf(latitude + dlat).floatValue();
  		float minlng = Double.valueOf(longitude - dlng).floatValue();
  		float maxlng = Double.valueOf(longitude + dlng).floatValue();
  		
  		LOGGER.info("附近数据四点数据" + "minlat:" + minlat + ",maxlat:" + maxlat + ",minlng:" + minlng + ",maxlng:" + maxlng);
  		Map<String, Object> param = new HashMap<String, Object>();
		param.put("minlat", minlat);
		param.put("maxlat", maxlat);
		param.put("minlng", minlng);
		param.put("maxlng", maxlng);
		// The bounds are inclusive and form a box, not a circle, so records near the corners, up
		// to about √2 times the radius away, are included.
		String hql = "from CmpLBSBase where lbsLongitude >=:minlng and lbsLongitude <=:maxlng and lbsLatitude >=:minlat and lbsLatitude <=:maxlat";
		// Paging is fixed by this FlipInfo rather than taken from params.
		FlipInfo fi = new FlipInfo(1,1000);
		List<CmpLBSBase> lbsBases = DBAgent.find(hql, param, fi);
		List<String> data = new ArrayList<String>();
		for(CmpLBSBase lbsBase: lbsBases) {
			// On success the result holds only the list of record ids as text, with no code or
			// message keys.
			data.add(String.valueOf(lbsBase.getId()));
		}
		result.put("data", data);
  		return result;
  	}
  	
  	/**
  	 * 获取数据模板的配置信息
  	 * @param templateId 模板id
  	 * @param columIds 栏目id，为空时取全部栏目
  	 * @param isEdit 是否为设计态
  	 * @return <key, value> key：元素id，value：需要配置的内容
  	 * @throws BusinessException
  	 */
  	private Map<String, Map<String, Object>> getConfigInfoMap(String templateId, List<String> columIds, boolean isEdit) throws BusinessException{
  		Map<String,Map<String, Object>> configInfos = new HashMap<String,Map<String,Object>>();
  		try {
			
			CAPBusinessTemplate capBusinessTemplate = capBusinessTemplateManager.getCAPBusinessTemplateById(Long.valueOf(templateId));
			
			String configPath = CAPBusinessTemplateUtil.getTemplateConfigPath("runtime", capBusinessTemplate, isEdit);
			// There are three cases: with no recorded time the file is parsed and its time
			// recorded; a matching time reuses the cached map, re-parsing only if its weak entry
			// was cleared; a different time re-parses. File.lastModified gives 0 for a missing
			// file, which then matches a recorded 0.
			Long modifiedTime = configLastModified.get(templateId);
			File configFile = new File(configPath);
			Map<String, Object> configTemplateMap;
			if(modifiedTime == null){
				configLastModified.put(templateId,configFile.lastModified());
				configTemplateMap = capBusinessTemplateManager.getConfigTemplateVO(configPath).exportToMap();
				configJson.put(templateId, configTemplateMap);
			} else {
				if(modifiedTime.longValue() == configFile.lastModified()){
					configTemplateMap = configJson.get(templateId);
					if(configTemplateMap == null){
						configTemplateMap = capBusinessTemplateManager.getConfigTemplateVO(configPath).exportToMap();
						configJson.put(templateId, configTemplateMap);
					}
				}else{
					configTemplateMap = capBusinessTemplateManager.getConfigTemplateVO(configPath).exportToMap();
					configJson.put(templateId, configTemplateMap);
				}
				// Recording the time after parsing stops the next call from parsing the same file
				// again.
				configLastModified.put(templateId,configFile.lastModified());
			}
			if(configTemplateMap != null){
				List<Map<String, Object>> columns = (List<Map<String, Object>>)configTemplateMap.get("columns");
				if(columns != null){
					// A non-empty columIds keeps only the listed columns, matching columnId as
					// text; null or empty takes every column.
					if(Strings.isNotEmpty(columIds)) {
						for(int i=0; i<columns.size(); i++){
							Map<String, Object> column = columns.get(i);
							if(columIds.contains(String.valueOf(column.get("columnId")))){
								List<Map<String, Object>> elements = (List<Map<String, Object>>)column.get("elements");
								if(elements != null){
									for(int j=0; j<elements.size(); j++){
										Map<String, Object> element = elements.get(j);
										Object configInfo = element.get("configInfo");
										if(configInfo != null){
											String elementId = String.valueOf(element.get("elementId"));
											// The configInfo maps returned are the cached objects
											// themselves, so a caller changing one changes it for
											// later calls until the file is parsed again; for a
											// repeated element id the later entry is kept.
											configInfos.put(elementId, (Map<String,Object>)configInfo);
										}
									}
								}
							}
						}
					} else{
						for(int i=0; i<columns.size(); i++){
							Map<String, Object> column = columns.get(i);
							List<Map<String, Object>> elements = (List<Map<String, Object>>)column.get("elements");
							if(elements != null){
								for(int j=0; j<elements.size(); j++){
									Map<String, Object> element = elements.get(j);
									Object configInfo = element.get("configInfo");
									if(configInfo != null){
										String elementId = String.valueOf(element.get("elementId"));
										configInfos.put(elementId, (Map<String,Object>)configInfo);
									}
								}
							}
						}
					}
					
				}
			}
					
		} catch (BusinessException e) {
			// The exception is only logged, and whatever was collected, possibly nothing, is
			// returned.
			LOGGER.error("getConfigInfoMap BusinessException", e);
		}
		return configInfos;
  	}
	
	/**
	 * These setters are the injection points for the collaborators; none checks its argument.
	 */
	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public void setCapBusinessTemplateOrgManager(CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager) {
		this.capBusinessTemplateOrgManager = capBusinessTemplateOrgManager;
	}

	public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
		this.capBusinessTemplateManager = capBusinessTemplateManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
		this.capBusinessColumnManager = capBusinessColumnManager;
	}

	public void setReportApi(ReportApi reportApi) {
		this.reportApi = reportApi;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setCollaborationApi(CollaborationApi collaborationApi) {
		this.collaborationApi = collaborationApi;
	}

	public void setCapBussinessMenuColumnManager(CAPBussinessMenuColumnManager capBussinessMenuColumnManager) {
		this.capBussinessMenuColumnManager = capBussinessMenuColumnManager;
	}

	public void setCapBusinessTemplate4EditManager(
			CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager) {
		this.capBusinessTemplate4EditManager = capBusinessTemplate4EditManager;
	}

	public void setCapBusinessElementManager(
			CAPBusinessElementManager capBusinessElementManager) {
		this.capBusinessElementManager = capBusinessElementManager;
	}

	public void setCapBusinessManager(CAPBusinessManager capBusinessManager) {
		this.capBusinessManager = capBusinessManager;
	}

	public void setPrivilegeManager(PrivilegeManager privilegeManager) {
		this.privilegeManager = privilegeManager;
	}
}
