/*
 * Shared base for executors that answer form relationship lookups from a configured service
 * provider. getRelationData loads the service summary for the interface's business and version,
 * puts a MethodProviderInfo for the provider and method into the caller's params under
 * "providerInfo", takes rows from the subclass's getProviderRelationData and wraps them in a fixed
 * result map. convertRelationShipMap builds a copy of a relationship whose sort fields, target
 * form and condition formula use the provider's table and field names. getRelationFilterFields
 * turns a relationship's query fields into filter-field maps described by the service's result
 * attributes. getSysValue evaluates every formula system variable into a name-to-value map, and
 * the collaborators these helpers rely on come in through setters and must be set first.
 */
package com.rentedex.cap4.magic.execute;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormFieldBean;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.bean.FormFieldComBean;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * <p>Title       : 提供者执行者的抽象类</p>
 */
public abstract class MagicProviderExecuteBaseManager implements MagicProviderExecuteManager {
    /**
     * Kept protected so subclasses can read and write parameter maps under the same key names; the
     * three values ending in "|" are prefixes rather than whole keys.
     */
    protected static final String KEY_PAGESIZE = "pageSize";
    protected static final String KEY_PAGE = "page";
    protected static final String KEY_DISPLAY = "display";
    protected static final String KEY_ISATTACH = "isAttach";
    protected static final String KEY_VALUE = "value";
    protected static final String KEY_SHOWVALUE = "showValue";
    protected static final String KEY_HAND_ORG_IDS = "handOrgIds";
    protected static final String KEY_SETTING_DEFAULT = "isSettingDefaultVal";
    protected static final String KEY_DATAID = "dataId";
    protected static final String KEY_SHOWVALUE2 = "showValue2";
    protected static final String KEY_STARTWIDTH_DEPARTMENT = "Department|";
    protected static final String KEY_STARTWIDTH_ACCOUNT = "Account|";
    protected static final String KEY_STARTWIDTH_MEMBER = "Member|";
    protected static final String KEY_DEFAULT_VAL = "defaultVal";
    protected static final String KEY_DEFAULT_TYPE = "defaultType";
    protected static final String KEY_ENUM_VALUE = "enumValue";
    protected static final String KEY_STARTTIME = "startTime";
    protected static final String KEY_EXTEND = "extend";
    /**
     * Written to by getSysValue when a system variable fails to evaluate.
     */
    private final static Log LOGGER = CtpLogFactory.getLog(MagicProviderExecuteBaseManager.class);

    /**
     * Each collaborator below is assigned only through its setter at the end of the class, so it
     * is null until that setter has run; convertRelationShipMap needs magicProviderDao and
     * cap4FormCacheManager, and getRelationData needs magicServiceSummaryDao.
     */
    private IMagicCompilerManager magicCompilerManager;
    private IMagicProviderDao magicProviderDao;
    private CAP4FormCacheManager cap4FormCacheManager;
    private CAP4FormRelationActionManager cap4FormRelationActionManager;
    private CAP4FormManager cap4FormManager;
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private BusinessManager businessManager4;
    /**
     * Protected, unlike the other collaborators, so subclasses can reach it without the getter.
     */
    protected CapRunningLogManager capRunningLogManager;
    private IMagicServiceSummaryDao magicServiceSummaryDao;
    private CAPFormManager capFormManager;

    /**
     * 拼装系统字段
     *
     * @param masterBean
     * @return
     */
    protected Map<String, Object> getSysValue(FormDataMasterBean masterBean) {
        // Every FormulaVar constant is evaluated, so the result has one entry per constant, keyed
        // by its field bean's name; two constants sharing a name would leave only the later value.
        Collection<FormulaEnums.FormulaVar> vars = Arrays.asList(FormulaEnums.FormulaVar.values());
        // The same formula type string is passed for every variable.
        String formulaType = "componentType_condition";
        Map<String, Object> formulaVarCache = new HashMap<String, Object>();
        for (FormulaEnums.FormulaVar e : vars) {
            Object o = null;
            // A failure on one variable is logged and does not stop the loop; that variable is
            // then stored with a null value.
            try {
                o = e.getFormFieldBean().getFormulaValue(e.getValue(), formulaType);
            } catch (Exception e1) {
                LOGGER.error("获取系统变量报错", e1);
            }
            formulaVarCache.put(e.getFormFieldBean().getName(), o);
        }
        return formulaVarCache;
    }

    /**
     * 转换关联关系中的目标表字段
     *
     * @param formRelationshipMapBean
     * @return
     * @throws BusinessException
     */
    protected FormRelationshipMapBean convertRelationShipMap(
            FormRelationshipMapBean formRelationshipMapBean, MagicServiceDetail serviceDetail) throws BusinessException {
        try {
            // Only the provider with status ON for this service's business and version is
            // consulted.
            MagicServiceProviderPO providers = magicProviderDao.loadProviders(serviceDetail.getBusinessId(), serviceDetail.getVersionId(), MagicEnums.ProviderStatus.ON);
            // Rewriting happens only for a provider whose source type is the default form type; no
            // provider, a blank source type or any other type falls through and returns the input
            // unchanged.
            if (providers != null && !Strings.isBlank(providers.getSourceType()) &&
                    MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(providers.getSourceType())) {
                //MethodProviderInfo : 服务提供者与服务定义相关的对象
                MethodProviderInfo providerInfo = new MethodProviderInfo(providers, serviceDetail.getMethodName());
                // tableNames maps old table names to new ones and resultMapping maps old field
                // names to new ones; both come from the provider info built for this method name.
                Map<String, String> tableNames = (Map<String, String>) providerInfo.getOtherSet().get("tableName");
                // key=旧字段名, value=新字段名
                Map<String, Object> resultMapping = providerInfo.getResultMapping();
                // The copy receives the original's params and its own clone of the relationship
                // bean, so the target form id set further down goes onto that cloned relationship
                // bean; the id is copied onto the clone explicitly.
                FormRelationshipMapBean newShipMapBean = (FormRelationshipMapBean) formRelationshipMapBean.clone();
                newShipMapBean.getParams().putAll(formRelationshipMapBean.getParams());
                newShipMapBean.setRelationshipBean(formRelationshipMapBean.getRelationshipBean().clone());
                newShipMapBean.getRelationshipBean().setId(formRelationshipMapBean.getRelationshipBean().getId());
                //1、修改排序字段中的关联关系
                List<SimpleObjectBean> sortFieldList = formRelationshipMapBean.getSortFieldList();
                // Rebuild the sort list: an entry is kept only when its name has the form
                // table.field, the field is a key of resultMapping and the table is a key of
                // tableNames; every other entry is dropped. Example: "t1.f1" with tableNames
                // {t1→t2} and resultMapping {f1→g1} becomes "t2.g1".
                if (sortFieldList != null && !sortFieldList.isEmpty()) {
                    List<SimpleObjectBean> newSortFieldList = new ArrayList<SimpleObjectBean>();
                    for (SimpleObjectBean s : sortFieldList) {
                        SimpleObjectBean cloneBean = s.clone();
                        String name = cloneBean.getName();
                        if (name.contains(".")) {
                            // The dot is written as a character class because split takes a
                            // regular expression; names[1] is the segment after the first dot, and
                            // further segments are not checked.
                            String names[] = name.split("[.]");
                            String oldTableName = names[0];//旧表名
                            if (resultMapping.containsKey(names[1])) {
                                String newName = tableNames.get(oldTableName);//新表名
                                if (newName != null) {
                                    // String.replace swaps every occurrence of the old text
                                    // anywhere in the full name, not only within the segment it
                                    // came from.
                                    name = name.replace(oldTableName, newName);
                                    name = name.replace(names[1], resultMapping.get(names[1]).toString());
                                    cloneBean.setName(name);
                                    newSortFieldList.add(cloneBean);
                                }
                            }
                        }
                    }
                    // Reached only when the original list is non-empty; otherwise the copy keeps
                    // the sort list the clone carried.
                    newShipMapBean.setSortFieldList(newSortFieldList);
                }
                //2、修改条件公式中的关联关系
                FormFormulaBean formula = formRelationshipMapBean.getConditionFormula();
                // The provider's source is parsed as the numeric id of the target form, which
                // becomes the copy's target form and is used to render the formula.
                Long targetFormId = Long.parseLong(providers.getSource());
                FormBean targetFormBean = cap4FormCacheManager.getForm(targetFormId);
                newShipMapBean.getRelationshipBean().setTargetFormId(targetFormId);
                // The rebuilt formula is bound to the original relationship's source form, not to
                // the target form.
                FormBean formBean = cap4FormCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getSourceFormId());
                if (formula != null) {
                    // The condition is rendered for execution against the target form with the
                    // table-name mapping, then parsed back into a fresh formula bean that keeps
                    // the original formula's id.
                    String formulaDis = formula.getFormulaForExecute(serviceDetail, tableNames, targetFormBean, 1);
                    FormFormulaBean formulaBean = new FormFormulaBean(formBean);
                    formulaBean.setId(formula.getId());
                    formula.setFormulaId(formula.getFormulaId());
                    formulaBean.loadFromFormula(formulaDis);
                    newShipMapBean.setConditionFormula(formulaBean);
                }
                return newShipMapBean;
            }
        } catch (CloneNotSupportedException e) {
        }
        return formRelationshipMapBean;
    }

    /**
     * 获取关联关系数据通用封装
     *
     * @param params
     * @param formRelationshipMapBean
     * @param relation
     * @param interfaceEntity
     * @param provider
     * @return
     * @throws BusinessException
     */
    @Override
    public Map<String, Object> getRelationData(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean,
                                               MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity,
                                               MagicServiceProviderPO provider) throws BusinessException {
        // The summary's id, not the interface entity, is what the subclass receives to identify
        // the service.
        MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(interfaceEntity.getBusinessId(),interfaceEntity.getVersionId());
        MethodProviderInfo providerInfo = new MethodProviderInfo(provider,interfaceEntity.getMethodName());
        //获取服务提供者与服务定义相关的对象
        params.put("providerInfo", providerInfo);
        List<Map<String, Object>> data = getProviderRelationData(params,formRelationshipMapBean,relation,summary.getId());
        // Page "1", pageSize "20", dataCount and total "0" and code "2000" are literal strings
        // whatever rows come back; only data varies.
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("page","1");
        result.put("pageSize","20");
        result.put("dataCount","0");
        result.put("total","0");
        result.put("data",data);
        result.put("code","2000");
        return result;
    }

    /**
     * 获取提供者关系对应的数据
     * @param params
     * @param formRelationshipMapBean
     * @param relation
     * @param summaryId
     * @return
     * @throws BusinessException
     */
    protected abstract List<Map<String, Object>> getProviderRelationData(Map<String, Object> params,
                                                                         FormRelationshipMapBean formRelationshipMapBean,
                                                                         MagicReflectionRelationPO relation,Long summaryId)throws BusinessException;

    /**
     * 获取关联查询字段
     *
     * @param serviceDetail
     * @param formRelationshipMapBean
     * @return
     * @throws BusinessException
     */
    protected List<Map<String, Object>> getRelationFilterFields(MagicServiceDetail serviceDetail, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException {
        // Query fields take priority; when there are none, at most the first three show fields are
        // used. Example: five show fields give the first three, two show fields give both.
        List<SimpleObjectBean> searchFields = formRelationshipMapBean.getQueryFieldList();
        if (Strings.isEmpty(searchFields)) {
            List<SimpleObjectBean> showFields = formRelationshipMapBean.getShowFieldList();
            if (showFields.size() > 3) {
                // subList returns a view backed by the relationship's show field list rather than
                // a separate list.
                searchFields = showFields.subList(0, 3);
            } else {
                searchFields = showFields;
            }
        }

        Long targetFormId = formRelationshipMapBean.getRelationshipBean().getTargetFormId();
        List<Map<String, Object>> filterFields = new ArrayList<Map<String, Object>>();
        // No search fields means an empty result, returned before any form or attribute lookup.
        if (searchFields == null || searchFields.isEmpty())
            return filterFields;
        MagicFormBean targetFormBean = null;
        // A target form bean is created only for the two target types tested here; for any other
        // type it stays null and display names come only from the attribute configuration.
        if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(serviceDetail.getTargetType())) {
            targetFormBean = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM, targetFormId);

        } else if (MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(serviceDetail.getTargetType())) {
            targetFormBean = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3, targetFormId);
        }


        Map<String, FormFieldBean> attrMapperByName = new HashMap<String, FormFieldBean>();
        if (serviceDetail != null) {
            // Each result attribute becomes a field bean built from its limitConfig, defaulting to
            // VARCHAR type, TEXT input, empty display and owner table, enum id 0 and enum level 0.
            List<AttributeType> atList = serviceDetail.getResultConfig().getAttrs();
            if (atList != null) {
                for (AttributeType at : atList) {
                    FormFieldBean ffb = new FormFieldBean();
                    Map<String, Object> m = at.getLimitConfig();
                    ffb.setName(at.getName());
                    ffb.setFieldType(ParamUtil.getString(m, "fieldType", Enums.FieldType.VARCHAR.getKey()));
                    ffb.setDisplay(ParamUtil.getString(m, "displayName", ""));
                    ffb.setOwnerTableName(ParamUtil.getString(m, "ownerTableName", ""));
                    ffb.setInputType(ParamUtil.getString(m, "inputType", FormFieldComEnum.TEXT.getKey()));
                    // isFinalChild is true only when the config value is exactly the string "1".
                    ffb.setIsFinalChild("1".equals(ParamUtil.getString(m, "isFinalChild")));
                    ffb.setEnumId(ParamUtil.getLong(m, "value", 0L));
                    ffb.setEnumLevel(ParamUtil.getInt(m, "enumLevel", 0));

                    // A PREPAREWRITE input is presented as a decimal text field for filtering.
                    if (FormFieldComBean.FormFieldComEnum.PREPAREWRITE.getKey().equals(ffb.getInputType())) {
                        ffb.setInputType(FormFieldComEnum.TEXT.getKey());
                        ffb.setFieldType(Enums.FieldType.DECIMAL.getKey());
                    }
                    attrMapperByName.put(at.getName(), ffb);
                }
                //补充默认字段。
                if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(serviceDetail.getTargetType()) ||
                        MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(serviceDetail.getTargetType())) {
                    String master = ParamUtil.getString(serviceDetail.getExtAttr(), "master", "");
                    FormFieldBean creator = new FormFieldBean(FormulaEnums.SystemDataField.creator.getKey(), FormulaEnums.SystemDataField.creator.getText(), FormulaEnums.SystemDataField.creator.getFieldType(), FormulaEnums.SystemDataField.creator.getInputType());
                    creator.setOwnerTableName(master);
                    // Put in after the result attributes, so a result attribute sharing a system
                    // field's name is replaced by the system field.
                    attrMapperByName.put(creator.getName(), creator);
                    FormFieldBean createDate = new FormFieldBean(FormulaEnums.SystemDataField.createDate.getKey(), FormulaEnums.SystemDataField.createDate.getText(), FormulaEnums.SystemDataField.createDate.getFieldType(), FormulaEnums.SystemDataField.createDate.getInputType());
                    createDate.setOwnerTableName(master);
                    attrMapperByName.put(createDate.getName(), createDate);
                    FormFieldBean modify_date = new FormFieldBean(FormulaEnums.SystemDataField.modify_date.getKey(), FormulaEnums.SystemDataField.modify_date.getText(), FormulaEnums.SystemDataField.modify_date.getFieldType(), FormulaEnums.SystemDataField.modify_date.getInputType());
                    modify_date.setOwnerTableName(master);
                    attrMapperByName.put(modify_date.getName(), modify_date);
                    FormFieldBean flowState = new FormFieldBean(FormulaEnums.SystemDataField.flowState.getKey(), FormulaEnums.SystemDataField.flowState.getText(), FormulaEnums.SystemDataField.flowState.getFieldType(), FormulaEnums.SystemDataField.flowState.getInputType());
                    flowState.setOwnerTableName(master);
                    attrMapperByName.put(flowState.getName(), flowState);
                    FormFieldBean ratifyState = new FormFieldBean(FormulaEnums.SystemDataField.ratifyState.getKey(), FormulaEnums.SystemDataField.ratifyState.getText(), FormulaEnums.SystemDataField.ratifyState.getFieldType(), FormulaEnums.SystemDataField.ratifyState.getInputType());
                    ratifyState.setOwnerTableName(master);
                    attrMapperByName.put(ratifyState.getName(), ratifyState);
                    FormFieldBean approvalState = new FormFieldBean(FormulaEnums.SystemDataField.approvalState.getKey(), FormulaEnums.SystemDataField.approvalState.getText(), FormulaEnums.SystemDataField.approvalState.getFieldType(), FormulaEnums.SystemDataField.approvalState.getInputType());
                    approvalState.setOwnerTableName(master);
                    attrMapperByName.put(approvalState.getName(), approvalState);
                }
            }
        }

        for (SimpleObjectBean simpleObjectBean : searchFields) {
            String name = simpleObjectBean.getName();
            // Strip everything up to the first dot so the lookup uses the bare field name: "t1.f1"
            // becomes "f1" and "a.b.c" becomes "b.c".
            if (name.contains(".")) {
                name = name.substring(name.indexOf('.') + 1, name.length());
            }
            FormFieldBean formFieldBean = attrMapperByName.get(name);
            // Search fields with no matching attribute or system field are skipped silently.
            if (formFieldBean == null) continue;
            if (targetFormBean != null && !targetFormBean.isNull()) {
                MagicFormFieldBean mafb = targetFormBean.getFieldBeanByName(name);
                if (mafb != null && !mafb.isNull()) {
                    // The target form's display name, when found, overrides the displayName from
                    // the attribute configuration.
                    formFieldBean.setDisplay(mafb.getDisplay());
                }
            }
            // The shared utility turns the field bean and the search field into the map the caller
            // receives.
            Map<String, Object> filterField = CAPFormUtil.getFilterField(formFieldBean, simpleObjectBean);
            filterFields.add(filterField);
        }
        return filterFields;
    }

    /**
     * Does nothing at this level; subclasses can override it to drop anything they hold per
     * business and version.
     */
    @Override
    public void removeCacheExecute(String businessId, String verionId) throws BusinessException {

    }

    /**
     * Plain accessors; each setter just replaces the reference, with no checks.
     */
    public IMagicCompilerManager getMagicCompilerManager() {
        return magicCompilerManager;
    }

    public void setMagicCompilerManager(IMagicCompilerManager magicCompilerManager) {
        this.magicCompilerManager = magicCompilerManager;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    /**
     * Must be set before convertRelationShipMap runs, since that method loads both source and
     * target forms from this cache.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public CAP4FormRelationActionManager getCap4FormRelationActionManager() {
        return cap4FormRelationActionManager;
    }

    public void setCap4FormRelationActionManager(CAP4FormRelationActionManager cap4FormRelationActionManager) {
        this.cap4FormRelationActionManager = cap4FormRelationActionManager;
    }

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
        return magicReflectionRelationDao;
    }

    public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
        this.magicReflectionRelationDao = magicReflectionRelationDao;
    }

    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public CapRunningLogManager getCapRunningLogManager() {
        return capRunningLogManager;
    }

    /**
     * Updates the protected field that subclasses may read directly.
     */
    public void setCapRunningLogManager(CapRunningLogManager capRunningLogManager) {
        this.capRunningLogManager = capRunningLogManager;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    /**
     * Required by getRelationData, which loads the service summary through it.
     */
    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

    public CAPFormManager getCapFormManager() {
        return capFormManager;
    }

    public void setCapFormManager(CAPFormManager capFormManager) {
        this.capFormManager = capFormManager;
    }
}
