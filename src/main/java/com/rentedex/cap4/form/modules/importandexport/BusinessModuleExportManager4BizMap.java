/*
 * Carries the business maps of one business configuration, with their items and module
 * authorizations, through export and import. On export, each stored map of the business id becomes
 * a nested map under "bizmap", and its image is registered as an attachment. On import, those
 * entries are rebuilt into BizMapBo objects with remapped ids and parked on the BusinessDataBean.
 * The later steps work on that parked list: saveImportData persists it, rollBackImportData deletes
 * it by id, and redirectBusiness reports authorizations whose organization does not resolve.
 * mergeRedirectData writes the chosen organizations back to stored authorizations, and
 * finalSaveRedirectData activates every map of the business.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.bizmap.BizMapBo;
import com.rentedex.ctp.form.modules.bizmap.BizMapItemBo;
import com.rentedex.ctp.form.modules.bizmap.manager.BizMapItemManager;
import com.rentedex.ctp.form.modules.bizmap.manager.BizMapManager;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.po.CtpBizMap;
import com.rentedex.ctp.form.po.CtpBizMapItem;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 业务数据导入，业务导图的保存
 *
 */
public class BusinessModuleExportManager4BizMap extends AbstractBusinessModuleExportManager{

	private final Log logger = CtpLogFactory.getLog(BusinessModuleExportManager4BizMap.class);

	/**
	 * Reads, saves, deletes and activates business maps, and supplies each map's authorizations
	 * for export.
	 */
	private BizMapManager bizMapManager;
	/**
	 * Used only during import, to find items already stored under the incoming map ids.
	 */
	private BizMapItemManager bizMapItemManager;
	/**
	 * Finds conflicting authorizations on import, and reloads and saves authorizations when
	 * redirect choices are merged.
	 */
	private FormAuthModuleDAO formAuthModuleDAO;
	/**
	 * Resolves organization entities: their display names on export, and whether they exist in
	 * redirectBusiness.
	 */
	private OrgManager orgManager;
	
	@Override
	public Integer getSort() {
		return 7;
	}

	/**
	 * Writes nothing when the data bean has no business config, so rootMap then has no "bizmap"
	 * key and importData returns at once. Otherwise the key is set, even to an empty list.
	 */
	@Override
	public void exportData(BusinessDataBean businessDataBean, Map<String,Object> rootMap) throws BusinessException {
		BizConfigBean bizConfigBean = businessDataBean.getBizConfigBean();
		
		List<Map<String, Object>> bizMap = new ArrayList<>();
		
		if (bizConfigBean != null) {
			Long bizId = bizConfigBean.getId();
			
			List<CtpBizMap> ctpBizMapList = bizMapManager.getBizMapByBizId(bizId);
			for(CtpBizMap ctpBizMap : ctpBizMapList){

	        	Long imgId = ctpBizMap.getAttId(); //格式要为Long类型
	        	if(imgId != null){
	        		// Each map image id is registered under the "bizImage" group. importData later
	        		// finds the new file id from the exported attId through getNewFileID.
	        		businessDataBean.addUnifiedExportAttachment("bizImage", imgId);
		        }
				// The map is reloaded through getBizMapAndItem because getJsonMap4BizExport reads
				// its item list.
				BizMapBo bizMapBo = bizMapManager.getBizMapAndItem(ctpBizMap.getId(), true);
				bizMap.add(getJsonMap4BizExport(businessDataBean, bizMapBo));
			}
			
			rootMap.put("bizmap", bizMap);
			
		}

	}

	/**
	 * Turns the exported "bizmap" entries into BizMapBo objects held on the data bean; nothing is
	 * stored here. An entry without items still yields a map with an empty item list.
	 */
	@Override
	public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
		if (dataMap == null || !dataMap.containsKey("bizmap")) {
			return;
		}

		List<Map<String, Object>> mapBoList = (List<Map<String, Object>>) dataMap.get("bizmap");

		// isResetId picks one id rule for maps, items and authorizations alike. With reset, each
		// old id goes to genNewIdByOldId alone. Without it, the old id is passed together with a
		// flag telling whether a row with that id already exists.
		boolean isResetId = businessDataBean.isResetId();

		if (Strings.isEmpty(mapBoList)){
			return;
		}

		List<Long> bizMapItemConflictIds = new ArrayList<>(); //存放冲突的BizMapItemId
		List<Long> moduleAuthConlictIds = new ArrayList<>(); //存放冲突的moduleAuth
		
		// Conflict ids are gathered only when ids are kept: items stored under any incoming map
		// id, and authorizations whose incoming id is already stored. Under reset both lists stay
		// empty and are never read.
		if(!isResetId){
			List<Long> bizMapIds = new ArrayList<>();
			List<Long> moduleAuthIds = new ArrayList<>();
			for (Map<String,Object> map : mapBoList) {
				bizMapIds.add(ParamUtil.getLong(map, "id"));
				
				List<Map<String, Object>> moduleAuthMapList = (List<Map<String, Object>>)map.get("formModuleAuth");
				if(Strings.isNotEmpty(moduleAuthMapList)){
					for (Map<String,Object> moduleAuthMap : moduleAuthMapList) {
						moduleAuthIds.add(ParamUtil.getLong(moduleAuthMap, "id"));
					}
				}
			}
			
			if(Strings.isNotEmpty(bizMapIds)){
				List<CtpBizMapItem> ctpBizMapItemList = bizMapItemManager.getBizMapItemByMapIds(bizMapIds);
				if(Strings.isNotEmpty(ctpBizMapItemList)){
					for (CtpBizMapItem cc: ctpBizMapItemList) {
						bizMapItemConflictIds.add(cc.getId());
					}
				}
			}
			
			if(Strings.isNotEmpty(moduleAuthIds)){
				List<FormModuleAuth> formModuleAuthList = formAuthModuleDAO.selectByIds(moduleAuthIds);
				if(Strings.isNotEmpty(formModuleAuthList)){
					for (FormModuleAuth fma : formModuleAuthList) {
						moduleAuthConlictIds.add(fma.getId());
					}
				}
			}
		}

		List<BizMapBo> bizMapList = new ArrayList<>();

		for (Map<String, Object> bizMap : mapBoList) {
			BizMapBo bizMapBO = new BizMapBo();

			Long mapId = ParamUtil.getLong(bizMap, "id");

			// Each map is checked against storage by its old id; the result only matters when ids
			// are kept.
			CtpBizMap ctpBizMap = bizMapManager.getBizMap(mapId);
			boolean conflict = false;
			if(ctpBizMap != null){
				conflict = true;
			}
			if (isResetId) {
				bizMapBO.setId(businessDataBean.genNewIdByOldId(ParamUtil.getLong(bizMap, "id")));
			} else {
				bizMapBO.setId(businessDataBean.genNewIdByOldId(ParamUtil.getLong(bizMap, "id"), conflict, false));
			}

			// The exported attachment id is swapped for the id of the newly imported file. The
			// returned string goes through Long.parseLong, so a non-numeric result throws
			// NumberFormatException.
			String attId = ParamUtil.getString(bizMap, "attId");
			if(Strings.isNotEmpty(attId)){
				Long newAttId = Long.parseLong(businessDataBean.getNewFileID(attId));;
				bizMapBO.setAttId(newAttId);
			}
			
			// The old bizId is kept in a local because item urls are rewritten from it to newBizId
			// below.
			Long bizId = ParamUtil.getLong(bizMap, "bizId");
			Long newBizId = businessDataBean.genNewIdByOldId(bizId);
			bizMapBO.setBizId(newBizId);

			// Creator, modifier, both times and orgId come from the importing session, not from
			// the file; name, state and layout are copied from it.
			bizMapBO.setCreatorId(AppContext.currentUserId());
			bizMapBO.setModifierId(AppContext.currentUserId());
			bizMapBO.setCreateTime(DateUtil.currentDate());
			bizMapBO.setModifyTime(DateUtil.currentDate());
			bizMapBO.setName(ParamUtil.getString(bizMap, "name"));
			bizMapBO.setOrgId(AppContext.currentAccountId());
			bizMapBO.setState(ParamUtil.getInt(bizMap, "state"));
			bizMapBO.setLayout(ParamUtil.getString(bizMap, "layout"));
			bizMapBO.setLayoutType(ParamUtil.getInt(bizMap, "layoutType"));
			
			List<Map<String, Object>> bizMapItemBoList = (List<Map<String, Object>>) bizMap.get("bizMapItem");
			List<CtpBizMapItem> ctpBizMapItemList = new ArrayList<>();
			
			if(Strings.isNotEmpty(bizMapItemBoList)){
				for (Map<String, Object> bizMapItem : bizMapItemBoList) {
					CtpBizMapItem ctpBizMapItem = new CtpBizMapItem();
					Long bizMapItemId = ParamUtil.getLong(bizMapItem, "id");
					if (isResetId) {
						ctpBizMapItem.setId(businessDataBean.genNewIdByOldId(bizMapItemId));
					} else {
						ctpBizMapItem.setId(businessDataBean.genNewIdByOldId(bizMapItemId, bizMapItemConflictIds.contains(bizMapItemId), false));
					}
				
					ctpBizMapItem.setOrgId(AppContext.currentAccountId());
					// Items take the new map id, so they follow their map through the remap.
					ctpBizMapItem.setMapId(bizMapBO.getId());
					ctpBizMapItem.setParam(ParamUtil.getString(bizMapItem, "param"));
					ctpBizMapItem.setPosition(ParamUtil.getString(bizMapItem, "position"));
					ctpBizMapItem.setItemType(ParamUtil.getInt(bizMapItem, "itemType"));
					ctpBizMapItem.setTitle(ParamUtil.getString(bizMapItem, "title"));
					ctpBizMapItem.setUrl(ParamUtil.getString(bizMapItem, "url"));


					String url = ParamUtil.getString(bizMapItem, "url");
					if(Strings.isNotEmpty(url)){
						// Ids are swapped as plain text, every occurrence at once. For example,
						// with bizId 123 remapped to 456, "...&bizId=123" becomes "...&bizId=456".
						// This rewritten url is stored below, over the raw value set above.
						url = url.replace(bizId+"",newBizId+"");
					}

					// Every item of the file is imported; only items whose params carry a
					// non-empty linkType have their source and form ids remapped as well.
					if(ctpBizMapItem.getParams() != null){
						String param = ctpBizMapItem.getParam();

						Map<String, String> map = ctpBizMapItem.getParams();
						String linkType = ParamUtil.getString(map, "linkType");
						if(Strings.isNotEmpty(linkType)){
							// Example: with sourceValue 100 remapped to 200, every "100" in param
							// and url becomes "200". formAppmainId is handled the same way unless
							// it is -1, which is left untouched.
							Long sourceValue = ParamUtil.getLong(map, "sourceValue");
							Long formAppmainId = ParamUtil.getLong(map, "formAppmainId");

							if(sourceValue != null){
								Long sourceValueNew = businessDataBean.genNewIdByOldId(sourceValue);
								param = param.replace(sourceValue+"",sourceValueNew+"");
								if(Strings.isNotEmpty(url)){
									url = url.replace(sourceValue+"",sourceValueNew+"");
								}
							}

							if(formAppmainId != null && !formAppmainId.equals(-1L)){
								Long formAppmainIdNew = businessDataBean.genNewIdByOldId(formAppmainId);
								param = param.replace(formAppmainId+"",formAppmainIdNew+"");
								if(Strings.isNotEmpty(url)){
									url = url.replace(formAppmainId+"",formAppmainIdNew+"");
								}
							}

							// Only the param text is written back here. The url is set after this
							// block for every item, whether or not it was rewritten.
							ctpBizMapItem.setParam(param);
						}
					}
					ctpBizMapItem.setUrl(url);

					ctpBizMapItemList.add(ctpBizMapItem);
				}
			}
			
			// The item list is never left null, even when the file has no items.
			if(Strings.isNotEmpty(ctpBizMapItemList)){
				bizMapBO.setCtpBizMapItemList(ctpBizMapItemList);
			}else{
				bizMapBO.setCtpBizMapItemList(new ArrayList<>());
			}
			
			List<Map<String, Object>> formModuleAuthMapList = (List<Map<String, Object>>) bizMap.get("formModuleAuth");
			List<FormModuleAuth> formModuleAuthList = new ArrayList<>();
			
			// Authorization ids follow the same reset and conflict rule as items. formId and
			// moduleId are remapped, while orgId is copied unchanged and checked later in
			// redirectBusiness.
			if(Strings.isNotEmpty(formModuleAuthMapList)){
				for (Map<String, Object> authMap : formModuleAuthMapList) {
					FormModuleAuth formModuleAuth = new FormModuleAuth();
					Long moduleAuthId = ParamUtil.getLong(authMap, "id");
	
					if (isResetId) {
						formModuleAuth.setId(businessDataBean.genNewIdByOldId(moduleAuthId));
					} else {
						formModuleAuth.setId(businessDataBean.genNewIdByOldId(moduleAuthId, moduleAuthConlictIds.contains(moduleAuthId), false));
					}
	
					formModuleAuth.setFormId(businessDataBean.genNewIdByOldId(ParamUtil.getLong(authMap, "formId")));
					formModuleAuth.setModuleName(ParamUtil.getString(authMap, "moduleName"));
					formModuleAuth.setModuleType(ParamUtil.getInt(authMap, "moduleType"));
					formModuleAuth.setState(ParamUtil.getInt(authMap, "state"));
					formModuleAuth.setOrgType(ParamUtil.getInt(authMap, "orgType"));
					formModuleAuth.setModuleId(businessDataBean.genNewIdByOldId(ParamUtil.getLong(authMap, "moduleId")));
					formModuleAuth.setOrgId(ParamUtil.getLong(authMap, "orgId"));
	
					// The exported organization name is kept as an extra attribute.
					// redirectBusiness uses it as the display value, and as part of the key, when
					// the orgId does not resolve.
					formModuleAuth.putExtraAttr("showName", ParamUtil.getString(authMap, "showName"));
	
					formModuleAuthList.add(formModuleAuth);
				}
			}
			
			// With no authorizations the list is not set on the map, which is why redirectBusiness
			// checks it for null.
			if(Strings.isNotEmpty(formModuleAuthList)){
				bizMapBO.setFormModuleAuthList(formModuleAuthList);
			}

			bizMapList.add(bizMapBO);
		}

		// Replaces the list held on the data bean; the save, rollback and redirect steps all read
		// it from there.
		businessDataBean.setBizMapBoList(bizMapList);
	}

	/**
	 * For each imported authorization whose orgId has no entity of its type here, registers a
	 * BIZMAP redirect result with a detail entry. Authorizations that resolve are skipped.
	 */
	@Override
	public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean,BusinessDataBean businessDataBean) throws BusinessException {
		List<BizMapBo> bizMapBoList = businessDataBean.getBizMapBoList();
		for (BizMapBo bizMapBo : bizMapBoList) {
			List<FormModuleAuth> formModuleAuthList = bizMapBo.getFormModuleAuthList();

			if(null != formModuleAuthList) {
				for (FormModuleAuth formModuleAuth : formModuleAuthList) {
					int orgTypeInt = formModuleAuth.getOrgType();
					Long orgId = formModuleAuth.getOrgId();
					// The numeric orgType is mapped to its enum text, which both the entity lookup
					// and the redirect key use.
					String orgType = Enums.FormModuleAuthOrgType.getFormModuleAuthOrgTypeByKey(orgTypeInt).getText();
					V3xOrgEntity entity = orgManager.getEntity(orgType, orgId);
					if (null != entity) {
						continue;
					}
					String orgName = (String) formModuleAuth.getExtraAttr("showName");
					// The key pairs the org type with the exported name, so authorizations naming
					// the same missing organization share one key.
					String key = BusinessRedirectDataBean.createKey(orgType + "", orgName);

					BusinessRedirectResultBean4Authorization authorization = new BusinessRedirectResultBean4Authorization();
					authorization.setAuthorizationType(BusinessRedirectResultBean4Authorization.AuthorizationType.BIZMAP.name());
					// sourceId is the authorization id after import remapping; mergeRedirectData
					// uses it to find the stored row.
					authorization.setSourceId(formModuleAuth.getId());
					authorization.setOldValue4Show(orgName);
					authorization.setOldValue4System(orgId + "");
					authorization.setOrgType(orgType + "");
					businessRedirectDataBean.addResultBean(key, authorization);

					Map<String, String> valueMap = new HashMap();
					// The detail map holds a location label, a type label and the map's name,
					// shown beside the redirect entry.
					valueMap.put(BusinessEnums.AuthorizationDetailKey.LOCATION.getKey(), "授权明细");
					valueMap.put(BusinessEnums.AuthorizationDetailKey.TYPE.getKey(), "导图");
					valueMap.put(BusinessEnums.AuthorizationDetailKey.AUTH_ITEM.getKey(), bizMapBo.getName());
					businessRedirectDataBean.addRedirectDetail(key, authorization.getCategory(), valueMap);

				}
			}
		}
	}

	/**
	 * Applies the redirect choices. Each "authorization" entry of type BIZMAP maps its sourceId to
	 * newValue4System, and the stored authorizations with those ids take that value as orgId.
	 * Example: {authorizationType BIZMAP, sourceId 55, newValue4System "77"} sets orgId 77 on
	 * authorization 55. A missing sourceId becomes 0, and for a repeated sourceId the last value
	 * wins.
	 */
	@Override
	public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean) throws BusinessException {

		List<Map<String, Object>> authList = redirectData.get("authorization");

		if(Strings.isNotEmpty(authList)){
			List<Long> authIdList = new ArrayList<>();
			Map<Long,String> authModuleMap = new HashMap<>();
			for(Map<String,Object> authMap : authList){
				String authorizationType = ParamUtil.getString(authMap,"authorizationType");
				if(BusinessRedirectResultBean4Authorization.AuthorizationType.BIZMAP.name().equals(authorizationType)){
					String newValue4System = ParamUtil.getString(authMap,"newValue4System");
					Long sourceId = ParamUtil.getLong(authMap,"sourceId",0L);
					authIdList.add(sourceId);
					authModuleMap.put(sourceId,newValue4System);
				}
			}

			if(Strings.isNotEmpty(authIdList)){
				// Only authorizations already stored are returned and updated. Each new value is
				// parsed with Long.parseLong before saveOrUpdate writes the whole list.
				List<FormModuleAuth> formModuleAuths = formAuthModuleDAO.selectByIds(authIdList);
				for (FormModuleAuth formModuleAuth : formModuleAuths){
					Long orgId = Long.parseLong(authModuleMap.get(formModuleAuth.getId()));
					formModuleAuth.setOrgId(orgId);
				}
				formAuthModuleDAO.saveOrUpdate(formModuleAuths);
			}
		}
	}

	/**
	 * Deletes every map of the business configuration. A BusinessException is logged and not
	 * rethrown, so the caller carries on.
	 */
	@Override
	public void clearBusinessData(BizConfigBean bizConfigBean) {
		try {
			List<CtpBizMap> ctpBizMapList = bizMapManager.getBizMapByBizId(bizConfigBean.getId());
			
			List<Long> bizMapIdList = new ArrayList<>();
			
			for(CtpBizMap ctpBizMap : ctpBizMapList){
				bizMapIdList.add(ctpBizMap.getId());
			}
			
			bizMapManager.deleteBizMap(bizMapIdList);
		} catch (BusinessException e) {
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * Deletes by the ids assigned in importData, the same ids that saveImportData writes.
	 */
	@Override
	public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
		List<BizMapBo> bizMapBoList = businessDataBean.getBizMapBoList();
		
		List<Long> bizMapIdList = new ArrayList<>();
		
		for(BizMapBo bizMapBo : bizMapBoList){
			bizMapIdList.add(bizMapBo.getId());
		}
		
		bizMapManager.deleteBizMap(bizMapIdList);
	}

	/**
	 * Persists all maps built by importData in one call, and does nothing when the list is empty.
	 */
	@Override
	public void saveImportData(BusinessDataBean businessDataBean,List directSaveList) throws BusinessException {
		List<BizMapBo> bizMapBoList = businessDataBean.getBizMapBoList();

		if(Strings.isNotEmpty(bizMapBoList)){
			bizMapManager.saveAllBizMap4Cap4(bizMapBoList);
		}

	}

	/**
	 * Clears map items through clearMapItem4Cap4, then stores each map of the business with
	 * delFlag 0 and the activated state.
	 */
	@Override
	public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
		List<CtpBizMap> ctpBizMapList = bizMapManager.getBizMapByBizId(bizConfigBean.getId());

		if(Strings.isNotEmpty(ctpBizMapList)){

			bizMapManager.clearMapItem4Cap4(ctpBizMapList);

			for (CtpBizMap ctpBizMap : ctpBizMapList) {

				// Each map is read again by id, and that fresh copy is the one updated, not the
				// one returned by getBizMapByBizId.
				CtpBizMap cbm = bizMapManager.getBizMap(ctpBizMap.getId());
				cbm.setDelFlag(0);
				cbm.setState(Enums.BizMapState.activated.getKey());

				bizMapManager.updateBizMap(cbm);
			}
		}
	}


	/**
	 * Builds the export map of a business map, including its authorizations and items.
	 */
	public Map<String, Object> getJsonMap4BizExport(BusinessDataBean businessDataBean, BizMapBo bizMapBo) {
		// A null map yields an empty map.
		Map<String,Object> jsonMap= new HashMap<>(16);
		
		if(bizMapBo != null) {

            // The map, business, item and authorization ids pass through getRealId4Export, while
            // attId, orgId and moduleId are written as stored.
            jsonMap.put("id", businessDataBean.getRealId4Export(bizMapBo.getId()));
            jsonMap.put("name", bizMapBo.getName());
            jsonMap.put("bizId", businessDataBean.getRealId4Export(bizMapBo.getBizId()));
            jsonMap.put("attId", bizMapBo.getAttId());
            jsonMap.put("layoutType", bizMapBo.getLayoutType());
            jsonMap.put("delFlag", bizMapBo.getDelFlag());
            jsonMap.put("layout", bizMapBo.getLayout());
            jsonMap.put("state", bizMapBo.getState());
            jsonMap.put("htmlContent", bizMapBo.getHtmlContent());
            
            // Authorization export is guarded on its own: a BusinessException is logged, the
            // "formModuleAuth" key is left out, and items are still exported.
            try {
            	List<FormModuleAuth> formModuleAuthList = bizMapManager.getBizMapAuth(bizMapBo.getId());
				
            	List<Map<String, Object>> formModuleAuthMapList = new ArrayList<>();
                for(FormModuleAuth formModuleAuth: formModuleAuthList){
                	Map<String, Object> result = new HashMap<>();

                	result.put("id", businessDataBean.getRealId4Export(formModuleAuth.getId()));
                	// A null formId is written as an empty string.
                	result.put("formId", formModuleAuth.getFormId() == null ? "" : businessDataBean.getRealId4Export(formModuleAuth.getFormId()));
                	result.put("moduleName", formModuleAuth.getModuleName());
                	result.put("moduleType", formModuleAuth.getModuleType());
                	result.put("state", formModuleAuth.getState());
                	result.put("orgType", formModuleAuth.getOrgType());
                	result.put("orgId", formModuleAuth.getOrgId());
                	result.put("moduleId", formModuleAuth.getModuleId());
                	
                	// The name is resolved by the lookup for the org type, with getEntityOnlyById
                	// for any other type. It is stored as showName, which importData keeps for
                	// redirectBusiness. An unresolved organization is logged and exported without
                	// showName.
                	int orgType = formModuleAuth.getOrgType();
					V3xOrgEntity entity = null;
					if(Enums.FormModuleAuthOrgType.Member.getKey() == orgType){
						entity =  orgManager.getMemberById(formModuleAuth.getOrgId());
					}else if(Enums.FormModuleAuthOrgType.Department.getKey() == orgType){
						entity =  orgManager.getDepartmentById(formModuleAuth.getOrgId());
					}else if(Enums.FormModuleAuthOrgType.Team.getKey() == orgType){
						entity = orgManager.getTeamById(formModuleAuth.getOrgId());
					}else if(Enums.FormModuleAuthOrgType.Level.getKey() == orgType){
						entity =  orgManager.getLevelById(formModuleAuth.getOrgId());
					}else if(Enums.FormModuleAuthOrgType.Post.getKey() == orgType){
						entity =  orgManager.getPostById(formModuleAuth.getOrgId());
					}else if(Enums.FormModuleAuthOrgType.Account.getKey() == orgType){
						entity =  orgManager.getAccountById(formModuleAuth.getOrgId());
					}else{
						entity =  orgManager.getEntityOnlyById(formModuleAuth.getOrgId());
					}

					if(null!=entity){
						result.put("showName", entity.getName());
					}else{
						logger.info("通过组织机构"+formModuleAuth.getOrgId()+"找不到对应组织！");
					}

                	formModuleAuthMapList.add(result);
                }

				jsonMap.put("formModuleAuth", formModuleAuthMapList);
			} catch (BusinessException e) {
                logger.error(e.getMessage(),e);
            }

			List<BizMapItemBo> bizMapItemBoList = bizMapBo.getBizMapItem();
            // With no items the "bizMapItem" key is absent.
            if(Strings.isNotEmpty(bizMapItemBoList)){

    			List<Map<String, Object>> bizMapItemList = new ArrayList<>();

    			for(BizMapItemBo bizMapItemBo : bizMapItemBoList){

					Map<String, String> map = bizMapItemBo.getParams();
					String linkType = ParamUtil.getString(map,"linkType");

					// An item with a linkType is left out of the export when its sourceType is
					// query, report, document, or one of the listed bulletin, news, bbs or inquiry
					// sources. Items without a linkType are always kept.
					if(Strings.isNotEmpty(linkType)){
						int sourceType = ParamUtil.getInt(map,"sourceType");
						if(sourceType == com.rentedex.ctp.form.util.Enums.SourceType.SOURCE_TYPE_QUERY.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_REPORT.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_DOCUMENT.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_ADMIN_BUL.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_ADMIN_NEWS.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_ADMIN_BBS.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_ADMIN_INQUIRY.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_GROUP_BUL.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_GROUP_NEWS.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_GROUP_BBS.getKey()
								|| sourceType == Enums.SourceType.SOURCE_TYPE_GROUP_INQUIRY.getKey()){
							continue;
						}
					}



					Map<String, Object> bizMapItem = new HashMap<>(16);
					bizMapItem.put("id", businessDataBean.getRealId4Export(bizMapItemBo.getId()));
					bizMapItem.put("mapId", businessDataBean.getRealId4Export(bizMapItemBo.getMapId()));
					bizMapItem.put("title", bizMapItemBo.getTitle());
					bizMapItem.put("itemType", bizMapItemBo.getItemType());
					bizMapItem.put("url", bizMapItemBo.getUrl());
					bizMapItem.put("position", bizMapItemBo.getPosition());
					bizMapItem.put("param", bizMapItemBo.getParam());
					bizMapItem.put("orgId", bizMapItemBo.getOrgId());

					bizMapItemList.add(bizMapItem);
				}

				jsonMap.put("bizMapItem", bizMapItemList);
    		}
        }
    	
        return jsonMap;
	}

	/**
	 * The setters inject the four collaborators; each must be set before any method that uses it
	 * runs.
	 */
	public void setBizMapManager(BizMapManager bizMapManager) {
		this.bizMapManager = bizMapManager;
	}

	public void setBizMapItemManager(BizMapItemManager bizMapItemManager) {
		this.bizMapItemManager = bizMapItemManager;
	}

	public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
		this.formAuthModuleDAO = formAuthModuleDAO;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}
}
