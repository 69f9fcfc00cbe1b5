/*
 * Builds in-memory definitions for a generated service: method signatures (name, display name,
 * arguments, return type) as ServiceMethodConfig and entity shapes as MetadataConfig. The pieces
 * are linked only by entity names written as plain strings. A ListAttrConfig or ObjectAttrConfig
 * names a type such as "CreateResultData", "QueryCondition" or "DataPageList", and a metadata
 * builder elsewhere in the class sets that same string with setObjName. Each builder creates new
 * objects on every call and keeps no static state, so callers may change a result freely. main
 * shows the required assembly: method configs go into a ServiceConfig, every entity they reference
 * goes into one Metadata, and both are handed to the template generator.
 */
package com.rentedex.cap4.magic.utils;

import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.datamagic.engine.domain.AttributeType;
import com.rentedex.datamagic.engine.domain.base.GenerationException;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.base.attr.ListAttrConfig;
import com.rentedex.datamagic.engine.domain.base.attr.MapAttrConfig;
import com.rentedex.datamagic.engine.domain.base.attr.ObjectAttrConfig;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.metadata.ObjAttributeDef;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.service.GenerateService;
import com.rentedex.datamagic.engine.service.impl.GenerateServiceImplByTemplate;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Static factory methods only; nothing is cached, so renaming an entity means changing both the
 * setObjName call and every string that refers to it.
 */
public class DefinitionRentedexServiceUtils {
	
	/**
	 * Only main writes to this logger, when code generation throws a GenerationException.
	 */
	private static final Log LOGGER = CtpLogFactory.getLog(DefinitionRentedexServiceUtils.class);
	
	/**
	 * Defines the "FieldValueData" entity: one cell value plus its field name, display text,
	 * attachment flag, enum JSON, attachment string and the ids of the row and sub-row it belongs
	 * to. getTriggerFeedBackReturn uses it as the value type of its maps.
	 */
	public static MetadataConfig getRentedexFeedBackValueObj() {
		MetadataConfig	mc = new MetadataConfig();
		mc.setObjName("FieldValueData");
		
		// Typed Object so that a cell can carry any value; display holds the text form as a
		// String.
		ObjAttributeDef att = new ObjAttributeDef();
		att.setName("value");
		att.setType(AttributeType.Type.Object.getName());
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setType(AttributeType.Type.String.getName());
		att.setName("fieldName");
		MagicDisplay md = new MagicDisplay("单元格名称");
		att.addName(md);
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("display");
		att.setType(AttributeType.Type.String.getName());
		mc.addAttr(att);
		
		// Integer rather than Boolean; its display text gives 1 for an attachment and 0 otherwise.
		att = new ObjAttributeDef();
		att.setName("isAttach");
		att.setType(AttributeType.Type.Integer.getName());
		md = new MagicDisplay("是否是附件 ，1 表示是，0  表示不是");
		att.addName(md);
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("enums");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("枚举json");
		att.addName(md);
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("attachments");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("附件");
		att.addName(md);
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("id");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("数据唯一标识");
		att.addName(md);
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("subDataId");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("子数据唯一标识");
		att.addName(md);
		mc.addAttr(att);
		
		return mc;
	}
	
	/**
	 * Describes "triggerFeedBack": it takes a list of data ids and a right id and returns a list
	 * of FeedBackResultData, the entity built by getTriggerFeedBackReturn.
	 */
	public static ServiceMethodConfig getStandardFeedBackMethod() {
		ServiceMethodConfig result = new ServiceMethodConfig();
		result.setMethodName("triggerFeedBack");
		MagicDisplay des = new MagicDisplay("反馈结果");
		result.addName(des);
		
		ServiceArgumentConfig magc = new ServiceArgumentConfig();
		magc.setArgsName("dataId");
		// A ListArray argument gets its element type from a ListAttrConfig serialized into
		// limitConfig; here the element type is String, so dataId is a list of string ids.
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(AttributeType.Type.String.getName());
		String limitConfig = JSONUtils.getJSonString(lac);
		magc.setType(AttributeType.Type.ListArray.getName());
		magc.setLimitConfig(limitConfig);
		MagicDisplay desd = new MagicDisplay("数据ID");
		magc.addName(desd);
		result.addArgumentConfig(magc);
		
		
		// A plain String argument needs no limitConfig; only container and custom types set one in
		// this class.
		magc = new ServiceArgumentConfig();
		magc.setArgsName("dataRight");
		magc.setType(AttributeType.Type.String.getName());
		desd = new MagicDisplay("新建权限Id  如果没有新建权限 则可能不会返回数据");
		magc.addName(desd);
		result.addArgumentConfig(magc);
		
		
		// The return entity name must match the objName set in getTriggerFeedBackReturn, or the
		// generator has no type for the list elements.
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.ListArray.getName());
		lac = new ListAttrConfig();
		lac.setEntityType("FeedBackResultData");
		limitConfig = JSONUtils.getJSonString(lac);
		returnConfig.setLimitConfig(limitConfig);
		result.setReturnConfig(returnConfig);
		
		return result;
	}
	
	/**
	 * Describes "query": a list of result field names plus a condition map. The return type is
	 * declared as a list of FeedBackResultData, the same entity the feedback method returns.
	 */
	public static ServiceMethodConfig getStandardGetValueMethod() {
		ServiceMethodConfig result = new ServiceMethodConfig();
		result.setMethodName("query");
		MagicDisplay des = new MagicDisplay("查询接口");
		result.addName(des);
		
		ServiceArgumentConfig magc = new ServiceArgumentConfig();
		magc.setArgsName("resultFields");
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType(AttributeType.Type.String.getName());
		String limitConfig = JSONUtils.getJSonString(lac);
		magc.setType(AttributeType.Type.ListArray.getName());
		magc.setLimitConfig(limitConfig);
		MagicDisplay desd = new MagicDisplay("需要返回结果字段列表");
		magc.addName(desd);
		result.addArgumentConfig(magc);
		
		// Here the condition is a free-form String-to-Object map, unlike the relation methods,
		// where condition is a list of QueryCondition entities.
		magc = new ServiceArgumentConfig();
		magc.setType(AttributeType.Type.Map.getName());
		desd = new MagicDisplay("条件");
		magc.addName(desd);
		magc.setArgsName("condition");
		MapAttrConfig mac = new MapAttrConfig();
		mac.setKeyType(AttributeType.Type.String.getName());
		mac.setVelueType(AttributeType.Type.Object.getName());
		magc.setLimitConfig(JSONUtils.getJSonString(mac));
		result.addArgumentConfig(magc);
		
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.ListArray.getName());
		lac = new ListAttrConfig();
		lac.setEntityType("FeedBackResultData");
		limitConfig = JSONUtils.getJSonString(lac);
		returnConfig.setLimitConfig(limitConfig);
		result.setReturnConfig(returnConfig);
		
		return result;
	}
	
	/**
	 * Describes "triggerDistribute". Its arguments are the same as those of triggerCreate and
	 * triggerUpdate: formData as a FormDataItem and configItem as a String-to-Object map.
	 */
	public static ServiceMethodConfig getStandardDistributeMethod() {
		ServiceMethodConfig result = new ServiceMethodConfig();
		
		result.setMethodName("triggerDistribute");
		MagicDisplay displayName = new MagicDisplay("触发新建后同步更新");
		result.addName(displayName);
		
		// Returns a list of CreateResultData, the same result entity as getStandardCreateMethod,
		// so both depend on getTriggerCreateReturnMetadata being registered.
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.ListArray.getName());
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType("CreateResultData");
		returnConfig.setLimitConfig(JSONUtils.getJSonString(lac));
		result.setReturnConfig(returnConfig);
		
		// A Customization argument is tied to a custom entity through an ObjectAttrConfig with
		// custom set to true; name and type both hold "FormDataItem", the entity built by
		// getTriggerArgsMetadata.
		ServiceArgumentConfig formDataArg = new ServiceArgumentConfig();
		formDataArg.setArgsName("formData");
		formDataArg.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig formAc = new ObjectAttrConfig();
		formAc.setCustom(true);
		formAc.setName("FormDataItem");
		formAc.setType("FormDataItem");
		formDataArg.setLimitConfig(JSONUtils.getJSonString(formAc));
		MagicDisplay formDisName = new MagicDisplay("源表单数据");
		formDataArg.addName(formDisName);
		result.addArgumentConfig(formDataArg);
		
		
		// setCustomization(false) goes with a built-in value type (Object). The relation and
		// feedback maps set it to true when the value type is an entity name.
		ServiceArgumentConfig configA = new ServiceArgumentConfig();
		configA.setArgsName("configItem");
		configA.setType(AttributeType.Type.Map.getName());
		MagicDisplay configName = new MagicDisplay("其他相关配置");
		configA.addName(configName);
		MapAttrConfig mac = new MapAttrConfig();
		mac.setCustomization(false);
		mac.setKeyType(AttributeType.Type.String.getName());
		mac.setVelueType(AttributeType.Type.Object.getName());
		configA.setLimitConfig(JSONUtils.getJSonString(mac));
		result.addArgumentConfig(configA);
		return result;
	}
	
	/**
	 * Defines the "QueryCondition" entity: one filter clause made of table alias, row operation,
	 * field name, bracket-like left and right characters, operator and value. The relation methods
	 * take a list of these as their condition.
	 */
	public static MetadataConfig getStandardRCondtion() {
		MetadataConfig mc = new MetadataConfig();
		
		ObjAttributeDef obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.String.getName());
		obj.setName("aliasTableName");
		mc.addAttr(obj);
		
		obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.String.getName());
		obj.setName("rowOperation");
		mc.addAttr(obj);
		
		
		
		obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.String.getName());
		obj.setName("fieldName");
		mc.addAttr(obj);
		
		obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.String.getName());
		obj.setName("rightChar");
		mc.addAttr(obj);
		
		
		obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.String.getName());
		obj.setName("leftChar");
		mc.addAttr(obj);
		
		
		obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.String.getName());
		obj.setName("operation");
		mc.addAttr(obj);
		
		
		// The only non-String member, so a condition value can be a number, a date or a collection
		// as the caller needs.
		obj = new ObjAttributeDef();
		obj.setType(AttributeType.Type.Object.getName());
		obj.setName("fieldValue");
		mc.addAttr(obj);
		
		
		// This name is the string that getStandardRelationMethod and getOutServiceRelationMethod
		// use as their list element type; change both together.
		mc.setObjName("QueryCondition");
		return mc;
	}
	
	/**
	 * Describes "getRelationDatas": a list of QueryCondition clauses, the already-selected id, and
	 * page and pageSize, returning a single DataPageList.
	 */
	public static ServiceMethodConfig getStandardRelationMethod() {
		ServiceMethodConfig result = new ServiceMethodConfig();
		
		result.setMethodName("getRelationDatas");
		MagicDisplay displayName = new MagicDisplay("关联数据接口");
		result.addName(displayName);
		// The return is one Customization object, not a ListArray; the paging wrapper itself holds
		// the row list (see setStandardRelationMedata).
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig dataPageObj = new ObjectAttrConfig();
		dataPageObj.setCustom(true);
		dataPageObj.setName("DataPageList");
		dataPageObj.setType("DataPageList");
		String limitConfig = JSONUtils.getJSonString(dataPageObj);
		returnConfig.setLimitConfig(limitConfig);
		result.setReturnConfig(returnConfig);
		
		
		// Each list element is a QueryCondition entity, so a caller sends for example two clauses
		// as two objects in one list.
		ServiceArgumentConfig magc = new ServiceArgumentConfig();
		magc.setType(AttributeType.Type.ListArray.getName());
		MagicDisplay desd = new MagicDisplay("条件");
		magc.addName(desd);
		magc.setArgsName("condition");
		ListAttrConfig mac = new ListAttrConfig();
		mac.setEntityType("QueryCondition");
		magc.setLimitConfig(JSONUtils.getJSonString(mac));
		result.addArgumentConfig(magc);
		
		
		//selectedToMasterDataId
		
		magc = new ServiceArgumentConfig();
		// A single String, unlike the list of ids taken by triggerFeedBack.
		magc.setArgsName("selectedToMasterDataId");
		magc.setType(AttributeType.Type.String.getName());
		desd = new MagicDisplay("已经选择的数据ID");
		magc.addName(desd);
		result.addArgumentConfig(magc);
		
		// page and pageSize are Integer arguments; how they map to an offset is left to the
		// implementation.
		magc = new ServiceArgumentConfig();
		magc.setArgsName("page");
		desd = new MagicDisplay("分页属性-页");
		magc.addName(desd);
		magc.setType(AttributeType.Type.Integer.getName());
		result.addArgumentConfig(magc);
		
		magc = new ServiceArgumentConfig();
		magc.setArgsName("pageSize");
		desd = new MagicDisplay("分页属性-每页显示多少数据");
		magc.addName(desd);
		magc.setType(AttributeType.Type.Integer.getName());
		result.addArgumentConfig(magc);
		
		
		return result;
	}
	
	/**
	 * Describes "triggerUpdate", which has the same argument layout as triggerCreate and
	 * triggerDistribute.
	 */
	public static ServiceMethodConfig getStandardUpdateMethod() {
		ServiceMethodConfig result = new ServiceMethodConfig();
		result.setMethodName("triggerUpdate");
		MagicDisplay methodName = new MagicDisplay("触发更新");
		result.addName(methodName);
		// Only the return entity differs from the create and distribute methods: UpdateResultData,
		// built by getTriggerUpdateReturnMetadata.
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.ListArray.getName());
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType("UpdateResultData");
		returnConfig.setLimitConfig(JSONUtils.getJSonString(lac));
		result.setReturnConfig(returnConfig);
		
		// formData points to the FormDataItem entity from getTriggerArgsMetadata, which must be
		// registered in the same Metadata.
		ServiceArgumentConfig formDataArg = new ServiceArgumentConfig();
		formDataArg.setArgsName("formData");
		formDataArg.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig formAc = new ObjectAttrConfig();
		formAc.setCustom(true);
		formAc.setName("FormDataItem");
		formAc.setType("FormDataItem");
		formDataArg.setLimitConfig(JSONUtils.getJSonString(formAc));
		MagicDisplay formDisName = new MagicDisplay("源表单数据");
		formDataArg.addName(formDisName);
		result.addArgumentConfig(formDataArg);
		
		
		ServiceArgumentConfig configA = new ServiceArgumentConfig();
		configA.setArgsName("configItem");
		configA.setType(AttributeType.Type.Map.getName());
		MagicDisplay configName = new MagicDisplay("其他相关配置");
		configA.addName(configName);
		MapAttrConfig mac = new MapAttrConfig();
		mac.setCustomization(false);
		mac.setKeyType(AttributeType.Type.String.getName());
		mac.setVelueType(AttributeType.Type.Object.getName());
		configA.setLimitConfig(JSONUtils.getJSonString(mac));
		result.addArgumentConfig(configA);
		return result;
	}
	
	
	/**
	 * Describes "triggerCreate", returning a list of CreateResultData; the arguments match
	 * triggerUpdate and triggerDistribute.
	 */
	public static ServiceMethodConfig getStandardCreateMethod() {
		ServiceMethodConfig result = new ServiceMethodConfig();
		result.setMethodName("triggerCreate");
		MagicDisplay methodName = new MagicDisplay("触发新建");
		result.addName(methodName);
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.ListArray.getName());
		ListAttrConfig lac = new ListAttrConfig();
		lac.setEntityType("CreateResultData");
		returnConfig.setLimitConfig(JSONUtils.getJSonString(lac));
		result.setReturnConfig(returnConfig);
		
		ServiceArgumentConfig formDataArg = new ServiceArgumentConfig();
		formDataArg.setArgsName("formData");
		formDataArg.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig formAc = new ObjectAttrConfig();
		formAc.setCustom(true);
		formAc.setName("FormDataItem");
		formAc.setType("FormDataItem");
		formDataArg.setLimitConfig(JSONUtils.getJSonString(formAc));
		MagicDisplay formDisName = new MagicDisplay("源表单数据");
		formDataArg.addName(formDisName);
		result.addArgumentConfig(formDataArg);
		
		
		ServiceArgumentConfig configA = new ServiceArgumentConfig();
		configA.setArgsName("configItem");
		configA.setType(AttributeType.Type.Map.getName());
		MagicDisplay configName = new MagicDisplay("其他相关配置");
		configA.addName(configName);
		MapAttrConfig mac = new MapAttrConfig();
		mac.setCustomization(false);
		mac.setKeyType(AttributeType.Type.String.getName());
		mac.setVelueType(AttributeType.Type.Object.getName());
		configA.setLimitConfig(JSONUtils.getJSonString(mac));
		result.addArgumentConfig(configA);
		return result;
	}
	
	/**
	 * Builds the two entities behind the relation methods, DataPageList and PageDataItem, and
	 * returns them keyed by their objName so a caller can register both, as main does.
	 */
	public static Map<String, MetadataConfig> setStandardRelationMedata() {
		Map<String, MetadataConfig> result = new HashMap<String, MetadataConfig>();
		MetadataConfig dataPageList = new MetadataConfig();
		dataPageList.setObjName("DataPageList");
		// total is an Integer separate from the size of data, so it can report the full match
		// count while data holds one page.
		ObjAttributeDef total = new ObjAttributeDef();
		total.setName("total");
		total.setType(AttributeType.Type.Integer.getName());
		MagicDisplay totalDisName = new MagicDisplay("返回结果数量");
		total.addName(totalDisName);
		dataPageList.addAttr(total);
		
		ObjAttributeDef targetFormId = new ObjAttributeDef();
		targetFormId.setType(AttributeType.Type.Long.getName());
		targetFormId.setName("targetFormId");
		MagicDisplay targetFormIdName = new MagicDisplay("目标表单Id");
		targetFormId.addName(targetFormIdName);
		dataPageList.addAttr(targetFormId);
		
		
		// Integer code whose display text tells apart target forms with and without a workflow; no
		// values are fixed here.
		ObjAttributeDef targetFormType = new ObjAttributeDef();
		targetFormType.setType(AttributeType.Type.Integer.getName());
		targetFormType.setName("targetFormType");
		MagicDisplay targetFormTypeName = new MagicDisplay("目标表单类型无流程 还是有流程");
		targetFormType.addName(targetFormTypeName);
		dataPageList.addAttr(targetFormType);

		
		// data is a list of maps. With the configs below, one page of two rows looks like [{"f1":
		// PageDataItem, "f2": PageDataItem}, {...}], one map per row keyed by field name.
		ObjAttributeDef data = new ObjAttributeDef();
		data.setName("data");
		data.setType(AttributeType.Type.ListArray.getName());
		MagicDisplay dataDisplayName = new MagicDisplay("数据列表");
		data.addName(dataDisplayName);
		// Nesting works by placing the MapAttrConfig as the list's subConfig before serializing,
		// so the whole tree ends up in a single limitConfig string.
		ListAttrConfig lstAttrC = new ListAttrConfig();
		lstAttrC.setEntityType(AttributeType.Type.Map.getName());
		MapAttrConfig subConfig = new MapAttrConfig();
		subConfig.setKeyType(AttributeType.Type.String.getName());
		subConfig.setCustomization(true);
		subConfig.setVelueType("PageDataItem");
		lstAttrC.setSubConfig(subConfig);
		data.setLimitConfig(JSONUtils.getJSonString(lstAttrC));;
		dataPageList.addAttr(data);
		
		// PageDataItem has the same attributes as FieldValueData plus showValue and showValue2 for
		// primary and secondary display text.
		MetadataConfig pageDataItem = new MetadataConfig();
		pageDataItem.setObjName("PageDataItem");
		ObjAttributeDef att = new ObjAttributeDef();
		att.setName("value");
		att.setType(AttributeType.Type.Object.getName());
		MagicDisplay valueDisName = new MagicDisplay("回填值");
		att.addName(valueDisName);
		pageDataItem.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setType(AttributeType.Type.String.getName());
		att.setName("fieldName");
		MagicDisplay fieldNameDisplayName = new MagicDisplay("单元格名称");
		att.addName(fieldNameDisplayName);
		pageDataItem.addAttr(att);
		
		// showValue and showValue2 are added between fieldName and display; the order of addAttr
		// calls is the order in which the attributes are added to the entity.
		att = new ObjAttributeDef();
		att.setName("showValue");
		att.setType(AttributeType.Type.String.getName());
		MagicDisplay showValueDisplayName = new MagicDisplay("主要显示值");
		att.addName(showValueDisplayName);
		pageDataItem.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("showValue2");
		att.setType(AttributeType.Type.String.getName());
		MagicDisplay showValue2DisplayName = new MagicDisplay("次要显示值");
		att.addName(showValue2DisplayName);
		pageDataItem.addAttr(att);
		
		
		att = new ObjAttributeDef();
		att.setName("display");
		att.setType(AttributeType.Type.String.getName());
		pageDataItem.addAttr(att);
		
		
		att = new ObjAttributeDef();
		att.setName("isAttach");
		att.setType(AttributeType.Type.Integer.getName());
		MagicDisplay md = new MagicDisplay("是否是附件 ，1 表示是，0  表示不是");
		att.addName(md);
		pageDataItem.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("enums");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("枚举json");
		att.addName(md);
		pageDataItem.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("attachments");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("附件");
		att.addName(md);
		pageDataItem.addAttr(att);
		
		att = new ObjAttributeDef();
		att.setName("id");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("数据唯一标识");
		att.addName(md);
		pageDataItem.addAttr(att);
		
		
		att = new ObjAttributeDef();
		att.setName("subDataId");
		att.setType(AttributeType.Type.String.getName());
		md = new MagicDisplay("子数据唯一标识");
		att.addName(md);
		pageDataItem.addAttr(att);
		
		// Keys come from getObjName, so they stay in step with the names set above; a HashMap
		// gives no iteration order.
		result.put(dataPageList.getObjName(), dataPageList);
		result.put(pageDataItem.getObjName(), pageDataItem);
		return result;
	}
	
	
	/**
	 * Defines "FormDataItem", the formData argument of the create, update and distribute methods:
	 * a master-table map, a map of detail-table row lists, the creator id and the source data id.
	 */
	public static MetadataConfig getTriggerArgsMetadata() {
		MetadataConfig mc = new MetadataConfig();
		mc.setObjName("FormDataItem");
		
		
		
		// A plain String-to-Object map, so the master table arrives as field name to raw value.
		ObjAttributeDef masterData = new ObjAttributeDef();
		masterData.setName("masterData");
		MapAttrConfig mac = new MapAttrConfig();
		mac.setCustomization(false);
		mac.setKeyType(AttributeType.Type.String.getName());
		mac.setVelueType(AttributeType.Type.Object.getName());
		MagicDisplay masterDataDisName = new MagicDisplay("主表数据");
		masterData.addName(masterDataDisName);
		masterData.setLimitConfig(JSONUtils.getJSonString(mac));
		masterData.setType(AttributeType.Type.Map.getName());
		mc.addAttr(masterData);
		
		
		// A map whose values are lists of maps: for example {"detailTable1": [{"fieldA": 1},
		// {"fieldA": 2}]}. The inner MapAttrConfig is attached with setValueSubConfig before the
		// outer one is serialized.
		ObjAttributeDef subTableData = new ObjAttributeDef();
		subTableData.setName("subTableDataList");
		MagicDisplay subDisplayName = new MagicDisplay("明细表数据");
		subTableData.addName(subDisplayName);
		MapAttrConfig subAttrC = new MapAttrConfig();
		subAttrC.setKeyType(AttributeType.Type.String.getName());
		subAttrC.setVelueType(AttributeType.Type.ListArray.getName());
		MapAttrConfig subAttrC1 = new MapAttrConfig();
		subAttrC1.setKeyType(AttributeType.Type.String.getName());
		subAttrC1.setVelueType(AttributeType.Type.Object.getName());
		subAttrC.setValueSubConfig(subAttrC1);
		String subLimitConfig =  JSONUtils.getJSonString(subAttrC);
		subTableData.setLimitConfig(subLimitConfig);
		subTableData.setType(AttributeType.Type.Map.getName());
		mc.addAttr(subTableData);
		
		

		// createUserId is a String while sourceDataId below is a Long; the two id attributes use
		// different types.
		ObjAttributeDef att = new ObjAttributeDef();
		att.setName("createUserId");
		att.setType(AttributeType.Type.String.getName());
		MagicDisplay createUserIdDisName = new MagicDisplay("创建人Id");
		att.addName(createUserIdDisName);
		mc.addAttr(att);
		
		att = new ObjAttributeDef();
	    att.setType(AttributeType.Type.Long.getName());
	    att.setName("sourceDataId");
	    MagicDisplay md = new MagicDisplay("源数据ID");
	    att.addName(md);
	    mc.addAttr(att);
		
		return mc;
	}
	
	/**
	 * 推送实体的返回
	 */
   public static MetadataConfig getTriggerFeedBackReturn() {
		
		// Builds "FeedBackResultData", the list element returned by triggerFeedBack and query. It
		// holds a status triple (dataId, success, msg), master and detail data typed with
		// FieldValueData values, and the target form id.
		MetadataConfig mc = new MetadataConfig();
		mc.setObjName("FeedBackResultData");
		MagicDisplay objDisplayName = new MagicDisplay("反馈返回数据");
		mc.addName(objDisplayName); 
		
		
		// dataId is a single Long per result, while triggerFeedBack takes its ids as a list of
		// Strings.
		ObjAttributeDef dataIds = new ObjAttributeDef();
		dataIds.setType(AttributeType.Type.Long.getName());
		dataIds.setName("dataId");
		MagicDisplay dataIdsDisName = new MagicDisplay("成功后的数据ID");
		dataIds.addName(dataIdsDisName); 
		mc.addAttr(dataIds);
		
		// success is an Integer flag, not a Boolean; the same holds for UpdateResultData and
		// CreateResultData.
		ObjAttributeDef success = new ObjAttributeDef();
		success.setType(AttributeType.Type.Integer.getName());
		success.setName("success");
		MagicDisplay successDisName = new MagicDisplay("是否成功");
		success.addName(successDisName); 
		mc.addAttr(success);
		
		ObjAttributeDef msg = new ObjAttributeDef();
		msg.setType(AttributeType.Type.String.getName());
		msg.setName("msg");
		MagicDisplay msgDisName = new MagicDisplay("提示消息");
		msg.addName(msgDisName); 
		mc.addAttr(msg);
		
		
		ObjAttributeDef masterData = new ObjAttributeDef();
		masterData.setName("masterData");
		MapAttrConfig mac = new MapAttrConfig();
		mac.setCustomization(true);
		mac.setKeyType(AttributeType.Type.String.getName());
		// FieldValueData is defined by getRentedexFeedBackValueObj, which has to be registered
		// wherever this entity is.
		mac.setVelueType("FieldValueData");
		MagicDisplay masterDataDisName = new MagicDisplay("主表数据");
		masterData.addName(masterDataDisName);
		masterData.setLimitConfig(JSONUtils.getJSonString(mac));
		masterData.setType(AttributeType.Type.Map.getName());
		mc.addAttr(masterData);
		
		
		// Same nesting as FormDataItem.subTableDataList, except that the innermost value type is
		// FieldValueData instead of Object.
		ObjAttributeDef subTableData = new ObjAttributeDef();
		subTableData.setName("subTableDataList");
		MagicDisplay subDisplayName = new MagicDisplay("明细表数据");
		subTableData.addName(subDisplayName);
		MapAttrConfig subAttrC = new MapAttrConfig();
		subAttrC.setKeyType(AttributeType.Type.String.getName());
		subAttrC.setVelueType(AttributeType.Type.ListArray.getName());
		MapAttrConfig subAttrC1 = new MapAttrConfig();
		subAttrC1.setKeyType(AttributeType.Type.String.getName());
		subAttrC1.setVelueType("FieldValueData");
		subAttrC.setValueSubConfig(subAttrC1);
		String subLimitConfig =  JSONUtils.getJSonString(subAttrC);
		subTableData.setLimitConfig(subLimitConfig);
		subTableData.setType(AttributeType.Type.Map.getName());
		mc.addAttr(subTableData);
		
		// A Long, matching targetFormId in DataPageList.
		ObjAttributeDef targetFormId = new ObjAttributeDef();
		targetFormId.setType(AttributeType.Type.Long.getName());
		targetFormId.setName("targetFormId");
		MagicDisplay targetFormIdName = new MagicDisplay("目标表单Id");
		targetFormId.addName(targetFormIdName);
		mc.addAttr(targetFormId);
		
		return mc;
	}
	
   /**
    * "UpdateResultData": only the dataId, success and msg status triple, with no data payload.
    */
   public static MetadataConfig getTriggerUpdateReturnMetadata() {
		
		MetadataConfig mc = new MetadataConfig();
		mc.setObjName("UpdateResultData");
		MagicDisplay objDisplayName = new MagicDisplay("更新结果对象");
		mc.addName(objDisplayName); 
		
		
		ObjAttributeDef dataIds = new ObjAttributeDef();
		dataIds.setType(AttributeType.Type.Long.getName());
		dataIds.setName("dataId");
		MagicDisplay dataIdsDisName = new MagicDisplay("成功后的数据ID");
		dataIds.addName(dataIdsDisName); 
		mc.addAttr(dataIds);
		
		ObjAttributeDef success = new ObjAttributeDef();
		success.setType(AttributeType.Type.Integer.getName());
		success.setName("success");
		MagicDisplay successDisName = new MagicDisplay("是否成功");
		success.addName(successDisName); 
		mc.addAttr(success);
		
		ObjAttributeDef msg = new ObjAttributeDef();
		msg.setType(AttributeType.Type.String.getName());
		msg.setName("msg");
		MagicDisplay msgDisName = new MagicDisplay("提示消息");
		msg.addName(msgDisName); 
		mc.addAttr(msg);
		
		return mc;
	}
   
   /**
    * "CreateResultData": the same three status attributes as UpdateResultData.
    * getOutServiceTriggerResultItem also starts from this method and renames the result.
    */
   public static MetadataConfig getTriggerCreateReturnMetadata() {
		
		MetadataConfig mc = new MetadataConfig();
		mc.setObjName("CreateResultData");
		MagicDisplay objDisplayName = new MagicDisplay("创建记录或创建流程结果对象");
		mc.addName(objDisplayName); 
		
		
		ObjAttributeDef dataIds = new ObjAttributeDef();
		dataIds.setType(AttributeType.Type.Long.getName());
		dataIds.setName("dataId");
		MagicDisplay dataIdsDisName = new MagicDisplay("成功后的数据ID");
		dataIds.addName(dataIdsDisName); 
		mc.addAttr(dataIds);
		
		ObjAttributeDef success = new ObjAttributeDef();
		success.setType(AttributeType.Type.Integer.getName());
		success.setName("success");
		MagicDisplay successDisName = new MagicDisplay("是否成功");
		success.addName(successDisName); 
		mc.addAttr(success);
		
		ObjAttributeDef msg = new ObjAttributeDef();
		msg.setType(AttributeType.Type.String.getName());
		msg.setName("msg");
		MagicDisplay msgDisName = new MagicDisplay("提示消息");
		msg.addName(msgDisName); 
		mc.addAttr(msg);
		
		
		return mc;
	}
   
   /**
    * Describes "outRelation": the same arguments and DataPageList return as getRelationDatas, plus
    * a formData map at the end of the argument list.
    */
   public static ServiceMethodConfig getOutServiceRelationMethod() {// outRelation
		ServiceMethodConfig result = new ServiceMethodConfig();
		
		result.setMethodName("outRelation");
		MagicDisplay displayName = new MagicDisplay("关联数据接口");
		result.addName(displayName);
		ReturnConfig returnConfig = new ReturnConfig();
		returnConfig.setType(AttributeType.Type.Customization.getName());
		ObjectAttrConfig dataPageObj = new ObjectAttrConfig();
		dataPageObj.setCustom(true);
		dataPageObj.setName("DataPageList");
		dataPageObj.setType("DataPageList");
		String limitConfig = JSONUtils.getJSonString(dataPageObj);
		returnConfig.setLimitConfig(limitConfig);
		result.setReturnConfig(returnConfig);
		
		
		ServiceArgumentConfig magc = new ServiceArgumentConfig();
		magc.setType(AttributeType.Type.ListArray.getName());
		MagicDisplay desd = new MagicDisplay("条件");
		magc.addName(desd);
		magc.setArgsName("condition");
		ListAttrConfig mac = new ListAttrConfig();
		mac.setEntityType("QueryCondition");
		magc.setLimitConfig(JSONUtils.getJSonString(mac));
		result.addArgumentConfig(magc);
		
		
		//selectedToMasterDataId
		
		magc = new ServiceArgumentConfig();
		magc.setArgsName("selectedToMasterDataId");
		magc.setType(AttributeType.Type.String.getName());
		desd = new MagicDisplay("已经选择的数据ID");
		magc.addName(desd);
		result.addArgumentConfig(magc);
		
		magc = new ServiceArgumentConfig();
		magc.setArgsName("page");
		desd = new MagicDisplay("分页属性-页");
		magc.addName(desd);
		magc.setType(AttributeType.Type.Integer.getName());
		result.addArgumentConfig(magc);
		
		magc = new ServiceArgumentConfig();
		magc.setArgsName("pageSize");
		desd = new MagicDisplay("分页属性-每页显示多少数据");
		magc.addName(desd);
		magc.setType(AttributeType.Type.Integer.getName());
		result.addArgumentConfig(magc);
		
		// formData here is a String-to-Object map for form values and other variables, not the
		// FormDataItem entity used by the trigger methods.
		ServiceArgumentConfig ssc = new ServiceArgumentConfig();
		ssc.setArgsName("formData");
		ssc.setType(AttributeType.Type.Map.getName());
		MagicDisplay formDataDisplayName = new MagicDisplay("表单数据，协同系统变量等");
		ssc.addName(formDataDisplayName);
		MapAttrConfig macs = new MapAttrConfig();
		macs.setCustomization(false);
		macs.setKeyType(AttributeType.Type.String.getName());
		macs.setVelueType(AttributeType.Type.Object.getName());
		ssc.setLimitConfig(JSONUtils.getJSonString(macs));
		result.addArgumentConfig(ssc);
		return result;
	}
	
	//outTrigger
	   public static ServiceMethodConfig getOutServiceTriggerMethod() {
			// Describes "outTrigger": a form-data map, a condition map and an Integer preCommit
			// flag, returning a list of OutServiceTriggerResult.
			ServiceMethodConfig result = new ServiceMethodConfig();
			result.setMethodName("outTrigger");
			MagicDisplay methodName = new MagicDisplay("外部服务触发");
			result.addName(methodName);
			
			ReturnConfig returnConfig = new ReturnConfig();
			returnConfig.setType(AttributeType.Type.ListArray.getName());
			ListAttrConfig lac = new ListAttrConfig();
			lac.setEntityType("OutServiceTriggerResult");
			returnConfig.setLimitConfig(JSONUtils.getJSonString(lac));
			result.setReturnConfig(returnConfig);
			
			// formData is a plain map here, so this method does not depend on the FormDataItem
			// entity being registered.
			ServiceArgumentConfig formDataArg = new ServiceArgumentConfig();
			formDataArg.setArgsName("formData");
			formDataArg.setType(AttributeType.Type.Map.getName());
			MapAttrConfig formAc = new MapAttrConfig();
			formAc.setKeyType(AttributeType.Type.String.getName());
			formAc.setVelueType(AttributeType.Type.Object.getName());
			formDataArg.setLimitConfig(JSONUtils.getJSonString(formAc));
			MagicDisplay formDisName = new MagicDisplay("源表单数据");
			formDataArg.addName(formDisName);
			result.addArgumentConfig(formDataArg);
			
			
			ServiceArgumentConfig configA = new ServiceArgumentConfig();
			configA.setArgsName("condition");
			configA.setType(AttributeType.Type.Map.getName());
			MagicDisplay configName = new MagicDisplay("条件参数");
			configA.addName(configName);
			MapAttrConfig mac = new MapAttrConfig();
			mac.setCustomization(false);
			mac.setKeyType(AttributeType.Type.String.getName());
			mac.setVelueType(AttributeType.Type.Object.getName());
			configA.setLimitConfig(JSONUtils.getJSonString(mac));
			result.addArgumentConfig(configA);
			
			// preCommit is an Integer flag with no limitConfig; the code does not check its
			// values.
			ServiceArgumentConfig preConfig = new ServiceArgumentConfig();
			preConfig.setArgsName("preCommit");
			preConfig.setType(AttributeType.Type.Integer.getName());
			MagicDisplay preName = new MagicDisplay("是否是预提交  1 预提交 1非预提交");
			preConfig.addName(preName);
			result.addArgumentConfig(preConfig);
			
			result.setReturnConfig(returnConfig);
			return result;
		}
	   
	   
	   /**
	    * Builds "OutServiceTriggerResult": the CreateResultData attributes plus a free-form data
	    * map.
	    */
	   public static MetadataConfig getOutServiceTriggerResultItem() {
			
			// getTriggerCreateReturnMetadata returns a new object on each call, so renaming it
			// here leaves every other CreateResultData instance unchanged.
			MetadataConfig rr = getTriggerCreateReturnMetadata();//OutServiceTriggerResult
			rr.setObjName("OutServiceTriggerResult");
			
			// The extra data attribute is a String-to-Object map, so an external trigger can
			// return any key-value payload next to the status triple.
			ObjAttributeDef dataAttr = new ObjAttributeDef();
			dataAttr.setName("data");
			dataAttr.setType(AttributeType.Type.Map.getName());
			MapAttrConfig mac = new MapAttrConfig();
	        mac.setCustomization(false);
	        mac.setKeyType(AttributeType.Type.String.getName());
	        mac.setVelueType(AttributeType.Type.Object.getName());
	        dataAttr.setLimitConfig(JSONUtils.getJSonString(mac));
	        rr.addAttr(dataAttr);
			return rr;
		}
	/**
	 * Sample generation run covering the two outward methods only. Every entity those methods
	 * reference (QueryCondition, DataPageList, PageDataItem, OutServiceTriggerResult) is added to
	 * the Metadata before generation.
	 */
	public static void main(String[] args) {
		String bid = "0000100053d1b8a3ba72a1bd79caa868dd5ad677";
		String version = "1";
		// outRelation needs QueryCondition and DataPageList (which in turn needs PageDataItem);
		// outTrigger needs OutServiceTriggerResult.
		ServiceMethodConfig relation = getOutServiceRelationMethod();
		ServiceConfig sc = new ServiceConfig();
		sc.addMethodConfig(relation);
		sc.addMethodConfig(getOutServiceTriggerMethod());
		Metadata aMetadata = new Metadata();
		aMetadata.addConfig(DefinitionRentedexServiceUtils.getStandardRCondtion());
		// The relation entities come from a HashMap, so the order in which they are added is not
		// fixed.
		for(MetadataConfig c : DefinitionRentedexServiceUtils.setStandardRelationMedata().values()) {
			aMetadata.addConfig(c);
		}
		aMetadata.addConfig(getOutServiceTriggerResultItem());
		// The same business id and version are set on both the Metadata and the ServiceConfig.
		aMetadata.setBusinessId(bid);
		aMetadata.setVersion(version);
		sc.setMetadata(aMetadata);
		sc.setBusinessId(bid);
		sc.setVersion(version);
		// The template-based generator writes both the service code and the entity code.
		GenerateService gs = new GenerateServiceImplByTemplate();
		try {
			// Service generation runs first; if it throws, generateMetadataCode is skipped because
			// both calls share one try block.
			gs.generateStandardService(sc, aMetadata.getMetadatas());
			gs.generateMetadataCode(aMetadata);
		} catch (GenerationException e) {
			// A GenerationException is logged at info level with its stack trace and not rethrown,
			// so main ends normally even when generation fails.
			LOGGER.info(e.getMessage(),e);
		}
	}
	
	
}
