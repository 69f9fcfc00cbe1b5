/*
 * Generates Java method bodies for form-backed outside services and lists those services as a
 * category tree. generateMethodContent loads a method definition, its service metadata and its
 * active provider, then picks one of the private generators by method type. Each generator reads a
 * template resource, fills a DataMagicMatchValue from the definition's ext1 JSON, the target
 * FormBean and names from MagicPrivateUtils, renders it with TemplateFormatUtls, and pairs the
 * text with the import set the body needs. loadAllServices builds the listing from stored
 * definitions, the form cache and template categories, filtered by installed plugins and form
 * ownership. The DAO and manager fields are filled through the setters and must be in place before
 * either entry point runs.
 */
package com.rentedex.cap4.magic.generator.cap3;

import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicHandleFormUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.form.util.TreeNodeUtil;
import com.rentedex.ctp.form.vo.FormTreeNode;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.DataMagicException;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.out.service.OutService;
import com.rentedex.datamagic.engine.out.service.entry.CheckServiceResult;
import com.rentedex.datamagic.engine.out.service.entry.OutServiceInfo;
import com.rentedex.datamagic.engine.out.service.entry.ServiceProvider;
import com.rentedex.datamagic.engine.out.service.entry.ServiceQueryCondition;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;
import com.rentedex.datamagic.engine.out.service.entry.ServicesCategoryTree;
import com.rentedex.datamagic.engine.template.DataMagicMatchValue;
import com.rentedex.datamagic.engine.template.TemplateFormatUtls;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.songjian.utils.StreamUtils;

/**
 * 对外服务元素定义/CAP3应用/表单接口
 */
public class CAP3FormJoinService implements OutService {
    /**
     * Looks up method definitions: by business id, version and method name when generating, and by
     * method types and search text when listing.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    /**
     * Supplies the provider whose source string is read as the target form id for a service
     * version.
     */
    private IMagicProviderDao magicProviderDao;
    /**
     * Resolves form ids to cached FormBean objects; a null result leads to the stub body when
     * generating or to the 'other' group when listing.
     */
    private FormCacheManager formCacheManager;
    /**
     * Resolves a form's category id to the template category that becomes the form's parent in the
     * listing tree.
     */
    private TemplateManager templateManager;
    /**
     * Holds per-version service summaries whose metadata JSON becomes the Metadata passed to each
     * generator.
     */
    private IMagicServiceSummaryDao magicServiceSummaryDao;
    private final static Log LOGGER = CtpLogFactory.getLog(CAP3FormJoinService.class);

    /**
     * Returns null for every config, so callers must accept null as the check result.
     */
    public CheckServiceResult checkService(ServiceConfig config) throws DataMagicException {
        // cap3表单服务不需要提供此功能
        return null;
    }

    /**
     * Returns null for every type and summary; no reverse conversion is done here.
     */
    @Override
    public ServiceConfig convert(int type, ServiceSummary summary) throws DataMagicException { // service转换为业务服务元素对象，是一个逆向过程
        return null;
    }

    /**
     * Starts from an empty TemplateVo, so an unmatched method type or a caught BusinessException
     * still returns a non-null object without content. Only BusinessException is caught; runtime
     * failures inside a generator, such as a non-numeric provider source in the update path,
     * propagate to the caller.
     */
    @Override
    public TemplateVo generateMethodContent(int type, String defBusinessId, String defVersionId, ServiceMethodConfig methodConfig) throws DataMagicException { // 根据不同Method生成主题方法内容的接口
        TemplateVo vo = new TemplateVo();
        try {
            // The definition is keyed by the caller's definition ids plus the method name; the
            // entity's own business and version ids, read next, key the summary and provider
            // lookups.
            MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(defBusinessId, defVersionId, methodConfig.getMethodName());
            MagicEnums.BusinessMethodType serviceType = MagicEnums.BusinessMethodType.valueOfType(entity.getServiceType());
            String businessId = entity.getBusinessId();
            String versionId = entity.getVersionId();
            // Only the provider in the ON state is requested; every generator treats a null
            // provider as having no target form.
            MagicEnums.ProviderStatus status = MagicEnums.ProviderStatus.ON;
            MagicServiceSummary sm = magicServiceSummaryDao.loadServiceInfo(businessId, versionId);
            List<MetadataConfig> metadatas = new ArrayList<MetadataConfig>();
            // The summary's metadata column is a JSON array parsed into MetadataConfig items; the
            // Metadata wrapping them with the service ids is what the object-name and
            // argument-attribute lookups read.
            JSONUtils.parseJSonListObj_Class(sm.getMetadata(), metadatas, MetadataConfig.class);
            Metadata metadata = new Metadata();
            metadata.setMetadatas(metadatas);
            metadata.setBusinessId(businessId);
            metadata.setVersion(versionId);
            // Loaded once here and passed to whichever generator runs, so every generator sees the
            // same provider.
            MagicServiceProviderPO provider = magicProviderDao.loadProviders(businessId, versionId, status);
            // RELATION shares the system-relation generator with RELATION_SYS; any type without a
            // case leaves vo as the empty object created above.
            switch (serviceType) {
                case RELATION:
                case RELATION_SYS: {  // 系统默认关联方法
                    vo = this.generateSysRelationContent(metadata, entity, provider);
                }
                break;
                case RELATION_USER: { // 用户自定义关联方法
                    vo = this.generateUserRelationContent(metadata, entity, provider);
                }
                break;
                case TRIGGER_CREATE: { // 发起外部流程 + 新增表单数据
                    vo = this.generateCreateContent(metadata, entity, provider);
                }
                break;
                case TRIGGER_UPDATE: { // 修改表单数据
                    vo = this.generateUpdateContent(metadata, entity, provider);
                }
                break;
                case QUERY: { // 查询表单数据
                    vo = this.generateQueryContent(metadata, entity, provider);
                }
                break;
                default:
                    break;
            }
        } catch (BusinessException e) {
            // Only the message is logged; the caller receives whatever vo held when the exception
            // was raised.
            LOGGER.error(e.getLocalizedMessage());
        }
        return vo;
    }

    /**
     * Renders useRelationImplTemplate_1.txt. ext1 must hold a non-empty resultKey array, because
     * its first entry is read unconditionally as toRelationAttr. Besides the values shared with
     * the system variant, it also fills conditionName from the service ids. Example: ext1
     * {"resultKey":["field1","field2"]} yields toRelationAttr field1 and one resultFieldList.add
     * statement per key.
     */
    private TemplateVo generateUserRelationContent(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) { // 生成用户自定义关联方法的生成器
        // The template is a resource stored beside this class and is decoded as UTF-8.
        InputStream is = this.getClass().getResourceAsStream("useRelationImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String exit1 = entity.getExt1();
        String businessId = entity.getBusinessId();
        String version = entity.getVersionId();
        // The definition's own form id is the fallback target when no provider is passed in.
        String targetId = String.valueOf(entity.getFormId());
        List<String> resultFiledList = new ArrayList<String>();
        if (exit1 != null) {  // ext1中的resultKey存放着要返回的字段
            // ext1 is parsed as a JSON object; a null parse result or a missing resultKey leaves
            // the field list empty.
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> resultKey = (List<Object>) extMapp.get("resultKey");// 第一个字段用作目标表单中的关联字段
                if (resultKey != null) {
                    for (Object temp : resultKey) {
                        resultFiledList.add(temp.toString());
                    }
                }
            }
        }
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.RELATION); // 取得模版中使用的类的Entity，Define名字
        String conditionName = MagicPrivateUtils.getRelationConditionName(businessId, version);
        // ext holds a single map with the two result-list class names, copied into dmv further
        // down.
        List<Map<String, String>> ext = new ArrayList<Map<String, String>>();
        Map<String, String> e = new HashMap<String, String>();
        e.put("resultListItemEntityName", objectNames.get("resultListItemEntityName"));
        e.put("resultListDefineName", objectNames.get("resultListDefineName"));
        ext.add(e);
        // Values for the template placeholders; each put key matches a placeholder name in the
        // resource.
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        // Each result key contributes a resultDataClassMapp.put statement binding the key to the
        // class name objectNames gives for it, e.g. key field1 with class Field1Value renders
        // resultDataClassMapp.put("field1",Field1Value.class);.
        for (String s : resultFiledList) {
            String names = objectNames.get(s);
            dmv.put("resultDataClassMapp", "resultDataClassMapp.put(\"" + s + "\"," + names + ".class);");
        }
        // The provider's source is taken as the target form id; the L suffix makes the rendered
        // value a Java long literal, e.g. source 42 renders 42L.
        if (provider != null) {
            dmv.put("targetFormId", provider.getSource() + "L");
        } else {
            dmv.put("targetFormId", targetId + "L");
        }
        dmv.put("toRelationAttr", resultFiledList.get(0));
        // One resultFieldList.add statement is produced per result key, in the order the keys
        // appear in ext1.
        for (String k : resultFiledList) {
            dmv.put("resultFieldList", "resultFieldList.add(\"" + k + "\");");
        }
        for (Map<String, String> t : ext) {
            for (Entry<String, String> k : t.entrySet()) {
                dmv.put(k.getKey(), k.getValue());
            }
        }
        // conditionName is the one value this variant adds over the system relation generator.
        dmv.put("conditionName", conditionName);
        // All placeholders are filled from dmv to produce the method body text.
        String content = TemplateFormatUtls.convert(template, dmv);
        TemplateVo result = new TemplateVo();
        result.setContent(content);
        // The user variant declares the same imports as the system variant.
        result.setDependences(this.getUserRelationDepends());
        return result;
    }

    /**
     * Same steps as the user-relation generator, using sysRelationImplTemplate_1.txt and without a
     * conditionName value.
     */
    private TemplateVo generateSysRelationContent(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) {  // 生成系统默认关联方法的生成器
        InputStream is = this.getClass().getResourceAsStream("sysRelationImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String exit1 = entity.getExt1();
        String businessId = entity.getBusinessId();
        String version = entity.getVersionId();
        String targetId = String.valueOf(entity.getFormId());
        List<String> resultFiledList = new ArrayList<String>();
        // A null ext1, or one whose parse yields no resultKey entries, leaves the list empty.
        if (exit1 != null) {  // ext1中的resultKey存放着要返回的字段
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> resultKey = (List<Object>) extMapp.get("resultKey");// 第一个字段用作目标表单中的关联字段
                if (resultKey != null) {
                    for (Object temp : resultKey) {
                        resultFiledList.add(temp.toString());
                    }
                }
            }
        }
        List<Map<String, String>> ext = new ArrayList<Map<String, String>>();
        Map<String, String> e = new HashMap<String, String>();
        // The RELATION type is used for the name lookup here as well, so both relation variants
        // resolve class names the same way.
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.RELATION); // 取得模版中使用的类的Entity，Define名字
        e.put("resultListItemEntityName", objectNames.get("resultListItemEntityName"));
        e.put("resultListDefineName", objectNames.get("resultListDefineName"));
        ext.add(e);
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        // One resultDataClassMapp.put statement per result key, using the class name found for
        // that key.
        for (String s : resultFiledList) {
            String names = objectNames.get(s);
            dmv.put("resultDataClassMapp", "resultDataClassMapp.put(\"" + s + "\"," + names + ".class);");
        }
        if (provider != null) {
            dmv.put("targetFormId", provider.getSource() + "L");
        } else {
            dmv.put("targetFormId", targetId + "L");
        }
        // Throws IndexOutOfBoundsException when ext1 is null or yields no resultKey entries,
        // because the list is then empty.
        dmv.put("toRelationAttr", resultFiledList.get(0));
        for (String k : resultFiledList) {
            dmv.put("resultFieldList", "resultFieldList.add(\"" + k + "\");");
        }
        for (Map<String, String> t : ext) {
            for (Entry<String, String> k : t.entrySet()) {
                dmv.put(k.getKey(), k.getValue());
            }
        }
        // Rendered once all values are in dmv; the result text is the method body.
        String content = TemplateFormatUtls.convert(template, dmv);
        TemplateVo result = new TemplateVo();
        result.setContent(content);
        // These imports go with the body so the generated class can compile against the types it
        // names.
        result.setDependences(this.getSysRelationDepends());
        return result;
    }

    /**
     * Relation methods of either kind need the same imports.
     */
    public Set<String> getUserRelationDepends() {
        return this.getSysRelationDepends();
    }

    /**
     * Fully qualified imports needed by the generated update body; the set carries no order.
     */
    public Set<String> getUpdateDepends() {  // 获取修改表单数据方法的包依赖
        Set<String> result = new HashSet<String>();
        result.add("java.util.ArrayList");
        result.add("java.util.List");
        result.add("java.util.Map");
        result.add("java.util.Map.Entry");
        result.add("com.rentedex.cap4.magic.execute.internal.MagicHandleCAP3FormUtils");
        result.add("com.rentedex.cap4.magic.convertor.MagicProviderDefaultConvertor");
        result.add("com.rentedex.cap4.magic.utils.MagicHandleFormUtils");
        result.add("com.rentedex.cap4.magic.utils.UpdateArgsEntity");
        result.add("com.rentedex.ctp.common.AppContext");
        result.add("com.rentedex.ctp.form.bean.FormAuthViewBean");
        result.add("com.rentedex.ctp.form.bean.FormBean");
        result.add("com.rentedex.ctp.form.service.FormCacheManager");
        result.add("com.rentedex.ctp.util.ParamUtil");
        result.add("com.rentedex.ctp.util.Strings");
        result.add("com.rentedex.ctp.form.util.Enums.FieldType");
        result.add("java.math.BigDecimal");
        result.add("com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        result.add("com.rentedex.ctp.form.util.FormTriggerUtil");
        return result;
    }

    /**
     * Query bodies need their own imports plus every import of the create body, merged into one
     * set so shared names appear once.
     */
    public Set<String> getQueryDepends() { // 获取查询表单数据方法的包依赖
        Set<String> result = new HashSet<String>();
        result.add("java.math.BigDecimal");
        result.add("java.util.ArrayList");
        result.add("java.util.HashMap");
        result.add("java.util.List");
        result.add("java.util.Map");
        result.add("java.util.Map.Entry");
        result.add("com.rentedex.cap4.magic.execute.internal.MagicHandleCAP3FormUtils");
        result.add("com.rentedex.cap4.magic.utils.MagicHandleFormUtils");
        result.add("com.rentedex.ctp.common.AppContext");
        result.add("com.rentedex.ctp.form.bean.FormBean");
        result.add("com.rentedex.ctp.form.bean.FormDataMasterBean");
        result.add("com.rentedex.ctp.form.bean.FormDataSubBean");
        result.add("com.rentedex.ctp.form.bean.FormFieldBean");
        result.add("com.rentedex.ctp.form.service.FormCacheManager");
        result.add("com.rentedex.ctp.form.util.Enums.FieldType");
        result.add("com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        result.addAll(this.getCreateUnFlowDepends());
        return result;
    }

    /**
     * Flow and non-flow create bodies share one import set.
     */
    public Set<String> getCreateFlowDepends() {
        return this.getCreateUnFlowDepends();
    }

    /**
     * FormAuthViewBean is added twice; the HashSet keeps one copy.
     */
    public Set<String> getCreateUnFlowDepends() {  // 获取新增表单数据方法的包依赖
        Set<String> result = new HashSet<String>();
        result.add("java.util.ArrayList");
        result.add("java.util.HashMap");
        result.add("java.util.LinkedHashMap");
        result.add("java.util.List");
        result.add("java.util.Map");
        result.add("java.util.Set");
        result.add("com.rentedex.ctp.form.bean.FormBindAuthBean");
        result.add("com.rentedex.ctp.form.bean.FormBindAuthBean.AuthName");
        result.add("com.rentedex.cap4.magic.execute.internal.MagicHandleCAP3FormUtils");
        result.add("com.rentedex.cap4.magic.utils.MagicHandleFormUtils");
        result.add("com.rentedex.ctp.common.AppContext");
        result.add("com.rentedex.ctp.common.exceptions.BusinessException");
        result.add("com.rentedex.ctp.common.po.template.CtpTemplate");
        result.add("com.rentedex.ctp.common.template.manager.TemplateManager");
        result.add("com.rentedex.ctp.form.bean.FormAuthViewBean");
        result.add("com.rentedex.ctp.form.bean.FormBean");
        result.add("com.rentedex.ctp.form.bean.FormDataMasterBean");
        result.add("com.rentedex.ctp.form.bean.FormDataSubBean");
        result.add("com.rentedex.ctp.form.bean.FormFieldBean");
        result.add("com.rentedex.ctp.form.bean.FormTableBean");
        result.add("com.rentedex.ctp.form.service.FormCacheManager");
        result.add("com.rentedex.ctp.form.util.Enums");
        result.add("com.rentedex.ctp.form.util.FormUtil");
        result.add("com.rentedex.ctp.util.DateUtil");
        result.add("com.rentedex.ctp.util.ParamUtil");
        result.add("com.rentedex.ctp.util.Strings");
        result.add("com.rentedex.ctp.workflow.exception.BPMException");
        result.add("java.sql.SQLException");
        result.add("com.rentedex.ctp.workflow.wapi.WorkflowApiManager");
        result.add("com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        result.add("com.rentedex.ctp.form.util.Enums.FormAuthorizationType");
        result.add("com.rentedex.cap4.magic.convertor.MagicProviderDefaultConvertor");
        result.add("com.rentedex.ctp.form.bean.FormAuthViewBean");
        result.add("com.rentedex.ctp.form.util.FormTriggerUtil");
        return result;
    }

    /**
     * Also serves user relation methods through getUserRelationDepends.
     */
    private Set<String> getSysRelationDepends() { // 取得表单关联方法的包依赖
        Set<String> result = new HashSet<String>();
        result.add(" com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        result.add(" java.util.ArrayList");
        result.add(" java.util.HashMap");
        result.add(" java.util.List");
        result.add(" java.util.Map");
        result.add(" com.alibaba.fastjson.JSONObject");
        result.add(" com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager");
        result.add(" com.rentedex.cap4.magic.execute.internal.MagicHandleCAP3FormUtils");
        result.add(" com.rentedex.cap4.magic.convertor.MagicProviderDefaultConvertor");
        result.add(" com.rentedex.cap4.magic.utils.MagicHandleFormUtils");
        result.add(" com.rentedex.ctp.common.AppContext");
        result.add(" com.rentedex.ctp.common.ctpenumnew.manager.EnumManager");
        result.add(" com.rentedex.ctp.common.exceptions.BusinessException");
        result.add(" com.rentedex.ctp.form.bean.FormBean");
        result.add(" com.rentedex.ctp.form.bean.FormFieldBean");
        result.add(" com.rentedex.ctp.form.service.FormCacheManager");
        result.add(" com.rentedex.ctp.util.FlipInfo");
        return result;
    }

    /**
     * Chooses the create template by the target form's type: process forms get the flow body,
     * base-info and management forms get the non-flow body, and a missing provider, non-numeric
     * source, uncached form or any other type gets the stub body return null; with no
     * dependencies. Business id and version are set on the result in every case.
     */
    private TemplateVo generateCreateContent(Metadata metadata, MagicInterfaceDefineEntity service, MagicServiceProviderPO provider) {
        TemplateVo vo = new TemplateVo();
        vo.setBusinessId(service.getBusinessId());
        vo.setVersion(service.getVersionId());
        if (provider == null) {
            vo.setContent("return null;");
        }
        // A null provider falls back to an empty source before the numeric check, so
        // Long.parseLong below only runs on a source that passed that check.
        String source = provider == null ? "" : provider.getSource();
        if (!MagicPrivateUtils.isNumeric(source)) {
            vo.setContent("return null;");
        } else {
            // The numeric source is looked up as a form id in the form cache.
            FormBean formBean = formCacheManager.getForm(Long.parseLong(source));
            if (formBean == null) {
                vo.setContent("return null;");
            } else if (formBean.getFormType() == Enums.FormType.processesForm.getKey()) {
                vo.setContent(this.generateCreateFlowContent(metadata, service, provider, formBean));
                vo.setDependences(this.getCreateFlowDepends());
            } else if (formBean.getFormType() == Enums.FormType.baseInfo.getKey() || formBean.getFormType() == Enums.FormType.manageInfo.getKey()) {
                vo.setContent(this.generateCreateUnflowContent(metadata, service, provider, formBean));
                vo.setDependences(this.getCreateUnFlowDepends());
            } else {
                // Form types other than the three handled get the stub body.
                vo.setContent("return null;");
            }
        }
        return vo;
    }

    /**
     * Builds the non-flow create body. The fillback names in ext1 are resolved against the form
     * and grouped by owning table. Each master field renders the field-assignment snippet, and
     * each sub table renders a block that loops over the argument's row list, creates a sub-row
     * bean, assigns its fields with the same snippet and records the new row id under the row's
     * source id in toSub. The snippets go under assignDataContent before the outer template is
     * rendered.
     */
    private String generateCreateUnflowContent(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider, FormBean formBean) {
        InputStream is = this.getClass().getResourceAsStream("triggerCreateUnflowImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String bid = entity.getBusinessId();
        String vid = entity.getVersionId();
        DataMagicMatchValue match = new DataMagicMatchValue();
        String ext1 = entity.getExt1();
        long toFormId = formBean.getId();
        // The cached form's own id, rendered as a long literal, is the target here; the provider
        // source is not read again.
        match.put("formId", toFormId + "L");
        List<String> fieldList = new ArrayList<String>();
        // A blank ext1 leaves fieldList empty, so no assignment snippets are produced.
        if (StringUtils.isNotBlank(ext1)) {
            Map<String, Object> extMapper = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
            if (extMapper != null) { // ext1中的fillback存放着表单新增数据方法的所有字段
                List<Object> fields = (List<Object>) extMapper.get("fillback");
                if (fields != null) {
                    for (Object temp : fields) {
                        fieldList.add(temp.toString());
                    }
                }
            }
        }
        // Maps each form table name to the argument property carrying its rows; that property name
        // gives both the getter and, through argsAttrMap, the row type.
        Map<String, String> toTableMapping = MagicHandleFormUtils.getFormTableMapping(entity.getBusinessId(), entity.getVersionId(), entity.getMethodName(), true);
        Map<String, Set<FormFieldBean>> fillBackFieldBean = new HashMap<String, Set<FormFieldBean>>();
        // Names not found on the form are skipped; the rest are bucketed by owner table. Example:
        // fillback [field1, field5] with field1 on the master table and field5 on a sub table
        // gives two buckets of one field each.
        for (String fieldName : fieldList) {
            FormFieldBean currentFieldBean = formBean.getFieldBeanByName(fieldName);
            if (currentFieldBean == null)
                continue;
            String ownerTableName = currentFieldBean.getOwnerTableName();
            Set<FormFieldBean> tempFieldSet = fillBackFieldBean.get(ownerTableName);
            if (tempFieldSet == null) {
                tempFieldSet = new HashSet<FormFieldBean>();
                fillBackFieldBean.put(ownerTableName, tempFieldSet);
            }
            tempFieldSet.add(currentFieldBean);
        }
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
        match.put("returnEntityName", objectNames.get("returnEntityName"));
        // The argument class name is derived from the service ids and the full fillback list,
        // including names the form did not resolve.
        String argsFormData = MagicPrivateUtils.getArgsObjName(bid, vid, fieldList);
        match.put("formDataEntityName", argsFormData);
        match.put("businessId", entity.getBusinessId());
        match.put("versionId", entity.getVersionId());
        match.put("methodName", entity.getMethodName());
        FormTableBean masterTableBean = formBean.getMasterTableBean();
        // Removing the master bucket leaves only sub-table buckets in the map for the loop below.
        Set<FormFieldBean> masterFieldList = fillBackFieldBean.remove(masterTableBean.getTableName());
        // Per-field snippet: ${temp} names the source object and ${datamasterBean} the bean
        // receiving values. Attachment fields get a new sub reference stored in place of the raw
        // value, and every field is recorded through fillMapLocateMap with ${newSubDataBean} as
        // the row bean.
        String matserTemplate = "Object ${fieldName} = ${temp}.get${UpperFieldName}();${lineSeparator}FormFieldBean ${fieldName}Bean = toFormBean.getFieldBeanByName(${doubleQuote}${fieldName}${doubleQuote});${lineSeparator}if(${fieldName}Bean != null && ${fieldName}Bean.isAttachment(true, true)) {${lineSeparator}Long newSub = MagicHandleCAP3FormUtils.getAttchSubReference(false, attachmentMap, ${fieldName}Bean, null, null, ${fieldName});${lineSeparator}" + "${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote}, newSub);${lineSeparator} } else {${lineSeparator}" + "  ${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote},  ${fieldName});${lineSeparator} }${lineSeparator}" + "MagicHandleCAP3FormUtils.fillMapLocateMap(${fieldName}Bean,${fieldName}, mapLocateIdMap, ${newSubDataBean});";
        if (masterFieldList != null && !masterFieldList.isEmpty()) {
            for (FormFieldBean temp : masterFieldList) {
                // A fresh match per field; on the master table the snippet reads from temp, writes
                // into datamasterBean and passes null as the sub-row bean.
                DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                String tempName = temp.getName();
                String tempName1 = PrivateUtils.toUpperInitial(tempName);
                masterMatch.put("fieldName", tempName);
                masterMatch.put("UpperFieldName", tempName1);
                masterMatch.put("dataBean", "datamasterBean");
                masterMatch.put("temp", "temp");
                masterMatch.put("datamasterBean", "datamasterBean");
                masterMatch.put("newSubDataBean", "null");
                String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                // Each master field's snippet is put under the same assignDataContent key of the
                // outer match.
                match.put("assignDataContent", content);
            }
        }
        if (!fillBackFieldBean.isEmpty()) {
            Map<String, String> argsAttrMap = MagicPrivateUtils.getArgsAttrMap(metadata, entity, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
            // Sub-table block: its own ${assignDataContent} is filled from subMatch with that
            // table's field snippets, not from the outer match, and each row id is stored as the
            // table variable plus a comma plus the new row id.
            String subTableTemplat = "String ${subTableName} = ${doubleQuote}${subTable}${doubleQuote};FormTableBean ${formTableBeanName} = toFormBean.getTableByTableName(${subTableName});fillSubTables.add(${subTableName});${lineSeparator}"
                    + "List<${subMetaType}> ${tempsubName}= temp.get${upperSubObjName}(); if(${tempsubName} != null){for(${subMetaType} ${temp} : ${tempsubName}){FormDataSubBean ${subData} = new FormDataSubBean(authViewBean,${formTableBeanName}, datamasterBean, true);"
                    + "${subData}.addFieldValue(Enums.SubTableField.formmain_id.getKey(),datamasterBean.getId());${assignDataContent} " + "Map<String, Object> ${toSubTemp} = toSub.get(String.valueOf(${temp}.getSourceDataId()));"
                    + "if(${toSubTemp} == null) {" + "    ${toSubTemp} = new HashMap<String, Object>();" + "    toSub.put(String.valueOf(${temp}.getSourceDataId()),${toSubTemp});" + "}" + "${toSubTemp}.put(${subTableName}, "
                    + "${subTableName}+${doubleQuote}," + "${doubleQuote}" + " + ${subData}.getId());datamasterBean.addSubData(${subTableName}, ${subData});}}";
            for (Entry<String, Set<FormFieldBean>> sub : fillBackFieldBean.entrySet()) {
                // Random suffixes give each sub-table block its own local variable names, e.g.
                // sub123 and form456, because several blocks are emitted into one generated
                // method.
                String subTableName = "sub" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String formTableBeanName = "form" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String subData = "subData" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String tempsubName = "temp" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String temp = "ft" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String toSubTemp = "toSub" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                DataMagicMatchValue subMatch = new DataMagicMatchValue();
                subMatch.put("subTableName", subTableName);
                subMatch.put("toSubTemp", toSubTemp);
                subMatch.put("formTableBeanName", formTableBeanName);
                subMatch.put("subData", subData);
                subMatch.put("tempsubName", tempsubName);
                subMatch.put("temp", temp);
                Set<FormFieldBean> subFieldBeans = sub.getValue();
                String key = sub.getKey();
                // key is the sub table name; its mapped property supplies the getter, e.g.
                // property formson1 renders temp.getFormson1().
                if (subFieldBeans != null && !subFieldBeans.isEmpty()) {
                    subMatch.put("subTable", key);
                    subMatch.put("upperSubObjName", PrivateUtils.toUpperInitial(toTableMapping.get(key)));
                    for (FormFieldBean f : subFieldBeans) {
                        DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                        String tempName = f.getName();
                        String tempName1 = PrivateUtils.toUpperInitial(tempName);
                        masterMatch.put("fieldName", tempName);
                        masterMatch.put("UpperFieldName", tempName1);
                        // Inside a sub block the snippet reads from the loop variable and writes
                        // into the new sub-row bean, which is also passed to fillMapLocateMap.
                        masterMatch.put("dataBean", subData);
                        masterMatch.put("temp", temp);
                        masterMatch.put("newSubDataBean", subData);
                        masterMatch.put("datamasterBean", subData);
                        String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                        subMatch.put("assignDataContent", content);
                    }
                    // The row type is looked up through the same mapped property name in the
                    // argument attribute map.
                    subMatch.put("subMetaType", argsAttrMap.get(toTableMapping.get(key)));
                    String assignDataContent = TemplateFormatUtls.convert(subTableTemplat, subMatch);
                    // Each rendered sub-table block is put under the outer assignDataContent key,
                    // like the master snippets.
                    match.put("assignDataContent", assignDataContent);
                }
            }
        }
        // Rendered last, so the formId, names and assignment content collected above all reach the
        // template.
        String content = TemplateFormatUtls.convert(template, match);
        return content;
    }

    /**
     * Flow-form counterpart of generateCreateUnflowContent, with the same grouping and snippets
     * rendered into triggerCreateFlowImplTemplate_1.txt. It differs in taking formId from the
     * provider source when a provider is given, falling back to the cached form's id.
     */
    private String generateCreateFlowContent(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider, FormBean formBean) {
        InputStream is = this.getClass().getResourceAsStream("triggerCreateFlowImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String bid = entity.getBusinessId();
        String vid = entity.getVersionId();
        DataMagicMatchValue match = new DataMagicMatchValue();
        String ext1 = entity.getExt1();
        long toFormId = formBean.getId();
        List<String> fieldList = new ArrayList<String>();
        // A blank ext1 leaves fieldList empty, so neither master nor sub snippets are produced.
        if (StringUtils.isNotBlank(ext1)) {
            Map<String, Object> extMapper = (Map<String, Object>) JSONUtil.parseJSONString(ext1, Map.class);
            if (extMapper != null) {
                List<Object> fields = (List<Object>) extMapper.get("fillback");
                if (fields != null) {
                    for (Object temp : fields) {
                        fieldList.add(temp.toString());
                    }
                }
            }
        }
        // generateCreateContent reaches this method only with a provider whose source passed the
        // numeric check.
        if (provider != null) {
            match.put("formId", provider.getSource() + "L");
        } else {
            match.put("formId", toFormId + "L");
        }
        // Table-to-property mapping, used below for getter names and row types exactly as in the
        // non-flow body.
        Map<String, String> toTableMapping = MagicHandleFormUtils.getFormTableMapping(entity.getBusinessId(), entity.getVersionId(), entity.getMethodName(), true);
        Map<String, Set<FormFieldBean>> fillBackFieldBean = new HashMap<String, Set<FormFieldBean>>();

        // Unresolved names are skipped and the rest are bucketed by owner table, as in the
        // non-flow body.
        for (String fieldName : fieldList) {
            FormFieldBean currentFieldBean = formBean.getFieldBeanByName(fieldName);
            if (currentFieldBean == null)
                continue;
            String ownerTableName = currentFieldBean.getOwnerTableName();
            Set<FormFieldBean> tempFieldSet = fillBackFieldBean.get(ownerTableName);
            if (tempFieldSet == null) {
                tempFieldSet = new HashSet<FormFieldBean>();
                fillBackFieldBean.put(ownerTableName, tempFieldSet);
            }
            tempFieldSet.add(currentFieldBean);
        }
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
        match.put("returnEntityName", objectNames.get("returnEntityName"));
        String argsFormData = MagicPrivateUtils.getArgsObjName(bid, vid, fieldList);
        match.put("formDataEntityName", argsFormData);
        match.put("businessId", entity.getBusinessId());
        match.put("versionId", entity.getVersionId());
        match.put("methodName", entity.getMethodName());
        FormTableBean masterTableBean = formBean.getMasterTableBean();
        // The master bucket is removed so that only sub-table buckets remain for the loop further
        // down.
        Set<FormFieldBean> masterFieldList = fillBackFieldBean.remove(masterTableBean.getTableName());
        String matserTemplate = "Object ${fieldName} = ${temp}.get${UpperFieldName}();${lineSeparator}FormFieldBean ${fieldName}Bean = toFormBean.getFieldBeanByName(${doubleQuote}${fieldName}${doubleQuote});${lineSeparator}if(${fieldName}Bean != null &&" + "${fieldName}Bean.isAttachment(true, true)) {${lineSeparator}" + "Long newSub = MagicHandleCAP3FormUtils.getAttchSubReference(false, attachmentMap, ${fieldName}Bean, null, null, ${fieldName});${lineSeparator}" + "${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote}, newSub);${lineSeparator} } else {${lineSeparator}" + "  ${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote},  ${fieldName});${lineSeparator} }${lineSeparator}" + "MagicHandleCAP3FormUtils.fillMapLocateMap(${fieldName}Bean,${fieldName}, mapLocateIdMap, ${newSubDataBean});";
        if (masterFieldList != null && !masterFieldList.isEmpty()) {
            // Master fields read from temp and write into datamasterBean, with null as the sub-row
            // bean.
            for (FormFieldBean temp : masterFieldList) {
                DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                String tempName = temp.getName();
                String tempName1 = PrivateUtils.toUpperInitial(tempName);
                masterMatch.put("fieldName", tempName);
                masterMatch.put("UpperFieldName", tempName1);
                masterMatch.put("dataBean", "datamasterBean");
                masterMatch.put("temp", "temp");
                masterMatch.put("datamasterBean", "datamasterBean");
                masterMatch.put("newSubDataBean", "null");
                String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                match.put("assignDataContent", content);
            }
        }
        if (!fillBackFieldBean.isEmpty()) {
            Map<String, String> argsAttrMap = MagicPrivateUtils.getArgsAttrMap(metadata, entity, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
            // Same block as the non-flow version, apart from line separators between its first
            // statements.
            String subTableTemplat = "String ${subTableName} = ${doubleQuote}${subTable}${doubleQuote};${lineSeparator}FormTableBean ${formTableBeanName} = toFormBean.getTableByTableName(${subTableName});${lineSeparator}fillSubTables.add(${subTableName});${lineSeparator}List<${subMetaType}> ${tempsubName}= temp.get${upperSubObjName}(); "
                    + "if(${tempsubName} != null){for(${subMetaType} ${temp} : ${tempsubName}){FormDataSubBean ${subData} = new FormDataSubBean(authViewBean,${formTableBeanName}, datamasterBean, true);"
                    + "${subData}.addFieldValue(Enums.SubTableField.formmain_id.getKey(),datamasterBean.getId());${assignDataContent} " + "Map<String, Object> ${toSubTemp} = toSub.get(String.valueOf(${temp}.getSourceDataId()));"
                    + "if(${toSubTemp} == null) {" + "    ${toSubTemp} = new HashMap<String, Object>();" + "    toSub.put(String.valueOf(${temp}.getSourceDataId()),${toSubTemp});" + "}" + "${toSubTemp}.put(${subTableName}, "
                    + "${subTableName}+${doubleQuote}," + "${doubleQuote}" + " + ${subData}.getId());datamasterBean.addSubData(${subTableName}, ${subData});}}";
            // Random local names per sub table, as in the non-flow generator.
            for (Entry<String, Set<FormFieldBean>> sub : fillBackFieldBean.entrySet()) {
                String subTableName = "sub" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String formTableBeanName = "form" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String subData = "subData" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String tempsubName = "temp" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String temp = "ft" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                String toSubTemp = "toSub" + PrivateUtils.randomInt(Integer.MAX_VALUE);
                DataMagicMatchValue subMatch = new DataMagicMatchValue();
                subMatch.put("subTableName", subTableName);
                subMatch.put("formTableBeanName", formTableBeanName);
                subMatch.put("toSubTemp", toSubTemp);
                subMatch.put("subData", subData);
                subMatch.put("tempsubName", tempsubName);
                subMatch.put("temp", temp);
                Set<FormFieldBean> subFieldBeans = sub.getValue();
                String key = sub.getKey();
                if (subFieldBeans != null && !subFieldBeans.isEmpty()) {
                    subMatch.put("subTable", sub.getKey());
                    subMatch.put("upperSubObjName", PrivateUtils.toUpperInitial(toTableMapping.get(key)));
                    // Sub fields read from the loop variable and write into the new sub-row bean.
                    for (FormFieldBean f : subFieldBeans) {
                        DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                        String tempName = f.getName();
                        String tempName1 = PrivateUtils.toUpperInitial(tempName);
                        masterMatch.put("fieldName", tempName);
                        masterMatch.put("UpperFieldName", tempName1);
                        masterMatch.put("dataBean", subData);
                        masterMatch.put("temp", temp);
                        masterMatch.put("datamasterBean", subData);
                        masterMatch.put("newSubDataBean", subData);
                        String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                        subMatch.put("assignDataContent", content);
                    }
                    // The row type comes from argsAttrMap through the table's mapped property
                    // name.
                    subMatch.put("subMetaType", argsAttrMap.get(toTableMapping.get(key)));
                    String assignDataContent = TemplateFormatUtls.convert(subTableTemplat, subMatch);
                    match.put("assignDataContent", assignDataContent);
                }
            }
        }
        // Placeholders are filled from match to give the flow create body.
        return TemplateFormatUtls.convert(template, match);
    }

    private TemplateVo generateQueryContent(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) { // 生成查询表单方法的方法的生成器
        InputStream is = this.getClass().getResourceAsStream("queryImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        // Only the service ids, the return and field-value entity names and the target form id
        // feed the query template; ext1 is not read.
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        // The feedBackItemValue entry of objectNames is passed to the template as fieldValueObj.
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.QUERY);
        dmv.put("returnEntityName", objectNames.get("returnEntityName"));
        dmv.put("fieldValueObj", objectNames.get("feedBackItemValue"));
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        // The provider's source is the target form id; without a provider the stub body is returned.
        if (provider == null) {
            TemplateVo stub = new TemplateVo();
            stub.setContent("return null;");
            return stub;
        }
        // Rendered as a long literal from the provider source, e.g. 42 becomes 42L.
        dmv.put("formId", provider.getSource() + "L");
        TemplateVo result = new TemplateVo();
        String content = TemplateFormatUtls.convert(template, dmv);
        result.setContent(content);
        // Query bodies carry their own imports plus the create imports.
        result.setDependences(this.getQueryDepends());
        return result;
    }

    private TemplateVo generateUpdateContent(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) { // 生成修改表单数据方法的生成器
        // The provider's source must parse as a long form id. A null provider yields the stub
        // body, and a non-numeric source throws here, before any template is read.
        if (provider == null) {
            TemplateVo stub = new TemplateVo();
            stub.setContent("return null;");
            return stub;
        }
        long toFormId = Long.parseLong(provider.getSource());
        // An uncached form id also yields the stub body.
        FormBean formBean = formCacheManager.getForm(toFormId);
        if (formBean == null) {
            TemplateVo result = new TemplateVo();
            result.setContent("return null;");
            return result;
        }
        InputStream is = this.getClass().getResourceAsStream("triggerUpdateImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        // Values for the update template placeholders, starting with the service ids and method
        // name.
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        String businessId = entity.getBusinessId();
        String versionId = entity.getVersionId();
        String exit1 = entity.getExt1();
        List<String> fillback = new ArrayList<String>();
        List<String> condition = new ArrayList<String>();
        // A missing condition or fillback key leaves that list empty; both lists still produce
        // argument class names below.
        if (exit1 != null) {  // ext1中存放着查询条件和修改数据的字段
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> conditionArray = (List<Object>) extMapp.get("condition");
                if (conditionArray != null) {
                    for (Object temp : conditionArray) {
                        condition.add(temp.toString());
                    }
                }
                List<Object> fillBackArray = (List<Object>) extMapp.get("fillback");
                if (fillBackArray != null) {
                    for (Object temp : fillBackArray) {
                        fillback.add(temp.toString());
                    }
                }
            }
        }
        // The argument class for the written values comes from the full fillback list, before any
        // filtering against the form.
        String fillBackEntityName = MagicPrivateUtils.getArgsObjName(businessId, versionId, fillback);
        Map<String, Set<FormFieldBean>> fillBackFieldBean = new HashMap<String, Set<FormFieldBean>>();
        // Names not found on the form are skipped; the rest are bucketed by owner table.
        for (String fieldName : fillback) {
            FormFieldBean currentFieldBean = formBean.getFieldBeanByName(fieldName);
            if (currentFieldBean == null)
                continue;
            String ownerTableName = currentFieldBean.getOwnerTableName();
            Set<FormFieldBean> tempFieldSet = fillBackFieldBean.get(ownerTableName);
            if (tempFieldSet == null) {
                tempFieldSet = new HashSet<FormFieldBean>();
                fillBackFieldBean.put(ownerTableName, tempFieldSet);
            }
            tempFieldSet.add(currentFieldBean);
        }
        FormTableBean masterTableBean = formBean.getMasterTableBean();
        // Master fields render addMaster statements; the remaining buckets are sub tables.
        Set<FormFieldBean> masterFieldList = fillBackFieldBean.remove(masterTableBean.getTableName());
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
        // Each master field becomes a read from the fill argument and an addMaster call on
        // fillBack, e.g. field1 renders Object field1 = fill.getField1();
        // fillBack.addMaster("field1", field1);.
        String matserTemplate = "Object ${fieldName} = ${temp}.get${UpperFieldName}();${lineSeparator}${dataBean}.addMaster(${doubleQuote}${fieldName}${doubleQuote}, ${fieldName});";
        if (masterFieldList != null && !masterFieldList.isEmpty()) {
            // One match object is reused across fields and cleared after each render, so no value
            // carries over to the next field.
            DataMagicMatchValue masterMatch = new DataMagicMatchValue();
            for (FormFieldBean temp : masterFieldList) {
                String tempName = temp.getName();
                String tempName1 = PrivateUtils.toUpperInitial(tempName);
                masterMatch.put("fieldName", tempName);
                masterMatch.put("UpperFieldName", tempName1);
                masterMatch.put("dataBean", "fillBack");
                masterMatch.put("temp", "fill");
                String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                dmv.put("fillBackContent", content);
                masterMatch.clear();
            }
        }
        // Maps owner table names to argument property names, which also serve as the objectNames
        // keys for row class names.
        Map<String, String> formTableMapping = MagicHandleFormUtils.getFormTableMapping(businessId, versionId, entity.getMethodName(), true);
        // For each row in the property's list, the generated code copies the row bean into a map
        // with ParamUtil.beanToMap and adds it to fillBack under the table that its own
        // formTableMapping gives for the property name.
        String subTemplate = " List<${subObjEntity}> ${subTableName} = fill.get${UppersubTableName}();" +
                "if (${subTableName} != null) {" + "    for (${subObjEntity} temp : ${subTableName}) {" + "        Map<String, Object> map = new HashMap<String, Object>();" + "        ParamUtil.beanToMap(temp, map,true,DateUtil.YMDHMS_PATTERN);" + "        fillBack.addSub(formTableMapping.get(${doubleQuote}${subTableName}${doubleQuote}), map);" + "    }" + "}";
        DataMagicMatchValue subMatch = new DataMagicMatchValue();
        for (Entry<String, Set<FormFieldBean>> subEntity : fillBackFieldBean.entrySet()) {
            String key = subEntity.getKey();
            // A table without a mapped property, with an empty bucket or with no row class name is
            // skipped.
            key = formTableMapping.get(key);
            Set<FormFieldBean> value = subEntity.getValue();
            String subObjEntity = objectNames.get(key);
            if (key != null && value != null && !value.isEmpty() && !Strings.isBlank(subObjEntity)) {
                subMatch.put("subTableName", key);
                subMatch.put("UppersubTableName", PrivateUtils.toUpperInitial(key));
                subMatch.put("subObjEntity", subObjEntity);
                // Each sub snippet is put under the fillBackContent key, the same key used for
                // master snippets.
                dmv.put("fillBackContent", TemplateFormatUtls.convert(subTemplate, subMatch));
                subMatch.clear();
            }
        }
        dmv.put("returnEntityName", objectNames.get("returnEntityName"));
        if (provider != null) {
            dmv.put("formId", provider.getSource() + "L");
        } else {
            dmv.put("formId", toFormId + "L");
        }
        dmv.put("formDataEntityName", fillBackEntityName);
        // The condition argument class is derived from the condition list in the same way.
        dmv.put("conditionEntityName", MagicPrivateUtils.getArgsObjName(businessId, versionId, condition));
        TemplateVo result = new TemplateVo();
        String content = TemplateFormatUtls.convert(template, dmv);
        result.setContent(content);
        // Imports matching the types named in the update body.
        result.setDependences(this.getUpdateDepends());
        return result;
    }

    /**
     * Enabled when either the form or the formBiz plugin is present; the DEFAULT_FORM_CAP3
     * identity matches the subtype that loadAllServices filters on.
     */
    @Override
    public OutServiceInfo getServiceInfo() { // 对外服务元素定义/CAP3应用/表单接口，的基本信息
        OutServiceInfo info = new OutServiceInfo();
        info.setName("业务生成器/表单应用");
        info.setIdentity(MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType());
        boolean formBiz = AppContext.hasPlugin("formBiz");
        boolean form = AppContext.hasPlugin("form");
        info.setEnabled(form || formBiz);
        info.setSort(2);
        return info;
    }

    /**
     * Returns a flat, pre-ordered list: the root summary, then tree nodes depth first, then an
     * 'other' group holding definitions whose form or category could not be resolved. A type other
     * than the three handled leaves serviceType empty, and that empty list is passed to
     * loadDefines. A BusinessException is logged and whatever was collected so far is returned.
     */
    @Override
    public List<ServiceSummary> loadAllServices(int type, ServicesCategoryTree categoryTree, ServiceQueryCondition queryCondition) { // 获取本位置下所有Service的概要信息，包含分类
        // formBiz和form插件都不存在时不查询
        String conditon = queryCondition.getCondition();
        List<MagicEnums.BusinessMethodType> serviceType = new ArrayList<MagicEnums.BusinessMethodType>();
        List<ServiceSummary> result = new ArrayList<ServiceSummary>();
        // Fixed id shared by the 'other' group entry and the parentId of every summary placed in
        // it.
        String otherParentId = "123456";
        boolean formBiz = AppContext.hasPlugin("formBiz");
        boolean form = AppContext.hasPlugin("form");
        if (!formBiz && !form) {
            return Collections.emptyList();
        }
        try {
            // RELATION is included with both relation list types, in line with the shared handling
            // in generateMethodContent.
            if (type == MagicEnums.BusinessMethodType.RELATION_SYS.getType()) {
                serviceType.add(MagicEnums.BusinessMethodType.RELATION_SYS);
                serviceType.add(MagicEnums.BusinessMethodType.RELATION);
            } else if (type == MagicEnums.BusinessMethodType.RELATION_USER.getType()) {
                serviceType.add(MagicEnums.BusinessMethodType.RELATION_USER);
                serviceType.add(MagicEnums.BusinessMethodType.RELATION);
            } else if (type == MagicEnums.BusinessMethodType.OUTERTRGGER.getType()) {
                serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_CREATE);
                serviceType.add(MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
            }

            List<FormTreeNode> nodes = new ArrayList<FormTreeNode>();
            FormTreeNode rootNode = new FormTreeNode();
            // The root's id is the management-form type key as text; the grouping step below skips
            // any node carrying that id.
            rootNode.setId(Enums.FormType.manageInfo.getKey() + "");
            rootNode.setName("表单接口");
            nodes.add(rootNode);
            Map<String, CtpTemplateCategory> catgMap = new HashMap<String, CtpTemplateCategory>();
            List<ServiceSummary> others = new ArrayList<ServiceSummary>();
            // Definitions are filtered by the selected method types and the caller's condition
            // text.
            List<MagicInterfaceDefineEntity> servicesList = magicInterfaceDefineDao.loadDefines(serviceType, conditon);
            ServiceSummary ss = null;
            Map<String, MagicInterfaceDefineEntity> mapper = new HashMap<String, MagicInterfaceDefineEntity>();
            for (MagicInterfaceDefineEntity e : servicesList) {
                // Only definitions with the DEFAULT_FORM_CAP3 subtype are listed.
                if (!MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(e.getSubType())) {
                    continue;
                }
                FormBean fb = formCacheManager.getForm(e.getFormId());
                // Keyed by definition id, the same string later stored as each leaf's formId, so
                // leaves can find their definition.
                mapper.put(String.valueOf(e.getId()), e);
                // Definitions whose form is not cached go to the 'other' group with both ids and
                // the method name.
                if (fb == null) {
                    ss = new ServiceSummary();
                    ss.setBusinessId(e.getBusinessId());
                    ss.setVersion(e.getVersionId());
                    ss.setServiceName(e.getMethodName());
                    ss.setId(String.valueOf(e.getId()));
                    ss.setName(e.getName(AppContext.getLocale()));
                    ss.setParentId(otherParentId);
                    others.add(ss);
                    continue;
                }
                // Forms owned by another user are left out entirely, not moved to 'other'.
                if (fb.getOwnerId() != AppContext.currentUserId()) {
                    continue;
                }
                CtpTemplateCategory currentTemplate = templateManager.getCtpTemplateCategory(fb.getCategoryId());
                // Without a category the summary still goes to 'other', but with no version or
                // service name.
                if (currentTemplate == null) {
                    ss = new ServiceSummary();
                    ss.setBusinessId(e.getBusinessId());
                    ss.setId(String.valueOf(e.getId()));
                    ss.setName(e.getName(AppContext.getLocale()));
                    ss.setParentId(otherParentId);
                    others.add(ss);
                    continue;
                }
                // A flow form is listed when the form plugin is present; every other case,
                // including a flow form without that plugin, is listed only when formBiz is
                // present.
                if (Enums.FormType.processesForm.getKey() == fb.getFormType() && form) {
                    catgMap.put(currentTemplate.getName(), currentTemplate);
                    FormTreeNode node = new FormTreeNode();
                    node.setName(e.getName(AppContext.getLocale()));
                    // Leaf nodes take the category id as id and the category name as parent id;
                    // the formId field holds the definition id, which marks them as leaves.
                    node.setId(currentTemplate.getId().toString());
                    node.setParentId(currentTemplate.getName());
                    node.setFormId(String.valueOf(e.getId()));
                    nodes.add(node);
                } else {
                    if (formBiz == false) {
                        continue;
                    }
                    catgMap.put(currentTemplate.getName(), currentTemplate);
                    FormTreeNode node = new FormTreeNode();
                    node.setName(e.getName(AppContext.getLocale()));
                    node.setId(currentTemplate.getId().toString());
                    node.setParentId(currentTemplate.getName());
                    node.setFormId(String.valueOf(e.getId()));
                    nodes.add(node);
                }
            }
            TreeNodeUtil.getTreeNode4Catg(catgMap, rootNode, nodes, "", catgMap);
            Map<String, List<FormTreeNode>> nodeMapper = new HashMap<String, List<FormTreeNode>>();
            // Every node except the root is grouped under its parentId, preserving list order, for
            // the depth-first pass.
            for (FormTreeNode node : nodes) {
                if (!node.getId().equals(rootNode.getId())) {
                    List<FormTreeNode> childen = nodeMapper.get(node.getParentId());
                    if (childen == null) {
                        childen = new LinkedList<FormTreeNode>();
                        nodeMapper.put(node.getParentId(), childen);
                    }
                    childen.add(node);
                }
            }
            // nodes is emptied and refilled in tree order; a node whose parent chain never reaches
            // the root id is not refilled.
            nodes.clear();
            // 按父子关系从根节点起深度优先重排树节点
            this.sortFormNodes(nodes, rootNode, nodeMapper);
            if (nodes != null && !nodes.isEmpty()) {
                ServiceSummary summary = new ServiceSummary();
                summary.setName(rootNode.getName());
                summary.setParentId(rootNode.getParentId());
                summary.setCategoryId(rootNode.getId());
                summary.setId(rootNode.getId());
                // A node counts as a category when it has no form id.
                summary.setCategory(rootNode.getFormId() == null);
                result.add(summary);
                for (FormTreeNode ftn : nodes) {
                    summary = new ServiceSummary();
                    summary.setName(ftn.getName());
                    summary.setParentId(ftn.getParentId());
                    summary.setCategory(ftn.getFormId() == null);
                    if (summary.isCategory()) {  // 如果是分类
                        summary.setId(ftn.getId());
                    } else {
                        // Leaves take the definition's ids and method name from mapper; if no
                        // definition is found, only name, parent and id are set.
                        MagicInterfaceDefineEntity entry = mapper.get(ftn.getFormId());
                        if (entry != null) {
                            summary.setBusinessId(entry.getBusinessId());
                            summary.setVersion(entry.getVersionId());
                            summary.setServiceName(entry.getMethodName());
                        }
                        // The leaf summary id is the definition id that was stored in the node's
                        // formId.
                        summary.setId(ftn.getFormId());
                    }

                    result.add(summary);
                }
            }
            // The 'other' header is added only when at least one summary was put aside, and it
            // always follows the tree.
            if (!others.isEmpty()) {
                ServiceSummary otherTree = new ServiceSummary();
                otherTree.setId(otherParentId);
                otherTree.setName("其他");
                result.add(otherTree);
                result.addAll(others);
            }
        } catch (BusinessException e) {
            LOGGER.error(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Appends root's descendants to sortedNodes in depth-first pre-order, keeping each child
     * list's order. Each parent's list is removed from the map when it is visited, so an id is
     * expanded at most once and a cycle stops rather than recursing forever. Example: root R with
     * children A and B, where A has child C, yields A, C, B.
     */
    public void sortFormNodes(List<FormTreeNode> sortedNodes, FormTreeNode root, Map<String, List<FormTreeNode>> nodes) {
        List<FormTreeNode> childen = nodes.remove(root.getId());
        if (childen != null && !childen.isEmpty()) {
            for (FormTreeNode child : childen) {
                sortedNodes.add(child);
                this.sortFormNodes(sortedNodes, child, nodes);
            }
        }
    }

    /**
     * Returns null for every input; no provider is resolved here.
     */
    @Override
    public ServiceProvider provider(String businessId, String versionId, String source) { // 依据businessId，versionId和source获取当前生效的Provider
        return null;
    }

    /**
     * Accessors for the collaborators; the setters are how the fields are filled before either
     * entry point is used.
     */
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

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

}
