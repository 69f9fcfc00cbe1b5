/*
 * Builds the service-method definitions that expose a form to the data-magic engine: relation
 * lookups, create, update, distribute, feedback and query triggers, and outer triggers. Each
 * public builder returns a ServiceMethodConfig and writes the metadata objects it references into
 * a caller-supplied map keyed by object name, so that map is the state shared across a whole
 * service build. The same field name lists feed the argument configs, the input guides and the
 * "fieldLimit" attribute. A finished method can then be turned into a default implementation
 * mapping with setDefaultImplMapping or into a persistable entity with convertMethodToPo. Service
 * summaries, display info and stored field limits are derived from the same data.
 */
package com.rentedex.cap4.magic.business.create.utils;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.DefinitionRentedexServiceUtils;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.cap4.validity.ValidityUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.AttributeType;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.base.attr.ListAttrConfig;
import com.rentedex.datamagic.engine.domain.base.attr.MapAttrConfig;
import com.rentedex.datamagic.engine.domain.base.attr.ObjectAttrConfig;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.ConfigAnnotation;
import com.rentedex.datamagic.engine.domain.config.ConfigEnum;
import com.rentedex.datamagic.engine.domain.config.EntryAnnotation;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.config.EnumAnnotation;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.metadata.ObjAttributeDef;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;

/**
 * Stateless static helpers only; every method takes all it needs as arguments and keeps nothing
 * between calls.
 */
public class MagicCreateServiceUtils {
    private static final Log LOGGER = CtpLogFactory.getLog(MagicCreateServiceUtils.class);
    
	/**
	 * Private constructor so the helper class cannot be instantiated.
	 */
	private MagicCreateServiceUtils(){
	}
	
	/**
	 * Produces one implementation mapping per method config, in the same order as methodConfigs,
	 * by delegating to setDefaultImplMapping. A method that yields nothing to map still
	 * contributes an empty map, so the list size always equals the number of methods.
	 */
	public static List<Map<String, Object>> saveDefaultImpl(String bid, String version, List<ServiceMethodConfig> methodConfigs, MagicFormBean mfb){
		List<Map<String, Object>> mappingList = new ArrayList<Map<String,Object>>();
		for(ServiceMethodConfig smc : methodConfigs){
			mappingList.add(setDefaultImplMapping(smc, mfb));
		}
		return mappingList;
	}
	
	/**
	 * Returns a business id made of a four-character random prefix followed by an MD5 digest of
	 * the corporation id plus a random number. A blank corporation id fails with a
	 * BusinessException before anything is generated.
	 */
	public static String generateBusinessId() throws BusinessException{
			String corpId=ValidityUtil.MPLUS_CORP_ID;
			if(Strings.isBlank(corpId)){
				throw new BusinessException("无法获取企业唯一ID，确认是否可以设置云联证书");
			}
			// The prefix comes from getThirdHeader and the suffix from the digest, so two calls
			// for the same corporation still differ because both parts are random.
			String header = getThirdHeader(4);
			String uuIds = PrivateUtils.generateMD5(corpId+""+UUID.randomUUID().getLeastSignificantBits());
			return  header+uuIds;
	}
	
	/**
	 * Picks length characters uniformly from NAME using a fresh Random, one independent draw per
	 * position, so characters may repeat.
	 */
	private static String getThirdHeader(int length){
		StringBuilder sb = new StringBuilder();
		Random r = new Random();
		int nameSize = NAME.length();
		char[] chars = NAME.toCharArray();
		for(int x = 0; x < length; x++){
			int size = r.nextInt(nameSize);
			sb.append(chars[size]);
		}
		// A draw that equals "FFFF" ignoring case is rejected and the whole prefix is redrawn by a
		// recursive call; any other draw is returned at once.
		if(!sb.toString().equalsIgnoreCase("FFFF")){
			return sb.toString();
		}
		return getThirdHeader(length);
	}
    
    /**
     * Character pool sampled by getThirdHeader; each index from 0 to length minus 1 is equally
     * likely.
     */
    private static final String NAME = "ABCDEGHIJKLMNOPQRSTUVWXYZabcdeghijklmnopqrstuvwxyz123456789";
	
	/**
	 * Lists the business configurations whose owner matches the owner of the given form, as
	 * {"value": id, "name": name} maps for an authorization picker. An unknown formType, a missing
	 * "businessManager4" bean or a null config list each yield an empty list.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> getDefaultAuth(Long formId, String formType){
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try{
			MagicEnums.ServiceOwnerType st = MagicEnums.ServiceOwnerType.getEnumByType(formType);
			if(st != null){
				MagicFormBean mfb = new MagicFormBean(st, formId);
				Long ownerId = mfb.getOwnerId();
				BusinessManager businessManager4 = (BusinessManager)AppContext.getBean("businessManager4");
				if(businessManager4 != null){
					List<CapBizConfig> all  = businessManager4.findAllBizConfig();
					if(all != null){
						for(CapBizConfig i : all){
							// Null owners are skipped before equals is called, and Long.equals
							// means ownerId must be the same boxed type and value to match.
							if(i.getOwnerId() != null &&  i.getOwnerId().equals(ownerId)){
								Map<String, String> auth = new HashMap<String, String>();
								auth.put("value", String.valueOf(i.getId()));
								auth.put("name", i.getName());
								result.add(auth);
							}
						}
					}
				}
			}
		}catch(Exception e){
			
		}
		// Any exception thrown while reading the form or the configs is swallowed, so the caller
		// gets whatever entries had been collected up to that point, possibly none.
		return result;
	}
	
	/**
	 * Builds the "template" argument guide with one entry per form template. Each entry is named
	 * by the template's "id" and carries that id and its "displayName" as extra config, so the
	 * guide offers the form's templates as choices.
	 */
	private static ArgsConfigGuide setTemplate(MagicFormBean formBean) throws BusinessException{
		ArgsConfigGuide result = new ArgsConfigGuide();
		result.setArgsName("template");
		EntryAnnotation e = new EntryAnnotation();
		for(Map<String, Object> t : (List<Map<String, Object>>)formBean.getTemplates()){
			EntryConfigItem item = new EntryConfigItem();
			
			Map<String, Object> otherConfig = new HashMap<String, Object>();
			otherConfig.put("name", ParamUtil.getString(t, "id"));
			otherConfig.put("displayName", ParamUtil.getString(t, "displayName"));
			item.setName(ParamUtil.getString(t, "id"));
			item.setOtherConfig(otherConfig);
			e.addItem(item);
		}
		result.setGuide(e);
		return result;
	}
	/**
	 * Builds the "dataRight" argument guide from the form's authorizations that fit the method
	 * type. When no types apply or none are found, the guide is left unset and only the argument
	 * name is filled.
	 */
	@SuppressWarnings("unchecked")
	private static ArgsConfigGuide setDataRight(MagicFormBean formBean, MagicEnums.BusinessMethodType st){
		ArgsConfigGuide result = new ArgsConfigGuide(); 
		
		result.setArgsName("dataRight");
		
		List<String> viewOpertaionType = new ArrayList<String>();
		
		List<Map<String, Object>> data = null;
		// The operation types decide which authorizations are listed. Relation methods use show,
		// create uses add, update uses update, and distribute uses both add and update. Any other
		// type leaves data null.
		switch(st){
		case RELATION_USER:
		case RELATION:
		case RELATION_SYS:
			viewOpertaionType.add(Enums.FormAuthorizationType.show.getKey());
			data = formBean.getDataRight(viewOpertaionType);
			break;
		case TRIGGER_CREATE:
			viewOpertaionType.add(Enums.FormAuthorizationType.add.getKey());
			data = formBean.getDataRight(viewOpertaionType);
			break;
		case TRIGGER_UPDATE:
			viewOpertaionType.add(Enums.FormAuthorizationType.update.getKey());
			data = formBean.getDataRight(viewOpertaionType);
			break;
		case TRIGGER_DISTRIBUTE:
			viewOpertaionType.add(Enums.FormAuthorizationType.add.getKey());
			viewOpertaionType.add(Enums.FormAuthorizationType.update.getKey());
			data = formBean.getDataRight(viewOpertaionType);
			break;
		default:
			break;
		}
		// Each authorization map becomes an entry named by its "id" and is passed through whole as
		// the entry's extra config.
		if(data != null && !data.isEmpty()){
			EntryAnnotation e = new EntryAnnotation();
			for(Map<String, Object> t : data){
				EntryConfigItem item = new EntryConfigItem();
				item.setName(ParamUtil.getString(t, "id"));
				item.setOtherConfig(t);
				e.addItem(item);
			}
			result.setGuide(e);
		}
		return result;
	}
	
	
	/**
	 * Assembles the input guides for a trigger method, always starting with a "formData" guide
	 * over formDatas. Create then adds either a template or a data-right guide. Update also adds a
	 * "condition" guide over condition before the same choice. Every other type, distribute
	 * included, gets only a distribute data-right guide.
	 */
	private static List<ArgsConfigGuide> createTriggerArgsConfigGuide(MagicFormBean mfb, Collection<String> formDatas,Collection<String> condition,
			MagicEnums.BusinessMethodType st)	throws BusinessException {
		
		List<ArgsConfigGuide> result = new ArrayList<ArgsConfigGuide>();
		
		ArgsConfigGuide formData = new ArgsConfigGuide();
		formData.setArgsName("formData");
		formData.setGuide(createConfigItem(mfb, formDatas, st));
		
		result.add(formData);
		
		// condition is not read for create, so callers pass null there; for update it is iterated
		// and must not be null.
		if(MagicEnums.BusinessMethodType.TRIGGER_CREATE.equals(st)){
			if(mfb.triggerNeedTemplate()){
				//模板和权限只能选择其中的一种
				result.add(setTemplate(mfb));
			}else{
				result.add(setDataRight(mfb, MagicEnums.BusinessMethodType.TRIGGER_CREATE));
			}
		}else if(MagicEnums.BusinessMethodType.TRIGGER_UPDATE.equals(st)){
			ArgsConfigGuide conditionGuide = new ArgsConfigGuide();
			conditionGuide.setArgsName("condition");
			conditionGuide.setGuide(createConfigItem(mfb, condition, st));
			result.add(conditionGuide);
			
			if(mfb.triggerNeedTemplate()){
				//模板和权限只能选择其中的一种
				result.add(setTemplate(mfb));
			}else{
				result.add(setDataRight(mfb, MagicEnums.BusinessMethodType.TRIGGER_UPDATE));
			}
		}else{
			// This branch also catches any type that is neither create nor update, and always asks
			// for add-and-update authorizations.
			result.add(setDataRight(mfb, MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE));
		}
		
		
		return result;
	}

	/**
	 * Turns each resolvable field name into a form-field entry that shows the field's display name
	 * and carries the info from getFormFieldInfo for this method type. Names whose field bean
	 * reports isNull are dropped silently, so the guide may hold fewer entries than formFields.
	 */
	@SuppressWarnings({  "unchecked" })
	private static ConfigAnnotation createConfigItem(MagicFormBean mfb, Collection<String> formFields, MagicEnums.BusinessMethodType st){
		EntryAnnotation ca = new EntryAnnotation();
		for(String k : formFields){
			
			MagicFormFieldBean mffb = mfb.getFieldBeanByName(k);
			if(!mffb.isNull()){
				EntryConfigItem eci = new EntryConfigItem();
				eci.setName(k);
				eci.addName(new MagicDisplay(mffb.getDisplay()));
				eci.setInputType(new String[]{ConfigEnum.InputType.FORM_FIELD.getKey()});
				eci.setOtherConfig(mfb.getFormFieldInfo(mffb, st));
				ca.addItem(eci);
			}
		}
		
		return ca;
	}
	
	/**
	 * Returns a required radio-style enum annotation with no enum ids and an empty level map; the
	 * form bean argument does not affect the result.
	 */
	private static ConfigAnnotation createTriggerRight(MagicFormBean mfb){
		EnumAnnotation ea = new EnumAnnotation();
		ea.setEnumIds(new String[]{});
		ea.setRequired(1);
		ea.setStyle("radio");
		ea.setEnumLevel(new HashMap<Integer, Object>());
		
		return ea;
	}
	
	/**
	 * Builds the same required, empty radio enum annotation as createTriggerRight; the form bean
	 * is not read.
	 */
	private static ConfigAnnotation createTriggerTemplate(MagicFormBean mfb){
		EnumAnnotation ea = new EnumAnnotation();
		ea.setEnumIds(new String[]{});
		ea.setRequired(1);
		ea.setStyle("radio");
		ea.setEnumLevel(new HashMap<Integer, Object>());
		return ea;
	}
	
	/**
	 * Builds a relation (lookup) method. It always takes four inputs: a "condition" list of the
	 * relation condition object, "selectedToMasterDataId", "page" and "pageSize". It returns a
	 * custom object whose name comes from the business id, version and result field names. argsSet
	 * and resultSet are maps that each carry at least a "name" key, and resultSet must not be
	 * null.
	 */
	public static ServiceMethodConfig createRelation(String displayName, String name,
			String businessId, String version, Map<String, MetadataConfig> metadatas,  
			List<Map<String, Object>> argsSet, List<Map<String, Object>> resultSet) {
		 //关系接口
		List<ServiceArgumentConfig> argsConfig = new ArrayList<ServiceArgumentConfig>();
		 
		// The condition object name is computed once and used both for the "condition" argument's
		// entity type and for the standard condition metadata registered further down, which keeps
		// the two in step.
		String relationObjName = MagicPrivateUtils.getRelationConditionName(businessId, version);
		//需要有透传参数
		 ServiceArgumentConfig condition = new ServiceArgumentConfig();
		 condition.setType(AttributeType.Type.ListArray.getName());
		 MagicDisplay conditionDis = new MagicDisplay("条件");
		 condition.addName(conditionDis);
		 condition.setArgsName("condition");
		 ListAttrConfig mac = new ListAttrConfig();
		 mac.setEntityType(relationObjName);
		 condition.setLimitConfig(JSONUtil.toJSONString(mac));
		 argsConfig.add(condition);
		 
		 ServiceArgumentConfig selectedMasterDataId = new ServiceArgumentConfig();
		 selectedMasterDataId.setArgsName("selectedToMasterDataId");
		 selectedMasterDataId.setType(AttributeType.Type.String.getName());
		 MagicDisplay displayNameMasterDataId = new MagicDisplay("已经选择的数据ID");
		 selectedMasterDataId.addName(displayNameMasterDataId);
		 argsConfig.add(selectedMasterDataId);
		 
		 // page and pageSize share one Integer type name built from AttributeType.
		 String type = new AttributeType(AttributeType.Type.Integer).getName();
		 ServiceArgumentConfig page = new ServiceArgumentConfig();
		 page.setArgsName("page");
		 MagicDisplay displayNamePage = new MagicDisplay("分页属性-页");
		 page.addName(displayNamePage);
		 page.setType(type);
		 argsConfig.add(page);
		 
		 ServiceArgumentConfig pageSize = new ServiceArgumentConfig();
		 pageSize.setArgsName("pageSize");
		 MagicDisplay displayNameSize = new MagicDisplay("分页属性-每页显示多少数据");
		 pageSize.addName(displayNameSize);
		 pageSize.setType(type);
		 argsConfig.add(pageSize);
		
		//关系接口的metadata
		ReturnConfig rc = new ReturnConfig();
		rc.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig subDef = new ObjectAttrConfig();
		// A set of non-blank result names feeds both the result object name and the result
		// metadata. Duplicate names therefore collapse, and reordering resultSet does not change
		// the set.
		Set<String> resultKey = new HashSet<String>();
		for(Map<String, Object> resultSetEntry:resultSet){
			String resultItemName = ParamUtil.getString(resultSetEntry, "name", "");
			if(Strings.isNotBlank(resultItemName)){
				resultKey.add(resultItemName);
			}
		}
		// The return limit config names the result object and marks it custom, with its type equal
		// to its name, so the engine resolves it against the metadata written into metadatas.
		subDef.setName(MagicPrivateUtils.getRelationResultDataName(businessId, version,resultKey));
		subDef.setType(subDef.getName());
		subDef.setCustom(true);
		rc.setLimitConfig(JSONUtil.toJSONString(subDef));
		
		ServiceMethodConfig interfaceDefineEntity = new ServiceMethodConfig();
		interfaceDefineEntity.setMethodName(name);
		interfaceDefineEntity.setArgsConfig(argsConfig);
		interfaceDefineEntity.setReturnConfig(rc);
		interfaceDefineEntity.addName(new MagicDisplay(displayName));
		
		// With no argument fields the method is typed RELATION_USER, otherwise RELATION.
		// setDefaultImplMapping adds a dataRight mapping for both types.
		if(argsSet == null || argsSet.isEmpty()){
			interfaceDefineEntity.setServiceType(MagicEnums.BusinessMethodType.RELATION_USER.getName());
		}else{
			interfaceDefineEntity.setServiceType(MagicEnums.BusinessMethodType.RELATION.getName());
		}
		
		// The condition guide exists only when there are argument fields; entries with a blank
		// "name" are skipped, and each kept map is stored whole as extra config.
		if(argsSet != null && !argsSet.isEmpty()){
			List<ArgsConfigGuide> acg = new ArrayList<ArgsConfigGuide>(1);
			ArgsConfigGuide conditionGuide = new ArgsConfigGuide();
			conditionGuide.setArgsName("condition");
			EntryAnnotation eaa = new EntryAnnotation();
			for(Map<String, Object> r : argsSet){
				String rName = ParamUtil.getString(r, "name", "");
				if(Strings.isBlank(rName)){
					continue;
				}
				EntryConfigItem cItem = new EntryConfigItem();
				cItem.setName(rName);
				cItem.setOtherConfig(r);
				eaa.addItem(cItem);
			}
			conditionGuide.setGuide(eaa);
			acg.add(conditionGuide);
			interfaceDefineEntity.setArgsConfigGuide(acg);
		}
		 
		//写接口的metadata
		Map<String, MetadataConfig> config = MagicPrivateUtils.setRelationResultMetadatas(businessId, version, resultSet,resultKey);
		MetadataConfig conditionMetadata = DefinitionRentedexServiceUtils.getStandardRCondtion();
		conditionMetadata.setObjName(relationObjName);
		// With a null metadatas map the result and condition metadata are built but discarded, and
		// the method is still returned.
		if(metadatas != null){
			metadatas.putAll(config);
			metadatas.put(conditionMetadata.getObjName(), conditionMetadata);
		}
		
		
		// The result guide mirrors resultSet in order, skipping blank names; setDefaultImplMapping
		// later maps each of these names to itself.
		ResultConfigGuide rcg = new ResultConfigGuide();
		for(Map<String, Object> r : resultSet){
			String rName = ParamUtil.getString(r, "name", "");
			if(Strings.isBlank(rName)){
				continue;
			}
			EntryConfigItem cItem = new EntryConfigItem();
			cItem.setName(rName);
			cItem.setOtherConfig(r);
			rcg.addItem(cItem);
		}
		interfaceDefineEntity.setResultConfigGuide(rcg);
		return interfaceDefineEntity;
	}
	/**
	 * 用来提供默认接口实现的配置
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> setDefaultImplMapping(ServiceMethodConfig smc, MagicFormBean mfb){
		// Collects per-method mappings into methodMapping: result names, argument guides by name,
		// and data rights for relations. The table mapping is prepared first but attached only
		// when something was mapped, so a method with nothing to map returns an empty map with no
		// "methodName" or "otherSet".
		Map<String, Object> otherSet = new HashMap<String, Object>();
		otherSet.put("tableName", mfb.getFormTableMapping());
		String methodName = smc.getMethodName();
		Map<String, Object> methodMapping = new HashMap<String, Object>();
		
		// Result fields map to themselves; for example, guide entries "a" and "b" give
		// {"a":"a","b":"b"}.
		if(smc.getResultConfigGuide() != null && smc.getResultConfigGuide().getConfigList() != null){
			Map<String, String> resultMapping = new HashMap<String, String>();
			for(EntryConfigItem e : smc.getResultConfigGuide().getConfigList()){
				resultMapping.put(e.getName(), e.getName());
			}
			if(!resultMapping.isEmpty()){
				methodMapping.put("resultMapping", resultMapping);
			}
		}
		Map<String, Object> argsMapping = new HashMap<String, Object>();
		// Guides are recognised only by argument name. "condition" and "formData" guides are cast
		// to EntryAnnotation and their entry names mapped to themselves, while "dataRight" and
		// "template" take the form's own mappings. Other names are ignored.
		if(smc.getArgsConfigGuide() != null && !smc.getArgsConfigGuide().isEmpty()){
			for(ArgsConfigGuide s : smc.getArgsConfigGuide()){
				if("condition".equals(s.getArgsName())){
					Map<String, String> conditionMapping = new HashMap<String, String>();
					// The cast means a guide named "condition" or "formData" must hold an
					// EntryAnnotation, or this call throws ClassCastException.
					for(EntryConfigItem eci : ((EntryAnnotation)s.getGuide()).getConfigList()){
						conditionMapping.put(eci.getName(), eci.getName());
					}
					argsMapping.put("condition", conditionMapping);
				}else if("formData".equals(s.getArgsName())){  
					Map<String, String> formDataMapping = new HashMap<String, String>();
					for(EntryConfigItem eci : ((EntryAnnotation)s.getGuide()).getConfigList()){
						formDataMapping.put(eci.getName(), eci.getName());
					}
					argsMapping.put("formData", formDataMapping);
				}else if("dataRight".equals(s.getArgsName())){
					
					argsMapping.put("dataRight", mfb.getRightMapping());
				}else if("template".equals(s.getArgsName())){
					argsMapping.put("template", mfb.getTemplateMapping());
				}
			}
		}
		// Relation methods carry no "dataRight" guide from createRelation, so the form's right
		// mapping is added here for both relation types, replacing any value set in the loop.
		if(MagicEnums.BusinessMethodType.RELATION_USER.getName().equals(smc.getServiceType())
			||MagicEnums.BusinessMethodType.RELATION.getName().equals(smc.getServiceType())){
			argsMapping.put("dataRight", mfb.getRightMapping());
		}
		if(!argsMapping.isEmpty()){
			methodMapping.put("argsMapping", argsMapping);
		}
		
		// "methodName" and "otherSet" are attached only alongside real mappings, so an empty
		// result is the sign that a method needs no implementation mapping.
		if(!methodMapping.isEmpty()){
			methodMapping.put("methodName", methodName);
			methodMapping.put("otherSet", otherSet);
		}
		return methodMapping;
	}
	
	/**
	 * 使用原生表单构建内部关系接口
	 */
	public static ServiceMethodConfig createInternalRelation(MagicFormBean targetFormBean, Collection<String> resultFields, Collection<String> argsFields,
																			String displayName, String name,
																			String businessId,String version,Map<String, MetadataConfig> metadatas) throws BusinessException {
		// argsFields may be null, in which case the relation has no condition fields and
		// createRelation types it RELATION_USER. resultFields must not be null. Field info for
		// both lists is taken with the RELATION_USER type, and names that do not resolve are
		// skipped.
		List<Map<String, Object>> argsSet = new ArrayList<Map<String,Object>>();
		if(argsFields != null){
			for(String k : argsFields){
				MagicFormFieldBean ffb = targetFormBean.getFieldBeanByName(k);
				if(!ffb.isNull()){
					argsSet.add(targetFormBean.getFormFieldInfo(ffb, MagicEnums.BusinessMethodType.RELATION_USER));
				}
			}
		}
		List<Map<String, Object>> resultSet = new ArrayList<Map<String,Object>>();
		for(String k : resultFields){
			MagicFormFieldBean ffb = targetFormBean.getFieldBeanByName(k);
			if(!ffb.isNull()){
				resultSet.add(targetFormBean.getFormFieldInfo(ffb, MagicEnums.BusinessMethodType.RELATION_USER));
			}
		}
		// The metadata and guides come from createRelation. A show data-right guide is then
		// appended, because createRelation knows nothing about form authorizations.
		ServiceMethodConfig interfaceDefineEntity = createRelation(displayName, name, businessId, version, metadatas, argsSet, resultSet);
		interfaceDefineEntity.addArgumentConfigGuide(setDataRight(targetFormBean, MagicEnums.BusinessMethodType.RELATION));
		
 
		interfaceDefineEntity.addOtherAttr("resultKey", resultFields);
		interfaceDefineEntity.addOtherAttr("dataRight", targetFormBean.getDataRight());
		// Field limits start from the result fields; condition field limits are merged after, so a
		// name in both lists keeps the condition entry.
		Map<String, String> limit = MagicPrivateUtils.getFieldLists(targetFormBean, resultFields, MagicEnums.BusinessMethodType.RELATION);
		if(argsFields != null && !argsFields.isEmpty()){	
			interfaceDefineEntity.addOtherAttr("condition", argsFields);
			limit.putAll(MagicPrivateUtils.getFieldLists(targetFormBean, argsFields, MagicEnums.BusinessMethodType.RELATION));
		}
		interfaceDefineEntity.addOtherAttr("fieldLimit", limit);
		interfaceDefineEntity.addOtherAttr("tableName", targetFormBean.getFormTableMapping());
		return interfaceDefineEntity;
	}

	

	/**
	 * Builds the create-trigger method: a "formData" list argument whose element type is derived
	 * from the fill-back names, plus either a "template" or a "dataRight" argument. It returns a
	 * list of the create result object. Every fill-back name must resolve to a field, because the
	 * owner table is read without a null or isNull check.
	 */
	public static ServiceMethodConfig createTriggerCreate(MagicFormBean targetFormBean,
			Collection<String> fillBackNames, String displayName, String name,
			String bid, String version, Map<String, MetadataConfig> metadatas) throws BusinessException {
		
		List<ServiceArgumentConfig> argsConfig = new ArrayList<ServiceArgumentConfig>();
		
		//按字段所属表分组
		Map<String, List<MagicFormFieldBean>> formFieldSort = new HashMap<String, List<MagicFormFieldBean>>();
		// Fields are grouped by owner table so the argument metadata can be split per table; for
		// example, names a and b on the main table and c on a sub-table give two groups
		// {main:[a,b], sub:[c]}.
		for(String names : fillBackNames){
			MagicFormFieldBean field = targetFormBean.getFieldBeanByName(names);
			List<MagicFormFieldBean> tempFieldSet = formFieldSort.get(field.getOwnerTableName());
			if(tempFieldSet == null){
				tempFieldSet = new ArrayList<MagicFormFieldBean>();
				formFieldSort.put(field.getOwnerTableName(), tempFieldSet);
			}
			tempFieldSet.add(field);
		}
		//输入参数metadata
		Map<String, MetadataConfig> metaDataMap = MagicPrivateUtils.setTriggerCreateArgs(bid,version, targetFormBean, formFieldSort);
		// Any metadata entry keyed by a fill-back field name is removed before merging, so only
		// the object-level entries reach the shared map.
		for(String names : fillBackNames){
			metaDataMap.remove(names);
		}
		//输出集合metadata
		MetadataConfig returnObj = MagicPrivateUtils.getCreateReturnObj(bid, version, targetFormBean.getId());
		metaDataMap.put(returnObj.getObjName(), returnObj);
		if(metadatas != null){
			metadatas.putAll(metaDataMap);
		}
		// The argument element type name is computed from the fill-back names again and must match
		// the object name produced inside setTriggerCreateArgs for the engine to resolve it.
		String argsName = MagicPrivateUtils.getArgsObjName(bid, version, fillBackNames);
		
		ServiceArgumentConfig formData = new ServiceArgumentConfig();
		formData.setArgsName("formData");
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(argsName);
		formData.setType(AttributeType.Type.ListArray.getName());
		formData.setLimitConfig(JSONUtil.toJSONString(lac));
		MagicDisplay formDataDisp = new MagicDisplay("表单数据");
		formData.addName(formDataDisp);
		argsConfig.add(formData);
		
		// Only one of template or data right is offered as an argument;
		// createTriggerArgsConfigGuide makes the same choice, so the arguments and the guide stay
		// consistent.
		if(targetFormBean.triggerNeedTemplate()){
			//模板和权限只能选择其中的一种
			ServiceArgumentConfig templateArgs = new ServiceArgumentConfig();
			templateArgs.setArgsName("template");
			templateArgs.setType(AttributeType.Type.Long.getName());
			MagicDisplay templateName = new MagicDisplay("模版Id");
			templateArgs.addName(templateName);
			argsConfig.add(templateArgs);
		}else{
			ServiceArgumentConfig rightArgs = new ServiceArgumentConfig();
			rightArgs.setArgsName("dataRight");
			rightArgs.setType(AttributeType.Type.String.getName());
			MagicDisplay templateName = new MagicDisplay("权限Id");
			rightArgs.addName(templateName);
			argsConfig.add(rightArgs);
		}
		
		ReturnConfig rc = new ReturnConfig();
		rc.setType(AttributeType.Type.ListArray.getName());
		ListAttrConfig oac = new ListAttrConfig();
		oac.setEntityType(returnObj.getObjName());
		String limitConfig = JSONUtil.toJSONString(oac);
		rc.setLimitConfig(limitConfig);
		
		ServiceMethodConfig interfaceDefineEntity = new ServiceMethodConfig();
		interfaceDefineEntity.setMethodName(name);
		interfaceDefineEntity.setArgsConfig(argsConfig);
		interfaceDefineEntity.setReturnConfig(rc);
		interfaceDefineEntity.addName(new MagicDisplay(displayName));
		
		
		interfaceDefineEntity.setServiceType(MagicEnums.BusinessMethodType.TRIGGER_CREATE.getName());
		interfaceDefineEntity.addOtherAttr("fillback", fillBackNames);
		interfaceDefineEntity.addOtherAttr("dataRight", targetFormBean.getDataRight());
		// fieldLimit holds per-field limits for the fill-back fields, computed with the create
		// type.
		interfaceDefineEntity.addOtherAttr("fieldLimit", MagicPrivateUtils.getFieldLists(targetFormBean, fillBackNames, MagicEnums.BusinessMethodType.TRIGGER_CREATE));
		interfaceDefineEntity.addOtherAttr("tableName", targetFormBean.getFormTableMapping());
		List<Map<String, Object>> templates = (List<Map<String, Object>>)targetFormBean.getTemplates();
		interfaceDefineEntity.addOtherAttr("templates", templates);
		// The guide is built last with TRIGGER_CREATE and no condition set;
		// createTriggerDistribution relies on replacing it.
		interfaceDefineEntity.setArgsConfigGuide(createTriggerArgsConfigGuide(targetFormBean, fillBackNames, null, MagicEnums.BusinessMethodType.TRIGGER_CREATE));

		return interfaceDefineEntity;
	}

	/**
	 * Reuses the whole create-trigger build, metadata registration included, then retypes the
	 * method as distribute. It also adds feedback result fields and records the feedback method
	 * name under "feedback_id".
	 */
	public static ServiceMethodConfig createTriggerDistribution(MagicFormBean targetFormBean,
			Collection<String> fillBackNames, Collection<String> feedBackFieldNames, String displayName, String name, String bid,
			String version, Map<String, MetadataConfig> metadatas,final String feedbackMethodName) throws BusinessException {
		ServiceMethodConfig method = createTriggerCreate(targetFormBean, fillBackNames, displayName, name, bid, version, metadatas);
		// The create guide is cleared and replaced by a distribute guide, whose data right lists
		// add-and-update authorizations instead of add only.
		method.getArgsConfigGuide().clear();
		method.setArgsConfigGuide(createTriggerArgsConfigGuide(targetFormBean, fillBackNames, null, MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE));
		method.setServiceType(MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getName());
		method.addOtherAttr("fillback", fillBackNames);
		method.addOtherAttr("dataRight", targetFormBean.getDataRight());
		method.addOtherAttr("resultKey", feedBackFieldNames);
		method.addOtherAttr("feedback_id", feedbackMethodName);
		// Field limits cover feedback fields first and fill-back fields second, in one list, so
		// both kinds are constrained. Duplicates are passed through as they are.
		List<String> copyFillBack = new ArrayList<String>();
		copyFillBack.addAll(feedBackFieldNames);
		copyFillBack.addAll(fillBackNames);
		Map<String, String> limit = MagicPrivateUtils.getFieldLists(targetFormBean, copyFillBack, MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE);
		
		method.addOtherAttr("fieldLimit", limit);
		method.addOtherAttr("tableName", targetFormBean.getFormTableMapping());
		ResultConfigGuide rcg = new ResultConfigGuide();
		// Each feedback field becomes a result entry; its field info is taken with the create
		// type, and the name is not checked before getFormFieldInfo is called.
		for(String k : feedBackFieldNames){
			MagicFormFieldBean ffb = targetFormBean.getFieldBeanByName(k);
			EntryConfigItem cItem = new EntryConfigItem();
			cItem.setName(k);
			cItem.setOtherConfig(targetFormBean.getFormFieldInfo(ffb, MagicEnums.BusinessMethodType.TRIGGER_CREATE));
			rcg.addItem(cItem);
		}
		method.setResultConfigGuide(rcg);
		return method;
	}

	/**
	 * Builds the feedback method, which takes a "dataId" list of strings and a "dataRight" string
	 * and returns a list of the shared query result object. metadatas must not be null here
	 * because it is written to directly.
	 */
	public static ServiceMethodConfig createTriggerFeedBack(MagicFormBean targetFormBean,
			Collection<String> feedBackFieldNames,String displayName, String name
			, String bid,String version,Map<String, MetadataConfig> metadatas) {
		ServiceMethodConfig interfaceDefineEntity = new ServiceMethodConfig();
		
		//按字段所属表分组
		Map<String, List<MagicFormFieldBean>> feedBackFieldBean = new HashMap<String, List<MagicFormFieldBean>>();
		
		// Groups the feedback fields by owner table the same way as the trigger builders, skipping
		// names whose bean is null.
		for(String field : feedBackFieldNames){
			MagicFormFieldBean currentFieldBean = targetFormBean.getFieldBeanByName(field);
			if(currentFieldBean == null){
				continue;
			}
			String ownerTableName = currentFieldBean.getOwnerTableName();
			List<MagicFormFieldBean> tempFieldSet = feedBackFieldBean.get(ownerTableName);
			if(tempFieldSet == null){
				tempFieldSet = new ArrayList<MagicFormFieldBean>();
				feedBackFieldBean.put(ownerTableName, tempFieldSet);
			}
			tempFieldSet.add(currentFieldBean);
			feedBackFieldNames.add(currentFieldBean.getName());
		}
		
		//需要一个手输dataId和权限Id的
		List<ServiceArgumentConfig> argsConfig = new ArrayList<ServiceArgumentConfig>();
		
		// dataId is a list whose elements are plain strings, so the limit config names the String
		// type rather than a metadata object.
		ServiceArgumentConfig dataIdArgs = new ServiceArgumentConfig();
		dataIdArgs.setArgsName("dataId");
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(AttributeType.Type.String.getName());
		String limitConfig = JSONUtils.getJSonString(lac);
		dataIdArgs.setType(AttributeType.Type.ListArray.getName());
		dataIdArgs.setLimitConfig(limitConfig);
		MagicDisplay dataIdDis = new MagicDisplay("数据ID");
		dataIdArgs.addName(dataIdDis);
		argsConfig.add(dataIdArgs);
		
		ServiceArgumentConfig rightArgs = new ServiceArgumentConfig();
		rightArgs.setArgsName("dataRight");
		rightArgs.setType(AttributeType.Type.String.getName());
		MagicDisplay templateName = new MagicDisplay("新建权限Id  如果没有新建权限 则可能不会返回数据");
		rightArgs.addName(templateName);
		argsConfig.add(rightArgs);
		
		interfaceDefineEntity.setServiceType(MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getName());
		interfaceDefineEntity.setMethodName(name);
		//写接口的metadata
		Map<String, MetadataConfig> config = MagicPrivateUtils.setFeedBackResult(bid, version, targetFormBean, feedBackFieldNames, feedBackFieldBean);
		// The feedback metadata and the query result object are both registered. The query result
		// object name depends only on business id and version, so createTriggerQuery registers the
		// same key.
		metadatas.putAll(config);
		MetadataConfig mc = MagicPrivateUtils.setQueryReturnObj(bid, version);
		metadatas.put(mc.getObjName(), mc);
		
		interfaceDefineEntity.addOtherAttr("resultKey", feedBackFieldNames);
		interfaceDefineEntity.addOtherAttr("dataRight", targetFormBean.getDataRight());
		Map<String, String> limit = MagicPrivateUtils.getFieldLists(targetFormBean, feedBackFieldNames, MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK);
		interfaceDefineEntity.addOtherAttr("fieldLimit", limit);
		interfaceDefineEntity.addOtherAttr("tableName", targetFormBean.getFormTableMapping());
		interfaceDefineEntity.addName(new MagicDisplay(displayName));
		interfaceDefineEntity.setArgsConfig(argsConfig);
		
		ReturnConfig rc = new ReturnConfig();
		rc.setType(AttributeType.Type.ListArray.getName());
		lac = new ListAttrConfig();
		lac.setEntityType(mc.getObjName());
		limitConfig = JSONUtils.getJSonString(lac);
		rc.setLimitConfig(limitConfig);
		interfaceDefineEntity.setReturnConfig(rc);
		
		return interfaceDefineEntity;
	}

	/**
	 * Builds the display map for a service provider: source kind, target table and form info, the
	 * non-empty method mappings stored in ext1, and identity and status fields. Form sources
	 * require p.getSource() to be a numeric form id, since Long.parseLong throws otherwise.
	 */
	public static Map<String, Object> showServiceImplInfo(String serviceName, MagicServiceProviderPO p)
			throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		if(MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())
				||MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(p.getSourceType())){
			// The owner type is looked up with the provider's source type, which assumes both
			// enums share these type codes.
			MagicFormBean mfb = new MagicFormBean(MagicEnums.ServiceOwnerType.getEnumByType(p.getSourceType()), Long.parseLong(p.getSource()));
			Map<String, String> targetFormInfo = new HashMap<String, String>();
			if(!mfb.isNull()){
				targetFormInfo.put("id", String.valueOf(mfb.getId()));
				BusinessManager businessManager4 = (BusinessManager)AppContext.getBean("businessManager4");
				// Only native forms are prefixed with their business config name, as
				// "(business)form"; the other form source uses the plain form name.
				if(MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())){
					BizConfigBean biz = businessManager4.findBizConfigByFormId(mfb.getId());
					if(biz != null){
						targetFormInfo.put("name", "(" + biz.getName() + ")"  + mfb.getFormName());
					}else{
						targetFormInfo.put("name", mfb.getFormName());
					}
				}else{
					targetFormInfo.put("name", mfb.getFormName());
				}
				
				targetFormInfo.put("type", mfb.getType().getType());
				result.put("targetTableName", "CAP."+mfb.getFormName());
			}else{
				result.put("targetTableName", "-");
			}
			result.put("targetInfo", targetFormInfo);
			result.put("type", "表单");
		}else if(MagicEnums.ProviderType.DEFAULT_DEE.getType().equals(p.getSourceType())){
			result.put("type", "DEE任务");
			result.put("provider", "-");
		}else{
			result.put("type", "外部系统");
			result.put("targetTableName", p.getSource());
		}
		
		
		// ext1 is parsed as a JSON list of mapping maps; null or empty entries such as those from
		// setDefaultImplMapping are dropped. A blank ext1 yields an empty list rather than no key.
		if(Strings.isNotBlank(p.getExt1())){
			List<Map<String, Object>> methodMapping = JSONUtils.parseJSonStr_Class(p.getExt1(), List.class);
			List<Map<String, Object>> checkNull = new ArrayList<Map<String,Object>>();
			for(Map<String, Object> x : methodMapping){
				if(x == null || x.isEmpty()){
					continue;
				}
				checkNull.add(x);
			}
			result.put("methodMapping", checkNull);
		}else{
			result.put("methodMapping", Collections.EMPTY_LIST);
		}
		
		result.put("businessId", p.getBusinessId());
		result.put("version", p.getVersionId());
		result.put("id", String.valueOf(p.getId()));
		result.put("name", p.getDisplayName());
		result.put("serviceName", serviceName);
		result.put("status", p.getStatus());
		// statusText is looked up from the stored status code through the provider status enum.
		result.put("statusText", MagicEnums.ProviderStatus.valueOfType(p.getStatus()).getText() );
		
		return result;
	}

	/**
	 * Flattens a method config into a persistable interface entity. The return config, argument
	 * config, guides and other attributes are stored as JSON strings, and the name is the
	 * locale-matched display. Dates are set to now, and the cache update version is written into
	 * ext3.
	 */
	public static MagicInterfaceDefineEntity convertMethodToPo(String ownerType, String owner, String bid, String version, ServiceMethodConfig method) {
		MagicInterfaceDefineEntity result = new MagicInterfaceDefineEntity();
		result.setIdIfNew();
		if(method.getResultConfigGuide() != null){
			result.setResultConfigGuide(JSONUtils.getJSonString(method.getResultConfigGuide()));
		}
		result.setResultConfig(JSONUtils.getJSonString(method.getReturnConfig()));
		result.setName(getDefaultDisplay(method.getDisplayName()));
		result.setDescription(getDefaultDisplay(method.getDes()));
		if(method.getArgsConfig() != null){
			result.setArgsConfig(JSONUtils.getJSonString(method.getArgsConfig()));
		}
		result.setMethodName(method.getMethodName());
		result.setBusinessId(bid);
		result.setVersionId(version);
		result.setCategory(MagicEnums.CertificateType.Private_certificate.getKey());
		result.setCreateDate(DateUtil.currentDate());
		result.setModifyDate(result.getCreateDate());
		// The stored service type is the numeric or short type of the enum found by the method's
		// service type name.
		result.setServiceType(MagicEnums.BusinessMethodType.valueOfName(method.getServiceType()).getType());
		result.setSubType(ownerType);
		// A form id is set only for the two form owner types and only when owner is numeric, so
		// other owners leave it unset.
		if((MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(ownerType) ||MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(ownerType))
				&& MagicPrivateUtils.isNumeric(owner)){
			result.setFormId(Long.parseLong(owner));
		}
		result.setExt1(JSONUtils.getJSonString(method.getOtherAttr()));
		// ext3 records the cache initializer's latest update version at conversion time.
		result.setExt3(String.valueOf(CAP4MagicCacheInitializer.getLatestUpdateVersion()));
		if(method.getArgsConfigGuide() != null){
			result.setArgsConfigGuide(JSONUtil.toJSONString(method.getArgsConfigGuide()));
		}
		if(method.getResultConfigGuide() != null){
			result.setResultConfigGuide(JSONUtil.toJSONString(method.getResultConfigGuide()));
		}
		// When descriptions exist, the description ends as the first description's text regardless
		// of locale, replacing the locale-matched value set above.
		if(method.getDes() != null && !method.getDes().isEmpty()){
			result.setDescription(method.getDes().get(0).getText());
		}
		
		
		return result;
	}
	
	/**
	 * Picks the display whose language and country both equal the current locale's, else falls
	 * back to the first display, and returns "" for null or empty input. For example, with locale
	 * zh_CN a display with language zh and empty country does not match, so the first entry is
	 * returned.
	 */
	private static String getDefaultDisplay(List<MagicDisplay> allDisplay){
		if(allDisplay == null || allDisplay.isEmpty()){
			return "";
		}
		Locale locale = AppContext.getLocale();
		for(MagicDisplay m : allDisplay){
			if(locale.getLanguage().equals(m.getLanguage())
					&& locale.getCountry().equals(m.getCountry())){
				return m.getText();
			}
		}
		return allDisplay.get(0).getText();
	}

	/**
	 * 创建表单对应的服务摘要，包含所有Metadata
	 */
	public static  MagicServiceSummary createServiceSummary(String business, String version,
			MagicFormBean formBean, Map<String, MetadataConfig> allMetadatas, MagicEnums.CertificateType certificateType) {
		// Creates an internal-business summary for the form, owned by its type and id and created
		// by the current user, with every metadata object serialized as one JSON list.
		MagicServiceSummary mss = new MagicServiceSummary();
		mss.setIdIfNew();
		mss.setBusinessId(business);
		mss.setBusinessVersion(version);
		mss.setBusinessType(MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey());
		mss.setCertificateType(certificateType.getKey());
		
		mss.setOwnerType(formBean.getType().getType());
		mss.setOwner(String.valueOf(formBean.getId()));
		mss.setNameDisplay(formBean.getFormName());
		// Only the map's values are serialized; the object names that key the map are already
		// inside each metadata config.
		mss.setMetadata(JSONUtils.getJSonString(allMetadatas.values()));
		mss.setCreateId(AppContext.currentUserId());
		mss.setCreateDate(DateUtil.currentDate());
		mss.setModifyDate(mss.getCreateDate());
		mss.setAuthorizationType(MagicEnums.ServiceAuthType.USERDEFINED.getKey());
		
		// The default authorization is the list of business configs sharing the form's owner, as
		// computed by getDefaultAuth.
		mss.setAuthorizationInfo(JSONUtils.getJSonString(getDefaultAuth(formBean.getId(), formBean.getType().getType())));
		
		return mss;
	}

	/**
	 * 用来构造查询接口实体
	 */
	public static ServiceMethodConfig createTriggerQuery(String bId, String vId, Map<String, MetadataConfig> metadataConfigMap) {
		// Builds the query method, which takes "resultFields" (a list of field name strings) and
		// "condition" (a String-to-Object map) and returns a list of the query result object. It
		// also registers the feedback value object; the map must be non-null.
		ServiceMethodConfig result = new ServiceMethodConfig();
		MetadataConfig mc = MagicPrivateUtils.setQueryReturnObj(bId, vId);
		metadataConfigMap.put(mc.getObjName(), mc);
		
		MetadataConfig feedbackItem = MagicPrivateUtils.getFeedBackValueObj(bId, vId);
		metadataConfigMap.put(feedbackItem.getObjName(), feedbackItem);
		
		List<ServiceArgumentConfig> args = new ArrayList<ServiceArgumentConfig>();
		ServiceArgumentConfig resultListArgs = new ServiceArgumentConfig();
		resultListArgs.setArgsName("resultFields");
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(AttributeType.Type.String.getName());
		
		String limitConfig = JSONUtils.getJSonString(lac);
		resultListArgs.setType(AttributeType.Type.ListArray.getName());
		resultListArgs.setLimitConfig(limitConfig);
		MagicDisplay dataIdDis = new MagicDisplay("需要返回结果字段列表");
		resultListArgs.addName(dataIdDis);
		args.add(resultListArgs);
		
		//需要有透传参数
		 ServiceArgumentConfig condition = new ServiceArgumentConfig();
		 condition.setType(AttributeType.Type.Map.getName());
		 MagicDisplay conditionDis = new MagicDisplay("条件");
		 condition.addName(conditionDis);
		 condition.setArgsName("condition");
		 MapAttrConfig mac = new MapAttrConfig();
		 mac.setKeyType(AttributeType.Type.String.getName());
		 mac.setVelueType(AttributeType.Type.Object.getName());
		 condition.setLimitConfig(JSONUtils.getJSonString(mac));
		 args.add(condition);
		
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.ListArray.getName());
		lac = new ListAttrConfig();
		lac.setEntityType(mc.getObjName());
		limitConfig = JSONUtils.getJSonString(lac);
		returnConfig.setLimitConfig(limitConfig);
		// The method name is "m" plus the MD5 of the business id only, so every version of one
		// business shares the same query method name.
		String methodName = "m" + PrivateUtils.generateMD5(bId);
		result.setArgsConfig(args);
		result.setMethodName(methodName);
		
		result.setReturnConfig(returnConfig);
		result.setServiceType(MagicEnums.BusinessMethodType.QUERY.getName());
		result.addName(new MagicDisplay("查询接口"));
		return result;
	}

	/**
	 * 此方法用来创建更新接口
	 */
	public static ServiceMethodConfig createTriggerUpdate(MagicFormBean targetFormBean, Set<String> fillBackNames,
			Set<String> conditionFieldSet, String displayName, String name, String bid, String version, Set<String> allQuerySet,Map<String, MetadataConfig> metadatas)
			throws BusinessException {
		// Builds the update-trigger method. Its arguments are formData, newline, remindUser,
		// either template or dataRight, and fromDataId. It returns a list of the create result
		// object. Both fillBackNames and conditionFieldSet must resolve field by field, and
		// fillBackNames is changed in place.
		List<ServiceArgumentConfig> argsConfig = new ArrayList<ServiceArgumentConfig>();
		
		// A null allQuerySet becomes an immutable empty set, so the addAll and the
		// "allFormulaFields" attribute below still work.
		if(allQuerySet == null){
			allQuerySet = Collections.EMPTY_SET;
		}
		//按字段所属表分组
		Map<String, List<MagicFormFieldBean>> formFieldSort = new HashMap<String, List<MagicFormFieldBean>>();
		for(String names : fillBackNames){
			MagicFormFieldBean field = targetFormBean.getFieldBeanByName(names);
			List<MagicFormFieldBean> tempFieldSet = formFieldSort.get(field.getOwnerTableName());
			if(tempFieldSet == null){
				tempFieldSet = new ArrayList<MagicFormFieldBean>();
				formFieldSort.put(field.getOwnerTableName(), tempFieldSet);
			}
			tempFieldSet.add(field);
		}
		
		// Fill-back metadata is produced the same way as for create, with entries keyed by field
		// names removed before merging.
		Map<String, MetadataConfig> metadata = MagicPrivateUtils.setTriggerCreateArgs(bid,version, targetFormBean, formFieldSort);
		for(String names : fillBackNames){
			metadata.remove(names);
		}
		if(metadatas != null){
			metadatas.putAll(metadata);
		}
		// Condition fields are grouped by owner table separately, because their metadata is built
		// by setTriggerConditionArgs rather than the create path.
		Map<String, List<MagicFormFieldBean>> conditionFieldBeans = new HashMap<String, List<MagicFormFieldBean>>();
		
		for(String s : conditionFieldSet){
			MagicFormFieldBean field = targetFormBean.getFieldBeanByName(s);
			List<MagicFormFieldBean> tempFieldSet = conditionFieldBeans.get(field.getOwnerTableName());
			if(tempFieldSet == null){
				tempFieldSet = new ArrayList<MagicFormFieldBean>();
				conditionFieldBeans.put(field.getOwnerTableName(), tempFieldSet);
			}
			tempFieldSet.add(field);
		}
		// Condition metadata and the result object are merged only when metadatas is non-null; the
		// return config still names the result object either way.
		Map<String, MetadataConfig> conditionMapping = MagicPrivateUtils.setTriggerConditionArgs(bid, version, targetFormBean, conditionFieldBeans);

		//输出集合metadata
		MetadataConfig returnObj = MagicPrivateUtils.getCreateReturnObj(bid, version, targetFormBean.getId());
		if(null != metadatas){
			metadatas.putAll(conditionMapping);
			metadatas.put(returnObj.getObjName(), returnObj);
		}
		String argsName = MagicPrivateUtils.getArgsObjName(bid, version, fillBackNames);
		ServiceArgumentConfig formData = new ServiceArgumentConfig();
		formData.setArgsName("formData");
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(argsName);
		formData.setType(AttributeType.Type.ListArray.getName());
		formData.setLimitConfig(JSONUtil.toJSONString(lac));
		MagicDisplay formDataDisp = new MagicDisplay("表单数据");
		formData.addName(formDataDisp);
		argsConfig.add(formData);
		
		// newline and remindUser are integer flags; they have no guide entries and no field
		// limits.
		ServiceArgumentConfig newlineArgs = new ServiceArgumentConfig();
		newlineArgs.setArgsName("newline");
		newlineArgs.setType(AttributeType.Type.Integer.getName());
		MagicDisplay newlineName = new MagicDisplay("新增明细行");
		newlineArgs.addName(newlineName);
		argsConfig.add(newlineArgs);
		
		ServiceArgumentConfig remindUserArgs = new ServiceArgumentConfig();
		remindUserArgs.setArgsName("remindUser");
		remindUserArgs.setType(AttributeType.Type.Integer.getName());
		MagicDisplay remindUserArgsName = new MagicDisplay("未匹配到满足条件的数据时，提醒用户");
		remindUserArgs.addName(remindUserArgsName);
		argsConfig.add(remindUserArgs);
		
		if(targetFormBean.triggerNeedTemplate()){
			//模板和权限只能选择其中的一种
			ServiceArgumentConfig templateArgs = new ServiceArgumentConfig();
			templateArgs.setArgsName("template");
			templateArgs.setType(AttributeType.Type.Long.getName());
			MagicDisplay templateArgsName = new MagicDisplay("模版Id");
			templateArgs.addName(templateArgsName);
			argsConfig.add(templateArgs);
		}else{
			ServiceArgumentConfig rightArgs = new ServiceArgumentConfig();
			rightArgs.setArgsName("dataRight");
			rightArgs.setType(AttributeType.Type.String.getName());
			MagicDisplay rightArgsName = new MagicDisplay("权限Id");
			rightArgs.addName(rightArgsName);
			argsConfig.add(rightArgs);
		}
		
		// fromDataId carries the id of the source data as a string.
		ServiceArgumentConfig targetDataId = new ServiceArgumentConfig();
		targetDataId.setArgsName("fromDataId");
		targetDataId.setType(AttributeType.Type.String.getName());
		MagicDisplay targetDataIdName = new MagicDisplay("数据来源ID");
		targetDataId.addName(targetDataIdName);
		argsConfig.add(targetDataId);
		
		ServiceMethodConfig interfaceDefineEntity = new ServiceMethodConfig();
		interfaceDefineEntity.setMethodName(name);
		interfaceDefineEntity.setServiceType(MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getName());
		interfaceDefineEntity.addName(new MagicDisplay(displayName));
		interfaceDefineEntity.setArgsConfig(argsConfig);
		
		ReturnConfig rc = new ReturnConfig();
		rc.setType(AttributeType.Type.ListArray.getName());
		ListAttrConfig oac = new ListAttrConfig();
		oac.setEntityType(returnObj.getObjName());
		String limitConfig = JSONUtil.toJSONString(oac);
		rc.setLimitConfig(limitConfig);
		interfaceDefineEntity.setReturnConfig(rc);
		
		interfaceDefineEntity.addOtherAttr("fillback", fillBackNames);
		interfaceDefineEntity.addOtherAttr("condition", conditionFieldSet);
		interfaceDefineEntity.addOtherAttr("dataRight", targetFormBean.getDataRight());
		
		// The query fields are added to the caller's fillBackNames set itself. From here the field
		// limits and the formData guide cover fill-back plus query fields, whereas
		// setTriggerCreateArgs and getArgsObjName above saw only the original names.
		fillBackNames.addAll(allQuerySet);
		Map<String, String> limit = MagicPrivateUtils.getFieldLists(targetFormBean, fillBackNames, MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
		
		limit.putAll(MagicPrivateUtils.getFieldLists(targetFormBean, conditionFieldSet, MagicEnums.BusinessMethodType.TRIGGER_UPDATE));
		
		interfaceDefineEntity.addOtherAttr("allFormulaFields", allQuerySet);
		
		interfaceDefineEntity.addOtherAttr("fieldLimit", limit);
		interfaceDefineEntity.addOtherAttr("tableName", targetFormBean.getFormTableMapping());
		
		// Templates are recorded only when the form uses templates, unlike create, which records
		// them always.
		if(targetFormBean.triggerNeedTemplate()){
			List<Map<String, Object>> templates = (List<Map<String, Object>>)(targetFormBean).getTemplates();
			interfaceDefineEntity.addOtherAttr("templates", templates);
		}
		
		// The guide gets the extended fill-back set and the condition set, producing formData,
		// condition, then template or data-right guides.
		interfaceDefineEntity.setArgsConfigGuide(createTriggerArgsConfigGuide(targetFormBean, fillBackNames, conditionFieldSet, MagicEnums.BusinessMethodType.TRIGGER_UPDATE));

		return interfaceDefineEntity;
	}

	/**
	 * 用来创建外部触发接口
	 * @param triggerFormDatas 更新和创建所需要的字段
	 * @param triggerResultFormDatas 返回参数字段
	 * @param triggerConditionDatas 条件字段
	 */
	public static ServiceMethodConfig createOutTrigger(List<Map<String, Object>> triggerFormDatas, List<Map<String, Object>> triggerResultFormDatas,
			List<Map<String, Object>> triggerConditionDatas, String displayName, String name, String businessId, Map<String, MetadataConfig> metadatas, String version)
			throws BusinessException {
		// Builds an outer trigger from field description maps, each with at least a "name" key.
		// formData and condition arguments are created only when their lists are non-empty. The
		// return value is always a list of result objects with dataId, success, msg and data.
		// metadatas must be non-null.
		ServiceMethodConfig interfaceDefineEntity = new ServiceMethodConfig();
		interfaceDefineEntity.setMethodName(name);
		interfaceDefineEntity.setServiceType(MagicEnums.BusinessMethodType.OUTERTRGGER.getName());
		interfaceDefineEntity.addName(new MagicDisplay(displayName));
		
		List<ArgsConfigGuide> argsConfigGuides = new ArrayList<ArgsConfigGuide>();
		
		// One limit map collects every named field as its JSON description; form data, then
		// condition, then result fields are written in that order, so a later list wins for a
		// shared name.
		Map<String, String> limit = new HashMap<String, String>();
		
		// The formData argument is typed as a custom object whose name is derived from the
		// form-data field names, and the matching metadata is registered under that name.
		if(triggerFormDatas != null && !triggerFormDatas.isEmpty()){
			//formdata有数据才会被构造
			MetadataConfig formDataMetadata = createOuterTriggerOrgsMetadata(businessId, version, triggerFormDatas, "formData");
			ServiceArgumentConfig formData = new ServiceArgumentConfig();
			formData.addDes(new MagicDisplay("表单数据"));
			formData.setArgsName("formData");
			formData.setType(AttributeType.Type.Customization.getName());
			ObjectAttrConfig oac = new ObjectAttrConfig();
			oac.setType(formDataMetadata.getObjName());
			oac.setName(formDataMetadata.getObjName());
			oac.setCustom(true);
			String limitConfig = JSONUtils.getJSonString(oac);
			formData.setLimitConfig(limitConfig);
			
			metadatas.put(formDataMetadata.getObjName(), formDataMetadata);
			interfaceDefineEntity.addArgumentConfig(formData);
			
			
			//构建并放入argsConfigGuide
			argsConfigGuides.add(putArgsGuideForOutTrigger(triggerFormDatas,businessId,version,"formData"));
			
			List<String> formDataNames = new ArrayList<String>(triggerFormDatas.size());
			for(Map<String, Object> item : triggerFormDatas){
				String name_temp = ParamUtil.getString(item, "name","");
				if(Strings.isNotBlank(name_temp)){
					limit.put(name_temp, JSONUtils.getJSonString(item));
					formDataNames.add(name_temp);
				}
			}
			interfaceDefineEntity.addOtherAttr("formData", formDataNames);
		}
		
		if(triggerConditionDatas != null && !triggerConditionDatas.isEmpty()){
			//条件有数据才会被构造
			MetadataConfig formDataMetadata = createOuterTriggerOrgsMetadata(businessId, version, triggerConditionDatas, "condition");
			ServiceArgumentConfig formData = new ServiceArgumentConfig();
			formData.addDes(new MagicDisplay("表单数据"));
			formData.setArgsName("condition");
			// Unlike formData, the condition argument is typed Object while still pointing its
			// limit config at the generated condition metadata.
			formData.setType(AttributeType.Type.Object.getName());
			ObjectAttrConfig oac = new ObjectAttrConfig();
			oac.setType(formDataMetadata.getObjName());
			oac.setCustom(true);
			oac.setName(formDataMetadata.getObjName());
			String limitConfig = JSONUtils.getJSonString(oac);
			formData.setLimitConfig(limitConfig);
			
			metadatas.put(formDataMetadata.getObjName(), formDataMetadata);
			interfaceDefineEntity.addArgumentConfig(formData);
			
			//构建并放入argsConfigGuide
			argsConfigGuides.add(putArgsGuideForOutTrigger(triggerConditionDatas,businessId,version, "condition"));
			
			
			List<String> conditionNames = new ArrayList<String>(triggerConditionDatas.size());
			for(Map<String, Object> item : triggerConditionDatas){
				String name_temp = ParamUtil.getString(item, "name","");
				if(Strings.isNotBlank(name_temp)){
					limit.put(name_temp, JSONUtils.getJSonString(item));
					conditionNames.add(name_temp);
				}
			}
			interfaceDefineEntity.addOtherAttr("condition", conditionNames);
		}
		
		// Result data metadata is built up attribute by attribute in the loop below and named only
		// after all names are known.
		MetadataConfig resultDataConfigMetada = new MetadataConfig();
		interfaceDefineEntity.setArgsConfigGuide(argsConfigGuides);
		
		List<String> resultNames = null;
		// Result fields with blank names are skipped. The rest feed the limit map, the result
		// guide and the result data metadata, each field typed Object and shown by its
		// "displayName".
		if(triggerResultFormDatas != null && !triggerResultFormDatas.isEmpty()){
			ResultConfigGuide  resultConfigGuide = new ResultConfigGuide();
			
			resultNames = new ArrayList<String>(triggerResultFormDatas.size());
			for(Map<String, Object> r : triggerResultFormDatas){
				String rName = ParamUtil.getString(r, "name", "");
				if(Strings.isBlank(rName)){
					continue;
				}
				
				limit.put(rName, JSONUtils.getJSonString(r));
				resultNames.add(rName);
				EntryConfigItem item = new EntryConfigItem();
				item.setName(rName);
				item.setOtherConfig(r);
				resultConfigGuide.addItem(item);
				
				ObjAttributeDef oad = new ObjAttributeDef();
				String chName = ParamUtil.getString(r, "displayName", "");
				MagicDisplay rdisplayName =new MagicDisplay(chName);
				oad.addName(rdisplayName);
				oad.setName(rName);
				oad.setType(AttributeType.Type.Object.getName());
				resultDataConfigMetada.addAttr(oad);
			}
			interfaceDefineEntity.setResultConfigGuide(resultConfigGuide);
			interfaceDefineEntity.addOtherAttr("resultKey", resultNames);
		}else{
			// With no result fields the names list is an immutable empty list; it is only read
			// from then on, for object naming.
			resultNames = Collections.EMPTY_LIST;
		}
		
		// The result data object is named from its field names, so two triggers with the same
		// business, version and result fields share one metadata key.
		resultDataConfigMetada.setObjName(MagicPrivateUtils.getObjName("outTriggerResultDataObj", businessId, version, resultNames));
		metadatas.put(resultDataConfigMetada.getObjName(), resultDataConfigMetada);
		
		interfaceDefineEntity.addOtherAttr("fieldLimit", limit);
		
		ReturnConfig rc = new ReturnConfig();
		rc.addDes(new MagicDisplay("这是返回值描述"));
		rc.setType(AttributeType.Type.ListArray.getName());
		ListAttrConfig subDef = new ListAttrConfig();
		// The returned list's element object wraps the result data object under its "data"
		// attribute, and is registered so the return limit config can resolve it.
		MetadataConfig reultMetadata = createOutTriggerReturnMagicObj(businessId, version,resultDataConfigMetada.getObjName(), resultNames);
		metadatas.put(reultMetadata.getObjName(), reultMetadata);
		subDef.setEntityType(reultMetadata.getObjName());
		rc.setLimitConfig(JSONUtil.toJSONString(subDef));
		
		
		interfaceDefineEntity.setReturnConfig(rc);
		return interfaceDefineEntity;
	}
	
	/**
	 * 用来构造外部触发返回值
	 */
	public static MetadataConfig createOutTriggerReturnMagicObj(String businessId, String versionId, String dataObjName, List<String> fieldsNames){
		//这里是返回值中的字段
		String objName = MagicPrivateUtils.getObjName("outTriggerResultObj", businessId, versionId, fieldsNames);
		// The return object always has four attributes: dataId (Long), success (Integer), msg
		// (String) and data, a custom object typed by dataObjName, which must be registered
		// separately.
		MetadataConfig r = new MetadataConfig();
		r.setObjName(objName);
		ObjAttributeDef dataId = new ObjAttributeDef();
		dataId.addName(new MagicDisplay("数据id"));
		dataId.setName("dataId");
		dataId.setType(AttributeType.Type.Long.getName());
		r.addAttr(dataId);
		
		ObjAttributeDef success = new ObjAttributeDef();
		success.addName(new MagicDisplay("成功失败状态"));
		success.setName("success");
		success.setType(AttributeType.Type.Integer.getName());
		r.addAttr(success);
		
		ObjAttributeDef msg = new ObjAttributeDef();
		msg.addName(new MagicDisplay("信息"));
		msg.setName("msg");
		msg.setType(AttributeType.Type.String.getName());
		r.addAttr(msg);
		
		ObjAttributeDef data = new ObjAttributeDef();
		data.addName(new MagicDisplay("行数据"));
		data.setName("data");
		data.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig subDef = new ObjectAttrConfig();
		subDef.setName(dataObjName);
		subDef.setType(subDef.getName());
		subDef.setCustom(true);
		data.setLimitConfig(JSONUtil.toJSONString(subDef));
		r.addAttr(data);
		
		return r;
	}

	/**
	 * 为外部触发接口创建入参的metadata
	 */
	private static MetadataConfig createOuterTriggerOrgsMetadata(String businessId,String version,  List<Map<String, Object>> data, String type){
		//从data中获取form field
		Set<String> names = new HashSet<String>(data.size());
		// Each non-blank-named field becomes an Object-typed attribute that carries its whole
		// description as JSON limit config and its "displayName" when present.
		MetadataConfig result = new MetadataConfig();
		for(Map<String, Object> item : data){
			String forDataItemName = ParamUtil.getString(item, "name", "");
			if(Strings.isNotBlank(forDataItemName)){
				names.add(forDataItemName);
				
				ObjAttributeDef oad = new ObjAttributeDef();
				oad.setType(AttributeType.Type.Object.getName());
				String limitConfig = JSONUtils.getJSonString(item);
				oad.setLimitConfig(limitConfig);
				
				String displayName = ParamUtil.getString(item, "displayName", "");
				if(Strings.isNotBlank(displayName)){
					oad.addName(new MagicDisplay(displayName));
				}
				oad.setName(forDataItemName);
				
				result.addAttr(oad);
			}
		}
		// The object name comes from the deduplicated name set, so repeated names or a different
		// input order give the same object name as the set would.
		String objName = MagicPrivateUtils.getArgsObjName(businessId, version, names);
		result.setObjName(objName);
		
		return result;
	}

	/**
	 * 构造外部触发的入参guide
	 */
	private static ArgsConfigGuide putArgsGuideForOutTrigger(List<Map<String, Object>> triggerDatas, String businessId, String version, String argsName){
		// Builds the argument guide for one outer-trigger argument, one entry per field map,
		// carrying the map as extra config and its "inputType" as the only input type.
		ArgsConfigGuide formDataConfigGuide = new ArgsConfigGuide();
		
		formDataConfigGuide.setArgsName(argsName);
		ConfigAnnotation ca = new EntryAnnotation();
		List<EntryConfigItem> argsConfigItems = new ArrayList<EntryConfigItem>();
		Set<String> names = new HashSet<String>();
		// Unlike the metadata builder, blank names are not filtered here, so an entry with name ""
		// is kept; an empty list leaves the annotation with no config list set.
		for(Map data : triggerDatas){
			EntryConfigItem entryConfigItem = new EntryConfigItem();
			entryConfigItem.setName(ParamUtil.getString(data, "name",""));
			entryConfigItem.setOtherConfig(data);
			// A missing "inputType" gives a one-element array holding "", not an empty array.
			entryConfigItem.setInputType(new String[]{(ParamUtil.getString(data, "inputType",""))});
			argsConfigItems.add(entryConfigItem);
			((EntryAnnotation)ca).setConfigList(argsConfigItems);
		}
		formDataConfigGuide.setGuide(ca);
		return formDataConfigGuide;
	}
	
	/**
	 * Refreshes stored enum field limits against the current form definition and returns the
	 * rewritten JSON. Null input, a null form, or a missing or empty "fieldLimit" returns oldLimit
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static String updateFieldLimit(String oldLimit, FormBean fb){
		if(oldLimit == null || fb == null){
			return oldLimit;
		}
		// The stored JSON is an object whose "fieldLimit" maps each field name to a JSON string
		// describing that field, as written by the builders above.
		Map<String, Object> limitMap = (Map<String, Object>)JSONUtil.parseJSONString(oldLimit, Map.class);
		Map<String, Object> fieldLimit = (Map<String, Object>)(limitMap.get("fieldLimit"));
		
		if(fieldLimit == null || fieldLimit.isEmpty()){
			return oldLimit;
		}
		
		// Select, image select, radio and image radio are treated as enum inputs.
		List<String> enumInputTypes = new ArrayList<String>();
		enumInputTypes.add(FormFieldComEnum.SELECT.getKey());
		enumInputTypes.add(FormFieldComEnum.IMAGE_SELECT.getKey());
		enumInputTypes.add(FormFieldComEnum.RADIO.getKey());
		enumInputTypes.add(FormFieldComEnum.IMAGE_RADIO.getKey());
		Map<String, Map<String, Object>> newFieldLimit = new HashMap<String,  Map<String, Object>>();
		for(Map.Entry<String, Object> entry : fieldLimit.entrySet()){
			String key = entry.getKey();
			// Each limit value is re-parsed from its string form into a map so its "value" can be
			// changed.
			Map<String, Object> value = (Map<String, Object>)JSONUtil.parseJSONString(entry.getValue().toString(), Map.class);
			FormFieldBean ffb = fb.getFieldBeanByName(key);
			
			// The enum id is replaced only when the stored limit and the current form field are
			// both enum inputs. A field missing from the form, or one that changed to a non-enum
			// input, keeps its stored value.
			if(
					 	value != null
					 	&& ffb != null
					 	&& enumInputTypes.contains(value.get("inputType"))
					 	&& enumInputTypes.contains(ffb.getInputType())
					 	){
				value.put("value", ffb.getEnumId());
			}
			// Every entry is kept, changed or not, so the rewritten limit has the same keys as the
			// original.
			newFieldLimit.put(key, value);
		}
		
		// The rewritten fieldLimit holds nested maps rather than JSON strings, so the serialized
		// result embeds each field's limit as an object.
		limitMap.put("fieldLimit", newFieldLimit);
		return JSONUtil.toJSONString(limitMap);
	}
	
}
