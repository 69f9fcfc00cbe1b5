/*
 * Turns front-end maps describing a form-backed internal business service into method
 * configurations, service summaries and provider records. The private createMethod is the shared
 * step: it maps a method type, plus the argument field names that the form actually has, to one or
 * more ServiceMethodConfig objects while filling a metadata map that the caller passes in.
 * createService persists the whole service in one transaction, reusing the business id and version
 * of an existing summary or generating new ones, then removes the listed providers and rebuilds
 * the submitted ones through setProvider. createServiceImpl and the public createMethod build the
 * same structures with an empty business id and version and return display maps instead of saving
 * them.
 */
package com.rentedex.cap4.magic.business.create.impl;

import com.rentedex.cap4.magic.business.create.IMagicCreateService;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.utils.GenerateUtils;
import com.rentedex.datamagic.engine.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务服务集成实现
 */
public class MagicInternalHandleServicesImpl extends AbstractMagicHandleService implements IMagicCreateService {

	// ----------------------------------------------------------服务实现----------------------------------------------------------

	
    /**
     * 根据前端传递参数封装提供方实现信息
     */
	private MagicServiceProviderPO setProvider(Map<String, Object> provider) {
		String businessId = ParamUtil.getString(provider, "businessId", "");
		String version = ParamUtil.getString(provider, "version", "");
		Long implId = ParamUtil.getLong(provider, "id", 0L);
		String displayName = ParamUtil.getString(provider, "name", "");
		/*上行接口主键*/
		MagicServiceProviderPO exists = this.getMagicProviderDao().getById(implId);
		Integer status = ParamUtil.getInt(provider, "status", MagicEnums.ProviderStatus.OFF.getType());
		// If a provider with the submitted id is already stored, it is deleted and its id kept, so
		// the rebuilt record replaces it under the same key; otherwise a new id is generated.
		if (null != exists) {
			List<MagicServiceProviderPO> deleteList = new ArrayList<MagicServiceProviderPO>();
			deleteList.add(exists);
			this.getMagicProviderDao().deleteProvides(deleteList);
		} else {
			implId = UUIDLong.longUUID();
		}
		// targetInfo names the form that implements the provider; its type and id become the
		// provider's source type and source.
		Map<String, Object> targetInfo = (Map<String, Object>) provider.get("targetInfo");
		String formType = ParamUtil.getString(targetInfo, "type", "");
		Long formId = ParamUtil.getLong(targetInfo, "id", 0L);
		MagicEnums.ServiceOwnerType pt = MagicEnums.ServiceOwnerType.getEnumByType(formType);
		MagicFormBean formBean = new MagicFormBean(pt, formId);
		List<Map<String, Object>> methodMapping = (List<Map<String, Object>>) provider.get("methodMapping");
		MagicServiceProviderPO providerPO = new MagicServiceProviderPO();
		providerPO.setSource(String.valueOf(formId));
		providerPO.setSourceType(pt.getType());
		providerPO.setBusinessId(businessId);
		providerPO.setVersionId(version);
		providerPO.setId(implId);
		providerPO.setDisplayName(displayName);
		providerPO.setCreateDate(DateUtil.currentDate());
		providerPO.setCreater(AppContext.currentUserId());
		providerPO.setSource(String.valueOf(formBean.getId()));
		providerPO.setSourceType(formBean.getType().getType());
		// The method mapping list is stored unchanged as JSON in ext1; unlike createServiceImpl,
		// null or empty entries are not filtered out here.
		providerPO.setExt1(JSONUtil.toJSONString(methodMapping));
		providerPO.setDisplayName(displayName);
		providerPO.setStatus(status);
		// ext4 receives a newly generated third-party business id on every call, so re-saving an
		// existing provider changes its ext4 value.
		providerPO.setExt4(GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID()));
		return providerPO;
	}
	

	/**
	 * Returns the INTERNAL_BUSINESS key, the same key passed to convertMethodInfo when the public
	 * createMethod builds its view.
	 */
	@Override
	public String getBusinessType() {
		return MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey();
	}

	/**
	 * Delegates entirely to the base class's absShowServiceInfo.
	 */
	@Override
	public Map<String, Object> showServiceInfo(MagicServiceSummary serviceSummary) throws BusinessException {
		return super.absShowServiceInfo(serviceSummary);
	}


	@Override
	public Map<String, Object> createServiceImpl(Map<String, Object> serviceInfo, Map<String, Object> implSet) throws BusinessException {
		// Methods are built with an empty business id and version, so the configs only feed the
		// returned view and are not tied to any stored service.
		List<ServiceMethodConfig> methodConfigs = new ArrayList<ServiceMethodConfig>();
		Map<String, MetadataConfig> metadataConfigs = new HashMap<String, MetadataConfig>(); 
		Map<String,Object> baseInfo = (Map<String, Object>) serviceInfo.get("baseInfo");
		Long formId = ParamUtil.getLong(baseInfo, "formId", 0L);
		String formType = ParamUtil.getString(baseInfo, "formType");
		String businessId = "";
		String version = "";
		MagicEnums.ServiceOwnerType pt = MagicEnums.ServiceOwnerType.getEnumByType(formType);
		// An unknown form type returns an empty map before any method is built.
		if (pt == null) {
			return Collections.emptyMap();
		}
		MagicFormBean magicFormBean = new MagicFormBean(pt, formId);
		/*构建方法信息*/
		List<Map<String, Object>> methodInfo = (List<Map<String, Object>>) serviceInfo.get("methodInfo");
        if (methodInfo != null) {
            for (Map<String, Object> m : methodInfo) {
                // metadataConfigs is shared across every method, so metadata produced for one
                // method remains visible while the next is built.
                methodConfigs.addAll(this.createMethod(m, metadataConfigs, magicFormBean, businessId, version));
            }
        }

		/*如果传入上行接口配置*/
		MagicServiceProviderPO providerPO;
		if (null != implSet && !implSet.isEmpty()) {
			/*上行接口主键*/
			Long implId = ParamUtil.getLong(implSet, "id", 0L);
			// An absent id arrives as the default 0 and is replaced by a newly generated one.
			if (implId == 0L) {
				implId = UUIDLong.longUUID();
			}
			Integer status = ParamUtil.getInt(implSet, "status", MagicEnums.ProviderStatus.OFF.getType());
			String displayName = ParamUtil.getString(implSet, "name", "");
			Map<String, Object> targetInfo = (Map<String, Object>) implSet.get("targetInfo");
			// Without targetInfo the call returns an empty map, and the method configs built above
			// go unused.
			if (targetInfo == null || targetInfo.isEmpty()) {
				return Collections.emptyMap();
			}
			String targetFormType = ParamUtil.getString(targetInfo, "type", "");
			Long targetFormId = ParamUtil.getLong(targetInfo, "id", 0L);
			MagicEnums.ServiceOwnerType targetOwnerType = MagicEnums.ServiceOwnerType.getEnumByType(targetFormType);
			MagicFormBean formBean = new MagicFormBean(targetOwnerType, targetFormId);
			List<Map<String, Object>> methodMapping = (List<Map<String, Object>>) implSet.get("methodMapping");
			List<Map<String, Object>> saveMethodMapping = new LinkedList<Map<String, Object>>();
			if (methodMapping != null) {
				for (Map<String, Object> item : methodMapping) {
					// Null or empty mapping entries are dropped; for example, [{...}, {}, null]
					// keeps one entry.
					if (item == null || item.isEmpty()) {
						continue;
					}
					saveMethodMapping.add(item);
				}
			}
			providerPO = new MagicServiceProviderPO();
			providerPO.setSource(String.valueOf(formId));
			providerPO.setSourceType(pt.getType());
			providerPO.setId(implId);
			providerPO.setDisplayName(displayName);
			providerPO.setCreateDate(DateUtil.currentDate());
			providerPO.setCreater(AppContext.currentUserId());
			// These overwrite the source pair set a few lines above, so the provider ends up
			// pointing at the target form from targetInfo rather than the service's own form.
			providerPO.setSource(String.valueOf(formBean.getId()));
			providerPO.setSourceType(formBean.getType().getType());
			providerPO.setExt1(JSONUtil.toJSONString(saveMethodMapping));
			providerPO.setDisplayName(displayName);
			providerPO.setStatus(status);
		} else {
			// With no implSet, a default provider is derived from the method configs; see
			// saveDefaultImpl, which also deletes providers stored under the empty business id and
			// version.
			providerPO = this.saveDefaultImpl(businessId,version,methodConfigs,magicFormBean);
		}
		/*直接返回上行接口信息*/
		return MagicCreateServiceUtils.showServiceImplInfo("", providerPO);
	}

	/**
	 * Previews one method: it builds the configs for the request with an empty business id and
	 * version, then returns the display map of the first config that is not a query or feedback
	 * method.
	 */
	@Override
	public Map<String, Object> createMethod(Map<String, Object> serviceInfo, Map<String, Object> methodInfo) throws BusinessException {
		String businessId = "";
		String version = "";
		/*构建方法信息*/
		Map<String, MetadataConfig> metadataConfigs = new HashMap<String, MetadataConfig>();
		Long formId = ParamUtil.getLong(serviceInfo, "formId", 0L);
		String formType = ParamUtil.getString(serviceInfo, "formType");
		MagicEnums.ServiceOwnerType pt = MagicEnums.ServiceOwnerType.getEnumByType(formType);
		if (pt == null) {
			return Collections.emptyMap();
		}
		MagicFormBean magicFormBean = new MagicFormBean(pt, formId);
		// A single request can produce several configs, because TRIGGER_UPDATE and
		// TRIGGER_DISTRIBUTE add an auxiliary method ahead of the main one.
		List<ServiceMethodConfig> methodConfigs = this.createMethod(methodInfo, metadataConfigs, magicFormBean, businessId, version);
		for (ServiceMethodConfig e : methodConfigs) {
			// Configs whose service type names QUERY or TRIGGER_FEEDBACK are skipped. For a
			// TRIGGER_UPDATE request yielding [query, update], a QUERY-typed first entry is passed
			// over and the update's view is returned.
			if (!(MagicEnums.BusinessMethodType.QUERY.getName().equals(e.getServiceType()) || MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK
					.getName().equals(e.getServiceType()))) {
				Map<String, Object> methodShowInfo = this.convertMethodInfo(MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey(),
						MagicCreateServiceUtils.convertMethodToPo(formType, String.valueOf(formId), businessId, version, e));
				// An empty methodInfo has no methodType, so no config is produced, and this guard
				// also keeps such input from returning a view.
				if(!methodInfo.isEmpty()){
					return methodShowInfo;
				}
			}
		}
		// Reached when the type is unknown or only query and feedback configs were produced.
		return Collections.emptyMap();
	}

	/**
	 * Summary, method and provider writes share one transaction that rolls back on
	 * BusinessException, so a failure in any step leaves none of them saved.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = BusinessException.class)
	public Map<String, Object> createService(Map<String, Object> params) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		// success stays "0" unless every step below completes; the early empty-map returns carry
		// no flag at all.
		result.put("success", "0");
		/*保存服务摘要*/
		Map<String,Object> baseInfo = (Map<String, Object>) params.get("baseInfo");
        Long id = ParamUtil.getLong(baseInfo, "id", 0L);
        
        Long formId = ParamUtil.getLong(baseInfo, "formId", 0L);
        String formType = ParamUtil.getString(baseInfo, "formType");
        String businessId = "";
        // New services start at version "1"; an existing summary overrides this with its stored
        // version.
        String version = "1";
        String certificateType = ParamUtil.getString(baseInfo, "certificateType","");
        MagicEnums.ServiceOwnerType pt = MagicEnums.ServiceOwnerType.getEnumByType(formType);
        if (pt == null) {
            return Collections.emptyMap();
        }
        MagicFormBean magicFormBean = new MagicFormBean(pt, formId);
        Long createId = AppContext.currentUserId();
        Date createDate;
        // A form bean that resolves to no form stops the save before anything is read or written.
        if(magicFormBean.isNull()) {
        	return Collections.emptyMap();
        }
        // Editing an existing service keeps its business id, version, creator and creation date,
        // and removes the old stored data through delete before the new data is written.
        MagicServiceSummary summary = this.getMagicServiceSummaryDao().loadServiceInfo(id);
        if(summary != null){
            businessId = summary.getBusinessId();
            version = summary.getBusinessVersion();
            createId = summary.getCreateId();
            createDate = summary.getCreateDate();
            delete(summary, params);
        } else {
            id = UUIDLong.absLongUUID();
            createDate = DateUtil.currentDate();
            // Public certificates get a business id from MagicCreateServiceUtils, and every other
            // certificate type gets a generated third-party id; certificateType defaults to "", so
            // equals never sees null.
            if(certificateType.equals(MagicEnums.CertificateType.Public_certificate.getName())) {
            	businessId = MagicCreateServiceUtils.generateBusinessId();
            }else{
            	businessId = GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID());
            }
        }
        
        
        /*保存方法信息*/
        List<Map<String, Object>> methodList = (List<Map<String, Object>>) params.get("methodInfo");
        List<ServiceMethodConfig> methodConfigs = new ArrayList<ServiceMethodConfig>();
        Map<String, MetadataConfig> metadataConfigs = new HashMap<String, MetadataConfig>();
        // methodInfo is iterated without a null check, so the request must carry that list.
        for(Map<String, Object> method : methodList) {
        	methodConfigs.addAll(this.createMethod(method, metadataConfigs, magicFormBean, businessId, version));
        }
        // The summary is rebuilt from baseInfo with the kept or new identity values, then given
        // the old or newly generated id.
        summary = this.createServiceInterrnalSummary(createId,magicFormBean,baseInfo,businessId,version,createDate);
        summary.setId(id);
        this.saveService(summary, methodConfigs, metadataConfigs, true);
		/*删除实现*/
		List<Map<String, Object>> implInfo = (List<Map<String, Object>>) params.get("implList");
        List<String> deleteImplList = (List<String>) params.get("deleteImplIdList");
		// Providers named in deleteImplIdList are removed before the submitted providers are
		// saved; ids that match no stored provider are ignored.
		if (deleteImplList != null && !deleteImplList.isEmpty()) {
			List<MagicServiceProviderPO> needDelete = new ArrayList<MagicServiceProviderPO>(deleteImplList.size());
			for (String ids : deleteImplList) {
				// Each id must be a numeric string; Long.parseLong throws NumberFormatException
				// otherwise.
				MagicServiceProviderPO p = this.getMagicProviderDao().getById(Long.parseLong(ids));
				if (null != p) {
					needDelete.add(p);
				}
			}
			if (!needDelete.isEmpty()) {
				this.getMagicProviderDao().deleteProvides(needDelete);
			}
		}
		/*保存上行接口*/
		if (implInfo != null) {
			List<MagicServiceProviderPO> providerPOList = new ArrayList<MagicServiceProviderPO>(implInfo.size());
			for (Map<String, Object> i : implInfo) {
				// setProvider removes any stored copy with the same id; the service's business id
				// and version then replace the values read from the provider map.
				MagicServiceProviderPO providerPO = this.setProvider(i);
				providerPO.setBusinessId(businessId);
				providerPO.setVersionId(version);
				providerPOList.add(providerPO);
			}
			if (!providerPOList.isEmpty()) {
				this.getMagicProviderDao().saveProviders(providerPOList);
			}
		}	
        // The success flag and message are set only after every write above has run.
        result.put("msg", "保存成功");
        result.put("success", "1");
        return result;
	}


	/**
	 * Clears every provider stored under the business id and version, then builds one provider for
	 * the form, switched ON, whose ext1 holds the default method mapping. Only the delete touches
	 * storage here; the built provider is returned to the caller.
	 */
	private MagicServiceProviderPO saveDefaultImpl(String bid,String version,List<ServiceMethodConfig> methodConfigs,MagicFormBean mfb) {
		this.getMagicProviderDao().deleteProvides(bid, version);
		MagicServiceProviderPO p = new MagicServiceProviderPO();
		// Assigns an id only when the new object has none yet.
		p.setIdIfNew();
		p.setDisplayName(mfb.getFormName());
		p.setSourceType(mfb.getType().getType());
		p.setSource(String.valueOf(mfb.getId()));
		p.setVersionId(version);
		p.setBusinessId(bid);
		p.setCreater(AppContext.currentUserId());
		p.setCreateDate(DateUtil.currentDate());
		List<Map<String, Object>> mappingList = MagicCreateServiceUtils.saveDefaultImpl(bid,version,methodConfigs,mfb);
		// Default providers start ON, while submitted providers default to OFF when no status is
		// given.
		p.setStatus(MagicEnums.ProviderStatus.ON.getType());
		p.setExt1(JSONUtils.getJSonString(mappingList));
		p.setExt4(GenerateUtils.generateThirdBusinessId(UUIDLong.longUUID()));
		return p;
	}
	
	/**
	 * Extends the base summary with the owning form: its id as owner and its form type as owner
	 * type.
	 */
	private MagicServiceSummary createServiceInterrnalSummary(Long creater, MagicFormBean ffb, Map<String, Object> params,String businessId,String version,Date createDate) {
		MagicServiceSummary result = super.createServiceSummary(creater, params, businessId, version, createDate);
		result.setOwner(String.valueOf(ffb.getId()));
		result.setOwnerType(ffb.getType().getType());
		return result;
	}
	
	/**
	 * Builds the configs for one method request and adds their metadata to metadatas. The main
	 * config is appended last, after any auxiliary config, and an unrecognized or unhandled type
	 * gives an empty list.
	 */
	private List<ServiceMethodConfig> createMethod(Map<String, Object> params, Map<String, MetadataConfig> metadatas, 
			MagicFormBean magicFormBean, String businessId, String version) throws BusinessException {
		List<ServiceMethodConfig> resultMethod = new ArrayList<ServiceMethodConfig>();
		ServiceMethodConfig serviceMethodConfig = null;
		String methodType = ParamUtil.getString(params, "methodType", "");
		MagicEnums.BusinessMethodType st = MagicEnums.BusinessMethodType.valueOfName(methodType);
		String displayName = ParamUtil.getString(params, "displayName", "");
		String des = ParamUtil.getString(params, "des", "");
		String methodName = ParamUtil.getString(params, "methodName", "");
		List<Map<String, Object>> args = null;
		// Field arguments come from argsConfig; without that key, the argument lists read below
		// are built from an empty list.
		if (params.containsKey("argsConfig")) {
            args = (List<Map<String, Object>>) params.get("argsConfig");
        }else {
            args = Collections.emptyList();
        }
		// An unknown methodType returns an empty list before anything is built.
		if(st == null) {
			return Collections.emptyList();
		}
		switch (st) {
			case RELATION_USER :
			case RELATION_SYS :
			case RELATION :{
				// Condition names are kept only if the form has that field, in first-seen order
				// without duplicates; for example, [a, b, a, x] with x absent from the form gives
				// {a, b}.
				List<Map<String, Object>> condition = getArgsSet(args, "condition");
				Set<String> conditionFields = new LinkedHashSet<String>();
				if(condition != null && !condition.isEmpty()) {
					for(Map<String, Object> item : condition) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if(!mffb.isNull()) {
							conditionFields.add(name);
						}
					}
				}
				Set<String> resultFields = new LinkedHashSet<String>();
				// Result fields are read from the request's top-level resultFields, not from
				// argsConfig.
				List<Map<String, Object>> result = (List<Map<String, Object>>) params.get("resultFields");
				if (result != null && !result.isEmpty()) {
					for (Map<String, Object> item : result) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if (!mffb.isNull()) {
							resultFields.add(name);
						}
					}
				}
				serviceMethodConfig = MagicCreateServiceUtils.createInternalRelation(magicFormBean, resultFields, 
						conditionFields, displayName, methodName, businessId, version, metadatas);
				break;
			}
			case TRIGGER_CREATE:{
				List<Map<String, Object>> formData = getArgsSet(args, "formData");
				Set<String> triggerCreateFields = new LinkedHashSet<String>();
				if (formData != null && !formData.isEmpty()) {
					for (Map<String, Object> item : formData) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if (!mffb.isNull()) {
							triggerCreateFields.add(name);
						}
					}
				}
				serviceMethodConfig = MagicCreateServiceUtils.createTriggerCreate(magicFormBean, triggerCreateFields, displayName, methodName, businessId, version, metadatas);
				break;
			}
			case TRIGGER_UPDATE:{
				List<Map<String, Object>> formData = getArgsSet(args, "formData");
				Set<String> triggerUpdateFields = new LinkedHashSet<String>();
				if (formData != null && !formData.isEmpty()) {
					for (Map<String, Object> item : formData) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if (!mffb.isNull()) {
							triggerUpdateFields.add(name);
						}
					}
				}
				List<Map<String, Object>> triggerUpdateCondition = getArgsSet(args, "condition");
				Set<String> triggerUpdateConditionFields = new LinkedHashSet<String>();
				if(triggerUpdateCondition != null && !triggerUpdateCondition.isEmpty()) {
					for(Map<String, Object> item : triggerUpdateCondition) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if(!mffb.isNull()) {
							triggerUpdateConditionFields.add(name);
						}
					}
				}
				// TRIGGER_UPDATE passes null for the argument between version and metadatas.
				serviceMethodConfig = MagicCreateServiceUtils.createTriggerUpdate(magicFormBean, triggerUpdateFields, triggerUpdateConditionFields, 
						displayName, methodName, businessId, version, null, metadatas);
				// The companion query method is added to the list before the update method, which
				// is appended at the end.
				ServiceMethodConfig queryMethod = MagicCreateServiceUtils.createTriggerQuery(businessId, version, metadatas);
				resultMethod.add(queryMethod);
				break;
			}
			case TRIGGER_DISTRIBUTE:{
				List<Map<String, Object>> formData = getArgsSet(args, "formData");
				Set<String> fillBackFields = new LinkedHashSet<String>();
				if (formData != null && !formData.isEmpty()) {
					for (Map<String, Object> item : formData) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if (!mffb.isNull()) {
							fillBackFields.add(name);
						}
					}
				}
				List<Map<String, Object>> result = (List<Map<String, Object>>) params.get("resultFields");
				Set<String> feedBackFields = new LinkedHashSet<String>();
				if (result != null && !result.isEmpty()) {
					for (Map<String, Object> item : result) {
						String name = ParamUtil.getString(item, "name", "");
						MagicFormFieldBean mffb = magicFormBean.getFieldBeanByName(name);
						if (!mffb.isNull()) {
							feedBackFields.add(name);
						}
					}
				}
				// The feedback method gets a random MD5-based name and a display name of the
				// feedback prefix, the form name and the current time in milliseconds.
				String feedbackMethodName = GenerateUtils.generateRandomMD5("m");
				String feedbackMethodDisplay = "反馈" + magicFormBean.getFormName() + System.currentTimeMillis();
				// The distribution config is given the feedback method's name, which ties it to
				// the feedback method built next from the same result fields.
				serviceMethodConfig = MagicCreateServiceUtils.createTriggerDistribution(magicFormBean, 
						fillBackFields, feedBackFields, displayName, methodName, businessId, version, metadatas, feedbackMethodName);
				ServiceMethodConfig feedBackMethod = MagicCreateServiceUtils.createTriggerFeedBack(magicFormBean, feedBackFields, 
						feedbackMethodDisplay, feedbackMethodName, businessId, version, metadatas);
				// The feedback method comes before the distribution method in the returned list.
				resultMethod.add(feedBackMethod);
		        break;
			}
			default:
				break;
		}
		 // The description is attached only to the main config, not to the auxiliary query or
		 // feedback methods.
		 if (serviceMethodConfig != null) {
			 serviceMethodConfig.addDes(new MagicDisplay(des));
			 resultMethod.add(serviceMethodConfig);
		 }
		return resultMethod;
	}
}
