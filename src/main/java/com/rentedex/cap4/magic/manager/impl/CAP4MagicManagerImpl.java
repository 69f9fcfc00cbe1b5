/*
 * Manages data-magic service definitions, summaries, providers and the reflection mappings that
 * tie form relations and triggers to the services they call, reading and writing them through
 * injected DAOs and the form cache. Import methods take exported ServiceConfig objects, JSON maps
 * and a BusinessDataBean that translates old ids and table names to new ones. They rebuild
 * definitions and summaries with the new ids, hand definitions to the DAO cache, and record
 * everything in a MagicImportResult for the caller to persist. Query methods turn a relation or
 * trigger into calling-point strings, find the mappings stored under them, and follow those
 * mappings to the providers' source forms. A calling point is a relation or trigger id, an
 * underscore, then a selected field, condition formula id or action id; the same format is built
 * for lookup and deletion and is parsed back when forms are listed.
 */
package com.rentedex.cap4.magic.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums.ViewSelectType;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.business.update.IMagicServiceUpdate;
import com.rentedex.cap4.magic.business.update.MagicUpdateServiceUtils;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.DataRightEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicEnums.BusinessMethodType;
import com.rentedex.cap4.magic.vo.MagicEnums.BusinessType;
import com.rentedex.cap4.magic.vo.MagicEnums.CertificateType;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderStatus;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderType;
import com.rentedex.cap4.magic.vo.MagicEnums.ServiceAuthType;
import com.rentedex.cap4.magic.vo.MagicEnums.ServiceOwnerType;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.RightAnnotationEntity;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.jgroups.util.UUID;

/**
 * Keeps no state of its own beyond the injected collaborators and the logger, so each call works
 * only from its arguments, those collaborators and the application context.
 */
public class CAP4MagicManagerImpl implements ICAP4MagicManager {

	/**
	 * Holds definitions of single service methods, looked up either by numeric id or by business
	 * id, version and method name. Imports hand definitions to saveEntityInCache instead of saving
	 * them directly.
	 */
	private IMagicInterfaceDefineDao magicInterfaceDefineDao;
	/**
	 * Holds reflection mappings keyed by calling point. Each one records the callee business id
	 * and version, plus a mappingConfig JSON list naming the called methods.
	 */
	private IMagicReflectionRelationDao magicReflectionRelationDao;
	/**
	 * Looks up forms, relations and triggers by id. A null answer is treated as the object being
	 * gone, for example when deciding whether a summary owner or a provider source still exists.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;
	/**
	 * Lists a business's forms and resolves business configs by id. It is used for summary owners
	 * and for user-defined authorization lists.
	 */
	private BusinessManager businessManager4;
	/**
	 * Holds provider records that bind a service version to a source, stored as a string such as a
	 * form id. Their status is compared with ProviderStatus.ON.
	 */
	private IMagicProviderDao magicProviderDao;
	/**
	 * Holds service summaries, one per business id and version. Each carries the owner,
	 * authorization, certificate type and merged metadata JSON.
	 */
	private IMagicServiceSummaryDao magicServiceSummaryDao;
	/**
	 * Used only to register the right id computed in getRelationRealRightId.
	 */
	private CAPFormManager capFormManager;
	
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4MagicManagerImpl.class);

	/**
	 * Long.valueOf throws NumberFormatException for a null or non-numeric id. When no definition
	 * exists the method returns null. Otherwise the summary of the definition's business id and
	 * version is combined with the definition into the detail.
	 */
	@Override
	public MagicServiceDetail getServiceDetailById(String id) throws BusinessException {
		MagicInterfaceDefineEntity data = magicInterfaceDefineDao.loadDefineById(Long.valueOf(id));
		if (data == null) {
			return null;
		}
		return MagicPrivateUtils.convert(magicServiceSummaryDao.loadServiceInfo(data.getBusinessId(), data.getVersionId()), data);
	}

	/**
	 * Builds a fresh reflection mapping for each exported map, translating its form id,
	 * calling-point ids and the table names in mappingConfig to the ones created by this import.
	 * The mappings are returned, not saved. Null or empty input gives an empty immutable list.
	 * Each result gets a new id and an identifier made from the MD5 of a random UUID, so the
	 * exported identifier is never carried over.
	 */
	@Override
	public List<MagicReflectionRelationPO> importMagicMappings(List<Map<String, Object>> list, BusinessDataBean businessDataBean) throws BusinessException {
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		Map<Long, Long> old2NewIdMap = businessDataBean.getOld2NewIdMap();
		List<MagicReflectionRelationPO> entrys = new ArrayList<MagicReflectionRelationPO>(list.size());
		for (Map<String, Object> sm : list) {
			MagicReflectionRelationPO po = new MagicReflectionRelationPO();
			po.setIdIfNew();
			// A form id missing from the id map becomes 0, so the mapping points at no form unless
			// a source form is found below. For example, formId 11 with no entry in old2NewIdMap
			// gives 0.
			Long oldFormId = ParamUtil.getLong(sm, "formId", 0L);
			Long newFomrId = old2NewIdMap.get(oldFormId);
			po.setFormId(newFomrId == null ? 0 : newFomrId);
			// The "0_0" default splits into two numeric parts, so a missing callingPoint takes the
			// branch that maps both ids through old2NewIdMap.
			String callingPoint = ParamUtil.getString(sm, "callingPoint", "0_0");
			// 替换 id
			String[] pointArray = callingPoint.split("[_]");
			po.setCallingType(ParamUtil.getInt(sm, "callingType", 0));
			FormBean sourceForm = null;
			// A calling point without an underscore has no ids to translate and is stored as it
			// came.
			if (pointArray.length < 2) {
				po.setCallingPoint(callingPoint);
			} else {
				// Removing index 1 before index 0 leaves pointList holding only the parts after
				// the first two, which are appended after the translated ids.
				List<String> pointList = new ArrayList<String>(Arrays.asList(pointArray));
				pointList.remove(1);
				pointList.remove(0);
				// A non-numeric second part, such as a selected field name, keeps its text, and
				// only the relation id is swapped by string replacement. For example,
				// "101_field0001" with 101 mapped to 202 becomes "202_field0001".
				if (!MagicPrivateUtils.isNumeric(pointArray[1])) {
					Long oldShipId = Long.parseLong(pointArray[0]);
					Long newShipId = old2NewIdMap.get(oldShipId);
					po.setCallingPoint(callingPoint.replace(String.valueOf(oldShipId), String.valueOf(newShipId)));
				} else {
					Long oldShipId = Long.parseLong(pointArray[0]);
					Long newShipId = old2NewIdMap.get(oldShipId);
					oldShipId = Long.parseLong(pointArray[1]);
					Long newActionId = old2NewIdMap.get(oldShipId);
					sourceForm = getNewSourceFormByRelationId(newShipId, businessDataBean);
					po.setCallingPoint(newShipId + "_" + newActionId + Strings.join(pointList, "_"));
				}
			}
			
			po.setStatus(ParamUtil.getInt(sm, "status", 0));
			po.setDynamicInvokeToken(ParamUtil.getString(sm, "dynamicInvokeToken"));
			po.setBusinessId(ParamUtil.getString(sm, "businessId"));
			po.setVersionId(ParamUtil.getString(sm, "versionId"));
			po.setCalleeBusinessId(ParamUtil.getString(sm, "calleeBusinessId"));
			po.setCalleeVersionId(ParamUtil.getString(sm, "calleeVersionId"));
			String mappingConfig = ParamUtil.getString(sm, "mappingConfig");
			
			// 当表名 还原成 新的表名
			if (sourceForm != null) {
				po.setFormId(sourceForm.getId());
				List<FormTableBean> subTables = sourceForm.getSubTableBean();
				for (FormTableBean t : subTables) {
					String oldTableName = null;
					String newTableName = t.getTableName();
					Map<String, String> oldAndNewStringMap = businessDataBean.getOldAndNewStringMap();
					for (Entry<String, String> k : oldAndNewStringMap.entrySet()) {
						if (newTableName.equals(k.getValue())) {
							oldTableName = k.getKey();
							break;
						}
					}
					if(Strings.isNotBlank(oldTableName) && mappingConfig.contains(oldTableName)) {
						mappingConfig = mappingConfig.replaceAll(oldTableName, newTableName);
					}
				}
			}
			po.setMappingConfig(mappingConfig);
			po.setInvokeSort(ParamUtil.getInt(sm, "invokeSort", 0));
			po.setCreateDate(new Date());
			po.setIdentifier(PrivateUtils.generateMD5(UUID.randomUUID().toString()));
			entrys.add(po);
		}
		return entrys;
	}
	
	/**
	 * Looks the id up first among the imported relationships and then among the imported triggers,
	 * so a trigger with the same id wins. With no match, formId stays 0 and form 0 is requested
	 * from the cache. The returned form may be null; the caller rewrites table names only when it
	 * is not.
	 */
	public FormBean getNewSourceFormByRelationId(Long shipOrTriggerId, BusinessDataBean businessDataBean) {
		long formId = 0L;
		List<FormRelationshipBean> ships = businessDataBean.getRelationshipBeanList();
		for (FormRelationshipBean s : ships) {
			if (s.getId().equals(shipOrTriggerId)) {
				formId = s.getSourceFormId();
				break;
			}
		}
		List<FormTriggerBean> triggers = businessDataBean.getTriggerBeanList();
		for (FormTriggerBean ft : triggers) {
			if (ft.getId().equals(shipOrTriggerId)) {
				formId = ft.getSourceFormId();
				break;
			}
		}
		return cap4FormCacheManager.getForm(formId);
	}

	/**
	 * Groups the definitions each mapping calls under the callee's "businessId_versionId". All
	 * definitions are indexed once by "businessId_versionId_methodName". Then each mapping's
	 * mappingConfig JSON is parsed and each named method of its callee is looked up; names without
	 * a definition are ignored. For example, a mapping to callee b1 version v2 naming m1 and m9,
	 * where only m1 is defined, adds that definition under "b1_v2". A definition named by several
	 * mappings is added once per mention.
	 */
	@Override
	public Map<String, List<MagicInterfaceDefineEntity>> getServicesEntryByMapping(List<MagicReflectionRelationPO> relations) throws BusinessException {
		List<MagicInterfaceDefineEntity> list = getMagicInterfaceDefineDao().loadAllEntitys();
		Map<String, MagicInterfaceDefineEntity> mapper = new HashMap<String, MagicInterfaceDefineEntity>();
		for (MagicInterfaceDefineEntity e : list) {
			mapper.put(e.getBusinessId() + "_" + e.getVersionId() + "_" + e.getMethodName(), e);
		}
		Map<String, List<MagicInterfaceDefineEntity>> usedEntry = new HashMap<String, List<MagicInterfaceDefineEntity>>();
		for (MagicReflectionRelationPO po : relations) {
			List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
			JSONUtils.parseJSonListObj_Class(po.getMappingConfig(), mmcList, MethodMappingConfig.class);
			for (MethodMappingConfig mmc : mmcList) {
				MagicInterfaceDefineEntity temp = mapper.get(po.getCalleeBusinessId() + "_" + po.getCalleeVersionId() + "_" + mmc.getMethodName());
				if (temp != null) {
					List<MagicInterfaceDefineEntity> temp1 = usedEntry.get(temp.getBusinessId() + "_" + temp.getVersionId());
					if (temp1 == null) {
						temp1 = new ArrayList<MagicInterfaceDefineEntity>();
						usedEntry.put(temp.getBusinessId() + "_" + temp.getVersionId(), temp1);
					}
					temp1.add(temp);
				}
			}
		}
		return usedEntry;
	}

	/**
	 * Reads only the first mapping stored for the point. The method names in its mappingConfig are
	 * tried in order, and the first one with a definition for the callee business id and version
	 * is returned; otherwise the result is null.
	 */
	@Override
	public MagicInterfaceDefineEntity getServiceEntryByCallPoint(String point, BusinessMethodType st) throws BusinessException {
		List<MagicReflectionRelationPO> pos = this.magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
		if (pos == null || pos.isEmpty()) {
			return null;
		} else {
			MagicReflectionRelationPO po = pos.get(0);
			List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
			JSONUtils.parseJSonListObj_Class(po.getMappingConfig(), mmcList, MethodMappingConfig.class);
			for (MethodMappingConfig m : mmcList) {
				MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(po.getCalleeBusinessId(), po.getCalleeVersionId(), m.getMethodName());
				if (entity != null) {
					return entity;
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects every service summary owned by the business or by any of its forms, then merges
	 * each summary with all definitions of its business id and version into one ServiceConfig.
	 * Owners are matched as strings, so the form ids and the biz id are converted before they go
	 * into the ownerId condition. A null bizId gives an empty list.
	 */
	@Override
	public List<ServiceConfig> getAllServicesByBizId(Long bizId, Map<String, Object> otherParams) throws BusinessException {
		if (bizId == null) {
			return Collections.emptyList();
		}
		List<ServiceConfig> result = new ArrayList<ServiceConfig>();

		// 业务的所有表单跟业务
		List<FormBean> allFormBean = businessManager4.getFormBeanListByBizId(bizId);
		List<String> ownerId = new ArrayList<String>(allFormBean.size());
		for (FormBean fb : allFormBean) {
			ownerId.add(String.valueOf(fb.getId()));
		}
		ownerId.add(String.valueOf(bizId));
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("ownerId", ownerId);
		List<MagicServiceSummary> serviceSummaries = magicServiceSummaryDao.findServices(condition, null);
		for (MagicServiceSummary mss : serviceSummaries) {
			List<MagicInterfaceDefineEntity> data = magicInterfaceDefineDao.loadAllEntitys(mss.getBusinessId(), mss.getBusinessVersion());
			ServiceConfig scc = MagicPrivateUtils.mergeInterface2Configs(mss, data, null);
			result.add(scc);
		}
		return result;
	}

	/**
	 * Expects keys of the form "businessId_versionId", as built by getServicesEntryByMapping; the
	 * two parts select the summary that is merged with the grouped definitions. Entries with a
	 * null or empty list add nothing, so the result can be shorter than the map.
	 */
	@Override
	public List<ServiceConfig> convertEntrys(Map<String, List<MagicInterfaceDefineEntity>> relations) throws BusinessException {
		if (relations == null || relations.isEmpty()) {
			return Collections.emptyList();
		}
		List<ServiceConfig> result = new ArrayList<ServiceConfig>();
		for (Entry<String, List<MagicInterfaceDefineEntity>> resultEntry : relations.entrySet()) {
			String[] key = resultEntry.getKey().split("[_]");
			List<MagicInterfaceDefineEntity> data = resultEntry.getValue();
			if (data != null && !data.isEmpty()) {
				MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(key[0], key[1]);
				ServiceConfig scc = MagicPrivateUtils.mergeInterface2Configs(serviceSummary, data, null);
				result.add(scc);
			}
		}
		return result;
	}
	
	/**
	 * Handles each provided service in turn. It translates the exported form id for the business
	 * id into the new form id (0 when unmapped), builds one definition per method, stages it in
	 * the DAO cache and collects provider field mappings. It then creates or merges the service
	 * summary, and finally creates or extends the provider record for the target form. Everything
	 * built is recorded in result for the caller to persist.
	 */
	@Deprecated
	private void importProviderService(List<ServiceConfig> providerList, Map<String, Object> providerEntryFormRelation, 
			BusinessDataBean businessDataBean, Map<String, Object> providerEntryLimit, MagicImportResult result, Map<String, String> allMethodName) throws BusinessException {
		MagicInterfaceDefineEntity e = null;
		for (ServiceConfig sc : providerList) {
			String bid = sc.getBusinessId();
			String version = sc.getVersion();
			Long exportFormId = ParamUtil.getLong(providerEntryFormRelation, bid, 0L);
			Long formId = businessDataBean.getNewIdByOldId(exportFormId);
			if (formId == null) {
				formId = 0L;
			}
			MagicFormBean targetFormBean = new MagicFormBean(ServiceOwnerType.DEFAULT_FORM, formId);
			String name = "";
			List<ServiceMethodConfig> methodConfigs = sc.getMethodConfig();
			Map<String, MetadataConfig> allMedataDataConfig = new HashMap<String, MetadataConfig>();
			Map<String, Map<String, Object>> providerMapping = new HashMap<String, Map<String, Object>>();
			for (ServiceMethodConfig mc : methodConfigs) {
				MagicInterfaceDefineEntity checkExist = magicInterfaceDefineDao.loadDefineById(bid, version, mc.getMethodName());
				// A method that already has a definition keeps its id, so the rebuilt entity
				// replaces it in the cache. Such a method is reported as existing as well as new.
				Long id = UUIDLong.longUUID();
				if (checkExist != null) {
					id = checkExist.getId();
					result.addProviderExists(checkExist);
				}
				e = new MagicInterfaceDefineEntity();
				e.setId(id);
				e.setBusinessId(sc.getBusinessId());
				e.setVersionId(version);
				e.setCategory(-1);
				e.setCreateDate(new Date());
				if (sc.getDes() != null && !sc.getDes().isEmpty()) {
					e.setDescription(((MagicDisplay) sc.getDes().get(0)).getText());
				}
				// The display name is the new form's name followed by characters 4 to 8 of the
				// business id, or the business id itself when the form does not resolve. substring
				// throws for a business id shorter than nine characters. For example, form
				// "Orders" and business id "svc_12345abc" give "Orders12345".
				FormBean fb = cap4FormCacheManager.getForm(formId);
				if (fb != null) {
					name = fb.getFormName() + bid.substring(4, 9);
				} else {
					name = bid;
				}
				e.setMethodName(mc.getMethodName());
				// Method display names come from the raw exported JSON, keyed
				// "businessId_version_methodName". A method missing from that map gets a null
				// name.
				e.setName(allMethodName.get(bid + "_" + version + "_" + mc.getMethodName()));
				String serviceType = mc.getServiceType();
				if (MagicPrivateUtils.isNumeric(serviceType)) {
					e.setServiceType(Integer.valueOf(serviceType));
				}
				Object subType = mc.getOtherAttr("serviceSubType");
				if (subType != null) {
					e.setSubType(subType.toString());
				}
				e.setArgsConfig(JSONUtils.getJSonString(mc.getArgsConfig()));
				e.setMetadataConfig(JSONUtils.getJSonString(sc.getMetadata().getMetadatas()));
				e.setResultConfig(JSONUtils.getJSonString(mc.getReturnConfig()));
				e.setFormId(formId);
				// The raw limit set here stays only when the branch below does not run, which is
				// when the subtype is neither blank nor the default form type.
				if (providerEntryLimit != null) {
					String ext1 = ParamUtil.getString(providerEntryLimit, mc.getMethodName());
					if (Strings.isNotBlank(ext1)) {
						e.setExt1(ext1);
					}
				}
				// For form-bound methods, an existing definition whose form still resolves keeps
				// that form and its old ext1. Otherwise the new form is used, and the limit's
				// option ids are rewritten against it by MagicCreateServiceUtils.updateFieldLimit.
				if (Strings.isBlank(e.getSubType()) || ProviderType.DEFAULT_FORM.getType().equals(e.getSubType())) {
					if (checkExist != null) {
						// 查看checkExist之前是否关联到表单.如果之前的表单已经删除了.那么使用基本信息的formId
						Long oldFormId = checkExist.getFormId();
						FormBean formb = cap4FormCacheManager.getForm(oldFormId);
						if (formb == null) {
							e.setFormId(formId);
							if (providerEntryLimit != null) {
								String ext1 = ParamUtil.getString(providerEntryLimit, mc.getMethodName());
								if (Strings.isNotBlank(ext1)) {
									e.setExt1(MagicCreateServiceUtils.updateFieldLimit(ext1, fb));
								}
							}
						} else {
							e.setFormId(oldFormId);
							e.setExt1(checkExist.getExt1());
						}
					} else {
						if (providerEntryLimit != null) {
							String ext1 = ParamUtil.getString(providerEntryLimit, mc.getMethodName());
							if (Strings.isNotBlank(ext1)) {
								e.setExt1(MagicCreateServiceUtils.updateFieldLimit(ext1, fb));
							}
						}
					}
				}
				if (checkExist != null) {
					e.setExt3(checkExist.getExt3());
				}
				// The same allMedataDataConfig map is passed to every updateEntity call for this
				// service and is later written into the summary's metadata.
				e.setExt2(MagicPrivateUtils.setExt2Info());
				MagicUpdateServiceUtils.updateEntity(e, CAP4MagicCacheInitializer.getLatestUpdateVersion(), allMedataDataConfig);
				magicInterfaceDefineDao.saveEntityInCache(e);
				result.addProviderNew(e);
				// Each method's provider mapping is kept under its method name. A method whose
				// ext1 yields nothing adds no entry.
				Map<String, Object> methodM = importSetServiceProvider(e, businessDataBean, targetFormBean);
				if (!methodM.isEmpty()) {
					providerMapping.put(e.getMethodName(), methodM);
				}
			}
			// With no stored summary, a new one is built and owned by the target form. Otherwise
			// the stored metadata is merged with this import's, and the stored entries are put
			// last so they win on the same objName. For example, if both hold "order", the stored
			// "order" config is kept.
			MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(sc.getBusinessId(), sc.getVersion());
			if (serviceSummary == null) {
				serviceSummary = setSummary(formId, bid, name, version, allMedataDataConfig);
				result.addNewServiceSummary(serviceSummary);
			} else {
				List<MetadataConfig> existsMetadata = new ArrayList<MetadataConfig>();
				if (Strings.isNotBlank(serviceSummary.getMetadata())) {
					JSONUtils.parseJSonListObj_Class(serviceSummary.getMetadata(), existsMetadata, MetadataConfig.class);
				}
				for (MetadataConfig mc : existsMetadata) {
					allMedataDataConfig.put(mc.getObjName(), mc);
				}
				existsMetadata.clear();
				existsMetadata.addAll(allMedataDataConfig.values());
				serviceSummary.setMetadata(JSONUtils.getJSonString(existsMetadata));
				// For form-owned summaries, the owner is repaired. A numeric owner whose form no
				// longer resolves becomes the new form id and takes the new display name. A
				// non-numeric owner becomes the translated exported owner, using 0 when the
				// exported owner is not numeric either.
				if (ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(serviceSummary.getOwnerType()) || ServiceOwnerType.DEFAULT_FORM.getType().equals(serviceSummary.getOwnerType())) {
					ServiceOwnerType serviceOwnerType = ServiceOwnerType.getEnumByType(serviceSummary.getOwnerType());
					if (MagicPrivateUtils.isNumeric(serviceSummary.getOwner())) {
						MagicFormBean magicFormBean = new MagicFormBean(serviceOwnerType, Long.parseLong(serviceSummary.getOwner()));
						if (magicFormBean.isNull()) {
							serviceSummary.setOwner(String.valueOf(formId));
							serviceSummary.setNameDisplay(name);
						}
					} else {
						Long newId = businessDataBean.genNewIdByOldId(Long.valueOf(Long.parseLong(MagicPrivateUtils.isNumeric(sc.getOwner()) ? sc.getOwner() : "0")));
						if (newId != null) {
							serviceSummary.setOwner(String.valueOf(newId));
						}
					}
				}
				// A summary that already existed is recorded both as existing and as new.
				result.addExistsServiceSummary(serviceSummary);
				result.addNewServiceSummary(serviceSummary);
			}
			// Provider records are touched only when the target form resolves. With no provider
			// for this service, form and owner type, a new one is made, switched on, with ext1
			// holding the list of method mappings. Otherwise the mappings are appended to each
			// existing provider's ext1 list, and that provider is recorded as existing and new.
			if (!targetFormBean.isNull()) {
				List<MagicServiceProviderPO> allServiceProviders = magicProviderDao.loadProviders(bid, version, String.valueOf(formId), ServiceOwnerType.DEFAULT_FORM.getType());
				if (allServiceProviders == null || allServiceProviders.isEmpty()) {
					List<Map<String, Object>> extMapper = new ArrayList<Map<String, Object>>();
					extMapper.addAll(providerMapping.values());
					MagicServiceProviderPO po = new MagicServiceProviderPO();
					po.setIdIfNew();
					po.setDisplayName(targetFormBean.getFormName());
					po.setBusinessId(bid);
					po.setSourceType(targetFormBean.getType().getType());
					po.setSource(String.valueOf(targetFormBean.getId()));
					po.setStatus(ProviderStatus.ON.getType());
					po.setExt1(JSONUtils.getJSonString(extMapper));
					po.setVersionId(version);
					po.setCreater(AppContext.currentUserId());
					po.setCreateDate(DateUtil.currentDate());
					result.addNewProvierCache(po);
				} else {
					for (MagicServiceProviderPO p : allServiceProviders) {
						List<Object> extMapper = JSONUtils.parseJSonStr_Class(p.getExt1(), List.class);
						extMapper.addAll(providerMapping.values());
						p.setExt1(JSONUtils.getJSonString(extMapper));
						result.addExistsProvierCache(p);
						result.addNewProvierCache(p);
					}
				}
			}
		}
	}
	
	/**
	 * Builds an unsaved summary owned by the given form with fixed defaults: authorization type 1,
	 * internal business type, default-form owner type and a private certificate. The metadata is
	 * the JSON of the map's values, and the creator and date come from the current user and clock.
	 */
	public MagicServiceSummary setSummary(Long formId, String bid, String name, String version, Map<String, MetadataConfig> allMedataDataConfig) {
		MagicServiceSummary serviceSummary = new MagicServiceSummary();
		serviceSummary.setIdIfNew();
		serviceSummary.setCreateId(AppContext.currentUserId());
		serviceSummary.setCreateDate(DateUtil.currentDate());
		serviceSummary.setAuthorizationType(1);
		serviceSummary.setBusinessType(BusinessType.INTERNAL_BUSINESS.getKey());
		serviceSummary.setOwnerType(ServiceOwnerType.DEFAULT_FORM.getType());
		serviceSummary.setOwner(String.valueOf(formId));
		serviceSummary.setMetadata(JSONUtils.getJSonString(allMedataDataConfig.values()));
		serviceSummary.setCertificateType(CertificateType.Private_certificate.getKey());
		serviceSummary.setBusinessId(bid);
		serviceSummary.setBusinessVersion(version);
		serviceSummary.setNameDisplay(name);
		return serviceSummary;
	}

	@SuppressWarnings("unused")
	private void updateOldImportServices(List<MagicInterfaceDefineEntity> entitys) {
		try {
			Map<String, IMagicServiceUpdate> allUpdateServices = AppContext.getBeansOfType(IMagicServiceUpdate.class);
			Map<Integer, IMagicServiceUpdate> sortUpdate = new TreeMap<Integer, IMagicServiceUpdate>();
			int updateSort = 0;
			for (IMagicServiceUpdate su : allUpdateServices.values()) {
				if (su.updateSort() > updateSort) {
					updateSort = su.updateSort();
				}
				sortUpdate.put(su.updateSort(), su);
			}
			List<MagicInterfaceDefineEntity> needUpdate = null;
			updateSort = 0;
			for (IMagicServiceUpdate su : sortUpdate.values()) {
				needUpdate = su.update(entitys, updateSort);
				updateSort = su.updateSort();
			}

		} catch (BusinessException e) {
		}
	}
	
	/**
	 * Rewrites option ids inside a field limit JSON to the ids created by this import. Only
	 * fieldLimit entries whose inputType is one of the four select or radio kinds listed below
	 * have their "value" translated; other entries are copied unchanged, and a value with no new
	 * id keeps its old one. For example, a select entry with value 11, where 11 maps to 22, comes
	 * out with value 22. A null limit, or one without fieldLimit entries, is returned as given;
	 * otherwise the whole map is serialized again.
	 */
	@SuppressWarnings("unchecked")
	private String updateFieldLimit(String oldLimit, BusinessDataBean businessDataBean) {
		if (oldLimit == null)
			return oldLimit;
		Map<String, Object> limitMap = (Map<String, Object>) JSONUtil.parseJSONString(oldLimit, Map.class);
		Map<String, Object> fieldLimit = (Map<String, Object>) limitMap.get("fieldLimit");
		if (fieldLimit == null || fieldLimit.isEmpty()) {
			return oldLimit;
		}
		List<String> enumInputTypes = new ArrayList<String>();
		enumInputTypes.add(FormFieldComEnum.SELECT.getKey());
		enumInputTypes.add(FormFieldComEnum.IMAGE_SELECT.getKey());
		enumInputTypes.add(FormFieldComEnum.RADIO.getKey());
		enumInputTypes.add(FormFieldComEnum.IMAGE_RADIO.getKey());
		Map<String, Map<String, Object>> newFieldLimit = new HashMap<String, Map<String, Object>>();
		for (Entry<String, Object> entry : fieldLimit.entrySet()) {
			String key = entry.getKey();
			// Each entry is parsed again from its toString form, so entries must be JSON text.
			Map<String, Object> value = (Map<String, Object>) JSONUtil.parseJSONString(entry.getValue().toString(), Map.class);
			if (value != null && enumInputTypes.contains(value.get("inputType"))) {
				Long oldValue = ParamUtil.getLong(value, "value", 0L);
				Long newValue = businessDataBean.getNewIdByOldId(oldValue);
				if (newValue != null) {
					value.put("value", newValue);
				}
			}
			newFieldLimit.put(key, value);
		}
		limitMap.put("fieldLimit", newFieldLimit);
		return JSONUtil.toJSONString(limitMap);
	}
	
	private boolean checkProviderIsOn(List<MagicServiceProviderPO> providers) {
		boolean result = false;
		for (MagicServiceProviderPO p : providers) {
			if (p.getStatus() == ProviderStatus.ON.getType()) {
				return true;
			}
		}
		return result;
	}
	
	private List<MagicServiceProviderPO> checkProviders(List<MagicServiceProviderPO> providers) throws BusinessException {
		List<MagicServiceProviderPO> result = new ArrayList<MagicServiceProviderPO>();
		List<MagicServiceProviderPO> deleteList = new ArrayList<MagicServiceProviderPO>();
		for (MagicServiceProviderPO p : providers) {
			if (ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())) {
				String sourceId = p.getSource();
				if (Strings.isNotBlank(sourceId) && MagicPrivateUtils.isNumeric(sourceId)) {
					FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(sourceId));
					if (fb == null) {
						deleteList.add(p);
					} else {
						result.add(p);
					}
				} else {
					deleteList.add(p);
				}
			}
		}
		if (!deleteList.isEmpty()) {
			magicProviderDao.deleteProvides(deleteList);
		}
		return result;
	}
	
	/**
	 * Builds the old-to-new translation tables for the definition's ext1 and hands them, with the
	 * target form, to MagicUpdateServiceUtils.updateProviderMappingSet, whose map is returned.
	 * Three tables are filled: data rights keyed "viewId.rightId", template ids, and table names.
	 * A blank ext1 gives an empty map. Any exception, such as a non-numeric view, right or
	 * template id, is logged as a warning and also yields an empty map, because result is assigned
	 * only at the end.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> importSetServiceProvider(MagicInterfaceDefineEntity entity, BusinessDataBean businessDataBean,
			MagicFormBean formBean) throws BusinessException {
		Map<String, Map<String, String>> ext1 = new HashMap<String, Map<String, String>>();
		Map<String, Object> result = new HashMap<String, Object>();
		String entryExt1 = entity.getExt1();
		try {
			if (Strings.isNotBlank(entryExt1)) {
				Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(entryExt1, Map.class);
				String anno = ParamUtil.getString(ext, "dataRight");
				if (anno != null) {
					DataRightEntity right = JSONUtils.parseJSonStr_Class(anno, DataRightEntity.class);
					Map<String, String> rightMapping = new HashMap<String, String>();
					// PC and phone rights share one map. A pair is added only when both the view
					// and the right have new ids; for example, "5.6" with 5 mapped to 50 and 6
					// mapped to 60 becomes "50.60".
					List<RightAnnotationEntity> rights = right.getPcRights();
					for (RightAnnotationEntity r : rights) {
						String viewId = r.getViewId();
						String rightId = r.getRightId();
						Long newViewId = businessDataBean.getNewIdByOldId(Long.parseLong(viewId));
						Long newRightId = businessDataBean.getNewIdByOldId(Long.parseLong(rightId));
						if (newViewId != null && newRightId != null) {
							rightMapping.put(viewId + "." + rightId, newViewId + "." + newRightId);
						}
					}
					rights = right.getPhoneRights();
					for (RightAnnotationEntity r : rights) {
						String viewId = r.getViewId();
						String rightId = r.getRightId();
						Long newViewId = businessDataBean.getNewIdByOldId(Long.parseLong(viewId));
						Long newRightId = businessDataBean.getNewIdByOldId(Long.parseLong(rightId));
						if (newViewId != null && newRightId != null) {
							rightMapping.put(viewId + "." + rightId, newViewId + "." + newRightId);
						}
					}
					ext1.put("dataRight", rightMapping);
				}
				
				anno = ParamUtil.getString(ext, "templates");
				if (anno != null) {
					List<Map<String, Object>> template = (List<Map<String, Object>>) JSONUtil.parseJSONString(anno, List.class);
					Map<String, String> templateMapping = new HashMap<String, String>();
					for (Map<String, Object> k : template) {
						String id = k.get("id").toString();
						Long newTemplateId = businessDataBean.getNewIdByOldId(Long.parseLong(id));
						if (newTemplateId != null) {
							templateMapping.put(id, String.valueOf(newTemplateId));
						}
					}
					ext1.put("templates", templateMapping);
				}
				anno = ParamUtil.getString(ext, "tableName");
				// With an explicit tableName map, only its keys are used, each mapped through the
				// old-and-new string map. Keys with no new name are dropped.
				if (anno != null) {
					Map tableMapping = (Map) JSONUtil.parseJSONString(anno, Map.class);
					Map<String, String> tableNameMapping = new HashMap<String, String>();
					Set<String> keySet = tableMapping.keySet();
					for (String k : keySet) {
						String newTableName = businessDataBean.getOldAndNewStringMap(k);
						if (Strings.isNotBlank(newTableName)) {
							tableNameMapping.put(k, newTableName);
						}
					}
					ext1.put("tableName", tableNameMapping);
				} else {
					Map<String, String> oldAndNewString = businessDataBean.getOldAndNewStringMap();
					Map<String, String> tableNameMapping = new HashMap<String, String>();
					List<FormTableBean> formTableName = formBean.getCap4FormBean().getTableList();
					for (FormTableBean ftb : formTableName) {
						String newTableName = ftb.getTableName();
						for (Entry<String, String> entry : oldAndNewString.entrySet()) {
							if (entry.getValue().equals(newTableName)) {
								tableNameMapping.put(entry.getKey(), newTableName);
							}
						}
					}
					ext1.put("tableName", tableNameMapping);
				}
				result = MagicUpdateServiceUtils.updateProviderMappingSet(entity, formBean, ext1);
			}
		} catch (Exception e) {
			LOGGER.warn(e);
		}
		return result;
	}
	/**
	 * Creates or updates the summary for one imported service and records it in importResult;
	 * nothing is saved here. A missing summary is built from the exported config, with its owner
	 * translated for form and CAP4 business owners. An existing summary keeps its settings, gains
	 * the imported metadata, and has its owner repaired when the stored owner no longer resolves.
	 */
	@Override
	public void importServiceSummary(String bid, String vId, ServiceConfig sc, MagicImportResult importResult, BusinessDataBean businessDataBean) throws BusinessException {
		MagicServiceSummary mss = magicServiceSummaryDao.loadServiceInfo(bid, vId);
		if (mss == null) {
			mss = new MagicServiceSummary();
			mss.setIdIfNew();
			// Authorization is set only when otherAttrs exists. A user-defined type keeps its list
			// of authorized businesses, and any other or missing authInfo makes the service
			// public.
			if (sc.getOtherAttrs() != null) {
				Map<String, Object> authInfo = (Map<String, Object>) sc.getOtherAttrs().get("authInfo");
				if (authInfo != null && !authInfo.isEmpty()) {
					String authType = ParamUtil.getString(authInfo, "authType", "");
					if (ServiceAuthType.USERDEFINED.getName().equals(authType)) {
						mss.setAuthorizationType(ServiceAuthType.USERDEFINED.getKey());
						List<Map<String, Object>> oldBizInfos = (List<Map<String, Object>>)authInfo.get("authInfo");
						if (oldBizInfos != null) {
							List<Map<String, Object>> newBizInfos = new ArrayList<Map<String, Object>>();
							// An authorized business that exists here keeps its id and gets its
							// current name. One that does not exist is kept under its translated
							// id, or dropped when it has none.
							for (Map<String, Object> s : oldBizInfos) {
								Long id = ParamUtil.getLong(s, "value", 0L);
								BizConfigBean existsBiz = this.businessManager4.findBizConfigById(id);
								if (existsBiz != null) {
									Map<String, Object> newAuth = new HashMap<String, Object>();
									newAuth.putAll(s);
									newAuth.put("name", existsBiz.getName());
									newBizInfos.add(newAuth);
								} else {
									Long newId = businessDataBean.getNewIdByOldId(id);
									if (newId != null) {
										Map<String, Object> newAuth = new HashMap<String, Object>();
										newAuth.putAll(s);
										newAuth.put("value", String.valueOf(newId));
										newBizInfos.add(newAuth);
									}
								}
							}
							mss.setAuthorizationInfo(JSONUtils.getJSonString(newBizInfos));
						}
					} else {
						mss.setAuthorizationType(ServiceAuthType.PUBLIC.getKey());
					}
				} else {
					mss.setAuthorizationType(ServiceAuthType.PUBLIC.getKey());
				}
			}
			mss.setOwnerType(sc.getOwnerType());
			mss.setOwner(sc.getOwner());
			if (sc.getDisplayName() != null && !sc.getDisplayName().isEmpty()) {
				mss.setNameDisplay(((MagicDisplay) sc.getDisplayName().get(0)).getText());
			}
			if (sc.getDes() != null && !sc.getDes().isEmpty()) {
				mss.setDescription(((MagicDisplay) sc.getDes().get(0)).getText());
			}
			mss.setBusinessType(sc.getBusinessType());
			// Any certificate name other than the public one gives a private certificate.
			if (CertificateType.Public_certificate.getName().equals(sc.getCertificateType())) {
				mss.setCertificateType(CertificateType.Public_certificate.getKey());
			} else {
				mss.setCertificateType(CertificateType.Private_certificate.getKey());
			}
			mss.setBusinessVersion(sc.getVersion());
			mss.setBusinessId(sc.getBusinessId());
			if (sc.getMetadata() != null && sc.getMetadata().getMetadatas() != null && !sc.getMetadata().getMetadatas().isEmpty()) {
				mss.setMetadata(JSONUtil.toJSONString(sc.getMetadata().getMetadatas()));
			}
			// Long.parseLong throws when a form or CAP4 business owner is not numeric. When the
			// old id has no new id, the exported owner is kept.
			ServiceOwnerType sot = ServiceOwnerType.getEnumByType(sc.getOwnerType());
			if (sot != null) {
				switch (sot) {
				case DEFAULT_FORM:
				case DEFAULT_CAP4_BIZ:
					Long newId = businessDataBean.genNewIdByOldId(Long.valueOf(Long.parseLong(sc.getOwner())));
					if (newId != null) {
						mss.setOwner(String.valueOf(newId));
					}
					break;
				default:
					break;
				}
			}
			importResult.addNewServiceSummary(mss);
			mss.setCreateDate(DateUtil.currentDate());
			mss.setCreateId(AppContext.currentUserId());
			mss.setModifyDate(mss.getCreateDate());
		} else {
			// Imported metadata is loaded first and the stored metadata is put over it, so on the
			// same objName the stored entry wins.
			if (sc.getMetadata() != null && sc.getMetadata().getMetadatas() != null && !sc.getMetadata().getMetadatas().isEmpty()) {
				Map<String, MetadataConfig> allMetadata = new HashMap<String, MetadataConfig>();
				for (MetadataConfig mc : sc.getMetadata().getMetadatas()) {
					allMetadata.put(mc.getObjName(), mc);
				}
				List<MetadataConfig> existsMetadata = new ArrayList<MetadataConfig>();
				if (Strings.isNotBlank(mss.getMetadata())) {
					JSONUtils.parseJSonListObj_Class(mss.getMetadata(), existsMetadata, MetadataConfig.class);
				}
				for (MetadataConfig emc : existsMetadata) {
					allMetadata.put(emc.getObjName(), emc);
				}
				mss.setMetadata(JSONUtil.toJSONString(allMetadata.values()));
			}
			// For form owners, a numeric owner is replaced only when its form no longer resolves
			// and the exported owner is numeric. A non-numeric owner is replaced by the translated
			// exported owner. A replaced owner also sets the creator to the current user.
			if(ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(mss.getOwnerType()) || ServiceOwnerType.DEFAULT_FORM.getType().equals(mss.getOwnerType())) {
				ServiceOwnerType serviceOwnerType = ServiceOwnerType.getEnumByType(mss.getOwnerType());
				if (MagicPrivateUtils.isNumeric(mss.getOwner())) {
					MagicFormBean magicFormBean = new MagicFormBean(serviceOwnerType, Long.parseLong(mss.getOwner()));
					if(magicFormBean.isNull() && MagicPrivateUtils.isNumeric(sc.getOwner())) {
						Long newId = businessDataBean.genNewIdByOldId(Long.valueOf(Long.parseLong(sc.getOwner())));
						if (newId != null) {
							mss.setOwner(String.valueOf(newId));
							mss.setCreateId(AppContext.currentUserId());
						}
					}
				} else {
					if(MagicPrivateUtils.isNumeric(sc.getOwner())) {
						Long newId = businessDataBean.genNewIdByOldId(Long.valueOf(Long.parseLong(sc.getOwner())));
						if (newId != null) {
							mss.setOwner(String.valueOf(newId));
							mss.setCreateId(AppContext.currentUserId());
						}
					}
				}
			}else if (ServiceOwnerType.DEFAULT_CAP4_BIZ.getType().equals(sc.getOwnerType())) {
				if (MagicPrivateUtils.isNumeric(mss.getOwner())) {
					BizConfigBean b = businessManager4.findBizConfigById(Long.parseLong(mss.getOwner()));
					if (b == null) {
						mss.setOwner(businessDataBean.getBizConfigBean() != null ? String.valueOf(businessDataBean.getBizConfigBean().getId()) : "0");
						mss.setCreateId(AppContext.currentUserId());
					}
				} else {
					mss.setOwner(businessDataBean.getBizConfigBean() != null ? String.valueOf(businessDataBean.getBizConfigBean().getId()) : "0");
				}
			}
			importResult.addExistsServiceSummary(mss);
			importResult.addNewServiceSummary(mss);
		}
	}

	/**
	 * Stages the definitions of invoked services; null or empty input does nothing. The summary is
	 * imported only when importResult does not already hold one for the business id and version,
	 * so a service listed twice is summarized once. Existing definitions are reported with their
	 * switched-on provider, if any, and cached again. Missing ones are converted from the method
	 * config, have their field limits translated, get a category from the certificate name, and
	 * are then reported and cached.
	 */
	@Override
	public void importInvokeService(List<ServiceConfig> invokeList, BusinessDataBean businessDataBean, MagicImportResult importResult) throws BusinessException {
		if (invokeList == null || invokeList.isEmpty()) {
			return;
		}
		for (ServiceConfig sc : invokeList) {
			String bid = sc.getBusinessId();
			String version = sc.getVersion();
			MagicServiceSummary serviceSummary = importResult.getServiceSummary(bid, version);
			if (serviceSummary == null) {
				importServiceSummary(bid, version, sc, importResult, businessDataBean);
			}
			List<ServiceMethodConfig> methodConfigs = sc.getMethodConfig();
			for (ServiceMethodConfig mc : methodConfigs) {
				MagicInterfaceDefineEntity checkExist = magicInterfaceDefineDao.loadDefineById(bid, version, mc.getMethodName());
				if (checkExist != null) {
					importResult.addInvokeExistsServices(checkExist);
					MagicServiceProviderPO providers=magicProviderDao.loadProviders(checkExist.getBusinessId(),checkExist.getVersionId(),ProviderStatus.ON);
					if(providers!=null) {
						importResult.addProvider(providers);
					}
					magicInterfaceDefineDao.saveEntityInCache(checkExist);
				} else {
					MagicInterfaceDefineEntity e = MagicCreateServiceUtils.convertMethodToPo(sc.getOwnerType(), sc.getOwner(), bid, version, mc);
					String ext1 = e.getExt1();
					if (Strings.isNotBlank(ext1)) {
						e.setExt1(updateFieldLimit(ext1, businessDataBean));
					}
					// A certificate name that is neither private nor public leaves the category as
					// convertMethodToPo set it.
					if(CertificateType.Private_certificate.getName().equals(sc.getCertificateType())) {
						e.setCategory(CertificateType.Private_certificate.getKey());
					} else if(CertificateType.Public_certificate.getName().equals(sc.getCertificateType())) {
						e.setCategory(CertificateType.Public_certificate.getKey());
					}
					importResult.addInvokeNotExistsService(e);
					magicInterfaceDefineDao.saveEntityInCache(e);
				}
			}
		}
	}
	
	/**
	 * Maps "businessid_version_methodname" to the method's old display text, reading the
	 * lower-case keys of the raw exported JSON. Invoke services are parsed first and provider
	 * services appended after them, so when both define the same key the provider's name is kept.
	 * Methods without a displayname are left out.
	 */
	private Map<String, String> getOldMethodNameMapper(String invokeServices, String providerServices) {
		List<Map> all = new ArrayList<Map>();
		JSONUtils.parseJSonListObj_Class(invokeServices, all, Map.class);
		JSONUtils.parseJSonListObj_Class(providerServices, all, Map.class);
		Map<String, String> result = new HashMap<String, String>();
		for (Map i : all) {
			String bid = ParamUtil.getString(i, "businessid", "");
			String version = ParamUtil.getString(i, "version", "");
			List<Map> methodList = (List<Map>) i.get("methodconfig");
			if (methodList != null) {
				for (Map m : methodList) {
					Object displayName = m.get("displayname");
					String methodName = ParamUtil.getString(m, "methodname", "");
					if (displayName != null) {
						String name = MagicUpdateServiceUtils.getOldText(displayName);
						result.put(bid + "_" + version + "_" + methodName, name);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Always runs the provider import first, then the invoke list when it is not empty. Invoked
	 * methods that already have a definition are reported with their switched-on provider and
	 * cached again. New ones are built field by field from the method config and cached. Each
	 * invoked service then gets its summary created, or its metadata merged as in the provider
	 * import.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void importMagicService(List<ServiceConfig> invokeList, List<ServiceConfig> providerList, Map<String, Object> providerEntryFormRelation,
			BusinessDataBean businessDataBean, Map<String, Object> providerEntryLimit, MagicImportResult result, String invokeServices, String providerServices) throws BusinessException {
		Map<String, String> allMethodName = getOldMethodNameMapper(invokeServices, providerServices);
		importProviderService(providerList, providerEntryFormRelation, businessDataBean, providerEntryLimit, result, allMethodName);
		if (invokeList == null || invokeList.isEmpty()) {
			return;
		}
		MagicInterfaceDefineEntity e = null;
		for (ServiceConfig sc : invokeList) {
			String bid = sc.getBusinessId();
			String version = sc.getVersion();
			List<ServiceMethodConfig> methodConfigs = sc.getMethodConfig();
			Map<String, MetadataConfig> allMedataDataConfig = new HashMap<String, MetadataConfig>();
			String serviceOwnerType = "";
			for (ServiceMethodConfig mc : methodConfigs) {
				MagicInterfaceDefineEntity checkExist = magicInterfaceDefineDao.loadDefineById(bid, version, mc.getMethodName());
				if (checkExist != null) {
					result.addInvokeExistsServices(checkExist);
					MagicServiceProviderPO providers=magicProviderDao.loadProviders(checkExist.getBusinessId(),checkExist.getVersionId(),ProviderStatus.ON);
					if(providers!=null) {
						result.addProvider(providers);
					}
					magicInterfaceDefineDao.saveEntityInCache(checkExist);
				} else {
					e = new MagicInterfaceDefineEntity();
					e.setIdIfNew();
					e.setBusinessId(sc.getBusinessId());
					e.setVersionId(version);
					e.setCategory(-1);
					e.setCreateDate(new Date());
					if (sc.getDes() != null && !sc.getDes().isEmpty()) {
						e.setDescription(((MagicDisplay) sc.getDes().get(0)).getText());
					}
					String serviceType = mc.getServiceType();
					if (MagicPrivateUtils.isNumeric(serviceType)) {
						e.setServiceType(Integer.valueOf(serviceType));
					}
					e.setMethodName(mc.getMethodName());
					e.setName(allMethodName.get(bid + "_" + version + "_" + mc.getMethodName()));
					if (providerEntryLimit != null) {
						String ext1 = ParamUtil.getString(providerEntryLimit, mc.getMethodName());
						if (Strings.isNotBlank(ext1)) {
							e.setExt1(ext1);
						}
					}
					// serviceOwnerType ends up as the subtype of the last new method that has one,
					// and becomes the owner type of a newly created summary. It stays "" when no
					// new method sets it.
					Object subType = mc.getOtherAttr("serviceSubType");
					if(subType != null) {
						serviceOwnerType = subType.toString();
						e.setSubType(subType.toString());
					}
					List<ArgsConfigGuide> argsGuide = mc.getArgsConfigGuide();
					if (argsGuide != null) {
						e.setArgsConfigGuide(JSONUtils.getJSonString(argsGuide));
					}
					ResultConfigGuide resultGuide = mc.getResultConfigGuide();
					if (resultGuide != null) {
						e.setResultConfigGuide(JSONUtils.getJSonString(resultGuide));
					}
					Map<String, Object> otherAttr = mc.getOtherAttr();
					if (otherAttr != null) {
						e.setOtherAttr(JSONUtils.getJSonString(otherAttr));
					}
					// Both limit assignments read the same key, so a non-blank limit ends up in
					// its translated form.
					if (providerEntryLimit != null) {
						String ext1 = ParamUtil.getString(providerEntryLimit, mc.getMethodName());
						if (Strings.isNotBlank(ext1)) {
							e.setExt1(updateFieldLimit(ext1, businessDataBean));
						}
					}
					e.setExt2(MagicPrivateUtils.setExt2Info());
					e.setArgsConfig(JSONUtils.getJSonString(mc.getArgsConfig()));
					e.setMetadataConfig(JSONUtils.getJSonString(sc.getMetadata().getMetadatas()));
					e.setResultConfig(JSONUtils.getJSonString(mc.getReturnConfig()));
					result.addInvokeNotExistsService(e);
					MagicUpdateServiceUtils.updateEntity(e, CAP4MagicCacheInitializer.getLatestUpdateVersion(), allMedataDataConfig);
					magicInterfaceDefineDao.saveEntityInCache(e);
				}
			}
			MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(sc.getBusinessId(), sc.getVersion());
			if (serviceSummary == null) {
				// A new summary has no owning form (0) and a display name made of a fixed prefix
				// plus characters 4 to 8 of the business id. A business id shorter than nine
				// characters throws here.
				serviceSummary = setSummary(0L, bid, "其他"+bid.substring(4, 9), version, allMedataDataConfig);
				serviceSummary.setOwnerType(serviceOwnerType);
				result.addNewServiceSummary(serviceSummary);
			} else {
				List<MetadataConfig> existsMetadata = new ArrayList<MetadataConfig>();
				if (Strings.isNotBlank(serviceSummary.getMetadata())) {
					JSONUtils.parseJSonListObj_Class(serviceSummary.getMetadata(), existsMetadata, MetadataConfig.class);
				}
				for (MetadataConfig mc : existsMetadata) {
					allMedataDataConfig.put(mc.getObjName(), mc);
				}
				existsMetadata.clear();
				existsMetadata.addAll(allMedataDataConfig.values());
				serviceSummary.setMetadata(JSONUtils.getJSonString(existsMetadata));
				result.addExistsServiceSummary(serviceSummary);
				result.addNewServiceSummary(serviceSummary);
			}
		}
	}
	
	/**
	 * Runs all IMagicServiceUpdate beans in ascending updateSort order over the definitions the
	 * DAO reports as needing update up to the highest sort. The TreeMap orders by sort, so when
	 * two beans share a sort only the one put last is kept. Each updater receives the previous
	 * updater's sort, and the first receives 0: sorts 1, 2 and 3 are called with 0, 1 and 2. The
	 * list returned by the last updater is deleted and saved again. Any exception is wrapped in a
	 * BusinessException.
	 */
	@Override
	public void updateMagic() throws BusinessException {
		try{
			Map<String, IMagicServiceUpdate> allUpdateServices = AppContext.getBeansOfType(IMagicServiceUpdate.class);
			Map<Integer, IMagicServiceUpdate> sortUpdate = new TreeMap<Integer, IMagicServiceUpdate>();
			int updateSort = 0;
			for (IMagicServiceUpdate su : allUpdateServices.values()) {
				if (su.updateSort() > updateSort) {
					updateSort = su.updateSort();
				}
				sortUpdate.put(su.updateSort(), su);
			}
			// The DAO used here is fetched from the application context by bean name rather than
			// taken from the injected field.
			IMagicInterfaceDefineDao magicInterfaceDefineDao=(IMagicInterfaceDefineDao)AppContext.getBean("magicInterfaceDefineDao");
			List<MagicInterfaceDefineEntity> allEntitys = magicInterfaceDefineDao.loadAllNeedUpdateEntitys(updateSort);
			LOGGER.info("start update size = " + allEntitys.size());
			List<MagicInterfaceDefineEntity> needUpdate = null;
			updateSort = 0;
			for (IMagicServiceUpdate su : sortUpdate.values()) {
				needUpdate = su.update(allEntitys, updateSort);
				updateSort = su.updateSort();
			}
			if (needUpdate != null && !needUpdate.isEmpty()) {
				magicInterfaceDefineDao.delete(needUpdate);
				magicInterfaceDefineDao.saveDefine(needUpdate);
			}
		}catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * Reads the data right settings stored in a definition's ext1. Returns null when the
	 * definition is missing or its ext1 is blank. Returns an empty DataRightEntity when ext1
	 * parses to an empty map or has no dataRight, and otherwise the parsed dataRight JSON. A
	 * non-numeric id throws NumberFormatException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DataRightEntity getMethodAnnoEntityById(String id) throws BusinessException {
		MagicInterfaceDefineEntity data = magicInterfaceDefineDao.loadDefineById(Long.valueOf(id));
		if(data != null && Strings.isNotBlank(data.getExt1())) {
			DataRightEntity result = new DataRightEntity();
			Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(data.getExt1(), Map.class);
			if(ext != null && !ext.isEmpty()) {
				String anno = ParamUtil.getString(ext, "dataRight");
				if (Strings.isBlank(anno)) {
					return result;
				}
				return JSONUtils.parseJSonStr_Class(anno, DataRightEntity.class);
			} else {
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * Only relations of type 1 produce a right; all others give "". For "pcView" the old view is
	 * the PC view. For any other view type it is the phone view, unless the definition is missing
	 * or its subtype is the CAP3 default form, in which case the PC view is used. With a view, a
	 * definition and a switched-on provider, the converted right id is registered with
	 * capFormManager and returned; no provider gives "".
	 */
	@Override
	public String getRelationRealRightId(FormRelationshipMapBean shipMap, String viewType) throws BusinessException {
		FormRelationshipBean shipBean = shipMap.getRelationshipBean();
		String bId = ParamUtil.getString(shipMap.getParams(), "businessId");
		String vId = ParamUtil.getString(shipMap.getParams(), "versionId");
		String methodName = ParamUtil.getString(shipMap.getParams(), "methodName");
		MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(bId, vId, methodName);
		if (shipBean.getRelationType() == 1) {
			String oldView = "";
			if ("pcView".equals(viewType)) {
				oldView = shipMap.getPcView();
			} else {
				if (entity == null || MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(entity.getSubType())) {
					oldView = shipMap.getPcView();
				} else {
					oldView = shipMap.getPhoneView();
				}
			}
			String newRightId = "";
			if (Strings.isNotBlank(oldView) && entity != null) {
				MagicServiceProviderPO provider = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId(), ProviderStatus.ON);
				if (provider == null) {
					return "";
				}
				newRightId = MagicPrivateUtils.convertRight(MagicPrivateUtils.convert(entity), provider, oldView);
				capFormManager.addRight(newRightId);
			}
			return newRightId;
		}
		return "";
	}
	
	/**
	 * Removes the mappings stored under every calling point of an inner relation; other
	 * application types and null do nothing. User-select relations build points from the selected
	 * field and all others from the condition formula id. For example, relation 101 with fields f1
	 * and f2 gives "101_f1" and "101_f2".
	 */
	@Override
	public void deleteReflectionByShip(FormRelationshipBean relationBean) throws BusinessException {
		if (relationBean == null || !FormRelationEnums.relationApplicationType.inner.getKey().equals(relationBean.getApplicationType())) {
			return;
		}
		List<FormRelationshipMapBean> ships = relationBean.getRelationMapList();
		long id = relationBean.getId();
		if (ships != null && !ships.isEmpty()) {
			List<String> point = new ArrayList<String>(ships.size());
			if (FormRelationEnums.ViewSelectType.user.getKey() == relationBean.getRelationType()) {
				for (FormRelationshipMapBean s : ships) {
					point.add(id + "_" + s.getSelectedField());
				}
			} else {
				for (FormRelationshipMapBean s : ships) {
					point.add(id + "_" + s.getConditionFormulaId());
				}
			}
			magicReflectionRelationDao.deleteByPoints(point);
		}
	}
	
	/**
	 * Removes the mappings of data-interface and outer-form triggers, using one calling point
	 * "triggerId_actionId" per action. Other trigger types, null, and triggers without actions do
	 * nothing.
	 */
	@Override
	public void deleteReflectionsByTrigger(FormTriggerBean triggerBean) throws BusinessException {
		if (triggerBean == null || (!FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType()) && !FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType()))) {
			return;
		}
		long id = triggerBean.getId();
		List<FormTriggerActionBean> actions = triggerBean.getActionList();
		if (actions == null || actions.isEmpty()) {
			return;
		}
		List<String> point = new ArrayList<String>(actions.size());
		for (FormTriggerActionBean a : actions) {
			point.add(id + "_" + a.getId());
		}
		magicReflectionRelationDao.deleteByPoints(point);
	}

	/**
	 * Lists the source form ids of switched-on default-form providers behind each action's
	 * dataMagicId. The trigger and its action list must be non-null. Sources that do not parse as
	 * a long are logged and skipped, and a form reached through several actions appears once per
	 * action.
	 */
	@Override
	public List<Long> getServiceProviderSource(FormTriggerBean triggerBean) throws BusinessException {
		List<Long> result = new ArrayList<Long>();
		for (FormTriggerActionBean action : triggerBean.getActionList()) {
			Long magicId = ParamUtil.getLong(action.getParam(), "dataMagicId", 0L);
			MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(magicId.longValue());
			if (entity != null) {
				List<MagicServiceProviderPO> providers = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId());
				if (providers == null || providers.isEmpty()) {
					continue;
				} else {
					for (MagicServiceProviderPO p : providers) {
						if (p.getStatus() == ProviderStatus.ON.getType() && ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())) {
							String source = p.getSource();
							try {
								result.add(Long.parseLong(source));
							} catch (Exception e) {
								LOGGER.info(e.getLocalizedMessage());
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first parseable source form id of a switched-on default-form provider for the
	 * action's service. It returns 0 when there is no definition, no provider or no match.
	 */
	@Override
	public Long getServiceProviderSource(FormTriggerActionBean actionBean) throws BusinessException {
		Long magicId = ParamUtil.getLong(actionBean.getParam(), "dataMagicId", 0L);
		MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(magicId.longValue());
		if (entity != null) {
			List<MagicServiceProviderPO> providers = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId());
			if (providers == null || providers.isEmpty()) {
				return 0L;
			} else {
				for (MagicServiceProviderPO p : providers) {
					if (p.getStatus() == ProviderStatus.ON.getType() && ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())) {
						String source = p.getSource();
						try {
							return Long.parseLong(source);
						} catch (Exception e) {
							LOGGER.info(e.getLocalizedMessage());
						}
					}
				}
			}
		}
		return 0L;
	}

	/**
	 * Builds the same calling points as deleteReflectionByShip and collects the source form ids of
	 * the default-form providers behind their mappings, whatever each provider's status. The set
	 * removes duplicates, so the returned list has no set order. Non-inner relations and null give
	 * an empty list.
	 */
	@Override
	public List<Long> getServiceProviderSource(FormRelationshipBean shipBean) throws BusinessException {
		Set<Long> result = new HashSet<Long>();
		if (shipBean == null || !FormRelationEnums.relationApplicationType.inner.getKey().equals(shipBean.getApplicationType())) {
			return new ArrayList<Long>(result);
		}
		List<FormRelationshipMapBean> ships = shipBean.getRelationMapList();
		long id = shipBean.getId();
		if (ships != null && !ships.isEmpty()) {
			List<String> point = new ArrayList<String>(ships.size());
			if (FormRelationEnums.ViewSelectType.user.getKey() == shipBean.getRelationType()) {
				for (FormRelationshipMapBean s : ships) {
					point.add(id + "_" + s.getSelectedField());
				}
			} else {
				for (FormRelationshipMapBean s : ships) {
					point.add(id + "_" + s.getConditionFormulaId());
				}
			}
			List<MagicReflectionRelationPO> allReflections = magicReflectionRelationDao.getReflectionByCallPoints(point);
			if (allReflections != null && !allReflections.isEmpty()) {
				for (MagicReflectionRelationPO rr : allReflections) {
					List<MagicServiceProviderPO> providers = magicProviderDao.loadProviders(rr.getCalleeBusinessId(), rr.getCalleeVersionId());
					for (MagicServiceProviderPO p : providers) {
						if (ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())) {
							try {
								result.add(Long.parseLong(p.getSource()));
							} catch (Exception e) {
								LOGGER.warn(p.getSource() + " 无法转成Long");
							}
						}
					}
				}
			}
		}
		return new ArrayList<Long>(result);
	}
	
	/**
	 * Builds the calling point of this one map bean, in the same form used for the whole relation,
	 * and reads only the first mapping stored there. It returns the first parseable source form id
	 * of a switched-on default-form provider, or 0. The relation's map list only has to be
	 * non-empty.
	 */
	@Override
	public Long getServiceProviderSource(FormRelationshipMapBean shipMapBean) throws BusinessException {
		FormRelationshipBean shipBean = shipMapBean.getRelationshipBean();
		List<FormRelationshipMapBean> ships = shipBean.getRelationMapList();
		long id = shipBean.getId();
		if (ships != null && !ships.isEmpty()) {
			String point = "";
			if (FormRelationEnums.ViewSelectType.user.getKey() == shipBean.getRelationType()) {
				point = id + "_" + shipMapBean.getSelectedField();
			} else {
				point = id + "_" + shipMapBean.getConditionFormulaId();
			}
			List<MagicReflectionRelationPO> allReflections = magicReflectionRelationDao.getReflectionRelationByCallPoint(point);
			if (allReflections != null && !allReflections.isEmpty()) {
				MagicReflectionRelationPO rr = allReflections.get(0);
				List<MagicServiceProviderPO> providers = magicProviderDao.loadProviders(rr.getCalleeBusinessId(), rr.getCalleeVersionId());
				for (MagicServiceProviderPO p : providers) {
					if (ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType()) && ProviderStatus.ON.getType() == p.getStatus()) {//需要验证服务是否已经启用
						try {
							return Long.parseLong(p.getSource());
						} catch (Exception e) {
							LOGGER.warn(p.getSource() + " 无法转成Long");
						}
					}
				}
			}
		}
		return 0L;
	}

	/**
	 * Returns the definitions offered by the switched-on default-form providers whose source is
	 * this form, matched by business id, version and method name. Providers without a definition
	 * are skipped.
	 */
	@Override
	public List<MagicInterfaceDefineEntity> getServiceByProvider(long formId) throws BusinessException {
		List<MagicServiceProviderPO> providers = magicProviderDao.getProvidersBySource(String.valueOf(formId), ProviderStatus.ON, ProviderType.DEFAULT_FORM);
		if (providers == null || providers.isEmpty()) {
			return Collections.emptyList();
		}
		List<MagicInterfaceDefineEntity> result = new ArrayList<MagicInterfaceDefineEntity>();
		for (MagicServiceProviderPO p : providers) {
			MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(p.getBusinessId(), p.getVersionId(), p.getMethodName());
			if (entity != null) {
				result.add(entity);
			}
		}
		return result;
	}
	
	/**
	 * Maps each switched-on default-form provider of the form to its method's name in the current
	 * locale. Providers already seen by id, or lacking a definition or a name in that locale, are
	 * skipped.
	 */
	@Override
	public Map<Long, String> getServiceNameByProvider(long formId) throws BusinessException {
		List<MagicServiceProviderPO> providers = magicProviderDao.getProvidersBySource(String.valueOf(formId), ProviderStatus.ON, ProviderType.DEFAULT_FORM);
		Map<Long, String> result = new HashMap<Long, String>();
		if (providers == null || providers.isEmpty()) {
			return result;
		}
		for (MagicServiceProviderPO p : providers) {
			if (result.containsKey(p.getId())) {
				continue;
			}
			MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(p.getBusinessId(), p.getVersionId(), p.getMethodName());
			if (entity != null) {
				String name = entity.getName(AppContext.getLocale());
				if (name != null) {
					result.put(p.getId(), name);
				}
			}
		}
		return result;
	}
	
	/**
	 * Deletes the mappings for the form's trigger and relation ids, then the default-form
	 * providers sourced from the form. Both id lists must be non-null, since addAll rejects null.
	 */
	@Override
	public void deleteMagicByFormBean(FormBean fb) throws BusinessException {
		List<Long> triggerIds = fb.getFormTriggerIdList();
		List<Long> all = new ArrayList<Long>();
		all.addAll(triggerIds);
		List<Long> relationIds = fb.getFormRelationshipIdList();
		all.addAll(relationIds);
		magicReflectionRelationDao.deleteByTriggerOrRelationIds(all);
		magicProviderDao.deleteProvidesBySource(String.valueOf(fb.getId()), ProviderType.DEFAULT_FORM);
	}

	/**
	 * Finds the relation map beans that call a service this form provides. All mappings to the
	 * business ids of the form's switched-on default-form providers are loaded, and each calling
	 * point's first part is parsed as a relation id, which throws when it is not numeric. Missing
	 * relations, system-select relations and points without a second part are skipped. The map
	 * beans whose selected field equals the second part are returned; for example, point "101_f1"
	 * yields relation 101's beans selecting f1.
	 */
	@Override
	public List<FormRelationshipMapBean> getRelationBeansByFormId(long formId) throws BusinessException {
		List<MagicServiceProviderPO> providers = magicProviderDao.getProvidersBySource(String.valueOf(formId), ProviderStatus.ON, ProviderType.DEFAULT_FORM);
		List<FormRelationshipMapBean> result = new ArrayList<FormRelationshipMapBean>();
		if (providers == null || providers.isEmpty()) {
			return result;
		}
		Set<String> bids = new HashSet<String>();
		for (MagicServiceProviderPO p : providers){
			bids.add(p.getBusinessId());
		}
		List<MagicReflectionRelationPO> allRelcations = magicReflectionRelationDao.getReflectionByBids(bids);
		for (MagicReflectionRelationPO p : allRelcations) {
			String callingPoint = p.getCallingPoint();
			String[] array = callingPoint.split("_");
			Long relationId = Long.parseLong(array[0]);
			FormRelationshipBean tempShip = cap4FormCacheManager.getFormRelationshipBean(relationId);
			if (tempShip == null || ViewSelectType.system.getKey() == tempShip.getRelationType() || array.length <= 1) {
				continue;
			}
			for (FormRelationshipMapBean ship : tempShip.getRelationMapList()) {
				if (array[1].equals(ship.getSelectedField())) {
					result.add(ship);
				}
			}
		}
		return result;
	}

	/**
	 * Does the same search for triggers. The first part of each calling point is read as a trigger
	 * id, and the trigger's actions whose id string equals the second part are collected; for
	 * example, "201_7" yields action 7 of trigger 201. Points are skipped when the cache returns
	 * no trigger for their first part.
	 */
	@Override
	public List<FormTriggerActionBean> getTriggerBeanByFormId(long formId) throws BusinessException {
		List<MagicServiceProviderPO> providers = magicProviderDao.getProvidersBySource(String.valueOf(formId), ProviderStatus.ON, ProviderType.DEFAULT_FORM);
		List<FormTriggerActionBean> result = new ArrayList<FormTriggerActionBean>();
		if (providers == null || providers.isEmpty()) {
			return result;
		}
		Set<String> bids = new HashSet<String>();
		for (MagicServiceProviderPO p : providers){
			bids.add(p.getBusinessId());
		}
		List<MagicReflectionRelationPO> allRelcations = magicReflectionRelationDao.getReflectionByBids(bids);
		for (MagicReflectionRelationPO p : allRelcations) {
			String callingPoint = p.getCallingPoint();
			String[] array = callingPoint.split("_");
			Long triggerId = Long.parseLong(array[0]);
			FormTriggerBean tempShip = cap4FormCacheManager.getFormTriggerBean(triggerId);
			if (tempShip == null) {
				continue;
			}
			if (array.length <= 1) {
				continue;
			}
			for (FormTriggerActionBean action : tempShip.getActionList()) {
				if (array[1].equals(action.getId().toString())) {
					result.add(action);
				}
			}
		}
		return result;
	}
	
	/**
	 * 根据调用点查询映射关系
	 */
	@Override
	public List<MagicReflectionRelationPO> getMappingByPoints(List<String> points) throws BusinessException {
		return getMagicReflectionRelationDao().getReflectionByCallPoints(points);
	}

	public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
		return magicInterfaceDefineDao;
	}

	/**
	 * The setters are how collaborators are wired in. A field left unset stays null, and the first
	 * method that dereferences it throws a NullPointerException.
	 */
	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public BusinessManager getBusinessManager4() {
		return businessManager4;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
		return magicReflectionRelationDao;
	}

	public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
		this.magicReflectionRelationDao = magicReflectionRelationDao;
	}

	public IMagicProviderDao getMagicProviderDao() {
		return magicProviderDao;
	}

	public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
		this.magicProviderDao = magicProviderDao;
	}

	public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
		return magicServiceSummaryDao;
	}

	public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
		this.magicServiceSummaryDao = magicServiceSummaryDao;
	}
	
	/**
	 * 更新 MagicInterfaceDefineEntity
	 */
	@Override
	public void updateEntity() throws BusinessException {
		// Regenerates the argument and result guides, through MagicUpdateServiceUtils.updateGuide,
		// for every definition missing either one. Definitions whose regeneration throws are left
		// out. The updated ones are deleted and saved again as one batch.
		List<MagicInterfaceDefineEntity> needUpdate = new LinkedList<MagicInterfaceDefineEntity>();
		for (MagicInterfaceDefineEntity e : magicInterfaceDefineDao.loadAllEntitys()) {
			if (Strings.isBlank(e.getResultConfigGuide()) || Strings.isBlank(e.getArgsConfigGuide())) {
				try {
					MagicUpdateServiceUtils.updateGuide(e);
					needUpdate.add(e);
				} catch (Exception ex) {
				}
			}
		}
		magicInterfaceDefineDao.delete(needUpdate);
		magicInterfaceDefineDao.saveDefine(needUpdate);
		
		List<MagicServiceProviderPO> po =magicProviderDao.loadAllProviders();
		List<MagicServiceProviderPO> updatedProviders = new LinkedList<MagicServiceProviderPO>();
		for (MagicServiceProviderPO p : po) {
			if (Strings.isNotBlank(p.getExt1()) && p.getExt1().startsWith("{")) {
			}	
		}
		
	}

	public CAPFormManager getCapFormManager() {
		return capFormManager;
	}

	public void setCapFormManager(CAPFormManager capFormManager) {
		this.capFormManager = capFormManager;
	}
}
