/*
 * Turns a form trigger action or a form relationship into service interface definitions for a
 * target form. It reuses a stored definition when its recorded fields still match, and otherwise
 * builds a new one. Both entry points collect target-form field names, ask the subclass's
 * checkEntityExistsByFormId for a reusable definition, build a method config through
 * MagicCreateServiceUtils, and merge that method into the provider record through
 * setDefaultImplMapping. They then create or extend the service summary for the chosen business id
 * and version, save new definitions, bind the trigger or relation, and optionally generate code
 * from the resulting reflection relation. Every collaborator is set through the setters and must
 * be present before either entry point runs.
 */
package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.business.bind.MagicBindInternalServiceManager;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.vo.IncisionResult;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.cap4.magic.vo.MagicFormTableBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.EntryAnnotation;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;

/**
 * Subclasses supply the form type returned by getType and the reuse lookup in
 * checkEntityExistsByFormId. checkEntityExits and checkFieldNames give them a shared way to
 * compare a stored definition's ext1 JSON with the fields the current action needs. The fields
 * hold only injected collaborators and no per-call state.
 */
public abstract class AbstractMagicIncision implements ICAP4MagicIncisionManager {
	private static final Log LOGGER = CtpLogFactory.getLog(AbstractMagicIncision.class);
	/**
	 * These collaborators are assigned only by the setters at the end of the class; nothing here
	 * creates them.
	 */
	private IMagicInterfaceDefineDao magicInterfaceDefineDao;
	private IMagicReflectionRelationDao magicReflectionRelationDao;
	private IMagicProviderDao magicProviderDao;
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormManager cap4FormManager;
	private MagicBindInternalServiceManager magicBindInternalServiceManager;
	private IMagicCompilerManager magicCompilerManager;
	private IMagicServiceSummaryDao magicServiceSummaryDao;

	/**
	 * Returns, despite its name, a display name built from a type-specific prefix, the form name
	 * and System.currentTimeMillis(). A null type, or one not listed, gives an empty prefix.
	 * Example: an update trigger on a form named Order at time T gives the update prefix followed
	 * by "Order" and then T. The timestamp keeps names made at different milliseconds apart.
	 */
	private String setServiceDefaultName(MagicFormBean targetFormBean, MagicEnums.BusinessMethodType type) {
		String temp = "";
		if (null != type) {
			switch (type) {
			case TRIGGER_CREATE:
				temp = "创建";
				break;
			case TRIGGER_UPDATE:
				temp = "更新";
				break;
			case RELATION_USER:
			case RELATION_SYS:
				temp = "关联";
				break;
			// Distribution shares the create prefix, so a distribution name and a create name for
			// the same form differ only in their timestamp.
			case TRIGGER_DISTRIBUTE:
				temp = "创建";
				break;
			case QUERY:
				temp = "查询";
				break;
			case TRIGGER_FEEDBACK:
				temp = "反馈";
				break;
			}
		}
		temp = temp + targetFormBean.getFormName() + System.currentTimeMillis();
		return temp;
	}

	/**
	 * Reads the trigger type and target form id from the action params and collects the target
	 * fields written by fill-back entries. For each supported trigger type it finds a reusable
	 * interface definition or builds one, then records the chosen service on the action. Returns
	 * null when the trigger type is null or has no case below. Otherwise it returns an
	 * IncisionResult holding the bound reflection relation. Side effects: it writes dataMagicId,
	 * needRename, businessId, versionId and methodName into actionBean's params and persists
	 * definitions, provider mappings and the summary.
	 */
	@Override
	public IncisionResult triggerIncision(FormTriggerActionBean actionBean, boolean generate) throws BusinessException {
		// 触发类型
		String type = ParamUtil.getString(actionBean.getParam(), "triggerType");
		// 目标表单id
		long targetFormId = ParamUtil.getLong(actionBean.getParam(), "targetFormId");
		// 源表单id
		long sourceFormId = actionBean.getFormTriggerBean().getSourceFormId();
		// 封装目标表单
		MagicFormBean targetFormBean = new MagicFormBean(this.getType(), targetFormId);
		// 源表单
		FormBean sourceFormBean = cap4FormCacheManager.getForm(sourceFormId);
		// 目标表单的所有金额字段
		List<MagicFormFieldBean> targetDecimalFields = new LinkedList<MagicFormFieldBean>();
		// Decimal fields are collected first because only they are searched for inside formula SQL
		// further down.
		for (MagicFormFieldBean ffb : targetFormBean.getAllFieldBeans()) {
			// 金额字段
			if (Enums.FieldType.DECIMAL.getKey().equals(ffb.getFieldType())) {
				targetDecimalFields.add(ffb);
			}
		}
		// 按所属表分组的回填字段
		Map<String, Map<String, MagicFormFieldBean>> fillBackFieldBean = new HashMap<String, Map<String, MagicFormFieldBean>>();
		// 映射到目标表单的字段
		Set<String> targetFieldsInMapping = new HashSet<String>();
		// The names the update method must query. This is the mapped target fields plus any
		// decimal fields that a formula reads. Only the Update branch passes it on.
		Set<String> allQuerySet = new HashSet<String>();
		// Each fill-back name must contain a dot. The part after the first dot is taken as the
		// target field name, so "t.field0003" gives "field0003".
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean
				.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
		for (SimpleObjectBean fill : fillBackList) {
			String fillType = fill.getType();
			String value = fill.getValue();
			String name = fill.getName();
			MagicFormFieldBean targetField = targetFormBean.getFieldBeanByName(name.split("[.]")[1]);
			// Fill-back targets that are not on the target form are ignored entirely. They appear
			// in no set.
			if (targetField == null) {
				continue;
			}
			String ownerTableName = targetField.getOwnerTableName();
			// Fields are grouped by owner table and keyed by field name, so a field filled back
			// twice is stored once.
			Map<String, MagicFormFieldBean> tempFieldSet = fillBackFieldBean.get(ownerTableName);
			if (null == tempFieldSet) {
				tempFieldSet = new HashMap<>();
				fillBackFieldBean.put(ownerTableName, tempFieldSet);
			}
			tempFieldSet.put(targetField.getName(), targetField);
			targetFieldsInMapping.add(targetField.getName());
			allQuerySet.add(targetField.getName());
			// For a formula fill-back the formula comes from the entry's extra attribute keyed by
			// its value. Failing that, it is loaded from the source form by id, so in that
			// fallback the value must parse as a long.
			if (FormTriggerBean.FillBackType.formula.getKey().equals(fillType)) {// 公式 解析公式中的表格
				FormFormulaBean formula = (FormFormulaBean) fill.getExtraAttr(value);
				if (formula == null) {
					formula = cap4FormCacheManager.loadFormFormulaBean(sourceFormBean, Long.valueOf(value));
				}
				if (null != formula) {
					String formulaSql = formula.getExecuteFormulaForSQL();
					for (MagicFormFieldBean field : targetDecimalFields) {
						String tableName = field.getOwnerTableName();
						if (field.isMasterField()) {
							// Formula SQL refers to tables by an alias, so the table suffix plus
							// its underscore is replaced with "b". Example: with master suffix S,
							// table S_0001 becomes b0001, and the search text becomes
							// "b0001.field0005".
							tableName = tableName.replace(Enums.TableType.MASTER.getTableSufName() + "_", "b");
						} else {
							tableName = tableName.replace(Enums.TableType.SLAVE.getTableSufName() + "_", "b");
						}
						// replace sql 的结构:  表别名+点+字段名
						tableName += "." + field.getName();
						if (formulaSql.contains(tableName)) {
							// A decimal field that the formula reads is added to the query set and
							// to the mapping. This lets the generated method read it and carry it
							// as a written field.
							allQuerySet.add(field.getName());
							tempFieldSet = fillBackFieldBean.get(field.getOwnerTableName());
							if (tempFieldSet == null) {
								tempFieldSet = new HashMap<String, MagicFormFieldBean>();
								fillBackFieldBean.put(field.getOwnerTableName(), tempFieldSet);
							}
							targetFieldsInMapping.add(field.getName());
							tempFieldSet.put(field.getName(), field);
						}
					}
				}
			}
		}

		IncisionResult result = new IncisionResult();
		// Argument-name collections passed to checkEntityExistsByFormId. checkFieldNames only ever
		// reads the first one.
		List<Collection<String>> args = new ArrayList<>();
		// 接口
		MagicInterfaceDefineEntity interfaceDefineEntity = null;
		// 触发类型
		FormTriggerBean.TriggerType triggerTypeEnum = FormTriggerBean.TriggerType.getEnumByKey(type);
		// 方法名称
		String methodName = GenerateUtils.generateRandomMD5("m");
		// 方法的显示名称
		String methodDisplayName = null;
		// bid and version start as new values. They are replaced by the stored ones when a
		// matching definition is found, so later provider mapping, summary lookup and binding all
		// target the reused service.
		String bid = generateBusinessId(targetFormBean.getId());
		String version = "1";
		// 元数据配置
		Map<String, MetadataConfig> metadataConfigMap = new HashMap<String, MetadataConfig>();
		// 保存的接口集合
		List<MagicInterfaceDefineEntity> saveMethodConfig = new ArrayList<MagicInterfaceDefineEntity>();
		// A null or unhandled trigger type leaves interfaceDefineEntity null, which makes the
		// method return null before anything is saved.
		if (triggerTypeEnum != null) {
			switch (triggerTypeEnum) {
			case CreateFlow:
			case CreateUnflow:
			case Cap4CreateCap3Flow:
			case Cap4CreateCap3UnFlow:
				methodDisplayName = setServiceDefaultName(targetFormBean,
						MagicEnums.BusinessMethodType.TRIGGER_CREATE);
				// For create triggers the mapped target fields are the only argument set.
				// checkFieldNames then requires each of them to appear in the stored fillback
				// list.
				args.add(targetFieldsInMapping);
				interfaceDefineEntity = checkEntityExistsByFormId(
						MagicEnums.BusinessMethodType.TRIGGER_CREATE, targetFormId, null, args);
				List<MagicFormFieldBean> lists;
				for (Map.Entry<String, Map<String, MagicFormFieldBean>> entry : fillBackFieldBean
						.entrySet()) {
					lists = new ArrayList<>();
					lists.addAll(entry.getValue().values());
				}
				// The config is built even when a stored definition is reused, because
				// setDefaultImplMapping needs it to refresh the provider's method mapping.
				ServiceMethodConfig createMethod = MagicCreateServiceUtils.createTriggerCreate(targetFormBean, targetFieldsInMapping,
						methodDisplayName, methodName, bid, version, metadataConfigMap);
				// needRename is "1" for a newly built definition and "0" for a reused one.
				// dataMagicId carries the definition id in both cases.
				if (null == interfaceDefineEntity) {
					interfaceDefineEntity = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(),
							String.valueOf(targetFormId), bid, version, createMethod);
					saveMethodConfig.add(interfaceDefineEntity);
					result.addInterface(interfaceDefineEntity);
					actionBean.addParam("dataMagicId", interfaceDefineEntity.getId());
					actionBean.addParam("needRename", "1");
				} else {
					bid = interfaceDefineEntity.getBusinessId();
					version = interfaceDefineEntity.getVersionId();
					actionBean.addParam("dataMagicId", interfaceDefineEntity.getId());
					actionBean.addParam("needRename", "0");
				}
				setDefaultImplMapping(bid, version, createMethod, targetFormBean);
				break;
			case Update:
			case Cap4UpdateCap3:
				methodDisplayName = setServiceDefaultName(targetFormBean,
						MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
				// Keeps only condition keys that exist on the target form. args, by contrast,
				// receives every key of the relation condition map.
				Set<String> conditionFieldBeans = new HashSet<String>();
				// 回写条件从这里拿
				Map<String, String> relationCondition = actionBean.getRelationConditionMap();
				// Without a relation condition map, args stays empty. checkFieldNames then sees no
				// lookup conditions for the update type.
				if (relationCondition != null) {
					for (Map.Entry<String, String> entity : relationCondition.entrySet()) {
						String fieldNames = entity.getKey();
						MagicFormFieldBean currentFieldBean = targetFormBean.getFieldBeanByName(fieldNames);
						if (currentFieldBean == null) {
							continue;
						}
						conditionFieldBeans.add(fieldNames);
					}
					args.add(relationCondition.keySet());
				}
				// 回写字段需要加进去
				List<SimpleObjectBean> holdingFields = actionBean.getWithHoldingFields();
				if (holdingFields != null && !holdingFields.isEmpty()) {
					for (SimpleObjectBean sob : holdingFields) {
						String name = sob.getName();
						String[] nameArray = name.split("[.]");
						MagicFormFieldBean fb = targetFormBean.getFieldBeanByName(nameArray[1]);
						Map<String, MagicFormFieldBean> fields = fillBackFieldBean.get(nameArray[0]);
						if (fields == null && fb != null) {
							fields = new HashMap<>();
							fillBackFieldBean.put(nameArray[0], fields);
						}
						if (fb != null) {
							fields.put(fb.getName(), fb);
							targetFieldsInMapping.add(fb.getName());
						}
					}
				}
				// The field names passed here are the mapped targets plus withholding fields. When
				// conditions are involved, checkFieldNames requires each of them to be in the
				// stored fillback list.
				interfaceDefineEntity = checkEntityExistsByFormId(
						MagicEnums.BusinessMethodType.TRIGGER_UPDATE, targetFormId, targetFieldsInMapping, args);
				for (Map.Entry<String, Map<String, MagicFormFieldBean>> entry : fillBackFieldBean
						.entrySet()) {
					lists = new ArrayList<>();
					lists.addAll(entry.getValue().values());
				}
				// The update builder is the only consumer of allQuerySet and of the filtered
				// condition fields.
				ServiceMethodConfig updateMethod = MagicCreateServiceUtils.createTriggerUpdate(targetFormBean, targetFieldsInMapping,
						conditionFieldBeans, methodDisplayName, methodName, bid, version, allQuerySet, metadataConfigMap);
				if (null == interfaceDefineEntity) {
					interfaceDefineEntity = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(),
							String.valueOf(targetFormId), bid, version, updateMethod);
					saveMethodConfig.add(interfaceDefineEntity);
					result.addInterface(interfaceDefineEntity);
					actionBean.addParam("dataMagicId", interfaceDefineEntity.getId());
					actionBean.addParam("needRename", "1");
				} else {
					bid = interfaceDefineEntity.getBusinessId();
					version = interfaceDefineEntity.getVersionId();
					actionBean.addParam("dataMagicId", interfaceDefineEntity.getId());
					actionBean.addParam("needRename", "0");
				}
				setDefaultImplMapping(bid, version, updateMethod, targetFormBean);
				// 再创建一个查询方法
				ServiceMethodConfig queryMethod = MagicCreateServiceUtils.createTriggerQuery(bid, version, metadataConfigMap);
				if (magicInterfaceDefineDao.loadDefineById(bid, version, queryMethod.getMethodName()) == null) {
					MagicInterfaceDefineEntity queryEntry = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(),
							String.valueOf(targetFormId), bid, version, queryMethod);
					saveMethodConfig.add(queryEntry);
					setDefaultImplMapping(bid, version, queryMethod, targetFormBean);
				} else {
					LOGGER.info(targetFormBean.getFormName() + " 存在查询接口  不再生成查询接口");
				}
				break;
			case Distribution:
				methodDisplayName = setServiceDefaultName(targetFormBean,
						MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE);
				// Distribution builds two methods: a feedback method, and the distribution method
				// that refers to the feedback method by name.
				List<SimpleObjectBean> feedBackList = (List<SimpleObjectBean>) actionBean
						.getParam(FormTriggerBean.ActionParam.FeedBack.getKey());
				Map<String, List<MagicFormFieldBean>> feedBackFieldBean = new HashMap<String, List<MagicFormFieldBean>>();
				Set<String> feedBackFieldNames = new HashSet<String>();
				args.add(targetFieldsInMapping);
				if (feedBackList != null) {
					MagicFormFieldBean currentFieldBean;
					for (SimpleObjectBean temp : feedBackList) {
						String value = temp.getValue();
						// Feedback entries carry the target field in their value, not their name.
						// The value is read as table.field.
						currentFieldBean = targetFormBean.getFieldBeanByName(value.split("[.]")[1]);
						if (currentFieldBean == null) {
							continue;
						}
						String ownerTableName = currentFieldBean.getOwnerTableName();
						List<MagicFormFieldBean> tempFieldSet = feedBackFieldBean.get(ownerTableName);
						if (null == tempFieldSet) {
							tempFieldSet = new ArrayList<>();
							feedBackFieldBean.put(ownerTableName, tempFieldSet);
						}
						tempFieldSet.add(currentFieldBean);
						feedBackFieldNames.add(currentFieldBean.getName());
					}
				}
				// The distribution definition is looked up first so that, when it is found, its
				// bid and version also govern the feedback method built below.
				interfaceDefineEntity = checkEntityExistsByFormId(MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE, targetFormId, null, args);
				if (null != interfaceDefineEntity) {
					bid = interfaceDefineEntity.getBusinessId();
					version = interfaceDefineEntity.getVersionId();
				}
				// The feedback definition is matched only on its result field names. No args are
				// given.
				MagicInterfaceDefineEntity feedbackExist = checkEntityExistsByFormId(MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK, targetFormBean.getId(), feedBackFieldNames, null);
				String feedbackMethodName = GenerateUtils.generateRandomMD5("m");
				String feedbackMethodDisplay = setServiceDefaultName(targetFormBean,
						MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK);
				ServiceMethodConfig feedBackMethod = MagicCreateServiceUtils.createTriggerFeedBack(targetFormBean, feedBackFieldNames, feedbackMethodDisplay,
						feedbackMethodName, bid, version, metadataConfigMap);
				// A stored feedback definition is reused only if it sits under the same bid and
				// version. Otherwise one is built from feedBackMethod, so feedbackExist is never
				// null when its method name is read below.
				if(feedbackExist == null || !bid.equals(feedbackExist.getBusinessId()) || !version.equals(feedbackExist.getVersionId())) {
					feedbackExist = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(),
							String.valueOf(targetFormId), bid, version, feedBackMethod);
					saveMethodConfig.add(feedbackExist);
				}
				// The feedback mapping is registered before the distribution mapping, and both go
				// on the provider for the same bid and version.
				setDefaultImplMapping(bid, version, feedBackMethod, targetFormBean);
				for (Map.Entry<String, Map<String, MagicFormFieldBean>> entry : fillBackFieldBean.entrySet()) {
					lists = new ArrayList<>();
					lists.addAll(entry.getValue().values());
				}
				ServiceMethodConfig triggerDistribution = MagicCreateServiceUtils.createTriggerDistribution(targetFormBean, targetFieldsInMapping, feedBackFieldNames,
						methodDisplayName, methodName, bid, version, metadataConfigMap, feedbackExist.getMethodName());
				// Unlike the create and update cases, a new distribution definition is added to
				// the save list but not to the result's interfaces.
				if (null == interfaceDefineEntity) {
					interfaceDefineEntity = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(),
							String.valueOf(targetFormId), bid, version, triggerDistribution);
					saveMethodConfig.add(interfaceDefineEntity);
					actionBean.addParam("dataMagicId", interfaceDefineEntity.getId());
					actionBean.addParam("needRename", "1");
				} else {
					bid = interfaceDefineEntity.getBusinessId();
					version = interfaceDefineEntity.getVersionId();
					actionBean.addParam("dataMagicId", interfaceDefineEntity.getId());
					actionBean.addParam("needRename", "0");
				}
				setDefaultImplMapping(bid, version, triggerDistribution, targetFormBean);
				break;
			default:
				break;
			}
		}
		if (null == interfaceDefineEntity) {
			return null;
		}
			// These params tell the caller's trigger action which business id, version and method
			// it calls. They come from the chosen definition, stored or new.
			actionBean.addParam("businessId", interfaceDefineEntity.getBusinessId());
			actionBean.addParam("versionId", interfaceDefineEntity.getVersionId());
			actionBean.addParam("methodName", interfaceDefineEntity.getMethodName());
			// Summaries are keyed by bid and version. A missing one is created with a certificate
			// type chosen by the bid prefix: ids starting with "FFFF" get the private type and all
			// others the public type.
			MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(bid, version);
			if (null == serviceSummary) {
				if (bid.startsWith("FFFF")) {
					serviceSummary = MagicCreateServiceUtils.createServiceSummary(bid, version, targetFormBean, metadataConfigMap,
							MagicEnums.CertificateType.Private_certificate);
				} else {
					serviceSummary = MagicCreateServiceUtils.createServiceSummary(bid, version, targetFormBean, metadataConfigMap,
							MagicEnums.CertificateType.Public_certificate);
				}
				magicServiceSummaryDao.save(serviceSummary);
			} else {
				// For an existing summary, the stored metadata JSON list is parsed, this call's
				// metadata is appended as is, and the list is written back. A summary with null
				// metadata is left untouched.
				if (serviceSummary.getMetadata() != null) {
					List<MetadataConfig> existsMetadata = new ArrayList<>();
					JSONUtils.parseJSonListObj_Class(serviceSummary.getMetadata(), existsMetadata, MetadataConfig.class);
					existsMetadata.addAll(metadataConfigMap.values());
					serviceSummary.setMetadata(JSONUtils.getJSonString(existsMetadata));
					magicServiceSummaryDao.update(serviceSummary);
				}
			}
			// Definitions are saved only after the summary exists. When everything was reused the
			// list is empty.
			magicInterfaceDefineDao.saveDefine(saveMethodConfig);
			// The binding links the summary, the trigger and the chosen definition. The relation
			// it returns is what the compiler uses when generate is true.
			MagicReflectionRelationPO reflectionRelation = magicBindInternalServiceManager.bindTrigger(serviceSummary, actionBean.getFormTriggerBean(), actionBean, interfaceDefineEntity, generate);
			if (generate) {// 生成代码
				magicCompilerManager.generateByRelation(reflectionRelation);
			}
			result.addReflection(reflectionRelation);

		return result;
	}

	/**
	 * Callers treat a non-null result as a reusable stored definition and null as a signal to
	 * build a new one. fieldNames and args line up with the returnSort and args parameters of
	 * checkEntityExits.
	 */
	protected abstract MagicInterfaceDefineEntity checkEntityExistsByFormId(MagicEnums.BusinessMethodType type, long formId, Collection<String> fieldNames, List<Collection<String>> args) throws BusinessException;

	/**
	 * Package-private hook that each subclass must implement.
	 */
	abstract String getServiceSubType();

	/**
	 * Returns true only when ext1 is JSON object text, checkFieldNames accepts the field sets, and
	 * the stored field limits still match the current target form. When a template or dataRight
	 * guide is stored, its entry names must also equal the form's mappings exactly. Any mismatch
	 * means the stored definition no longer fits and a new one should be built.
	 */
	protected boolean checkEntityExits(long formId, MagicInterfaceDefineEntity e, MagicEnums.BusinessMethodType st, Collection<String> returnSort, List<Collection<String>> args){
		String ext1 = e.getExt1();
		if(Strings.isBlank(ext1) || !ext1.trim().startsWith("{")){
			return false;
		}
		// A field-name mismatch returns false at once. When names match but no limits are stored,
		// the result is simply true.
		boolean isfields = checkFieldNames(e, st, returnSort, args);
		if(isfields){// 判断字段定义是否一致：录入类型 字段类型 字段长度 所属表
			Map extMapper = (Map) JSONUtil.parseJSONString(e.getExt1(),Map.class);
			Map fieldLimit = (Map) extMapper.get("fieldLimit");
			MagicFormBean fb = new MagicFormBean(this.getType(), formId);
			// When fieldLimit is absent or the form is null, the field-name check alone decides.
			if(fieldLimit != null && !fb.isNull()) {
				for(Object t : fieldLimit.keySet()) {
					MagicFormFieldBean ffb = fb.getFieldBeanByName(t.toString());
					String limitStr = ParamUtil.getString(fieldLimit, t.toString(), null);
					// Limits that are blank, or that belong to fields no longer on the form, are
					// skipped rather than failing the match.
					if (Strings.isBlank(limitStr) || ffb.isNull()) {
						continue;
					}
					Map<String,Object> itemLists = null;
					itemLists = (Map<String, Object>) JSONUtil.parseJSONString(limitStr, Map.class);
					if(itemLists == null){
						continue;
					}
					String inputType = ParamUtil.getString(itemLists,"inputType","");
					String fieldType = ParamUtil.getString(itemLists,"fieldType","");
					String ownerTableName = ParamUtil.getString(itemLists,"ownerTableName","");
					String enumLevel = ParamUtil.getString(itemLists,"enumLevel","");
					String isFinalChild = ParamUtil.getString(itemLists,"isFinalChild","");
					String fieldLength = ParamUtil.getString(itemLists,"fieldLength","");
					String digitNum = ParamUtil.getString(itemLists,"digitNum","");
					String enumId = ParamUtil.getString(itemLists,"value","");
					// Input type, field type and field length are compared ignoring case, and the
					// owner table exactly. Any difference means the stored definition was made for
					// a different field shape.
					if(!inputType.equalsIgnoreCase(ffb.getInputType()) ||
							!fieldType.equalsIgnoreCase(ffb.getFieldType()) ||
							!fieldLength.equalsIgnoreCase(ffb.getFieldLength()) ||
							!ownerTableName.equals(ffb.getOwnerTableName())) {
						return false;
					}
					// For enum-backed inputs, the enum id, the enum level and the final-child flag
					// must all match. The flag is stored as "1" or "0". Example: a stored "1"
					// matches a field whose getIsFinalChild() is true. A match skips the decimal
					// check that follows.
					if("select".equalsIgnoreCase(inputType) || "imageselect".equalsIgnoreCase(inputType)
							|| "radio".equalsIgnoreCase(inputType) || "imageradio".equalsIgnoreCase(inputType)) {
						if(enumId.equals(ffb.getEnumId() + "")
								&& enumLevel.equals(ffb.getEnumLevel() + "")
								&& isFinalChild.equals(ffb.getIsFinalChild() ? "1" : "0")){
							continue;
						}
						return false;
					}
					// Decimal fields must also keep the same digit count, compared as text.
					if("DECIMAL".equalsIgnoreCase(fieldType)) {
						if(!digitNum.equals(ffb.getDigitNum())) {
							return false;
						}
					}
				}
				if(Strings.isNotBlank(e.getArgsConfigGuide())){
					List<ArgsConfigGuide> guideList = new ArrayList<>();
					JSONUtils.parseJSonListObj_Class(e.getArgsConfigGuide(), guideList, ArgsConfigGuide.class);
					// A copy of the template mapping is made, and each configured name is removed
					// from it. An unknown name or any leftover fails, so the two name sets must be
					// equal. Example: form mapping {a, b} with config [a] leaves b, giving false.
					Map<String,String> templateMapping = new HashMap<>(fb.getTemplateMapping());
					for(ArgsConfigGuide t : guideList) {
						if("template".equals(t.getArgsName())) {
							EntryAnnotation ea = JSONUtils.parseJSonStr_Class(t.getGuideStr(), EntryAnnotation.class);
							if(ea.getConfigList() != null) {
								List<Object> ret = new ArrayList<>();
								for (EntryConfigItem eci : ea.getConfigList()) {
									if (!templateMapping.containsKey(eci.getName())) {
										return false;
									}else{
										templateMapping.remove(eci.getName());
									}
								}
							}
							if(!templateMapping.isEmpty()){
								return false;
							}
						}else if("dataRight".equals(t.getArgsName())) {
							EntryAnnotation ea = JSONUtils.parseJSonStr_Class(t.getGuideStr(), EntryAnnotation.class);
							// The dataRight guide gets the same exact-set check against the form's
							// right mapping.
							Map<String, String> rightMapping = new HashMap<>(fb.getRightMapping());
							if (ea.getConfigList() != null) {
								for (EntryConfigItem eci : ea.getConfigList()) {
									if (!rightMapping.containsKey(eci.getName())) {
										return false;
									} else {
										rightMapping.remove(eci.getName());
									}
								}
							}
							if(!rightMapping.isEmpty()){
								return false;
							}
						}
					}
				}
			}
		}
		return isfields;
	}

	/**
	 * Parses ext1 and applies a containment rule chosen by method type. Any exception, for example
	 * a list missing for that type, yields false rather than propagating.
	 */
	private boolean checkFieldNames(MagicInterfaceDefineEntity e, MagicEnums.BusinessMethodType st, Collection<String> returnSort, List<Collection<String>> args) {
		try{
			String ext1 = e.getExt1();
			Map<String,Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
			if(ext == null || ext.isEmpty()){
				return false;
			}
			// A TreeSet holding the first args collection, so order and duplicates do not matter
			// when comparing.
			Set<String> condition = new TreeSet<>();
			List<Object> resultKey = null;
			List<Object> conditions = null;
			List<Object> argsFieldList = null;
			switch(st){
				// Create and distribute: every argument field must appear in the stored fillback
				// list, and extra stored fields are allowed. Example: args {f1, f2} with fillback
				// [f1, f2, f3] is true; args {f4} is false.
				case TRIGGER_CREATE:
				case TRIGGER_DISTRIBUTE:
					condition.clear();
					argsFieldList = (List<Object>) ext.get("fillback");
					if(args != null && !args.isEmpty()){
						condition.addAll(args.get(0));
					}
					for(Object temp:condition.toArray()) {
						if (!argsFieldList.contains(temp)) {
							return false;
						}
					}
					return true;
				// Update: when there are neither stored conditions nor args, this is true without
				// checking fillback. Otherwise every stored condition must be among the args and
				// every returned field in fillback. Example: stored condition [c1] with args {c1,
				// c2} passes the condition step.
				case TRIGGER_UPDATE:
					condition.clear();
					argsFieldList = (List<Object>) ext.get("fillback");
					if(args != null && !args.isEmpty()){
						condition.addAll(args.get(0));
					}
					conditions = (List<Object>) ext.get("condition");
					if((conditions != null && !conditions.isEmpty()) || !condition.isEmpty()){
						if(conditions == null){
							return false;
						}
						for(Object temp:conditions.toArray()){
							if(!condition.contains(temp)){
								return false;
							}
						}
						for(Object temp:returnSort.toArray()){
							if(!argsFieldList.contains(temp)){
								return false;
							}
						}
						return true;
					}
					return true;
				// User relation: every returned field must be in the stored resultKey. When both
				// are empty, it matches.
				case RELATION_USER:
					resultKey = (List<Object>) ext.get("resultKey");
					if((resultKey != null && !resultKey.isEmpty()) || !returnSort.isEmpty()){
						if(resultKey == null){
							return false;
						}
						for(Object temp:returnSort.toArray()){
							if(!resultKey.contains(temp)){
								return false;
							}
						}
						return true;
					}
					return true;
				// System relation: the user-relation rule applies, resultKey must be at least as
				// large as the returned set, and stored conditions must all be among the args.
				case RELATION_SYS:
					resultKey = (List<Object>) ext.get("resultKey");
					conditions = (List<Object>) ext.get("condition");
					if(args != null && !args.isEmpty()){
						condition.addAll(args.get(0));
					}
					if((resultKey != null && !resultKey.isEmpty()) || !returnSort.isEmpty()){
						if(resultKey == null){
							return false;
						}
						if(resultKey.size() < returnSort.size()){
							return false;
						}
						for(Object temp:returnSort.toArray()){
							if(!resultKey.contains(temp)){
								return false;
							}
						}
						if((conditions != null && !conditions.isEmpty()) || !condition.isEmpty()) {
							if (conditions == null) {
								return false;
							}
							for (Object temp : conditions.toArray()) {
								if (!condition.contains(temp)) {
									return false;
								}
							}
							return true;
						}
						return true;
					}
					return true;
				// Feedback: every returned field must appear in the stored resultKey list.
				case TRIGGER_FEEDBACK:
					argsFieldList = (List<Object>) ext.get("resultKey");
					for(Object temp:returnSort.toArray()){
						if(!argsFieldList.contains(temp)){
							return false;
						}
					}
					return true;
				// Any other method type never reuses a stored definition.
				default:
					return false;
			}
		}catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Collects, into an insertion-ordered set without duplicates, every target field the relation
	 * must return: the selected user field, the shown fields, query and sort fields, mapped values
	 * and formula or interflow references. It then finds or builds one relation interface, merges
	 * metadata into the summary, saves new definitions and binds the relation. The returned result
	 * lists the interface, plus the reflection relation and, when reused, the existing interface
	 * id.
	 */
	@Override
	public IncisionResult relationIncision(FormRelationshipBean shipBean, FormRelationshipMapBean ship, boolean generate) throws BusinessException {
		// 目标表单
		long targetFormId = shipBean.getTargetFormId();
		// 封装目标表单对象
		MagicFormBean targetFormBean = new MagicFormBean(this.getType(), targetFormId);
		// 源表单
		FormBean sourceForm = cap4FormCacheManager.getForm(shipBean.getSourceFormId());
		IncisionResult result = new IncisionResult();
		List<MagicInterfaceDefineEntity> saveEntry = new ArrayList<MagicInterfaceDefineEntity>();
		List<MagicReflectionRelationPO> allRelation = new ArrayList<MagicReflectionRelationPO>();
		Map<String, String> relationFieldMap = ship.getFormRelationFieldMap();
		// 需要返回的字段列表 一次性获取
		Set<String> deWeight = new LinkedHashSet<>();
		// 选人：需要先去除选人
		if (shipBean.getRelationType() == FormRelationEnums.ViewSelectType.user.getKey()) {
			// For user-select relations, the selected field's mapping is taken out of
			// relationFieldMap so the mapping loop below does not add it. Its value is kept only
			// if it names a target field.
			String value = relationFieldMap.remove(ship.getSelectedField());
			if (Strings.isNotBlank(value) && targetFormBean.getFieldBeanByName(value) != null) {
				deWeight.add(value);
			}
		} 
		// 字段的展示
		List<SimpleObjectBean> showFieldList = ship.getShowFieldList();
		if(showFieldList != null && !showFieldList.isEmpty()) {
			for (SimpleObjectBean temp : showFieldList) {
				String name = temp.getName();
				// Names may be qualified as table.field, and only the field part is looked up.
				if(name.contains(".")) {
					name = name.split("[.]")[1];
				}
				if(targetFormBean.getFieldBeanByName(name) != null) {
					deWeight.add(name);
				}
			}
		}
		// 查询字段过滤
		List<SimpleObjectBean> queryFieldList = ship.getQueryFieldList();
		if(queryFieldList != null && !queryFieldList.isEmpty()) {
			for (SimpleObjectBean temp : queryFieldList) {
				String name = temp.getName();
				if(name.contains(".")) {
					name = name.split("[.]")[1];
				}
				// System data fields are not form fields and are left out of the returned set.
				if(FormulaEnums.SystemDataField.getEnumByKey(name) != null) {
					continue;
				}
				if(targetFormBean.getFieldBeanByName(name) != null) {
					deWeight.add(name);
				}
			}
		}
		// 排序字段
		List<SimpleObjectBean> sortFieldList = ship.getSortFieldList();
		if(sortFieldList != null && !sortFieldList.isEmpty()) {
			for (SimpleObjectBean temp : sortFieldList) {
				String name = temp.getName();
				if(name.contains(".")) {
					name = name.split("[.]")[1];
				}
				if(FormulaEnums.SystemDataField.getEnumByKey(name) != null) {
					continue;
				}
				if(targetFormBean.getFieldBeanByName(name) != null) {
					deWeight.add(name);
				}
			}
		}
		// 字段映射
		for (Map.Entry<String, String> temp : relationFieldMap.entrySet()) {
			String v = temp.getValue();
			if(targetFormBean.getFieldBeanByName(v)!=null) {
				deWeight.add(v);
			}
		}
		MagicInterfaceDefineEntity interfaceDefineEntity = null;
		String methodName = GenerateUtils.generateRandomMD5("m");
		// Both relation kinds use the RELATION_USER prefix, which setServiceDefaultName shares
		// with RELATION_SYS.
		String methodDisplayName = setServiceDefaultName(targetFormBean,
				MagicEnums.BusinessMethodType.RELATION_USER);
		String bid = generateBusinessId(targetFormBean.getId());
		String version = "1";
		Map<String, MetadataConfig> allMetadatas = new HashMap<String, MetadataConfig>();
		// 选人关联、自增行关联
		if (shipBean.getRelationType() == FormRelationEnums.ViewSelectType.user.getKey()
				|| shipBean.getRelationType() == FormRelationEnums.ViewSelectType.auto_increase_row.getKey()) {
			// A condition formula id of zero means there is none. Otherwise the table number is
			// the text after the first underscore of each table name, and the display formula is
			// searched for "{b<num>.<display>}". Example: table x_0002 with a field displayed as
			// Amount matches "{b0002.Amount}".
			if(ship.getConditionFormulaId() != 0l) {
				FormFormulaBean formulab = cap4FormCacheManager.loadFormFormulaBean(sourceForm, Long.valueOf(ship.getConditionFormulaId()));
				String formDisplay=formulab.getFormulaForDisplay();
				List<MagicFormTableBean>tableList=targetFormBean.getTableList();
				for(MagicFormTableBean table:tableList){
					String tableName=table.getTableName();
					String tableNum=tableName.split("_")[1];
					if(formDisplay.indexOf("{b"+tableNum+'.')>-1){
						List<MagicFormFieldBean> fieldsbyName = table.getFieldsByName();
						for(MagicFormFieldBean ffb:fieldsbyName){
						        
							   if(formDisplay.indexOf("{b"+tableNum+'.'+ffb.getDisplay()+'}')>-1) {
								   deWeight.add(ffb.getName());
							   }
						}
					} 
				}
			}
			// For targets of this provider type, interflow condition source fields (field part
			// only) are also returned.
			if(MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(shipBean.getTargetFormVersion())){
				List<Map<String, Object>> interflowConditions = ship.getInterflowConditionMapList();
				if(interflowConditions != null && !interflowConditions.isEmpty()){
					String targetFieldName;
					for(Map<String, Object> condition:interflowConditions){
						targetFieldName = ParamUtil.getString(condition, "sourceField");
						if(Strings.isNotBlank(targetFieldName)){
							if(targetFieldName.contains(".")){
								targetFieldName = targetFieldName.split("[.]")[1];
							}
							if(!targetFormBean.getFieldBeanByName(targetFieldName).isNull()){
								deWeight.add(targetFieldName);
							}
						}
					}
				}
			}
			// User and auto-increase-row relations pass no args, so only the returned fields
			// decide reuse.
			interfaceDefineEntity = checkEntityExistsByFormId(MagicEnums.BusinessMethodType.RELATION_USER, targetFormBean.getId(), deWeight, null);
			ServiceMethodConfig smc = MagicCreateServiceUtils.createInternalRelation(targetFormBean, deWeight, null,  methodDisplayName, methodName,
					bid, version, allMetadatas);
			if (interfaceDefineEntity == null) {
				interfaceDefineEntity = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(), String.valueOf(targetFormId),
						bid, version, smc);
				saveEntry.add(interfaceDefineEntity);
			} else {
				bid = interfaceDefineEntity.getBusinessId();
				version = interfaceDefineEntity.getVersionId();
				// 这里返回已存在的接口
				result.addExistsInterface(interfaceDefineEntity.getId());
			}
			setDefaultImplMapping(bid, version, smc, targetFormBean);
			result.addInterface(interfaceDefineEntity);
		} else {
			// 系统关联
			Map<String, String> condtionMap = FormUtil.getRelationFormulaFieldMap(ship.getConditionFormula());
			// 条件公式中引用的目标表单字段作为查询参数
			Set<String> deWeightArgs = new HashSet<String>();
			MagicFormFieldBean field;
			for (Map.Entry<String, String> entry : condtionMap.entrySet()) {
				String fieldName = entry.getValue();
				field = targetFormBean.getFieldBeanByName(fieldName);
				if (field != null) {
					deWeightArgs.add(field.getName());
				}
			}
			List<Collection<String>> args = new ArrayList<>();
			args.add(deWeightArgs);
			deWeight.addAll(deWeightArgs);
			interfaceDefineEntity = checkEntityExistsByFormId(MagicEnums.BusinessMethodType.RELATION_SYS, targetFormBean.getId(), deWeight, args);
			ServiceMethodConfig smc = MagicCreateServiceUtils.createInternalRelation(targetFormBean, deWeight, deWeightArgs,  methodDisplayName, methodName,
					bid, version, allMetadatas);
			if (interfaceDefineEntity == null) {
				interfaceDefineEntity = MagicCreateServiceUtils.convertMethodToPo(targetFormBean.getType().getType(), String.valueOf(targetFormId),
						bid, version, smc);
				saveEntry.add(interfaceDefineEntity);
			} else {
				bid = interfaceDefineEntity.getBusinessId();
				version = interfaceDefineEntity.getVersionId();
				// 这里返回已存在的接口
				result.addExistsInterface(interfaceDefineEntity.getId());
			}
			setDefaultImplMapping(bid, version, smc, targetFormBean);
			result.addInterface(interfaceDefineEntity);
		}
		// This follows the same summary rule as triggerIncision: create it with a certificate type
		// from the bid prefix, or append this call's metadata to the stored list.
		MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(bid, version);
		if (null == serviceSummary) {
			if (bid.startsWith("FFFF")) {
				serviceSummary = MagicCreateServiceUtils.createServiceSummary(bid, version, targetFormBean, allMetadatas,
						MagicEnums.CertificateType.Private_certificate);
			} else {
				serviceSummary = MagicCreateServiceUtils.createServiceSummary(bid, version, targetFormBean, allMetadatas,
						MagicEnums.CertificateType.Public_certificate);
			}
			magicServiceSummaryDao.save(serviceSummary);
		} else {
			if (serviceSummary.getMetadata() != null) {
				List<MetadataConfig> existsMetadata = new ArrayList<>();
				JSONUtils.parseJSonListObj_Class(serviceSummary.getMetadata(), existsMetadata, MetadataConfig.class);
				existsMetadata.addAll(allMetadatas.values());
				serviceSummary.setMetadata(JSONUtils.getJSonString(existsMetadata));
				magicServiceSummaryDao.update(serviceSummary);
			}
		}
		magicInterfaceDefineDao.saveDefine(saveEntry);
		MagicReflectionRelationPO reflectionRelation = magicBindInternalServiceManager.bindRelation(serviceSummary, shipBean, ship,
				interfaceDefineEntity, generate);
		allRelation.add(reflectionRelation);
		result.addReflection(reflectionRelation);
		// The compiler gets a list holding just this one relation.
		if (generate) {
			magicCompilerManager.generateByRelations(allRelation);
		}
		return result;
	}

	/**
	 * Prefers the id from MagicCreateServiceUtils. A blank id, or a BusinessException (logged at
	 * warn), falls back to an id derived from the form id.
	 */
	private String generateBusinessId(Long formId) {
		try {
			String id = MagicCreateServiceUtils.generateBusinessId();
			if (Strings.isNotBlank(id)) {
				return id;
			} else {
				return GenerateUtils.generateThirdBusinessId(formId);
			}
		} catch (BusinessException e) {
			LOGGER.warn(e.getLocalizedMessage());
			return GenerateUtils.generateThirdBusinessId(formId);
		}
	}

	/**
	 * Accessors for injection. Each setter only stores the reference it is given.
	 */
	public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
		return magicInterfaceDefineDao;
	}

	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
		return magicReflectionRelationDao;
	}

	public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
		this.magicReflectionRelationDao = magicReflectionRelationDao;
	}

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	/**
	 * Loads the providers for this bid, version, form and form type. Each provider's ext1 is a
	 * JSON list of per-method mapping maps. The current method's mapping replaces any entry with
	 * the same methodName and leaves the others in place. When no provider exists, one is created
	 * with status ON holding only this mapping.
	 */
	public void setDefaultImplMapping(String bId, String version, ServiceMethodConfig entity,
			MagicFormBean targetFormBean) {
		List<MagicServiceProviderPO> allServiceProviders = magicProviderDao.loadProviders(bId, version,
				String.valueOf(targetFormBean.getId()), targetFormBean.getType().getType());
		// 通过methodConfig 转换为对应的key-val
		Map<String, Object> currentMethodMapping = MagicCreateServiceUtils.setDefaultImplMapping(entity, targetFormBean);
		if (allServiceProviders != null && !allServiceProviders.isEmpty()) {
			List<Object> extMapper;
			for (MagicServiceProviderPO p : allServiceProviders) {
				extMapper = com.rentedex.cap4.magic.utils.JSONUtils.parseJSonStr_Class(p.getExt1(), List.class);
				if (extMapper == null) {
					extMapper = new ArrayList<>();
				}
				if (extMapper.isEmpty()) {
					extMapper.add(currentMethodMapping);
				} else {
					// 按方法名合并已有映射，当前方法的映射覆盖旧的
					Map<String, Object> existsMapping = new HashMap<>();
					// Entries are keyed by their "methodName" value. Entries without one all share
					// the empty key, so only the last of them survives. After the rebuild, list
					// order follows HashMap iteration, not the original order.
					for (Object t : extMapper) {
						String methodName = ParamUtil.getString((Map) t, "methodName", "");
						existsMapping.put(methodName, t);
					}
					existsMapping.put(entity.getMethodName(), currentMethodMapping);
					extMapper.clear();
					extMapper.addAll(existsMapping.values());
				}
				p.setExt1(JSONUtils.getJSonString(extMapper));
				// ext4 is regenerated from a new random long on every call, so it changes each
				// time a mapping is merged.
				p.setExt4(GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID()));
			}
			// All loaded providers are written back in one batch, each with its merged mapping
			// list.
			magicProviderDao.updateProviders(allServiceProviders);
		} else {
			List<Map<String, Object>> extMapper = new ArrayList<>();
			extMapper.add(currentMethodMapping);
			MagicServiceProviderPO po = new MagicServiceProviderPO();
			// An id is assigned before saving so the new provider has one at insert time.
			po.setIdIfNew();
			po.setDisplayName(targetFormBean.getFormName());
			po.setBusinessId(bId);
			po.setSourceType(targetFormBean.getType().getType());
			po.setSource(String.valueOf(targetFormBean.getId()));
			po.setStatus(MagicEnums.ProviderStatus.ON.getType());
			po.setExt1(JSONUtils.getJSonString(extMapper));
			po.setVersionId(version);
			// The creator is the current user taken from AppContext, so this path expects a user
			// context.
			po.setCreater(AppContext.currentUserId());
			po.setCreateDate(DateUtil.currentDate());
			po.setExt4(GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID()));
			this.magicProviderDao.saveProvider(po);
		}
	}

	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public IMagicProviderDao getMagicProviderDao() {
		return magicProviderDao;
	}

	public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
		this.magicProviderDao = magicProviderDao;
	}

	public MagicBindInternalServiceManager getMagicBindInternalServiceManager() {
		return magicBindInternalServiceManager;
	}

	public void setMagicBindInternalServiceManager(MagicBindInternalServiceManager magicBindInternalServiceManager) {
		this.magicBindInternalServiceManager = magicBindInternalServiceManager;
	}

	public IMagicCompilerManager getMagicCompilerManager() {
		return magicCompilerManager;
	}

	public void setMagicCompilerManager(IMagicCompilerManager magicCompilerManager) {
		this.magicCompilerManager = magicCompilerManager;
	}

	public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
		return magicServiceSummaryDao;
	}

	public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
		this.magicServiceSummaryDao = magicServiceSummaryDao;
	}
}
