/*
 * Serves the AJAX calls of the data-service management screens. These calls check whether the user
 * may edit a service, create, list, delete and switch service definitions, their methods and their
 * implementations, and build the tree data the screens show. Create calls are passed to whichever
 * IMagicCreateService bean reports the requested business type. List and delete calls read service
 * summaries, method definitions, providers and reflection (call-point) records through the
 * injected DAOs, and join them with form, business-config and member data from the form caches and
 * OrgManager. Reference counts come from invokeStatistics, which counts only reflection records
 * whose calling point still resolves to an existing relation or trigger. Results are plain maps or
 * FlipInfo pages whose keys the front end reads.
 */
package com.rentedex.cap4.magic.business;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.business.create.IMagicCreateService;
import com.rentedex.cap4.magic.business.importandexport.IMagicExportManager;
import com.rentedex.cap4.magic.business.incision.IincisionSourceManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.execute.MagicProviderExecuteManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicEnums.BusinessType;
import com.rentedex.cap4.magic.vo.MagicEnums.CertificateType;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderStatus;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderType;
import com.rentedex.cap4.magic.vo.MagicEnums.ServiceOwnerType;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.cap4.magic.vo.MagicFormTableBean;
import com.rentedex.cap4.magic.vo.MagicIncisionSource;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.ResponseMessage;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.DataMagicException;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.out.service.OutService;
import com.rentedex.datamagic.engine.out.service.entry.OutServiceInfo;
import com.rentedex.datamagic.engine.out.service.entry.ServiceProvider;
import com.rentedex.datamagic.engine.out.service.entry.ServiceQueryCondition;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;
import com.rentedex.datamagic.engine.out.service.entry.ServicesCategoryTree;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.logging.Log;

public class MagicAjaxHandleServiceImpl implements IMagicAjaxHandleService {
    private IMagicServiceSummaryDao magicServiceSummaryDao;
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private IMagicProviderDao magicProviderDao;
    /**
     * Business-config manager. Most ownership, category and publish-state checks in this class go
     * through it: mapping a form to its business, listing the forms of a business, and loading a
     * business by id.
     */
    private BusinessManager businessManager4;
    private ICAP4MagicManager cap4MagicManager;
    private OrgManager orgManager;
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private CAP4FormCacheManager cap4FormCacheManager;
    private CAP4FormManager cap4FormManager;
    private FormCacheManager formCacheManager;
    private FileManager fileManager;
    /**
     * Used only by installExternal, to install an external service package after it has been
     * copied into the shared interface folder.
     */
    private IMagicExportManager magicExternalExportManager;
    /**
     * Used only by installExternal, to drop the cached executor of a service once its package has
     * been replaced.
     */
    private MagicProviderExecuteManager magicExternalExceuteManager;
    private static final Log LOGGER = CtpLogFactory.getLog(MagicAjaxHandleServiceImpl.class);
    /**
     * Tree node id shared by several screens. It is the root node in loadInvokeServiceCategory and
     * loadAllInvokeServices, where it also means "no category filter". It is the "other" node
     * under the form platform in loadAllServicesOwnerType and loadServicesByOwnerType, and the
     * parent id of external and unregistered services. All of these must agree on the same value.
     */
    private static final String OTHER_CATEGORY = "123456";

    /**
     * 检测当前用户能不能修服务定义
     *
     * @param params
     * @return map key值有 ok:1表示可以操作,0表示不可以 msg:操作不成功的原因
     */
    @Override
    @AjaxAccess
    public Map<String, Object> checkHandlePermission(Map<String, Object> params) throws BusinessException {
        // The result starts at ok=1 and only ever moves to 0. An unknown checkType, or an
        // interfaceId with no summary, therefore leaves the operation allowed.
        String checkType = ParamUtil.getString(params, "checkType", "");
        Long interfaceId = ParamUtil.getLong(params, "interfaceId", 0L);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ok", "1");
        if ("method".equals(checkType)) {
            // For the method check, methodList must be present. It names the methods the caller
            // wants to delete; an empty list skips the lookups entirely.
            List<String> methodList = (List<String>) params.get("methodList");
            Map<String, MagicInterfaceDefineEntity> usedList = new HashMap<String, MagicInterfaceDefineEntity>();
            MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(interfaceId);
            if (summary != null && !methodList.isEmpty()) {
                // Indexes every method of the service's business id and version by method name.
                // This lets requested names be mapped back to display names for the error message.
                List<MagicInterfaceDefineEntity> allMethod = magicInterfaceDefineDao.loadAllEntitys(summary.getBusinessId(), summary.getBusinessVersion());
                Map<String, MagicInterfaceDefineEntity> methodMapper = new HashMap<String, MagicInterfaceDefineEntity>();
                List<String> methodNames = new ArrayList<String>();
                for (MagicInterfaceDefineEntity e : allMethod) {
                    methodMapper.put(e.getMethodName(), e);
                }
                // Reflection records whose callee is this service. The mappingConfig JSON of each
                // record lists the methods that caller uses, and these are gathered into a set of
                // used method names.
                List<MagicReflectionRelationPO> reflectionRelationPOS = magicReflectionRelationDao.getReflectionByCallId(summary.getBusinessId(), summary.getBusinessVersion());
                Map<String, String> usedMethodNameMapper = new HashMap<String, String>();
                for (MagicReflectionRelationPO p : reflectionRelationPOS) {
                    List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
                    JSONUtils.parseJSonListObj_Class(p.getMappingConfig(), mmcList, MethodMappingConfig.class);
                    for (MethodMappingConfig mmc : mmcList) {
                        usedMethodNameMapper.put(mmc.getMethodName(), mmc.getMethodName());
                    }
                }
                // A requested method blocks deletion only when some caller references it and it is
                // still defined. For example, methodList [a,b] with only a referenced and defined
                // gives usedList {a}, and the message names a's display name.
                for (String m : methodList) {
                    if (usedMethodNameMapper.containsKey(m) && methodMapper.containsKey(m)) {
                        usedList.put(m, methodMapper.get(m));
                    }
                }
            }
            if (!usedList.isEmpty()) {
                result.put("ok", "0");
                List<String> error = new ArrayList<String>(usedList.size());
                for (MagicInterfaceDefineEntity e : usedList.values()) {
                    error.add(e.getName());
                }
                // methodName returns the blocked method names so the front end can mark them. msg
                // joins their display names with commas.
                result.put("methodName", usedList.keySet());
                result.put("msg", Strings.join(error, ",") + "已经被使用，无法删除");
            }
        } else if ("services".equals(checkType)) {
            // For the services check, the summary's owner type decides who may edit. Form and
            // CAP4-business owners require the current user to own the business config. CAP3 and
            // DEE owners are read-only. Any other owner falls to the group-administrator check.
            MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(interfaceId);
            if (summary != null) {
                if (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(summary.getOwnerType()) || MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(summary.getOwnerType())) {
                    result.put("ok", "0");
                    result.put("msg", "无权限修改此接口!只能双击记录查看");
                } else if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(summary.getOwnerType())) {
                    // For form-owned services, owner holds a form id, so the business config is
                    // found through the form. Long.parseLong needs a numeric owner here.
                    BizConfigBean bc = businessManager4.findBizConfigByFormId(Long.parseLong(summary.getOwner()));
                    if (bc != null && bc.getOwnerId().equals(AppContext.currentUserId())) {
                        result.put("ok", "1");
                    } else {
                        result.put("ok", "0");
                        result.put("msg", "无权限修改此接口!只能双击记录查看");
                    }
                } else if (MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType().equals(summary.getOwnerType())) {
                    // For business-owned services, owner holds the business config id itself, so
                    // the lookup is by id rather than through a form.
                    BizConfigBean bc = businessManager4.findBizConfigById(Long.parseLong(summary.getOwner()));
                    if (bc != null && bc.getOwnerId().equals(AppContext.currentUserId())) {
                        result.put("ok", "1");
                    } else {
                        result.put("ok", "0");
                        result.put("msg", "无权限修改此接口!只能双击记录查看");
                    }
                } else if (MagicEnums.ServiceOwnerType.DEFAULT_DEE.getType().equals(summary.getOwnerType())) {
                    result.put("ok", "0");
                    result.put("msg", "无权限修改此接口!只能双击记录查看");
                } else { //外部接口定义的管理员显示
                    // Outside the named owner types, only the group administrator is considered.
                    // When the administrator is not the creator, no branch changes ok, so the
                    // default of 1 stands. Everyone else gets ok=0 with a view-only message.
                    if (orgManager.getGroupAdmin() != null && orgManager.getGroupAdmin().getId().equals(AppContext.currentUserId())) {
                        if (summary.getCreateId() != null && summary.getCreateId().equals(AppContext.currentUserId())) {
                            result.put("ok", "1");
                        }
                    } else {
                        result.put("ok", "0");
                        result.put("msg", "无权限修改此接口!只能查看");
                    }
                }
            }
        }
        return result;
    }

    /**
     * 创建/更新服务定义
     *
     * @param params 必须指定业务类型
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public Map<String, Object> createService(Map<String, Object> params)
            throws BusinessException, IOException, ZipException {
        // Picks the first IMagicCreateService bean whose getBusinessType equals businessType. The
        // iteration order of the bean map decides if several match. An unmatched or empty type
        // yields an empty map rather than an error.
        String businessType = ParamUtil.getString(params, "businessType", "");
        IMagicCreateService createService = null;
        Map<String, IMagicCreateService> allCreateService = AppContext.getBeansOfType(IMagicCreateService.class);
        for (IMagicCreateService c : allCreateService.values()) {
            if (businessType.equals(c.getBusinessType())) {
                createService = c;
                break;
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        if (createService != null) {
            // The creator's result is copied into a new HashMap, so the caller always gets a
            // mutable map.
            result.putAll(createService.createService(params));

        }
        return result;
    }

    /**
     * 创建接口方法
     *
     * @param baseInfo   必须参数:businessType
     * @param methodInfo 方法定义
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public Map<String, Object> createMagicMethod(Map<String, Object> baseInfo, Map<String, Object> methodInfo)
            throws BusinessException {

        // Same bean lookup as createService. Here baseInfo supplies the type, and methodInfo is
        // passed to createMethod untouched.
        String businessType = ParamUtil.getString(baseInfo, "businessType", "");
        IMagicCreateService createService = null;
        Map<String, IMagicCreateService> allCreateService = AppContext.getBeansOfType(IMagicCreateService.class);
        for (IMagicCreateService c : allCreateService.values()) {
            if (businessType.equals(c.getBusinessType())) {
                createService = c;
                break;
            }
        }
        if (createService != null) {
            return createService.createMethod(baseInfo, methodInfo);
        }
        // Collections.emptyMap is immutable, so callers must not add to the result when no creator
        // matched.
        return Collections.emptyMap();
    }

    /**
     * 创建服务实现
     *
     * @param serviceInfo 必须参数:businessType
     * @param implSet     定义需要创建实现的方法
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public Map<String, Object> createInternalImpl(Map<String, Object> serviceInfo, Map<String, Object> implSet)
            throws BusinessException {
        // Same bean lookup again. serviceInfo supplies the type, and implSet, the methods to
        // implement, is passed to createServiceImpl as given.
        String businessType = ParamUtil.getString(serviceInfo, "businessType", "");
        IMagicCreateService createService = null;
        Map<String, IMagicCreateService> allCreateService = AppContext.getBeansOfType(IMagicCreateService.class);
        for (IMagicCreateService c : allCreateService.values()) {
            if (businessType.equals(c.getBusinessType())) {
                createService = c;
                break;
            }
        }
        if (createService != null) {
            return createService.createServiceImpl(serviceInfo, implSet);

        }
        return Collections.emptyMap();
    }

    /**
     * Lists the method kinds a business can expose, as name/text pairs for a selector. External
     * businesses offer relation and outer trigger. Internal businesses depend on the owning form's
     * kind (CAP4 or CAP3) and on whether it is a flow form.
     */
    @Override
    @AjaxAccess
    public List<Map<String, Object>> loadAllSupportBusinessMethod(Map<String, Object> params) throws BusinessException {
        String businessType = ParamUtil.getString(params, "businessType", "");
        BusinessType bt = BusinessType.valueOfType(businessType);
        // An unknown businessType returns an immutable empty list.
        if (bt == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        switch (bt) {
            case EXTERNAL_BUSINESS:
                // The variable s is reused, but a fresh map is created before every add, so the
                // entries never share a map.
                Map<String, Object> s = new HashMap<String, Object>();
                s.put("name", MagicEnums.BusinessMethodType.RELATION.getName());
                s.put("text", MagicEnums.BusinessMethodType.RELATION.getText());
                result.add(s);
                s = new HashMap<String, Object>();
                s.put("name", MagicEnums.BusinessMethodType.OUTERTRGGER.getName());
                s.put("text", MagicEnums.BusinessMethodType.OUTERTRGGER.getText());
                result.add(s);

                break;
            case INTERNAL_BUSINESS:
                // formType defaults to the CAP4 form owner type, so callers that omit it get the
                // CAP4 branch.
                Long formId = ParamUtil.getLong(params, "formId", 0L);
                String formType = ParamUtil.getString(params, "formType", ServiceOwnerType.DEFAULT_FORM.getType());
                ServiceOwnerType sot = ServiceOwnerType.getEnumByType(formType);
                MagicFormBean magicFormBean = new MagicFormBean(sot, formId);
                // If the form can't be loaded, the switch is left at once and the result stays
                // empty.
                if (magicFormBean.isNull()) {
                    break;
                }
                if (ServiceOwnerType.DEFAULT_FORM.equals(magicFormBean.getType())) {
                    //如果是流程表单
                    if (magicFormBean.isFlowForm()) {
                        s = new HashMap<String, Object>();
                        s.put("name", MagicEnums.BusinessMethodType.RELATION.getName());
                        s.put("text", MagicEnums.BusinessMethodType.RELATION.getText());
                        result.add(s);
                        s = new HashMap<String, Object>();
                        s.put("name", MagicEnums.BusinessMethodType.TRIGGER_CREATE.getName());
                        s.put("text", "新建流程");
                        result.add(s);
                        break;
                    }
                    // Non-flow CAP4 forms offer relation plus the create, update and distribute
                    // triggers.
                    s = new HashMap<String, Object>();
                    s.put("name", MagicEnums.BusinessMethodType.RELATION.getName());
                    s.put("text", MagicEnums.BusinessMethodType.RELATION.getText());
                    result.add(s);
                    s = new HashMap<String, Object>();
                    s.put("name", MagicEnums.BusinessMethodType.TRIGGER_CREATE.getName());
                    s.put("text", MagicEnums.BusinessMethodType.TRIGGER_CREATE.getText());
                    result.add(s);
                    s = new HashMap<String, Object>();
                    s.put("name", MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getName());
                    s.put("text", MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getText());
                    result.add(s);
                    s = new HashMap<String, Object>();
                    s.put("name", MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getName());
                    s.put("text", MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getText());
                    result.add(s);

                } else if (ServiceOwnerType.DEFAULT_FORM_CAP3.equals(magicFormBean.getType())) {
                    // CAP3 forms never offer relation. Flow forms get only the new-flow entry;
                    // other forms get create and update.
                    if (magicFormBean.isFlowForm()) {
                        s = new HashMap<String, Object>();
                        s.put("name", MagicEnums.BusinessMethodType.TRIGGER_CREATE.getName());
                        s.put("text", "新建流程");
                        result.add(s);
                        break;
                    }
                    s = new HashMap<String, Object>();
                    s.put("name", MagicEnums.BusinessMethodType.TRIGGER_CREATE.getName());
                    s.put("text", MagicEnums.BusinessMethodType.TRIGGER_CREATE.getText());
                    result.add(s);
                    s = new HashMap<String, Object>();
                    s.put("name", MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getName());
                    s.put("text", MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getText());
                    result.add(s);

                }
                break;
        }
        return result;
    }

    /**
     * 加载服务定义的基本信息
     *
     * @param params 需要指定interfaceId
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public Map<String, Object> showServiceInfo(Map<String, Object> params) throws BusinessException {
        // A zero or unknown interfaceId returns an immutable empty map.
        Long id = ParamUtil.getLong(params, "interfaceId", 0L);
        MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(id);
        if (summary == null) {
            return Collections.emptyMap();
        }
        IMagicCreateService createService = null;
        Map<String, IMagicCreateService> allCreateService = AppContext.getBeansOfType(IMagicCreateService.class);
        for (IMagicCreateService c : allCreateService.values()) {
            //对于businessType为空 .默认分发外部业务处理
            if (Strings.isBlank(summary.getBusinessType()) && BusinessType.EXTERNAL_BUSINESS.getKey().equalsIgnoreCase(c.getBusinessType())) {
                createService = c;
                break;
            }
            if (c.getBusinessType().equals(summary.getBusinessType())) {
                createService = c;
                break;
            }
        }
        if (createService != null) {
            return createService.showServiceInfo(summary);
        }
        return Collections.emptyMap();
    }

    /**
     * 切换服务实现
     *
     * @return
     */
    @Override
    @AjaxAccess
    public Map<String, Object> switchMagicImpl(Map<String, Object> params) throws BusinessException {
        // success starts at "0" and becomes "1" only when the service exists. The switch is keyed
        // by the service's business id and version, not by its row id.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", "0");
        long id = ParamUtil.getLong(params, "serviceId", 0L);
        long providerId = ParamUtil.getLong(params, "providerId", 0L);
        MagicServiceSummary entity = magicServiceSummaryDao.loadServiceInfo(id);
        if (entity != null) {
            // Which providers are turned on or off is left to switchProvider. This method only
            // passes the chosen providerId with the service's business id and version.
            magicProviderDao.switchProvider(entity.getBusinessId(), entity.getBusinessVersion(), providerId);
            result.put("success", "1");
            result.put("msg", "绑定成功!");
        } else {
            result.put("msg", "未找到接口定义!");
        }
        return result;
    }

    /**
     * Deletes service implementations (provider rows) by id and skips ids that have no row. A
     * non-numeric id makes Long.parseLong throw before anything is deleted. Whenever the method
     * returns normally, it reports success.
     */
    @Override
    @AjaxAccess
    public Map<String, Object> deleteServiceImpl(List<String> ids) throws BusinessException {
        if (ids != null && !ids.isEmpty()) {
            List<MagicServiceProviderPO> providers = new ArrayList<MagicServiceProviderPO>();
            for (String id : ids) {
                MagicServiceProviderPO p = getMagicProviderDao().getById(Long.parseLong(id));
                if (p != null) {
                    providers.add(p);
                }
            }
            // Deletion runs once, after every lookup, so all found providers are removed in a
            // single batch.
            getMagicProviderDao().deleteProvides(providers);
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", "1");
        result.put("msg", "删除成功!");
        return result;
    }

    /**
     * 删除未被引用的服务定义及其方法和实现
     *
     * @param ids 服务定义id
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public Map<String, Object> deleteService(List<String> ids) throws BusinessException {
        // An empty or null id list returns an empty map. The success key is set only when every
        // found service could be deleted.
        Map<String, Object> result = new HashMap<String, Object>();
        if (ids != null && !ids.isEmpty()) {
            List<MagicServiceSummary> allEntity = new ArrayList<MagicServiceSummary>();
            Map<Long, MagicInterfaceDefineEntity> needDeleteMethods = new HashMap<Long, MagicInterfaceDefineEntity>();
            List<String> businessIds = new ArrayList<String>();
            for (String id : ids) {
                // A bad id is logged and skipped, so one malformed id does not stop the batch.
                try {
                    long i = Long.parseLong(id);
                    MagicServiceSummary entity = magicServiceSummaryDao.loadServiceInfo(i);
                    if (entity != null) {
                        businessIds.add(entity.getBusinessId());
                        allEntity.add(entity);
                    }
                } catch (Exception e) {
                    LOGGER.info(e.getMessage());
                }
            }
            // Counts live references per callee, keyed businessId_version. For example, two
            // reflection records on service B version 1, whose trigger and relation still exist,
            // give invokeCount {B_1=2}.
            List<MagicReflectionRelationPO> reflactions = magicReflectionRelationDao.getReflectionByBids(businessIds);
            Map<String, Integer> invokeCount = new HashMap<String, Integer>();
            for (MagicReflectionRelationPO r : reflactions) {
                String cbid = r.getCalleeBusinessId();
                String cbversion = r.getCalleeVersionId();
                String tempKey = cbid + "_" + cbversion;
                Integer count = invokeCount.get(tempKey);
                if (count == null) {
                    count = 0;
                }
                // Records from forms that no longer exist add nothing to the count, but they still
                // put a key with 0.
                FormBean formBean = cap4FormCacheManager.getForm(r.getFormId());
                if (formBean != null) {
                    count += invokeStatistics(r);
                }
                invokeCount.put(tempKey, count);
            }
            List<MagicServiceSummary> canDelelte = new ArrayList<MagicServiceSummary>();
            List<MagicServiceSummary> notDelelte = new ArrayList<MagicServiceSummary>();
            for (MagicServiceSummary e : allEntity) {
                Integer count = invokeCount.get(e.getBusinessId() + "_" + e.getBusinessVersion());
                // Any live reference blocks the whole service. Services with no entry or a zero
                // count are deleted together with all their methods and providers.
                if (count != null && count != 0) {
                    notDelelte.add(e);
                } else {
                    canDelelte.add(e);
                    List<MagicInterfaceDefineEntity> thisBusinessMethods = magicInterfaceDefineDao.loadAllEntitys(e.getBusinessId(), e.getBusinessVersion());
                    if (thisBusinessMethods != null) {
                        for (MagicInterfaceDefineEntity entity : thisBusinessMethods) {
                            // Methods are collected in a map keyed by id, so each method is
                            // deleted once.
                            needDeleteMethods.put(entity.getId(), entity);
                        }
                    }
                    // Providers are deleted per service inside the loop. Summaries and methods are
                    // deleted afterwards, in two batches.
                    magicProviderDao.deleteProvides(e.getBusinessId(), e.getBusinessVersion());
                }
            }
            magicServiceSummaryDao.deleteAll(canDelelte);
            List<MagicInterfaceDefineEntity> deleteMethod = new ArrayList<MagicInterfaceDefineEntity>(needDeleteMethods.size());
            deleteMethod.addAll(needDeleteMethods.values());
            magicInterfaceDefineDao.delete(deleteMethod);
            // Deletable services are removed even when others are blocked. In that case msg lists
            // only the blocked display names and success is left unset.
            if (!notDelelte.isEmpty()) {
                List<String> names = new ArrayList<String>(notDelelte.size());
                for (MagicServiceSummary es : notDelelte) {
                    names.add(es.getNameDisplay());
                }
                result.put("msg", Strings.join(names, ",") + "已被使用,不能删除！");
            } else {
                result.put("msg", "删除成功!");
                result.put("success", "1");
            }
        }
        return result;
    }

    /**
     * 获取业务下的所有服务定义
     *
     * @param info
     * @param params 按名称
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo loadAllProviderServices(FlipInfo info, Map<String, Object> params) throws BusinessException {
        // Lists the services a business provides: those owned by any of its forms or by the
        // business itself. Paging is done by the DAO through info.
        Map<String, Object> condition = new HashMap<String, Object>();
        String name = ParamUtil.getString(params, "name", "");
        String type = ParamUtil.getString(params, "searchType", "name");
        // A name filter applies only when searchType is name. Other search types add no condition
        // here.
        if (Strings.isNotBlank(name) && "name".equals(type)) {
            condition.put("name", name);
        }

        Long bizId = ParamUtil.getLong(params, "bizConfig", 0L);
        BizConfigBean bcb = businessManager4.findBizConfigById(bizId);
        // An unknown business returns an empty page with total 0 rather than null.
        if (bcb == null) {
            info.setTotal(0);
            info.setData(Collections.emptyList());
            return info;
        }
        List<FormBean> allFormBean = businessManager4.getFormBeanListByBizId(bizId);
        List<String> ownerId = new ArrayList<String>(allFormBean.size());
        for (FormBean fb : allFormBean) {
            ownerId.add(String.valueOf(fb.getId()));
        }
        // The business id is added beside the form ids because business-owned services store the
        // business id as their owner.
        ownerId.add(String.valueOf(bizId));
        condition.put("ownerId", ownerId);
        List<MagicServiceSummary> serviceSummaries = magicServiceSummaryDao.findServices(condition, info);
        List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>(serviceSummaries.size());
        Map<String, Object> item = null;
        for (MagicServiceSummary s : serviceSummaries) {
            item = new HashMap<String, Object>();
            // Only the provider in ON status is shown as the implementation. Services without one
            // have no implInfo key.
            MagicServiceProviderPO onProviders = magicProviderDao.loadProviders(s.getBusinessId(), s.getBusinessVersion(), MagicEnums.ProviderStatus.ON);
            if (onProviders != null) {
                item.put("implInfo", onProviders.getDisplayName());
            }
            item.put("bizName", bcb.getName());
            // invokeCount counts live callers through invokeStatistics, one reflection record at a
            // time.
            int invokeCount = invokeStatistics(s.getBusinessId(), s.getBusinessVersion());
            item.put("invokeCount", invokeCount);
            item.put("id", String.valueOf(s.getId()));
            item.put("name", s.getNameDisplay());
            // The certificate type key stored on the summary is shown as its display text.
            item.put("certificateType", MagicEnums.CertificateType.getEnumByKey(s.getCertificateType()).getText());
            item.put("createDate", s.getCreateDate());
            item.put("modifyDate", s.getModifyDate());
            if (s.getCreateId() != null) {
                V3xOrgMember createMember = orgManager.getMemberById(s.getCreateId());
                if (createMember != null) {
                    item.put("createrName", createMember.getName());
                } else {
                    item.put("createrName", "");
                }
            } else {
                item.put("createrName", "");
            }
            // Publish status comes from the business config, so every row of one call shows the
            // same status.
            item.put("status", bcb.isPublishedConfig() ? "发布" : "未发布");
            resultData.add(item);
        }
        // Only the data is replaced. info keeps whatever total and page values findServices left
        // in it.
        info.setData(resultData);
        return info;
    }

    /**
     * Returns 1 when the record's calling point still resolves to an existing relation or trigger
     * on an existing form, and 0 otherwise. The part before the first underscore is the relation
     * or trigger id; for example, callingPoint "1001_5" looks up id 1001.
     */
    private int invokeStatistics(MagicReflectionRelationPO p) throws BusinessException {
        int invokeCount = 0;
        FormBean formBean = cap4FormCacheManager.getForm(p.getFormId());
        // A blank calling point counts as unused.
        if (Strings.isBlank(p.getCallingPoint())) {
            return invokeCount;
        }
        MagicEnums.BusinessMethodType b = MagicEnums.BusinessMethodType.valueOfType(p.getCallingType());
        if (b != null && formBean != null) {
            String id = p.getCallingPoint().substring(0, p.getCallingPoint().indexOf("_"));
            // A non-numeric prefix counts as zero instead of reaching Long.parseLong.
            if (!MagicPrivateUtils.isNumeric(id)) {
                return invokeCount;
            }
            switch (b) {
                // All three relation kinds resolve through the relationship cache.
                case RELATION:
                case RELATION_USER:
                case RELATION_SYS:
                    FormRelationshipBean formRelationshipBean = getCap4FormCacheManager().getFormRelationshipBean(Long.parseLong(id));
                    if (formRelationshipBean != null) {
                        invokeCount++;
                    }
                    break;
                case TRIGGER_CREATE:
                case TRIGGER_DISTRIBUTE:
                case TRIGGER_UPDATE:
                case TRIGGER_FEEDBACK:
                case QUERY:
                case OUTERTRGGER:
                    // Feedback and query records share the trigger case labels but are never
                    // counted. Only create, distribute, update and outer-trigger records are
                    // checked against the trigger cache.
                    if (p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType() || p.getCallingType() == MagicEnums.BusinessMethodType.QUERY.getType()) {
                        return invokeCount;
                    }
                    FormTriggerBean triggerBean = getCap4FormCacheManager().getFormTriggerBean(Long.parseLong(id));
                    if (triggerBean != null) {
                        invokeCount++;
                    }
                    break;
            }
        }
        return invokeCount;
    }

    /**
     * Sums the per-record counts over every reflection record that calls this business id and
     * version. Records whose form is gone add nothing.
     */
    private int invokeStatistics(String bid, String verision) throws BusinessException {
        int invokeCount = 0;
        for (MagicReflectionRelationPO p : magicReflectionRelationDao.getReflectionByCallId(bid, verision)) {
            FormBean formBean = cap4FormCacheManager.getForm(p.getFormId());
            if (formBean != null) {
                invokeCount += invokeStatistics(p);
            }
        }
        return invokeCount;
    }

    /**
     * 根据传入的服务id获取所有引用服务
     *
     * @param info
     * @param params id:传入的服务Id
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo loadInvokeInfoByServiceId(FlipInfo info, Map<String, Object> params) throws BusinessException {
        // Lists every caller of one service, with the business name and owner taken from the
        // caller form's business config. The whole list is returned as one page whose total is its
        // size; an unknown id leaves info untouched.
        Long id = ParamUtil.getLong(params, "id", 0L);
        MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(id);
        if (serviceSummary != null) {
            Map<String, MagicInterfaceDefineEntity> interfaceMapper = new HashMap<String, MagicInterfaceDefineEntity>();
            for (MagicInterfaceDefineEntity e : magicInterfaceDefineDao.loadAllEntitys(serviceSummary.getBusinessId(), serviceSummary.getBusinessVersion())) {
                // The key businessId_version_methodName lets showInvokeItem find the method that a
                // mapping config names.
                interfaceMapper.put(e.getBusinessId() + "_" + e.getVersionId() + "_" + e.getMethodName(), e);
            }
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            List<MagicReflectionRelationPO> allReflection = magicReflectionRelationDao.
                    getReflectionByCallId(serviceSummary.getBusinessId(), serviceSummary.getBusinessVersion());
            //过滤无关联的被引用记录
            for (MagicReflectionRelationPO p : allReflection) {
                Map<String, Object> item = showInvokeItem(p, serviceSummary, interfaceMapper);
                // showInvokeItem returns an empty map for records that should be hidden: unknown,
                // query or feedback calling types, or a relation or trigger that is gone. Those
                // records are dropped here.
                if (!item.isEmpty()) {
                    data.add(item);
                    // The business owner's name replaces the creator name that showInvokeItem
                    // stored under the same key.
                    BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(p.getFormId());
                    if (bizConfigBean != null) {
                        item.put("bizName", bizConfigBean.getName());
                        item.put("creater", bizConfigBean.getOwnerName());
                    }
                }
            }
            info.setData(data);
            info.setTotal(data.size());
        }
        return info;
    }

    /**
     * Builds one display row for a reflection record against the given service, or returns an
     * empty map when the record should be hidden. The first mapped method that is neither a query
     * nor a feedback method supplies methodName.
     */
    private Map<String, Object> showInvokeItem(MagicReflectionRelationPO p, MagicServiceSummary serviceSummary, Map<String, MagicInterfaceDefineEntity> interfaceMapper) throws BusinessException {
        FormBean formBean = cap4FormCacheManager.getForm(p.getFormId());
        Map<String, Object> item = new HashMap<String, Object>();
        MagicEnums.BusinessMethodType methodType = MagicEnums.BusinessMethodType.valueOfType(p.getCallingType());
        if (methodType != null && !methodType.equals(MagicEnums.BusinessMethodType.QUERY) && !methodType.equals(MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK)) {
            List<MethodMappingConfig> mappingConfigs = new ArrayList<MethodMappingConfig>();
            JSONUtils.parseJSonListObj_Class(p.getMappingConfig(), mappingConfigs, MethodMappingConfig.class);
            for (MethodMappingConfig e : mappingConfigs) {
                MagicInterfaceDefineEntity invokeMethod = interfaceMapper.get(p.getCalleeBusinessId() + "_" + p.getCalleeVersionId() + "_" + e.getMethodName());
                if (invokeMethod != null && invokeMethod.getServiceType() != MagicEnums.BusinessMethodType.QUERY.getType() && invokeMethod.getServiceType() != MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType()) {
                    item.put("methodName", invokeMethod.getName());
                    break;
                }
            }
            switch (methodType) {
                case RELATION:
                case RELATION_USER:
                case RELATION_SYS:
                    FormRelationshipBean ship = cap4FormCacheManager.
                            getFormRelationshipBean(Long.parseLong(p.getCallingPoint().split("_")[0]));
                    if (ship == null) {
                        return Collections.emptyMap();
                    }
                    item.put("relationType", "关联");
                    item.put("relationName", ship.getName());
                    break;
                case TRIGGER_CREATE:
                case TRIGGER_DISTRIBUTE:
                case TRIGGER_UPDATE:
                case OUTERTRGGER:
                    // Trigger calling points start with the trigger id. The row's name is the
                    // service's display name, while relationName is the trigger's name.
                    FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(Long.parseLong(p.getCallingPoint().split("_")[0]));
                    if (triggerBean == null) {
                        return Collections.emptyMap();
                    }
                    item.put("relationType", "触发");
                    item.put("relationName", triggerBean.getName());
                    break;
            }
            item.put("name", serviceSummary.getNameDisplay());
            // A missing form does not hide the row; a placeholder form name is shown instead.
            if (formBean == null) {
                item.put("formName", "未找到表单");
            } else {
                item.put("formName", formBean.getFormName());
            }
            item.put("createDate", serviceSummary.getCreateDate());
            item.put("id", String.valueOf(serviceSummary.getId()));
            // When the service creator can't be found as a member, creater is left unset.
            V3xOrgMember create = orgManager.getMemberById(serviceSummary.getCreateId());
            if (create != null) {
                item.put("creater", create.getName());
            }
        }
        return item;
    }

    /**
     * 找到本业务引用的所有接口
     *
     * @param info
     * @param params
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo loadAllInvokeServices(FlipInfo info, Map<String, Object> params) throws BusinessException {
        // Finds the services called from the forms of one business, and filters them by the
        // selected category node, a name or creator search, and certificate type. The result is
        // paged in memory by setFlipInfo.
        Long bizId = ParamUtil.getLong(params, "bizConfig", 0L);
        Map<String, Object> node = new HashMap<String, Object>();
        if (params.containsKey("node")) {
            node = (Map<String, Object>) params.get("node");
        }
        String rootId = OTHER_CATEGORY;
        // Without a node, the id is OTHER_CATEGORY. That marks the root and turns off the category
        // filter below.
        String id = ParamUtil.getString(node, "id", rootId);
        String pId = ParamUtil.getString(node, "pId", "");

        boolean isRoot = false;
        if (OTHER_CATEGORY.equals(id)) {
            isRoot = true;
        }
        String name = ParamUtil.getString(params, "condition", "");
        String conditionType = ParamUtil.getString(params, "type", "");
        String certificateType = ParamUtil.getString(params, "certificateType", "");
        // Only name searches are URL-decoded; creator searches use the raw text.
        if ("name".equals(conditionType)) {
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage());
            }
        }
        List<FormBean> allFormBeans = businessManager4.getFormBeanListByBizId(bizId);
        BizConfigBean currentBiz = businessManager4.findBizConfigById(bizId);
        // Builds calling points in the same id_suffix form the reflection table stores, so
        // getReflectionByCallPoints can match them.
        List<String> collPoint = new LinkedList<String>();
        for (FormBean fb : allFormBeans) {
            List<Long> shipIdList = fb.getFormRelationshipIdList();
            for (Long ship : shipIdList) {
                FormRelationshipBean relation = cap4FormCacheManager.getFormRelationshipBean(ship);
                // Only inner-application relations that point at another form are considered.
                // Relations to the current form and relations missing from the cache are skipped.
                if (relation == null || !FormRelationEnums.relationApplicationType.inner.getKey().equals(relation.getApplicationType()) || FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(relation.getRelationObjType())) {
                    continue;
                }
                for (FormRelationshipMapBean shipMap : relation.getRelationMapList()) {
                    // The suffix depends on the relation type. Type 1 uses the selected field,
                    // type 2 the condition formula id, and the auto-increase-row type its enum
                    // name. For example, relation 7 of type 1 on field field0003 gives
                    // "7_field0003".
                    if (relation.getRelationType() == 1) {
                        collPoint.add(relation.getId() + "_" + shipMap.getSelectedField());
                        continue;
                    }
                    if (relation.getRelationType() == 2) {
                        collPoint.add(relation.getId() + "_" + shipMap.getConditionFormulaId());
                        continue;
                    }
                    if (relation.getRelationType() == FormRelationEnums.ViewSelectType.auto_increase_row.getKey()) {
                        collPoint.add(relation.getId() + "_" + FormRelationEnums.ViewSelectType.auto_increase_row.name());
                    }
                }
            }
            shipIdList = fb.getFormTriggerIdList();
            for (Long trigger : shipIdList) {
                FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(trigger);
                if (triggerBean == null) {
                    continue;
                }
                // A trigger is used only when its source form belongs to the current business.
                // Triggers whose source form has no business, or belongs to another business, are
                // skipped.
                BizConfigBean thisBiz = businessManager4.findBizConfigByFormId(triggerBean.getSourceFormId());
                if (thisBiz == null || currentBiz == null) {
                    continue;
                }
                if (!currentBiz.getId().equals(thisBiz.getId())) {
                    continue;
                }
                // Outer-form and data-interface triggers add one calling point per action, written
                // as triggerId_actionId.
                if (triggerBean != null && FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType()) ||
                        FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType())) {
                    for (FormTriggerActionBean action : triggerBean.getActionList()) {
                        collPoint.add(triggerBean.getId() + "_" + action.getId());
                    }
                }
            }
        }
        List<MagicReflectionRelationPO> invokeList = magicReflectionRelationDao.getReflectionByCallPoints(collPoint);
        List<String> callBusinessIds = new ArrayList<String>();
        // Feedback records are left out of the callee list but stay in invokeList, where the
        // method-type check below skips them.
        for (MagicReflectionRelationPO p : invokeList) {
            if (p.getCallingType() == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType()) {
                continue;
            }
            callBusinessIds.add(p.getCalleeBusinessId());
        }
        List<MagicServiceSummary> allService = null;
        // With no search text, every callee service is loaded. Name and creator searches use
        // separate DAO queries, and any other search type returns info unchanged.
        if (Strings.isBlank(name)) {
            allService = magicServiceSummaryDao.searchServicesByBusiness(callBusinessIds);
        } else {
            if ("name".equals(conditionType)) {
                allService = magicServiceSummaryDao.searchServicesByName(callBusinessIds, name);
            } else if ("creater".equals(conditionType)) {
                // Creator search matches the text as a substring of the names of all members in
                // the current account, then loads the services those members created.
                List<V3xOrgMember> allMember = orgManager.getAllMembers(AppContext.currentAccountId());
                List<Long> ids = new LinkedList<Long>();
                for (V3xOrgMember m : allMember) {
                    if (m.getName().contains(name)) {
                        ids.add(m.getId());
                    }
                }
                allService = magicServiceSummaryDao.searchServicesByCreater(callBusinessIds, ids);
            } else {
                return info;
            }
        }
        Map<String, MagicServiceSummary> allServicemapper = new HashMap<String, MagicServiceSummary>();
        // Method types whose definitions can appear in a caller row. Query and feedback are not in
        // the list.
        List<MagicEnums.BusinessMethodType> serviceType = new ArrayList<MagicEnums.BusinessMethodType>();
        serviceType.add(MagicEnums.BusinessMethodType.RELATION_USER);
        serviceType.add(MagicEnums.BusinessMethodType.RELATION);
        serviceType.add(MagicEnums.BusinessMethodType.RELATION_SYS);
        serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_CREATE);
        serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE);
        serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
        serviceType.add(MagicEnums.BusinessMethodType.OUTERTRGGER);
        Map<String, MagicInterfaceDefineEntity> interfaceMapper = new HashMap<String, MagicInterfaceDefineEntity>();
        for (MagicInterfaceDefineEntity e : magicInterfaceDefineDao.loadDefines(serviceType, callBusinessIds, null)) {
            interfaceMapper.put(e.getBusinessId() + "_" + e.getVersionId() + "_" + e.getMethodName(), e);
        }
        // Summaries without a certificate type are dropped. Every other summary is kept under
        // businessId_version, because all three branches put it into the map.
        for (MagicServiceSummary s : allService) {
            if (s.getCertificateType() == null) {
                continue;
            }
            if (CertificateType.Public_certificate.getName().equals(certificateType) && s.getCertificateType().equals(CertificateType.Public_certificate.getKey())) {
                allServicemapper.put(s.getBusinessId() + "_" + s.getBusinessVersion(), s);
            } else if (CertificateType.Private_certificate.getName().equals(certificateType) && s.getCertificateType().equals(CertificateType.Private_certificate.getKey())) {
                allServicemapper.put(s.getBusinessId() + "_" + s.getBusinessVersion(), s);
            } else {
                allServicemapper.put(s.getBusinessId() + "_" + s.getBusinessVersion(), s);
            }
        }
        List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>(invokeList.size());
        Map<String, Object> item = null;
        /**
         * 过滤非本业务内或选中的业务被引用的记录
         */
        for (MagicReflectionRelationPO p : invokeList) {
            FormBean formBean = cap4FormCacheManager.getForm(p.getFormId());
            if (formBean == null) {
                continue;
            }
            MagicServiceSummary ss = allServicemapper.get(p.getCalleeBusinessId() + "_" + p.getCalleeVersionId());
            if (ss == null) {
                continue;
            }
            // The "other" node keeps only form-owned services whose numeric owner form can no
            // longer be loaded. Every other owner type is skipped.
            if ("other".equals(id)) {
                if (ServiceOwnerType.DEFAULT_FORM.getType().equals(ss.getOwnerType()) || ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(ss.getOwnerType())) {
                    if (MagicPrivateUtils.isNumeric(ss.getOwner())) {
                        ServiceOwnerType sot = ServiceOwnerType.getEnumByType(ss.getOwnerType());
                        MagicFormBean fb = new MagicFormBean(sot, Long.parseLong(ss.getOwner()));
                        if (!fb.isNull()) {
                            continue;
                        }
                    }
                } else {
                    continue;
                }
            } else if (!isRoot && Strings.isNotBlank(id)) {
                if (ServiceOwnerType.DEFAULT_CAP4_BIZ.getType().equals(ss.getOwnerType())) {
                    if (ServiceOwnerType.DEFAULT_EXTERNAL.getType().equals(id) || ss.getOwnerType().equals(id)) {
//不用过滤
                    } else {
                        continue;
                    }
                } else if (ServiceOwnerType.DEFAULT_FORM.getType().equals(ss.getOwnerType())) {
                    // A non-numeric owner becomes 0 before the form lookup; if no form is found,
                    // the record is skipped.
                    FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(MagicPrivateUtils.isNumeric(ss.getOwner()) ? ss.getOwner() : "0"));
                    if (fb == null) {
                        continue;
                    }
                    BizConfigBean bbc = businessManager4.findBizConfigByFormId(fb.getId());
                    if (bbc == null || !id.equals(String.valueOf(bbc.getId()))) {
                        continue;
                    }
                } else {
                    if (!id.equals(ss.getOwnerType())) {
                        continue;
                    }
                }
            }
            // When the node id equals the form provider type and the owner is numeric, a record is
            // dropped if the owner form has a business config whose id differs from the node id.
            if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(id) && Strings.isNotBlank(id) && MagicPrivateUtils.isNumeric(ss.getOwner())) {
                BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(Long.parseLong(ss.getOwner()));
                //筛选流程支持服务需要筛选业务
                if (bizConfigBean != null && !id.equals(String.valueOf(bizConfigBean.getId()))) {
                    continue;
                }
            }
            MagicEnums.BusinessMethodType methodType = MagicEnums.BusinessMethodType.valueOfType(p.getCallingType());
            // Only calling types other than query, feedback and unknown reach showInvokeItem. Rows
            // it returns empty are not added.
            if (methodType != null && !methodType.equals(MagicEnums.BusinessMethodType.QUERY) && !methodType.equals(MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK)) {
                List<MethodMappingConfig> mappingConfigs = new ArrayList<MethodMappingConfig>();
                JSONUtils.parseJSonListObj_Class(p.getMappingConfig(), mappingConfigs, MethodMappingConfig.class);
                item = showInvokeItem(p, ss, interfaceMapper);
                if (!item.isEmpty()) {
                    resultData.add(item);
                }
            }
        }
        info.setData(resultData);
        // setFlipInfo replaces the data with the page slice and sets the total to the filtered
        // count.
        return setFlipInfo(resultData, info);
    }

    /**
     * Pages a full in-memory list. Page p of size n covers indexes n*(p-1) up to n*p, clipped to
     * the end of the list; for example, 45 rows with size 20 and page 3 give rows 40 to 44 and
     * total 45. A null info becomes page 1 of size 20.
     */
    private <T> FlipInfo setFlipInfo(List<T> data, FlipInfo info) {
        if (info == null) {
            info = new FlipInfo(1, 20);
        }
        // Empty or null data resets to page 1 with total 0.
        if (data == null || data.isEmpty()) {
            info.setTotal(0);
            info.setPage(1);
            info.setData(Collections.emptyList());
            return info;
        }
        int dataSize = data.size();
        int size = info.getSize();
        int page = info.getPage();

        int formIndex = 0, endIndex = 0;
        List<T> pageData = Collections.emptyList();
        // A page of 0 or less leaves the page data empty, while the total still reports the full
        // size.
        if (page > 0) {
            formIndex = size * (page - 1);
            endIndex = size * page;
            // Only a start strictly beyond the list resets to page 1. A start equal to the size
            // gives an empty slice; for example, 40 rows with size 20 and page 3 return no rows.
            if (formIndex > dataSize) {
                page = 1;
                formIndex = size * (page - 1);
                endIndex = size * page;
                info.setPage(1);
            }
            if (endIndex > dataSize) {
                endIndex = dataSize;
            }
            // subList is a view of data, so that list must not be changed structurally while the
            // page is in use.
            pageData = data.subList(formIndex, endIndex);
        }
        info.setTotal(data.size());
        info.setData(pageData);
        return info;
    }

    /**
     * 获取当前业务引用的所有服务定义的分类
     *
     * @param params
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public List<Map<String, Object>> loadInvokeServiceCategory(Map<String, Object> params) throws BusinessException {
        // Builds the category tree for the services a business calls. It has a root node, one node
        // per CAP4 business that owns a called form service, one node per other owner kind seen,
        // and an "other" node for form services whose business is gone.
        Long bizId = ParamUtil.getLong(params, "bizConfigId", 0L);
        List<FormBean> allFormBean = businessManager4.getFormBeanListByBizId(bizId);
        Map<String, Map<String, Object>> resultTree = new LinkedHashMap<String, Map<String, Object>>();
        Map<String, Object> treeItem = new HashMap<String, Object>();
        // The root uses OTHER_CATEGORY as its id; loadAllInvokeServices treats that id as "no
        // filter".
        treeItem.put("id", OTHER_CATEGORY);
        treeItem.put("name", "外部接口");
        treeItem.put("iconSkin", "treeCustomMenu");
        resultTree.put(OTHER_CATEGORY, treeItem);
        List<Map<String, Object>> datas = new LinkedList<Map<String, Object>>();
        // A business with no forms gets just the root node.
        if (allFormBean == null || allFormBean.isEmpty()) {
            datas.add(treeItem);
            return datas;
        }
        List<Long> formIdList = new ArrayList<Long>(allFormBean.size());
        for (FormBean fb : allFormBean) {
            formIdList.add(fb.getId());
        }
        List<MagicReflectionRelationPO> allRelations = magicReflectionRelationDao.getReflectionByFormIdList(formIdList);
        //过滤无效引用记录
        Map<String, MagicServiceSummary> result = new HashMap<String, MagicServiceSummary>();
        List<BizConfigBean> existsCap4Biz = new LinkedList<BizConfigBean>();
        boolean existsOther = false;
        Map<MagicEnums.ServiceOwnerType, Boolean> exists = new HashMap<MagicEnums.ServiceOwnerType, Boolean>();
        for (MagicReflectionRelationPO p : allRelations) {
            // Only records with a live relation or trigger are counted. Each callee business id
            // and version is loaded once and cached in result.
            int invokeSt = invokeStatistics(p);
            if (invokeSt < 1) {
                continue;
            }
            String k = p.getCalleeBusinessId() + "_" + p.getCalleeVersionId();
            if (result.get(k) == null) {
                MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(p.getCalleeBusinessId(), p.getCalleeVersionId());
                if (serviceSummary != null) {
                    result.put(k, serviceSummary);
                }

            }
        }

        for (MagicServiceSummary mss : result.values()) {
            if (ServiceOwnerType.DEFAULT_FORM.getType().equals(mss.getOwnerType())) {
                // A blank owner is looked up as form 0. A form service whose form has no business
                // config turns on the "other" node instead of adding a business node.
                BizConfigBean bizConfig = businessManager4.findBizConfigByFormId(Long.valueOf(Strings.isBlank(mss.getOwner()) ? "0" : mss.getOwner()));
                if (bizConfig != null) {
                    existsCap4Biz.add(bizConfig);
                } else {
                    existsOther = true;
                }
            } else if (ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(mss.getOwnerType())) {
                // Owner kinds other than the CAP4 form are tracked only as present or absent, and
                // give one node each.
                exists.put(ServiceOwnerType.DEFAULT_FORM_CAP3, true);
            } else if (ProviderType.DEFAULT_DEE.getType().equals(mss.getOwnerType())) {
                exists.put(ServiceOwnerType.DEFAULT_DEE, true);
            } else {
                exists.put(ServiceOwnerType.DEFAULT_EXTERNAL, true);
            }
        }


        // Business nodes are keyed by id in the ordered map, so a business reached through several
        // services appears once.
        for (BizConfigBean bcb : existsCap4Biz) {
            treeItem = new HashMap<String, Object>();
            treeItem.put("pId", OTHER_CATEGORY);
            treeItem.put("name", bcb.getName());
            treeItem.put("id", String.valueOf(bcb.getId()));
            treeItem.put("canSelect", "1");
            treeItem.put("type", MagicEnums.ProviderType.DEFAULT_FORM.getType());
            resultTree.put(String.valueOf(bcb.getId()), treeItem);
        }

        for (Entry<MagicEnums.ServiceOwnerType, Boolean> i : exists.entrySet()) {
            treeItem = new HashMap<String, Object>();
            treeItem.put("pId", OTHER_CATEGORY);
            treeItem.put("name", i.getKey().getText());
            treeItem.put("id", i.getKey().getType());
            treeItem.put("canSelect", "1");
            treeItem.put("type", i.getKey().getType());
            resultTree.put(i.getKey().getType(), treeItem);
        }
        if (existsOther) {
            treeItem = new HashMap<String, Object>();
            treeItem.put("pId", OTHER_CATEGORY);
            treeItem.put("name", "其他");
            treeItem.put("id", "other");
            treeItem.put("canSelect", "1");
            treeItem.put("type", "other");
            resultTree.put("other", treeItem);
        }

        // The LinkedHashMap keeps insertion order: root first, then businesses, then owner kinds,
        // then "other". Owner kinds come from a HashMap, so their order among themselves is not
        // fixed.
        datas.addAll(resultTree.values());
        return datas;
    }

    /**
     * 显示服务对应的所有服务实现
     *
     * @param entity
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public List<Map<String, Object>> showProvidersSummarys(MagicServiceSummary entity) throws BusinessException {
        // Turns every provider of the service's business id and version into a table row. The type
        // and provider columns depend on sourceType; any other source type leaves them unset.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<MagicServiceProviderPO> providers = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getBusinessVersion());
        if (providers == null || providers.isEmpty()) {
            return result;
        }
        for (MagicServiceProviderPO p : providers) {
            String sourceType = p.getSourceType();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("id", String.valueOf(p.getId()));
            data.put("name", entity.getNameDisplay());
            data.put("implName", p.getDisplayName());
            if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(sourceType)) {
                data.put("type", "表单");
                // For CAP4 form providers, source holds the form id. The CAP3 branch reads the
                // same id from the older form cache.
                FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(p.getSource()));
                if (fb != null) {
                    data.put("provider", "CAP." + fb.getFormName());
                } else {
                    data.put("provider", "-");
                }
            } else if (MagicEnums.ProviderType.DEFAULT_DEE.getType().equals(sourceType)) {
                data.put("type", "DEE任务");
                data.put("provider", "-");

            } else if (MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(sourceType)) {
                com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(p.getSource()));
                if (fb != null) {
                    data.put("provider", "CAP." + fb.getFormName());
                } else {
                    data.put("provider", "-");
                }
                data.put("type", "表单");
            }
            // Any status other than ON is shown as disabled.
            if (MagicEnums.ProviderStatus.ON.getType() == p.getStatus()) {
                data.put("status", "启用");

            } else {
                data.put("status", "停用");
            }
            V3xOrgMember member = orgManager.getMemberById(p.getCreater());
            if (member != null) {
                data.put("creater", member.getName());
            } else {
                data.put("creater", "-");
            }
            // The creation date is formatted to the minute for display.
            data.put("createDate", DateUtil.format(p.getCreateDate(), "yyyy-MM-dd HH:mm"));
            data.put("remark", p.getComment() == null ? "" : p.getComment());
            result.add(data);
        }
        return result;
    }

    /**
     * 显示服务实现的信息的扩展信息
     *
     * @param infp
     * @param params 必须指定id
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo showServiceProviderInfo(FlipInfo infp, Map<String, Object> params) throws BusinessException {
        // Not paged: all providers are returned as one page whose total is their count. An unknown
        // id leaves infp untouched.
        Long id = ParamUtil.getLong(params, "id", 0L);
        MagicServiceSummary entity = magicServiceSummaryDao.loadServiceInfo(id);
        if (entity != null) {
            List<Map<String, Object>> result = showProvidersSummarys(entity);
            infp.setData(result);
            infp.setTotal(result.size());
        }
        return infp;
    }

    /**
     * 按分类加载服务定义，分页
     *
     * @param infp
     * @param params
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public FlipInfo loadServicesByOwnerType(FlipInfo infp, Map<String, Object> params) throws BusinessException {

        // Lists service summaries for the node selected in the tree built by
        // loadAllServicesOwnerType, filtered by certificate type and by a name or creator search.
        // The form-platform node lists form- and business-owned services. A business node under it
        // lists services of that business and its forms. The "other" node lists form services
        // outside any live business. Any other id is used as an owner type.
        String certificateType = ParamUtil.getString(params, "certificateType", MagicEnums.CertificateType.Private_certificate.getName());

        String queryValue = ParamUtil.getString(params, "queryValue", "");
        String queryType = ParamUtil.getString(params, "queryType", "");

        Map<String, Object> node = new HashMap<String, Object>();
        if (params.containsKey("node")) {
            node = (Map<String, Object>) params.get("node");
        }
        String otherId = OTHER_CATEGORY;
        // Without a node, the id is "0", which adds no owner filter.
        String id = ParamUtil.getString(node, "id", "0");
        String pId = ParamUtil.getString(node, "parentId", "");
        Map<String, Object> condition = new HashMap<String, Object>();
        List<String> ownerType = new ArrayList<String>();
        if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(id) || MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(pId)) {
            if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(id)) {
                ownerType.add(MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType());
                ownerType.add(MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType());
                condition.put("ownerType", ownerType);
            } else if (!otherId.equals(id)) {
                //筛选出该业务及其表单下的服务
                List<FormBean> allFormBean = businessManager4.getFormBeanListByBizId(Long.parseLong(id));
                List<String> formIds = new ArrayList<String>();
                for (FormBean fb : allFormBean) {
                    formIds.add(String.valueOf(fb.getId()));
                }
                // The business id itself is added, so services owned directly by the business
                // match as well.
                formIds.add(id);
                condition.put("ownerId", formIds);
            }
        } else if (!"0".equals(id)) {
            ownerType.add(id);
            condition.put("ownerType", ownerType);
        }
        // Any search type other than creater filters by the decoded name.
        if (Strings.isNotBlank(queryValue) && !"creater".equals(queryType)) {
            try {
                condition.put("name", URLDecoder.decode(queryValue, "UTF-8"));
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage());
            }
        } else if (Strings.isNotBlank(queryValue)) {
            // Creator search collects members of the current account whose name contains the text,
            // plus the group administrator. No match returns infp unchanged. On a match,
            // queryValue is cleared so findExternalServices gets no name text.
            List<V3xOrgMember> allMember = orgManager.getAllMembers(AppContext.currentAccountId());
            List<Long> ids = new LinkedList<Long>();
            for (V3xOrgMember m : allMember) {
                if (m.getName().contains(queryValue)) {
                    ids.add(m.getId());
                }
            }
            V3xOrgMember group = orgManager.getGroupAdmin();
            if (group != null && group.getName().contains(queryValue)) {
                ids.add(group.getId());
            }
            condition.put("creater", ids);
            if (ids.isEmpty()) {
                return infp;
            } else {
                queryValue = "";
            }
        }
        List<MagicServiceSummary> allSummary = null;
        // The external node queries external services with a public or private certificate, as
        // requested, and adds the business owner type to condition. Other nodes go through
        // findServices with the certificate key added.
        if (MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getType().equals(id)) {
            List<MagicEnums.CertificateType> certificateTypes = new ArrayList<MagicEnums.CertificateType>();
            if (MagicEnums.CertificateType.Public_certificate.getName().equals(certificateType)) {
                certificateTypes.add(MagicEnums.CertificateType.Public_certificate);

            } else {
                certificateTypes.add(MagicEnums.CertificateType.Private_certificate);
            }
            condition.put("ownerType", MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType());
            allSummary = magicServiceSummaryDao.findExternalServices(certificateTypes, queryValue, infp, condition, true);
        } else if (MagicEnums.CertificateType.Public_certificate.getName().equals(certificateType)) {
            condition.put("certificateType", MagicEnums.CertificateType.Public_certificate.getKey());
            allSummary = magicServiceSummaryDao.findServices(condition, infp);
        } else {
            condition.put("certificateType", MagicEnums.CertificateType.Private_certificate.getKey());
            allSummary = magicServiceSummaryDao.findServices(condition, infp);
        }
        if (allSummary == null) {
            allSummary = Collections.emptyList();
        }
        List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>();
        for (MagicServiceSummary s : allSummary) {
            Map<String, Object> item = new HashMap<String, Object>();
            /**
             * 如果是其他分类,筛选出未注册到CAP4业务的数据接口
             */
            if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(pId) && otherId.equals(id)) {
                if (Strings.isNotBlank(s.getOwner()) && MagicPrivateUtils.isNumeric(s.getOwner())) {
                    Long ownerLong = Long.parseLong(s.getOwner());
                    if (MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType().equals(s.getOwnerType())) {
                        BizConfigBean biz = businessManager4.findBizConfigById(ownerLong);
                        if (biz != null) {
                            continue;
                        }
                    } else if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(s.getOwnerType())) {
                        FormBean fb = cap4FormCacheManager.getForm(ownerLong);
                        if (fb != null && businessManager4.findBizConfigByFormId(ownerLong) != null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else if (!MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(s.getOwnerType()) &&
                        !MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType().equals(s.getOwnerType())) {
                    continue;
                }

            }
            //需要显示表单的就是表单
            if (ServiceOwnerType.DEFAULT_FORM.getType().equals(s.getOwnerType())) {
                // For form services, status is the owning business's publish state; otherwise it
                // is fixed to unpublished. A form without a business leaves status unset.
                Long ownerLong = Long.parseLong(MagicPrivateUtils.isNumeric(s.getOwner()) ? s.getOwner() : "0");
                BizConfigBean biz = businessManager4.findBizConfigByFormId(ownerLong);
                if (biz != null) {
                    item.put("status", biz.isPublishedConfig() ? "发布" : "未发布");
                }
            } else {
                item.put("status", "未发布");
            }
            MagicServiceProviderPO onProviders = magicProviderDao.loadProviders(s.getBusinessId(), s.getBusinessVersion(), MagicEnums.ProviderStatus.ON);
            if (onProviders != null) {
                item.put("implInfo", onProviders.getDisplayName());
            }
            int invokeCount = invokeStatistics(s.getBusinessId(), s.getBusinessVersion());
            item.put("invokeCount", invokeCount);
            item.put("id", String.valueOf(s.getId()));
            item.put("name", s.getNameDisplay());
            item.put("certificateType", MagicEnums.CertificateType.getEnumByKey(s.getCertificateType()).getText());
            item.put("createDate", s.getCreateDate());
            item.put("modifyDate", s.getModifyDate());
            if (s.getCreateId() != null) {
                V3xOrgMember createMember = orgManager.getMemberById(s.getCreateId());
                if (createMember != null) {
                    item.put("createrName", createMember.getName());
                } else {
                    item.put("createrName", "");
                }
            } else {
                item.put("createrName", "");
            }
            resultData.add(item);
        }
        // Only the "other" node is paged here, because its rows were filtered after the query.
        // Other nodes return the DAO rows with infp's paging values as they are.
        if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(pId) && otherId.equals(id)) {
            return setFlipInfo(resultData, infp);
        }
        infp.setData(resultData);
        return infp;
    }


    @Override
    @AjaxAccess
    public List<Map<String, Object>> loadAllServicesOwnerType(Map<String, Object> params) throws BusinessException {
        // Builds the category tree for the service list. It has a form-platform node with its
        // businesses and an "other" child, then one root node per registered out-service kind that
        // owns services, then the external node. Only summaries of the requested certificate type
        // are considered.
        String certificateType = ParamUtil.getString(params, "certificateType", MagicEnums.CertificateType.Private_certificate.getName());
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, Object> condition = new HashMap<String, Object>();
        List<MagicServiceSummary> allSummary = null;
        if (MagicEnums.CertificateType.Public_certificate.getName().equals(certificateType)) {
            condition.put("certificateType", MagicEnums.CertificateType.Public_certificate.getKey());
            allSummary = magicServiceSummaryDao.findServices(condition, null);
        } else {
            condition.put("certificateType", MagicEnums.CertificateType.Private_certificate.getKey());
            allSummary = magicServiceSummaryDao.findServices(condition, null);
        }
        if (allSummary == null) {
            allSummary = Collections.emptyList();
        }
        Map<Long, BizConfigBean> allBiz = new HashMap<Long, BizConfigBean>();
        boolean existDeleteBiz = false;
        Map<String, List<MagicServiceSummary>> category = new HashMap<String, List<MagicServiceSummary>>();

        for (MagicServiceSummary s : allSummary) {

            // Form-owned and business-owned services are grouped by business. Any owner form or
            // business that can't be resolved turns on the "other" node.
            if (ServiceOwnerType.DEFAULT_FORM.getType().equals(s.getOwnerType())) {
                BizConfigBean bizConfig = businessManager4.findBizConfigByFormId(Long.parseLong(Strings.isNotBlank(s.getOwner()) ? s.getOwner() : "0"));
                if (bizConfig != null) {
                    allBiz.put(bizConfig.getId(), bizConfig);
                } else {
                    existDeleteBiz = true;
                }
            } else if (ServiceOwnerType.DEFAULT_CAP4_BIZ.getType().equals(s.getOwnerType())) {
                if (MagicPrivateUtils.isNumeric(s.getOwner())) {
                    BizConfigBean bizConfig = businessManager4.findBizConfigById(Long.parseLong(Strings.isNotBlank(s.getOwner()) ? s.getOwner() : "0"));
                    if (bizConfig != null) {
                        allBiz.put(bizConfig.getId(), bizConfig);
                    } else {
                        existDeleteBiz = true;
                    }
                } else {
                    existDeleteBiz = true;
                }
            } else {
                // A null owner type is treated as external.
                String ownerType = s.getOwnerType() == null ? ServiceOwnerType.DEFAULT_EXTERNAL.getType() : s.getOwnerType();
                List<MagicServiceSummary> cacheS = category.get(ownerType);
                if (cacheS == null) {
                    cacheS = new ArrayList<MagicServiceSummary>();
                    category.put(ownerType, cacheS);
                }
                cacheS.add(s);
            }
        }

        Map<String, Object> item2 = null;
        // The form-platform node is added whenever there is a business or an unresolved owner, so
        // the "other" node always has its parent.
        if (!allBiz.isEmpty() || existDeleteBiz) {
            item2 = new HashMap<String, Object>();
            item2.put("id", ProviderType.DEFAULT_FORM.getType());
            item2.put("parentId", "-1");
            item2.put("name", "应用定制平台");
            result.add(item2);
        }
        for (BizConfigBean b : allBiz.values()) {
            item2 = new HashMap<String, Object>();
            item2.put("id", String.valueOf(b.getId()));
            item2.put("parentId", ProviderType.DEFAULT_FORM.getType());
            item2.put("name", b.getName());
            result.add(item2);
        }
        if (existDeleteBiz) {
            item2 = new HashMap<String, Object>();
            item2.put("id", OTHER_CATEGORY);
            item2.put("parentId", ProviderType.DEFAULT_FORM.getType());
            item2.put("name", "其他");
            result.add(item2);
        }

        List<OutService> allOutService = CAP4MagicCacheInitializer.getAllMagicOutService();
        List<OutServiceInfo> allServiceInfo = new ArrayList<OutServiceInfo>();
        for (OutService os : allOutService) {
            OutServiceInfo si = os.getServiceInfo();
            if (si != null) {
                allServiceInfo.add(si);
            }
        }
        // Out-service kinds are sorted by ascending sort value.
        Collections.sort(allServiceInfo, new Comparator<OutServiceInfo>() {
            @Override
            public int compare(OutServiceInfo o1, OutServiceInfo o2) {
                return o1.getSort() - o2.getSort();
            }
        });
        for (OutServiceInfo osi : allServiceInfo) {
            // A kind is listed only if some summary has its identity as owner type.
            List<MagicServiceSummary> existsSummary = category.get(osi.getIdentity());
            if (existsSummary != null) {
                item2 = new HashMap<String, Object>();
                item2.put("id", osi.getIdentity());
                item2.put("parentId", "-1");
                item2.put("name", osi.getName());
                result.add(item2);
            }
        }


        // The external node comes last, after the out-service kinds.
        if (category.containsKey(ServiceOwnerType.DEFAULT_EXTERNAL.getType())) {
            item2 = new HashMap<String, Object>();
            item2.put("id", ServiceOwnerType.DEFAULT_EXTERNAL.getType());
            item2.put("parentId", "-1");
            item2.put("name", ServiceOwnerType.DEFAULT_EXTERNAL.getText());
            result.add(item2);
        }


        return result;
    }

    /**
     * Lists the external methods the current business may call: services that are public, or whose
     * authorization list names currentBizId. The list is narrowed by subType and a decoded name.
     */
    private List<ServiceSummary> loadExternalServices(Map<String, Object> condition) throws BusinessException {
        String services = ParamUtil.getString(condition, "subType");
        String name = "";
        String currentBizId = ParamUtil.getString(condition, "currentBizId", "");
        if (condition.get("name") != null && !"".equals(condition.get("name"))) {
            name = ParamUtil.getString(condition, "name");
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage());
            }
        }
        List<MagicServiceSummary> serviceSummaries = magicServiceSummaryDao.findExternalServices(null, null, null, null, false);
        List<String> bidList = new ArrayList<String>(serviceSummaries.size());
        for (MagicServiceSummary s : serviceSummaries) {
            if (s.getAuthorizationType() == null) {
                continue;
            }
            // Authorization info is a JSON list of maps whose value entry is a business id. For
            // example, [{value:42}] authorizes business 42.
            if (MagicEnums.ServiceAuthType.PUBLIC.getKey() == s.getAuthorizationType()) {
                bidList.add(s.getBusinessId());
            } else if (Strings.isNotBlank(s.getAuthorizationInfo())) {
                List<Map> authList = new ArrayList<Map>();
                JSONUtils.parseJSonListObj_Class(s.getAuthorizationInfo(), authList, Map.class);
                for (Map a : authList) {
                    Long bizId = ParamUtil.getLong(a, "value", 0L);
                    // Each matching entry adds the business id, so bidList may hold it more than
                    // once.
                    if (String.valueOf(bizId).equals(currentBizId)) {
                        bidList.add(s.getBusinessId());
                    }
                }
            }
        }
        List<MagicEnums.BusinessMethodType> type = new ArrayList<MagicEnums.BusinessMethodType>();
        // The system-relation and user-relation subTypes also include generic relation methods.
        // Any other subType means outer trigger. A null subType leaves the type list empty.
        if (services != null) {
            if (MagicEnums.BusinessMethodType.RELATION_SYS.getName().equals(services)) {
                type.add(MagicEnums.BusinessMethodType.RELATION_SYS);
                type.add(MagicEnums.BusinessMethodType.RELATION);
            } else if (MagicEnums.BusinessMethodType.RELATION_USER.getName().equals(services)) {
                type.add(MagicEnums.BusinessMethodType.RELATION_USER);
                type.add(MagicEnums.BusinessMethodType.RELATION);
            } else {
                type.add(MagicEnums.BusinessMethodType.OUTERTRGGER);
            }
        }
        List<MagicInterfaceDefineEntity> entityList = magicInterfaceDefineDao.loadDefines(type, bidList, name);
        List<ServiceSummary> result = new ArrayList<ServiceSummary>();
        // The result is a flat tree: one external category node under OTHER_CATEGORY, followed by
        // one leaf per method. No methods gives an empty list.
        if (!entityList.isEmpty()) {
            ServiceSummary root = new ServiceSummary();
            root.setParentId(OTHER_CATEGORY);
            root.setId(MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getType());
            root.setCategory(true);
            root.setName(MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getText());
            result.add(root);
            for (MagicInterfaceDefineEntity d : entityList) {
                ServiceSummary mss = new ServiceSummary();
                mss.setParentId(root.getId());
                mss.setName(d.getName());
                mss.setId(String.valueOf(d.getId()));
                mss.setBusinessId(d.getBusinessId());
                mss.setVersion(d.getVersionId());
                mss.setServiceName(d.getMethodName());
                result.add(mss);
            }
        }
        return result;
    }

    @Override
    @AjaxAccess
    public List<ServiceSummary> loadAllAvailableService(Map<String, Object> condition) throws BusinessException {
        // Dispatches by serviceType. The external type goes to loadExternalServices, a registered
        // out-service answers for itself, and anything else falls to the form services.
        String serviceTypes = ParamUtil.getString(condition, "serviceType");
        String name = "";
        if (condition.get("name") != null && !"".equals(condition.get("name"))) {
            name = ParamUtil.getString(condition, "name");
            try {
                name = URLDecoder.decode(name, "UTF-8");
                // The decoded name is written back into condition, which the helper methods read.
                condition.put("name", name);
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage());
            }
        }
        if (ServiceOwnerType.DEFAULT_EXTERNAL.getType().equals(serviceTypes)) {
            return loadExternalServices(condition);
        }
        OutService outService = CAP4MagicCacheInitializer.getOutServiceByType(serviceTypes);
        String services = ParamUtil.getString(condition, "subType");

        //如果指定了具体的方法类型则返回指定数据，否则返回所有
        int type = 0;
        // With a subType, type narrows the out-service query to system relation, user relation or
        // outer trigger. A null subType keeps type 0.
        if (outService != null) {
            if (services != null) {
                if (MagicEnums.BusinessMethodType.RELATION_SYS.getName().equals(services)) {
                    type = MagicEnums.BusinessMethodType.RELATION_SYS.getType();
                } else if (MagicEnums.BusinessMethodType.RELATION_USER.getName().equals(services)) {
                    type = MagicEnums.BusinessMethodType.RELATION_USER.getType();
                } else {
                    type = MagicEnums.BusinessMethodType.OUTERTRGGER.getType();
                }
            }
            ServicesCategoryTree category = new ServicesCategoryTree();
            ServiceQueryCondition condtion = new ServiceQueryCondition();
            // A non-empty name is passed to the out-service as a NAME query.
            if (condition.get("name") != null && !"".equals(condition.get("name"))) {
                condtion.setCondition(ParamUtil.getString(condition, "name"));
                condtion.setQueryType(ServiceQueryCondition.QueryType.NAME);
            }
            return outService.loadAllServices(type, category, condtion);
        }
        return loadAvialbableFormServices(condition);
    }

    /**
     * 加载所有可用的表单内定义的业务接口方法
     *
     * @param condition
     * @return
     * @throws BusinessException
     */
    private List<ServiceSummary> loadAvialbableFormServices(Map<String, Object> condition) throws BusinessException {
        // Lists form-defined methods that other businesses have opened to the current business.
        // They are grouped under a root "form interface" node, with one node per owning business
        // and an "other" node for forms that have no business.
        String name = ParamUtil.getString(condition, "name");
        String otherParentId = OTHER_CATEGORY;
        Long currentBizId = ParamUtil.getLong(condition, "currentBizId", 0L);
        String services = ParamUtil.getString(condition, "subType");
        List<MagicEnums.BusinessMethodType> serviceType = new ArrayList<MagicEnums.BusinessMethodType>();
        if (Strings.isNotBlank(services)) {
            // subType is matched by substring, so one value can turn on several kinds; the
            // user-relation increase-row subtype counts as user relation. A blank subType selects
            // the three trigger kinds.
            if (services.contains(MagicEnums.BusinessMethodType.RELATION_SYS.getName() + "")) {
                serviceType.add(MagicEnums.BusinessMethodType.RELATION_SYS);
                serviceType.add(MagicEnums.BusinessMethodType.RELATION);
            }
            if (services.contains(MagicEnums.BusinessMethodType.RELATION_USER.getName() + "")||"userRelationIncreaseRow".equals(services)) {
                serviceType.add(MagicEnums.BusinessMethodType.RELATION_USER);
                serviceType.add(MagicEnums.BusinessMethodType.RELATION);
            }
            if (services.contains(MagicEnums.BusinessMethodType.TRIGGER_CREATE.getName() + "")) {
                serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_CREATE);
            }
            if (services.contains(MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getName() + "")) {
                serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE);
            }
            if (services.contains(MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getName() + "")) {
                serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
            }
        } else {
            serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_CREATE);
            serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE);
            serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
        }

        Map<String, Object> summaryCondition = new HashMap<String, Object>();
        summaryCondition.put("ownerType", MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType());
        List<MagicServiceSummary> allSummary = magicServiceSummaryDao.findServices(summaryCondition, null);
        List<String> authService = new ArrayList<String>();
        List<String> formIds = new ArrayList<String>();
        List<FormBean> allBizFormBean = businessManager4.getFormBeanListByBizId(currentBizId);
        for (FormBean f : allBizFormBean) {
            formIds.add(String.valueOf(f.getId()));
        }
        Map<String, MagicServiceSummary> allMapper = new HashMap<String, MagicServiceSummary>();
        for (MagicServiceSummary s : allSummary) {
            if (s.getAuthorizationType() == null) {
                continue;
            }
            // Services owned by the current business's own forms are left out.
            if (formIds.contains(s.getOwner())) {
                continue;
            }
            // Public services are open to every business. Otherwise the authorization JSON must
            // list currentBizId as a value. Summaries without an authorization type are skipped.
            if (MagicEnums.ServiceAuthType.PUBLIC.getKey() == s.getAuthorizationType()) {

                authService.add(s.getBusinessId());
                allMapper.put(s.getBusinessId(), s);
            } else if (Strings.isNotBlank(s.getAuthorizationInfo())) {
                List<Map> authList = new ArrayList<Map>();
                JSONUtils.parseJSonListObj_Class(s.getAuthorizationInfo(), authList, Map.class);
                for (Map a : authList) {
                    Long bizId = ParamUtil.getLong(a, "value", 0L);
                    if (bizId.equals(currentBizId)) {
                        authService.add(s.getBusinessId());
                        allMapper.put(s.getBusinessId(), s);
                    }
                }
            }
        }
        List<MagicInterfaceDefineEntity> data = magicInterfaceDefineDao.loadDefines(serviceType, authService, name);
        List<ServiceSummary> tempList = new ArrayList<ServiceSummary>();
        Map<String, ServiceSummary> categoryMapper = new LinkedHashMap<String, ServiceSummary>();
        List<ServiceSummary> other = new ArrayList<ServiceSummary>();
        ServiceSummary root = new ServiceSummary();
        root.setId("root");
        root.setName("表单接口");
        root.setIconSkin("treeCustomMenu");
        if (data != null) {
            for (MagicInterfaceDefineEntity d : data) {
                MagicServiceSummary thisServiceSummary = allMapper.get(d.getBusinessId());
                if (thisServiceSummary == null) {
                    continue;
                }
                ServiceSummary mss = null;
                long ownerId = (MagicPrivateUtils.isNumeric(thisServiceSummary.getOwner()) ? Long.parseLong(thisServiceSummary.getOwner()) : 0L);
                BizConfigBean item = businessManager4.findBizConfigByFormId(ownerId);
                // Businesses with useFlag 0 are hidden together with their methods. A null useFlag
                // still shows. A non-zero flag or no business decides between the business node
                // and "other".
                if (item != null && !Integer.valueOf(0).equals(item.getUseFlag())) {
                    // categoryMapper holds both category and leaf nodes. Each category is inserted
                    // before its first leaf, so the LinkedHashMap order places each business
                    // before its methods.
                    if (categoryMapper.get(String.valueOf(item.getId())) == null) {
                        ServiceSummary categorySummary = new ServiceSummary();
                        categorySummary.setId(String.valueOf(item.getId()));
                        categorySummary.setName(item.getName());
                        categorySummary.setParentId(root.getId());
                        categorySummary.setCategory(true);
                        categoryMapper.put(categorySummary.getId(), categorySummary);
                    }
                    mss = new ServiceSummary();
                    mss.setParentId(String.valueOf(item.getId()));
                    mss.setName(d.getName(AppContext.getLocale()));
                    mss.setId(String.valueOf(d.getId()));
                    mss.setBusinessId(d.getBusinessId());
                    mss.setVersion(d.getVersionId());
                    mss.setServiceName(d.getMethodName());
                    categoryMapper.put(mss.getId(), mss);
                } else if (item == null) {
                    mss = new ServiceSummary();
                    mss.setParentId(otherParentId);
                    mss.setName(d.getName(AppContext.getLocale()));
                    mss.setId(String.valueOf(d.getId()));
                    mss.setBusinessId(d.getBusinessId());
                    mss.setVersion(d.getVersionId());
                    mss.setServiceName(d.getMethodName());
                    other.add(mss);
                }

            }
        }
        tempList.add(root);
        tempList.addAll(categoryMapper.values());
        if (!other.isEmpty()) {
            ServiceSummary otherTree = new ServiceSummary();
            otherTree.setId(otherParentId);
            otherTree.setParentId(root.getId());
            otherTree.setName("其他");
            otherTree.setCategory(true);
            tempList.add(otherTree);
            tempList.addAll(other);
        }
        // A list holding only the root means nothing was found, so it is emptied.
        if (tempList.size() < 2) {
            tempList.clear();
        }
        return tempList;
    }


    @Override
    @AjaxAccess
    public List<ServiceSummary> loadAllAvailableBusiness(Map<String, Object> condtion) throws BusinessException {
        // Finds the IincisionSourceManager whose source type equals serviceType and asks it for
        // sources. type is always 0. currentBizId, publishFlag and every request entry travel in
        // otherAttr. No matching manager returns an empty list.
        String sourceType = ParamUtil.getString(condtion, "serviceType", "");
        int publishFlag = ParamUtil.getInt(condtion, "publishFlag", -1);
        IincisionSourceManager currentSourceManager = null;
        Map<String, IincisionSourceManager> sourceManager = AppContext.getBeansOfType(IincisionSourceManager.class);
        for (IincisionSourceManager entry : sourceManager.values()) {
            MagicIncisionSource sourceInfo = entry.getSourceInfo();
            if (sourceInfo != null && sourceInfo.getSourceType().equals(sourceType)) {
                currentSourceManager = entry;
                break;
            }
        }
        if (currentSourceManager != null) {
            int type = 0;
            String currentBizId = ParamUtil.getString(condtion, "currentBizId", "");
            ServiceQueryCondition condtions = new ServiceQueryCondition();
            String name = ParamUtil.getString(condtion, "name", "");
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage());
            }
            condtions.setCondition(name);
            condtions.getOtherAttr().put("currentBizId", currentBizId);
            condtions.getOtherAttr().put("publishFlag", publishFlag);
            // putAll runs last, so request entries with the same keys replace currentBizId and
            // publishFlag.
            condtions.getOtherAttr().putAll(condtion);
            return currentSourceManager.loadSources(type, condtions);
        }
        return Collections.emptyList();
    }


    @Override
    @AjaxAccess
    public List<MagicIncisionSource> loadAllIncisionSources(Map<String, Object> params) throws BusinessException {
        // Returns enabled source descriptions, sorted by ascending sort value. When filter is not
        // blank, only sources whose type appears in it as a substring are kept.
        String filter = ParamUtil.getString(params, "filter", "");
        Map<String, IincisionSourceManager> sourceManager = AppContext.getBeansOfType(IincisionSourceManager.class);
        List<MagicIncisionSource> result = new ArrayList<MagicIncisionSource>();
        for (IincisionSourceManager entry : sourceManager.values()) {
            MagicIncisionSource sourceInfo = entry.getSourceInfo();
            if (sourceInfo != null && sourceInfo.isEnabled() && (Strings.isBlank(filter) || filter.contains(sourceInfo.getSourceType()))) {
                result.add(sourceInfo);
            }

        }
        Collections.sort(result, new Comparator<MagicIncisionSource>() {
            @Override
            public int compare(MagicIncisionSource o1, MagicIncisionSource o2) {
                return o1.getSort() - o2.getSort();

            }
        });

        return result;
    }


    @Override
    @AjaxAccess
    public List<Map<String, Object>> loadFormByBizId(Map<String, Object> params) throws BusinessException {
        // Lists a business and its forms as a two-level tree; the business node can't be selected.
        // flowForm 1 keeps only flow forms, 0 only non-flow forms, and any other value keeps all.
        // name matches as a substring of the form name.
        Long bizId = ParamUtil.getLong(params, "currentBizId", 0L);
        int flowForm = ParamUtil.getInt(params, "flowForm", -1);
        String name = ParamUtil.getString(params, "name", "");
        if (Strings.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
                LOGGER.error(e.getLocalizedMessage());
            }
        }

        BizConfigBean biz = businessManager4.findBizConfigById(bizId);
        List<FormBean> allForm = businessManager4.getFormBeanListByBizId(bizId);
        if (biz == null || allForm == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(allForm.size());
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", String.valueOf(biz.getId()));
        data.put("name", biz.getName());
        data.put("canSelect", "0");
        result.add(data);
        for (FormBean fb : allForm) {
            if (Strings.isNotBlank(name) && !fb.getFormName().contains(name)) {
                continue;
            }
            if (flowForm == 1 && !fb.isFlowForm()) {
                continue;
            } else if (flowForm == 0 && fb.isFlowForm()) {
                continue;
            }
            data = new HashMap<String, Object>();
            data.put("id", String.valueOf(fb.getId()));
            data.put("name", fb.getFormName());
            data.put("pId", String.valueOf(bizId));
            data.put("canSelect", "1");
            data.put("flowForm", fb.isFlowForm() ? "1" : "0");
            result.add(data);
        }
        // If no form passed the filters, only the business node is left, and the list is emptied.
        if (result.size() == 1) {
            result.clear();
        }
        return result;
    }

    @Override
    @AjaxAccess
    public List<Map<String, Object>> loadBizConfigs(Map<String, Object> params) throws BusinessException {
        // Builds a tree of enabled business configs grouped by organisation account, with the
        // current account first and open. Configs with a null or 0 useFlag, or whose account is
        // unknown, are skipped.
        List<CapBizConfig> data = businessManager4.findAllBizConfig();
        List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
        String pId = "1";
        String name = ParamUtil.getString(params, "name", "");
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
        }
        // Seeding every account up front makes the lookup below reject configs whose account is
        // not known.
        Map<Long, List<Map<String, Object>>> mapperByAccount = new HashMap<Long, List<Map<String, Object>>>();
        for (V3xOrgAccount account : orgManager.getAllAccounts()) {
            mapperByAccount.put(account.getId(), new LinkedList<Map<String, Object>>());
        }
        for (CapBizConfig i : data) {
            Integer useFlag = i.getUseFlag();
            Long id = i.getId();
            if (useFlag == null || useFlag == 0) {
                continue;
            }
            String bizName = i.getName();
            if (Strings.isNotBlank(name) && !bizName.contains(name)) {
                continue;
            }
            Long ownerAccountId = i.getOrgAccountId();
            List<Map<String, Object>> mappers = mapperByAccount.get(ownerAccountId);
            if (mappers == null) {
                continue;
            }
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", String.valueOf(id));
            item.put("name", bizName);
            item.put("pId", String.valueOf(ownerAccountId));
            item.put("canSelect", "1");
            mappers.add(item);
        }
        // The root node appears whenever any account exists, even if no business matched.
        if (!mapperByAccount.isEmpty()) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", pId);
            item.put("name", "应用定制平台");
            result.add(item);
        }
        //list current account biz config
        List<Map<String, Object>> currentAccountBizs = mapperByAccount.get(AppContext.currentAccountId());
        if (currentAccountBizs != null && !currentAccountBizs.isEmpty()) {
            V3xOrgAccount currentAccount = orgManager.getAccountById(AppContext.currentAccountId());
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("pId", pId);
            item.put("id", String.valueOf(currentAccount.getId()));
            item.put("name", currentAccount.getName());
            item.put("open", true);
            result.add(item);
            result.addAll(currentAccountBizs);
        }
        // The current account is removed before the loop so it isn't listed twice. Accounts with
        // no matching business get no node.
        mapperByAccount.remove(AppContext.currentAccountId());
        for (Entry<Long, List<Map<String, Object>>> entry : mapperByAccount.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            V3xOrgAccount currentAccount = orgManager.getAccountById(entry.getKey());
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("pId", pId);
            item.put("id", String.valueOf(currentAccount.getId()));
            item.put("name", currentAccount.getName());
            result.add(item);
            result.addAll(entry.getValue());
        }
        return result;
    }

    @Override
    @AjaxAccess
    public List<OutServiceInfo> loadOutServices(Map<String, Object> params) throws BusinessException {
        // Lists the kinds of service source. The form platform comes first with sort 1, then the
        // registered out-services whose identity appears in filter, then the public external kind
        // when filter allows it and external services exist.
        List<OutService> allOutService = CAP4MagicCacheInitializer.getAllMagicOutService();
        List<OutServiceInfo> rs = new ArrayList<OutServiceInfo>();
        OutServiceInfo form = new OutServiceInfo();
        form.setIdentity(ProviderType.DEFAULT_FORM.getType());
        form.setName("应用定制平台");
        form.setSort(1);
        rs.add(form);
        String filter = ParamUtil.getString(params, "filter", "");
        if (allOutService == null || allOutService.isEmpty()) {
            return rs;
        }
        for (OutService os : allOutService) {
            // filter is matched by substring against each service identity; a blank filter keeps
            // all.
            if (Strings.isBlank(filter) || filter.contains(os.getServiceInfo().getIdentity())) {
                rs.add(os.getServiceInfo());
            }
        }
        Collections.sort(rs, new Comparator<OutServiceInfo>() {
            @Override
            public int compare(OutServiceInfo o1, OutServiceInfo o2) {
                return o1.getSort() - o2.getSort();
            }
        });
        // The public entry is appended after sorting, so it stays last whatever its sort value.
        if (Strings.isBlank(filter) || filter.contains(MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getType())) {
            addPublicServiceInfo(rs);
        }
        return rs;
    }

    /**
     * Appends the public-interface kind only when at least one external service exists.
     */
    private void addPublicServiceInfo(List<OutServiceInfo> allServiceInfo) {
        List<MagicServiceSummary> allSummary = magicServiceSummaryDao.findExternalServices(null, null, null, null, false);
        if (allSummary == null || allSummary.isEmpty()) {
            return;
        }
        OutServiceInfo form = new OutServiceInfo();
        form.setIdentity(ServiceOwnerType.DEFAULT_EXTERNAL.getType());
        form.setName("公共接口");
        form.setSort(100);
        allServiceInfo.add(form);
    }

    /**
     * 批量更新接口定义
     *
     * @param params 必须指定id,name 其他属性不更改
     * @return
     * @throws BusinessException
     */
    @Override
    @AjaxAccess
    public ResponseMessage updateDefineInfo(List<Map<String, Object>> params) throws BusinessException {
        // Renames method definitions by id; only the name changes. Processing stops at the first
        // duplicate name, and nothing is saved then, because update runs only after the loop.
        ResponseMessage result = new ResponseMessage();
        result.setSuccess(true);
        if (params == null || params.isEmpty()) {
            result.setSuccess(false);
            result.setMsg("参数为空 ");
            return result;
        }
        Map<Long, Map<String, Object>> attr = new HashMap<Long, Map<String, Object>>();
        for (Map<String, Object> p : params) {
            Long id = ParamUtil.getLong(p, "id", 0L);
            // A later entry with the same id replaces an earlier one. Entries without an id map to
            // 0.
            attr.put(id, p);
        }
        List<MagicInterfaceDefineEntity> entitys = magicInterfaceDefineDao.findByIds(attr.keySet());
        List<MagicInterfaceDefineEntity> needUpdateEntity = new ArrayList<MagicInterfaceDefineEntity>();
        boolean repetition = false;
        for (MagicInterfaceDefineEntity e : entitys) {
            Map<String, Object> map = attr.get(e.getId());
            if (map == null || map.isEmpty()) {
                continue;
            }
            String name = ParamUtil.getString(map, "name");
            repetition = magicInterfaceDefineDao.checkNameRepetition(name, e.getId());
            // The first clash returns at once, with the clashing name in the message.
            if (repetition) {
                result.setSuccess(false);
                result.setMsg(name + "已经存在！ 请修改");
                return result;
            }
            e.setName(name);
            needUpdateEntity.add(e);
        }

        magicInterfaceDefineDao.update(needUpdateEntity);
        return result;
    }

    @Override
    @AjaxAccess
    public Map<String, String> checkMagicServiceExists(List<String> ids) throws BusinessException {
        // Maps each id string to "1" if a method definition exists and "0" otherwise. Unparsable
        // ids and lookup errors also give "0".
        Map<String, String> result = new HashMap<String, String>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (String s : ids) {
            try {
                Long id = Long.parseLong(s);
                MagicInterfaceDefineEntity entry = magicInterfaceDefineDao.loadDefineById(id);
                if (entry == null) {
                    result.put(s, "0");
                } else {
                    result.put(s, "1");
                }
            } catch (Exception e) {
                result.put(s, "0");
            }
        }
        return result;
    }

    @Override
    @AjaxAccess
    public Map<String, Object> installExternal(Map<String, Object> params) throws BusinessException {
        try {
            // Installs an uploaded external service package. The file whose id arrives in fileUrl
            // is copied as businessId.zip into the cluster's shared interface folder and
            // installed. The cached executor for that business id and version is then dropped.
            Long fileId = ParamUtil.getLong(params, "fileUrl", 0L);
            File importFile = fileManager.getFile(fileId, DateUtil.currentDate());
            if (importFile == null || !importFile.exists() || importFile.length() == 0) {
                throw new BusinessException("找不到指定文件！");
            }
            Long serviceId = ParamUtil.getLong(params, "serviceId", 0L);
            MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(serviceId);
            if (serviceSummary == null) {
                throw new BusinessException("找不到接口定义文件！");
            }
            File publicFolders = SystemEnvironment.getClusterPublicFolder("interface");
            File businessFolder = new File(publicFolders, serviceSummary.getBusinessId() + ".zip");
            FileUtil.copyFile(importFile, businessFolder);
            magicExternalExportManager.installExternalService(serviceSummary, true);
            magicExternalExceuteManager.removeCacheExecute(serviceSummary.getBusinessId(), serviceSummary.getBusinessVersion());

        } catch (Exception e) {
            throw new BusinessException(e);
        }
        // Returns null on success.
        return null;
    }

    @Override
    @AjaxAccess
    public ServiceSummary convertOutService(String handelType, String serviceType, ServiceSummary summary) throws BusinessException {
        // Imports one method of an out-service as a local data service. It converts the summary,
        // creates or updates the service summary, replaces the method definition, and registers or
        // extends the provider mapping. It then returns the method's id and name.
        OutService outService = CAP4MagicCacheInitializer.getOutServiceByType(serviceType);
        try {
            if (outService == null) {
                throw new BusinessException("无法将[" + summary.getName() + "]转换成数据服务,原因 :未知的serviceType [" + serviceType + "]");
            }
            // handelType picks user relation or system relation; anything else converts as outer
            // trigger.
            int type = MagicEnums.BusinessMethodType.OUTERTRGGER.getType();
            if (MagicEnums.BusinessMethodType.RELATION_USER.getName().equals(handelType)) {
                type = MagicEnums.BusinessMethodType.RELATION_USER.getType();
            } else if (MagicEnums.BusinessMethodType.RELATION_SYS.getName().equals(handelType)) {
                type = MagicEnums.BusinessMethodType.RELATION_SYS.getType();
            }
            // The conversion time is logged at info level in milliseconds.
            Long startTime = System.currentTimeMillis();
            ServiceConfig sc = outService.convert(type, summary);
            Long endTime = System.currentTimeMillis();
            LOGGER.info(outService.getServiceInfo().getName() + "转换接口[" + summary.getName() + "]耗时" + (endTime - startTime) + "ms");
            if (sc == null || sc.getMethodConfig() == null || sc.getMethodConfig().isEmpty()) {
                throw new BusinessException("无法将[" + summary.getName() + "]转换成数据服务,原因 :返回数据为空!");
            }

            // Only the first method config of the conversion result is used.
            ServiceMethodConfig mc = sc.getMethodConfig().get(0);
            MagicServiceSummary mss = magicServiceSummaryDao.loadServiceInfo(sc.getBusinessId(), sc.getVersion());
            // A new summary gets authorization type 1 and the out-service identity as owner type.
            // Its certificate is private unless the config says public.
            if (mss == null) {
                mss = new MagicServiceSummary();
                mss.setIdIfNew();
                mss.setAuthorizationType(1);
                mss.setOwnerType(outService.getServiceInfo().getIdentity());
                mss.setOwner(sc.getOwner());
                mss.setBusinessType(BusinessType.EXTERNAL_BUSINESS.getKey());
                if (sc.getDisplayName() != null && !sc.getDisplayName().isEmpty()) {
                    mss.setNameDisplay(sc.getDisplayName().get(0).getText());
                }
                if (sc.getDes() != null && !sc.getDes().isEmpty()) {
                    mss.setDescription(sc.getDes().get(0).getText());
                }
                if (MagicEnums.CertificateType.Public_certificate.getName().equals(sc.getCertificateType())) {
                    mss.setCertificateType(MagicEnums.CertificateType.Public_certificate.getKey());
                } else {
                    mss.setCertificateType(MagicEnums.CertificateType.Private_certificate.getKey());
                }
                mss.setBusinessVersion(sc.getVersion());
                mss.setBusinessId(sc.getBusinessId());
                if (sc.getMetadata() != null && sc.getMetadata().getMetadatas() != null && !sc.getMetadata().getMetadatas().isEmpty()) {
                    mss.setMetadata(JSONUtil.toJSONString(sc.getMetadata().getMetadatas()));
                }
                magicServiceSummaryDao.save(mss);
            } else {
                // For an existing summary, the new metadata is merged by object name. Stored
                // entries are put last, so they replace new ones with the same name; for example,
                // new {A,B} and stored {B} keep the stored B.
                if (sc.getMetadata() != null && sc.getMetadata().getMetadatas() != null && !sc.getMetadata().getMetadatas().isEmpty()) {
                    Map<String, MetadataConfig> allMetadata = new HashMap<String, MetadataConfig>();
                    for (MetadataConfig mcconfig : sc.getMetadata().getMetadatas()) {
                        allMetadata.put(mcconfig.getObjName(), mcconfig);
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

                // The summary row is deleted and saved again rather than updated in place.
                magicServiceSummaryDao.delete(mss);
                magicServiceSummaryDao.save(mss);
            }

            MagicInterfaceDefineEntity e = new MagicInterfaceDefineEntity();
            e.setIdIfNew();
            e.setBusinessId(sc.getBusinessId());
            e.setVersionId(sc.getVersion());
            e.setCreateDate(new Date());
            if (sc.getDes() != null && !sc.getDes().isEmpty()) {
                e.setDescription(sc.getDes().get(0).getText());
            }
            String serviceTypes = mc.getServiceType();
            // A non-numeric service type leaves the definition's service type unset.
            if (MagicPrivateUtils.isNumeric(serviceTypes)) {
                e.setServiceType(Integer.valueOf(serviceTypes));
            }
            mc.getArgsConfigGuide();
            e.setMethodName(mc.getMethodName());
            if (mc.getDisplayName() != null && !mc.getDisplayName().isEmpty()) {
                e.setName(mc.getDisplayName().get(0).getText());
            }
            // ext1 stores, under fieldLimit, each result field's other config plus its first
            // display name, and under resultKey the order of the fields. Without a result guide,
            // ext1 is an empty object.
            Map<String, Object> ext1 = new HashMap<String, Object>();
            Map<String, Object> fieldLimit = new HashMap<String, Object>();
            List<String> resultKey = new ArrayList<String>();
            ResultConfigGuide resultConfiGuide = mc.getResultConfigGuide();
            if (resultConfiGuide != null) {
                List<EntryConfigItem> guides = resultConfiGuide.getConfigList();
                if (guides != null && !guides.isEmpty()) {
                    for (EntryConfigItem ci : guides) {
                        Map<String, Object> other = ci.getOtherConfig();
                        Map<String, Object> fieldLimitItem = new HashMap<String, Object>();
                        if (other != null) {
                            ParamUtil.beanToMap(other, fieldLimitItem, true);
                        }
                        if (ci.getDisplayName() != null && ci.getDisplayName().size() > 0) {
                            fieldLimitItem.put("displayName", ci.getDisplayName().get(0).getText());
                        }
                        fieldLimit.put(ci.getName(), fieldLimitItem);
                        resultKey.add(ci.getName());
                    }
                }
                ext1.put("fieldLimit", fieldLimit);
                ext1.put("resultKey", resultKey);
            }

            e.setExt1(JSONUtil.toJSONString(ext1));
            e.setExt2(MagicPrivateUtils.setExt2Info());
            e.setSubType(serviceType);
            e.setExt3(String.valueOf(CAP4MagicCacheInitializer.getLatestUpdateVersion()));
            e.setArgsConfig(JSONUtils.getJSonString(mc.getArgsConfig()));
            if (sc.getMetadata() != null) {
                e.setMetadataConfig(JSONUtils.getJSonString(sc.getMetadata().getMetadatas()));
            }
            e.setResultConfig(JSONUtils.getJSonString(mc.getReturnConfig()));
            // An existing definition with the same business id, version and method name is
            // deleted, and its id is reused for the new row.
            MagicInterfaceDefineEntity exists = magicInterfaceDefineDao.loadDefineById(e.getBusinessId(), e.getVersionId(), e.getMethodName());
            if (exists != null) {
                List<MagicInterfaceDefineEntity> entitys = new ArrayList<MagicInterfaceDefineEntity>();
                entitys.add(exists);
                e.setId(exists.getId());
                magicInterfaceDefineDao.delete(entitys);
            }
            Map<String, Object> other = mc.getOtherAttr();
            if (other != null) {
                e.setOtherAttr(JSONUtils.getJSonString(other));
            }
            e.setArgsConfigGuide(JSONUtils.getJSonString(mc.getArgsConfigGuide()));
            e.setResultConfigGuide(JSONUtils.getJSonString(mc.getResultConfigGuide()));
            magicInterfaceDefineDao.saveDefine(e);

            // The provider mapping records the out-service's method name for this method.
            ServiceProvider provider = outService.provider(e.getBusinessId(), e.getVersionId(), e.getMethodName());
            Map<String, Object> currentMethodMapping = new HashMap<String, Object>();
            if (provider != null) {
                currentMethodMapping.put("methodName", provider.getMethodName());
            }
            List<MagicServiceProviderPO> allServiceProviders = getMagicProviderDao().loadProviders(e.getBusinessId(), e.getVersionId());
            // Without providers, a new one is created, switched ON, holding one mapping. Otherwise
            // each provider's ext1 list gains this mapping unless it already holds the same method
            // name.
            if (allServiceProviders == null || allServiceProviders.isEmpty()) {
                List<Map<String, Object>> extMapper = new ArrayList<Map<String, Object>>();
                extMapper.add(currentMethodMapping);
                MagicServiceProviderPO po = new MagicServiceProviderPO();
                po.setIdIfNew();
                po.setDisplayName(e.getName());
                po.setBusinessId(e.getBusinessId());
                po.setSourceType(outService.getServiceInfo().getIdentity());
                po.setStatus(ProviderStatus.ON.getType());
                po.setExt1(JSONUtils.getJSonString(extMapper));
                po.setVersionId(e.getVersionId());
                po.setCreater(AppContext.currentUserId());
                po.setCreateDate(DateUtil.currentDate());
                magicProviderDao.saveProvider(po);
            } else {
                for (MagicServiceProviderPO p : allServiceProviders) {
                    List<Object> extMapper = JSONUtils.parseJSonStr_Class(p.getExt1(), List.class);
                    if (extMapper == null) {
                        extMapper = new ArrayList<Object>();
                    }
                    if (!extMapper.isEmpty()) {
                        boolean isExists = false;
                        for (Object t : extMapper) {
                            String methodName = "";
                            methodName = ParamUtil.getString((Map<String, Object>) t, "methodName", "");
                            if (null != provider && methodName.equals(provider.getMethodName())) {
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists) {
                            extMapper.add(currentMethodMapping);
                        }
                    } else {
                        extMapper.add(currentMethodMapping);
                    }
                    p.setExt1(JSONUtils.getJSonString(extMapper));
                }
                magicProviderDao.updateProviders(allServiceProviders);
            }

            ServiceSummary result = new ServiceSummary();
            result.setId(String.valueOf(e.getId()));
            result.setName(e.getName());
            return result;
        } catch (DataMagicException e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }


    @Override
    @AjaxAccess
    public List<Map<String, Object>> selectFormBind(Map<String, Object> params) throws BusinessException {
        // Builds a tree of the other enabled businesses, their forms and the forms' bindings: flow
        // templates for flow forms and non-flow bindings for the rest. The tree can be filtered by
        // a decoded name, and the current business is left out.
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        Long currentBizId = ParamUtil.getLong(params, "currentBizId", 0L);
        parameterMap.put("businessType", "0");
        String name = ParamUtil.getString(params, "name");
        if (Strings.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
            }
        }
        // Page 1 with size -1 is passed to listBusiness, and only its validBusiness entry is used.
        FlipInfo fi = new FlipInfo(1, -1);
        FlipInfo business = (FlipInfo) businessManager4.listBusiness(fi, parameterMap).get("validBusiness");
        List<Map<String, Object>> data = business.getData();
        List<Map<String, Object>> resultTree = new LinkedList<Map<String, Object>>();
        Map<String, Object> summary = null;
        for (Map<String, Object> i : data) {
            Integer useFlag = ParamUtil.getInt(i, "useFlag", 1);
            Long id = ParamUtil.getLong(i, "id");
            if (useFlag == 0 || currentBizId.equals(id)) {
                continue;
            }
            List<FormBean> allFormBean = businessManager4.getFormBeanListByBizId(id);
            List<Map<String, Object>> bizFormBinds = new LinkedList<Map<String, Object>>();
            for (FormBean f : allFormBean) {
                FormBindBean bind = f.getBind();
                if (f.isFlowForm()) {
                    List<CtpTemplate> template = bind.getFlowTemplateList();
                    // Flow forms without bound templates fall back to the form's system templates.
                    // A form with neither is skipped.
                    if (template.isEmpty()) {
                        template = cap4FormManager.getFormSystemTemplate(f.getId());
                    }
                    if (template.isEmpty()) {
                        continue;
                    }
                    // The first loop adds the form node once, and only if some template matches
                    // the name. The second loop adds every matching template under it.
                    for (CtpTemplate t : template) {
                        if (Strings.isNotBlank(name) && !t.getSubject().contains(name)) {
                            continue;
                        }
                        summary = new HashMap<String, Object>();
                        summary.put("name", f.getFormName());
                        summary.put("id", String.valueOf(f.getId()));
                        summary.put("pId", String.valueOf(id));
                        summary.put("canSelect", "0");
                        bizFormBinds.add(summary);
                        break;
                    }
                    for (CtpTemplate t : template) {
                        if (Strings.isNotBlank(name) && !t.getSubject().contains(name)) {
                            continue;
                        }
                        summary = new HashMap<String, Object>();
                        summary.put("name", t.getSubject());
                        summary.put("id", String.valueOf(t.getId()));
                        summary.put("pId", String.valueOf(f.getId()));
                        summary.put("canSelect", "1");
                        bizFormBinds.add(summary);
                    }

                } else {
                    Map<String, FormBindAuthBean> bindAuthBeanMap = bind.getUnFlowTemplateMap();
                    if (bindAuthBeanMap == null || bindAuthBeanMap.isEmpty()) {
                        continue;
                    }
                    // Non-flow forms follow the same two-pass pattern over their binding
                    // authorisations.
                    for (FormBindAuthBean auth : bindAuthBeanMap.values()) {
                        if (Strings.isNotBlank(name) && !auth.getName().contains(name)) {
                            continue;
                        }
                        summary = new HashMap<String, Object>();
                        summary.put("name", f.getFormName());
                        summary.put("id", String.valueOf(f.getId()));
                        summary.put("pId", String.valueOf(id));
                        summary.put("canSelect", "0");
                        bizFormBinds.add(summary);
                        break;
                    }
                    for (FormBindAuthBean auth : bindAuthBeanMap.values()) {
                        if ((Strings.isNotBlank(name) && !auth.getName().contains(name))) {
                            continue;
                        }
                        summary = new HashMap<String, Object>();
                        summary.put("name", auth.getName());
                        summary.put("id", String.valueOf(auth.getId()));
                        summary.put("pId", String.valueOf(f.getId()));
                        summary.put("canSelect", "1");
                        bizFormBinds.add(summary);
                    }
                }
            }
            if (!bizFormBinds.isEmpty()) {
                summary = new HashMap<String, Object>();
                summary.put("name", ParamUtil.getString(i, "name"));
                summary.put("id", String.valueOf(id));
                summary.put("canSelect", "0");
                resultTree.add(summary);
                resultTree.addAll(bizFormBinds);
            }
            bizFormBinds.clear();


        }
        return resultTree;
    }


    @Override
    @AjaxAccess
    public List<Map<String, Object>> selectFormTemplate(Map<String, Object> params) throws BusinessException {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        // Works like selectFormBind, but includes the current business, lists only flow templates,
        // and can filter businesses by publish state. templateFlag 1 adds a "form management"
        // group of published flow forms owned by the current user.
        int publishFlag = ParamUtil.getInt(params, "publishFlag", -1);
        String name = ParamUtil.getString(params, "name", "");
        // Only the published and initial publish states are passed on; any other publishFlag lists
        // all.
        if (publishFlag == BizEnums.BizPublishState.published.getKey()) {
            parameterMap.put("publishFlag", BizEnums.BizPublishState.published.getKey());
        } else if (publishFlag == BizEnums.BizPublishState.initState.getKey()) {
            parameterMap.put("publishFlag", BizEnums.BizPublishState.initState.getKey());
        }
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
        }
        int templateFlag = ParamUtil.getInt(params, "templateFlag", -1);
        parameterMap.put("businessType", "0");
        FlipInfo fi = new FlipInfo(1, -1);
        FlipInfo business = (FlipInfo) businessManager4.listBusiness(fi, parameterMap).get("validBusiness");
        List<Map<String, Object>> data = business.getData();
        List<Map<String, Object>> resultTree = new LinkedList<Map<String, Object>>();
        Map<String, Object> summary = null;
        for (Map<String, Object> i : data) {

            Integer useFlag = ParamUtil.getInt(i, "useFlag", 1);
            Long id = ParamUtil.getLong(i, "id");
            if (useFlag == 0) {
                continue;
            }
            List<FormBean> allFormBean = businessManager4.getFormBeanListByBizId(id);
            List<Map<String, Object>> bizFormBinds = new LinkedList<Map<String, Object>>();
            for (FormBean f : allFormBean) {
                FormBindBean bind = f.getBind();
                if (f.isFlowForm()) {
                    List<CtpTemplate> template = bind.getFlowTemplateList();
                    if (template.isEmpty()) {
                        template = cap4FormManager.getFormSystemTemplate(f.getId());
                    }
                    List<CtpTemplate> filterByName = new ArrayList<CtpTemplate>();
                    for (CtpTemplate t : template) {
                        if (Strings.isBlank(name) || t.getSubject().contains(name)) {
                            filterByName.add(t);
                        }
                    }
                    if (filterByName.isEmpty()) {
                        continue;
                    }
                    summary = new HashMap<String, Object>();
                    summary.put("name", f.getFormName());
                    summary.put("id", String.valueOf(f.getId()));
                    summary.put("pId", String.valueOf(id));
                    summary.put("canSelect", "0");
                    bizFormBinds.add(summary);
                    for (CtpTemplate t : filterByName) {
                        summary = new HashMap<String, Object>();
                        summary.put("name", t.getSubject());
                        summary.put("id", String.valueOf(t.getId()));
                        summary.put("pId", String.valueOf(f.getId()));
                        summary.put("canSelect", "1");
                        bizFormBinds.add(summary);
                    }

                }
            }
            if (!bizFormBinds.isEmpty()) {
                summary = new HashMap<String, Object>();
                summary.put("name", ParamUtil.getString(i, "name"));
                summary.put("id", String.valueOf(id));
                summary.put("canSelect", "0");
                resultTree.add(summary);
                resultTree.addAll(bizFormBinds);
            }
            bizFormBinds.clear();

        }
        if (templateFlag == 1) {
            Map<String, Object> tempParams = new HashMap<String, Object>();
            tempParams.put("ownerId", AppContext.currentUserId());
            tempParams.put("orgAccountId", AppContext.currentAccountId());
            if (Strings.isNotBlank(name)) {
                tempParams.put("name", name);
            }
            List<Map<String, Object>> listMap = cap4FormCacheManager.getCap4FormDefinitionDAO().showFormList(null,
                    tempParams);
            List<Map<String, Object>> bizFormBinds = new LinkedList<Map<String, Object>>();
            for (Map<String, Object> map : listMap) {
                Long formId = ParamUtil.getLong(map, "id", 0L);
                FormBean f = cap4FormCacheManager.getForm(formId);
                if (f == null) {
                    // A form missing from the cache is initialised once and looked up again. If it
                    // is still missing, it is skipped.
                    cap4FormCacheManager.initForm(formId);
                    f = cap4FormCacheManager.getForm(formId);
                    if (f == null) {
                        continue;
                    }
                }
                if (f.getOwnerId() != AppContext.currentUserId()) {
                    continue;
                }
                if (Enums.FormPublishFlagEnum.published.getKey() != f.getPublishFlag()) {
                    continue;
                }
                FormBindBean bind = f.getBind();
                if (f.isFlowForm()) {
                    List<CtpTemplate> template = bind.getFlowTemplateList();
                    if (template.isEmpty()) {
                        template = cap4FormManager.getFormSystemTemplate(f.getId());
                    }
                    if (template.isEmpty()) {
                        continue;
                    }
                    summary = new HashMap<String, Object>();
                    summary.put("name", f.getFormName());
                    summary.put("id", String.valueOf(f.getId()));
                    // Forms of the extra group hang under a fixed node id. That node is added
                    // after the loop when any form qualified.
                    summary.put("pId", "123456789");
                    summary.put("canSelect", "0");
                    bizFormBinds.add(summary);
                    for (CtpTemplate t : template) {
                        summary = new HashMap<String, Object>();
                        summary.put("name", t.getSubject());
                        summary.put("id", String.valueOf(t.getId()));
                        summary.put("pId", String.valueOf(f.getId()));
                        summary.put("canSelect", "1");
                        bizFormBinds.add(summary);
                    }

                }
            }
            if (!bizFormBinds.isEmpty()) {
                summary = new HashMap<String, Object>();
                summary.put("name", "表单管理");
                summary.put("id", "123456789");
                summary.put("canSelect", "0");
                resultTree.add(summary);
                resultTree.addAll(bizFormBinds);
            }
            bizFormBinds.clear();
        }

        return resultTree;
    }


    @Override
    @AjaxAccess
    public List<Map<String, Object>> getAllFormFieldList(Map<String, Object> params) throws BusinessException {
        // Returns a form's fields as a tree (form, then tables, then fields filtered by methodType
        // and filter). Any style other than tree returns the flat JSON list from
        // getAllFieldBeans4JSON instead. formVersion picks the form kind and defaults to CAP4.
        Long formId = ParamUtil.getLong(params, "formId", 0L);
        String style = ParamUtil.getString(params, "style", "tree");
        String formVersion = ParamUtil.getString(params, "formVersion", ProviderType.DEFAULT_FORM.getType());
        String filterInfo = ParamUtil.getString(params, "filter", "formData");
        String methodType = ParamUtil.getString(params, "methodType", "");
        ServiceOwnerType providerType = ServiceOwnerType.getEnumByType(formVersion);
        MagicFormBean magicFormBean = new MagicFormBean(providerType, formId);
        List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
        Map<String, Object> item = null;
        MagicEnums.BusinessMethodType businessMethodType = MagicEnums.BusinessMethodType.valueOfName(methodType);
        if (!magicFormBean.isNull()) {
            item = new HashMap<String, Object>();
            item.put("id", String.valueOf(magicFormBean.getId()));
            item.put("displayName", magicFormBean.getFormName());
            item.put("canSelect", "0");
            result.add(item);
            if ("tree".equals(style)) {
                for (MagicFormTableBean t : magicFormBean.getTableList()) {
                    item = new HashMap<String, Object>();
                    item.put("id", t.getTableName());
                    item.put("displayName", t.getDisplay());
                    item.put("canSelect", "0");
                    item.put("pId", String.valueOf(magicFormBean.getId()));
                    result.add(item);
                    for (MagicFormFieldBean formFieldBean : t.getFieldsByName(methodType, filterInfo)) {
                        // Each field row starts from getFormFieldInfo for the method type, then
                        // gets its id, name, selectable flag and parent table added.
                        item = magicFormBean.getFormFieldInfo(formFieldBean, businessMethodType);
                        item.put("id", formFieldBean.getName());
                        item.put("name", formFieldBean.getName());
                        item.put("canSelect", "1");
                        item.put("pId", t.getTableName());
                        result.add(item);
                    }
                }
            } else {
                // In flat style, the form row added above is removed.
                result.clear();
                result.addAll(magicFormBean.getAllFieldBeans4JSON());
            }
        }
        return result;
    }


    @Override
    @AjaxAccess
    public Map<String, Object> getFormInfoForMagicImpl(Map<String, Object> params) throws BusinessException {
        // Returns the form's templates, its field list, and the data rights for add, update and
        // show from getDataRight. An unloadable form returns an immutable empty map.
        Long formId = ParamUtil.getLong(params, "formId", 0L);
        String formType = ParamUtil.getString(params, "formType", "");
        ServiceOwnerType serviceOwnerType = ServiceOwnerType.getEnumByType(formType);
        MagicFormBean formBean = new MagicFormBean(serviceOwnerType, formId);
        if (formBean.isNull()) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("template", formBean.getTemplates());

        Map<String, Object> dataRight = new HashMap<String, Object>();
        // The same list is cleared and refilled for each right type, so each call gets exactly one
        // type.
        List<String> viewOpertaionType = new ArrayList<String>();
        viewOpertaionType.add(Enums.FormAuthorizationType.add.getKey());
        dataRight.put(Enums.FormAuthorizationType.add.getKey(), formBean.getDataRight(viewOpertaionType));
        viewOpertaionType.clear();
        viewOpertaionType.add(Enums.FormAuthorizationType.update.getKey());
        dataRight.put(Enums.FormAuthorizationType.update.getKey(), formBean.getDataRight(viewOpertaionType));
        viewOpertaionType.clear();
        viewOpertaionType.add(Enums.FormAuthorizationType.show.getKey());
        dataRight.put(Enums.FormAuthorizationType.show.getKey(), formBean.getDataRight(viewOpertaionType));
        result.put("dataRight", dataRight);
        //获取所有数据域下的所有表字段
        result.put("formFieldList", formBean.getAllFieldBeans4JSON());

        return result;
    }

    @Override
    @AjaxAccess
    public Map<String, Object> getFormFieldBeans(Map<String, Object> params) throws BusinessException {
        // Returns each table's name with the design JSON of its fields, plus the form type and the
        // formId and bindId passed in. An unknown form returns an immutable empty map.
        Long formId = ParamUtil.getLong(params, "formId", 0L);
        Long bindId = ParamUtil.getLong(params, "bindId", 0L);
        FormBean fb = cap4FormCacheManager.getForm(formId);
        if (fb == null) {
            return Collections.EMPTY_MAP;
        }
        List<FormTableBean> allTableList = fb.getTableList();
        List<Map<String, Object>> formFields = new ArrayList<Map<String, Object>>(allTableList.size());
        for (FormTableBean ftb : allTableList) {
            Map<String, Object> formTableInfo = new HashMap<String, Object>();
            formTableInfo.put("tableName", ftb.getTableName());
            List<FormFieldBean> allFieldBeans = ftb.getFields();
            List<Map<String, Object>> fieldInfo = new ArrayList<Map<String, Object>>(allFieldBeans.size());
            for (FormFieldBean ffb : allFieldBeans) {
                fieldInfo.add(ffb.getJsonObj4Design(false, true));
            }
            formTableInfo.put("fieldInfo", fieldInfo);
            formFields.add(formTableInfo);
        }
        Map<String, Object> targetForm = new HashMap<String, Object>();
        targetForm.put("formType", fb.getFormType());
        targetForm.put("formId", formId);
        targetForm.put("bindId", bindId);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("targetForm", targetForm);
        result.put("formFields", formFields);
        return result;
    }


    @Override
    @AjaxAccess
    public MagicServiceDetail getServiceDetailById(String id, String type) throws BusinessException {
        // A definition whose subType is set and is neither a CAP3 nor a CAP4 form is converted
        // without its summary. Form and blank subTypes are converted with their service summary.
        // An unknown id throws, and a non-numeric id fails in Long.valueOf.
        MagicInterfaceDefineEntity data = magicInterfaceDefineDao.loadDefineById(Long.valueOf(id));
        if (data != null) {
            if (Strings.isNotBlank(data.getSubType())
                    && !ProviderType.DEFAULT_FORM_CAP3.getType().equals(data.getSubType())
                    && !ProviderType.DEFAULT_FORM.getType().equals(data.getSubType())) {
                return MagicPrivateUtils.convertForNotForm(data, type);
            }
            return MagicPrivateUtils.convert(magicServiceSummaryDao.loadServiceInfo(data.getBusinessId(), data.getVersionId()), data);
        } else {
            throw new BusinessException("没有找到 ID=[" + id + "]的业务方法!");
        }
    }

    @Override
    @AjaxAccess
    public MagicServiceDetail getServiceDetailById(String id)
            throws BusinessException {
        // Delegates to ICAP4MagicManager.
        return cap4MagicManager.getServiceDetailById(id);
    }

    /**
     * Accessors for the injected collaborators. The setters are how the DAOs and managers are
     * wired in before any AJAX method runs.
     */
    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public ICAP4MagicManager getCap4MagicManager() {
        return cap4MagicManager;
    }

    public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
        this.cap4MagicManager = cap4MagicManager;
    }

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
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

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public IMagicExportManager getMagicExternalExportManager() {
        return magicExternalExportManager;
    }

    public void setMagicExternalExportManager(IMagicExportManager magicExternalExportManager) {
        this.magicExternalExportManager = magicExternalExportManager;
    }

    public MagicProviderExecuteManager getMagicExternalExceuteManager() {
        return magicExternalExceuteManager;
    }

    public void setMagicExternalExceuteManager(MagicProviderExecuteManager magicExternalExceuteManager) {
        this.magicExternalExceuteManager = magicExternalExceuteManager;
    }
}
