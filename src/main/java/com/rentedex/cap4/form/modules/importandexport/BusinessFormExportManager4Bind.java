/*
 * Carries the unflow-template bindings (bind auths) of a form through an application export,
 * import and org redirect. exportData stores the form's bind info under "bindinfo", and importData
 * reads that map back into the form's bind bean, giving every bind, bind auth, module auth and
 * custom button a new id through businessDataBean.genNewIdByOldId and renaming table prefixes
 * through getOldAndNewStringMap. redirectForm then walks the imported bind auths and records every
 * org reference that orgManager can no longer find, keyed by location strings that begin with
 * "bind_". mergeRedirectData parses those same location strings to write the chosen replacements
 * back, so the location format in redirectForm and the parsing in mergeRedirectData must change
 * together. Flow forms are ignored by all four steps, and export, import and redirect also act
 * only when the export type is APPLICATION.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.button.CommonBtn;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums.AuthorizationDetailKey;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums.OrgRedirectOrgType;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Export manager for the bind section of a non-flow form; it depends on importData having filled
 * the bind's template map before redirectForm and mergeRedirectData read it.
 */
public class BusinessFormExportManager4Bind extends AbstractBusinessFormExportManager{

	private final Log LOGGER = CtpLogFactory.getLog(BusinessFormExportManager4Bind.class);
	/**
	 * Injected through setCap4FormCacheManager.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;

	public BusinessFormExportManager4Bind(){
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public Integer getSort() {
		return 4;
	} 

	@Override
	public void exportData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> formDataMap)
			throws BusinessException {
		BusinessEnums.ExportType exportType = businessDataBean.getExportType();
		// The same two-part check guards importData and redirectForm, so a bind section is only
		// written when it will also be read back.
		if (exportType.getKey().equals(BusinessEnums.ExportType.APPLICATION.getKey())&&!formBean.isFlowForm()){
			formDataMap.put("bindinfo", formBean.getBindInfo4Export(businessDataBean));
		}
	}

	@Override
	public void importData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> dataMap)
			throws BusinessException {
		BusinessEnums.ExportType exportType = businessDataBean.getExportType();
		if (exportType.getKey().equals(BusinessEnums.ExportType.APPLICATION.getKey())&&!formBean.isFlowForm()){
			// The map must hold "bindinfo" for this form type; a null here makes importBindInfo
			// fail when it reads the id.
			Map<String, Object> bindInfo = (Map<String, Object>)dataMap.get("bindinfo");
			FormBindBean bindBean = formBean.getBind();
			importBindInfo(bindBean,bindInfo,businessDataBean,formBean);
		}
	}

	private void importBindInfo(FormBindBean bindBean,Map<String, Object> bindInfo,BusinessDataBean businessDataBean,FormBean formBean){
		//old bind id
		String bindIdStr = String.valueOf(bindInfo.get("id"));
		Long oldBindId = Long.parseLong(bindIdStr);

		//new bind id
		Long newId = businessDataBean.genNewIdByOldId(oldBindId);
		// The new id comes from businessDataBean, which keeps the old-to-new mapping so later
		// lookups by the old id resolve to the same new id.
		bindBean.setId(newId);//set bind id

		List<String> logFields = (List<String>)bindInfo.get("logFieldList");
		if (Strings.isNotEmpty(logFields)){
			List<String> newLogFields = new ArrayList<String>();
			for (String fieldName:logFields){
				//字段id是否包含点，包含则处理
				if (fieldName.contains(".")){
					// Only the part before the first dot is the table name; for a value "t1.f2"
					// with t1 mapped to t9 the result is "t9.f2". String.replace changes every
					// occurrence of the table text in the value, not just the prefix.
					String tableName = fieldName.split("[.]")[0];
					fieldName = fieldName.replace(tableName,businessDataBean.getOldAndNewStringMap(tableName));
				}
				newLogFields.add(fieldName);
			}
			// New names are appended to the bean's existing log field list rather than replacing
			// it.
			bindBean.getLogFieldList().addAll(newLogFields);
		}
		List<Map<String, Object>> bindAuthList = (List<Map<String,Object>>)bindInfo.get("formBindAuthList");
		if (Strings.isNotEmpty(bindAuthList)){
			for (Map<String, Object> bindAuthMapInfo:bindAuthList){
				FormBindAuthBean bindAuth = new FormBindAuthBean();
				importBindAuthInfo(bindAuth,bindAuthMapInfo,businessDataBean,formBean);
				// Keyed by the new id as a string, which is the key redirectForm iterates over and
				// mergeRedirectData looks up.
				bindBean.getUnFlowTemplateMap().put(String.valueOf(bindAuth.getId()), bindAuth);
			}
		}
	}

	private void importBindAuthInfo(FormBindAuthBean bindAuth,Map<String, Object> bindAuthMapInfo,BusinessDataBean businessDataBean,FormBean formBean){
		//old bindAuth id
		String bindAuthIdStr = String.valueOf(bindAuthMapInfo.get("id"));
		Long oldBindAuthId = Long.parseLong(bindAuthIdStr);

		//new bindAuth id
		Long newId = businessDataBean.genNewIdByOldId(oldBindAuthId);
		// Like the bind id, the bind auth id is replaced by a mapped new id; the old id must parse
		// as a long.
		bindAuth.setId(newId);//set bindAuth id

		bindAuth.setName(String.valueOf(bindAuthMapInfo.get("name")));
		bindAuth.setFormId(formBean.getId());
		bindAuth.setCreator(AppContext.currentUserId());
		// One timestamp is used for both create and modify time, so a freshly imported bind auth
		// looks unmodified.
		String timeStr = Datetimes.formatNoTimeZone(new Date(), "yyyy-MM-dd HH:mm:ss.S");
		bindAuth.setCreateTime(timeStr);
		bindAuth.setModifyTime(timeStr);	
		bindAuth.setScanCodeInput(String.valueOf(bindAuthMapInfo.get("scanCodeInput")));
		bindAuth.setComments(bindAuthMapInfo.get("comments") == null ? "" : String.valueOf(bindAuthMapInfo.get("comments")));

		// Each exported list is copied into the matching list on the bean; the two boolean flags
		// differ per list exactly as passed here, so a new list needs its flags chosen to match
		// its kind.
		FormDesignUtil.setSimpleObj4Import((List<Map<String,Object>>)bindAuthMapInfo.get("showFieldList"),bindAuth.getShowFieldList(),false,businessDataBean,true);		
    	FormDesignUtil.setSimpleObj4Import((List<Map<String,Object>>)bindAuthMapInfo.get("orderByList"),bindAuth.getOrderByList(),false,businessDataBean,true);
    	FormDesignUtil.setSimpleObj4Import((List<Map<String,Object>>)bindAuthMapInfo.get("searchFieldList"),bindAuth.getSearchFieldList(),true,businessDataBean,true);
    	FormDesignUtil.setSimpleObj4Import((List<Map<String,Object>>)bindAuthMapInfo.get("authList"),bindAuth.getAuthList(),true,businessDataBean,false);
    	FormDesignUtil.setSimpleObj4Import((List<Map<String,Object>>)bindAuthMapInfo.get("updateAuthList"),bindAuth.getUpdateAuthList(),true,businessDataBean,false);
		FormDesignUtil.setSimpleObj4Import((List<Map<String, Object>>) bindAuthMapInfo.get("customAuthList"), bindAuth.getCustomAuthList(),false,businessDataBean,false);

    	List<SimpleObjectBean> authList = bindAuth.getAuthList();
		for(SimpleObjectBean simpleObjectBean : authList){
    		// Only the batch-update entry with a non-blank value is rewritten; its value is a
    		// comma-separated list of table-qualified field names.
    		if(FormBindAuthBean.AuthName.BATHUPDATE.getKey().equals(simpleObjectBean.getName())&&Strings.isNotBlank(simpleObjectBean.getValue())){
    			String batchField=simpleObjectBean.getValue();
    			Set<String> replaceTable = new HashSet<String>();
    			String[] fieldName=batchField.split(",");
    			for (String name:fieldName){
					//字段id是否包含点，包含则处理
					if (name.contains(".")){
						String tableName = name.split("[.]")[0];
						// Each distinct table is replaced once over the whole string, because one
						// replace already covers every field of that table; for "t1.a,t1.b,t2.c"
						// t1 is replaced on the first field and skipped on the second, and
						// replacing again would apply the mapping to text that was already mapped.
						if(!replaceTable.contains(tableName)){
							replaceTable.add(tableName);
							batchField = batchField.replace(tableName,businessDataBean.getOldAndNewStringMap(tableName));
						}
					}
    			}
    			simpleObjectBean.setValue(batchField);
    		}
    	}

		List<Map<String, Object>> moduleAuths = (List<Map<String, Object>>) bindAuthMapInfo.get("moduleAuthsList");
		if (Strings.isNotEmpty(moduleAuths)){
			for (Map<String, Object> authMap:moduleAuths){
				FormModuleAuth moduleAuth = new FormModuleAuth();
				// Module auth ids are remapped, while orgId below keeps the old value;
				// redirectForm later checks that old org id and mergeRedirectData swaps it if a
				// replacement is chosen.
				moduleAuth.setId(businessDataBean.genNewIdByOldId(Long.valueOf(Long.parseLong(String.valueOf(authMap.get("id"))))));
				moduleAuth.setFormId(formBean.getId());
				String moduleName = String.valueOf(authMap.get("moduleName"));
				// The module name is left unset when checkNull reports the exported text as empty.
				if (!StringUtil.checkNull(moduleName)){
					moduleAuth.setModuleName(moduleName);
				}
				moduleAuth.setModuleType(Integer.parseInt(String.valueOf(authMap.get("moduleType"))));
				moduleAuth.setState(Integer.parseInt(String.valueOf(authMap.get("state"))));
				moduleAuth.setOrgType(Integer.parseInt(String.valueOf(authMap.get("orgType"))));

				// The display name is kept as an extra attribute because redirectForm needs it to
				// describe and key a missing org.
				moduleAuth.putExtraAttr("showName", String.valueOf(authMap.get("showName")));
				moduleAuth.setOrgId(Long.parseLong(String.valueOf(authMap.get("orgId"))));

				Long oldModuleId = Long.parseLong(String.valueOf(authMap.get("moduleId")));
				// The module id is remapped through the same old-to-new table, so it points at the
				// newly imported module.
				Long newModuleId = businessDataBean.genNewIdByOldId(oldModuleId);
				moduleAuth.setModuleId(newModuleId);
				bindAuth.getModuleAuthList().add(moduleAuth);
				// Each module auth is held both by its bind auth and by businessDataBean.
				businessDataBean.addFormModuleAuth(moduleAuth);
			}
		}

		//条件公式
		Map<String, Object> formulaInfo = (Map<String, Object>) bindAuthMapInfo.get("formFormula");
		// The formula bean is built from conditionFormula, but only when formFormula is non-empty
		// and has a "value" key; if either part is missing the bind auth keeps no formula and
		// redirectForm skips its formula step.
		if (null != formulaInfo && formulaInfo.size() > 0 && formulaInfo.containsKey("value") && bindAuthMapInfo.containsKey("conditionFormula")) {
			Map<String, Object> formula = (Map<String, Object>) bindAuthMapInfo.get("conditionFormula");
			// The import helper returns a map, and the built formula bean is read from its "bo"
			// entry.
			FormFormulaBean formFormulaBean = (FormFormulaBean)FormDesignUtil.getFormulaFromMap4Import(businessDataBean,formula,formBean,1,false).get("bo");
			bindAuth.setFormFormulaBean(formFormulaBean);
		}

		//处理自定义按钮
		if (bindAuthMapInfo.containsKey("customBtnList") ) {
			List<Map<String, Object>> customBtnList = (List<Map<String, Object>>) bindAuthMapInfo.get("customBtnList");
			for (Map<String, Object> customBtn : customBtnList) {
				// 按钮
				CommonBtn btn = FormFieldUtil.getCustomBtnById(customBtn.get("type").toString());
				// Buttons whose type is not known are skipped and keep their old id, but they stay
				// in the list stored below.
				if (btn == null) {
					continue;
				}

				// ID格式为customBtn_oldId
				Long oldBtnId = Long.valueOf(customBtn.get("id").toString().replace("customBtn_", ""));
				Long newBtnId = businessDataBean.genNewIdByOldId(oldBtnId);
				customBtn.put("id", newBtnId.toString());

			}
			bindAuth.setCustomBtnList(customBtnList);
		}
		
		//表单的按钮顺序
		if(bindAuthMapInfo.containsKey("btnShowOrderList")){
			FormDesignUtil.setSimpleObj4Import((List<Map<String,Object>>)bindAuthMapInfo.get("btnShowOrderList"),
					bindAuth.getBtnShowOrderList(),false,businessDataBean,false);
		}else{
			//将bindAuth升级到后台
			FormDesignUtil.upgradeBindAuth(bindAuth);
		}
	}

	@Override
	public void redirectForm(FormBean formBean,
			BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean)
			throws BusinessException {
		BusinessEnums.ExportType exportType = businessDataBean.getExportType();
		// Prefix of every location recorded here; mergeRedirectData only handles template entries
		// whose location begins with it.
		String locationType = "bind_";
		if(exportType.getKey().equals(BusinessEnums.ExportType.APPLICATION.getKey())&&!formBean.isFlowForm()){
			OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
			// Values shared by every redirect detail of this form; templateName is overwritten for
			// each bind auth, so the map is copied into each detail map rather than stored itself.
			Map<String, String> valueShareMap = new HashMap<String, String>();
			valueShareMap.put("formName", formBean.getFormName());
			valueShareMap.put("formType", Enums.FormType.unFlowForm.getValue());

			Map<String, FormBindAuthBean> bindAuthBeanMap = formBean.getBind().getUnFlowTemplateMap();
			Iterator<Entry<String, FormBindAuthBean>> iterator = bindAuthBeanMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, FormBindAuthBean> entry = iterator.next();
				FormBindAuthBean bindAuthBean = (FormBindAuthBean) entry.getValue();
				valueShareMap.put("templateName", bindAuthBean.getName());

				// 重定向自定义查询项
				List<SimpleObjectBean> searchFieldList = bindAuthBean.getSearchFieldList();
				if(Strings.isNotEmpty(searchFieldList)){
					List<SimpleObjectBean> contFindField = new ArrayList<SimpleObjectBean>();
					for (SimpleObjectBean object : searchFieldList) {
						String fieldName = object.getName();
						// A qualified name "table.field" is reduced to its field part before the
						// lookup on the form.
						if (fieldName.contains(".")) {
							fieldName = fieldName.split("[.]")[1];
						}
						FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName, true);
						if (null == fieldBean) {
							// Search fields whose field no longer exists are collected and removed
							// after the loop, since removing from the list while iterating it with
							// for-each would throw ConcurrentModificationException.
							contFindField.add(object);
							continue;
						}
						FormFieldComEnum comEnum = fieldBean.getInputTypeEnum();
						String extAttrStr = object.getExtAttr("defaultValJOSN");
						// Only member, department and account fields (single or multi) can hold
						// org ids in their default value.
						if(comEnum.equals(FormFieldComEnum.EXTEND_MEMBER)||comEnum.equals(FormFieldComEnum.EXTEND_MULTI_MEMBER)||
								comEnum.equals(FormFieldComEnum.EXTEND_DEPARTMENT)||comEnum.equals(FormFieldComEnum.EXTEND_MULTI_DEPARTMENT)||
								comEnum.equals(FormFieldComEnum.EXTEND_ACCOUNT)||comEnum.equals(FormFieldComEnum.EXTEND_MULTI_ACCOUNT)){
							if (!StringUtil.checkNull(extAttrStr)) {
								@SuppressWarnings("rawtypes")
								Map defaultObj = (Map) JSONUtil.parseJSONString(extAttrStr, Map.class);
								// handOrgIds holds comma-separated org ids, and defaultVal holds
								// the matching display names in the same order, joined by "、".
								String oldValStr = String.valueOf(defaultObj.get("handOrgIds"));	
								if(!StringUtil.checkNull(oldValStr)){
									String[] oldVals = oldValStr.split(",");
									if (oldVals.length <= 0) {
										continue;
									}
									String[] oldShows = String.valueOf(defaultObj.get("defaultVal")).split("、");
									String orgType = "";
									if(comEnum.equals(FormFieldComEnum.EXTEND_MEMBER)||comEnum.equals(FormFieldComEnum.EXTEND_MULTI_MEMBER)){
										orgType = FormFieldComEnum.EXTEND_MEMBER.getKey();
									}else if(comEnum.equals(FormFieldComEnum.EXTEND_DEPARTMENT)||comEnum.equals(FormFieldComEnum.EXTEND_MULTI_DEPARTMENT)){
										orgType = FormFieldComEnum.EXTEND_DEPARTMENT.getKey();
									}else{
										orgType = FormFieldComEnum.EXTEND_ACCOUNT.getKey();
									}	
									// The org type key is passed through OrgRedirectOrgType before
									// the comparisons below, which then pick the matching
									// orgManager lookup.
									OrgRedirectOrgType t = OrgRedirectOrgType.getEnumByKey(orgType);
									orgType = t.getKey();
									int i = 0;
									for (String oldVal : oldVals) {
										// The counter is advanced before any continue, so it stays
										// aligned with the display names; with ids "11,22" and
										// names "A、B", a missing 22 gives i = 2 and the name
										// oldShows[1], "B".
										i++;
										Long oldValLong = Long.parseLong(oldVal);										
										if(FormFieldComEnum.EXTEND_MEMBER.getKey().equals(orgType)){
											// Orgs that still resolve need no redirect and are
											// skipped; only missing ones become result beans.
											if(null!=orgManager.getMemberById(oldValLong)){
												continue;
											}
										}else if(FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(orgType)){	
											if(null!=orgManager.getDepartmentById(oldValLong)){
												continue;
											}
										}else if(FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(orgType)){
											if(null!=orgManager.getAccountById(oldValLong)){
												continue;
											}
										}else{
											V3xOrgEntity entity = orgManager.getEntityAnyType(oldValLong);
											if (null != entity) {
												continue;
											}
										}
										BusinessRedirectResultBean4Template redirectResultBean = new BusinessRedirectResultBean4Template();										
										redirectResultBean.setSourceId(formBean.getId());
										// Location format read by mergeRedirectData: "bind_", the
										// bind auth id, "_defaultValJOSN_", then the field display
										// name.
										redirectResultBean.setLocation(locationType+bindAuthBean.getId()+"_"+"defaultValJOSN"+"_"+fieldBean.getDisplay());																				
										redirectResultBean.setOldValue4System(oldVal);
										String showVal = oldShows[i - 1];
										redirectResultBean.setOldValue4Show(showVal);
										// The key combines org type and display name, so the same
										// missing org found in several places is grouped under one
										// key.
										String key = BusinessRedirectDataBean.createKey(orgType, showVal);
										businessRedirectDataBean.addResultBean(key, redirectResultBean);
										Map<String, String> valueMap = new HashMap<String, String>();
										valueMap.put("location", "自定义查询项");
										valueMap.put("detail",fieldBean.getDisplay()+".缺省值");
										valueMap.putAll(valueShareMap);
										businessRedirectDataBean.addRedirectDetail(key, redirectResultBean.getCategory(), valueMap);
									}
								}
							}
						}
					}
					searchFieldList.removeAll(contFindField);
				}
				FormFormulaBean formulaBean = bindAuthBean.getFormFormulaBean();
				if (formulaBean != null) {
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.putAll(valueShareMap);
					valueMap.put("location", "操作范围");
					valueMap.put("detail", "");
					// The formula location is "bind_" plus the id with nothing after it;
					// mergeRedirectData relies on that to send these entries to its formula
					// branch.
					FormDesignUtil.redirectFormulaBean(formBean.getId(), (locationType+bindAuthBean.getId().toString()), formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Template.class);
				}
				
				// 重定向授权明细
				List<FormModuleAuth> moduleAuths = bindAuthBean.getModuleAuthList();
				for (FormModuleAuth moduleAuth : moduleAuths) {
					String orgId = String.valueOf(moduleAuth.getOrgId());
					Long oldValLong = Long.parseLong(orgId);
					int orgType = moduleAuth.getOrgType();
					// The org type stored on the module auth chooses which orgManager lookup
					// checks the old id; unknown types fall back to getEntityAnyType.
					if (Enums.FormModuleAuthOrgType.Member.getKey() == orgType) {
						if(null!=orgManager.getMemberById(oldValLong)){
							continue;
						}
					} else if (Enums.FormModuleAuthOrgType.Department.getKey() == orgType) {
						if(null!=orgManager.getDepartmentById(oldValLong)){
							continue;
						}
					} else if (Enums.FormModuleAuthOrgType.Team.getKey() == orgType) {
						if(null!=orgManager.getTeamById(oldValLong)){
							continue;
						}
					} else if (Enums.FormModuleAuthOrgType.Level.getKey() == orgType) {
						if(null!=orgManager.getLevelById(oldValLong)){
							continue;
						}
					} else if (Enums.FormModuleAuthOrgType.Post.getKey() == orgType) {
						if(null!=orgManager.getPostById(oldValLong)){
							continue;
						}
					} else {
						V3xOrgEntity entity = orgManager.getEntityAnyType(oldValLong);
						if (null != entity) {
							continue;
						}
					}
					String showName = String.valueOf((Object) moduleAuth.getExtraAttr("showName"));
					// Entries without an org id or a display name cannot be shown for redirect and
					// are dropped.
					if (StringUtil.checkNull(orgId) || StringUtil.checkNull(showName)) {
						continue;
					}
					BusinessRedirectResultBean4Authorization authorization = new BusinessRedirectResultBean4Authorization();
					authorization.setTemplateId(bindAuthBean.getId());
					// Marks the entry as an unflow template authorization; mergeRedirectData acts
					// only on entries with this type and finds the bind auth by templateId.
					authorization.setAuthorizationType(BusinessRedirectResultBean4Authorization.AuthorizationType.UNFLOW_TEMPLATE.name());
					authorization.setSourceId(formBean.getId());
					authorization.setOldValue4Show(showName);
					authorization.setOldValue4System(orgId);
					// 获取授权范围key
					Enums.FormModuleAuthOrgType type = Enums.FormModuleAuthOrgType.getFormModuleAuthOrgTypeByKey(moduleAuth.getOrgType());
					String key = BusinessRedirectDataBean.createKey(type.getText(), showName);
					businessRedirectDataBean.addResultBean(key, authorization);
					Map<String, String> valueMap = new HashMap<String, String>();
					valueMap.put(AuthorizationDetailKey.LOCATION.getKey(), "授权明细");
					valueMap.put(AuthorizationDetailKey.TYPE.getKey(), "无流程模板(" + formBean.getFormName() + ")");
					valueMap.put(AuthorizationDetailKey.AUTH_ITEM.getKey(), bindAuthBean.getName());
					businessRedirectDataBean.addRedirectDetail(key, authorization.getCategory(), valueMap);
				}
			}
		}
	}
	
	@Override
	public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, FormBean formBean)
			throws BusinessException {
		if(formBean.isFlowForm()){
			return;
		}
		List<Map<String, Object>> redirectMapList = redirectData.get(BusinessEnums.RedirectCategory.TEMPLATE
				.getKey());
		if (!Strings.isEmpty(redirectMapList)) {
			for (Map<String, Object> orgMap : redirectMapList) {
				String location = orgMap.get("location").toString();
				if (!location.startsWith("bind_")) {		
					continue;
				}
				
				// After the prefix is removed, a search-field location reads
				// "id_defaultValJOSN_display" and splits into three parts, while a formula
				// location is the id alone and contains no underscore.
				location = location.replace("bind_", "");	
				String[] locationArr = location.split("_");
				Long bindAuthId = Long.valueOf(locationArr[0]);
				FormBindAuthBean bindAuthBean = formBean.getBind().getUnFlowTemplateById(bindAuthId);
				if(location.contains("_")){
					List<SimpleObjectBean> searchFieldList = bindAuthBean.getSearchFieldList();
					if (Strings.isNotEmpty(searchFieldList)) {	
						String oldValue = orgMap.get("oldValue4System").toString();
						String oldName = orgMap.get("oldValue4Show").toString();
						String newValue = orgMap.get("newValue4System").toString();
						String newName = orgMap.get("newValue4Show").toString();
						// The third part is the field display name written by redirectForm; it is
						// compared with each search field's value.
						String field = locationArr[2];
						for (SimpleObjectBean object : searchFieldList) {
							if(object.getValue().equals(field)){
								String extAttrStr = object.getExtAttr("defaultValJOSN");
								// The org id and display name are swapped as plain text inside the
								// stored JSON, so every occurrence of the old id and old name in
								// that string is replaced.
								extAttrStr = extAttrStr.replace(oldValue, newValue).replace(oldName, newName);
								object.addExtAttr("defaultValJOSN", extAttrStr);
							}
						}
					}
					// Search-field locations never fall through to the formula handling.
					continue;
				}
				FormFormulaBean formulaBean = bindAuthBean.getFormFormulaBean();
				if(formulaBean !=null){
					String newValue = orgMap.get("newValue").toString();
					// The second element of the split result is the value used for the formula
					// update.
					newValue = FormDesignUtil.splitRole4OrgRedirect(newValue)[1];
					formulaBean.updateFormula4Bizrdirect(orgMap.get("oldValue").toString(), newValue);
				}
			}
		}
		// 合并授权明细
		List<Map<String, Object>> authRedirectMaps = redirectData.get(BusinessEnums.RedirectCategory.AUTHORIZATION.getKey());		
		if (!Strings.isEmpty(authRedirectMaps)){
			for (Map<String, Object> authRedirectMap : authRedirectMaps) {
				String authType = String.valueOf(authRedirectMap.get("authorizationType"));
				if (StringUtil.checkNull(authType)
						|| !authType.equals(BusinessRedirectResultBean4Authorization.AuthorizationType.UNFLOW_TEMPLATE.name())) {
					continue;
				}
				// The template id is the bind auth id recorded by redirectForm, looked up by its
				// string form.
				String bingAuthId = String.valueOf(authRedirectMap.get("templateId"));
				String oldOrgId = String.valueOf(authRedirectMap.get("oldValue4System"));
				if(StringUtil.checkNull(oldOrgId)){
					continue;
				}
				String newOrgId = String.valueOf(authRedirectMap.get("newValue4System"));
				// 修改授权明细里的授权人
				FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(bingAuthId);
				List<FormModuleAuth> moduleAuths = bindAuthBean.getModuleAuthList();
				for (FormModuleAuth moduleAuth : moduleAuths) {
					// Every module auth of the bind auth whose org id equals the old id gets the
					// new one; the new id must parse as a long.
					if (String.valueOf(moduleAuth.getOrgId()).equals(oldOrgId)) {
						moduleAuth.setOrgId(Long.parseLong(newOrgId));
					}
				}
			}
		}
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
}
