/*
 * Static helper for form triggers. It keeps registries of trigger design managers and trigger
 * actions built from application beans, runs one action against a context from
 * FormTriggerExecutor, and does the data copying those actions need. Copying starts in
 * fillMappingData, which evaluates formula or field-to-field fill-back rules against a filtered
 * clone of the source master bean and writes results into the maps of a
 * FormTriggerFillBackResultVo. addEmptySubLineAndFillMain2SubData, dealMapMarked and
 * dealSpecialFieldData then apply those maps to the target master bean, copy attachments and
 * location data, and store source records. Other helpers resolve recipients from roles, members or
 * form fields, build a background User for the current thread, and validate target data; shared
 * state lives in static fields and AppContext thread-context keys.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaBaseBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaDataFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaFunctionBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldFlowDealOption;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldMapCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldMapMarked;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormTriggerDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.trigger.action.FormTriggerExecutor;
import com.rentedex.cap4.form.modules.engin.trigger.design.FormTriggerDesignManagerComparator;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.po.CAPFormTriggerSourceRecord;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.BeansOfTypeListener;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.content.mainbody.MainbodyService;
import com.rentedex.ctp.common.content.mainbody.MainbodyType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.LocaleContext;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.workflow.wapi.WorkflowApiManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;

/**
 * Every member is static, so the class is used without instances; its only state is the static
 * registries and the lazily fetched managers.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FormTriggerUtil {

    private final static Log                                                    LOGGER                   = CtpLogFactory.getLog(FormTriggerUtil.class);

    // Marker key on a sub row's extra attributes: deleteNullSubData keeps a lone empty row when
    // its value under this key is non-null and non-empty.
    public static final String                                                  NO_NEED_DELETE_SUBLINE_KEY   = "NO_NEED_DELETE_SUBLINE_KEY";
    public static final String                                                  NO_NEED_DELETE_SUBLINE_VALUE = "NO_NEED_DELETE_SUBLINE_VALUE";

    // Pseudo source field name for the flow title. getSourceFieldBean builds a synthetic text
    // field for it, and fillMappingValueMap uses context.getTitle() as its value.
    public static final String                                                  FLOW_TITLE_NAME              = "flowTitleName";

    /**
     * 触发配置类map
     */
    private static Map<String, FormTriggerBaseDesignInterface>                  triggerDesignManagerMap    = new HashMap<String, FormTriggerBaseDesignInterface>();
    // Holds only those design managers whose canUse() returned true when the registry was filled;
    // every public design-manager lookup in this class reads this map.
    private static Map<String, FormTriggerBaseDesignInterface>                  canUseTriggerDesignManagerMap = new HashMap<String, FormTriggerBaseDesignInterface>();
    /**
     * 触发执行类map
     */
    private static Map<String, FormTriggerBaseAction>                           triggerActionMap           = new HashMap<String, FormTriggerBaseAction>();

    // The manager fields below start null; the matching private getter fetches each one from
    // AppContext on first use and reuses it afterwards.
    private static OrgManager                                                   orgManager;
    private static LbsManager                                                   lbsManager;
    private static AttachmentManager                                            attachmentManager;
    private static CAP4FormDataManager                                          cap4FormDataManager;
    private static CAP4FormCacheManager                                         cap4FormCacheManager;
    private static CAP4FormTriggerDesignManager                                 cap4FormTriggerDesignManager;
    private static CAP4FormTriggerSourceRecordDAO                               cap4FormTriggerSourceRecordDAO;
    private static WorkflowApiManager                                           wapi;
    private static CollaborationApi                                             collaborationApi;
    
    // Matches "field" followed by at least four digits, so it pulls a token such as field0001 out
    // of a longer condition operand.
    private static Pattern                                                      parseRelationPattern       = Pattern.compile("(field\\d{4,})");

    // Registers bean-change listeners for both registries and then fills them right away; the
    // listeners call the same fill methods, which only act while their map is still empty.
    @SuppressWarnings("unchecked")
    public static void init(){
        AppContext.addBeansOfTypeListener(FormTriggerBaseDesignInterface.class, new BeansOfTypeListener(){
            public void onChange(Class clazz) {
                initTriggerDesignManager();
            }
        });
        AppContext.addBeansOfTypeListener(FormTriggerBaseAction.class, new BeansOfTypeListener(){
            public void onChange(Class clazz) {
                initTriggerAction();
            }
        });
        initTriggerDesignManager();
        initTriggerAction();
    }
    
    // Indexes every FormTriggerBaseDesignInterface bean by getId() and also copies the ones
    // reporting canUse() into the usable map; a later bean with the same id replaces an earlier
    // one. When the map already has entries the call does nothing, so both maps are built in a
    // single pass.
    @SuppressWarnings("unchecked")
    private static void initTriggerDesignManager(){
        if(triggerDesignManagerMap.isEmpty()){
            Map<String, FormTriggerBaseDesignInterface> designManagers = AppContext.getBeansOfType(FormTriggerBaseDesignInterface.class);
             for(Map.Entry<String, FormTriggerBaseDesignInterface> entry : designManagers.entrySet()){
                 triggerDesignManagerMap.put(entry.getValue().getId(), entry.getValue());
                 
                 if (entry.getValue().canUse()) {
                     canUseTriggerDesignManagerMap.put(entry.getValue().getId(), entry.getValue());
                 }
             }
        }
    }

    // Indexes FormTriggerBaseAction beans by getId() the same way, again only while the map is
    // empty; getTriggerActionByKey reads the result.
    private static void initTriggerAction(){
        if (triggerActionMap.isEmpty()) {
            Map<String, FormTriggerBaseAction> actions = AppContext.getBeansOfType(FormTriggerBaseAction.class);
            for (Map.Entry<String, FormTriggerBaseAction> entry : actions.entrySet()) {
                triggerActionMap.put(entry.getValue().getId(), entry.getValue());
            }
        }
    }

    // Returns null for an unknown id, and also for an id whose manager reported canUse() false.
    public static FormTriggerBaseDesignInterface getDesignManagerByKey(String key){
        return canUseTriggerDesignManagerMap.get(key);
    }
    
    // Keeps the usable managers that accept the form type and sorts them with
    // FormTriggerDesignManagerComparator, because HashMap iteration gives no stable order.
    public static List<FormTriggerBaseDesignInterface> getDesignManagerListByFormType(Enums.FormType formType) {
        List<FormTriggerBaseDesignInterface> designManagerList = new ArrayList<FormTriggerBaseDesignInterface>();

        for (Map.Entry<String, FormTriggerBaseDesignInterface> entry : canUseTriggerDesignManagerMap.entrySet()) {
            if (entry.getValue().canUse4FormType(formType)) {
                designManagerList.add(entry.getValue());
            }
        }
        Collections.sort(designManagerList, FormTriggerDesignManagerComparator.getInstance());
        return designManagerList;
    }
    
    // Keeps the usable managers that accept the form type and whose TriggerType belongs to
    // ownerType, sorted the same way as getDesignManagerListByFormType.
    public static List<FormTriggerBaseDesignInterface> getDesignManagerList(Enums.FormType formType, FormTriggerBean.TriggerBusinessType ownerType) {
        List<FormTriggerBaseDesignInterface> designManagerList = new ArrayList<FormTriggerBaseDesignInterface>();

        for (Map.Entry<String, FormTriggerBaseDesignInterface> entry : canUseTriggerDesignManagerMap.entrySet()) {
            // Registry keys are matched to TriggerType. A key with no TriggerType gives null, and
            // that manager is left out whatever its form types.
            FormTriggerBean.TriggerType triggerType = FormTriggerBean.TriggerType.getEnumByKey(entry.getKey());
            if (entry.getValue().canUse4FormType(formType) && triggerType != null && (triggerType.getOwnerType() == ownerType)) {
                designManagerList.add(entry.getValue());
            }
        }
        Collections.sort(designManagerList, FormTriggerDesignManagerComparator.getInstance());
        return designManagerList;
    }
    
    // Same filter as the two-argument variant, except the manager must accept the pair of source
    // and target form types.
    public static List<FormTriggerBaseDesignInterface> getDesignManagerList(Enums.FormType sFormType,Enums.FormType tFormType, FormTriggerBean.TriggerBusinessType ownerType) {
        List<FormTriggerBaseDesignInterface> designManagerList = new ArrayList<FormTriggerBaseDesignInterface>();

        for (Map.Entry<String, FormTriggerBaseDesignInterface> entry : canUseTriggerDesignManagerMap.entrySet()) {
            FormTriggerBean.TriggerType triggerType = FormTriggerBean.TriggerType.getEnumByKey(entry.getKey());
            if (entry.getValue().canUse4FormType(sFormType, tFormType) && triggerType != null && (triggerType.getOwnerType() == ownerType)) {
                designManagerList.add(entry.getValue());
            }
        }
        Collections.sort(designManagerList, FormTriggerDesignManagerComparator.getInstance());
        return designManagerList;
    }

    // Looks up an action by id; returns null when no registered action has that id.
    public static FormTriggerBaseAction getTriggerActionByKey(String key){
        return triggerActionMap.get(key);
    }
    
    /**
     * 过滤掉不能赋值的字段
     * @param formBean 表单formbean
     * @param fieldList  <容器> 添加 可以 填充的formfieldbean
     * @param conditionFieldList <容器>  添加 可以 配置触发条件的formfieldbean
     * @throws BusinessException 
     */
    public static void filterMappingFields(FormBean formBean, List<FormFieldBean> fieldList, List<FormFieldBean> conditionFieldList) throws BusinessException {
        // Fields with these input types are never offered as fill targets. Every other field goes
        // into fieldList, and also into conditionFieldList unless it is long text, attachment,
        // location, custom control or multi-org. Passing null for conditionFieldList fills only
        // fieldList.
        FormFieldComEnum[] filters = new FormFieldComEnum[] {
                FormFieldComEnum.MAP_LOCATE, 
                FormFieldComEnum.MAP_PHOTO,
                FormFieldComEnum.LINE_NUMBER,
                FormFieldComEnum.CUSTOM_CONTROL   /* 自定义控件 */};
        Set<FormFieldComEnum> filterStr = new HashSet<FormFieldComEnum>(Arrays.asList(filters));
        List<FormFieldBean> allFields = formBean.getAllFieldBeans();
        for (FormFieldBean field : allFields) {
            if (!filterStr.contains(field.getInputTypeEnum())) {
                fieldList.add(field);
                if (conditionFieldList != null && !field.getFieldType().equals(Enums.FieldType.LONGTEXT.getKey())
                        && !field.isAttachment() && !field.isLbs() && !field.isCustomerCtrl() && !field.isMultiOrg()) {
                    conditionFieldList.add(field);
                }
            }
        }
    }

    /**
     * 获取模板中关联子表的名称
     * @param formBean
     * @param msg 拼接字符串
     * @return
     * @throws BusinessException 
     */
    public static Set<FormTableBean> getSubTableBeanInMsgContent(FormBean formBean, String msg) throws BusinessException{
        // A set is used, so several fields from one sub table still yield a single table entry.
        Set<FormTableBean> subTableNameList = new HashSet<FormTableBean>();
        Matcher matcher = FormFormulaBean.initBeanMapPattern.matcher(msg);
        while (matcher.find()) { // 大括号表达式
            String group = matcher.group();
            // Only matches wrapped in the left and right big brackets count. The wrapper
            // characters are stripped and the inner text is looked up as a field display name; a
            // name that matches no field is ignored.
            if (group.startsWith(FormulaEnums.FormulaExtendSymbol.leftBigBracket.getKey()) && group.endsWith(FormulaEnums.FormulaExtendSymbol.rightBigBracket.getKey())) {
                String value = group.substring(1, group.length() - 1);
                
                FormFieldBean tempField = formBean.getFieldBeanByDisplay(value);
                // Master fields are skipped; only a field owned by a sub table adds its table.
                if(tempField != null && !tempField.isMasterField()){
                    subTableNameList.add(formBean.getTableByTableName(tempField.getOwnerTableName()));
                }
            }
        }

        return subTableNameList;
    }
    
    /**
     * 获取触发记录表名
     * @param sourceForm
     * @return
     */
    public static String getTriggerRecordName(FormBean sourceForm) {
        // Removes the master-table suffix plus underscore wherever it occurs in the master table
        // name, prefixes the remainder and upper-cases it. For example, a master table named
        // <suffix>_0042 yields FORM_TRIGGER_RECORD_0042.
        String mainTableName = sourceForm.getMasterTableBean().getTableName();
        String tableIndex = mainTableName.replace(Enums.TableType.MASTER.getTableSufName() + "_", "");
        return ("form_trigger_record_" + tableIndex).toUpperCase();
    }
    
    // Builds a target-to-source field map from a relation condition string. Each parsed condition
    // supplies fieldValue as the target and fieldName as the source; each is cut down to its first
    // fieldNNNN token when one is present.
    public static Map<String, String> parseRelationCondition(String formulaStr) {
        Map<String, String> fieldMap = new HashMap<String, String>();

        List<Map<String, String>> formulaList = FormUtil.getConditionMap(formulaStr);
        if (Strings.isNotEmpty(formulaList)) {
            for (Map<String, String> map : formulaList) {
                String targetField = map.get("fieldValue");

                Matcher matcher = parseRelationPattern.matcher(targetField);
                if (matcher.find()) {
                    targetField = matcher.group();
                }

                String sourceField = map.get("fieldName");

                matcher = parseRelationPattern.matcher(sourceField);
                if (matcher.find()) {
                    sourceField = matcher.group();
                }

                // When a target appears in several conditions, only the source from the last one
                // is kept.
                fieldMap.put(targetField, sourceField);
            }
        }
        return fieldMap;
    }
    
    /**
     * 【线程安全】触发走的是后台，使用此接口以修改当前用户信息
     * @param memberId
     * @throws BusinessException
     */
    public static void addCurrentUser4TriggerAction(Long memberId) throws BusinessException {
        // Reads the user already bound to this thread. That user is reused when its id matches
        // memberId; otherwise a fresh User is built from organization data and bound in its place.
        User userOld = (User) AppContext.getThreadContext("SESSION_CONTEXT_USERINFO_KEY");
        User user = userOld;
        if (userOld == null || !userOld.getId().equals(memberId)) {
            user = getCurrentUser4TriggerAction(memberId);
        }
        LOGGER.info("userId; " + memberId + " loginAccount: " + user.getLoginAccount());
        AppContext.putThreadContext("SESSION_CONTEXT_USERINFO_KEY", user);//无锁场景
    }

    public static User getCurrentUser4TriggerAction(Long memberId) throws BusinessException {
        return getCurrentUser4TriggerAction(memberId, null, null);
    }
    // Builds a User for background trigger work from the member's organization records. Locale and
    // remote address come from the arguments when given, otherwise from AppContext.
    public static User getCurrentUser4TriggerAction(Long memberId,Locale locale,String ipAddress) throws BusinessException {
        V3xOrgMember member = getOrgManager().getMemberById(memberId);
        User user = new User();
        // For an unknown member, the returned user carries only the id, with no account,
        // department, locale or address.
        if (member == null) {
            user.setId(memberId);
            return user;
        }
        user.setId(member.getId());
        user.setAccountId(member.getOrgAccountId());
        user.setDepartmentId(member.getOrgDepartmentId());
        user.setLevelId(member.getOrgLevelId());
        user.setLoginAccount(member.getOrgAccountId());
        user.setPostId(member.getOrgPostId());
        user.setName(member.getName());
        user.setLoginName(member.getLoginName());
        user.setUserAgentFrom(Constants.login_useragent_from.pc.name());

        // The login account starts as the member's account id. When that account record is found,
        // its id, name and short name are set from the record.
        if (member.getOrgAccountId() != null) {
            V3xOrgAccount account = getOrgManager().getAccountById(member.getOrgAccountId());
            if (account != null) {
                user.setLoginAccount(account.getId());
                user.setLoginAccountName(account.getName());
                user.setLoginAccountShortName(account.getShortName());
            }
        }

        if (locale == null) {
            user.setLocale(AppContext.getLocale());
        } else {
            user.setLocale(locale);
        }
        
        // A null or blank address falls back to AppContext.getRemoteAddr().
        if(ipAddress != null && !Strings.isBlank(ipAddress)){
            user.setRemoteAddr(ipAddress);
        }else{
            user.setRemoteAddr(AppContext.getRemoteAddr());
        }

        return user;
    }
    
    // Returns the first locale from LocaleContext.getAllLocales() whose string form contains the
    // key, or null for a blank key or no match. The test is a substring match, so "en" also
    // matches "en_US".
    public static Locale getLocale(String localeKey) throws BusinessException{
        Locale locale = null;
        if(Strings.isNotBlank(localeKey)){
            List<Locale> allLocales = LocaleContext.getAllLocales();
            for(Locale loc : allLocales){
                if(loc.toString().contains(localeKey)){
                    locale = loc;
                    break;
                }
            }
        }
        return locale;
    }
    
    /**
     * 获取协同摘要，并放入线程缓存
     * @param moduleId
     * @return
     */
    public static  ColSummary getColSummaryByContent(long moduleId) throws BusinessException {
        // Summaries are kept in the thread context under TRIGGER_PARAM_SUMMARY_ plus the module
        // id, so repeated lookups in one thread reuse the first non-null result.
        // getParentSummaryIdByChildSummaryId reads the same key.
        CollaborationApi manager = (CollaborationApi) AppContext.getBean("collaborationApi");
        ColSummary summary = (ColSummary) AppContext.getThreadContext("TRIGGER_PARAM_SUMMARY_"+moduleId);
        if(summary == null) {
            summary = manager.getColSummary(moduleId);
            AppContext.putThreadContext("TRIGGER_PARAM_SUMMARY_"+moduleId, summary);

        }
        return summary;
    }
    
    // Keeps the sub rows that pass two independent checks. The trigger's filter formula applies
    // only when sourceTable equals dataTable; callers pass the table named in the trigger's
    // condition as dataTable. The time condition applies only when sourceTable is the context's
    // date sub table, and it keeps rows whose ids are in context.getDateSubIds(). For example,
    // with date sub ids {5, 9}, rows 5, 7 and 9 of that table reduce to 5 and 9, while rows of
    // other tables skip this check.
    public static List<FormDataSubBean> filterSubBeansByFilterAndTimeCondition(FormTriggerActionContext context,List<FormDataSubBean> subBeans,String sourceTable,String dataTable) throws BusinessException {
        FormTriggerBean triggerBean = context.getTriggerBean();
        FormDataMasterBean masterBean = context.getMasterBean();

        List<FormDataSubBean> resultSubBeans = new ArrayList<FormDataSubBean>();
        for (FormDataSubBean subBean : subBeans) {
            FormFormulaBean filterFormula = triggerBean.getFilterCondition() == null ? null: triggerBean.getFilterCondition().getConditionFormula();
            if(sourceTable.equals(dataTable)){
                boolean isConditionMatch = FormUtil.isMatchFilterCondition(filterFormula, masterBean, subBean);
                if(!isConditionMatch){
                    continue;
                }
            }
            if (sourceTable.equals(context.getDateSubTableName())) {
                if (!context.getDateSubIds().contains(subBean.getId())) {//当前子表非符合时间条件的子数据
                    continue;
                }
            }
            resultSubBeans.add(subBean);
        }
        return resultSubBeans;
    }
    
    // Applies the same filter-formula check as filterSubBeansByFilterAndTimeCondition but without
    // the time condition, taking the trigger and master bean directly instead of a context.
    public static List<FormDataSubBean> filterSubBeansByFilterCondition(FormTriggerBean triggerBean, FormDataMasterBean masterBean, List<FormDataSubBean> subBeans,String sourceTable,String dataTable) throws BusinessException {
        List<FormDataSubBean> resultSubBeans = new ArrayList<FormDataSubBean>();
        for (FormDataSubBean subBean : subBeans) {
            FormFormulaBean filterFormula = triggerBean.getFilterCondition() == null ? null
                    : triggerBean.getFilterCondition().getConditionFormula();
            if(sourceTable.equals(dataTable)){
                boolean isConditionMatch = FormUtil.isMatchFilterCondition(filterFormula, masterBean, subBean);
                if(!isConditionMatch){
                    continue;
                }
            }
            resultSubBeans.add(subBean);
        }
        return resultSubBeans;
    }
    
    // Parses a "tableName|id,id,..." string into {tableName, Set<Long> ids}; blank input or the
    // literal text "null" gives an empty table name and an empty set. For example,
    // "formson_0001|12,null,34" yields "formson_0001" and {12, 34}.
    public static Object[] getDateSubTableAndSubData(String triggerParamDateSubDataIds) {
        String tableName = "";
        Set<Long> dateSubDataIds  = new HashSet<Long>();
        if (Strings.isBlank(triggerParamDateSubDataIds) || "null".equals(triggerParamDateSubDataIds)) {
            return new Object[] {tableName,dateSubDataIds};
        }
        // The bar is written as a character class because split takes a regular expression, in
        // which a bare | means alternation.
        String[] dateSubDataIdsStr = triggerParamDateSubDataIds.split("[|]");
        tableName = dateSubDataIdsStr[0];
        String[] subDataIdStr = dateSubDataIdsStr[1].split(",");
        for(String s:subDataIdStr){
            // Blank entries and "null" entries are skipped; any other non-numeric entry makes
            // Long.valueOf throw NumberFormatException.
            if(Strings.isBlank(s) || "null".equals(s)){
                continue;
            }
            dateSubDataIds.add(Long.valueOf(s));
        }
        
        return new Object[] {tableName,dateSubDataIds};
    }
    
    /**
     * getFieldName(字段类型)_(表名)_(字段名称)_(字段角色)_(字段角色展示名称)_(ID域类型)_(字段长度
     * )_(小数点位数)
     * 
     * @param value
     * @return
     */
    public static String[] getFieldName(String value) {
        // Delegates to FormUtil.getFieldName. Callers in this class read element 0 as the field
        // type, element 1 as the field name and element 3 as the field role.
        return FormUtil.getFieldName(value);
    }

    // Runs one trigger action. FormTriggerExecutor builds the context, the action is initialised
    // and executed against it, and afterExecute turns the context into the returned quartz data
    // set.
    public static Set<FormTriggerQuartzDataVo> doTriggerExecute(FormTriggerBaseAction actionManager, Map<String, Object> param,FormTriggerBean triggerBean,
            FormTriggerActionBean actionBean, CAPFormTriggerEvent event) throws BusinessException,SQLException {
        FormTriggerActionContext context = FormTriggerExecutor.getInstance().getContext(param,triggerBean, actionBean, event);

        //判断 当前触发是否满足执行条件
        if (context == null) {
            // A null context means the trigger does not qualify, so the action is neither
            // initialised nor run and an empty set is returned.
            return new HashSet<FormTriggerQuartzDataVo>();
        }

        // 执行动作
        actionManager.init();
        // init() runs on the shared action bean before every execute made through this method.
        actionManager.execute(context);

        // 保存返值
        return FormTriggerExecutor.getInstance().afterExecute(context);
    }
    
    // Resolves who receives the action. Returns member ids mapped either to null (sender from
    // master data or fixed configuration) or to the sub rows, grouped by table name, whose field
    // named that member.
    public static Map<Long, Map<String, List<FormDataSubBean>>> getTriggerSenderList(FormTriggerActionContext context) throws BusinessException {
        FormTriggerActionBean actionBean = context.getActionBean();
        List<SimpleObjectBean> entity = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.Entity.getKey());
        // Only the first entry of the Entity parameter is read; its name selects the kind of
        // sender and its value supplies the detail.
        SimpleObjectBean entityObj = entity.get(0);
        String key = String.valueOf(entityObj.getName());
        String value = String.valueOf(entityObj.getValue());

        Map<Long, Map<String, List<FormDataSubBean>>> senderMap = new HashMap<Long, Map<String, List<FormDataSubBean>>>();
        
        if ("FormField".equals(key)) {//表单字段
            senderMap.putAll(getFormFieldSender(context, value));
        } else {
            Long senderId = getSimpleSender(key,value,context);
            // Zero is getSimpleSender's result for "no sender", so nothing is added in that case.
            if (senderId != 0L) {
                senderMap.put(senderId,null);
            }
        }
        
        return senderMap;
    }

    // Maps Role/Sender to the flow starter, Role/Node to the current node handler, and Member to
    // the member id held in value; any other type or role value returns 0.
    private static Long getSimpleSender(String senderType, String value, FormTriggerActionContext context) {
        Long senderId = 0L;
        if ("Role".equals(senderType)) {
            if ("Sender".equals(value)) {//发起人
                senderId = context.getMasterBean().getStartMemberId();
            }else if ("Node".equals(value)) {//当前节点人员
                // For Node, the current thread user is the default; it is replaced by the
                // affair_member_id parameter when present. That id drops to 0 when the member
                // cannot be found or the lookup throws.
                Map<String, Object> param = context.getParam();
                senderId = AppContext.currentUserId();
                if ( param.get("affair_member_id") != null) {
                    senderId = Long.parseLong(param.get("affair_member_id").toString());

                    try {
                        V3xOrgMember member = getOrgManager().getMemberById(senderId);
                        if (member == null) {
                            senderId = 0L;
                        }
                    }catch (Exception e){
                        LOGGER.error("查询人员异常："+e.getMessage(),e);
                        senderId = 0L;
                    }
                }
            }
        }else if ("Member".equals(senderType)) {//成员人员
            // For Member, the value must be a numeric member id, otherwise parseLong throws.
            senderId = Long.parseLong(value);
        }
        return senderId;
    }

    // A master field contributes its whole comma-separated value once. A sub field is read row by
    // row from the filtered sub rows, so each member records which rows named it.
    private static Map<Long, Map<String, List<FormDataSubBean>>> getFormFieldSender(FormTriggerActionContext context, String value) throws BusinessException {
        Map<Long, Map<String, List<FormDataSubBean>>> senderMap = new HashMap<Long, Map<String, List<FormDataSubBean>>>();
        
        FormBean formBean = context.getFormBean();
        FormDataMasterBean masterBean = context.getMasterBean();
        String fieldName = getFieldName(value)[1];
        FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
        
        if (fieldBean.isMasterField()) {//主表字段
            Object fieldValue = masterBean.getFieldValue(fieldName);
            // An empty field value, as judged by StringUtil.checkNull on its string form, adds no
            // senders.
            if (!StringUtil.checkNull(String.valueOf(fieldValue))) {
                getFieldSender(senderMap, value, String.valueOf(fieldValue), null, null);
            }
        }else {//子表字段
            getSubFieldSender(context, fieldBean.getOwnerTableName(), fieldBean, senderMap, value);
        }
        
        return senderMap;
    }

    private static void getSubFieldSender(FormTriggerActionContext context, String tableName, FormFieldBean fieldBean, Map<Long, Map<String, List<FormDataSubBean>>> senderMap, String value) throws BusinessException {
        FormDataMasterBean masterBean = context.getMasterBean();
        FormTriggerBean triggerBean = context.getTriggerBean();

        String conditionSubTableName = triggerBean.getFilterConditionSubTableName();
        
        // Rows are narrowed by the trigger's filter condition and time condition before their
        // field values are read.
        List<FormDataSubBean> dataSubBeans = filterSubBeansByFilterAndTimeCondition(context, masterBean.getSubData(tableName),tableName, conditionSubTableName);
        for (FormDataSubBean subBean : dataSubBeans) {
            Object fieldValue = subBean.getFieldValue(fieldBean.getName());
            if (!StringUtil.checkNull(String.valueOf(fieldValue))) {
                getFieldSender(senderMap, value, String.valueOf(fieldValue), tableName,subBean);
            }
        }
    }

    // Expands a field value into member ids and records them in senderMap. The field type decides
    // whether the ids are departments or members, and a non-empty role in the field reference
    // switches to role-based lookup.
    private static void getFieldSender(Map<Long, Map<String, List<FormDataSubBean>>> senderMap, String value, String fieldValue, String subTableName,FormDataSubBean subBean) throws BusinessException {
        String[] senderStr = getFieldName(value);
        String fieldType = senderStr[0];
        String fieldRole = senderStr[3];
        
        // The value is split on commas and each piece must parse as a long. For example, "101,102"
        // on a department field without a role adds every member that getMembersByDepartment
        // returns for departments 101 and 102.
        String[] ids = fieldValue.split(",");
        Set<Long> idSet = new HashSet<Long>();
        
        // A department type is detected by the type text containing the extended-department key;
        // every other type is treated as member ids.
        if (fieldType.toLowerCase().contains(FormFieldComEnum.EXTEND_DEPARTMENT.getKey())) {//部门
            if (StringUtil.checkNull(fieldRole)) {
                for (String id : ids) {
                    List<V3xOrgMember> members = getOrgManager().getMembersByDepartment(Long.parseLong(id), true);
                    for (V3xOrgMember v3xOrgMember : members) {
                        idSet.add(v3xOrgMember.getId());
                    }
                }
            }else {
                for (String id : ids) {
                    idSet.addAll(getFieldRoleSender(fieldRole,Long.parseLong(id),false));
                }
            }
        }else {//人员or大地址单exMember || lbsMember
            if (StringUtil.checkNull(fieldRole)) {
                for (String id : ids) {
                    idSet.add(Long.parseLong(id));
                }
            }else {
                for (String id : ids) {
                    idSet.addAll(getFieldRoleSender(fieldRole,Long.parseLong(id),true));
                }
            }
        }
        
        // For a master field (no sub table), each id maps to null. For a sub field, each id's
        // LinkedHashMap, created the first time that id appears, collects this row under its table
        // name.
        for (Long id : idSet) {
            if (StringUtil.checkNull(subTableName)) {
                senderMap.put(id, null);
            }else {
                Map<String, List<FormDataSubBean>> map = senderMap.get(id);
                if (map == null) {
                    map = new LinkedHashMap<String, List<FormDataSubBean>>();
                }
                Strings.addToMap(map, subTableName, subBean);
                senderMap.put(id, map);
            }
        }
    }

    // Resolves a role relative to a member or department. ReciprocalRoleReporter gives the
    // member's reporter, DeptMember gives all department members, and any other text is tried
    // first as a numeric role id, then as a role code.
    private static Set<Long> getFieldRoleSender(String role, Long memOrDeptId, boolean isMem) throws BusinessException {
        Set<Long> idSet = new HashSet<Long>();
        
        if("ReciprocalRoleReporter".equals(role)) {
            V3xOrgMember member = getOrgManager().getMemberById(memOrDeptId);
            if (member != null && member.getReporter() != null) {
                idSet.add(member.getReporter());
            }
        }else {
            Long deptId = memOrDeptId;
            // For member input, the role is evaluated on the member's department. When the member
            // or its department is unknown, the member id itself is used as the department id.
            if (isMem) {//人员to部门
                V3xOrgMember member = getOrgManager().getMemberById(memOrDeptId);
                if (member != null && member.getOrgDepartmentId() != null) {
                    deptId = member.getOrgDepartmentId();
                }
            }
            
            List<V3xOrgMember> memberList = new ArrayList<V3xOrgMember>();
            if("DeptMember".equals(role)) {
                memberList = getOrgManager().getMembersByDepartment(deptId, true);
            }else {
                V3xOrgDepartment department = getOrgManager().getDepartmentById(deptId);
                
                // A non-numeric role leaves roleId at 0. The id lookup then runs with 0, and if it
                // finds no role, the code lookup below is used.
                Long roleId = 0L;
                try {
                    roleId = Long.valueOf(role);
                }catch (Exception e) {
                }
                V3xOrgRole v3xRole = getOrgManager().getRoleById(roleId);
                if (v3xRole != null) {
                    // A department-bound role is resolved inside deptId and an account-bound role
                    // inside the role's own account; any other bond value leaves the list empty.
                    if (v3xRole.getBond() == OrgConstants.ROLE_BOND.DEPARTMENT.ordinal()) {
                        memberList = getOrgManager().getMembersByRole(deptId, roleId);
                    }else if (v3xRole.getBond() == OrgConstants.ROLE_BOND.ACCOUNT.ordinal()) {
                        memberList = getOrgManager().getMembersByRole(v3xRole.getOrgAccountId(), roleId);    
                    }
                }else {
                    // Role codes are searched in the department's account, and only the first
                    // match is used.
                    List<V3xOrgRole> v3xRoles = getOrgManager().getRoleByCode(role, department.getOrgAccountId());
                    if (Strings.isNotEmpty(v3xRoles)) {
                        v3xRole = v3xRoles.get(0);
                        if (v3xRole.getBond() == OrgConstants.ROLE_BOND.DEPARTMENT.ordinal()) {
                            memberList = getOrgManager().getMembersByRole(deptId, v3xRole.getId());    
                        }else if (v3xRole.getBond() == OrgConstants.ROLE_BOND.ACCOUNT.ordinal()) {
                            memberList = getOrgManager().getMembersByRole(v3xRole.getOrgAccountId(), v3xRole.getId());    
                        }
                    }
                }
            }
            
            for (V3xOrgMember v3xOrgMember : memberList) {
                idSet.add(v3xOrgMember.getId());
            }
        }
        
        return idSet;
    }

    // Builds a detached FormFieldBean for a source field name, owned by the master table. Only
    // flowTitleName gets a display label and a text type (VARCHAR, length 255, no decimals); any
    // other name gets just its name and owner table.
    public static FormFieldBean getSourceFieldBean(FormBean formBean, String fieldName) {
        FormFieldBean fieldBean = new FormFieldBean();
        fieldBean.setName(fieldName);
        if (FLOW_TITLE_NAME.equals(fieldName)) {
            fieldBean.setDisplay(ResourceUtil.getString("form.relation.member.attr.flowname.label"));
            fieldBean.setFieldType(Enums.FieldType.VARCHAR.getKey());
            fieldBean.setInputType(FormFieldComEnum.TEXT.getKey());
            fieldBean.setInputTypeEnum(FormFieldComEnum.TEXT);
            fieldBean.setFieldLength("255");
            fieldBean.setDigitNum("0");
        }

        fieldBean.setOwnerTableName(formBean.getMasterTableBean().getTableName());
        return fieldBean;
    }

    /**
     * 按回填配置把源表单数据填充到resultVo，附件单独处理
     *
     * @param context
     * @param toFormBean
     * @param resultVo
     * @param subTableName
     * @param subBeanList
     */
    public static void fillMappingData(FormTriggerActionContext context, final FormBean toFormBean,FormTriggerFillBackResultVo resultVo,String subTableName,List<FormDataSubBean> subBeanList) throws BusinessException {
        final FormBean formBean = context.getFormBean();
        final FormDataMasterBean masterBean = context.getMasterBean();
        final FormTriggerActionBean actionBean = context.getActionBean();

        // Only the first of the given sub rows serves as the source row for formula values and row
        // conditions; a null or empty list means there is no source row.
        FormDataSubBean sourceSubBean = Strings.isEmpty(subBeanList)?null:subBeanList.get(0);

        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> main2Sub = resultVo.getMain2Sub();
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        // In feed-back mode the FeedBack parameter is read instead of FillBack; the rest of the
        // processing is identical.
        if (resultVo.isFeedBack()) {
             fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey());
        }
        
        if (Strings.isNotEmpty(fillBackList)) {
            
            // 触发器在做字段反填、回写、取数等涉及到流程关联字段时，判断的是临时数据，而不是副本数据。
            final FormDataMasterBean cloneMasterBean = cloneNowMasterBean(context, masterBean);
            // Flattens the clone's master values, plus one row per sub table, into Groovy
            // parameters once; every formula mapping in the loop shares the result.
            Map<String, Object> allDataMap = convertData2GroovyParamMap(formBean, cloneMasterBean, sourceSubBean);

            LOGGER.info("值拷贝开始");
            for (SimpleObjectBean objectBean : fillBackList) {
                String type = objectBean.getType();
                String key = objectBean.getName();
                String value = objectBean.getValue();
                String triggerSource = objectBean.getPhoneValue();
                
                // Each mapping's name is "targetTable.targetField". Its value holds a formula id
                // for formula mappings or "sourceTable.sourceField" otherwise, and phoneValue
                // holds the view setting later stored as the source record's view auth.
                String[] valueTo = key.split("\\.");
                FormTableBean toTableBean = toFormBean.getTableByTableName(valueTo[0]);
                FormFieldBean toFieldBean = toTableBean.getFieldBeanByName(valueTo[1]);
                
                // 获取行条件
                FormFormulaBean rowCondition = null;
                // display optionally holds a row-condition formula id. The formula is taken from
                // the bean's extra attributes when present, otherwise loaded from the form cache.
                if (Strings.isNotEmpty(objectBean.getDisplay())){
                    rowCondition = (FormFormulaBean) objectBean.getExtraAttr(objectBean.getDisplay());
                    if(rowCondition == null){
                        rowCondition = getCap4FormCacheManager().loadFormFormulaBean(formBean, Long.valueOf(objectBean.getDisplay()));
                    }
                }
                
                // Formula mappings check the row condition once against the source row, then write
                // the computed value into masterMap or subMap.
                if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {// 公式赋值
                    LOGGER.info(toFieldBean.getName() + " 条件判断：");
                    if (!isMatchRowCondition(formBean,cloneMasterBean, sourceSubBean ,rowCondition )) {
                        continue;
                    }
                    
                    fillFormulaData(formBean, cloneMasterBean, toFieldBean, objectBean, allDataMap, resultVo);
                    
                    // Source records for formula results are grouped as main2main or main2sub,
                    // depending on which table owns the target field.
                    if(toFieldBean.isMasterField()){
                        resultVo.addTriggerSourceField("main2main", toFieldBean.getName(), triggerSource);
                    }else{
                        resultVo.addTriggerSourceField("main2sub", toFieldBean.getName(), triggerSource);
                    }
                    
                } else {// 固定值赋值
                    
                    // 获取值  表名.字段名  值
                    String[] valueFrom = value.split("\\.");
                    // For a non-formula mapping, value splits into source table and source field,
                    // for example "formmain_0001.field0003".
                    FormTableBean fromTableBean = formBean.getTableByTableName(valueFrom[0]);
                    
                    FormFieldBean fromFieldBean;
                    if(FLOW_TITLE_NAME.equals(valueFrom[1])){
                        fromFieldBean = getSourceFieldBean(formBean, FLOW_TITLE_NAME);
                    }else{
                        fromFieldBean = fromTableBean.getFieldBeanByName(valueFrom[1]);
                    }
                    
                    // An unknown source field is logged and skipped instead of failing the whole
                    // fill.
                    if(fromFieldBean == null){
                        LOGGER.error("源表单字段："+valueFrom[0]+" 未找到其对应的formfieldbean，跳过此行！");
                        continue;
                    }
                    
                    // 行条件判断
                    if(fromFieldBean.isMasterField()){
                        // The row condition is checked here only for master source fields; sub
                        // source fields are checked per row inside fillMappingSubData.
                        LOGGER.info(toFieldBean.getName() + " 条件判断：");
                        if(!isMatchRowCondition(formBean, cloneMasterBean, sourceSubBean, rowCondition)){
                            continue;
                        }
                    }
                    // 主  主
                    if (fromTableBean.isMainTable() && toTableBean.isMainTable()) {
                        // Master to master: the value is written straight into masterMap.
                        fillMappingValueMap(context, resultVo, masterMap, cloneMasterBean, fromFieldBean, sourceSubBean, toFieldBean,null);
                        resultVo.addTriggerSourceField("main2main", toFieldBean.getName(), triggerSource);
                    } else if (fromTableBean.isMainTable()) {// 主  子
                        
                        // Master to sub: values are collected per target table in main2Sub, and
                        // the target field name is recorded so later steps know which sub fields
                        // were filled.
                        Map<String, Object> valueMap = main2Sub.get(toTableBean.getTableName());
                        if (valueMap == null) {
                            valueMap = new HashMap<String, Object>();
                            main2Sub.put(toTableBean.getTableName(), valueMap);
                        }
                        fillMappingValueMap(context, resultVo, valueMap, cloneMasterBean, fromFieldBean, sourceSubBean, toFieldBean, null);

                        // 记录 目标子表字段
                        resultVo.getTargetSubFieldList().add(toFieldBean.getName());
                        resultVo.addTriggerSourceField("main2sub", toFieldBean.getName(), triggerSource);
                    } else {// 子  主|子
                        // Sub source: each matching source row is handled in fillMappingSubData,
                        // for both master and sub targets.
                        fillMappingSubData(context, cloneMasterBean, toTableBean, toFieldBean,fromTableBean,fromFieldBean,resultVo,subTableName,subBeanList,rowCondition, triggerSource);
                    }
                }
            }
            LOGGER.info("值拷贝结束");
        }
    }
    
    // Builds a new master bean over the same row data whose sub tables hold only the rows passing
    // the trigger's filter and time conditions, so mappings and formulas see the filtered rows.
    // The sub lists of the bean passed in are not replaced.
    public static FormDataMasterBean cloneNowMasterBean(FormTriggerActionContext context, FormDataMasterBean masterBean) throws BusinessException {
        FormDataMasterBean cloneMasterBean = new FormDataMasterBean(masterBean.getRowData(), context.getFormBean().getMasterTableBean());
        
        for (FormTableBean tableBean : context.getFormBean().getSubTableBean()) {
            List<FormDataSubBean> subList = masterBean.getSubData(tableBean.getTableName());

            // 触发器筛选条件里面的子表只传过滤后的数据。
            subList = filterSubBeansByFilterAndTimeCondition(context, subList, tableBean.getTableName(), context.getConditionSubTableName());
            
            cloneMasterBean.setSubData(tableBean.getTableName(), subList);
        }
        
        return cloneMasterBean;
    }
    
    /**
     * 行公式条件判断
     */
    public static boolean isMatchRowCondition(FormBean formBean, FormDataMasterBean masterBean, FormDataSubBean subBean, FormFormulaBean rowCondition) throws BusinessException {
        // No condition means every row matches.
        if (rowCondition == null) {
            return true;
        }

        @SuppressWarnings("unchecked")
        Map<String, Boolean> rowConditionMap = (Map<String, Boolean>) AppContext.getThreadContext("rowConditionMap");
        // A per-thread map under "rowConditionMap" is created on first use and consulted by key;
        // when it has no entry for the key, the condition is evaluated here.
        if (rowConditionMap == null) {
            rowConditionMap = new HashMap<String, Boolean>();
            AppContext.putThreadContext("rowConditionMap", rowConditionMap);
        }
        String key;
        // Keys combine the sub row id, or -1 for master-level checks, with the formula id; for
        // example "-1-42", or "7-42" for row 7.
        if (subBean == null) {
            key = "-1-" + rowCondition.getFormulaId().toString();
        } else {
            key = subBean.getId() + "-" + rowCondition.getFormulaId();
        }
        Boolean isMatch = rowConditionMap.get(key);

        if (isMatch == null) {
            String formula = rowCondition.getExecuteFormulaForGroove();
            // Condition values come from the master's formula map, overlaid with the given row's
            // values. When no row is given, the first row of the sub table named in the condition
            // is used instead, if that table has rows.
            Map<String, Object> map = masterBean.getFormulaMap("componentType_condition");
            if (subBean != null) {
                map.putAll(subBean.getFormulaMap("componentType_condition"));
            }else {
                FormDataSubBean tempData = null;
                String subTableName = getCap4FormTriggerDesignManager().getSubTableNameInCondition(formBean.getId(), rowCondition.getFormulaForDisplay(),true);
                List<FormDataSubBean> subList = masterBean.getSubData(subTableName);
                if(Strings.isNotEmpty(subList)){
                    tempData = subList.get(0);
                }
                
                if (tempData != null) {
                    map.putAll(tempData.getFormulaMap("componentType_condition"));
                }
            }
            
            // The master bean and the form are also placed in the evaluation map under these
            // names.
            map.put("formDataBean", masterBean);
            map.put("formBean", formBean);
            
            String temp = formula;
            // FormulaUtil.procReplaceNullToGroove rewrites null placeholders in the formula text
            // before matching.
            temp = FormulaUtil.procReplaceNullToGroove(temp);
            boolean result = FormulaUtil.isMatch(temp, map);
            LOGGER.info("行条件判断：" + temp + " 满足状态：" + result);
            isMatch = result;
        }
        return isMatch;
    }
    
    
    /**
     * 跨子表 单子表赋值
     */
    private static boolean fillFormulaData(FormBean formBean, FormDataMasterBean masterBean, FormFieldBean toFieldBean, SimpleObjectBean objectBean, Map<String, Object> allDataMap, FormTriggerFillBackResultVo resultVo) throws BusinessException {
        // An empty formula id is logged and skipped, and the method returns false.
        String value = objectBean.getValue();
        if (Strings.isBlank(value)) {
            LOGGER.error("目标字段：" + toFieldBean.getName() + " 计算式为空，跳过此行！");
            return false;
        }
        
        // The formula is taken from the mapping's extra attributes by id, otherwise loaded from
        // the form cache; a formula still missing is logged and skipped.
        FormFormulaBean formula = (FormFormulaBean) objectBean.getExtraAttr(value);
        if(formula == null){
            formula = getCap4FormCacheManager().loadFormFormulaBean(formBean, Long.valueOf(value));
        }
        
        if (formula == null) {
            LOGGER.error("目标字段：" + toFieldBean.getName() + " 计算式为空，跳过此行！");
            return false;
        }

        // 根据特殊公式反查出它对应的groovy参数
        Map<String, Object> targetGroovyParam = getFormulaGroovyParamMap(formBean, masterBean, formula);
        // 主表字段 子表字段 groovy参数 的 clone
        Map<String, Object> tempMap = new HashMap<String, Object>(allDataMap);
        // Function parameters go into a copy of allDataMap, so values added for one formula do not
        // leak into later mappings.
        tempMap.putAll(targetGroovyParam);

        // sum and aver arguments are renamed to the keys getFormulaGroovyParamMap produced; for
        // example, formson_0001.field0005 becomes formson_0001_field0005_fun.
        String formulaExecuteStr = convertFormula4Groovy(formula);
        
        LOGGER.info(toFieldBean.getName() + " 表达式：" + formulaExecuteStr);
        
        Object resultValue = FormulaUtil.doResult(formulaExecuteStr, tempMap);

        LOGGER.info(toFieldBean.getName() + " value：" + resultValue);
        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> subMap = resultVo.getSubMap();

        // The result is rounded to the target field's decimal places. Results that are not Double,
        // BigDecimal or Integer become 0, and null stays null.
        BigDecimal sv = formatNumberFieldValue(resultValue,toFieldBean.getDigitNum());
        if (toFieldBean.isMasterField()) {
            masterMap.put(toFieldBean.getName(), sv);
        } else {
            // Sub targets are grouped by owning table in subMap;
            // addEmptySubLineAndFillMain2SubData later applies them to every row of that table.
            Map<String, Object> tempSubMap = subMap.get(toFieldBean.getOwnerTableName());
            if (tempSubMap == null) {
                tempSubMap = new HashMap<String, Object>();
                subMap.put(toFieldBean.getOwnerTableName(), tempSubMap);
            }
            tempSubMap.put(toFieldBean.getName(), sv);
            resultVo.getTargetSubFieldList().add(toFieldBean.getName());
        }
        return true;
    }

    /**
     * 把设计期的主表字段和子表字段转executeFormulaForGroove 获取 转换成的 groovy参数
     * 
     * 数字型的字段 为小数时（ getfieldFormatValue方法中处理），转换成的 groovy参数可能为int型，计算出脚本错误。（因为与表单暂时是table有映射关系）
     */
    @SuppressWarnings({ "unchecked" })
    private static Map<String, Object> convertData2GroovyParamMap(FormBean formBean, FormDataMasterBean masterBean, FormDataSubBean sourceSubBean) throws BusinessException {
        // Master values are keyed by plain field name and converted so that decimal fields reach
        // Groovy as numbers.
        Map<String, Object> allFormData = new HashMap<String, Object>();// field0002 主表字段名称
        Map<String, Object> data = masterBean.getRowData();
        for (Entry<String, Object> en : data.entrySet()) {
            FormFieldBean tempFfb = formBean.getFieldBeanByName(en.getKey());
            allFormData.put(en.getKey(), convertValue2GroovyParam(en.getValue(), tempFfb));
        }

        List<FormTableBean> tableBeans = formBean.getSubTableBean();
        FormDataSubBean tempData = null;

        for (FormTableBean subTable : tableBeans) {
            // For each sub table, values come from the source row when it belongs to that table,
            // otherwise from the table's first row when the table has rows.
            if (sourceSubBean != null && sourceSubBean.getFormTable().getTableName().equals(subTable.getTableName())) {
                tempData = sourceSubBean;
            } else {
                List<FormDataSubBean> subList = masterBean.getSubData(subTable.getTableName());
                if(Strings.isNotEmpty(subList)){
                    tempData = subList.get(0);
                }
            }
            if (tempData != null) {
                for (Entry<String, Object> en : tempData.getRowData().entrySet()) {
                    FormFieldBean tempFfb = formBean.getFieldBeanByName(en.getKey());
                    allFormData.put(en.getKey(), convertValue2GroovyParam(en.getValue(), tempFfb));
                }
            }
        }
        return allFormData;
    }

    /**
     * 把特殊公式转换成GROOVY 获取 转换成的 groovy参数
     */
    private static Map<String, Object> getFormulaGroovyParamMap(FormBean formBean, FormDataMasterBean masterBean, FormFormulaBean formulaBean) throws BusinessException {
        // Scans every function in the formula for arguments of the form "table.field". For each
        // one it adds, under "table_field_fun", that field's list of values converted for Groovy;
        // arguments without a dot add nothing.
        Map<String, Object> tempMap = new HashMap<String, Object>();
        for (FormulaBaseBean formula : formulaBean.getFormulaBeanList()) {
            if (formula instanceof FormulaFunctionBean) {
                List<FormulaBaseBean> list = ((FormulaFunctionBean) (formula)).getList();
                for (FormulaBaseBean funBean : list) {
                    if (funBean instanceof FormulaDataFieldBean) {
                        String fieldStr = ((FormulaDataFieldBean) funBean).getValue();//field0001.sum
                        /*
                 * fieldName = null 公式中包含special（）函数的公式
                 *             != null 包含 special（）函数的公式 单独赋值的公式
                 */
                        if (fieldStr.contains(".")) {
                            // For "formson_0001.field0005", the field name is field0005 and the
                            // key is formson_0001_field0005_fun.
                            String fieldName = fieldStr.substring(fieldStr.indexOf(".") + 1);
                            String keyFieldStr = fieldStr.replaceAll("\\.", "_") + "_fun";
                            tempMap.put(keyFieldStr, convertValue2GroovyParam(masterBean.getDataList(fieldName), formBean.getFieldBeanByName(fieldName)));
                        }
                    }
                }
            }
        }
        return tempMap;
    }

    /**
     * 设计期的字段值 转换成 groovy（运行期） 参数
     * 
     * 数字型的字段 为小数时，转换成的 groovy参数可能为int型，计算出脚本错误。（因为与表单暂时是table有映射关系）
     */
    public static Object convertValue2GroovyParam(Object value, FormFieldBean ffb) throws BusinessException {
        // Only decimal fields are converted; other field types and a null field bean return the
        // value unchanged.
        Object v = value;
        if (ffb != null && ffb.getFieldType().equalsIgnoreCase(Enums.FieldType.DECIMAL.getKey())) {
            // A list is converted in place, element by element, and the same list object is
            // returned.
            if (v instanceof List) {
                List<Object> l = (List<Object>) v;
                for (int i = 0; i < l.size(); i++) {
                    l.set(i, ffb.getFormulaValue(l.get(i), "formulaType_number"));
                }
                return v;
            } else {
                v = ffb.getFormulaValue(v, "formulaType_number");
                if (v instanceof String) {
                    v = 0;// 否则就是公式计算异常groovy无法计算
                }
            }
        }
        return v;
    }

    /**
     * 把公式转换成groovy执行串，sum与aver中的子表字段转成对应参数名
     */
    public static String convertFormula4Groovy(FormFormulaBean formulaBean) throws BusinessException {
        return convertFormula4Groovy(formulaBean, false);
    }

    /**
     * 
     * @param formulaBean
     * @param isCap4ToCap3 true 时 sum或aver中不带表名的字段也转换成参数名
     * @return
     * @throws BusinessException
     */
    public static String convertFormula4Groovy(FormFormulaBean formulaBean, boolean isCap4ToCap3) throws BusinessException {
        // Works on a clone so the caller's formula bean keeps its original field names; a clone
        // failure is rethrown as BusinessException.
        FormFormulaBean tempFormula;
        try {
            tempFormula = (FormFormulaBean) formulaBean.clone();
        } catch (CloneNotSupportedException e) {
            throw new BusinessException(e);
        }

        for (FormulaBaseBean formula : tempFormula.getFormulaBeanList()) {
            // Only sum and aver functions are rewritten; other functions keep their field
            // arguments as they are.
            if (formula instanceof FormulaFunctionBean
                    && (((FormulaFunctionBean) (formula)).getName().equals(FormulaEnums.FunctionSymbol.aver.getKey()) || ((FormulaFunctionBean) (formula)).getName().equals(FormulaEnums.FunctionSymbol.sum.getKey()))) {
                List<FormulaBaseBean> list = ((FormulaFunctionBean) (formula)).getList();
                for (FormulaBaseBean funBean : list) {
                    if (funBean instanceof FormulaDataFieldBean) {
                        String fieldStr = ((FormulaDataFieldBean) funBean).getValue();
                        /*
                         * fieldName = null 公式中包含special（）函数的公式
                         *             != null 包含 special（）函数的公式 单独赋值的公式
                         */
                        if (!fieldStr.contains(".") && !isCap4ToCap3) {
                            // Plain field arguments without a table prefix are left alone unless
                            // isCap4ToCap3 is true, in which case "field0005" becomes
                            // "field0005_fun".
                            continue;
                        }

                        String keyFieldStr = fieldStr.replaceAll("\\.", "_") + "_fun";
                        ((FormulaDataFieldBean) funBean).setValue(keyFieldStr);
                    }
                }
            }
        }
        return tempFormula.getExecuteFormulaForGroove();
    }
    
    /**
     * 源字段为子表字段时的赋值（子到主、子到子）
     */
    private static void fillMappingSubData(FormTriggerActionContext context, FormDataMasterBean masterBean, FormTableBean toTableBean, FormFieldBean toFieldBean, FormTableBean fromTableBean, FormFieldBean fromFieldBean, FormTriggerFillBackResultVo resultVo, String subTableName, List<FormDataSubBean> subBeanList,FormFormulaBean rowCondition, String triggerSource) throws BusinessException {
        FormDataSubBean fromSubBean;
        Map<String, Object> valueMap;
        FormBean formBean = context.getFormBean();

        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> sub2Main = resultVo.getSub2Main();
        Map<String, FormDataSubBean> sub2Sub = resultVo.getSub2Sub();

        // Source rows default to every row of the source table in the filtered clone; when the
        // caller passed rows for this table, only those rows are used.
        List<FormDataSubBean> subDataList = masterBean.getSubData(fromTableBean.getTableName());
        if (Strings.isNotEmpty(subBeanList) && fromTableBean.getTableName().equals(subTableName)) {
            subDataList = subBeanList;
        }
        
        if (toTableBean.isMainTable()) {// 子  主
            for (int i = 0; i < subDataList.size(); i++) {
                fromSubBean = subDataList.get(i);
                if(!isMatchRowCondition(formBean, masterBean, fromSubBean, rowCondition)){
                    continue;
                }
                
                // Sub to master: one value map per source row, keyed "table,rowId", so each source
                // row gets its own set of master values.
                valueMap = sub2Main.get(fromTableBean.getTableName() + "," + fromSubBean.getId());
                if (null == valueMap) {
                    // Seeded with a copy of masterMap, so master values gathered earlier in the
                    // loop are carried in; master mappings handled later in the loop reach
                    // masterMap only.
                    valueMap = new HashMap<String, Object>(masterMap);//后面可能还有主表数据，以后修改时应  否则 会污染数据
                    sub2Main.put(fromTableBean.getTableName() + "," + fromSubBean.getId(), valueMap);
                }
                // The source row serves as both the data bean and the source sub row.
                fillMappingValueMap(context, resultVo, valueMap, fromSubBean, fromFieldBean, fromSubBean, toFieldBean, null);// 可能有主表上的数据要填充
            }
            
            resultVo.addTriggerSourceField("sub2main", toFieldBean.getName(), triggerSource);
            
        } else {// 子  子
            
            for (int i = 0; i < subDataList.size(); i++) {
                fromSubBean = subDataList.get(i);
                if(!isMatchRowCondition(formBean, masterBean, fromSubBean, rowCondition)){
                    continue;
                }
                
                // Sub to sub: each source row maps to one new target row, keyed "table,rowId" in
                // sub2Sub, so several field mappings from the same source row fill the same target
                // row.
                FormDataSubBean subBean = sub2Sub.get(fromTableBean.getTableName() + "," + fromSubBean.getId());
                if (subBean == null) {
                    subBean = addNewSubBean(fromTableBean, fromSubBean, toTableBean, sub2Sub);
                }
                
                valueMap = subBean.getRowData();
                
                fillMappingValueMap(context, resultVo, valueMap, fromSubBean, fromFieldBean, fromSubBean, toFieldBean, subBean);
                subBean.addFieldValue(valueMap);

            }
            
            resultVo.getTargetSubFieldList().add(toFieldBean.getName());
            resultVo.addTriggerSourceField("sub2sub", toFieldBean.getName(), triggerSource);
        }
    }
    
    // Creates an empty target row with a fresh UUIDLong id, tags it with its target table name,
    // and stores it in sub2Sub under "sourceTable,sourceRowId".
    public static FormDataSubBean addNewSubBean(FormTableBean fromTableBean, FormDataSubBean fromSubBean, FormTableBean toTableBean, Map<String, FormDataSubBean> sub2Sub) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(Enums.SubTableField.id.getKey(), UUIDLong.longUUID());
        valueMap.put(Enums.SubTableField.formmain_id.getKey(), valueMap.get(Enums.SubTableField.id.getKey()));
        
        FormDataSubBean subBean = new FormDataSubBean(valueMap, toTableBean, null);
        subBean.putExtraAttr("tableName", toTableBean.getTableName());
        sub2Sub.put(fromTableBean.getTableName() + "," + fromSubBean.getId(), subBean);
        return subBean;
    }

    /**
     * 获取被精细化过滤值
     */
    public static void fillMappingValueMap(FormTriggerActionContext context, FormTriggerFillBackResultVo resultVo, Map<String, Object> dataMap, FormDataBean nowDataBean, FormFieldBean fromFieldBean,
            FormDataSubBean sourceSubBean, FormFieldBean toFieldBean, FormDataSubBean newSubBean) throws BusinessException {
        // The value is read from the data bean by the source field name; for flowTitleName, the
        // context title replaces it.
        Object   value =nowDataBean.getFieldValue(fromFieldBean.getName());;
        if (FormTriggerUtil.FLOW_TITLE_NAME.equals(fromFieldBean.getName())) {
            value = context.getTitle();
        }
        
        // Attachment fields other than map controls are not copied by value. The target receives a
        // new reference id, and attachmentMap records, per target field and source reference, the
        // new ids that dealSpecialFieldData later copies the attachments to.
        if (fromFieldBean.isAttachment() && !(FormFieldUtil.getFormFieldCtrl(fromFieldBean.getInputType()) instanceof FormFieldMapCtrl)) {
            
            Long newSub = getSubReference(context,toFieldBean, dataMap.get(toFieldBean.getName()), value);
            if (newSub != null&&value != null && Strings.isNotEmpty(String.valueOf(value))) {
                Map<String, Map<Long, Set<Long>>> attachmentMap = resultVo.getAttachmentMap();
                
                Map<Long, Set<Long>> temp = attachmentMap.get(toFieldBean.getName());
                if(temp == null){
                    temp = new HashMap<Long, Set<Long>>();
                }
                // Here the source value must be a numeric reference id, otherwise parseLong
                // throws.
                Long subReference = Long.parseLong(value.toString());
                Set<Long> tempList = temp.get(subReference);
                if(tempList == null){
                    tempList = new HashSet<Long>();
                }
                tempList.add(newSub);
                
                temp.put(subReference, tempList);
                attachmentMap.put(toFieldBean.getName(), temp);
                
                
            }
            
            // The target gets the new reference, or null when getSubReference produced none.
            dataMap.put(toFieldBean.getName(), newSub);
        } else if (value!=null&&FormFieldUtil.getFormFieldCtrl(fromFieldBean.getInputType()) instanceof FormFieldFlowDealOption && fromFieldBean.getFormatType().contains(Enums.FlowDealOptionsType.signet.getKey())) {
            dataMap.put(toFieldBean.getName(), FormUtil.replaceDealOptionSinget(String.valueOf(value)));
        } else {
            // Blank values are stored as null. Decimal, non-enum sources are rounded to the target
            // field's decimal places; on a formatting error, the raw value is kept and the error
            // logged.
            if (value != null&&Strings.isNotBlank(value.toString())) {
                // 数字类型需要格式化
                if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(fromFieldBean.getFieldType()) && !fromFieldBean.isEnumField()) {
                    try {
                        value = formatNumberFieldValue(value,toFieldBean.getDigitNum());
                    }catch(Exception e){
                        LOGGER.error("触发赋值异常 ："+"value = "+value);
                    }
                }
            }else {
                value = null;
            }
            dataMap.put(toFieldBean.getName(), value);
        }
        
        // 大地址单时，保存lbs原始数据
        if (nowDataBean.getFieldValue(fromFieldBean.getName()) != null && FormFieldUtil.getFormFieldCtrl(fromFieldBean.getInputType()) instanceof FormFieldMapMarked) {
            // Map-marked location fields get another new reference from fillMapMarkedMap, which
            // overwrites the target value set above and records the copy for dealMapMarked.
            fillMapMarkedMap(dataMap, value, resultVo.getMapMarkedMap(), toFieldBean, newSubBean);
        }
        
        LOGGER.info("from "+fromFieldBean.getName()+fromFieldBean.getDisplay()+"  to "+toFieldBean.getName()+toFieldBean.getDisplay()+"  value："+dataMap.get(toFieldBean.getName()));
    }

    // Chooses the target reference for an attachment copy. An update on a target listed as
    // multi-attachment reuses an existing target reference. Otherwise a new UUIDLong id is created
    // when the source is non-empty, and null is returned for an empty source.
    private static Long getSubReference(FormTriggerActionContext context, FormFieldBean toFieldBean, Object oldSub, Object sourceSub) {
        Long sub = null;
        boolean isUpdate = FormTriggerBean.TriggerType.Update.getKey().equals(context.getActionBean().getType());
        // For data-magic triggers, the update flag comes from the action's triggerType parameter
        // instead of the action type.
        if (context.getTriggerBean().isDataMagic() ) {//数据魔术
            isUpdate = FormTriggerBean.TriggerType.Update.getKey().equals(ParamUtil.getString(context.getActionBean().getParam(), "triggerType"));
        }
        
        Object multiAttrFields=context.getActionBean().getParam(FormTriggerBean.ActionParam.MultiAttrFields.getKey());
        
        // The multi-attachment test is a substring match on the parameter's string form, so
        // field0001 also matches when only field00010 is listed.
        boolean isMultiAtt = multiAttrFields !=null && multiAttrFields.toString().contains(toFieldBean.getName())&&toFieldBean.isAttachment() ;
            
        if (isUpdate && isMultiAtt) {
            if(oldSub != null){
                sub = Long.valueOf(oldSub.toString());
            }else if (!StringUtil.checkNull(String.valueOf(sourceSub))) {
                sub = UUIDLong.longUUID();
            }
        } else if (!StringUtil.checkNull(String.valueOf(sourceSub))) {
            sub = UUIDLong.longUUID();
        }
        return sub;
    }

    // Blank digit text means 0 decimal places; non-numeric text makes Integer.valueOf throw.
    public static BigDecimal formatNumberFieldValue(Object value, String digitNumStr) {
        int digitNum = 0;
        if(Strings.isNotBlank(digitNumStr)){
            digitNum = Integer.valueOf(digitNumStr);
        }
        return formatNumberFieldValue(value,digitNum);
    }
    
    // Null stays null. Double and BigDecimal values are rounded half-up to digitNum places,
    // Integer is converted without scaling, and every other type, including String and Long,
    // yields 0.
    private static BigDecimal formatNumberFieldValue(Object value, int digitNum) {
        BigDecimal result = new BigDecimal("0");
        if(value == null){
            return null;
        }
        if (value instanceof Double) {
            // new BigDecimal(double) keeps the exact binary value, so 1.005 at 2 places rounds to
            // 1.00, because the double lies just below 1.005.
            BigDecimal b = new BigDecimal(((Double) value).doubleValue());
            result = b.setScale(digitNum, BigDecimal.ROUND_HALF_UP);
            // Any zero result is replaced by 0 without scale, so 0.004 at 2 places yields 0 rather
            // than 0.00.
            if (Double.doubleToRawLongBits(result.doubleValue())==0L) {
                result = new BigDecimal("0");
            }
        } else if (value instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) value;
            result = b.setScale(digitNum, BigDecimal.ROUND_HALF_UP);
            if (Double.doubleToRawLongBits(result.doubleValue())==0L) {
                result = new BigDecimal("0");
            }
        } else if (value instanceof Integer) {
            result = new BigDecimal(((Integer) value).intValue());
        }
        return result;
    }

    // Records a location copy. Under the target field and the source location id it adds the
    // string "newId_rowId", or "newId_0" for master targets, and sets the target value to the new
    // id. dealMapMarked later splits these strings at the underscore.
    private static void fillMapMarkedMap(Map<String, Object> dataMap, Object value, Map<String, Map<Long, Set<String>>> mapMarkedMap, FormFieldBean toFieldBean, FormDataSubBean newSubBean) {
        if (value != null && !Strings.isEmpty(String.valueOf(value))) {
            Map<Long, Set<String>> temp = mapMarkedMap.get(toFieldBean.getName());
            if(temp == null){
                temp = new HashMap<Long, Set<String>>();
            }
            // The source value must be a numeric location id, otherwise parseLong throws.
            Long subReference = Long.parseLong(value.toString());
            Set<String> set = temp.get(subReference);
            if(set == null){
                set = new HashSet<String>();
            }
            Long newSub = UUIDLong.longUUID();
            
            dataMap.put(toFieldBean.getName(),newSub );
            String valueStr;
            if(newSubBean!=null){
                valueStr = newSub+"_"+newSubBean.getId();
            }else{
                valueStr = newSub+"_0";
            }
            set.add(valueStr);
            temp.put(subReference, set);
            mapMarkedMap.put(toFieldBean.getName(), temp);
        }
    }
    
    // Turns the field-to-view-auth entries collected under type into CAPFormTriggerSourceRecord
    // objects for one target row, skipping fields not found in the target table; nothing happens
    // when the type has no entries.
    public static void addTriggerSourceRecord(FormTriggerActionContext context, FormTriggerFillBackResultVo resultVo, String type, Long sSubId, Long tMasterId, FormTableBean tTableBean,Long tSubId) {
        Map<String, String> triggerSourceFieldMap = (Map) resultVo.getTriggerSourceFieldMap().get(type);
        if(triggerSourceFieldMap == null || triggerSourceFieldMap.isEmpty()){
            return;
        }
        
        Long sMasterId = context.getMasterBean().getId();
        FormTriggerBean triggerBean = context.getTriggerBean();
        
        for(Entry<String, String> source : triggerSourceFieldMap.entrySet()){
            FormFieldBean tFieldBean = tTableBean.getFieldBeanByName(source.getKey());
            if (tFieldBean == null) {
                continue;
            }

            CAPFormTriggerSourceRecord record = new CAPFormTriggerSourceRecord();
            record.setId(UUIDLong.longUUID());
            record.setTriggerId(triggerBean.getId());
            record.setActionId(context.getActionBean().getId());
            record.setViewAuth(source.getValue());
            record.setFieldName(source.getKey());
            record.setModuleId(context.getModuleId());
            
            record.setSourceFormId(triggerBean.getSourceFormId());
            record.setSourceMasterDataId(sMasterId);
            record.setSourceSubDataId(sSubId);
            record.setTargetFormId(triggerBean.getTargetFormId());
            record.setTargetMasterDataId(tMasterId);
            record.setTargetSubDataId(tSubId);
            
            record.setCreateId(AppContext.currentUserId());
            record.setCreateTime(DateUtil.currentDate());
            resultVo.addTriggerSourceRecord(tMasterId, record);
        }
    }
    
    // Builds the "tableName,id" key format that sub2Main and sub2Sub use.
    public static String getMapKeyOrValue(FormDataBean dataBean) {
        FormTableBean tableBean = dataBean.getFormTable();
        return tableBean.getTableName() + "," + dataBean.getFieldValue(Enums.MasterTableField.id.getKey());
    }

    // Clears the list getSubData returns when its only row is empty by isEmpty(checkAttachment),
    // unless that row carries a non-empty NO_NEED_DELETE_SUBLINE_KEY marker. Tables with zero rows
    // or several rows are left alone.
    public static void deleteNullSubData(String tableName, FormDataMasterBean targetFormMasterBean,boolean checkAttachment) {
        List<FormDataSubBean> subBeans = targetFormMasterBean.getSubData(tableName);
        if(Strings.isNotEmpty(subBeans) && subBeans.size() == 1){
            FormDataSubBean subBean = subBeans.get(0);
            boolean flag = subBean.isEmpty(checkAttachment);
            if(flag && (subBean.getExtraAttr(NO_NEED_DELETE_SUBLINE_KEY) == null || Strings.isEmpty(String.valueOf((Object) subBean.getExtraAttr(NO_NEED_DELETE_SUBLINE_KEY))))){
                subBeans.clear();
            }
        }
    }

    /**
     * 对于空子且不需要删除的，转换resultVo 中的主表数据
     * @param context
     * @param toFormBean
     * @param toMasterBean
     * @param resultVo
     * @param isNew
     */
    public static void addEmptySubLineAndFillMain2SubData(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean toMasterBean, FormTriggerFillBackResultVo resultVo,boolean isNew) {
        List<FormTableBean> tableBeans = toFormBean.getSubTableBean();
        
        Map<String, Map<String, Object>> subMap = resultVo.getSubMap();//子表中属于主表字段属性的数据
        //目标子表字段
        Map<String, Map<String, Object>> main2Sub = resultVo.getMain2Sub();//主  子 的字段值
        
        if (Strings.isNotEmpty(tableBeans)) {
            for (FormTableBean subTableBean : tableBeans) {
                //新增保存子表，同新建页面保存子表时候的逻辑一致
                deleteNullSubData(subTableBean.getTableName(), toMasterBean, false);

                // After a lone empty row is removed, a table left empty gets one fresh blank row,
                // so the values collected for this table have a row to land in.
                List<FormDataSubBean> subBeans = toMasterBean.getSubData(subTableBean.getTableName());
                if (Strings.isEmpty(subBeans)) {//如果为空子，需要填充一个空子
                    subBeans = new ArrayList<FormDataSubBean>();
                    FormDataSubBean subBean;
                    // A new master gets a row built from the master bean with its formmain id set;
                    // an existing master gets a row whose formmain_id is the master id from the
                    // start.
                    if(isNew){//当主表的数据为新增数据
                        subBean = new FormDataSubBean(subTableBean, toMasterBean, new boolean[]{true});
                        subBean.setFormmainId(toMasterBean.getId());
                    }else{
                        Map<String, Object> tempMap = new HashMap<String, Object>();
                        tempMap.put(Enums.SubTableField.formmain_id.getKey(), toMasterBean.getId());
                        subBean = new FormDataSubBean(tempMap, subTableBean, toMasterBean, new boolean[]{true});
                    }

                    subBeans.add(subBean);
                    toMasterBean.addSubData(subTableBean.getTableName(), subBean);
                }
                // Master-to-sub values and formula sub values are merged. When main2Sub already
                // holds a map for the table, the formula values are added into that same map
                // object.
                Map<String, Object> temp = main2Sub.get(subTableBean.getTableName());
                if(subMap.get(subTableBean.getTableName()) != null){
                    if(temp == null){
                        temp = new HashMap<String, Object>();
                    }
                    temp.putAll(subMap.get(subTableBean.getTableName()));
                }
                if(temp != null && !temp.isEmpty()){
                    // The merged values are applied to every row of the table, not only new rows,
                    // and each row gets main2sub source records with source sub id 0.
                    for(FormDataSubBean subBean2 : subBeans){
                        subBean2.addFieldValue(temp);

                        //源表单和目标表单都不是流程表单时才记录中间表
                        if (!context.getFormBean().isFlowForm() && !toFormBean.isFlowForm()) {
                            resultVo.addMain2SubRecord(context.getMasterBean(), toMasterBean, subTableBean.getTableName(), subBean2.getId());
                        }
                        addTriggerSourceRecord(context,  resultVo, "main2sub",0L, toMasterBean.getId(), subTableBean, subBean2.getId());
                    }
                }
            }
        }
    }
    /**
     * 大地址单处理
     */
    public static void dealMapMarked(FormBean toFormBean, FormDataMasterBean targetMasterBean, FormTriggerFillBackResultVo resultVo) throws BusinessException {
        // Copies location data for each entry fillMapMarkedMap recorded. Every copy references the
        // target form and master id with zero summary and template ids, and afterwards
        // updateStateByMasterDataId is called for the target master.
        Map<String, Map<Long, Set<String>>> mapMarkedMap = resultVo.getMapMarkedMap();
        if(!mapMarkedMap.isEmpty()){
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("referenceSummaryId", 0L);
            params.put("referenceTemplateId", 0L);
            params.put("referenceFormId", toFormBean.getId());
            params.put("referenceFormMasterDataId", targetMasterBean.getId());
            
            for(Entry<String, Map<Long, Set<String>>> entity : mapMarkedMap.entrySet()){
                params.put("referenceFieldName", entity.getKey());
                for(Entry<Long, Set<String>> en : entity.getValue().entrySet()){
                    Set<String> set = en.getValue();
                    for(String value : set){
                        // Each "newId_rowId" entry supplies lbsId and referenceRecordId for one
                        // copy from its source location id.
                        String[] values = value.split("_");
                        params.put("lbsId", values[0]);
                        params.put("referenceRecordId", values[1]);
                        getLbsManager().lbsBaseCopy(en.getKey(), params);
                    }
                }
            }
            getLbsManager().updateStateByMasterDataId(targetMasterBean.getId(), 2);
        }
    }
    
    // Copies the recorded attachments from the source module to the target master, then stores
    // this target master's source records. A new master saves them in one batch; an existing
    // master deletes each record's earlier entry for the same sub row and field before saving it.
    public static void dealSpecialFieldData(FormTriggerActionContext context, FormDataMasterBean toMasterBean, FormTriggerFillBackResultVo resultVo,boolean isNew) throws BusinessException {
        Map<String, Map<Long, Set<Long>>> attachmentMap = resultVo.getAttachmentMap();
        if(!attachmentMap.isEmpty()){
            Long oldModuleId = context.getModuleId();
            // When the source module is a child flow, attachments are copied from the parent
            // flow's summary id instead.
            oldModuleId = getParentSummaryIdByChildSummaryId(oldModuleId);
            
            Long newModuleId = toMasterBean.getId();
            for(Entry<String, Map<Long, Set<Long>>> entity : attachmentMap.entrySet()){
                for(Entry<Long, Set<Long>> en : entity.getValue().entrySet()){
                    Set<Long> set = en.getValue();
                    for(Long value : set){
                        getAttachmentManager().copy(oldModuleId, en.getKey(), newModuleId, value, ApplicationCategoryEnum.cap4Form.getKey());
                    }
                }
            }
        }
        
        List<CAPFormTriggerSourceRecord> sourceRecordList = resultVo.getTriggerSourceRecord(toMasterBean.getId());
        if(Strings.isNotEmpty(sourceRecordList)){
            if(isNew){
                getCap4FormTriggerSourceRecordDAO().saveAll(sourceRecordList);
            }else{
                for(CAPFormTriggerSourceRecord sourceRecord : sourceRecordList){
                    getCap4FormTriggerSourceRecordDAO().delete(sourceRecord.getTargetMasterDataId(),sourceRecord.getTargetSubDataId(),sourceRecord.getFieldName());
                    getCap4FormTriggerSourceRecordDAO().save(sourceRecord);
                }
            }
        }
    }

    /**
     * 根据子流程取主流程ID
     * @param moduleId 子流程的Id
     * @return 主流程的Id
     * @throws BusinessException
     */
    private static Long getParentSummaryIdByChildSummaryId(Long moduleId) throws BusinessException {
        // Uses the summary cached by getColSummaryByContent when present; each step that cannot be
        // resolved falls back to returning the given module id.
        ColSummary summary = (ColSummary) AppContext.getThreadContext("TRIGGER_PARAM_SUMMARY_"+moduleId);
        if(summary == null){
            summary = getCollaborationApi().getColSummary(moduleId);
        }
        
        if (summary == null) {
            return moduleId;
        }
        //当前为子流程时取主流程的协同ID
        if (Integer.valueOf(ColConstant.NewflowType.child.ordinal()).equals(summary.getNewflowType())) {
            String processId = summary.getProcessId();
            if (Strings.isBlank(processId)) {
                return moduleId;
            }
            //根据子流程ID去获取主流程的ID
            Long parentProcessId = getWapi().getMainProcessIdBySubProcessId(Long.valueOf(processId));
            if (null == parentProcessId) {
                return moduleId;
            }
            //根据主流程ID取主流程的协同ID
            ColSummary colSummaryById = getCollaborationApi().getColSummaryByProcessId(String.valueOf(parentProcessId));
            if (null != colSummaryById) {
                return colSummaryById.getId();
            }
        }
        return moduleId;
    }
    
    // Creates or updates the form-body content record for an unflow form's master data, using the
    // master id as both module and content reference.
    public static void saveDataAndContent(FormBean formBean, FormDataMasterBean masterBean, long creator, String title) throws BusinessException, SQLException {
        CtpContentAll contentAll = FormUtil.getCtpContentAll(creator, masterBean.getId(), ModuleType.cap4UnflowForm.getKey(), masterBean.getId(), MainbodyType.FORM.getKey(),
                formBean.getId(), masterBean.getId(), title);

        MainbodyService.getInstance().saveOrUpdateContentAll(contentAll);
        
        LOGGER.info("保存ctpContentAll信息：表单 " + formBean.getId() + formBean.getFormName()+" 数据 "+masterBean.getId() + " 正文 "+contentAll.getId());
    }

    // Validates each master in turn and returns the first non-blank result; returns an empty
    // string when all pass or the list is empty.
    public static String validateCheckRule(FormBean formBean, List<FormDataMasterBean> masterBeans) throws BusinessException {
        String result = "";
        for (FormDataMasterBean masterBean : masterBeans) {
            result = validateCheckRule(formBean, masterBean);
            if(Strings.isNotBlank(result)){
                break;
            }
        }
        return result;
    }
    
    /**
     * 返回检查规则提示结果  不进行后续操作
     * @param formBean
     * @param targetMasterBean
     * @throws BusinessException
     */
    public static String validateCheckRule(FormBean formBean, FormDataMasterBean targetMasterBean) throws BusinessException {
        // Returns "checkRule" when the form's check-rule formula evaluates to false for this data,
        // otherwise an empty string; a form without rules always passes.
        List<FormConditionActionBean> checkRules = getCap4FormCacheManager().getFormCheckRule(formBean.getId());
        String result= "";
        if(Strings.isNotEmpty(checkRules)){
            Map<String, Object> conditionMap = targetMasterBean.getFormulaMap("componentType_condition");
            
            Map<String, Object> formulaMap = formBean.getCheckRuleFormula(conditionMap);
            // A forceCheck of 2 means the rule is ignored; the value must be present and numeric.
            int forceCheck = Integer.parseInt(formulaMap.get("forceCheck").toString());
            
            if(forceCheck != 2){//不忽略约束
                FormFormulaBean formula = (FormFormulaBean) formulaMap.get("checkRule");
                String formulaStr = formula.getExecuteFormulaForGroove();
                
                boolean flag = FormulaUtil.isMatch(formulaStr, conditionMap);

                if(!flag){
                    result = "checkRule";
                }
            }
        }
        return result;
        
    }
    
    // Checks each unique-field group of the target form against the given masters and returns
    // "uniqueMarked" at the first violated group, otherwise an empty string.
    public static String validateDataUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans) throws BusinessException, SQLException {
        String result = "";
        if(toFormBean.hasDataUniqueField()){
            List<String> maxFieldList = UniqueIndexUtil.getIndexForForm(String.valueOf(toFormBean.getId()));
            boolean hasMaxField = CollectionUtils.isNotEmpty(maxFieldList);
            
            List<List<String>> uniqueList = toFormBean.getUniqueFieldList();
            for(List<String> unique : uniqueList){
                if(Strings.isEmpty(unique)){
                    continue;
                }
                boolean uniqueMarked;
                // Single-field groups are checked against that field's values from all given
                // masters. Multi-field groups use isUniqueMarked; when some of their fields appear
                // in UniqueIndexUtil's index list, those fields and the masters are passed too.
                if(unique.size() == 1){
                    List<Object> valueList = getUniqueFieldValueList(unique.get(0), masterBeans);
                    uniqueMarked = getCap4FormDataManager().isFieldUnique(toFormBean, unique.get(0), valueList);
                }else if(!hasMaxField){
                    uniqueMarked = getCap4FormDataManager().isUniqueMarked(toFormBean, unique);
                }else{
                    List<String> indexList = (List<String>)CollectionUtils.intersection(unique, maxFieldList);
                    if(CollectionUtils.isEmpty(indexList)){
                        uniqueMarked = getCap4FormDataManager().isUniqueMarked(toFormBean, unique);
                    }else{
                        uniqueMarked = getCap4FormDataManager().isUniqueMarked(toFormBean, unique, indexList, masterBeans);
                    }
                }
                
                if (!uniqueMarked) {
                    result = "uniqueMarked";
                    break;
                }
            }
            // The unique cache is merged with the form's groups even when a violation ended the
            // loop early.
            UniqueIndexUtil.mergeUniqueCache(toFormBean.getId(), uniqueList);
        }
        return result;
    }
    
    // Concatenates getDataList(fieldName) from every master, keeping duplicates.
    private static List<Object> getUniqueFieldValueList(String fieldName, List<FormDataMasterBean> masterBeans) {
        List<Object> valueList = new LinkedList<Object>();
        for(FormDataMasterBean masterBean : masterBeans){
            valueList.addAll(masterBean.getDataList(fieldName));
        }
        return valueList;
    }

    // Fetched from AppContext on the first call and kept in the static field; the other getters
    // below follow the same pattern.
    private static OrgManager getOrgManager() {
        if (orgManager == null) {
            orgManager = (OrgManager) AppContext.getBean("orgManager");
        }
        return orgManager;
    }
    
    private static LbsManager getLbsManager() {
        if (lbsManager == null) {
            lbsManager = (LbsManager) AppContext.getBean("lbsManager");
        }
        return lbsManager;
    }
    
    private static AttachmentManager getAttachmentManager() {
        if (attachmentManager == null) {
            attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");
        }
        return attachmentManager;
    }
    
    private static CAP4FormDataManager getCap4FormDataManager() {
        if (cap4FormDataManager == null) {
            cap4FormDataManager = (CAP4FormDataManager) AppContext.getBean("cap4FormDataManager");
        }
        return cap4FormDataManager;
    }
    
    private static CAP4FormCacheManager getCap4FormCacheManager() {
        if (cap4FormCacheManager == null) {
            cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        }
        return cap4FormCacheManager;
    }
    
    private static CAP4FormTriggerDesignManager getCap4FormTriggerDesignManager() {
        if (cap4FormTriggerDesignManager == null) {
            cap4FormTriggerDesignManager = (CAP4FormTriggerDesignManager) AppContext.getBean("cap4FormTriggerDesignManager");
        }
        return cap4FormTriggerDesignManager;
    }
    
    private static CAP4FormTriggerSourceRecordDAO getCap4FormTriggerSourceRecordDAO() {
        if (cap4FormTriggerSourceRecordDAO == null) {
            cap4FormTriggerSourceRecordDAO = (CAP4FormTriggerSourceRecordDAO) AppContext.getBean("cap4FormTriggerSourceRecordDAO");
        }
        return cap4FormTriggerSourceRecordDAO;
    }

    private static WorkflowApiManager getWapi() {
        if(wapi == null) {
            wapi = (WorkflowApiManager) AppContext.getBean("wapi");
        }
        return wapi;
    }

    private static CollaborationApi getCollaborationApi() {
        if(collaborationApi == null) {
            collaborationApi = (CollaborationApi) AppContext.getBean("collaborationApi");
        }
        return collaborationApi;
    }

}
