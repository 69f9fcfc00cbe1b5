/*
 * Builds and refreshes an in-memory cache of CAP4 forms, stored in maps inherited from
 * CAP4FormCache: definitions, formulas, condition actions, custom functions, inner relations,
 * resources, permissions and business relations. initialize loads everything at startup in a fixed
 * order, then deploys custom controls and replays queued messages. The bulk definition, resource
 * and formula-binding steps run on fixed thread pools and wait on a CountDownLatch. initForm
 * reloads one form through per-form versions of the same loaders and then calls sendNotification
 * with Form_init. Later steps read maps that earlier steps fill, so the loaders must keep this
 * order. The other public methods find forms by id, code, template or table name and check whether
 * a form is enabled or owned.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.cap4.cluster.listener.FormNotificationHandler;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.control.ControlManager;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionDAO;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionInitManager;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormResourceDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CAPFormResource;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormOwnerDAO;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormTableValueSignDAO;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormCustomFunctionDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormulaConditionDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationDAO;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * CAP4表单缓存管理
 * 管理内容: 
 *   + 表单定义
 *   + 权限
 *   + 公式
 *   + 关系
 *   + 其他用到的地方
 */
public class CAP4FormCacheManager extends CAP4FormCache {

    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormCacheManager.class);
    
    private CAP4FormResourceDAO cap4FormResourceDAO;
    private SerialNumberDAO           serialNumberDAO;
    private CAP4FormDefinitionDAO cap4FormDefinitionDAO;
    private FormOwnerDAO              formOwnerDAO;
    private CAP4FormDataDAO           cap4FormDataDAO;
    private FormTableValueSignDAO     formTableValueSignDAO; 
    private FormulaDAO                formulaDAO;
    private FormRelationDAO           formRelationDAO;
    private FormAuthModuleDAO         formAuthModuleDAO;
    private FormulaConditionDAO       formulaConditionDAO;
    private FormCustomFunctionDAO     formCustomFunctionDAO;
    private CAP4FormListManager       cap4FormListManager;
    private AttachmentManager         attachmentManager;
    private CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO;
    private CAP4FormManager cap4FormManager;
    private ControlManager controlManager;
    
    /**
     * Set to true while initialize runs and reset in its finally block. Because the field is
     * volatile, other threads see the change without locking. A call made while it is true returns
     * without doing anything.
     */
    public volatile boolean           initTag                   = false;
    /**
     * Despite its name, this is the page size for splitting the resource list in
     * initAllFormResource; 450 resources become pages of 200, 200 and 50.
     */
    private final int                 onceInitSize4FormDefinition = 200;
    /**
     * Thread count for each fixed pool created during startup: twice the processors the JVM
     * reports, so 4 processors give 8 threads.
     */
    private final int                 coreThreadSize = Runtime.getRuntime().availableProcessors() * 2;
    private final FormInitThreadFactory initThreadFactory = new FormInitThreadFactory();
    /**
     * Chunk size for binding formula beans in initFormFormulaBean4Formula; 1,200 condition beans
     * become chunks of 500, 500 and 200, with one task per chunk.
     */
    private final int                 onceInitSize4Formula      = 500;
    private FormCacheManager formCacheManager;
    
    /**
     * Hooks that initFormDefinition runs on every new FormBean. Null entries are skipped, but the
     * list itself must be set before any form is built.
     */
    private List<CAP4FormDefinitionInitManager> enginInit;
    /**
     * Hooks that initFormDefinitionAPP runs after the bean is in the cache; unlike enginInit, this
     * list may be unset or empty.
     */
    private List<CAP4FormDefinitionInitManager> appInit;
    
    /**
     * Holds cache-update messages that initialize replays once it finishes. The synchronized
     * wrapper lets other threads add to it while startup runs.
     */
    public  List<Object> initUndoMessages = Collections.synchronizedList(new LinkedList<Object>());
    
    
    public FormCacheManager getFormCacheManager()
    {
        return formCacheManager;
    }
    
    public void setFormCacheManager(FormCacheManager formCacheManager)
    {
        this.formCacheManager = formCacheManager;
    }

    public void initialize(){
    	// Runs the full load only when no load is in progress, and sets the flag before the try so
    	// that the finally block always clears it.
    	if (!initTag) {
            // 启动时初始化
            initTag = true;
            try {
                // The steps below depend on each other. Custom functions must be cached before
                // initAllForm, because initFormDefinition copies them into each FormBean.
                // Condition actions must be cached before resources, because permission parsing
                // reads authConditions. Forms must exist before the formula-binding, resource and
                // business-relation steps, which skip any form that getForm cannot find.
                LOGGER.info("初始化CAP4表单........");
                // The elapsed time is logged only when every step succeeds; an exception skips all
                // remaining steps and goes to the matching catch.
                long startTime = System.currentTimeMillis();
                // 清空缓存对象
                super.init();
                //初始化cap4表单计算公式
                initAllFormFormula();
                // 初始化cap4计算公式条件
                initAllFormConditionAction();
                //初始化cap4自定义函数
                initAllFormCustomFunction();
                //初始化cap4表单内部关联信息
                initAllFormRelation();
                // 读取CAP4FormDefinition表单基本信息
                initAllForm();
                // 拼接FormFormulaBean
                initFormFormulaBean4Formula();
                //加载表单的资源
                initAllFormResource();
                //初始化表单业务关联信息
                initFormBusinessRelation();


                //处理条件计算式中被引用的字段，用来做前台的变更判断
                checkFieldInCondition();

                // Runs after every cache step; if deployment throws, the control validation below
                // is skipped and the exception is only logged.
                deployCustomCtrl();

                // Copies the values of the custom control map into a list typed as FormFieldCtrl,
                // so the whole set reaches ControlManager in one call.
                Map<String, FormFieldCustomCtrl> customCtrlMap = FormFieldUtil.getCustomCtrlMap();
                List<FormFieldCtrl> customCtrls = new ArrayList<>();
                for(Map.Entry<String,FormFieldCustomCtrl> entry : customCtrlMap.entrySet()){
                    customCtrls.add(entry.getValue());
                }
                controlManager.validateFormFieldCtrl(customCtrls);

                LOGGER.info("初始化CAP4表单结束,共耗时"+(System.currentTimeMillis()-startTime));
            } catch (BusinessException businessException) {
                // Each handler only logs, so a failed startup leaves the cache holding whatever
                // the completed steps had already loaded.
                LOGGER.error(businessException.getMessage(), businessException);
            } catch (DocumentException documentException) {
                LOGGER.error(documentException.getMessage(), documentException);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            } finally {
                // Cleared before the replay below, so the messages are handled after the load
                // counts as finished.
                initTag = false;
                // 需要重发的消息
                if (!initUndoMessages.isEmpty()) {
                    // The handler is fetched by bean name only when there is something to replay.
                    FormNotificationHandler handler = (FormNotificationHandler) AppContext
                            .getBean("formNotificationHandler4");
                    List<Object> pendingMessages;
                    // Collections.synchronizedList locks on the list itself, so holding that lock
                    // blocks concurrent adds between the copy and the clear and no message is
                    // lost; the replay then runs outside the lock.
                    synchronized (initUndoMessages) {
                        pendingMessages = new ArrayList<Object>(initUndoMessages);
                        initUndoMessages.clear();
                    }
                    for (Object o : pendingMessages) {
                        // Each message is replayed in its own try, so one BusinessException does
                        // not stop the rest; other exception types are not caught here.
                        try {
                            handler.updateFormCache(o);
                        } catch (BusinessException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deploys each entry of the cluster-wide capCustomCtrls folder into the local application
     * folder by calling FormUtil.deployCustomCtrl with true as its third argument. Nothing happens
     * when the folder is missing, is not a directory or is empty. A null result from listFiles is
     * handled the same way as an empty folder.
     */
    private void deployCustomCtrl() throws BusinessException {
        // 发布自定义控件
        File customCtrlFolder = SystemEnvironment.getClusterPublicFolder("capCustomCtrls"); //集群共享目录，自定义控件和接口存储在此处。
        File applicationFolder = new File(SystemEnvironment.getApplicationFolder()); //非集群目录，组件路径。

        if(customCtrlFolder.exists()&&customCtrlFolder.isDirectory()){
            File[] customPackages = customCtrlFolder.listFiles();
            if(customPackages!=null&&customPackages.length>0){
                Long start = System.currentTimeMillis();
                LOGGER.info("自定义控件/按钮部署开始，总共"+customPackages.length+"个");

                // Every file or subfolder is passed on as it is; any filtering by type is left to
                // FormUtil.
                for(File customPackageFile : customPackages){
                    FormUtil.deployCustomCtrl(customPackageFile, applicationFolder, true);
                }
                Long end = System.currentTimeMillis();
                LOGGER.info("自定义控件/按钮部署结束，耗时："+(end-start));
            }
        }

    }

    /**
     * Sets two flags on the form's fields. setInInnerRelation goes on each field named as the
     * target of another field's inner relation. setInCalculate goes on any field whose name
     * appears in some field's condition formulas. The inner loop compares every field with all
     * fields, so n fields cost up to n times n checks.
     */
    private void checkFieldInCondition(FormBean formBean) {
        List<FormFieldBean> allFields = formBean.getAllFieldBeans();
        // Keyed by field name, so getConditionFormulaStr runs at most once per field, however many
        // outer iterations reach that field.
        Map<String, String> tempFormulaStrs = new HashMap<String, String>(16);
        for (FormFieldBean fieldBean : allFields) {
            // 标记表内关联的目标字段
            FormRelation relation = fieldBean.getFormRelation();
            if(relation!=null) {
                // The target is looked up by name in the same form; a name that matches no field
                // is ignored.
                FormFieldBean toField = formBean.getFieldBeanByName(relation.getToRelationAttr());
                if(toField!=null){
                    toField.setInInnerRelation(true);
                }
            }

            for (FormFieldBean fieldBean1 : allFields) {
                List<FormConditionActionBean> fieldConditions = fieldBean1.getFormConditionList();
                String formulaStr = tempFormulaStrs.get(fieldBean1.getName());
                if (fieldConditions != null) {
                    if (formulaStr == null) {
                        formulaStr = FormulaUtil.getConditionFormulaStr(fieldConditions);
                        tempFormulaStrs.put(fieldBean1.getName(), formulaStr);
                    }
                    // The scan for this field stops at the first condition list that references
                    // it; fields without condition lists are skipped.
                    if (FormulaUtil.isFieldExistFormula(fieldConditions, fieldBean.getName())) {
                        fieldBean.setInCalculate(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the per-form pass over every cached form, so it must run after forms and their
     * relations are loaded.
     */
    private void checkFieldInCondition() {
        Collection<FormBean> listForms = forms.values();
        for (FormBean formBean : listForms) {
            checkFieldInCondition(formBean);
        }
    }

    @Override
    public FormBean getForm(long id){
        // Ids 0 and -1 return null without touching the cache; callers that test for null then
        // skip such ids like a missing form.
        if(id==0 || id==-1){
            return null;
        }
        return super.getForm(id);
    }


    @Override
    public void destroy()
    {
        // Only delegates to the base class.
        super.destroy();
    }

    // =============================以下为缓存数据重加逻辑=============================
    /**
     * 加载指定表单(包括编辑表单情况)
     * 
     * @param formId
     * @throws BusinessException
     */
    public FormBean initForm(long formId) throws BusinessException {
        LOGGER.info("初始化表单：" + formId);
        // Stores the form id as a string under currentInitForm in the thread context; this method
        // never clears it.
        AppContext.putThreadContext("currentInitForm", String.valueOf(formId));

        // 更新formCodeMap
        updateFormCodeMap(formId);
        // 初始化表单流水号
        FormCacheManager cacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
        // Serial numbers are set up through the FormCacheManager bean fetched from the application
        // context, not through the formCacheManager field.
        cacheManager.initFormSerialNumber(Long.valueOf(formId));
        // 初始化计算公式
        initFormFormula(formId);
        // 初始化计算公式条件
        initFormConditionAction(formId);
        //初始化表单自定义函数
        initAllFormCustomFunction(Long.valueOf(formId));
        // 初始化表单内部关联信息
        initFormRelation(formId);
        // 加载表单基本信息
        CAPFormDefinition formDefinition = cap4FormDefinitionDAO.selectById(formId);
         // Only the first owner row is used, and it is also stored in ownerMap; with no owner rows
         // the form is not rebuilt.
         FormOwner formOwner = null;
        List<FormOwner> formOwnerLists = formOwnerDAO.selectByFormId(formId);
        if(Strings.isNotEmpty(formOwnerLists)) {
        	formOwner = formOwnerLists.get(0);
        	 ownerMap.put(formOwner.getFormId(), formOwner);
        }
       
        // Stays null, and is returned as null, when the definition, the owner or the resource list
        // is missing.
        FormBean fb = null;
        // 加载表单资源信息
        List<CAPFormResource> formAppResourceList = cap4FormResourceDAO.selectByFormId(formId);

        // Missing parts are only logged, and any bean already cached for this id stays untouched.
        // An empty resource list is not null and passes this check. In the else branch,
        // initFormDefinition must put the new bean in forms first, because the steps after it find
        // the form through the cache.
        if (formDefinition == null || formOwner == null || formAppResourceList == null) {
        	
        	if(null == formDefinition){
        		LOGGER.error("表单定义formDefinition为空");
        	}
        	
        	if(null == formOwner){
        		LOGGER.error("formOwner为空");
        	}
        	
        	if(null == formAppResourceList){
        		LOGGER.error("formAppResourceList为空");
        	}
            
            
        } else {
            // 拼接表单信息
            fb = initFormDefinition(formDefinition, formOwner);
            // 系统组件的相关信息
            initFormDefinitionAPP(formDefinition);
            // 拼接FormFormulaBean
            initFormFormulaBean4Formula(Long.valueOf(formId));
            // 拼接表单资源信息
            initResources(formAppResourceList);

            //初始化表单业务关联信息
            initFormBusinessRelation(Long.valueOf(formId));
            //处理条件计算式中被引用的字段，用来做前台的变更判断
            checkFieldInCondition(fb);
        }
        // Sent whether or not the form was rebuilt.
        sendNotification(formId, FormCacheType.Form_init);
        return fb;
    }
    
    
    /**
     * 初始化资源（标签）
     * 
     * @param tempResources
     * @throws BusinessException
     */
    public void initResources(List<CAPFormResource> tempResources) throws BusinessException {
        // 拼装显示内容
        for (CAPFormResource tempResource : tempResources) {
            // Resources whose form is not cached are skipped, so forms must be loaded before this
            // runs.
            FormBean tempForm = forms.get(tempResource.getFormId());
            if (tempForm == null) {
                continue;
            }
            // A resource with property type 102 fills the content of the view with the same id. It
            // does so only when that view has no content yet and the resource content is non-null,
            // so the first matching resource wins.
            if (tempResource.getPropertyType().intValue() == 102) {
                for (FormViewBean view : tempForm.getFormViewList()) {
                    if (view.getFormViewContent() == null && tempResource.getId().equals(view.getId())
                            && tempResource.getContent() != null) {
                        view.setFormViewContent(tempResource.getContent());
                    }
                }
                continue;
            }
            // For property type 104, the resource id selects a cached FormAuthViewBean and the
            // content is parsed as JSON. Resources of other types, or without a matching
            // permission, are ignored.
            if (tempResource.getPropertyType().intValue() == 104) {
                FormAuthViewBean auth = authors.get(tempResource.getId());
                if (auth != null) {
                    // The JSON must hold the lists auths, fieldConditionAuths and deleteHighAuths,
                    // which are read without null checks. The main permission is filled first, so
                    // child permissions whose parentId names it can copy its field show names and
                    // default values.
                    Map<String,Object> authMap = (Map) JSONUtil.parseJSONString(tempResource.getContent());
                    this.initFormAuthViewBean(auth, authMap, tempForm);
                    List<Map<String, Object>> highAuth = (List) authMap.get("auths");
                    // Each entry under auths becomes a child permission through
                    // initHighFormAuthViewBean.
                    for(int i = 0 ;i<highAuth.size(); i++){
                    	Map<String,Object> highAuthMap = highAuth.get(i);
                    	this.initHighFormAuthViewBean(auth, highAuthMap, tempForm);
                    }
                    
                    List<Map<String, Object>> fieldConditionAuths = (List) authMap.get("fieldConditionAuths");
                    
                    // Field-condition entries are added straight to this permission with no
                    // parent, so they inherit no show name or default value.
                    for(int i = 0 ;i<fieldConditionAuths.size(); i++){
                    	Map<String, Object> fieldConditionAuthMap = fieldConditionAuths.get(i);
                    	 getAuthFieldFromJsonObjMap(fieldConditionAuthMap, tempForm, null, auth);
                    }
                    List<Map<String, Object>> deleteAuth = (List) authMap.get("deleteHighAuths");
                    for(int i = 0 ;i<deleteAuth.size(); i++){
                    	Map<String,Object> deleteAuthMap = deleteAuth.get(i);
                    	// A missing parentId defaults to 0, which applies the entry to the main
                    	// permission; any other value builds a child permission.
                    	Long parentId = ParamUtil.getLong(deleteAuthMap, "parentId",Long.valueOf(0));
                    	if(0L==parentId){
                    		this.initFormAuthViewBean(auth, deleteAuthMap, tempForm);
                    	}else{
                    		this.initHighFormAuthViewBean(auth, deleteAuthMap, tempForm);
                    	}
                    }
                    // 设置表单权限条件公式动作关联中使用到的字段
                    List<FormConditionActionBean> fieldAuthConditions = auth.getFormConditionActionBeanList();
                    // Flags every field that this permission's condition actions reference; the
                    // same field may be flagged by several permissions.
                    for (FormFieldBean ffb : tempForm.getAllFieldBeans()) {
                        if (FormulaUtil.isFieldExistFormula(fieldAuthConditions, ffb.getName())) {
                            ffb.setInAuthCondition(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 初始化表单权限
     * 
     * @param auth
     * @param authMap
     * @param tempForm
     * @throws BusinessException
     */
    private void initFormAuthViewBean(FormAuthViewBean auth, Map<String,Object> authMap,FormBean tempForm)
            throws BusinessException {
        // The parent is looked up only for a non-null id other than 0. A parent not yet in authors
        // leaves parentAuth null, so nothing is inherited.
        FormAuthViewBean parentAuth = null;
        if (auth.getParentId() != null 
                && !"0".equals(auth.getParentId().toString())) {
            parentAuth = (FormAuthViewBean) this.authors.get(auth.getParentId());
        }

        // Read without a default value, unlike the other integers this class reads from such maps.
        int advanceAuthType = ParamUtil.getInt(authMap,"advanceAuthType");
        auth.setAdvanceAuthType(advanceAuthType);
        
        // The fields and tables lists must both be present, since they are iterated without null
        // checks.
        List<Map<String,Object>> fieldList = (List) authMap.get("fields");
        for(int i =0;i<fieldList.size(); i++){
        	Map<String,Object> fieldAuthMap = fieldList.get(i);
        	getAuthFieldFromJsonObjMap(fieldAuthMap, tempForm, parentAuth, auth);
        }

        List<Map<String,Object>> tableList = (List) authMap.get("tables");
        for(int i =0;i<tableList.size(); i++){
        	Map<String,Object> tableMap = tableList.get(i);
        	// A non-empty add key selects the six-flag form: add, copy, delete, deleteAll,
        	// importData and exportData. Otherwise the two-flag form reads allowAdd and
        	// allowDelete. Boolean.parseBoolean treats any value other than true, in any case, as
        	// false.
        	if(Strings.isNotEmpty(ParamUtil.getString(tableMap, "add"))){
        		auth.addFormAuthorizationTable(tableMap.get("tableName").toString(),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "add")),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "copy")),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "delete")),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "deleteAll")),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "importData")),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "exportData")));
        		
        	}else{
        		auth.addFormAuthorizationTable(tableMap.get("tableName").toString(),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "allowAdd")),
                        Boolean.parseBoolean(ParamUtil.getString(tableMap, "allowDelete")));
        	}
        }
        //条件权限特殊处理
        if(auth.getParentId() != 0l){
        	// For a permission whose parentId is not 0, the first authority condition of this form
        	// whose actionId equals the permission id is attached; both ids are compared as
        	// strings. The unboxing comparison above needs parentId to be non-null.
        	List<FormConditionActionBean> fcabList = authConditions.get(tempForm.getId());
        	if(fcabList != null){
        	  for(FormConditionActionBean fcab :fcabList){
        		if((fcab.getActionId()+"").equals(auth.getId()+"")){
        		  auth.setFormConditionActionBean(fcab);
        		  break;
        		}
        	  }
        	}
        }
    }
    
    
    /**
     * 初始化扩展表单权限
     * @param auth
     * @param highAuthMap
     * @param tempForm
     * @throws BusinessException
     */
    private void initHighFormAuthViewBean(FormAuthViewBean auth,Map<String,Object> highAuthMap, FormBean tempForm) throws BusinessException{
    	// The child shares the view id, name, type and file name of the given permission and takes
    	// its id and parentId from the map. initFormAuthViewBean then fills it from the same map
    	// and finds its parent through that parentId.
    	FormAuthViewBean sonAuth = new FormAuthViewBean();
    	Long parentId = ParamUtil.getLong(highAuthMap, "parentId");
    	sonAuth.setParentId(parentId);
    	Long id = ParamUtil.getLong(highAuthMap, "id");
    	sonAuth.setId(id);
    	sonAuth.setFormViewId(auth.getFormViewId());
    	sonAuth.setName(auth.getName());
    	sonAuth.setType(auth.getType());
    	sonAuth.setFileName(auth.getFileName());
    	String delete = ParamUtil.getString(highAuthMap, "delete");
    	sonAuth.setDelete(Boolean.parseBoolean(delete));
    	
      	// A deleted child also carries FORM_AUTH_DELETE_FLAG set to true as an extra attribute.
      	if(sonAuth.isDelete()){
		   sonAuth.putExtraAttr("FORM_AUTH_DELETE_FLAG", "true");
		}
    	
    	this.initFormAuthViewBean(sonAuth,highAuthMap, tempForm);
    	// Registered both under the parent and in the shared authors map, keyed by the child id;
    	// an entry already there with the same id is replaced.
    	auth.addConditonFormAuthViewBean(sonAuth.getId(), sonAuth);
    	this.authors.put(sonAuth.getId(), sonAuth);
    }

        
     private void getAuthFieldFromJsonObjMap(Map<String,Object> fieldAuthMap, FormBean tempForm, FormAuthViewBean parentAuth, FormAuthViewBean auth) {
        // 处理字段访问权限
        FormAuthViewFieldBean authField = new FormAuthViewFieldBean();
        // id and formulaId default to 0; a formulaId of 0 means the field has no condition.
        Long fieldAuthId = ParamUtil.getLong(fieldAuthMap, "id", Long.valueOf(0));
        authField.setId(fieldAuthId);
        String access = ParamUtil.getString(fieldAuthMap, "access");
        authField.setAccess(access);
        String fieldName = ParamUtil.getString(fieldAuthMap, "fieldName");

        // Without a fieldName, the name and the field bean stay unset, but the permission is still
        // added below.
        if(fieldName != null){
            authField.setFieldName(fieldName);
            authField.setFormFieldBean(tempForm.getFieldBeanByName(fieldName));
        }
        Long formulaId = ParamUtil.getLong(fieldAuthMap, "formulaId", Long.valueOf(0));
        if (formulaId!=0) {
            authField.setFormConditionActionBean(getFormAuthFormulaCondtionBean(tempForm.getId(), formulaId));
        }

        int isNotNull = ParamUtil.getInt(fieldAuthMap, "isNotNull",0);
        authField.setIsNotNull(isNotNull);

        int isInitNull = ParamUtil.getInt(fieldAuthMap, "isInitNull",0);
        authField.setIsInitNull(isInitNull);

        // Values inherited from the parent's field of the same name act as defaults; a non-blank
        // defaultValue in this map later overrides all three.
        if (parentAuth != null) {
            FormAuthViewFieldBean parentFieldAuth = parentAuth.getFormAuthorizationField(authField.getFieldName());
            if (parentFieldAuth != null) {
                authField.setShowName(parentFieldAuth.getShowName());
                authField.setDefaultValue(parentFieldAuth.getDefaultValue());
                authField.setDefaultValueType(parentFieldAuth.getDefaultValueType());
            }
        }

        if (authField.getIsInitNull() == 1) {
            auth.setContainInitNull(true);
        }
        // With apartSetAuth and a condition, the field goes into the condition list instead of the
        // by-name map. The bean is added before its default value is set below; it is the same
        // object, so those later settings still apply.
        if (auth.isApartSetAuth() && authField.getFormConditionActionBean() != null) {
            auth.addConditionAuthFieldBean(authField);
        }
        else {
            auth.addFormAuthorizationField(authField.getFieldName(), authField);
        }

        // 处理字段默认值逻辑
        String defaultValue = ParamUtil.getString(fieldAuthMap, "defaultValue");
        if (Strings.isNotBlank(defaultValue)) {
            authField.setDefaultValue(defaultValue);
            String defaultValueType = ParamUtil.getString(fieldAuthMap, "defaultValueType");
            authField.setDefaultValueType(defaultValueType);
            String showName = ParamUtil.getString(fieldAuthMap, "showName");
            authField.setShowName(showName);
        }

        // Runs last, so isSerialNumberDefaultValue sees the final default value. A field already
        // flagged as a serial number stays flagged, and delete permissions never change the flag.
        FormFieldBean formFieldBean = authField.getFormFieldBean();
        if(formFieldBean != null) {
        	if(!formFieldBean.isSn()){
    			if(!auth.isDelete()){
        			formFieldBean.setSn(authField.isSerialNumberDefaultValue());
        		}
        	}
        }
    }

    /**
     * Builds a new FormBean from the definition row and its owner and runs the engine hooks. It
     * gives the bean copies of the form's cached custom functions and replaces any earlier bean
     * cached for the same id.
     */
    public FormBean initFormDefinition(CAPFormDefinition formDefinition, FormOwner owner) throws BusinessException {
        FormBean formBean = new FormBean();
        formBean.setId(formDefinition.getId());
        formBean.setFormName(formDefinition.getName());
        formBean.setCategoryId(formDefinition.getCategoryId());
        formBean.setState(formDefinition.getState());
        formBean.setCreateDate(formDefinition.getCreateTime());
        formBean.setModifyDate(formDefinition.getModifyTime());
        formBean.setUseFlag(formDefinition.getUseFlag());
        formBean.setPublishFlag(formDefinition.getPublishFlag());
        formBean.setFormType(formDefinition.getFormType());
        formBean.setCreatorId(formDefinition.getCreateId());
        
        // owner may be null, and the bean then has no owner id.
        if (owner != null) {
            formBean.setOwnerId(owner.getOwnerId());
        }

        for (CAP4FormDefinitionInitManager initManager : enginInit) {
            if (initManager != null) {
                initManager.initDefinitionAttr(formBean, formDefinition);
            }
        }
        //表单使用自定义函数对象的拷贝，不改动缓存中的原对象
        List<FormCustomFunction>customList = formCustomFunctions.get(formBean.getId());
        // A function whose clone fails is logged and left out. A form with no cached functions
        // gets an empty list, not null.
        List<FormCustomFunction>newCustomList = new ArrayList<FormCustomFunction>();
        if(customList != null){
        	for(FormCustomFunction customBean : customList){
        		 try {
        			FormCustomFunction cloneCustom = (FormCustomFunction)customBean.clone();
					newCustomList.add(cloneCustom);
				} catch (CloneNotSupportedException e) {
					LOGGER.error(e.getMessage(),e);
				}
        	}
        }
        formBean.setCustomFunctionList(newCustomList);
        // From here on, later steps see the new bean through forms and getForm.
        forms.put(formBean.getId(), formBean);
        return formBean;
    }

    /**
     * Second stage of building a form, which needs the bean that initFormDefinition cached. It
     * adds check rules, runs the app hooks and applies the optional extension settings.
     */
    private void initFormDefinitionAPP(CAPFormDefinition formDefinition) throws BusinessException {
        FormBean formBean = forms.get(formDefinition.getId());
        if(null == formBean){
        	LOGGER.error("表单启动出错，出错表单id："+formDefinition.getId());
        	return;
        }
        // Check rules come from getFormCheckRule, looked up by the definition id.
        formBean.setCheckRuleList(getFormCheckRule(formDefinition.getId()));
        if(Strings.isNotEmpty(appInit)){
        	for (CAP4FormDefinitionInitManager app : appInit) {
        		if (app != null) {
        			app.initDefinitionAttr(formBean, formDefinition);
        		}
        	}
        }

        // extensionsInfo is JSON in which all four keys are optional.
        if(!StringUtil.checkNull(formDefinition.getExtensionsInfo())){
            Map<String, Object> extendInfo = (Map) JSONUtil.parseJSONString(formDefinition.getExtensionsInfo());

            if(extendInfo.get("checkRuleList")!=null){
                Map<String, Object> checkRuleObj = (Map<String, Object>) extendInfo.get("checkRuleList");
                // toString followed by parseInt means both the string "2" and the number 2 give 2.
                // When checkRuleList is present, advanceCheckRule must be present too, or this
                // line throws.
                String advanceCheckRule = checkRuleObj.get("advanceCheckRule").toString();
                formBean.setAdvanceCheckRule(Integer.parseInt(advanceCheckRule));
            }


            if(extendInfo.get("uniqueFieldLists")!=null) {
                List<List<String>> unique = (List<List<String>>) extendInfo.get("uniqueFieldLists");
                formBean.setUniqueFieldList(unique);
            }


            if(extendInfo.get("advancedSettings")!=null)
            {
                Map<String,Object> advancedSettings = (Map) extendInfo.get("advancedSettings");
                formBean.setAdvancedSet(advancedSettings);
            }

            if(extendInfo.get("formAttribute")!=null)
            {
                String formAttribute = extendInfo.get("formAttribute").toString();
                // The key string is mapped to an enum by BusinessEnums.FormAttribute.getEnumByKey.
                formBean.setFormAttribute(BusinessEnums.FormAttribute.getEnumByKey(formAttribute));
            }
        }
        
    }

    void initAllForm() throws BusinessException {

        // A new pool is created on each call and shut down once all tasks are submitted.
        ExecutorService definitionExecutor = Executors.newFixedThreadPool(coreThreadSize, initThreadFactory);
        List<CAPFormDefinition> formDefinitionList = cap4FormDefinitionDAO.selectAll();
        // Owners for version "4.0" go into ownerMap before any runner is submitted.
        List<FormOwner> owners = formOwnerDAO.selectAllByVersion("4.0");
        for (FormOwner owner : owners) {
        	ownerMap.put(owner.getFormId(), owner);
        }
        // The latch has one count per definition, so await needs every runner to count down once.
        // With no definitions the count starts at 0 and await returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(formDefinitionList.size());
        LOGGER.info("初始化cap_form_definition开始");
        for(final CAPFormDefinition definition : formDefinitionList){
        	definitionExecutor.submit(new DefinitionInitRunner(this,definition,countDownLatch));
        }
        // shutdown accepts no new tasks but lets the queued runners finish; the pool threads end
        // once the queue is empty.
        definitionExecutor.shutdown();
        try{
        	countDownLatch.await(); 
        	LOGGER.info("初始化cap_form_definition结束");
        }catch(Exception e){
        	LOGGER.error(e);
        }
        
        // The APP stage runs on this thread, in list order, after the parallel stage; a definition
        // whose bean was not cached is logged and skipped.
        for (CAPFormDefinition formDefinition : formDefinitionList) {
            initFormDefinitionAPP(formDefinition);
        }
    }
    
    /**
     * Splits a list into consecutive pages of pageSize items, each a subList view backed by the
     * original list. pageSize must be positive. An empty list gives an empty array.
     */
    public <T> List<T>[] splitList(List<T> list,int pageSize){  
        int total = list.size();  
        // Ceiling division: for 450 items and a page size of 200, 450 % 200 is 50, so pageCount is
        // 450 / 200 + 1 = 3.
        int pageCount = total%pageSize==0 ? total/pageSize : total/pageSize+1;  
        List<T>[] result = new List[pageCount];  
        for (int i=0; i<pageCount; i++) {  
            int start = i*pageSize;  
            // Clamps the last page, so page index 2 of that example spans items 400 up to 450.
            int end = start+pageSize > total ? total : start+pageSize;  
            List<T> subList = list.subList(start, end);  
            result[i] = subList;  
        }  
        return result;
 
    }
    
    /**
     * 初始化自定义函数到缓存
     * @throws BusinessException
     */
    void initAllFormCustomFunction() throws BusinessException {
        long start = System.currentTimeMillis();
        // Loads every function stored with version "4.0"; a null result leaves the cache
        // unchanged.
        List<FormCustomFunction> formCustomFunctionList = formCustomFunctionDAO.selectAllByVersion("4.0");
        long end1 = System.currentTimeMillis();
        LOGGER.info("查询自定义函数耗时"+(end1-start));
        if (formCustomFunctionList != null) {
            for (FormCustomFunction customFunction : formCustomFunctionList) {
                if (customFunction != null) {
                    // Groups functions by form id and skips null entries. A new list is created
                    // the first time a form is seen and is put back after each add.
                    List<FormCustomFunction> cacheList = formCustomFunctions.get(customFunction.getFormId());
                    if (cacheList == null)
                        cacheList = new ArrayList<FormCustomFunction>();
                    LOGGER.info("审核自定义函数：" + customFunction.getId() + "_"
                            + customFunction.getAuditState());
                    cacheList.add(customFunction);
                    formCustomFunctions.put(customFunction.getFormId(), cacheList);
                }
            }
        }
        long end2 = System.currentTimeMillis();
        LOGGER.info("加载自定义函数耗时："+(end2-end1));
    }

    /**
     * Per-form reload that replaces the form's whole list with the DAO result; when the DAO
     * returns null, the old list stays.
     */
    void initAllFormCustomFunction(Long formId) throws BusinessException {
        List<FormCustomFunction> formCustomFunctionList = formCustomFunctionDAO.selectByFormId(formId);
        if (formCustomFunctionList != null) {
            for (FormCustomFunction customFunction : formCustomFunctionList) {
                LOGGER.info("审核自定义函数：" + customFunction.getId() + "_"
                        + customFunction.getAuditState());
            }
            formCustomFunctions.put(formId, formCustomFunctionList);

        }
    }

//============以下为系统组件信息==================
    void initAllFormResource() throws BusinessException {
    	List<CAPFormResource> formAppResourceList = cap4FormResourceDAO.selectAll();
    	ExecutorService resourceExecutor = Executors.newFixedThreadPool(coreThreadSize, initThreadFactory);
    	//将formAppResourceList进行分页
    	List<CAPFormResource>[] resourceLists = splitList(formAppResourceList,onceInitSize4FormDefinition);
    	CountDownLatch countDownLatch = new CountDownLatch(resourceLists.length);
    	LOGGER.info("初始化cap_form_resource开始");
    	for(final List<CAPFormResource> resources : resourceLists){
    		resourceExecutor.submit(new ResourceInitRunner(this,resources,countDownLatch));
    	}
    	resourceExecutor.shutdown();
    	try{
    		countDownLatch.await();
    		LOGGER.info("初始化cap_form_resource结束");
    	}catch(Exception e){
    		LOGGER.error(e);
    	}
    	
    }

  //============以下为公式==============
   
    void initFormFormulaBean4Formula() {
        // Collects every authority, check and calculation condition action into one list, then
        // binds their formula beans in parallel chunks. Forms must already be cached, because
        // loadFormFormulaBean skips beans whose owner form is missing.
        List<FormConditionActionBean> allConditionActionBean = new ArrayList<FormConditionActionBean>();
        for (Map.Entry<Long, List<FormConditionActionBean>> authFormula : authConditions.entrySet()) {
            allConditionActionBean.addAll(authFormula.getValue());
        }
        for (Map.Entry<Long, List<FormConditionActionBean>> checkRule : formCheckRules.entrySet()) {
            allConditionActionBean.addAll(checkRule.getValue());
        }
        for (Map.Entry<Long, List<FormConditionActionBean>> fieldFormula : fieldFormulaConditions.entrySet()) {
            allConditionActionBean.addAll(fieldFormula.getValue());
        }
        List<FormConditionActionBean>[] conditionActionBeanLists= splitList(allConditionActionBean,onceInitSize4Formula);
        CountDownLatch countDownLatch = new CountDownLatch(conditionActionBeanLists.length);
        ExecutorService formulaExecutor = Executors.newFixedThreadPool(coreThreadSize, initThreadFactory);
        LOGGER.info("初始化CAP4计算公式开始");
        for(final List<FormConditionActionBean> conditionActionBeanList : conditionActionBeanLists){
        	formulaExecutor.submit(new Runnable(){
        		@Override
        		public void run() {
        			try{
        				for(FormConditionActionBean formConditionActionBean : conditionActionBeanList ){
        					loadFormFormulaBean(formConditionActionBean);
        				}
        			}catch (Exception e) {
        				LOGGER.error(e);
                    }finally{
                    	// Counting down in finally keeps the wait below from hanging if a chunk
                    	// throws.
                    	countDownLatch.countDown();
                    }
        		}
        	});
        }

        formulaExecutor.shutdown();
        try{
            countDownLatch.await();
            LOGGER.info("初始化CAP4计算公式结束");
        }catch(Exception e){
            LOGGER.error(e);
        }
    }

    // 拼接当前表单权限条件公式中的公式
    void initFormFormulaBean4Formula(Long formId) {
        // 权限条件公式
        List<FormConditionActionBean> authList = authConditions.get(formId);
        // Authority and check lists are keyed by the owning form id, so a direct lookup finds
        // them.
        if (Strings.isNotEmpty(authList)) {
            for (FormConditionActionBean fcab : authList) {
                loadFormFormulaBean(fcab);
            }
        }
        // 校验公式
        List<FormConditionActionBean> checkRules = formCheckRules.get(formId);
        if (Strings.isNotEmpty(checkRules)) {
            for (FormConditionActionBean fcab : checkRules) {
                loadFormFormulaBean(fcab);
            }
        }
        //字段计算公式
	    for (Map.Entry<Long, List<FormConditionActionBean>> fieldFormula : fieldFormulaConditions
                .entrySet()) {
	        List<FormConditionActionBean> fieldList = fieldFormula.getValue();
	       for(int i =0; fieldList !=null && i< fieldList.size();i++){
	            FormConditionActionBean fcab = fieldList.get(i);
	            if(formId !=null && fcab.getOwnerId().longValue() != formId.longValue())
	                break;
	            loadFormFormulaBean(fcab);
	        }
	    }
    }

    // 缓存计算式合法化时，加载对象
    private void loadFormFormulaBean(FormConditionActionBean fcab) {
        try {
            // The owner id is the form id, and a form missing from the cache skips the bean.
            FormBean formBean = getForm(fcab.getOwnerId());
            if (formBean != null) {
                fcab.setConditionFormulaBean(loadFormFormulaBean(formBean, fcab.getConditionId()));
                // Authority conditions do not load an action formula, because their actionId holds
                // a permission id, as the matching in initFormAuthViewBean shows.
                if (Enums.FormulaConditionType.FORM_AUTHORITY.getKey() != fcab.getActionType()
                        .intValue()) {
                    fcab.setActionFormulaBean(loadFormFormulaBean(formBean, fcab.getActionId()));
                }
            }
        } catch (Exception e) {
            // Errors are logged per bean, so one bad formula does not stop the rest of a chunk.
            LOGGER.error("初始化计算式 formulaBean对象异常：" + fcab.getId(), e);
        }
    }

    
   
    
   void initAllFormConditionAction() throws BusinessException {
	   long start = System.currentTimeMillis();
	   // Loads every condition row stored with version "4.0" and hands them to the shared
	   // conversion.
	   List<CtpFormulaCondition> ctpFormulaConditionList = formulaConditionDAO.selectAllByVersion("4.0");
	   long end1 = System.currentTimeMillis();
	   LOGGER.info("查询cap4条件式耗时："+(end1-start));
	   initConditionActionCache(ctpFormulaConditionList);
	   long end2 = System.currentTimeMillis();
	   LOGGER.info("加载cap4条件式耗时："+(end2-end1));
     
   }
    
   public void initFormConditionAction(Long formId) throws BusinessException {
    
	   // Per-form reload of condition rows selected by module id, handled by the same conversion
	   // as the startup load.
	   List<CtpFormulaCondition> ctpFormulaConditionList = formulaConditionDAO.selectByModuleId(formId);
	   initConditionActionCache(ctpFormulaConditionList);
   }
   
   private void initConditionActionCache(List<CtpFormulaCondition> ctpFormulaConditionList){
	    // Created lazily; a map left null means the batch had no row of that type.
	    Map<Long, List<FormConditionActionBean>> formulaTempMap = null;
	    Map<Long, List<FormConditionActionBean>> authTempMap = null;
	    Map<Long, List<FormConditionActionBean>> checkTempMap = null;
	    for (CtpFormulaCondition ctpFormulaCondition : ctpFormulaConditionList) {
	    	List<CtpFormula> allCtpFormulaList =  new ArrayList<CtpFormula>();
	    	FormConditionActionBean formConditionActionBean = new FormConditionActionBean();
	        formConditionActionBean.setId(ctpFormulaCondition.getId());
	        formConditionActionBean.setSerialNumber(ctpFormulaCondition.getSerialNumber());
	        formConditionActionBean.setActionType(ctpFormulaCondition.getActionType());
	        formConditionActionBean.setKeyword(ctpFormulaCondition.getKeyword());
	        formConditionActionBean.setConditionId(ctpFormulaCondition.getCondtionId());
	        formConditionActionBean.setActionId(ctpFormulaCondition.getActionId());
	        formConditionActionBean.setFieldId(ctpFormulaCondition.getFieldId());
	        formConditionActionBean.setOwnerId(ctpFormulaCondition.getOwnerId());
	        formConditionActionBean.setSortNumber(ctpFormulaCondition.getSortNumber());
	        formConditionActionBean.setForceCheck(ctpFormulaCondition.getForceCheck());
	        formConditionActionBean.setShowDetail(ctpFormulaCondition.getShowDetail());
	        
	        int actionType = ctpFormulaCondition.getActionType();
	        // The condition formula and the action formula each go into allFormulaList only when
	        // getFormula finds them.
	        if(getFormula(formConditionActionBean.getConditionId()) != null)
	             allCtpFormulaList.add(getFormula(formConditionActionBean.getConditionId().longValue()));
	         if(getFormula(formConditionActionBean.getActionId()) != null)
	             allCtpFormulaList.add(getFormula(formConditionActionBean.getActionId().longValue()));
	         formConditionActionBean.setAllFormulaList(allCtpFormulaList);

	         
	         // Calculation beans are keyed by field id, while authority and check beans are keyed
	         // by owner form id. Beans of any other type are built but stored nowhere.
	         if (Enums.FormulaConditionType.FORM_CACULATE.getKey() == actionType) {
	        	 if(null==formulaTempMap){
	        		formulaTempMap = new ConcurrentHashMap<Long, List<FormConditionActionBean>>();
	        	}
	        	 
	        	 Long tempId = formConditionActionBean.getFieldId();
	        	 List<FormConditionActionBean> tempList = formulaTempMap.get(tempId);
	        	if (null == tempList) {
				   tempList = new ArrayList<FormConditionActionBean>();
				   formulaTempMap.put(tempId, tempList);
			     }

				// Duplicates found by contains are added only once.
				if (!tempList.contains(formConditionActionBean)) {
				  tempList.add(formConditionActionBean);
				}
	             
	         }else if(Enums.FormulaConditionType.FORM_AUTHORITY.getKey() == actionType){
	        	 if(null==authTempMap){
	 	        		authTempMap = new ConcurrentHashMap<Long, List<FormConditionActionBean>>();
	     	    }
	        	 Long tempId = formConditionActionBean.getOwnerId();
				List<FormConditionActionBean> tempList = authTempMap
						.get(tempId);
				if (null == tempList) {
					tempList = new ArrayList<FormConditionActionBean>();
					authTempMap.put(tempId, tempList);
				}

				if (!tempList.contains(formConditionActionBean)) {
					tempList.add(formConditionActionBean);
				}
	        	 
	         }else if(Enums.FormulaConditionType.FORM_CHECK.getKey() == actionType){
	        	 if(null==checkTempMap){
	 	        		checkTempMap = new ConcurrentHashMap<Long, List<FormConditionActionBean>>();
	        	 }
	        	 
	        	 Long tempId = formConditionActionBean.getOwnerId();
	 			 List<FormConditionActionBean> tempList = checkTempMap
	 						.get(tempId);
	 			if (null == tempList) {
	 					tempList = new ArrayList<FormConditionActionBean>();
	 					checkTempMap.put(tempId, tempList);
	 			}
	 			if (!tempList.contains(formConditionActionBean)) {
	 					tempList.add(formConditionActionBean);
	 			}
	         } 
	    }
	    
	    // Lists are replaced key by key. Keys absent from this batch keep their previous lists, so
	    // a per-form reload changes only the fields and forms that still have rows.
	    if(null!= formulaTempMap){
	    	 for (Map.Entry<Long, List<FormConditionActionBean>> entry : formulaTempMap
	                 .entrySet()) {
	                    Long fieldId = entry.getKey();
	                    List<FormConditionActionBean> valList = entry.getValue();
	                    fieldFormulaConditions.remove(fieldId);
	                    fieldFormulaConditions.put(fieldId, valList);
	                }
	    }
	    
	    if(null!=authTempMap){
	    	for (Map.Entry<Long, List<FormConditionActionBean>> entry : authTempMap
	                .entrySet()) {
	                    Long ownerId = entry.getKey();
	                    List<FormConditionActionBean> valList = entry.getValue();
	                    authConditions.remove(ownerId);
	                    authConditions.put(ownerId, valList);
	        }
	    }
	   
	
	  
	   if(null!= checkTempMap){
	        for (Map.Entry<Long, List<FormConditionActionBean>> entry : checkTempMap.entrySet()) {
	            Long ownerId = entry.getKey();
	            List<FormConditionActionBean> valList = entry.getValue();
	            formCheckRules.remove(ownerId);
	            formCheckRules.put(ownerId, valList);
	        }
	   }
	   
	    
   }

    void initAllFormFormula() throws BusinessException {
    	long start = System.currentTimeMillis();
        // Formulas are keyed by id, and a later row with the same id overwrites an earlier one.
        List<CtpFormula> formFormulas = formulaDAO.selectAllByVersion("4.0");
        for (CtpFormula tempFormula : formFormulas) {
            formulas.put(tempFormula.getId(), tempFormula);
        }
        long end = System.currentTimeMillis();
        LOGGER.info("查询cap4公式耗时："+(end-start));
    }

    void initFormFormula(Long formId) throws BusinessException {
        // Adds or overwrites formulas for this module; formulas already cached but no longer
        // returned stay in the map.
        List<CtpFormula> formFormulas = formulaDAO.selectByModuleId(formId);
        for (CtpFormula tempFormula : formFormulas) {
            formulas.put(tempFormula.getId(), tempFormula);
        }
    }

    // 将表单内部关联关系进行初始化
   void initAllFormRelation() throws BusinessException {
	   long start = System.currentTimeMillis();
       // Loads every inner relation stored with version "4.0" and keys it by relation id.
       List<FormRelation> formRelations = formRelationDAO.selectAllByVersion("4.0");
       long end = System.currentTimeMillis();
       LOGGER.info("查询表内关联关系信息耗时："+(end-start));
       for (FormRelation tempRelation : formRelations) {
           relations.put(tempRelation.getId(), tempRelation);
       }
       long end1 = System.currentTimeMillis();
       LOGGER.info("加载表内关联信息耗时："+(end1-end));
   }

    void initFormRelation(Long formId) throws BusinessException {
        // Adds or overwrites this module's relations; relations no longer returned stay cached.
        List<FormRelation> formRelations = formRelationDAO.selectByModuleId(formId);
        for (FormRelation tempRelation : formRelations) {
            relations.put(tempRelation.getId(), tempRelation);
        }
    }

    //初始化表单业务关联信息
    void initFormBusinessRelation() throws BusinessException {

        // All business relations are loaded, so their source forms must already be cached.
        List<CAPFormBusinessRelation> relationList = cap4FormBusinessRelationDAO.selectAll();
        initFormBusinessRelation(relationList);

    }

    void initFormBusinessRelation(Long formId) throws BusinessException {
        List<CAPFormBusinessRelation> relationList = cap4FormBusinessRelationDAO.selectAll(formId);
        // The bean must exist, because the steps below call its methods without a null check;
        // initForm calls this only after initFormDefinition.
        FormBean formBean = getForm(formId);

        if(Strings.isNotEmpty(relationList)){
            // The field relation info is reset only when the form is the source of at least one
            // relation, and the relations are rebuilt right after.
            formBean.resetAllFieldBeanRelationInfo();

            initFormBusinessRelation(relationList);
        }

        // The second query finds relations that target this form rather than start from it.
        relationList = cap4FormBusinessRelationDAO.selectByTargetFormId(formId);

        if(Strings.isNotEmpty(relationList)) {
            //需要监控触发事件是否含有分发动作并且反馈字段不为空的情况
            for (CAPFormBusinessRelation relation : relationList) {
                if (Enums.FormBusinessRelationType.TRIGGER.getKey().equals(relation.getType())) {
                    // Trigger beans come from the trigger cache, and a relation without one is
                    // skipped.
                    FormTriggerBean triggerBean = getFormTriggerBean(relation.getId());
                    if (triggerBean == null) continue;
                    boolean isTargetForm = formBean.getId().equals(triggerBean.getTargetFormId());
                    // Only FormOuter, OuterForm and DataInterface triggers are checked.
                    boolean needCheck = FormTriggerBean.TriggerBusinessType.FormOuter.getKey().equals(triggerBean.getType()) ||
                            FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType()) ||
                            FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(triggerBean.getType());

                    if (isTargetForm && needCheck) {
                        for (FormTriggerActionBean actionBean : triggerBean.getActionList()) {
                            // An action counts as a distribution by its type or by its triggerType
                            // parameter. One such action with a non-empty FeedBack list adds the
                            // relation id to the form's trigger set. For example, an OuterForm
                            // trigger targeting form 7 with one distribution action carrying two
                            // feedback entries adds its id to form 7.
                            boolean isDistribution = FormTriggerBean.TriggerType.Distribution.getKey().equals(actionBean.getType());
                            if (!isDistribution) {
                                isDistribution = actionBean.getParam("triggerType") != null && FormTriggerBean.TriggerType.Distribution.getKey().equals(actionBean.getParam("triggerType"));
                            }
                            if (isDistribution && actionBean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey()) != null && ((List) actionBean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey())).size() > 0) {
                                formBean.addFormTriggerSet(relation.getId());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void initFormBusinessRelation(List<CAPFormBusinessRelation> relationList){
        for(CAPFormBusinessRelation relation : relationList) {
            // A relation whose source form is not cached is logged and skipped.
            FormBean formBean = getForm(relation.getSourceFormId());
            if(formBean==null){
                LOGGER.info("初始化关系出现异常，找不到表单：id=" + relation.getSourceFormId());
                continue;
            }

            try {
                // Only the RELATION type builds a relationship bean; any other type is treated as
                // a trigger.
                if(Enums.FormBusinessRelationType.RELATION.getKey().equals(relation.getType())){
                    FormRelationshipBean relationshipBean = new FormRelationshipBean(relation);
                    formRelationshipMap.put(relationshipBean.getId(), relationshipBean);
                    formBean.getFormRelationshipIdList().add(relation.getId());

                    //处理关联过滤条件中使用到的字段，设置InRelationCondition
                    if(relationshipBean.getRelationType()== FormRelationEnums.ViewSelectType.system.getKey()){
                        List<FormRelationshipMapBean> relationMapList = relationshipBean.getRelationMapList();
                        if(relationMapList.size()>0){
                            Map<String,String> conditionMap = FormUtil.getRelationFormulaFieldMap(relationMapList.get(0).getConditionFormula());
                            for (String fName : conditionMap.keySet()) {
                                FormFieldBean field = formBean.getFieldBeanByName(fName);
                                if(field!=null){
                                    field.setInRelationCondition(true);
                                }
                            }
                        }
                    }
                }else{
                    FormTriggerBean triggerBean = new FormTriggerBean(relation);
                    formTriggerMap.put(triggerBean.getId(), triggerBean);
                    formBean.addFormTriggerSet(relation.getId());
                }
            }catch(Exception e){
                // Errors are logged per relation at info level, and loading continues with the
                // next relation.
                LOGGER.info("加载业务关系异常：id=" + relation.getId()+";msg:"+e.getMessage(),e);
            }
        }


    }

 

    public FormFormulaBean loadFormFormulaBean(FormBean formBean, Long formulaId)
            throws BusinessException {
        // An id of 0 means no formula and returns null.
        if (formulaId == 0) {
            // 公式ID为0时不加载
            return null;
        }
        CtpFormula formulaPO = formulas.get(formulaId);
        if (formulaPO == null) {
            // On a cache miss, the formula is read from the database; the result is not stored in
            // formulas.
            formulaPO = formulaDAO.selectById(formulaId);
        }
        return loadFormFormulaBean(formBean, formulaPO);
    }

    public FormFormulaBean loadFormFormulaBean(FormBean formBean, CtpFormula formulaPO)
            throws BusinessException {
        // 公式动态创建,框架内使用formBean注意是不是null
        FormFormulaBean formulaBean = new FormFormulaBean(formBean);
        Document doc;
        if (formulaPO != null) {
            try {
                // A formula without expression XML returns null.
                if (!Strings.isNotBlank(formulaPO.getExpressionXml())) return null;
                doc = DocumentHelper.parseText(formulaPO.getExpressionXml());
                Element formulaElm = doc.getRootElement();
                formulaBean.loadFromXml(formBean, formulaElm);
                formulaBean.setFormulaDescription(formulaPO.getDescription());
            } catch (DocumentException e) {
                // On a parse or load failure, the XML is logged and the bean is still returned,
                // possibly only partly loaded.
                LOGGER.error(formulaPO.getExpressionXml(), e);
            } catch (BusinessException ex) {
                LOGGER.error(formulaPO.getExpressionXml(), ex);
            }
            return formulaBean;
        }
        return null;
    }

    /**
     * 表单关联关系
     * 
     * @param relationId
     * @return
     * @throws BusinessException
     */
    public FormRelation loadFormRelationBean(Long relationId) throws BusinessException {
        // Reads only the relations cache, with no database fallback; an unknown id returns null.
        FormRelation formRelation = relations.get(relationId);
        if (formRelation != null) {
            return formRelation;
        }
        return null;
    }
    
    public  FormConditionActionBean getFormAuthFormulaCondtionBean(Long formId, Long conditionId){
    	
    	FormConditionActionBean  returnBean = null;
    	// Scans the form's authority conditions in order and matches on the bean id. A null
    	// conditionId never matches. When the form has no authority conditions, the method logs
    	// and returns null.
    	List<FormConditionActionBean>  conditionList  = this.authConditions.get(formId);
    	if(conditionList!=null && conditionList.size()>0){
    		for(FormConditionActionBean fcabBean :conditionList){
    			if(conditionId!=null && fcabBean!=null && fcabBean.getId()!=null && conditionId.longValue() == fcabBean.getId().longValue()){
    				returnBean = fcabBean;
    				break;
    			}
    		}
    		
    	}else{
    		LOGGER.info("formId:"+formId +"表单计算式不存在！");
    	}
    	
    	return returnBean;
    	
    }

    // ================以下为缓存数据检验逻辑====================

    /**
     * 获取关联表单
     * 
     * @param formId
     * @return
     */
    public List<FormBean> getRelationFormList(Long formId) {
        // A form appears once for each of its fields that points at it. The short name is
        // stored as the "shortName" extra attribute on the cached target bean.
        List<FormBean> list = new ArrayList<FormBean>();
        FormBean formBean = getForm(formId);
        // An unknown form id gives an empty list.
        if (formBean != null) {
            for (FormFieldBean fieldBean : formBean.getAllFieldBeans()) {
                FormRelation formRelation = fieldBean.getFormRelation();
                if (formRelation != null) {
                    // getToRelationObj is used as the target form id; targets that getForm cannot
                    // find are skipped.
                    Long relFormId = formRelation.getToRelationObj();
                    if (relFormId != null) {
                        FormBean relFormBean = getForm(relFormId);
                        if (relFormBean != null) {
                            String shortName = relFormBean.getShortName();
                            relFormBean.putExtraAttr("shortName", shortName);
                            list.add(relFormBean);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 校验是否可用，当前不可用用设计表单可以拿到，可以用于前台页面校验（区分设计态与使用态时会用到）
     * 
     * @param formId
     * @return
     */
    public boolean isEnabled(Long formId) {
        FormBean formBean = getForm(formId);
        if (formBean == null) {
            // 设计态处理：设计态用表单需要显示，可以使用current user id去找到设计态表单并使用之
            formBean = getForm(AppContext.currentUserId());
        }
        // False only when neither the form id nor the current user id finds a cached bean.
        if (formBean == null) {
            return false;
        }
        return isEnabled(formBean);
    }

    /**
     * 校验是否可用，当前不可用用设计表单可以拿到，可以用于前台页面校验（区分设计态与使用态时会用到）
     * 
     * @param formBean
     * @return
     */
    public boolean isEnabled(FormBean formBean) {
        if (formBean == null) {
            return false;
        }
        // 1.过滤模板
        if (!Enums.FormType.canUse(formBean.getFormType())) {
            return false;
        }
        // 2.正式状态且已启用
        if (formBean.getState() == Enums.FormStateEnum.official.getKey()
                && formBean.getUseFlag() == Enums.FormUseFlagEnum.enabled.getKey()) {
            return true;
        }
        return false;
    }
    
    /**
     * 系统占用的停用模版,管理员便签,即不可以删掉,也不能设置成表单启用停用什么的Check
     * 
     * @param formBean
     * @return
     */
    public boolean isSystemDisabledForm(FormBean formBean) {
        // A null bean counts as system-disabled.
        return formBean == null
                || formBean.getUseFlag() == Enums.FormUseFlagEnum.systemDisabled.getKey();
    }

    /**
     * 判断当前用户是否可编辑表单
     */
    public boolean isFormOwner(FormBean formBean) throws BusinessException {
        return isFormOwner(formBean, AppContext.currentUserId());
    }

    /**
     * 判断指定用户是否可编辑表单
     * 
     * @param userId
     *            用户id
     */
    public boolean isFormOwner(FormBean formBean, Long userId) throws BusinessException {
        // formBean must be non-null. The owner comes from getFormOwner, and
        // FormUtil.isRightEditForm makes the decision.
        FormOwner formOwner = getFormOwner(formBean.getId());
        return FormUtil.isRightEditForm(userId, formOwner);
    }
    
    private void updateFormCodeMap(Long formId) {
        // Removes every code that maps to this form id, so the next lookup by code rebuilds the
        // mapping after the reload; one form may have several codes.
        if (formCodeMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Long> et : formCodeMap.entrySet()) {
            if (et.getValue().equals(formId)) {
                formCodeMap.remove(et.getKey());
            }
        }
    }

    // ============以下为缓存操作==============
    
    /**
     * 表单标识获取表单
     */
    public FormBean getFormByFormCode(String formCode) {
        // A blank code returns null without any lookup.
        if (Strings.isBlank(formCode)) {
            return null;
        }
        FormBean bean = null;
        if (formCodeMap != null) {
            Long beanId = formCodeMap.get(formCode);
            if (beanId != null) {
                bean = getForm(beanId);
            }
        }
        // A cached mapping is used only while its form is enabled; otherwise the code is searched
        // again below.
        if (!isEnabled(bean)) {
            bean = null;
        }
        if (bean == null) {
            // 未发现当前缓存
            TemplateManager templateManager = (TemplateManager) AppContext
                    .getBean("templateManager");
            // The template number is tried first. When no template has it, the enabled non-flow
            // forms are searched by their bind code.
            CtpTemplate template = templateManager.getTempleteByTemplateNumber(formCode);
            if (template == null) {
                // 查询老表单
                for (Map.Entry<Long, FormBean> formEntry : forms.entrySet()) {
                    FormBean tempBean = formEntry.getValue();
                    FormBindBean formBindBean = tempBean.getBind();
                    if (isEnabled(tempBean) && formBindBean != null
                            && tempBean.getFormType() == Enums.FormType.unFlowForm.getKey()) {
                        String tempFormCode = formBindBean.getFormCode();
                        if (Strings.isNotBlank(tempFormCode)) {
                            if (formCode.equals(formBindBean.getFormCode())) {
                                bean = tempBean;
                                formCodeMap.put(formCode, tempBean.getId());
                                break;
                            }
                            else {// 缓存当前老数据
                                formCodeMap.put(tempFormCode, tempBean.getId());
                            }
                        }
                    }
                }
            }
            else {
                // 查询新表单
                FormBean tempBean = getForm(template.getFormAppId());
                // The template's form must be enabled; otherwise the result stays null and nothing
                // is cached.
                if (isEnabled(tempBean)) {
                    bean = tempBean;
                    formCodeMap.put(formCode, tempBean.getId());
                }
            }
        }
        return bean;
    }

    /**
     * 根据模板获取表单
     * 
     * @param ctpTemplate
     * @return
     * @throws BusinessException
     */
    public FormBean getFormByTemplate(CtpTemplate ctpTemplate) throws BusinessException {
        if (ctpTemplate == null) {
            return null;
        }

        FormBean bean = null;
        // The template number serves as the form code for the cache lookup.
        String formCode = ctpTemplate.getTempleteNumber();
        if (formCodeMap != null) {
            Long beanId = formCodeMap.get(formCode);
            if (beanId != null) {
                bean = getForm(beanId);
            }
        }
        if (!isEnabled(bean)) {
            bean = null;
        }
        if (bean == null) {
            // 必须关联表单id,从数据库查找
            CtpContentAll content = (CtpContentAll) DBAgent.get(CtpContentAll.class,
                    ctpTemplate.getBody());
            long formId = content.getContentTemplateId();
            // Reads forms directly, so the enabled check and the 0 and -1 filter of getForm do not
            // apply here. The code is cached only when it is non-blank.
            bean = forms.get(formId);
            if (bean != null && !StringUtil.checkNull(formCode)) {
                formCodeMap.put(formCode, bean.getId());
            }
        }
        return bean;
    }

    /**
     * 针对老风格模板变化后逻辑处理
     * 
     * @param formCode
     */
    public void removeFormCodeCache(String formCode) {
        // A blank code is ignored.
        if (Strings.isNotBlank(formCode)) {
            formCodeMap.remove(formCode);
        }
    }

    /**
     * 根据表名获取表单
     * 
     * @param tableName
     * @return
     */
    public FormBean getFormByFormTableName(String tableName) {
        FormBean formBean = null;
        if (Strings.isNotBlank(tableName)) {
            // The table name leads to a cached table bean, whose form id is then looked up through
            // getForm; an unknown or blank name gives null.
            FormTableBean tableBean = tables.get(tableName);
            if (tableBean != null) {
                formBean = getForm(tableBean.getFormId());
            }
        }
        return formBean;
    }

    // =============dao==============

    public CAP4FormResourceDAO getCap4FormResourceDAO() {
        return cap4FormResourceDAO;
    }

    public void setCap4FormResourceDAO(CAP4FormResourceDAO cap4FormResourceDAO) {
        this.cap4FormResourceDAO = cap4FormResourceDAO;
    }

    public SerialNumberDAO getSerialNumberDAO() {
        return serialNumberDAO;
    }

    public void setSerialNumberDAO(SerialNumberDAO serialNumberDAO) {
        this.serialNumberDAO = serialNumberDAO;
    }

    public CAP4FormDefinitionDAO getCap4FormDefinitionDAO() {
        return cap4FormDefinitionDAO;
    }

    public void setCap4FormDefinitionDAO(CAP4FormDefinitionDAO cap4FormDefinitionDAO) {
        this.cap4FormDefinitionDAO = cap4FormDefinitionDAO;
    }

    public FormOwnerDAO getFormOwnerDAO() {
        return formOwnerDAO;
    }

    public void setFormOwnerDAO(FormOwnerDAO formOwnerDAO) {
        this.formOwnerDAO = formOwnerDAO;
    }

    public CAP4FormDataDAO getCap4FormDataDAO() {
        return cap4FormDataDAO;
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public FormTableValueSignDAO getFormTableValueSignDAO() {
        return formTableValueSignDAO;
    }

    public void setFormTableValueSignDAO(FormTableValueSignDAO formTableValueSignDAO) {
        this.formTableValueSignDAO = formTableValueSignDAO;
    }

    public FormulaDAO getFormulaDAO() {
        return formulaDAO;
    }

    public void setFormulaDAO(FormulaDAO formulaDAO) {
        this.formulaDAO = formulaDAO;
    }

    public FormRelationDAO getRelationDAO() {
        return formRelationDAO;
    }

    public void setRelationDAO(FormRelationDAO formRelationDAO) {
        this.formRelationDAO = formRelationDAO;
    }

    public FormAuthModuleDAO getFormAuthModuleDAO() {
        return formAuthModuleDAO;
    }

    public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
        this.formAuthModuleDAO = formAuthModuleDAO;
    }

    public FormulaConditionDAO getFormulaConditionDAO() {
        return formulaConditionDAO;
    }

    public void setFormulaConditionDAO(FormulaConditionDAO formulaConditionDAO) {
        this.formulaConditionDAO = formulaConditionDAO;
    }

    public FormCustomFunctionDAO getFormCustomFunctionDAO() {
        return formCustomFunctionDAO;
    }

    public void setFormCustomFunctionDAO(FormCustomFunctionDAO formCustomFunctionDAO) {
        this.formCustomFunctionDAO = formCustomFunctionDAO;
    }

    public CAP4FormListManager getCap4FormListManager() {
        return cap4FormListManager;
    }

    public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
        this.cap4FormListManager = cap4FormListManager;
    }

    public void setAppInit(List<CAP4FormDefinitionInitManager> appInit) {
        this.appInit = appInit;
    }

    public void setEnginInit(List<CAP4FormDefinitionInitManager> enginInit) {
        this.enginInit = enginInit;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

	public CAP4FormBusinessRelationDAO getCap4FormBusinessRelationDAO() {
		return cap4FormBusinessRelationDAO;
	}

	public void setCap4FormBusinessRelationDAO(
			CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO) {
		this.cap4FormBusinessRelationDAO = cap4FormBusinessRelationDAO;
	}

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public ControlManager getControlManager() {
        return controlManager;
    }

    public void setControlManager(ControlManager controlManager) {
        this.controlManager = controlManager;
    }
}
