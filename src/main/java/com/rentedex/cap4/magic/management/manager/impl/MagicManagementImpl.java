/*
 * Provides AJAX-facing management of data-service interface definitions: it builds a category
 * tree, pages definitions into display rows, shows and switches the providers bound to a
 * definition, refreshes stored field limits against the current form, and deletes definitions that
 * no reflection relation still calls. Definitions, providers and reflection relations come from
 * three DAOs. Form-backed providers are resolved through CAP4FormCacheManager for the DEFAULT_FORM
 * source type and through FormCacheManager for DEFAULT_FORM_CAP3. Providers and invocation counts
 * are matched to definitions by a key made of business id, version id and method name joined with
 * underscores. The collaborators are set through the setters before any public method runs.
 */
package com.rentedex.cap4.magic.management.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.management.manager.IMagicManagement;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.out.service.OutService;
import com.rentedex.datamagic.engine.out.service.entry.OutServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Keeps no state between calls apart from the injected collaborators, the static logger and the
 * constant; each method builds its own maps and lists afresh.
 */
public class MagicManagementImpl implements IMagicManagement {

    /**
     * Source of interface definitions, read by every listing method; it is also the only
     * collaborator here that updates definitions (handleUpdateServices) or deletes them
     * (deleteEntrys).
     */
    private IMagicInterfaceDefineDao  magicInterfaceDefineDao;

    /**
     * Resolves account short names for category labels and member names for the creator columns.
     */
    private OrgManager orgManager;

    /**
     * Maps a form id to the business config that owns it, lists all configs, and lists the forms
     * of one config.
     */
    private BusinessManager    businessManager4;

    /**
     * Reads, saves, deletes and switches the providers bound to a business id and version pair.
     */
    private IMagicProviderDao    magicProviderDao;

    /**
     * Reflection relations whose mapping configs name the called methods; they are counted to get
     * invoke counts and to block deletion.
     */
    private IMagicReflectionRelationDao magicReflectionRelationDao;

    /**
     * Form cache used when a provider's source type is DEFAULT_FORM; it also serves form triggers.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Form cache used when a provider's source type is DEFAULT_FORM_CAP3.
     */
    private FormCacheManager  formCacheManager;

    private static Log LOGGER = CtpLogFactory.getLog(MagicManagementImpl.class);

    // category id for form services whose form belongs to no business config
    private static final String OTHER_CATEGORY  = "123456";

    /**
     * Builds a flat list of tree nodes, each a map with id, parentId and name, plus serviceType
     * below the root. The root has id -1. Under it come one node per cached out service plus a
     * hand-made form-platform node, ordered by sort. Under the form node come the business configs
     * that own at least one form service and, when some form service has no config, an extra node
     * whose id is OTHER_CATEGORY. params is not read.
     */
    @SuppressWarnings("unchecked")
    @AjaxAccess
    @Override
    public List<Map<String, Object>> loadEntryCategory(Map<String, Object> params) throws BusinessException {
        // Each out service that has service info gets an empty bucket keyed by its identity;
        // services without info never reach the tree.
        List<OutService> allOutService = CAP4MagicCacheInitializer.getAllMagicOutService();
        Map<String, List<MagicInterfaceDefineEntity>> category = new HashMap<>();
        List<OutServiceInfo> allServiceInfo = new ArrayList<>();
        for (OutService os : allOutService) {
            List<MagicInterfaceDefineEntity> list = new ArrayList<>();
            OutServiceInfo si = os.getServiceInfo();
            if (si != null) {
                allServiceInfo.add(si);
                // Two services with the same identity share one bucket key, so the later one's
                // empty list replaces the earlier one.
                category.put(si.getIdentity(), list);
            }
        }
        // The form platform is not an out service, so it is added by hand with sort 1 and its own
        // bucket, keyed by the DEFAULT_FORM provider type.
        OutServiceInfo form = new OutServiceInfo();
        form.setIdentity(MagicEnums.ProviderType.DEFAULT_FORM.getType());
        form.setName("应用定制平台");
        form.setSort(1);
        allServiceInfo.add(form);
        category.put(form.getIdentity(), new ArrayList<MagicInterfaceDefineEntity>());
        // Ascending by sort. Collections.sort is stable, so services with equal sort keep the
        // order in which they were added, which puts the form node after any cached service that
        // also has sort 1.
        Collections.sort(allServiceInfo,new Comparator<OutServiceInfo>(){

            @Override
            public int compare(OutServiceInfo o1, OutServiceInfo o2) {
                return o1.getSort() - o2.getSort();
            }
        });
        List<Map<String, Object>> result = new ArrayList<>();
        // Root node, which every top-level node points to through parentId -1; its own parentId is
        // a fixed value that this method never refers to again.
        Map<String, Object> item1 = new HashMap<>();
        item1.put("name", "本机自定义");
        item1.put("id", "-1");
        item1.put("parentId", "1111");
        result.add(item1);
        // Every stored definition goes into the bucket named by its subType; a definition whose
        // subType has no bucket is only used by the form check below.
        List<MagicInterfaceDefineEntity> allEntry = magicInterfaceDefineDao.loadAllEntitys();
        Map<Long, MagicInterfaceDefineEntity> otherEntity = new HashMap<>();
        Set<Long> existsServiceBiz = new HashSet<>();
        for (MagicInterfaceDefineEntity e : allEntry) {
            List<MagicInterfaceDefineEntity> list = category.get(e.getSubType());
            if (list != null) {
                list.add(e);
            }
            // For form services, records which business config owns the form. A form with no
            // config puts the definition into otherEntity, keyed by definition id, which only
            // decides whether the other node appears.
            if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(e.getSubType())) {
                BizConfigBean bizConfig = businessManager4.findBizConfigByFormId(e.getFormId());
                if (bizConfig != null) {
                    existsServiceBiz.add(bizConfig.getId());
                } else {
                    otherEntity.put(e.getId(), e);
                }
            }
        }
        Map<String, Object> item2 = null;
        for (OutServiceInfo osi : allServiceInfo) {
            String identity = osi.getIdentity();
            List<MagicInterfaceDefineEntity> services = category.get(identity);
            // The form node and its children are emitted only when at least one form service
            // exists, whereas the node of any other service appears even when its bucket is empty.
            if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(identity)) {
                if (services != null && !services.isEmpty()) {
                    item2 = new HashMap<>();
                    item2.put("id", identity);
                    item2.put("parentId", "-1");
                    item2.put("serviceType", identity);
                    item2.put("name", osi.getName());
                    result.add(item2);
                    // Walks every config rather than existsServiceBiz, so the children follow
                    // findAllBizConfig's order; configs that own no form service are skipped.
                    List<CapBizConfig> allBizConfig = businessManager4.findAllBizConfig();
                    for (CapBizConfig cc : allBizConfig) {
                        if (!existsServiceBiz.contains(cc.getId())) {
                            continue;
                        }
                        item2 = new HashMap<>();
                        // The label adds the account short name in parentheses when the account
                        // resolves, e.g. a config named Sales in an account with short name HQ
                        // becomes Sales(HQ).
                        V3xOrgAccount account = orgManager.getAccountById(cc.getOrgAccountId());
                        if (account != null) {
                            item2.put("name", cc.getName() + "(" + account.getShortName() + ")");
                        } else {
                            item2.put("name", cc.getName());
                        }
                        // Config ids are stored as strings; loadEntrysByCondition later parses
                        // this id back with Long.parseLong as categoryId.
                        item2.put("id", String.valueOf(cc.getId()));
                        item2.put("parentId", identity);
                        item2.put("serviceType", identity);
                        result.add(item2);
                    }
                    // The extra node shares the form node as parent and serviceType, so selecting
                    // it sends the DEFAULT_FORM type as parentId together with OTHER_CATEGORY as
                    // categoryId.
                    if (!otherEntity.isEmpty()) {
                        item2 = new HashMap<>();
                        item2.put("id", OTHER_CATEGORY);
                        item2.put("parentId", identity);
                        item2.put("serviceType", identity);
                        item2.put("name", "其他");
                        result.add(item2);
                    }
                }
            } else {
                if (services != null) {
                    item2 = new HashMap<>();
                    item2.put("id", osi.getIdentity());
                    item2.put("parentId", "-1");
                    item2.put("serviceType", identity);
                    item2.put("name", osi.getName());
                    result.add(item2);
                }
            }
        }
        return result;
    }

    /**
     * Returns one page of definitions as display rows in infp's data. serviceType filters by type.
     * A parentId equal to the DEFAULT_FORM type narrows the page to the forms of business config
     * categoryId. A queryType of entryName with a non-blank queryValue filters by name. Each row
     * is enriched with provider, business type, read or write kind, creator and an invoke count
     * taken from reflection relations.
     */
    @AjaxAccess
    @Override
    public FlipInfo loadEntrysByCondition(FlipInfo infp, Map<String, Object> params) throws BusinessException {
        // Rows are keyed by the business id, version id and method name key so they can be matched
        // to invoke counts later; two definitions with the same key leave only the later row.
        Map<String, Map<String, Object>> data = new HashMap<>();
        // Null paging defaults to page 1 with 20 rows.
        if (infp == null) {
            infp = new FlipInfo(1, 20);
        }
        if (params == null) {
            params = new HashMap<>();
        }
        String categoryId = ParamUtil.getString(params, "categoryId", "0");
        String serviceType = ParamUtil.getString(params, "serviceType", "");
        // parentId is the id of the selected node's parent; for a business config node, and for
        // the other node, it is the DEFAULT_FORM type.
        String category = ParamUtil.getString(params, "parentId", "");;
        Map<String, Object> condition = new HashMap<>();
        if (!params.isEmpty()) {
            if (Strings.isNotBlank(serviceType)) {
                condition.put("serviceType", serviceType);
            }

            // On this path categoryId must parse as a long. The other node also takes this path,
            // with OTHER_CATEGORY looked up as a config id. When the config has no forms, no form
            // filter is added.
            if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(category)) {
                List<CAPFormDefinition> formBeans = businessManager4.getCAP4FormByBizId(Long.parseLong(categoryId));
                List<Long> formIds = new ArrayList<>();
                if (!formBeans.isEmpty()) {
                    for (CAPFormDefinition f : formBeans) {
                        formIds.add(f.getId());
                    }
                    // The form ids go into the condition together with a category value of -1.
                    condition.put("category", -1);
                    condition.put("formId", formIds);
                }
            }
            // These keys are removed from the caller's own map, so the caller sees params without
            // them afterwards.
            params.remove("parentId");
            params.remove("categoryId");
            String queryType = ParamUtil.getString(params, "queryType");
            if ("entryName".equals(queryType)) {
                String queryValue = ParamUtil.getString(params, "queryValue");
                if (Strings.isNotBlank(queryValue)) {
                    condition.put("name", queryValue);
                }
            }
        }
        // Only providers with status ON are indexed, under the same key as the rows, so a row
        // shows a provider only when an ON provider exists for its exact method.
        List<MagicServiceProviderPO> providers = magicProviderDao.loadAllProviders(MagicEnums.ProviderStatus.ON);
        Map<String, MagicServiceProviderPO> tempMapper = new HashMap<>();
        for (MagicServiceProviderPO p : providers) {
            tempMapper.put(p.getBusinessId() + "_" + p.getVersionId() + "_" + p.getMethodName(), p);
        }
        List<MagicInterfaceDefineEntity> entitys = Collections.emptyList();
        // The other node is paged in memory by loadOthers, which filters on the missing business
        // config after loading. Every other category goes straight to the DAO with infp.
        if (OTHER_CATEGORY.equals(categoryId)) {
            entitys = loadOthers(infp,condition);
        } else {
            entitys = magicInterfaceDefineDao.loadAllEntitys(infp, condition);
        }
        Set<String> businessIds = new HashSet<>();
        for (MagicInterfaceDefineEntity entity : entitys) {
            businessIds.add(entity.getBusinessId());
            Map<String, Object> d = new HashMap<>();
            d.put("id", String.valueOf(entity.getId()));
            d.put("name", entity.getName(AppContext.getLocale()));
            String tempkey = entity.getBusinessId() + "_" + entity.getVersionId() + "_" + entity.getMethodName();
            MagicServiceProviderPO provider = tempMapper.get(tempkey);
            if (provider != null) {
                // For both form source types the provider's source must hold a numeric form id,
                // since it is parsed with Long.parseLong.
                if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(provider.getSourceType())) {
                    FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(provider.getSource()));
                    if (fb != null) {
                        d.put("provider", "CAP." + fb.getFormName());
                        BizConfigBean fcb = businessManager4.findBizConfigByFormId(fb.getId());
                        if (fcb != null) {
                            d.put("businessType", fcb.getName());
                        } else {
                            d.put("businessType", "-");
                        }
                    } else {
                        d.put("provider", "-");
                        d.put("businessType", "-");
                    }
                } else if ((MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType()).equals(provider.getSourceType())) {
                    com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(provider.getSource()));
                    if (fb != null) {
                        d.put("provider", "CAP." + fb.getFormName());
                    }else {
                        d.put("provider", "-");
                    }
                    d.put("businessType", "业务生成器");
                }
            } else {
                d.put("businessType", "-");
                d.put("provider", "-");
            }
            // RELATION_SYS and RELATION_USER are shown with the query label; every other service
            // type gets the write label.
            if (MagicEnums.BusinessMethodType.RELATION_SYS.getType() == entity.getServiceType()
                    || MagicEnums.BusinessMethodType.RELATION_USER.getType() == entity.getServiceType()) {
                d.put("serviceType", "查询");
            } else {
                d.put("serviceType", "写入");
            }
            // Range and status are the same fixed values for every row.
            d.put("range", "私有");
            d.put("status", "未发布");
            // The creator is read from the definition's ext2 JSON rather than from a column; see
            // getEntityCreater.
            V3xOrgMember member = getEntityCreater(entity);
            if (member != null) {
                d.put("creater", member.getName());
            } else {
                d.put("creater", "-");
            }
            d.put("createDate", DateUtil.format(entity.getCreateDate(), "yyyy-MM-dd HH:mm"));
            d.put("remark", "");
            data.put(tempkey, d);
        }
        // Only relations for the business ids on this page are loaded, so counts cover just these
        // rows.
        List<MagicReflectionRelationPO> reflactions = magicReflectionRelationDao.getReflectionByBids(businessIds);
        Map<String, Integer> invokeCount = new HashMap<>();
        for (MagicReflectionRelationPO r : reflactions) {
            String cbid = r.getCalleeBusinessId();
            String cbversion = r.getCalleeVersionId();
            List<MethodMappingConfig> mmcList = new ArrayList<>();
            // A mapping config is stored either as a JSON list or as a single object; a
            // ClassCastException from the list parse makes the code parse it again as one object.
            try {
                JSONUtils.parseJSonListObj_Class(r.getMappingConfig(), mmcList, MethodMappingConfig.class);
            } catch (ClassCastException e) {
                MethodMappingConfig mmc = JSONUtils.parseJSonStr_Class(r.getMappingConfig(), MethodMappingConfig.class);
                if (mmc != null) {
                    mmcList.add(mmc);
                }
            }

            // Each mapping config adds one to its callee key; e.g. two relations that both map
            // method m of callee b at version v give b_v_m a count of 2.
            for (MethodMappingConfig mmc : mmcList) {
                String methodName = mmc.getMethodName();
                String tempKey = cbid + "_" + cbversion + "_" + methodName;
                Integer count = invokeCount.get(tempKey);
                if (count == null) {
                    count = 0;
                }
                invokeCount.put(tempKey, ++count);
            }
        }
        List<Map<String, Object>> datas = new ArrayList<>();

        // Rows come out in HashMap iteration order, not in the order the DAO returned them; rows
        // with no count get "0".
        for (Map.Entry<String, Map<String, Object>> entry : data.entrySet()) {
            Map<String, Object> entryValue = entry.getValue();
            String entryKey = entry.getKey();
            Integer count = invokeCount.get(entryKey);
            entryValue.put("invokeCount", count != null ? String.valueOf(count) : "0");
            datas.add(entryValue);
        }
        // Replaces infp's data with the display rows.
        infp.setData(datas);
        return infp;
    }


    /**
     * Loads all matching definitions in one unbounded page, keeps those whose form has no business
     * config, and cuts the requested page by hand, writing data and total back into info. A page
     * below 1 becomes 1 and a size below 1 becomes 20. Example: 45 kept definitions with page 3
     * and size 20 give indices 40 to 45, the last 5; page 4 starts at 60, past 45, so the page is
     * empty while total stays 45.
     */
    private List<MagicInterfaceDefineEntity> loadOthers(FlipInfo info, Map<String, Object> condition) throws BusinessException {
        FlipInfo infp = new FlipInfo(1, Integer.MAX_VALUE);
        List<MagicInterfaceDefineEntity> data = magicInterfaceDefineDao.loadAllEntitys(infp, condition);
        int page = info.getPage();
        if (page < 1) {
            page = 1;
        }
        int size = info.getSize();
        if (size < 1) {
            size = 20;
        }
        List<MagicInterfaceDefineEntity> result = new ArrayList<>();
        for (MagicInterfaceDefineEntity e : data) {
            BizConfigBean bizConfig = businessManager4.findBizConfigByFormId(e.getFormId());
            if (bizConfig == null) {
                result.add(e);
            }
        }
        // The total counts the filtered definitions, not everything the DAO returned.
        int resultSize = result.size();
        // The loaded list is emptied and left as the result when the page lies past the end.
        data.clear();
        int startIndex = (page -1)*size;
        int endIndex = page * size;
        if (startIndex < resultSize) {
            // Clamps the end index so the last page may be short.
            if (endIndex >= resultSize) {
                endIndex = resultSize;
            }
            // subList is a view backed by result, not a copy.
            data = result.subList(startIndex, endIndex);
        }
        info.setData(data);
        info.setTotal(resultSize);

        return data;
    }




    /**
     * Returns the definition's id and localized name and, when any exist, every provider for its
     * business id and version, each as id, provider label and status. An unknown id returns an
     * empty map. Providers of other source types carry no provider label.
     */
    @AjaxAccess
    @Override
    public Map<String, Object> getAllProvider(Map<String, Object> params) throws BusinessException {
        long id = ParamUtil.getLong(params, "id", 0L);
        MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(id);
        Map<String, Object> result = new HashMap<>();
        if (entity != null) {
            result.put("serviceId", String.valueOf(id));
            result.put("serviceName", entity.getName(AppContext.getLocale()));
            List<MagicServiceProviderPO> allProviders = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId());
            if (allProviders != null && !allProviders.isEmpty()) {
                List<Map<String, Object>> providers = new ArrayList<>();
                for (MagicServiceProviderPO p : allProviders) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("id", String.valueOf(p.getId()));
                    // The source is parsed as a form id of the cache that matches the source type.
                    if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(p.getSourceType())) {
                        FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(p.getSource()));
                        if (fb != null) {
                            item.put("provider", "CAP." + fb.getFormName());
                        } else {
                            item.put("provider", "-");
                        }
                    } else if ((MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType()).equals(p.getSourceType())) {
                        com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(p.getSource()));
                        if(fb != null){
                            item.put("provider", "CAP." + fb.getFormName());
                        }else {
                            item.put("provider", "-");
                        }
                    }
                    // Status is passed through as its string form, whatever its value.
                    item.put("status", String.valueOf(p.getStatus()));
                    providers.add(item);
                }
                result.put("providers", providers);
            }
        }
        return result;
    }

    /**
     * Binds providerId to the definition serviceId and returns success 1 with a message, or
     * success 0 with a not-found message when the definition is missing. TRIGGER_UPDATE
     * definitions first copy the chosen provider's source to every QUERY definition of the same
     * business id and version. TRIGGER_DISTRIBUTE definitions repoint the related form triggers to
     * the provider's form and recreate an ON provider for the feedback method.
     */
    @AjaxAccess
    @Override
    public Map<String, Object> switchProvider(Map<String, Object> params) throws BusinessException {
        Map<String, Object> result = new HashMap<>();
        // Starts as failure and is only turned into success once a definition is found.
        result.put("success", "0");
        long id = ParamUtil.getLong(params, "serviceId", 0L);
        long providerId = ParamUtil.getLong(params, "providerId", 0L);
        MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(id);
        if (entity != null) {
            if (entity.getServiceType() == MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType()) {
                // QUERY definitions that share this definition's business id and version receive
                // the chosen provider's source and source type.
                List<MagicInterfaceDefineEntity> queryServices = magicInterfaceDefineDao.loadAllEntitys(entity.getBusinessId(), entity.getVersionId(), MagicEnums.BusinessMethodType.QUERY);
                MagicServiceProviderPO providers = magicProviderDao.getById(providerId);
                if (providers != null) {
                    Set<String> cleared = new HashSet<>();
                    for (MagicInterfaceDefineEntity mde : queryServices) {
                        // Existing providers of a business id and version pair are deleted once,
                        // before the first new provider for that pair, so providers saved for
                        // later methods of the same pair are not wiped.
                        if (cleared.add(mde.getBusinessId() + "_" + mde.getVersionId())) {
                            magicProviderDao.deleteProvides(mde.getBusinessId(), mde.getVersionId());
                        }
                        // New providers are active at once, created by the current user with a
                        // fresh id.
                        MagicServiceProviderPO provider = new MagicServiceProviderPO();
                        provider.setBusinessId(mde.getBusinessId());
                        provider.setCreateDate(new Date());
                        provider.setCreater(AppContext.currentUserId());
                        provider.setIdIfNew();
                        provider.setVersionId(mde.getVersionId());
                        provider.setMethodName(mde.getMethodName());
                        provider.setSource(providers.getSource());
                        provider.setStatus(MagicEnums.ProviderStatus.ON.getType());
                        provider.setSourceType(providers.getSourceType());
                        magicProviderDao.saveProvider(provider);
                    }
                }
            } else if (entity.getServiceType() == MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType()){
                MagicServiceProviderPO providers = magicProviderDao.getById(providerId);
                // Only a numeric source is treated as the id of the new target form; otherwise
                // nothing in this branch changes.
                if(providers != null && MagicPrivateUtils.isNumeric(providers.getSource())){
                    List<String> bid = new ArrayList<>(1);
                    bid.add(providers.getBusinessId());
                    Long newTragetId = Long.parseLong(providers.getSource());
                    FormBean newFormBean = cap4FormCacheManager.getForm(newTragetId);
                    if (newFormBean != null) {
                        for (MagicReflectionRelationPO p : magicReflectionRelationDao.getReflectionByBids(bid)) {
                            // The trigger id is the part of the calling point before the first
                            // underscore, e.g. 42_x gives 42; non-numeric ids are skipped.
                            String triggerId = p.getCallingPoint().split("[_]")[0];
                            if (MagicPrivateUtils.isNumeric(triggerId)) {
                                FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(Long.parseLong(triggerId));
                                if (triggerBean != null) {
                                    Long oldTargetFormId = triggerBean.getTargetFormId();
                                    // A trigger that pointed at another form is repointed in the
                                    // cache and removed from the old form's trigger set.
                                    if (!newTragetId.equals(oldTargetFormId)) {
                                        triggerBean.setTargetFormId(newTragetId);
                                        FormBean oldTargetForm = cap4FormCacheManager.getForm(oldTargetFormId);
                                        if (oldTargetForm != null) {
                                            oldTargetForm.removeFormTriggerSet(triggerBean.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The feedback method name comes from feedback_id in the definition's ext1
                    // JSON and becomes the method of the recreated provider.
                    Map<String, Object> ext1 = (Map<String, Object>)JSONUtil.parseJSONString(entity.getExt1(),Map.class);
                    String feedBackMethod = ParamUtil.getString(ext1,"feedback_id");
                    // All providers of this pair are removed before the single new one is saved.
                    magicProviderDao.deleteProvides(entity.getBusinessId(), entity.getVersionId());
                    MagicServiceProviderPO provider = new MagicServiceProviderPO();
                    provider.setBusinessId(entity.getBusinessId());
                    provider.setCreateDate(new Date());
                    provider.setCreater(AppContext.currentUserId());
                    provider.setIdIfNew();
                    provider.setVersionId(entity.getVersionId());
                    provider.setMethodName(feedBackMethod);
                    provider.setSource(providers.getSource());
                    provider.setStatus(MagicEnums.ProviderStatus.ON.getType());
                    provider.setSourceType(providers.getSourceType());
                    magicProviderDao.saveProvider(provider);
                }
            }
            // Runs for the two trigger types and for every other service type, after any copying
            // above.
            magicProviderDao.switchProvider(entity.getBusinessId(), entity.getVersionId(), providerId);
            result.put("success", "1");
            result.put("msg", "绑定成功!");
        } else {
            result.put("msg", "未找到接口定义!");
        }
        return result;
    }

    /**
     * Parses the ids, loads those definitions, and for CAP3-form and form subTypes checks their
     * stored field limits against the current form, saving all changed definitions in one update.
     * Other subTypes are skipped. A non-numeric id throws NumberFormatException. success is always
     * 1; the message lists the changed names or says that nothing changed.
     */
    @AjaxAccess
    @Override
    public Map<String, Object> handleUpdateServices(List<String> params) throws BusinessException {
        Map<String, Object> result = new HashMap<>();
        // A set, so duplicate ids load each definition once.
        Set<Long> ids = new HashSet<>();
        if (params != null && !params.isEmpty()) {
            for (String k : params) {
                ids.add(Long.parseLong(k));
            }
        }
        List<MagicInterfaceDefineEntity> entitys = getMagicInterfaceDefineDao().findByIds(ids);
        List<MagicInterfaceDefineEntity> needUpdateServices = new ArrayList<>();
        List<String> updateServiceNames = new ArrayList<>();
        for (MagicInterfaceDefineEntity e : entitys) {
            // formId stays 0 when a form service has no numeric ON provider; checkAndUpdateService
            // then builds its MagicFormBean from 0.
            Long formId = 0L;
            MagicEnums.ServiceOwnerType type = null;
            if (MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(e.getSubType())) {
                formId = e.getFormId();
                type = MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3;
            } else if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(e.getSubType())) {
                // For form services the form is taken from the active provider's source, not from
                // the definition's own formId.
                MagicServiceProviderPO provider = magicProviderDao.loadProviders(e.getBusinessId(), e.getVersionId(), MagicEnums.ProviderStatus.ON);
                if (provider != null && MagicPrivateUtils.isNumeric(provider.getSource())) {
                    formId = Long.parseLong(provider.getSource());
                }
                type = MagicEnums.ServiceOwnerType.DEFAULT_FORM;
            }
            if (type == null) {
                continue;
            }
            // A non-null result is the same definition object with ext1 already rewritten.
            MagicInterfaceDefineEntity checkAndUpdateService = checkAndUpdateService(e, formId, type);
            if (checkAndUpdateService != null) {
                updateServiceNames.add(checkAndUpdateService.getName());
                needUpdateServices.add(checkAndUpdateService);
            }
        }
        if (!needUpdateServices.isEmpty()) {
            getMagicInterfaceDefineDao().update(needUpdateServices);
            result.put("msg",Strings.join(updateServiceNames,",")+"更新成功");
        } else {
            result.put("msg","所选服务没有调整，不需要更新!");
        }
        result.put("success", "1");
        return result;
    }

    /**
     * Compares each entry of ext1's fieldLimit map with the matching field of the current form. It
     * returns e with ext1 rewritten when anything changed, and null when nothing did or the form
     * bean reports isNull. Fields gone from the form are dropped from the new map. Changed fields
     * get fresh info from getFormFieldInfo that keeps the stored ownerTableName. Unchanged fields
     * are serialized again as stored.
     */
    @SuppressWarnings("unchecked")
    private MagicInterfaceDefineEntity checkAndUpdateService(MagicInterfaceDefineEntity e, Long formId, MagicEnums.ServiceOwnerType type) {
        String ext1 = e.getExt1();
        Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
        Map<String, Object> fieldLimits = (Map<String, Object>) ext.get("fieldLimit");
        MagicFormBean mfb = new MagicFormBean(type, formId);
        if (mfb.isNull()) {
            return null;
        }
        boolean needUpdate = false;
        Map<String,String> newFieldLimit = new HashMap<>();
        for (Map.Entry<String, Object> entry : fieldLimits.entrySet()) {
            String key = entry.getKey();
            MagicFormFieldBean ffb = mfb.getFieldBeanByName(key);
            // A field missing from the form forces an update and is left out of newFieldLimit.
            if (ffb == null || ffb.isNull()) {
                needUpdate = true;
            } else {
                // Each fieldLimit value is itself a JSON string holding the stored field
                // attributes.
                Map<String,Object> itemLists = (Map<String, Object>) JSONUtil.parseJSONString(entry.getValue().toString(),Map.class);
                boolean fieldChanged = checkFieldChange(itemLists,ffb) ;
                if(fieldChanged){
                    needUpdate = true;
                    // Fresh field info depends on the definition's service type, looked up from
                    // its numeric type.
                    Map<String, Object> limit = mfb.getFormFieldInfo(ffb,MagicEnums.BusinessMethodType.valueOfType(e.getServiceType()));
                    limit.put("ownerTableName",ParamUtil.getString(itemLists, "ownerTableName"));
                    newFieldLimit.put(key,JSONUtil.toJSONString(limit));
                }else {
                    newFieldLimit.put(key, JSONUtil.toJSONString(itemLists));
                }
            }
        }
        // newFieldLimit holds one JSON string per field, so fieldLimit values stay strings in the
        // saved ext1.
        if (needUpdate) {
            ext.put("fieldLimit",newFieldLimit);
            String ext11 = JSONUtil.toJSONString(ext);
            e.setExt1(ext11);
            return e;
        }
        return null;
    }

    /**
     * Reports a change when input type, field type or field length differ ignoring case, or the
     * owner table name differs exactly. With those equal, select, imageselect, radio and
     * imageradio fields also compare enum id, enum level and final-child flag as "1" or "0", and
     * DECIMAL fields compare digit count. Stored keys that are absent read as empty strings.
     * Example: stored inputType select with enumLevel 2, against a field with enumLevel 3, returns
     * true.
     */
    private boolean checkFieldChange(Map<String, Object> itemLists, MagicFormFieldBean ffb) {
        String inputType = ParamUtil.getString(itemLists, "inputType","");
        String fieldType = ParamUtil.getString(itemLists, "fieldType","");
        String ownerTableName = ParamUtil.getString(itemLists, "ownerTableName","");
        String enumLevel = ParamUtil.getString(itemLists, "enumLevel", "");
        String isFinalChild = ParamUtil.getString(itemLists, "isFinalChild", "");
        String fieldLength = ParamUtil.getString(itemLists, "fieldLength", "");
        String digitNum = ParamUtil.getString(itemLists, "digitNum", "");
        // The stored enum id is kept under the key value.
        String enumId = ParamUtil.getString(itemLists, "value", "");
        if(inputType.equalsIgnoreCase(ffb.getInputType())
                && fieldType.equalsIgnoreCase(ffb.getFieldType())
                && fieldLength.equalsIgnoreCase(ffb.getFieldLength())
                && ownerTableName.equals(ffb.getOwnerTableName())){
            // Enum comparisons use the field's values turned into strings, so both sides are
            // compared as text.
            if("select".equalsIgnoreCase(inputType) || "imageselect".equalsIgnoreCase(inputType) || "radio".equalsIgnoreCase(inputType) || "imageradio".equalsIgnoreCase(inputType)){
                if(!enumId.equals(ffb.getEnumId() + "")
                        || !enumLevel.equals(ffb.getEnumLevel() + "")
                        || !isFinalChild.equals(ffb.getIsFinalChild() ? "1" : "0")){
                    return true;
                }
            } else if("DECIMAL".equalsIgnoreCase(fieldType) && !digitNum.equals(ffb.getDigitNum())){
                return true;
            }
        }else {
            return true;
        }
        return false;
    }

    /**
     * Reads the creater id from the ext2 JSON and returns the member that orgManager gives for it,
     * using 0 when the key is absent. Blank ext2 returns null, and so does any exception during
     * parsing or lookup, after its message is logged at info level.
     */
    private V3xOrgMember getEntityCreater(MagicInterfaceDefineEntity entity) {
        String ext2 = entity.getExt2();
        if (Strings.isNotBlank(ext2)) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> extM = (Map<String, Object>)JSONUtil.parseJSONString(ext2, Map.class);
                Long id = ParamUtil.getLong(extM, "creater", 0L);
                return orgManager.getMemberById(id);
            } catch (Exception e) {
                LOGGER.info(e.getLocalizedMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Fills infp with one display row per provider of the definition: type, provider label,
     * creator, date and remark. DEE providers get a fixed type label and a dash as provider. Any
     * other unmatched type carries neither. infp is returned untouched when the definition or its
     * providers are missing, and it must be non-null when providers are found.
     */
    @AjaxAccess
    @Override
    public FlipInfo showProvider(FlipInfo infp, Map<String, Object> params) throws BusinessException {
        Long id = ParamUtil.getLong(params, "id", 0L);
        MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(id);
        if (entity != null) {
            List<MagicServiceProviderPO> providers = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId());
            if (providers != null && !providers.isEmpty()) {
                List<Map<String, Object>> result = new ArrayList<>(providers.size());
                for (MagicServiceProviderPO p : providers) {
                    String sourceType = p.getSourceType();
                    Map<String, Object> data = new HashMap<>();
                    if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(sourceType)) {
                        data.put("type", "表单");
                        FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(p.getSource()));
                        if (fb != null) {
                            data.put("provider", "CAP." + fb.getFormName());
                        } else {
                            data.put("provider", "-");
                        }
                    } else if (MagicEnums.ProviderType.DEFAULT_DEE.getType().equals(sourceType)) {
                        data.put("type", "DEE任务");
                        data.put("provider", "-");
                    } else if ((MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType()).equals(sourceType)) {
                        com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(p.getSource()));
                        if(fb != null){
                            data.put("provider", "CAP." + fb.getFormName());
                        }else {
                            data.put("provider", "-");
                        }
                        data.put("type", "表单");
                    }
                    // The creator is the provider's own creater id, unlike the definition rows,
                    // which read it from ext2.
                    V3xOrgMember member = orgManager.getMemberById(p.getCreater());
                    if (member != null) {
                        data.put("creater", member.getName());
                    } else {
                        data.put("creater", "-");
                    }
                    data.put("createDate", DateUtil.format(p.getCreateDate(), "yyyy-MM-dd HH:mm"));
                    // A null comment becomes an empty remark.
                    data.put("remark", p.getComment() == null ? "" : p.getComment());
                    result.add(data);
                }
                infp.setData(result);
                // Every provider of the pair goes into one page, and the total equals its size.
                infp.setTotal(result.size());
            }
        }

        return infp;
    }

    /**
     * Deletes the definitions whose business id, version and method key has no invoke count from
     * reflection relations, removing the providers of their pair first. Definitions still in use
     * are kept and named in the message. Ids that fail to parse or load are logged and skipped.
     * success 1 is set only when nothing was kept; a null or empty list returns an empty map.
     */
    @AjaxAccess
    @Override
    public Map<String, Object> deleteEntrys(List<String> ids) throws BusinessException {
        Map<String, Object> result = new HashMap<>();
        if (ids != null && !ids.isEmpty()) {
            List<MagicInterfaceDefineEntity> allEntity = new ArrayList<>();
            List<String> businessIds = new ArrayList<>();
            for (String id : ids) {
                try {
                    long i = Long.parseLong(id);
                    MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(i);
                    if (entity != null) {
                        businessIds.add(entity.getBusinessId());
                        allEntity.add(entity);
                    }
                } catch (Exception e) {
                    LOGGER.info(e.getMessage());
                }
            }
            // Counting works the same way as in loadEntrysByCondition, but it covers only the
            // business ids being deleted.
            List<MagicReflectionRelationPO> reflactions = magicReflectionRelationDao.getReflectionByBids(businessIds);
            Map<String, Integer> invokeCount = new HashMap<>();
            for (MagicReflectionRelationPO r : reflactions) {
                String cbid = r.getCalleeBusinessId();
                String cbversion = r.getCalleeVersionId();
                List<MethodMappingConfig> mmcList = new ArrayList<>();
                try {
                    JSONUtils.parseJSonListObj_Class(r.getMappingConfig(), mmcList, MethodMappingConfig.class);
                } catch (ClassCastException e) {
                    MethodMappingConfig mmc = JSONUtils.parseJSonStr_Class(r.getMappingConfig(), MethodMappingConfig.class);
                    if (mmc != null) {
                        mmcList.add(mmc);
                    }
                }

                for (MethodMappingConfig mmc : mmcList) {
                    String methodName = mmc.getMethodName();
                    String tempKey = cbid + "_" + cbversion + "_" + methodName;
                    Integer count = invokeCount.get(tempKey);
                    if (count == null) {
                        count = 0;
                    }
                    invokeCount.put(tempKey, ++count);
                }
            }
            List<MagicInterfaceDefineEntity> canDelelte = new ArrayList<>();
            List<MagicInterfaceDefineEntity> notDelelte = new ArrayList<>();
            for (MagicInterfaceDefineEntity e : allEntity) {
                Integer count = invokeCount.get(e.getBusinessId() + "_" + e.getVersionId() + "_" + e.getMethodName());
                // The counting loop only stores values of at least 1, so a missing key is what
                // marks an unused definition.
                if (count == null || count == 0) {
                    canDelelte.add(e);
                    // Providers are removed for the whole business id and version pair, before the
                    // definitions themselves are deleted.
                    magicProviderDao.deleteProvides(e.getBusinessId(), e.getVersionId());
                } else {
                    notDelelte.add(e);
                }
            }
            // Runs even when the list is empty, i.e. when every definition is in use.
            magicInterfaceDefineDao.delete(canDelelte);
            if (!notDelelte.isEmpty()) {
                List<String> names = new ArrayList<>(notDelelte.size());
                for (MagicInterfaceDefineEntity es : notDelelte){
                    names.add(es.getName(AppContext.getLocale()));
                }
                // Definitions still in use are named by their localized names, joined with commas.
                result.put("msg", Strings.join(names,",")+"已被使用,不能删除！");
            } else {
                result.put("msg", "删除成功!");
                result.put("success", "1");
            }
        }
        return result;
    }

    /**
     * Getter and setter pairs below are the injection points for the collaborators;
     * handleUpdateServices reads the definition DAO through this getter instead of the field.
     */
    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }
    public OrgManager getOrgManager() {
        return orgManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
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

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }
}
