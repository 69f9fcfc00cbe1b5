/*
 * Generates Java method-body source text for interface methods and the set of class names that
 * source must import. generateMethodContent picks a path by provider: with no provider it returns
 * a body that only returns null; a default-form provider goes to generateMethodContentForForm; any
 * other provider type is passed to the OutService registered in CAP4MagicCacheInitializer. The
 * form path switches on the entity's service type to a generator that reads a classpath template,
 * fills a DataMagicMatchValue with names, ids and rendered code snippets, and renders it with
 * TemplateFormatUtls.convert. The matching get*Depends method then supplies the import set.
 * getDependences returns those same import sets without generating any code. The injected
 * CAP4FormCacheManager is the only shared state; the create, update, distribute and feedback
 * generators load the target form through it.
 */
package com.rentedex.cap4.magic.generator.cap4;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.MagicHandleFormUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.DataMagicException;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.out.service.OutService;
import com.rentedex.datamagic.engine.template.DataMagicMatchValue;
import com.rentedex.datamagic.engine.template.TemplateFormatUtls;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.songjian.utils.StreamUtils;

public class Cap4ImplGenerateManager implements ICAP4ImplGenerateManager {

    /**
     * Injected through setCap4FormCacheManager. It must be set before the create, update,
     * distribute or feedback generators run, because they dereference it to load the target form
     * by id.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    @Override
    public TemplateVo generateMethodContent(MagicInterfaceDefineEntity entity, Metadata metadata, MagicServiceProviderPO currentProvider) throws BusinessException {
        TemplateVo vo = new TemplateVo();
        // This body is the fallback result for a missing provider and for a provider type that has
        // no registered OutService.
        vo.setContent("return null;");
        if (currentProvider == null) {
            return vo;
        }
        // Only the default-form provider type is generated locally. The source types of all other
        // providers act as a lookup key for an OutService.
        if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(currentProvider.getSourceType())) {
            return this.generateMethodContentForForm(metadata, entity, currentProvider);
        } else {
            // A null OutService means no extension handles this source type. The caller then gets
            // the return-null body instead of an error.
            OutService outService = CAP4MagicCacheInitializer.getOutServiceByType(currentProvider.getSourceType());
            try {
                if (outService == null) {
                    return vo;
                }
                String businessId = entity.getBusinessId();
                String version = entity.getVersionId();
                // The entity is converted into the engine's ServiceMethodConfig, so the external
                // service receives the method definition in its own format together with the raw
                // service type, business id and version.
                ServiceMethodConfig mc = MagicPrivateUtils.convertToMethod(entity);
                return outService.generateMethodContent(entity.getServiceType(), businessId, version, mc);
            } catch (DataMagicException e) {
                throw new BusinessException(e.getMessage(), e);
            }
        }
    }

    /**
     * @see Cap4ImplGenerateManager#generateMethodContent(MagicInterfaceDefineEntity, Metadata, MagicServiceProviderPO)
     * @see OutService#generateMethodContent(int, String, String, ServiceMethodConfig)
     * @param matadata
     * @param entity
     * @param currentProvider
     * @return
     * @throws BusinessException
     */
    private TemplateVo generateMethodContentForForm(Metadata matadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO currentProvider) throws BusinessException {
        int st = entity.getServiceType();
        TemplateVo contents = null;
        String businessId = entity.getBusinessId();
        String version = entity.getVersionId();
        // RELATION_SYS and RELATION share one generator and one dependency set. Each branch
        // attaches its imports to the TemplateVo that the generator returns. These generators
        // return a fresh TemplateVo on every path, including the return-null fallbacks, so
        // setDependences is never called on null inside a branch.
        if (st == MagicEnums.BusinessMethodType.RELATION_SYS.getType() || st == MagicEnums.BusinessMethodType.RELATION.getType()) {
            contents = this.generateTemplate4SysRelationImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getSysRelationDepends(businessId, version));
        } else if (st == MagicEnums.BusinessMethodType.RELATION_USER.getType()) {
            contents = this.generateTemplate4UserRelationImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getUserRelationDepends(businessId, version));
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType()) {
            contents = this.generateTemplate4CreateImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getCreateDepends(businessId, version));
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType()) {
            contents = this.generateTemplate4UpdateImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getUpdateDepends(businessId, version));
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType()) {
            contents = this.generateTemplate4DistributeImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getDistributeDepends(businessId, version));
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType()) {
            contents = this.generateTemplate4FeedBackImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getFeedBackDepends(businessId, version));
        } else if (st == MagicEnums.BusinessMethodType.QUERY.getType()) {
            contents = this.generateTemplate4QueryImpl(matadata, entity, currentProvider);
            contents.setDependences(this.getQueryDepends(businessId, version));
        }
        // For a service type that none of the branches matches, contents stays null and null is
        // returned. Unlike getDependences, there is no empty fallback here.
        return contents;
    }

    /**
     * 根据方法及依赖所属具体数据对象的获取
     *
     * @param entity
     * @return
     */
    @Override
    public Set<String> getDependences(MagicInterfaceDefineEntity entity, MagicServiceProviderPO currentProvider) throws BusinessException {
        // This mirrors the dispatch in generateMethodContentForForm but only builds the import
        // set. The currentProvider argument is not consulted, so the result depends only on the
        // service type.
        int st = entity.getServiceType();
        Set<String> result = null;
        String businessId = entity.getBusinessId();
        String version = entity.getVersionId();
        if (st == MagicEnums.BusinessMethodType.RELATION_SYS.getType() || st == MagicEnums.BusinessMethodType.RELATION.getType()) {
            result = this.getSysRelationDepends(businessId, version);
        } else if (st == MagicEnums.BusinessMethodType.RELATION_USER.getType()) {
            result = this.getUserRelationDepends(businessId, version);
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType()) {
            result = this.getCreateDepends(businessId, version);
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType()) {
            result = this.getUpdateDepends(businessId, version);
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType()) {
            result = this.getDistributeDepends(businessId, version);
        } else if (st == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType()) {
            result = this.getFeedBackDepends(businessId, version);
        } else if (st == MagicEnums.BusinessMethodType.QUERY.getType()) {
            result = this.getQueryDepends(businessId, version);
        }
        // An unmatched service type yields an immutable empty set rather than null, so callers can
        // iterate the result without checking it.
        if (result == null) {
            result = Collections.emptySet();
        }
        return result;
    }

    /**
     * The provider's source string must hold a numeric form id; Long.parseLong throws
     * NumberFormatException otherwise. For example, a source of "1024" looks up form 1024 in the
     * cache.
     */
    private TemplateVo generateTemplate4CreateImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO currentProvider) throws BusinessException {
        long toFormId = Long.parseLong(currentProvider.getSource());
        FormBean formBean = this.cap4FormCacheManager.getForm(toFormId);
        if (formBean == null) {
            TemplateVo v = new TemplateVo();
            v.setContent("return null;");
            return v;
        }
        // Whether the form is a flow form decides which template is used. The two generators share
        // the field-grouping logic and differ in the template file and in how the formId
        // placeholder is filled.
        if (formBean.isFlowForm()) {
            return this.generateCreateFlow(metadata, entity, currentProvider, formBean);
        } else {
            return this.generateCreateUnflow(metadata, entity, currentProvider, formBean);
        }
    }

    /**
     * 生成 无流程表单触发服务实现
     *
     * @param matadata
     * @param entity
     * @param provider
     * @param formBean
     * @return
     * @throws BusinessException
     */
    private TemplateVo generateCreateUnflow(Metadata matadata, MagicInterfaceDefineEntity entity,
        MagicServiceProviderPO provider, FormBean formBean) throws BusinessException {
        // The template is loaded relative to this class's package on the classpath and read as
        // UTF-8 text.
        InputStream is = Cap4ImplGenerateManager.class.getResourceAsStream("triggerCreateUnflowImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String bid = entity.getBusinessId();
        String vid = entity.getVersionId();
        DataMagicMatchValue match = new DataMagicMatchValue();
        String ext1 = entity.getExt1();//文本信息,存在回填字段
        long toFormId = formBean.getId();
        // The "L" suffix makes the id a long literal in the generated Java. For example, id 1024
        // becomes "1024L".
        match.put("formId", toFormId + "L");
        List<String> fieldList = new ArrayList<String>();
        // ext1 is JSON whose "fillback" array lists the target-form field names to fill. Each
        // element is stringified, so numeric entries also work. If ext1 is blank or has no array,
        // fieldList stays empty and no assignment code is rendered.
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
        // 表单数据区参数名及真实名称
        Map<String, String> toTableMapping = MagicHandleFormUtils.getFormTableMapping(entity.getBusinessId(), entity.getVersionId(),
            entity.getMethodName(), true);
        Map<String, Set<FormFieldBean>> fillBackFieldBean = new HashMap<String, Set<FormFieldBean>>();//填充到的表字段关系

        // Fill-back fields are grouped by owner table. For example, fillback ["a","b","c"] where a
        // and b belong to master table M and c to sub table S gives {M:{a,b}, S:{c}}. Names that
        // the form does not know are skipped, and the HashSet drops duplicate field beans.
        for (String fieldName : fieldList) {
            FormFieldBean currentFieldBean = formBean.getFieldBeanByName(fieldName);
            if (currentFieldBean == null) {
                continue;
            }
            String ownerTableName = currentFieldBean.getOwnerTableName();
            Set<FormFieldBean> tempFieldSet = fillBackFieldBean.get(ownerTableName);
            if (tempFieldSet == null) {
                tempFieldSet = new HashSet<FormFieldBean>();
                fillBackFieldBean.put(ownerTableName, tempFieldSet);
            }
            tempFieldSet.add(currentFieldBean);
        }
        // Entity class names come from the metadata keyed by role. Here "returnEntityName"
        // supplies the generated method's return type.
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, matadata, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
        match.put("returnEntityName", objectNames.get("returnEntityName"));
        // The argument entity's class name is resolved from the business, version and fill-back
        // field list, and becomes the type of the form-data parameter in the template.
        String argsFormData = MagicPrivateUtils.getArgsObjName(bid, vid, fieldList);
        match.put("formDataEntityName", argsFormData);
        match.put("businessId", entity.getBusinessId());
        match.put("versionId", entity.getVersionId());
        match.put("methodName", entity.getMethodName());
        FormTableBean masterTableBean = formBean.getMasterTableBean(); //主表对象
        // The master table's group is removed from the map, so after this line fillBackFieldBean
        // holds only sub-table groups. That is why the sub-table block below runs only when
        // non-master fields were requested.
        Set<FormFieldBean> masterFieldList = fillBackFieldBean.remove(masterTableBean.getTableName()); //主表字段赋值
        // 表单数据赋值
        String matserTemplate = "Object ${fieldName} = ${temp}.get${UpperFieldName}();${lineSeparator}"
            + "${fieldName} =convertor.convertArgsData(${fieldName}, ${doubleQuote}${fieldName}${doubleQuote},"
            + "${doubleQuote}${fieldName}${doubleQuote});FormFieldBean ${fieldName}Bean = toFormBean.getFieldBeanByName(${doubleQuote}${fieldName}${doubleQuote});${lineSeparator}try {"
            + "${lineSeparator}if(${fieldName}Bean != null && ${fieldName}Bean.isAttachment() &&"
            + "!(FormFieldUtil.getFormFieldCtrl(${fieldName}Bean.getInputType()) instanceof FormFieldMapMarked)) {${lineSeparator}Long newSub = MagicHandleFormUtils.getAttchSubReference(false, attachmentMap, ${fieldName}Bean, null, null, ${fieldName});${lineSeparator}${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote}, newSub);${lineSeparator} } else {${lineSeparator}  ${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote},  ${fieldName});${lineSeparator} }${lineSeparator}} catch (BusinessException e) {"
            + "${lineSeparator} e.printStackTrace();${lineSeparator}}${lineSeparator}";
        // One assignment snippet is rendered per master field. The snippet reads the field through
        // its capitalised getter on the variable "temp", converts it with
        // convertor.convertArgsData, and then adds it to datamasterBean. Attachment fields that
        // are not FormFieldMapMarked controls are stored as a sub-reference id from
        // MagicHandleFormUtils.getAttchSubReference. Every snippet is put into match under the
        // same "assignDataContent" key.
        if (masterFieldList != null && !masterFieldList.isEmpty()) {
            for (FormFieldBean temp : masterFieldList) {
                DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                String tempName = temp.getName();
                String tempName1 = PrivateUtils.toUpperInitial(tempName);
                masterMatch.put("fieldName", tempName);
                masterMatch.put("UpperFieldName", tempName1);
                masterMatch.put("dataBean", "datamasterBean");
                masterMatch.put("temp", "temp");
                masterMatch.put("datamasterBean", "datamasterBean");
                String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                match.put("assignDataContent", content);
            }
        }

        // Sub-table code is generated only if some fill-back field lives outside the master table.
        // argsAttrMap maps each argument attribute name to its element type, which becomes the
        // List element type in the generated loop.
        if (!fillBackFieldBean.isEmpty()) {
            //子表的变法对象
            Map<String, String> argsAttrMap = MagicPrivateUtils.getArgsAttrMap(matadata, entity, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
            //子表赋值对象
            String subTableTemplat = "String ${subTableName} = ${doubleQuote}${subTable}${doubleQuote};FormTableBean ${formTableBeanName} = toFormBean.getTableByTableName(${subTableName});"
                + "fillSubTables.add(${subTableName});${lineSeparator}List<${subMetaType}> ${tempsubName}= temp.get${upperSubObjName}(); if(${tempsubName} != null){"
                + "for(${subMetaType} ${temp} : ${tempsubName}){"
                + "FormDataSubBean ${subData} = new FormDataSubBean(${formTableBeanName}, datamasterBean, true);${subData}.addFieldValue(Enums.SubTableField.formmain_id.getKey(),"
                + "datamasterBean.getId());${assignDataContent} Map<String, Object> ${toSubTemp} = toSub.get(String.valueOf(${temp}.getSourceDataId()));"
                + "if(${toSubTemp} == null) {    ${toSubTemp} = new HashMap<String, Object>();    toSub.put(String.valueOf(${temp}.getSourceDataId()),${toSubTemp});}"
                + "${toSubTemp}.put(${subTableName}, ${subTableName}+${doubleQuote},${doubleQuote} + ${subData}.getId());datamasterBean.addSubData(${subTableName}, ${subData});}}";
            for (Entry<String, Set<FormFieldBean>> sub : fillBackFieldBean.entrySet()) {
                // Each sub table gets its own random numeric suffixes on the local variable names
                // in the generated code. This keeps blocks for different sub tables from declaring
                // the same variable twice within one method body.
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
                // subTable is the real table name written as a string literal. upperSubObjName is
                // the argument attribute name that toTableMapping gives for that table,
                // capitalised to form the getter that returns the list of sub rows.
                if (subFieldBeans != null && !subFieldBeans.isEmpty()) {
                    subMatch.put("subTable", key);
                    subMatch.put("upperSubObjName", PrivateUtils.toUpperInitial(toTableMapping.get(key)));
                    for (FormFieldBean f : subFieldBeans) {
                        DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                        String tempName = f.getName();
                        String tempName1 = PrivateUtils.toUpperInitial(tempName);
                        masterMatch.put("fieldName", tempName);
                        masterMatch.put("UpperFieldName", tempName1);
                        masterMatch.put("dataBean", subData);
                        masterMatch.put("temp", temp);
                        masterMatch.put("datamasterBean", subData);
                        // The master template is reused for sub rows. The per-row loop variable
                        // (temp) and the new FormDataSubBean (subData) replace "temp" and
                        // "datamasterBean", so each value goes into the sub-row bean instead of
                        // the master bean.
                        String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                        subMatch.put("assignDataContent", content);
                    }
                    // The element type is looked up in two steps: table name to attribute name
                    // through toTableMapping, then attribute name to type through argsAttrMap.
                    subMatch.put("subMetaType", argsAttrMap.get(toTableMapping.get(key)));
                    // The sub-table snippet, with the field assignments already embedded, goes
                    // into the outer match under the same "assignDataContent" key that the master
                    // field snippets use. The outer template therefore receives master and
                    // sub-table code through one placeholder.
                    String assignDataContent = TemplateFormatUtls.convert(subTableTemplat, subMatch);
                    match.put("assignDataContent", assignDataContent);
                }
            }
        }

        // Every placeholder gathered in match is substituted into the template text. The rendered
        // string becomes the method body; dependencies are attached by the caller.
        String content = TemplateFormatUtls.convert(template, match);
        TemplateVo result = new TemplateVo();
        result.setContent(content);
        return result;
    }

    /**
     * This variant takes the flow-form template and uses the same field grouping and snippet
     * rendering as generateCreateUnflow. The sub-table snippet here also inserts line separators
     * between its first statements.
     */
    private TemplateVo generateCreateFlow(Metadata metadata, MagicInterfaceDefineEntity entity,
                                          MagicServiceProviderPO currentProvider, FormBean formBean) throws BusinessException {
        InputStream is = Cap4ImplGenerateManager.class.getResourceAsStream("triggerCreateFlowImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String bid = entity.getBusinessId();
        String vid = entity.getVersionId();
        DataMagicMatchValue match = new DataMagicMatchValue();

        String ext1 = entity.getExt1();//文本信息,存在回填字段
        long toFormId = formBean.getId();
        List<String> fieldList = new ArrayList<String>();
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
        // The formId literal comes from the provider's source string when a provider is given, and
        // from the cached form's id otherwise. Both render as a long literal such as "1024L".
        if (currentProvider != null) {
            match.put("formId", currentProvider.getSource() + "L");
        } else {
            match.put("formId", toFormId + "L");
        }
        // 表单数据区参数名及真实名称
        Map<String, String> toTableMapping = MagicHandleFormUtils.getFormTableMapping(entity.getBusinessId(), entity.getVersionId(),
            entity.getMethodName(), true);
        Map<String, Set<FormFieldBean>> fillBackFieldBean = new HashMap<String, Set<FormFieldBean>>();//填充到的表字段关系

        for (String fieldName : fieldList) {
            FormFieldBean currentFieldBean = formBean.getFieldBeanByName(fieldName);
            if (currentFieldBean == null) {
                continue;
            }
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
        FormTableBean masterTableBean = formBean.getMasterTableBean(); //主表对象
        // As in the non-flow variant, removing the master group leaves only sub-table groups for
        // the loop below.
        Set<FormFieldBean> masterFieldList = fillBackFieldBean.remove(masterTableBean.getTableName()); //主表字段赋值
        // 表单数据赋值
        String matserTemplate = "Object ${fieldName} = ${temp}.get${UpperFieldName}();${lineSeparator}"
            + "${fieldName} =convertor.convertArgsData(${fieldName}, ${doubleQuote}${fieldName}${doubleQuote},"
            + "${doubleQuote}${fieldName}${doubleQuote});FormFieldBean ${fieldName}Bean = toFormBean.getFieldBeanByName(${doubleQuote}${fieldName}${doubleQuote});${lineSeparator}try {"
            + "${lineSeparator}if(${fieldName}Bean != null && ${fieldName}Bean.isAttachment() &&"
            + "!(FormFieldUtil.getFormFieldCtrl(${fieldName}Bean.getInputType()) instanceof FormFieldMapMarked)) {${lineSeparator}Long newSub = MagicHandleFormUtils.getAttchSubReference(false, attachmentMap, ${fieldName}Bean, null, null, ${fieldName});${lineSeparator}${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote}, newSub);${lineSeparator} } else {${lineSeparator}  ${datamasterBean}.addFieldValue(${doubleQuote}${fieldName}${doubleQuote},  ${fieldName});${lineSeparator} }${lineSeparator}} catch (BusinessException e) {"
            + "${lineSeparator} e.printStackTrace();${lineSeparator}}${lineSeparator}";
        if (masterFieldList != null && !masterFieldList.isEmpty()) {
            for (FormFieldBean temp : masterFieldList) {
                DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                String tempName = temp.getName();
                String tempName1 = PrivateUtils.toUpperInitial(tempName);
                masterMatch.put("fieldName", tempName);
                masterMatch.put("UpperFieldName", tempName1);
                masterMatch.put("dataBean", "datamasterBean");
                masterMatch.put("temp", "temp");
                masterMatch.put("datamasterBean", "datamasterBean");
                String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                match.put("assignDataContent", content);
            }
        }
        if (!fillBackFieldBean.isEmpty()) {
            //子表的变法对象
            Map<String, String> argsAttrMap = MagicPrivateUtils.getArgsAttrMap(metadata, entity, MagicEnums.BusinessMethodType.TRIGGER_CREATE);
            //子表赋值对象
            String subTableTemplat = "String ${subTableName} = ${doubleQuote}${subTable}${doubleQuote};"
                + "${lineSeparator}FormTableBean ${formTableBeanName} = toFormBean.getTableByTableName(${subTableName});"
                + "${lineSeparator}fillSubTables.add(${subTableName});${lineSeparator}List<${subMetaType}> ${tempsubName}= temp.get${upperSubObjName}(); if(${tempsubName} != null){"
                + "for(${subMetaType} ${temp} : ${tempsubName}){"
                + "FormDataSubBean ${subData} = new FormDataSubBean(${formTableBeanName}, datamasterBean, true);${subData}.addFieldValue(Enums.SubTableField.formmain_id.getKey(),"
                + "datamasterBean.getId());${assignDataContent} Map<String, Object> ${toSubTemp} = toSub.get(String.valueOf(${temp}.getSourceDataId()));"
                + "if(${toSubTemp} == null) {    ${toSubTemp} = new HashMap<String, Object>();    toSub.put(String.valueOf(${temp}.getSourceDataId()),${toSubTemp});}"
                + "${toSubTemp}.put(${subTableName}, ${subTableName}+${doubleQuote},${doubleQuote} + ${subData}.getId());datamasterBean.addSubData(${subTableName}, ${subData});}}";
            // Each sub table gets fresh random variable suffixes so that several sub-table blocks
            // can coexist in one generated body.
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
                    for (FormFieldBean f : subFieldBeans) {
                        DataMagicMatchValue masterMatch = new DataMagicMatchValue();
                        String tempName = f.getName();
                        String tempName1 = PrivateUtils.toUpperInitial(tempName);
                        masterMatch.put("fieldName", tempName);
                        masterMatch.put("UpperFieldName", tempName1);
                        masterMatch.put("dataBean", subData);
                        masterMatch.put("temp", temp);
                        masterMatch.put("datamasterBean", subData);
                        String content = TemplateFormatUtls.convert(matserTemplate, masterMatch);
                        subMatch.put("assignDataContent", content);
                    }
                    subMatch.put("subMetaType", argsAttrMap.get(toTableMapping.get(key)));
                    String assignDataContent = TemplateFormatUtls.convert(subTableTemplat, subMatch);
                    match.put("assignDataContent", assignDataContent);
                }
            }
        }
        // The flow template is rendered with the same placeholder set as the non-flow one, apart
        // from how formId was chosen.
        String content = TemplateFormatUtls.convert(template, match);
        TemplateVo result = new TemplateVo();
        result.setContent(content);
        return result;
    }

    //生成依赖包
    private Set<String> getDefultDepends() {
        // A new mutable set is returned on every call, so the get*Depends builders can add to it
        // without affecting other calls.
        Set<String> result = new HashSet<String>();
        result.add("com.rentedex.cap4.magic.convertor.MagicProviderDefaultConvertor");
        return result;
    }

    /**
     * These are the fully qualified names the generated create or distribute body refers to.
     * Entries added twice, such as Enums and FormTableBean, collapse into one because the result
     * is a HashSet.
     */
    private Set<String> getCreateDepends(String businessId, String version) {
        Set<String> result = this.getDefultDepends();
        result.add("com.rentedex.cap4.form.bean.FormAuthViewBean");
        result.add("com.rentedex.cap4.form.bean.FormBean");
        result.add("com.rentedex.cap4.form.bean.FormDataMasterBean");
        result.add("com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil");
        result.add("com.rentedex.cap4.form.bean.fieldCtrl.FormFieldMapMarked");
        result.add("com.rentedex.cap4.form.bean.FormTableBean");
        result.add("com.rentedex.cap4.form.service.CAP4FormCacheManager");
        result.add("com.rentedex.cap4.form.util.Enums");
        result.add("com.rentedex.cap4.form.util.FormUtil");
        result.add("com.rentedex.cap4.form.bean.FormTableBean");
        result.add("com.rentedex.cap4.form.bean.FormDataSubBean");
        result.add("com.rentedex.cap4.form.util.Enums");
        result.add("com.rentedex.cap4.magic.utils.MagicHandleFormUtils");
        result.add("com.rentedex.cap4.form.bean.FormFieldBean");
        result.add("com.rentedex.ctp.common.AppContext");
        result.add("com.rentedex.ctp.common.exceptions.BusinessException");
        result.add("com.rentedex.ctp.common.template.manager.TemplateManager");
        result.add("com.rentedex.ctp.common.po.template.CtpTemplate");
        result.add("com.rentedex.ctp.workflow.wapi.WorkflowApiManager");
        result.add("com.rentedex.ctp.workflow.exception.BPMException");
        result.add("com.rentedex.ctp.util.DateUtil");
        result.add("com.rentedex.ctp.util.ParamUtil");
        result.add("com.rentedex.ctp.util.Strings");
        result.add("com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        result.add("java.util.ArrayList");
        result.add("java.util.HashMap");
        result.add("java.util.List");
        result.add("java.util.Map");
        result.add("java.util.Set");
        result.add("java.util.LinkedHashMap");
        result.add("com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil");
        return result;
    }

    /**
     * This builds the user-relation body. The "resultKey" array in ext1 lists the target fields to
     * return. The targetFormId literal comes from the provider's source, or from the entity's form
     * id when there is no provider.
     */
    private TemplateVo generateTemplate4UserRelationImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) throws BusinessException {
        InputStream is = Cap4ImplGenerateManager.class.getResourceAsStream("useRelationImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String exit1 = entity.getExt1();
        String businessId = entity.getBusinessId();
        String version = entity.getVersionId();
        String targetId = String.valueOf(entity.getFormId());
        List<String> resultFiledList = new ArrayList<String>();
        if (exit1 != null) {
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> resultKey = (List<Object>) extMapp.get("resultKey");
                if (resultKey != null) {
                    for (Object temp : resultKey) {
                        resultFiledList.add(temp.toString());
                    }
                }
            }
        }
        //判断是否有条件依赖
        String conditionName = MagicPrivateUtils.getRelationConditionName(businessId, version);
        // The two result-list class names are gathered into a single-entry list of maps and copied
        // into dmv further down; the map keys double as placeholder names.
        List<Map<String, String>> ext = new ArrayList<Map<String, String>>();
        Map<String, String> e = new HashMap<String, String>();
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.RELATION);
        e.put("resultListItemEntityName", objectNames.get("resultListItemEntityName"));
        e.put("resultListDefineName", objectNames.get("resultListDefineName"));
        ext.add(e);
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        // A snippet is emitted for each result field that registers its class with
        // resultDataClassMapp. The class name comes from objectNames using the field name as the
        // key.
        for (String s : resultFiledList) {
            String names = objectNames.get(s);
            dmv.put("resultDataClassMapp", "resultDataClassMapp.put(\"" + s + "\"," + names + ".class);");
        }
        if (provider != null) {
            dmv.put("targetFormId", provider.getSource() + "L");
        } else {
            dmv.put("targetFormId", targetId + "L");
        }
        // The first result key is the relation attribute. At least one resultKey is expected,
        // because get(0) throws IndexOutOfBoundsException on an empty list.
        dmv.put("toRelationAttr", resultFiledList.get(0));
        for (String k : resultFiledList) {
            dmv.put("resultFieldList", "resultFieldList.add(\"" + k + "\");");
        }
        // Each key/value pair from the collected name maps becomes a template placeholder. For
        // example, "resultListItemEntityName" is filled with that entity's class name.
        for (Map<String, String> t : ext) {
            for (Entry<String, String> k : t.entrySet()) {
                dmv.put(k.getKey(), k.getValue());
            }

        }
        // Only the user-relation template gets a conditionName, resolved from the business id and
        // version. The system-relation generator fills no such placeholder.
        dmv.put("conditionName", conditionName);
        String content = TemplateFormatUtls.convert(template, dmv);
        TemplateVo result = new TemplateVo();
        result.setContent(content);
        return result;
    }

    private TemplateVo generateTemplate4SysRelationImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) throws BusinessException {
        // getClass() resolves the template relative to the runtime class's package. The other
        // generators use Cap4ImplGenerateManager.class, which stays fixed even for a subclass.
        InputStream is = this.getClass().getResourceAsStream("sysRelationImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        String exit1 = entity.getExt1();
        String targetId = String.valueOf(entity.getFormId());
        List<String> resultFiledList = new ArrayList<String>();
        if (exit1 != null) {
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> resultKey = (List<Object>) extMapp.get("resultKey");
                if (resultKey != null) {
                    for (Object temp : resultKey) {
                        resultFiledList.add(temp.toString());
                    }
                }
            }
        }
        List<Map<String, String>> ext = new ArrayList<Map<String, String>>();
        Map<String, String> e = new HashMap<String, String>();
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.RELATION);
        e.put("resultListItemEntityName", objectNames.get("resultListItemEntityName"));
        e.put("resultListDefineName", objectNames.get("resultListDefineName"));
        ext.add(e);
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        for (String s : resultFiledList) {
            String names = objectNames.get(s);
            dmv.put("resultDataClassMapp", "resultDataClassMapp.put(\"" + s + "\"," + names + ".class);");
        }
        if (provider != null) {
            dmv.put("targetFormId", provider.getSource() + "L");
        } else {
            dmv.put("targetFormId", targetId + "L");
        }

        // As in the user-relation path, at least one resultKey must be present or get(0) throws.
        dmv.put("toRelationAttr", resultFiledList.get(0));
        for (String k : resultFiledList) {
            dmv.put("resultFieldList", "resultFieldList.add(\"" + k + "\");");
        }
        for (Map<String, String> t : ext) {
            for (Entry<String, String> k : t.entrySet()) {
                dmv.put(k.getKey(), k.getValue());
            }

        }
        String content = TemplateFormatUtls.convert(template, dmv);
        TemplateVo result = new TemplateVo();
        result.setContent(content);
        return result;
    }

    /**
     * The system-relation path reuses this set through getSysRelationDepends. The java.util
     * wildcard covers the collection types the relation templates use.
     */
    private Set<String> getUserRelationDepends(String businessId, String version) {
        Set<String> result = this.getDefultDepends();
        result.add("java.util.*");
        result.add("com.rentedex.ctp.common.AppContext");
        result.add("com.rentedex.cap4.form.bean.FormBean");
        result.add("com.rentedex.cap4.form.bean.FormFieldBean");
        result.add("com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager");
        result.add("com.rentedex.cap4.form.service.CAP4FormCacheManager");
        result.add("com.rentedex.ctp.common.exceptions.BusinessException"); //程序中的业务异常
        result.add("com.rentedex.ctp.util.FlipInfo");
        result.add("com.rentedex.datamagic.engine.domain.base.DataMagicContext");
        result.add("com.rentedex.cap4.magic.manager.ICAP4MagicManager");
        result.add("com.alibaba.fastjson.JSONObject");
        result.add("com.rentedex.cap4.form.bean.FormFieldComEnum");
        result.add("com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem");
        result.add("com.rentedex.ctp.common.ctpenumnew.manager.EnumManager");
        result.add("com.rentedex.cap4.magic.utils.MagicHandleFormUtils");

        return result;
    }

    /**
     * 触发修改接口实现的生成
     *
     * @param metadata
     * @param entity
     * @param provider
     * @return
     * @throws BusinessException
     */
    private TemplateVo generateTemplate4UpdateImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) throws BusinessException {
        // The provider must be non-null with a numeric source, because it is parsed before
        // anything else. If the form is not in the cache, the result is the return-null body.
        long toFormId = Long.parseLong(provider.getSource());
        FormBean formBean = this.cap4FormCacheManager.getForm(toFormId);
        if (formBean == null) {
            TemplateVo result = new TemplateVo();
            result.setContent("return null;");
            return result;
        }
        InputStream is = Cap4ImplGenerateManager.class.getResourceAsStream("triggerUpdateImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        String businessId = entity.getBusinessId();
        String versionId = entity.getVersionId();
        String exit1 = entity.getExt1();
        // In ext1, "condition" lists the fields used to select the records to update, and
        // "fillback" lists the fields to write. Each list yields its own argument entity class
        // name further down.
        List<String> fillback = new ArrayList<String>(); //回填字段
        List<String> condition = new ArrayList<String>();
        if (exit1 != null) {
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> conditionArray = (List<Object>) extMapp.get("condition");
                if (conditionArray != null) {
                    for (Object temp : conditionArray.toArray()) {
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
        String fillBackEntityName = MagicPrivateUtils.getArgsObjName(businessId, versionId, fillback);
        //逻辑字段与表的映射关系
        Map<String, Set<FormFieldBean>> fillBackFieldBean = new HashMap<String, Set<FormFieldBean>>();//填充到的表字段关系

        // Fill-back fields are grouped by owner table in the same way as in create. Unknown names
        // are skipped, and the master group is split off afterwards.
        for (String fieldName : fillback) {
            FormFieldBean currentFieldBean = formBean.getFieldBeanByName(fieldName);
            if (currentFieldBean == null) {
                continue;
            }
            String ownerTableName = currentFieldBean.getOwnerTableName();
            Set<FormFieldBean> tempFieldSet = fillBackFieldBean.get(ownerTableName);
            if (tempFieldSet == null) {
                tempFieldSet = new HashSet<FormFieldBean>();
                fillBackFieldBean.put(ownerTableName, tempFieldSet);
            }
            tempFieldSet.add(currentFieldBean);
        }

        FormTableBean masterTableBean = formBean.getMasterTableBean(); //主表对象
        Set<FormFieldBean> masterFieldList = fillBackFieldBean.remove(masterTableBean.getTableName()); //主表字段赋值
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.TRIGGER_UPDATE);
        // The update snippet calls addMaster on the generated "fillBack" object, reading from the
        // "fill" argument after conversion. It does not handle attachments the way the create
        // template does.
        String matserTemplate = "Object ${fieldName} = ${temp}.get${UpperFieldName}();${lineSeparator}"
            + "${fieldName} =convertor.convertArgsData(${fieldName}, ${doubleQuote}${fieldName}${doubleQuote},"
            + "${doubleQuote}${fieldName}${doubleQuote});${dataBean}.addMaster(${doubleQuote}${fieldName}${doubleQuote}, ${fieldName});";
        // One match object is reused for every field and cleared after each render, so no
        // placeholder value from one field carries over into the next field's snippet.
        if (masterFieldList != null && !masterFieldList.isEmpty()) {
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

        Map<String, String> formTableMapping = MagicHandleFormUtils.getFormTableMapping(businessId, versionId, entity.getMethodName(), true);
        // Each qualifying sub table gets a loop that turns every row bean into a map with
        // ParamUtil.beanToMap, using the YMDHMS date pattern, and adds it to fillBack through
        // addSub under the name that formTableMapping gives at run time.
        String subTemplate = " List<${subObjEntity}> ${subTableName} = fill.get${UppersubTableName}();if (${subTableName} != null) {"
            + "    for (${subObjEntity} temp : ${subTableName}) {        Map<String, Object> map = new HashMap<String, Object>();"
            + "        ParamUtil.beanToMap(temp, map,true,DateUtil.YMDHMS_PATTERN);        fillBack.addSub(formTableMapping.get(${doubleQuote}${subTableName}${doubleQuote}), map);    }}";
        DataMagicMatchValue subMatch = new DataMagicMatchValue();
        for (Entry<String, Set<FormFieldBean>> subEntity : fillBackFieldBean.entrySet()) {
            String key = subEntity.getKey();
            // The real table name is replaced by its argument attribute name. That name is both
            // the getter suffix and the objectNames key for the row entity type.
            key = formTableMapping.get(key);
            Set<FormFieldBean> value = subEntity.getValue();
            String subObjEntity = objectNames.get(key); //对应的返回对象是否存在
            // A sub table is skipped when it has no mapped attribute name, no fields, or no row
            // entity class in the metadata. This avoids generating code against a type that does
            // not exist.
            if (key != null && value != null && !value.isEmpty() && !Strings.isBlank(subObjEntity)) {
                subMatch.put("subTableName", key);
                subMatch.put("UppersubTableName", PrivateUtils.toUpperInitial(key));
                subMatch.put("subObjEntity", subObjEntity);
                dmv.put("fillBackContent", TemplateFormatUtls.convert(subTemplate, subMatch));
                subMatch.clear();
            }
        }
        // The formId literal prefers the provider source, and falls back to the parsed form id.
        dmv.put("returnEntityName", objectNames.get("returnEntityName"));
        if (provider != null) {
            dmv.put("formId", provider.getSource() + "L");
        } else {
            dmv.put("formId", toFormId + "L");
        }
        dmv.put("formDataEntityName", fillBackEntityName);
        // The condition entity type is resolved from the condition field list in the same way as
        // the fill-back entity, so the template can declare both argument types.
        dmv.put("conditionEntityName", MagicPrivateUtils.getArgsObjName(businessId, versionId, condition));
        TemplateVo result = new TemplateVo();
        String content = TemplateFormatUtls.convert(template, dmv);
        result.setContent(content);
        return result;
    }

    /**
     * This starts from the create import set, so update code can use everything create code can,
     * plus the update argument helper.
     */
    private Set<String> getUpdateDepends(String businessId, String version) {
        Set<String> result = this.getCreateDepends(businessId, version);
        result.add("com.rentedex.cap4.magic.utils.UpdateArgsEntity");
        result.add("com.rentedex.ctp.util.ParamUtil");

        return result;
    }

    private TemplateVo generateTemplate4DistributeImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) throws BusinessException {
        // Distribution checks that the target form exists and then reuses the non-flow create
        // generator, whatever the form's flow flag is. That generator resolves names with the
        // TRIGGER_CREATE method type.
        long toFormId = Long.parseLong(provider.getSource());
        FormBean formBean = this.cap4FormCacheManager.getForm(toFormId);
        if (formBean == null) {
            TemplateVo v = new TemplateVo();
            v.setContent("return null;");
            return v;
        }
        return this.generateCreateUnflow(metadata, entity, provider, formBean);
    }

    private Set<String> getDistributeDepends(String businessId, String version) {
        // Distribution shares the create imports because it renders the same non-flow create
        // template.
        return this.getCreateDepends(businessId, version);
    }

    private Set<String> getSysRelationDepends(String businessId, String version) {
        // Both relation kinds share one import set.
        return this.getUserRelationDepends(businessId, version);
    }

    /**
     * 反馈数据接口的生成
     *
     * @param metadata
     * @param entity
     * @param provider
     * @return
     */
    private TemplateVo generateTemplate4FeedBackImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) throws BusinessException {
        // The feedback body copies values back from the target form. The template is read before
        // the form lookup, so it is loaded even when the result is the return-null body.
        InputStream is = Cap4ImplGenerateManager.class.getResourceAsStream("triggerFeedBackImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        String businessId = entity.getBusinessId();
        String versionId = entity.getVersionId();
        // The provider is dereferenced here, so it must be non-null before the provider null check
        // below is reached.
        long toFormId = Long.parseLong(provider.getSource());
        FormBean fb = this.cap4FormCacheManager.getForm(toFormId);
        if (fb == null) {
            TemplateVo v = new TemplateVo();
            v.setContent("return null;");
            return v;
        }
        String exit1 = entity.getExt1();
        List<String> feedBack = new ArrayList<String>(); //查询返回字段字段
        if (exit1 != null) {
            Map<String, Object> extMapp = (Map<String, Object>) JSONUtil.parseJSONString(exit1, Map.class);
            if (extMapp != null) {
                List<Object> fillBackArray = (List<Object>) extMapp.get("resultKey");
                if (fillBackArray != null) {
                    for (Object temp : fillBackArray) {
                        feedBack.add(temp.toString());
                    }
                }
            }
        }
        //获取可反馈对象及方法体
        MetadataConfig feedBackValue = MagicPrivateUtils.getFeedBackValueObj(businessId, versionId);
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK);
        String feedBackItemValue = objectNames.get("feedBackItemValue");
        // If the metadata gives no feedback item type for this method, the name falls back to the
        // object name of the business's feedback value configuration.
        if (Strings.isBlank(feedBackItemValue)) {
            feedBackItemValue = feedBackValue.getObjName();
        }
        // A "resturnKeys" snippet is emitted for every result key. The master-copy snippet is
        // added only for keys that are master fields on the target form; unknown names and
        // sub-table fields are skipped after their key snippet is emitted.
        for (String k : feedBack) {
            dmv.put("resturnKeys", "fieldBeans.add(\"" + k + "\");");
            FormFieldBean ffb = fb.getFieldBeanByName(k);
            if (ffb == null || !ffb.isMasterField()) {
                continue;
            }
            // The rendered snippet creates an instance of the feedback item type, takes the value
            // from toMasterBean, converts it with convertor.convertResultData, and stores it in
            // data under the field name. For item type "V" it begins "V dataTemp = new V();".
            String content = new StringBuilder().append(feedBackItemValue).append(" dataTemp = new ").append(feedBackItemValue).append("();")
                .append("dataTemp.setValue(toMasterBean.getFieldValue(f.getName()));")
                .append(" dataTemp.setValue(convertor.convertResultData(dataTemp.getValue(),f.getName(),f.getName()));")
                .append("data.put(f.getName(),dataTemp);").toString();
            dmv.put("masterDataCopyContent", content);
        }
        dmv.put("returnEntityName", objectNames.get("returnEntityName"));

        dmv.put("feedBackItemValue", feedBackItemValue);
        if (provider != null) {
            dmv.put("formId", provider.getSource() + "L");
        } else {
            dmv.put("formId", toFormId + "L");
        }

        TemplateVo result = new TemplateVo();
        String content = TemplateFormatUtls.convert(template, dmv);
        result.setContent(content);
        return result;
    }

    private Set<String> getFeedBackDepends(String businessId, String version) {
        // Unlike the create-based sets, this one does not start from the default convertor
        // dependency. CAP4FormManager is added twice, but the set keeps one copy.
        Set<String> result = new HashSet<String>();
        result.add("com.rentedex.cap4.form.service.CAP4FormCacheManager");
        result.add("com.rentedex.cap4.form.service.CAP4FormManager");
        result.add("com.rentedex.cap4.form.service.CAP4FormManager");
        result.add("com.rentedex.cap4.form.bean.FormBean");
        result.add("java.util.Collections");
        result.add("com.rentedex.cap4.form.bean.FormFieldBean");
        result.add("com.rentedex.cap4.form.bean.FormDataMasterBean");
        result.add("com.rentedex.cap4.form.bean.FormDataSubBean");
        result.add("java.util.Map.Entry");
        result.add("java.util.LinkedHashMap");
        return result;
    }

    private TemplateVo generateTemplate4QueryImpl(Metadata metadata, MagicInterfaceDefineEntity entity, MagicServiceProviderPO provider) throws BusinessException {
        // A query needs both the return type and the field value type from the metadata. If either
        // key is missing, the return-null body is produced instead of a partially filled template.
        InputStream is = Cap4ImplGenerateManager.class.getResourceAsStream("queryImplTemplate_1.txt");
        String template = StreamUtils.readStreamText(is, "UTF-8", true);
        DataMagicMatchValue dmv = new DataMagicMatchValue();
        //查询具体返回的对象
        Map<String, String> objectNames = MagicPrivateUtils.getObjectNames(entity, metadata, MagicEnums.BusinessMethodType.QUERY);
        TemplateVo result = new TemplateVo();
        if (!objectNames.containsKey("returnEntityName") || !objectNames.containsKey("feedBackItemValue")) {
            result.setContent("return null;");
            return result;
        }
        dmv.put("returnEntityName", objectNames.get("returnEntityName"));
        dmv.put("fieldValueObj", objectNames.get("feedBackItemValue"));
        dmv.put("businessId", entity.getBusinessId());
        dmv.put("versionId", entity.getVersionId());
        dmv.put("methodName", entity.getMethodName());
        // The provider is dereferenced without a null check, so query generation needs a provider
        // whose source is the form id. It is rendered as a long literal.
        dmv.put("formId", provider.getSource() + "L");
        String content = TemplateFormatUtls.convert(template, dmv);
        result.setContent(content);
        return result;
    }

    private Set<String> getQueryDepends(String businessId, String version) {
        // This builds a new set with no default convertor entry, listing the form, trigger and
        // numeric types the query template refers to.
        Set<String> result = new HashSet<String>();

        result.add("com.rentedex.cap4.form.service.CAP4FormCacheManager");
        result.add("com.rentedex.cap4.form.bean.FormBean");
        result.add("com.rentedex.cap4.magic.utils.MagicHandleFormUtils");
        result.add("com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil");
        result.add("com.rentedex.ctp.util.ParamUtil");
        result.add("com.rentedex.cap4.form.bean.FormDataMasterBean");
        result.add("com.rentedex.cap4.form.bean.FormDataSubBean");
        result.add("java.util.Map.Entry");
        result.add("com.rentedex.cap4.form.util.Enums.FieldType");
        result.add("java.math.BigDecimal");
        return result;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    /**
     * This is the injection point for the form cache. Until it is called, the generators that look
     * forms up through the field cannot run.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

}
