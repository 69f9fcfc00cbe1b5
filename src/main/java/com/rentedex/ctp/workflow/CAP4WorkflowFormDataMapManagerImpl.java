/*
 * Adapts CAP4 form definitions and form data to the workflow designer and runtime: it lists the
 * form fields a branch condition can compare, groups view and permission ids into view objects for
 * node binding, carries stored conditions, field names and permission ids over from one form
 * definition to another, and turns record data and condition operands into display values. Most
 * lookups load a FormBean through getCurrentEditingForm or the form cache, then find a field by
 * display name before field name. Field beans share state through extra attributes:
 * getFieldBeanListByTableSort writes a sub-table index and getDisplayFormField writes realType.
 * getFieldDisplayLabel and convert2BranchVO read them, so the writers must run first.
 */
package com.rentedex.ctp.workflow;

import com.rentedex.apps.project.api.ProjectApi;
import com.rentedex.apps.project.bo.ProjectBO;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.JoinOrgManagerDirect;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.workflow.bo.NodeBindFormOperationBO;
import com.rentedex.ctp.workflow.bo.NodeBindFormViewBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchInBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormFieldBO;
import com.rentedex.ctp.workflow.bo.WorkflowFromBranchExtendBO;
import com.rentedex.ctp.workflow.wapi.WorkflowFormDataMapManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * 表单适配工作流接口实现
 * 
 */
public class CAP4WorkflowFormDataMapManagerImpl implements WorkflowFormDataMapManager {
    private static final Log       LOGGER = CtpLogFactory.getLog(CAP4WorkflowFormDataMapManagerImpl.class);
    /**
     * Collaborators injected through the setters below. Some methods fetch CAP4FormManager,
     * OrgManager, EnumManager or ProjectApi from AppContext by bean name instead of using these
     * fields, so a bean injected here does not reach those paths.
     */
    private CAP4FormDataDAO        cap4FormDataDAO;
    private CAP4FormManager        cap4FormManager;
    private JoinOrgManagerDirect   joinOrgManagerDirect;
    private CAP4FormCacheManager   cap4FormCacheManager;
    
    private CAP4FormDataManager cap4FormDataManager;
    
    /**
     * Read only by getWFDynamicFormInfos; canBeFormFieldRoleNode, getPreWord,
     * getPostOrLevelFieldValueName and getNextWord each fetch their own OrgManager from
     * AppContext.
     */
    private OrgManager             orgManager;
    

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public JoinOrgManagerDirect getJoinOrgManagerDirect() {
        return joinOrgManagerDirect;
    }

    public void setJoinOrgManagerDirect(JoinOrgManagerDirect joinOrgManagerDirect) {
        this.joinOrgManagerDirect = joinOrgManagerDirect;
    }

    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    //所有字段
    @Override
    public List<WorkflowFormBranchBO> getBranchAllFormFields(String formAppId) {
       // A null field name turns off the same-table filter in getFormFieldsForBranch, so every
       // displayable field of every table is returned.
       return getFormFieldsForBranch(formAppId, null);
    }
    
    /**
     * Flattens the fields of all tables into one list in the order getTableList returns them, and
     * tags each field with its table's position among the sub-tables so getFieldDisplayLabel can
     * tell sub-tables with the same display name apart.
     */
    private List<FormFieldBean> getFieldBeanListByTableSort(FormBean formBean){
    	List<FormFieldBean> fieldBeanList = new ArrayList<FormFieldBean>();
		List<FormTableBean> tableList = formBean.getTableList();
		int index = 1;
		for(FormTableBean  tempFormTableBean:tableList){
			List<FormFieldBean> temp = tempFormTableBean.getFields();
			String flag = "";
			// The counter advances only for non-main tables. For tables [main, sonA, sonB] the
			// flags are "", "1" and "2", so a sonB field is labelled with its table display
			// followed by 2.
			if(!tempFormTableBean.isMainTable()){
				flag = String.valueOf(index);
				index++;
			}
			if(temp!=null && !temp.isEmpty()){
				for(FormFieldBean tempf:temp){
					fieldBeanList.add(tempf);
					// This writes onto the shared FormFieldBean itself, so the flag stays on the
					// bean and later label building reads it even when a caller passes a list that
					// did not come from this method.
					tempf.putExtraAttr("NotMasterTableFlag", flag);
				}
			}
		}
		return fieldBeanList;
    }

    /**
     * Builds the branch field list for a form. With a blank fieldName every displayable field is
     * returned; otherwise only displayable fields in the same owner table as the named field.
     * Labels come from getDisplayFormField and the other properties from the bean found by field
     * name.
     */
    private List<WorkflowFormBranchBO> getFormFieldsForBranch(String formAppId, String fieldName) {
        List<WorkflowFormBranchBO> vos = new ArrayList<WorkflowFormBranchBO>();
        List<String[]> fieldList = null;
        //获取当前的编辑
        FormBean formBean = getCurrentEditingForm(formAppId);
        // Name-to-bean index so each [label, name] pair returned by getDisplayFormField can be
        // turned back into its FormFieldBean without scanning the list again.
        Map<String, FormFieldBean> name2FieldBean = new HashMap<String, FormFieldBean>();
        if (formBean != null) {
        	//按照子表排序
            List<FormFieldBean> fieldBeanList = this.getFieldBeanListByTableSort(formBean);
            if(Strings.isNotEmpty(fieldBeanList)){
                for(FormFieldBean bean : fieldBeanList){
                    name2FieldBean.put(bean.getName(), bean);
                }
            }
            //获取所有的显示字段
            fieldList = getDisplayFormField(fieldBeanList, formBean);
        }
        if(Strings.isNotEmpty(fieldList)){
            for(String[] arr : fieldList){
                String label = arr[0];
                String name = arr[1];
                FormFieldBean bean = name2FieldBean.get(name);
                // The named field is resolved first from the index by name, then by display name
                // or name through getFormFieldBean, because callers may pass either form.
                if(Strings.isNotBlank(fieldName)){
                    FormFieldBean currentBean = name2FieldBean.get(fieldName);
                    if(currentBean == null){
                        currentBean = getFormFieldBean(formBean, fieldName);
                    }
                    // Only fields sharing the owner table of the named field pass. Naming a field
                    // of a sub-table therefore yields that sub-table's fields, and the named field
                    // itself is kept because nothing excludes it.
                    if(currentBean != null && currentBean.getOwnerTableName().equalsIgnoreCase(bean.getOwnerTableName())){
                        WorkflowFormBranchBO vo = convert2BranchVO(bean);
                        //这个label是经过格式处理的lable==复杂的
                        if(null != vo){
                            // The complex label is the "[table]display(type)" string built by
                            // createFormDisplay, while the plain display name stays in the display
                            // property.
                            vo.setComplexLabel(label);
                        }
                        vos.add(vo);
                    }
                }else{
                    WorkflowFormBranchBO vo = convert2BranchVO(bean);
                    //这个label是经过格式处理的lable
                    if(null != vo){
                        vo.setComplexLabel(label);
                    }
                    vos.add(vo);
                }
            }
        }
        return vos;
    }
    
    @Override
    public List<WorkflowFormBranchBO> getBranchSlaveFormFields(String formApp, String fieldName) {
        return this.getFormFieldsForBranch(formApp, fieldName);
    }

    //in的字段
    @Override
    public List<WorkflowFormBranchBO> getBranchInExcludeFormFields(String formApp, String fieldName) {
        FormBean formBean = getCurrentEditingForm(formApp);
        List<FormFieldBean> slaveFieldList = null;
        List<String[]> slaveFieldDisplayList = null;
        List<WorkflowFormBranchBO> vos = null;
        if (formBean != null) {
            List<FormFieldBean> fieldList = formBean.getAllFieldBeans();
            FormFieldBean targetFieldBean = getFormFieldBean(formBean, fieldName);
            //得到相同格式的字段
            slaveFieldList = getTheSameTypeFormField(fieldList, targetFieldBean, formBean);
            slaveFieldDisplayList = getDisplayFormField(slaveFieldList, formBean);
            vos = this.convert2WorkflowFormBranchVO(formBean, slaveFieldDisplayList);
        }

        return vos;
    }
    
    //区域
    @Override
    public WorkflowFormBranchInBO getBranchInFormFields(String formApp, String fieldName) throws Exception {
    	//状态
        String type = "";
        String typeText = "";
        boolean isCanSetByExtend = true;
        int externalType;
        boolean isVjionField;
      //获取当前的编辑的formBean
        FormBean formBean = getCurrentEditingForm(formApp);
      //控件名称（中文）
        FormFieldBean currentFieldBean = null;
        List<FormFieldBean> formFieldList = null;
        List<String[]> thisFormList =new ArrayList<String[]>();
        if (formBean != null && Strings.isNotBlank(fieldName)) {//获取formBean 得到所有字段list
            currentFieldBean = getFormFieldBean(formBean, fieldName);
            externalType=0;
            isVjionField=false;
            formFieldList = formBean.getAllFieldBeans();
            if (currentFieldBean != null) {
                FormFieldComEnum realType =currentFieldBean.getInputTypeEnum();
                if(realType!=null){
                    type = realType.getKey();
                    typeText = realType.getText();
                }
                
                //要有当前字段的所属表
                String ownerTableName = currentFieldBean.getOwnerTableName();
                //根据不同的情况需要判断
                FormFieldComEnum needType = null;
                // Each single-value organisation type is paired with its multi-value type. For any
                // other type isCanSetByExtend turns false, the candidate list stays empty and the
                // returned object carries no branch fields.
                switch (realType) {
                    case EXTEND_MEMBER:
                        needType = FormFieldComEnum.EXTEND_MULTI_MEMBER;
                        break;
                    case EXTEND_ACCOUNT:
                        needType = FormFieldComEnum.EXTEND_MULTI_ACCOUNT;
                        break;
                    case EXTEND_DEPARTMENT:
                        needType = FormFieldComEnum.EXTEND_MULTI_DEPARTMENT;
                        break;
                    case EXTEND_POST:
                        needType = FormFieldComEnum.EXTEND_MULTI_POST;
                        break;
                    case EXTEND_LEVEL:
                        needType = FormFieldComEnum.EXTEND_MULTI_LEVEL;
                        break;
                    default:  
                        isCanSetByExtend = false;
                        break;
                }
                externalType = currentFieldBean.getExternalType();
                isVjionField = externalType != OrgConstants.ExternalType.Inner.ordinal();
                List<FormFieldBean> sameTypeFieldList = new ArrayList<FormFieldBean>();
                if (isCanSetByExtend) {//如果为true
                    // A candidate must differ from the current field by name, have the same
                    // external type (internal or external organisation), sit in the same owner
                    // table and have exactly the paired multi type.
                    for (FormFieldBean field : formFieldList) {
                        if (field.getName().equals(currentFieldBean.getName())) {
                            continue;
                        }
                        int externalType1 = field.getExternalType();
                        if (externalType1 != externalType) {
                            continue;
                        }
                        FormFieldComEnum tempRealType = field.getInputTypeEnum();
                        if (ownerTableName.equals(field.getOwnerTableName())&& tempRealType.equals(needType)) {
                                sameTypeFieldList.add(field);
                        }
                    }
                    thisFormList = getDisplayFormField(sameTypeFieldList, formBean);
                }
                // The result carries the candidate fields, the current field's display name, its
                // external type and its input-type key, which is "" when the field has no input
                // type enum.
                WorkflowFormBranchInBO invo=new WorkflowFormBranchInBO();
                List<WorkflowFormBranchBO> rvo = convert2WorkflowFormBranchVO(formBean, thisFormList);
                invo.setBranchVOs(rvo);
                invo.setDisplay(currentFieldBean.getDisplay());
                invo.setExternalType(externalType);
                invo.setRealInputType(type);//获取真实的字段类型
                return invo;
            } else {
                // Raised when neither a display name nor a field name in the form matches
                // fieldName.
                throw new BusinessException("没有找到表单控件!");
            }
        } else {
            throw new BusinessException("没有找到表单控件!");
        }
    }
    
    /**
     * 获取当前正在编辑的form，包含更新
     * @param formApp
     * @return
     */
    private FormBean getCurrentEditingForm(String formApp) {
        // Despite its name this loads the form only through getForm. Callers that need an editing
        // copy call getEditingForm themselves and prefer it when its id equals the requested one.
        CAP4FormManager cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
        FormBean edittingFormBean = null;
        if (Strings.isNotBlank(formApp)) {
            // A value that is not a number makes Long.parseLong throw NumberFormatException, which
            // reaches the caller; only a blank value is caught, logged and turned into null.
            Long formId = Long.parseLong(formApp);
            edittingFormBean = cap4FormManager.getForm(formId);
        } else {
            LOGGER.error("获取表单定义对象时，没有传递表单id，当前传入值为：" + formApp);
        }
        return edittingFormBean;
    }
    
    /**
     * 根据字段名获得对应的表单字段对象
     * @param formBean
     * @param fieldName
     * @return
     */
    private FormFieldBean getFormFieldBean(FormBean formBean,String fieldName){
        // Display names are tried before field names, so if one field's display name equals
        // another field's name, the display match wins.
        FormFieldBean formFieldBean = formBean.getFieldBeanByDisplay(fieldName);
        if (null == formFieldBean) {
            formFieldBean = formBean.getFieldBeanByName(fieldName);
        }
        return formFieldBean;
    }

    /**
     * 得到相同格式的的字段
     * 
     * @param fieldBeanList
     * @param fieldBean
     * @param currentFormBean
     * @return
     */
    public List<FormFieldBean> getTheSameTypeFormField(List<FormFieldBean> fieldBeanList, FormFieldBean fieldBean,
            FormBean currentFormBean) {
        // Collects the fields of the same owner table as fieldBean that are text-like: text or
        // textarea whose stored type is varchar or longtext, or any flow-opinion field whatever
        // its stored type. The field itself is skipped by name.
        List<FormFieldBean> resultList = new ArrayList<FormFieldBean>();
        if (fieldBeanList != null && fieldBeanList.size() > 0) {
            for (FormFieldBean field : fieldBeanList) {
                if (field.getName().equals(fieldBean.getName())) {
                    continue;
                }
                boolean sameTable = true;
                // Comparing the equals result with a true flag simply keeps only fields in the
                // same owner table as the reference field.
                if (field.getOwnerTableName().equals(fieldBean.getOwnerTableName()) == sameTable) {
                    FormFieldComEnum fieldRealType = field.getInputTypeEnum();
                    // The stored type is upper-cased before comparison, so a stored type written
                    // in lower case still matches the VARCHAR and LONGTEXT keys.
                    if (((Enums.FieldType.VARCHAR.getKey().equals(field.getFieldType().toUpperCase()) 
                            || Enums.FieldType.LONGTEXT.getKey().equals(field.getFieldType().toUpperCase()))
                            && (FormFieldComEnum.TEXT.equals(fieldRealType) || FormFieldComEnum.TEXTAREA.equals(fieldRealType)))
                            || FormFieldComEnum.FLOWDEALOPITION.equals(fieldRealType)) {
                            resultList.add(field);
                    }
                }
            }
        }
        return resultList;
    }
    
    /**
     * 得到相同格式的的字段(对于文本框特殊处理)
     * @param fieldBeanList
     * @param currentFieldBean,当前的源表单控件
     * @param currentFormBean
     * @return
     */
    public List<FormFieldBean> getTheSameTypeFormFieldNotText(List<FormFieldBean> fieldBeanList, FormFieldBean currentFieldBean, FormBean currentFormBean) {
        // Chooses comparison candidates by the source field's input type. Candidates must share
        // its owner table and its master or sub-table status, and the type rule differs per group.
        // Types not handled below give an empty list.
        List<FormFieldBean> resultList = new ArrayList<FormFieldBean>();
        if(fieldBeanList != null && fieldBeanList.size() > 0){
            boolean zhubiaoFlag = currentFieldBean.isMasterField();
            
            FormFieldBean sourceFieldBean = currentFieldBean;
            FormBean sourceFormBean = currentFormBean;

            FormFieldComEnum fieldTypeEnum = sourceFieldBean.getInputTypeEnum();
            
            fieldTypeEnum = currentFieldBean.getInputTypeEnum();
            int externalType = currentFieldBean.getExternalType();
            // Member, department and post also need the same external type; account, level,
            // select, checkbox and radio need only the same input type; dates and datetimes match
            // only their own type; text types go through getTheSameTypeFormField.
            switch (fieldTypeEnum) {
                //人员、部门、岗位
                case EXTEND_MEMBER:
                case EXTEND_DEPARTMENT:
                case EXTEND_POST:
                    for (FormFieldBean field : fieldBeanList) {
                        //字段外部类型
                        int externalType1;
                        externalType1 = field.getExternalType();
                        //相同的字段不处理
                        if (field.getName().equals(currentFieldBean.getName()))
                            continue;
                        //同一个表
                        if (field.getOwnerTableName().equals(currentFieldBean.getOwnerTableName())) {
                            //都是 主、从表字段
                            if (zhubiaoFlag ^ field.isMasterField()) {
                                continue;
                            }
                            //都是内部组织或外部组织
                            if (externalType1 == externalType && fieldTypeEnum.equals(field.getInputTypeEnum())) {
                                resultList.add(field);
                            }
                        }
                    }
                    break;
                    //单位、职务级别、下拉枚举数据、检测框、单选按钮
                case EXTEND_ACCOUNT:
                case EXTEND_LEVEL:
                case SELECT:
                case CHECKBOX:
                case RADIO:
                    for (FormFieldBean field : fieldBeanList) {
                        //相同的字段不处理
                        if (field.getName().equals(currentFieldBean.getName()))
                            continue;
                        //同一个表
                        if (field.getOwnerTableName().equals(currentFieldBean.getOwnerTableName())) {
                            //都是 主、从表字段
                            if (zhubiaoFlag ^ field.isMasterField()) {
                                continue;
                            }
                            if (fieldTypeEnum.equals(field.getInputTypeEnum())) {
                                resultList.add(field);
                            }
                        }
                    }
                    break;
                // For text, textarea and flow-opinion sources stored as varchar or longtext, the
                // result is replaced by the list from getTheSameTypeFormField. Any other stored
                // type leaves the result empty.
                case TEXT:
                case TEXTAREA:
                case FLOWDEALOPITION:
                    //只处理文本类型的字段
                    if (Enums.FieldType.VARCHAR.getKey().equals(sourceFieldBean.getFieldType().toUpperCase()) || Enums.FieldType.LONGTEXT.getKey().equals(sourceFieldBean.getFieldType().toUpperCase())) {
                        //把当前字段放入
                        resultList.add(sourceFieldBean);
                        //获取同类型的文本字段列表
                        resultList = getTheSameTypeFormField(fieldBeanList, currentFieldBean, currentFormBean);
                    }
                    break;
                // Dates compare only with dates and datetimes only with datetimes, so a date field
                // is never offered a datetime partner.
                case EXTEND_DATE:
                    for (FormFieldBean field : fieldBeanList) {
                        //相同的字段不处理
                        if (field.getName().equals(currentFieldBean.getName()))
                            continue;
                        //同一个表
                        if (field.getOwnerTableName().equals(currentFieldBean.getOwnerTableName())) {
                            //都是 主、从表字段
                            if (zhubiaoFlag ^ field.isMasterField()) {
                                continue;
                            }
                            FormFieldComEnum tempType = field.getInputTypeEnum();
                            if(FormFieldComEnum.EXTEND_DATE.equals(tempType)){
                                resultList.add(field);
                            }
                        }
                    }
                    break;
                case EXTEND_DATETIME:
                    for (FormFieldBean field : fieldBeanList) {
                        //相同的字段不处理
                        if (field.getName().equals(currentFieldBean.getName()))
                            continue;
                        //同一个表
                        if (field.getOwnerTableName().equals(currentFieldBean.getOwnerTableName())) {
                            //都是 主、从表字段
                            if (zhubiaoFlag ^ field.isMasterField()) {
                                continue;
                            }
                            FormFieldComEnum tempType = field.getInputTypeEnum();
                            if(FormFieldComEnum.EXTEND_DATETIME.equals(tempType)){
                                resultList.add(field);
                            }
                        }
                    }
                    break;
            
                default:
                    break;
            }
        }
        return resultList;
    }
    
    /**
     * Pairs the formatted label with the field name. Every consumer reads index 0 as the label and
     * index 1 as the name used to find the bean again.
     */
    private String[] createFormDisplay(FormFieldBean field) {
        String[] fieldDisplayElem = new String[2];
        fieldDisplayElem[0] = this.getFieldDisplayLabel(field);
        fieldDisplayElem[1] = field.getName();
        return fieldDisplayElem;
    }

    /**
     * 获取显示的字段名称
     * @param field
     * @return
     */
    private String getFieldDisplayLabel(FormFieldBean field){
        // Builds "[table]display(type)". A master field uses the localised master-table label; a
        // sub-table field uses its table display plus the NotMasterTableFlag index. A decimal
        // field in the second sub-table gives "[<table>2]<display>(<decimal type text>)".
        String masterTableLabel = ResourceUtil.getString("form.base.mastertable.label");
        ResourceUtil.getString("formoper.dupform.label");
        StringBuilder display = new StringBuilder();
        // A field that never went through getFieldBeanListByTableSort has no flag, which is
        // treated as "" so only the table display is shown.
        Object flag = field.getExtraAttr("NotMasterTableFlag");
        if(flag == null){
        	flag = "";
        }
        display.append('[');
        if (field.isMasterField()) display.append(masterTableLabel);
        else display.append(field.getOwnerTableDisplay()).append(flag);
        display.append(']');
        display.append(field.getDisplay());
        display.append('(');
        display.append(this.getInputType(field));
        display.append(')');
        return display.toString();
    }
    
    /**
     * The comparisons use the stored type exactly as given, with no case change, and a type
     * outside the five listed keys yields "".
     */
    private String getFieldType(String fieldType){
    	String result = "";
        if(Enums.FieldType.VARCHAR.getKey().equals(fieldType)){
            result = Enums.FieldType.VARCHAR.getText();
        }if(Enums.FieldType.DECIMAL.getKey().equals(fieldType)){
            result = Enums.FieldType.DECIMAL.getText();
        }if(Enums.FieldType.TIMESTAMP.getKey().equals(fieldType)){
            result = Enums.FieldType.TIMESTAMP.getText();
        }if(Enums.FieldType.DATETIME.getKey().equals(fieldType)){
            result = Enums.FieldType.DATETIME.getText();
        }if(Enums.FieldType.LONGTEXT.getKey().equals(fieldType)){
            result = Enums.FieldType.LONGTEXT.getText();
        }
        return result;
    }
    
    /**
     * Text and textarea fields show their database type text, because their input type alone says
     * nothing about whether they hold numbers or strings; every other field shows its input-type
     * text. A null field or null input type gives "".
     */
    private String getInputType(FormFieldBean field) {
    	String result = "";
        if(field != null && field.getInputTypeEnum() != null){
            switch (field.getInputTypeEnum()) {
            case TEXT:
            case TEXTAREA:
            	result = getFieldType(field.getFieldType());
            	break;
            default:
            	result = field.getInputTypeEnum().getText();
    		}
        }
        return result ;
    }
    
    /**
     * 获取显示的字段
     * @param fieldBeanList
     * @param currentFormBean 
     * @return
     */
    public List<String[]> getDisplayFormField(List<FormFieldBean> fieldBeanList, FormBean currentFormBean) {
        List<String[]> result = new ArrayList<String[]>();
        if (fieldBeanList != null && fieldBeanList.size() > 0) {
            for (FormFieldBean field : fieldBeanList) {
                if(field == null || field.getInputTypeEnum() == null){
                    continue;
                }
                FormFieldComEnum myFormFileComEnum = field.getInputTypeEnum();
                switch (myFormFileComEnum) {
                    // Attachment, document, image, map and line-number controls cannot take part
                    // in a branch condition and are dropped.
                    case EXTEND_ATTACHMENT:
                    case EXTEND_DOCUMENT:
                    case EXTEND_IMAGE:
                    case MAP_MARKED:
                    case MAP_LOCATE:
                    case MAP_PHOTO:
                    case LINE_NUMBER:
                        continue;
                    case CUSTOM_CONTROL:
                        {
                            // A custom control is listed only when its own control object reports
                            // that it can be used in a workflow branch; the cast requires the
                            // custom control's field control to be a FormFieldCustomCtrl.
                            FormFieldCustomCtrl customCtrl = (FormFieldCustomCtrl) field.getFieldCtrl();
                            if (customCtrl.canInWorkFlowBranch()) {
                                field.putExtraAttr("relation", "");
                                field.putExtraAttr("realType", myFormFileComEnum.getKey());
                                result.add(createFormDisplay(field));
                            }
                            continue;
                        }
                    default:
                        // relation is reset to "" and realType records the input-type key, both
                        // directly on the shared field bean.
                        field.putExtraAttr("relation", "");
                        field.putExtraAttr("realType", myFormFileComEnum.getKey());
                        result.add(createFormDisplay(field));
                }
            }
        }
        return result;
    }

    //展开图标
    private WorkflowFormBranchBO convert2BranchVO(FormFieldBean field){
        if(field == null){
            return null;
        }
        WorkflowFormBranchBO vo = new WorkflowFormBranchBO();
        vo.setName(field.getName());
        vo.setDisplay(field.getDisplay());
        vo.setFieldType(field.getFieldType());
        vo.setInputType(field.getInputType());
        vo.setMasterField(field.isMasterField());
        vo.setSubField(field.isSubField());
        //realInputType用于图标的展示
        if(null != field.getExtraAttr("realType")){
            vo.setRealInputType(field.getExtraAttr("realType").toString());
        }
        return vo;
    }
    
    //数组转换成对象
    private List<WorkflowFormBranchBO> convert2WorkflowFormBranchVO(FormBean formBean, List<String[]> slaveFieldDisplayList){
        List<WorkflowFormBranchBO> vos = new ArrayList<WorkflowFormBranchBO>();
        List<FormFieldBean> slaveFieldList = new ArrayList<FormFieldBean>();
        if(Strings.isNotEmpty(slaveFieldDisplayList)){
            for(String[] arr : slaveFieldDisplayList){
                String label = arr[0];
                String name = arr[1];
                FormFieldBean bean = formBean.getFieldBeanByName(name);
                WorkflowFormBranchBO vo = convert2BranchVO(bean);
                if(null != vo){
                    vo.setComplexLabel(label);
                }
                vos.add(vo);
            } 
        }
        return vos;
    }

    @Override
    public WorkflowFromBranchExtendBO getBranchExtendFormFields(String formApp, String fieldName)
            throws Exception {
    	EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
        boolean isShowRadio = false;
        boolean isShowSameType = false;
        boolean isShowDisignerByUser = false;
        boolean isShowOperation = true;
        boolean isHasOtherNotEqualOperator = false;
        boolean isHasLevelOperator = false;
        boolean isCanSetByExtend = true;
        int externalType;
        boolean isVjionField;
        String type = "";
        String typeText = "";
        //获取当前的编辑的formBean
        FormBean formBean = getCurrentEditingForm(formApp);
        
        //控件名称（中文）
        FormFieldBean currentFieldBean = null;
        FormFieldBean sourceFieldBean = null;
        //得到formBean 下的所有字段list
        List<FormFieldBean> formFieldList = null;
        List<String[]> thisFormList =new ArrayList<String[]>();
        //枚举list
        List<CtpEnumItem> enumList = null;
        if (formBean != null && Strings.isNotBlank(fieldName)) {
            List<String> systemDataFieldList = FormulaEnums.SystemDataField.getSystemDataFieldForExtend();
            // System data fields are not real form fields, so a temporary bean is built: creator
            // behaves as a member field, create and modify dates as date fields, all stored as
            // varchar.
            if(systemDataFieldList.contains(fieldName)){
                FormFieldBean sysFormField = new FormFieldBean();
                sysFormField.setDisplay(FormulaEnums.SystemDataField.getEnumByKey(fieldName).getText());
                sysFormField.setFieldType(Enums.FieldType.VARCHAR.getKey());
                if(FormulaEnums.SystemDataField.creator.getKey().equals(fieldName)){
                    sysFormField.setInputType(FormFieldComEnum.EXTEND_MEMBER.getKey());
                }else if(FormulaEnums.SystemDataField.createDate.getKey().equals(fieldName)){
                    sysFormField.setInputType(FormFieldComEnum.EXTEND_DATE.getKey());
                }else if(FormulaEnums.SystemDataField.modify_date.getKey().equals(fieldName)){
                    sysFormField.setInputType(FormFieldComEnum.EXTEND_DATE.getKey());
                }
                currentFieldBean = sysFormField;
            }else{
                currentFieldBean = getFormFieldBean(formBean, fieldName);
            }

            formFieldList = formBean.getAllFieldBeans();
            if (currentFieldBean != null) {
                sourceFieldBean=currentFieldBean;
                externalType = currentFieldBean.getExternalType();
                //对象对应类型的中文名称和枚举值
                FormFieldComEnum myFormFieldComEnum = sourceFieldBean.getInputTypeEnum();
                type = myFormFieldComEnum.getKey();
                typeText = myFormFieldComEnum.getText();
                
                // Org and level fields and date fields get the designer, same-type list and radio
                // options; level adds level operators and dates add other not-equal operators.
                // Select, radio and checkbox fields show only the designer, and a checkbox also
                // hides the operator.
                switch (myFormFieldComEnum) {
                    //人员
                    case EXTEND_MEMBER:
                            isShowDisignerByUser = true;
                            isShowSameType = true;
                            isShowRadio = true;
                        break;
                    //单位
                    case EXTEND_ACCOUNT:
                        isShowDisignerByUser = true;
                        isShowSameType = true;
                        isShowRadio = true;
                        break;
                    //部门
                    case EXTEND_DEPARTMENT:
                            isShowDisignerByUser = true;
                            isShowSameType = true;
                            isShowRadio = true;
                        break;
                    //职务
                    case EXTEND_POST:
                            isShowDisignerByUser = true;
                            isShowSameType = true;
                            isShowRadio = true;
                        break;
                     //职务级别
                    case EXTEND_LEVEL:
                        isHasLevelOperator = true;
                        isShowDisignerByUser = true;
                        isShowSameType = true;
                        isShowRadio = true;
                        break;
                    case EXTEND_DATE:
                    case EXTEND_DATETIME:
                        isHasOtherNotEqualOperator = true;
                        isShowDisignerByUser = true;
                        isShowSameType = true;
                        isShowRadio = true;
                        break;
                    //"下拉列表";
                    case SELECT:
                    //"图片下拉列表"
                    case IMAGE_SELECT:
                    	isShowDisignerByUser = true;
                        // A select whose enum is marked final-child lists the items of the last
                        // level; otherwise it lists the items of the field's own level of the enum
                        // tree.
                        if(sourceFieldBean.getIsFinalChild()){
                        	//获取所有终极枚举值列表
                        	enumList = enumManagerNew.getLastCtpEnumItem(sourceFieldBean.getEnumId());
                        }else{
                        	//获取当前层级枚举值列表
                        	enumList = enumManagerNew.getCtpEnumItem(Long.valueOf(sourceFieldBean.getEnumId()), sourceFieldBean.getEnumLevel());
                        }
                        break;
                    //复选框
                    case CHECKBOX:
                        isShowDisignerByUser = true;
                        isShowOperation = false;
                        break;
                    //单选、图片单选按钮
                    case RADIO:
                    case IMAGE_RADIO:
                        isShowDisignerByUser = true;
                        // 获取枚举
                        enumList = enumManagerNew.getFirstLevelItemsByEmumId(sourceFieldBean.getEnumId());
                        break;
                    default:
                    	isCanSetByExtend = false;
                        break;
                }

                isVjionField = externalType != OrgConstants.ExternalType.Inner.ordinal();
                //需要展示相同类型字段时，获取当前控件所在表中相同格式的字段
                List<FormFieldBean> sameTypeFieldList = new ArrayList<FormFieldBean>(0);

                // Same-type candidates are looked up only for the types that set isShowSameType;
                // for select, radio and checkbox fields bos is an empty list.
                if (isShowSameType) {
                	sameTypeFieldList = getTheSameTypeFormFieldNotText(formFieldList, currentFieldBean, formBean);
                    thisFormList = getDisplayFormField(sameTypeFieldList, formBean);
                }
                List<CtpEnumItem> return_enumList = null;
                // Only enum items whose state is 1 are returned. A null or empty item list leaves
                // relationEnumList null rather than empty.
                if(null != enumList && enumList.isEmpty() != true){
                	return_enumList = new ArrayList<CtpEnumItem>();
                	for (int i = 0; i <enumList.size(); i++) {
                		CtpEnumItem ctpItem = enumList.get(i);
                		//只保留状态为1的枚举项
                		if(ctpItem.getState() == 1)
                			return_enumList.add(ctpItem);
					}
                }
                List<WorkflowFormBranchBO> bos = this.convert2WorkflowFormBranchVO(formBean, thisFormList);
                WorkflowFromBranchExtendBO vo = new WorkflowFromBranchExtendBO();
                vo.setBranchBOs(bos);
                vo.setRelationEnumList(return_enumList);
                vo.setHasLevelOperator(isHasLevelOperator);
                vo.setHasOtherNotEqualOperator(isHasOtherNotEqualOperator);
                vo.setShowDisignerByUser(isShowDisignerByUser);
                vo.setShowOperation(isShowOperation);
                vo.setShowRadio(isShowRadio);
                vo.setShowSameType(isShowSameType);
                vo.setType(type);
                vo.setDisplay(currentFieldBean.getDisplay());
                vo.setVjoinField(isVjionField);
                vo.setExternalType(externalType);
                return vo;
            } else {
                throw new BusinessException("没有找到表单控件!");
            }
        } else {
            throw new BusinessException("没有找到表单控件!");
        }
    }
    
    //根据formApp id，nodeId获取当前节点可绑定的表单视图及权限
    @Override
    public List<NodeBindFormViewBO> getNodeBindFormViewBOs(String formApp, String nodeId) {
        //得到表单的ID
        Long formId = Long.parseLong(formApp);
        //得到表单FormBean
        FormBean edittingFormBean = cap4FormManager.getForm(formId);
        FormBean realEdittingFormBean =  cap4FormManager.getEditingForm(formId);
        if(realEdittingFormBean!=null&&realEdittingFormBean.getId().toString().equals(formApp)){
        	edittingFormBean = realEdittingFormBean;
        }
        
        //表单权限列表
        List<FormAuthViewBean> operationList = null;
        if (Strings.isNotEmpty(nodeId) && "start".equals(nodeId)) {//开始节点取新增权限
            operationList = edittingFormBean.getNewFormAuthViewBeans();
        } else {//其他节点取修改和显示权限
            operationList =edittingFormBean.getUpdateAndShowFormAuthViewBeans();
        }
         
        List<NodeBindFormViewBO> finalNodeBindMutiFormViewList = this.getNodeBindFormViewBOs(edittingFormBean, operationList);
        return finalNodeBindMutiFormViewList;
    }
    
    /**
     * 将权限列表按视图分组，转换为节点绑定的视图对象
     * @param edittingFormBean
     * @param operationList
     * @return
     */
    private List<NodeBindFormViewBO> getNodeBindFormViewBOs(
            FormBean edittingFormBean, List<FormAuthViewBean> operationList) {
        Map<Long,NodeBindFormViewBO> nodeBindMutiFormViewMap = new LinkedHashMap<Long,NodeBindFormViewBO>();
        if (operationList != null&&operationList.size()>0) {
            for (FormAuthViewBean operation : operationList) {
                NodeBindFormOperationBO vo = new NodeBindFormOperationBO();
                FormViewBean viewBean = edittingFormBean.getFormView(operation.getFormViewId());
                
                vo.setId(String.valueOf(operation.getId()));
                // The name reads "viewName.permissionName" from the viewName extra attribute,
                // which parseNodeBindFormViewBO sets before calling here; the value
                // "viewId|permissionId" gives "7|9" for view 7 and permission 9.
                vo.setName(operation.getExtraAttr("viewName")+"."+operation.getName());
                vo.setValue(operation.getFormViewId()+"|"+operation.getId());
                vo.setType(operation.getType());
                vo.setDefaultTag(String.valueOf(operation.isDefaultAuth()));
                
                // A view seen before only gains the new permission; if the same permission id is
                // already under that view the first entry is kept.
                NodeBindFormViewBO myBindMutiFormView = nodeBindMutiFormViewMap.get(operation.getFormViewId());
                if(null!=myBindMutiFormView){
                    Map<Long,NodeBindFormOperationBO> operations = myBindMutiFormView.getOperations();
                    if(null==operations.get(operation.getId())){
                        operations.put(operation.getId(), vo);
                        myBindMutiFormView.setOperations(operations);
                    }
                }else{
                    myBindMutiFormView = new NodeBindFormViewBO();
                    myBindMutiFormView.setId(operation.getFormViewId());
                    //界面名称作为视图名称
                    myBindMutiFormView.setFormName(String.valueOf(operation.getExtraAttr("viewName")));
                    Map<Long,NodeBindFormOperationBO> operations = new LinkedHashMap<Long,NodeBindFormOperationBO>();
                    operations.put(operation.getId(), vo);
                    myBindMutiFormView.setOperations(operations);
                    
                    // Only views whose type text equals the RentedexForm view type are PC; every
                    // other view type is tagged mobile.
                    String viewType = viewBean.getFormViewType();
                    //给移动端或者PC端绑上标签
                    if(viewType.equals(Enums.ViewType.RentedexForm.getText()))
                        myBindMutiFormView.setCategory("CATEGORY_PC");
                    else 
                        myBindMutiFormView.setCategory("CATEGORY_MOBILE");
                    
                    nodeBindMutiFormViewMap.put(operation.getFormViewId(),myBindMutiFormView);
                }
            }
        }
        List<NodeBindFormViewBO> ret = null;
        
        // An empty group map gives the immutable Collections.emptyList, so callers must not add to
        // the list they get back.
        Collection<NodeBindFormViewBO> mutiformViews = nodeBindMutiFormViewMap.values();
        if(Strings.isNotEmpty(mutiformViews)){
            ret =  new ArrayList<NodeBindFormViewBO>(mutiformViews.size());
            for(NodeBindFormViewBO bo : mutiformViews){
                ret.add(bo);
            }
        }else{
            ret = Collections.emptyList();
        }

        return ret;
    }

    /**
     * 
     * @param formIdStr 表单id
     * @param rightId 权限id
     * @return
     */
    @Override
    public List<NodeBindFormViewBO> parseNodeBindFormViewBO(String formIdStr, String rightId) {
        // Returns null instead of an empty list when either the form id or the right id is blank.
        if (StringUtil.checkNull(formIdStr) || StringUtil.checkNull(rightId)) {
            return null;
        }
        Long formId = Long.parseLong(formIdStr);
        //得到表单bean，
        FormBean edittingFormBean = cap4FormManager.getForm(formId);
        FormBean realEdittingFormBean =  cap4FormManager.getEditingForm(formId);
        if(realEdittingFormBean!=null&&realEdittingFormBean.getId().toString().equals(formIdStr)){
        	edittingFormBean = realEdittingFormBean;
        }
        //存储FormAuthViewBean 表单对象
        List<FormAuthViewBean> operationList= new ArrayList<FormAuthViewBean>();
        // rightId can carry several auth ids. Ids missing from the form are skipped; each found auth must have its view.
        String[] operations = FormUtil.paraseOperationIds(rightId);
        
        for (String operation : operations) {
            //根据ID获取FormAuthViewBean
            FormAuthViewBean authViewBean = edittingFormBean.getAuthViewBeanById(Long.parseLong(operation));
            if (authViewBean == null) {
                continue;
            }
          FormViewBean viewBean=edittingFormBean.getFormView(authViewBean.getFormViewId());
          authViewBean.putExtraAttr("viewName",viewBean.getFormViewName());
         operationList.add(authViewBean);
        }
        List<NodeBindFormViewBO> finalNodeBindMutiFormViewList = 
            this.getNodeBindFormViewBOs(edittingFormBean, operationList);
        return finalNodeBindMutiFormViewList;
    }

    public String getAppName(){
        return null;
    }

   /**
    * 表单或模板应用
    * @param formApp
    * @return
    */
    @Override
    public ApplicationCategoryEnum getCapType(String formApp) {
        // Returns the CAP4 form category whatever form id is passed.
        return ApplicationCategoryEnum.cap4Form;
    }

    /**
     * 解析条件的中的分支字段比较
     * @param conditionTitle 分支条件
     * @param formCondition 表单定义
     * @param oldFormAppId(穿进来的是表单id)
     * @param newFormAppId
     * @return
     */
    @Override
    public String getLatestFormCondition(String conditionTitle, String formCondition, String oldFormAppId, String newFormAppId) {
        FormBean oldFormBean = null;
        FormBean newFormBean = null;
        // Blank ids or the -1 marker mean there is nothing to migrate, so the condition is
        // returned as given.
        if(!Strings.isNotBlank(newFormAppId) || Long.parseLong(newFormAppId) == -1L || 
                !Strings.isNotBlank(oldFormAppId) || Long.parseLong(oldFormAppId) == -1L){
            return formCondition;
        }
        oldFormBean = cap4FormManager.getForm(Long.parseLong(oldFormAppId));
        newFormBean = getCurrentEditingForm(newFormAppId);
        //正在设计中 的表单
        FormBean currentFormBean = cap4FormManager.getEditingForm(Long.parseLong(newFormAppId));
        if(null != currentFormBean && String.valueOf(currentFormBean.getId()).equals(newFormAppId)){
            newFormBean = currentFormBean;
        }
        //如果2个表单相等
        if (newFormAppId.equals(oldFormAppId) || oldFormBean == null || newFormBean == null) {
            return formCondition;
        }
        //正则表达式，匹配{}中的值
        Pattern pattern = Pattern.compile("\\{([^}]+)\\}");  
        Matcher matcher = pattern.matcher(conditionTitle);
        
        //临时uuid -> 新字段名称
        Map<String,String> newFieldUuid2NameMap = new HashMap<String,String>();
        if (matcher.find()) {
            do {  
                String displayName = matcher.group(1);
                FormFieldBean newFieldBean = getFormFieldBean(newFormBean, displayName);
                FormFieldBean oldFieldBean = getFormFieldBean(oldFormBean, displayName);
                // When either form lacks the displayed field the condition becomes "", and
                // continue jumps to the loop test, which ends the loop because the condition is
                // now blank.
                if(newFieldBean == null || oldFieldBean == null) {
                    formCondition = "";
                    continue;
                }

                FormFieldComEnum oldRealType = oldFieldBean.getInputTypeEnum();
                FormFieldComEnum newRealType = newFieldBean.getInputTypeEnum();
                String newFieldType = newFieldBean.getFieldType().toUpperCase();
                String oldFieldType = oldFieldBean.getFieldType().toUpperCase();
                // Single-line and multi-line text count as the same kind on both sides, so
                // changing a text box into a textarea does not break the condition.
                switch (oldRealType) {
                    case TEXT:
                    case TEXTAREA:
                        //单行与多行文本视为同类型
                        oldRealType = FormFieldComEnum.TEXT;
                        break;
                    default:
                        break;
                }
                switch (newRealType) {
                    case TEXT:
                    case TEXTAREA:
                        newRealType = FormFieldComEnum.TEXT;
                    break;
                default:
                    break;
                }
                if((newRealType.equals(oldRealType) && oldFieldType.equals(newFieldType))){
                    //先将旧字段名替换为临时uuid，最后再统一替换为新字段名，避免新旧字段名互相覆盖
                    String newFieldUuid = UUIDLong.longUUID()+"_NEW";
                    //临时存储 newFieldUuid-》newName
                    newFieldUuid2NameMap.put(newFieldUuid, newFieldBean.getName());
                    LOGGER.info(oldFieldBean.getName()+"--->"+newFieldUuid+"--->"+newFieldBean.getName());

                    LOGGER.info("condition1:="+formCondition);
                    // replaceAll treats the old name as a regular expression and replaces every
                    // occurrence in the condition.
                    formCondition = formCondition.replaceAll(oldFieldBean.getName(), newFieldUuid);
                    LOGGER.info("condition2:="+formCondition);
                    
                } else{
                    formCondition = "";
                }
            } while(matcher.find()&&Strings.isNotBlank(formCondition)); 
            
            LOGGER.info("condition3:="+formCondition);
            //将临时uuid替换为新字段名称
            Set<String> keys = newFieldUuid2NameMap.keySet();
            // Second phase: each temporary token is swapped for its real new field name; on an
            // emptied condition this changes nothing.
            for(String newFieldUuid:keys){
                String newFileName = newFieldUuid2NameMap.get(newFieldUuid);
                formCondition = formCondition.replaceAll(newFieldUuid, newFileName);
            }
            LOGGER.info("condition4:="+formCondition);
        }
        return formCondition;
    }

    /**
     * 更新绑定的字段 (分支、指定回退、加变人等)id
     * @param displayName
     * @param newFormAppId
     * @return
     */
    @Override
    public String getLatestFormFieldNode(String displayName, String newFormAppId) {
        //type@name#display
        String fieldNodeInfo = "";
        //类型
        String type = "";
        Long formId = -1L;
        if(Strings.isNotBlank(newFormAppId)) {//如果新表单id不为空
            formId = Long.parseLong(newFormAppId);
            if (!formId.equals(-1L)) {//如果表单不为-1
                // The cached form is used unless an editing copy with the same id exists, so
                // designer changes not yet saved are honoured.
                FormBean formBean = cap4FormCacheManager.getForm(formId);
                //正在管理中的表单
                FormBean currentFormBean = cap4FormManager.getEditingForm(formId);
                if (null != currentFormBean && String.valueOf(currentFormBean.getId()).equals(newFormAppId)) {
                    formBean = currentFormBean;
                }

                if (null != formBean) {
                    FormFieldBean fieldBean = getFormFieldBean(formBean, displayName);
                    if (null != fieldBean) {
                        FormFieldComEnum typeEnum = fieldBean.getInputTypeEnum();
                        switch (typeEnum) {
                            case EXTEND_MEMBER:
                                type = typeEnum.getKey();
                                String ownerTableName = fieldBean.getOwnerTableName();
                                //子表中的人员字段按多人员处理
                                if (ownerTableName.startsWith("formson_")) {
                                    type = FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey();
                                }
                                break;
                            case EXTEND_ACCOUNT:
                            case EXTEND_DEPARTMENT:
                            case EXTEND_MULTI_MEMBER:
                            case EXTEND_MULTI_ACCOUNT:
                            case EXTEND_MULTI_DEPARTMENT:
                                type = typeEnum.getKey();
                                break;
                            default:
                                break;
                        }

                        if (Strings.isNotBlank(type)) {
                            // Only the first letter is upper-cased; a key "abc" gives
                            // "Abc@field0003#Approver" for a field named field0003 displayed as
                            // Approver.
                            type = type.substring(0, 1).toUpperCase() + type.substring(1);
                            String fieldName = fieldBean.getName();
                            String display = fieldBean.getDisplay();
                            fieldNodeInfo = type + "@" + fieldName + "#" + display;//相应类型
                        }
                    }
                }
            }
        }
        return fieldNodeInfo;
    }

    /**
     * 加签字段名不一致处理
     * @param fieldName 旧的名称
     * @param oldFormAppStrId 老表单的id
     * @param newFormAppStrId
     * @return
     */
    @Override
    public String getLatestFieldName(String fieldName, String oldFormAppStrId, String newFormAppStrId) {
        FormBean oldFormBean = null;
        FormBean newFormBean = null;
        if(Strings.isBlank(fieldName))
            return "";
        if(Strings.isNotBlank(newFormAppStrId) && Strings.isNotBlank(oldFormAppStrId)) {
            Long newFormAppId = Long.parseLong(newFormAppStrId);
            Long oldFormAppId = Long.parseLong(oldFormAppStrId);
            if (newFormAppId == -1L || oldFormAppId == -1L) {
                return "";
            }
            oldFormBean = cap4FormCacheManager.getForm(oldFormAppId);
            newFormBean = cap4FormCacheManager.getForm(newFormAppId);
            FormBean currentFormBean = cap4FormManager.getEditingForm(newFormAppId);
            if (currentFormBean != null && String.valueOf(currentFormBean.getId()).equals(newFormAppStrId)) {
                newFormBean = currentFormBean;
            }

            //如果2个表单相等
            if (newFormAppStrId.equals(oldFormAppStrId) || null == oldFormBean || null == newFormBean) {
                return "";
            } else {
                FormFieldBean oldFieldBean = getFormFieldBean(oldFormBean, fieldName);
                if (null == oldFieldBean) {
                    return "";
                }
                // The display name is the link between the two forms, so renaming the display in
                // the new form breaks the mapping even when the field name is unchanged.
                FormFieldBean newFieldBean = getFormFieldBean(newFormBean, oldFieldBean.getDisplay());
                if (null == newFieldBean) {
                    return "";
                } else {
                    return newFieldBean.getName();
                }
            }
        }
        return "";
    }

    /**
     * 更新设定字段存储格式 formViewId|operationId
     * @param oldFormAppId
     * @param formAppString
     * @param viewId
     * @param operationId
     * @return
     */
    @Override
    public String[] getLatestFormInfo(String oldFormAppId, String formAppString, String viewId, String operationId) {
        if(!Strings.isNotBlank(formAppString) || Long.parseLong(formAppString) == -1L)
            return null;

        FormBean newFormBean = getCurrentEditingForm(formAppString);
        //正在使用的
        FormBean currentFormBean = cap4FormManager.getEditingForm(Long.parseLong(formAppString));
        if(null != currentFormBean && String.valueOf(currentFormBean.getId()).equals(formAppString)){
            newFormBean = currentFormBean;
        }
        FormBean oldFormBean = cap4FormCacheManager.getForm(Long.parseLong(oldFormAppId));

        if(newFormBean != null){
            //新表单的所有权限
            List<FormAuthViewBean> newOperationList = newFormBean.getAllFormAuthViewBeans();
            if(newOperationList != null){
                Long operationName = null;
                Long formName = null;
                Long formApp = null;
                
                // Ids that are not all digits stay null, which skips the match entirely and leads
                // to null.
                if(operationId != null && Strings.isDigits(operationId))
                    operationName = Long.parseLong(operationId);
                
                if(viewId != null && Strings.isDigits(viewId))
                    formName = Long.parseLong(viewId);
                
                if(formAppString != null && Strings.isDigits(formAppString))
                    formApp = Long.parseLong(formAppString);
                
                if (formName != null && operationName != null && formApp != null && oldFormBean != null) {
                    FormAuthViewBean oldAuthViewBean = oldFormBean.getAuthViewBeanById(operationName);
                    FormViewBean oldFormViewBean = oldFormBean.getFormView(formName);
                    
                    FormAuthViewBean newAuthViewBean = null;
                    if (oldAuthViewBean != null) {
                        // An add permission is matched only against add permissions and any other
                        // kind only against non-add permissions; within that kind the permission
                        // name, view name and view type must all equal the old ones, and the first
                        // match wins.
                        if (Enums.FormAuthorizationType.add.getKey().equals(oldAuthViewBean.getType())) {
                            //都是新增权限
                            for (FormAuthViewBean operation : newOperationList) {
                                if(Enums.FormAuthorizationType.add.getKey().equals(operation.getType())){
                                    //都是新增权限
                                    if (operation.getName().equals(oldAuthViewBean.getName())) {
                                        FormViewBean newFormViewBean = newFormBean.getFormView(operation.getFormViewId());
                                        //视图名称与类型都一致
                                        if (oldFormViewBean != null && newFormViewBean != null
                                                && newFormViewBean.getFormViewName() != null && newFormViewBean.getFormViewName().equals(oldFormViewBean.getFormViewName())
                                                && newFormViewBean.getFormViewType().equals(oldFormViewBean.getFormViewType())) {
                                            newAuthViewBean = operation;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            for (FormAuthViewBean operation : newOperationList) {
                                if(Enums.FormAuthorizationType.add.getKey().equals(operation.getType())){
                                    continue;
                                }
                                //都不是新增权限
                                if (operation.getName().equals(oldAuthViewBean.getName())) {
                                    //根据权限名称+视图名称+视图类型查找相同的权限
                                    FormViewBean newFormViewBean = newFormBean.getFormView(operation.getFormViewId());
                                    
                                    if (oldFormViewBean != null && newFormViewBean != null
                                            && newFormViewBean.getFormViewName() != null && newFormViewBean.getFormViewName().equals(oldFormViewBean.getFormViewName())
                                            && newFormViewBean.getFormViewType().equals(oldFormViewBean.getFormViewType())) {
                                        //寻找到表单，与表单类型都一致
                                        newAuthViewBean = operation;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    if (newAuthViewBean != null) {
                        // Index 0 holds the view id and index 1 the permission id, the same order
                        // as the stored viewId|operationId form.
                        String[] formInfo = new String[2];
                        
                        //新表单中的同一个视图的id
                        formInfo[0] = String.valueOf(newAuthViewBean.getFormViewId());
                        //权限的id
                        formInfo[1] = newAuthViewBean.getId().toString();
                        return formInfo;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * 根据权限id获取最新的权限名称
     * @param formApp
     * @param operationId
     * @return
     */
    @Override
    public String getLatestOperationName(String formApp, String operationId) {
        // Any failure, including a permission id that is not numeric or a permission not in the
        // cache (getName on null throws), is logged and the input id is returned as the name.
        try {
            long operationIdLong = Long.parseLong(operationId);
          //获取权限
            String newOperationName = cap4FormCacheManager.getAuth(operationIdLong).getName();
            return newOperationName;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            return operationId;
        }
    }

    @Override
    public Long getLatestOperationId(Long formApp, Long operationName) {
        //权限名称放置的操作名称
        return operationName;
    }

    /**
     * 根据权限id获取最新的视图id
     * @param formApp ,form id
     * @param operationName ,权限id
     * @param form
     * @return
     */
    @Override
    public Long getLatestFormViewId(String formApp, Long operationName, Long form) {
        //formid,operationid
        FormAuthViewBean formAuthBean = cap4FormCacheManager.getAuth(operationName);
        return null != formAuthBean ? formAuthBean.getFormViewId() : form;
    }

    /**
     * 得到表单视图与权限名称
     * @param formApp,表单id
     * @param operationId,操作id
     * @return formViewName+"."+操作名称
     */
    @Override
    public String getLatestFormViewAndOprationName(String formApp, String operationId) {
        String display = "";
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formApp));
        if(formBean != null) {
            FormAuthViewBean favb = cap4FormCacheManager.getAuth(Long.parseLong(operationId));
            if (favb != null) {
                //哪个表单
                long formViewId = favb.getFormViewId();//formViewBean ID,去取相应的表单
                FormViewBean formViewBean = formBean.getFormView(formViewId);
                if (formViewBean != null) {
                    display = formViewBean.getFormViewName() + "." + favb.getName();
                }
            }
        }
        return display;
    }

    /**
     * 得到 formViewId,以及界面名称+操作名称
     * @param formApp 表单Id
     * @param operationm 格式为 视图id.权限id_视图id.权限id
     * @return
     */
    @Override
    public Map<Long, String[]> getFormMutilDisplayMap(String formApp, String operationm) {
        Map<Long, String[]> mutilDisplayMap = new HashMap<Long, String[]>();
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formApp));
        // "undefined" is rejected explicitly along with null or empty text, leaving the map empty.
        if(formBean != null&&!StringUtil.checkNull(operationm)&&!"undefined".equals(operationm)) {
            String[] operations = operationm.split("_");
            String display;
            for (int i = 0; i < operations.length; i++) {
                String formViewOperation = operations[i];
                if (Strings.isNotBlank(formViewOperation)) {
                    String[] viewAndOperation = formViewOperation.split("[.]");
                    String operationId = viewAndOperation[0];
                    if (viewAndOperation.length > 1) {
                        operationId = viewAndOperation[1];
                    }
                    // operationId 可能为formViewId+"."+operationId
                    FormAuthViewBean favb = cap4FormCacheManager.getAuth(Long.parseLong(operationId));
                    if (favb != null) {
                        //哪个表单
                        long formViewId = favb.getFormViewId();//formViewId=formViewBean ID,去取相应的表单
                        FormViewBean formViewBean = formBean.getFormView(formViewId);
                        if (formViewBean != null) {
                            display = formViewBean.getFormViewName() + "." + favb.getName();//界面名称+操作名称
                            final String[] infos = {formViewBean.getFormViewName(), display};
                            // Keyed by view id, so two permissions under the same view leave only
                            // the later one.
                            mutilDisplayMap.put(formViewBean.getId(), infos);
                        }
                    }
                }
            }
        }
        return mutilDisplayMap;
    }
    
    @Override
    public List<String[]> getFormMutilDisplayList(String formApp, Map<Long, String[]> mutilDisplayMap) {
        List<String[]> mutilDisplayList = new ArrayList<String[]>();
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formApp));
        if(formBean != null) {
            List<FormViewBean> views = formBean.getFormViewList();//所有表单视图
            for(FormViewBean formViewBean : views){
                if (null != mutilDisplayMap.get(formViewBean.getId())) {
                    mutilDisplayList.add(mutilDisplayMap.get(formViewBean.getId()));
                }
            }
        }
        return mutilDisplayList;
    }

    @Override
    public List<String[]> getFormDateFieldListForBranch(String formApp,String fieldName,String formViewOperation ) {
        return  null;
    }

    @Override
    public String getFormDateFieldJsonForBranch(String formApp,String fieldName,String formViewOperation )throws Exception{
        return null;
    }
  
    
    /**
     * Reverse of getBranchInFormFields: for a multi-value organisation field, lists fields of the
     * same table and external type that are either its single-value counterpart or the same multi
     * type. canSetByExtend tells the caller whether the type was supported; a missing form or
     * field raises BusinessException.
     */
    @Override
    public WorkflowFromBranchExtendBO getWorkflowBranchMultiExtendVO(
            String formApp, String fieldName) throws Exception {
      //状态
        String type = "";
        boolean isCanSetByExtend = true;
        int externalType;
        //获取当前的编辑的formBean,
        FormBean formBean = getCurrentEditingForm(formApp);
        //控件名称（中文）
        FormFieldBean currentFieldBean = null;
        List<FormFieldBean> formFieldList = null;
        List<String[]> thisFormList =new ArrayList<String[]>();
        if (formBean != null && Strings.isNotBlank(fieldName)) {
            currentFieldBean = getFormFieldBean(formBean, fieldName);
            //得到formBean 下的所有字段list
            formFieldList = formBean.getAllFieldBeans();
            if (currentFieldBean != null) {
                        FormFieldComEnum realType = currentFieldBean.getInputTypeEnum();
                        if(realType!=null){
                            type = realType.getKey();
                        }
                        
                        //要有当前字段的所属表
                        String ownerTableName = currentFieldBean.getOwnerTableName();
                        //根据不同的情况需要判断
                        FormFieldComEnum needType = null;
                        // Each multi-value org type is paired with its single-value type; any
                        // other type clears isCanSetByExtend and the candidate list stays empty.
                        switch (realType) {
                        case EXTEND_MULTI_MEMBER:
                            needType = FormFieldComEnum.EXTEND_MEMBER;
                            break;
                        case EXTEND_MULTI_ACCOUNT:
                            needType = FormFieldComEnum.EXTEND_ACCOUNT;
                            break;
                        case EXTEND_MULTI_DEPARTMENT:
                            needType = FormFieldComEnum.EXTEND_DEPARTMENT;
                            break;
                        case EXTEND_MULTI_POST:
                            needType = FormFieldComEnum.EXTEND_POST;
                            break;
                        case EXTEND_MULTI_LEVEL:
                            needType = FormFieldComEnum.EXTEND_LEVEL;
                            break;
                        default:
                            isCanSetByExtend = false;
                            break;
                        }
                        externalType = currentFieldBean.getExternalType();
                        List<FormFieldBean> sameTypeFieldList = new ArrayList<FormFieldBean>();
                        if (isCanSetByExtend == true) {
                            for (FormFieldBean field : formFieldList) {
                                //相同的field跳过
                                if(field.getName().equals(currentFieldBean.getName())){
                                    continue;
                                }
                                int externalType1 = field.getExternalType();
                                //内部外部字段类型必须为相同，才参与逻辑计算
                                if(externalType1!=externalType){
                                    continue ;
                                }
                                FormFieldComEnum tempRealType = field.getInputTypeEnum();
                                //同一个表
                                if (ownerTableName.equals(field.getOwnerTableName())) {
                                    //都是同一个类型，或者Multi->单人员
                                    if(tempRealType.equals(needType)||tempRealType.equals(realType)){
                                        sameTypeFieldList.add(field);
                                    }
                                }
                            }
                            thisFormList = getDisplayFormField(sameTypeFieldList, formBean);
                        }
                    List<WorkflowFormBranchBO> bos = this.convert2WorkflowFormBranchVO(formBean, thisFormList);
                    WorkflowFromBranchExtendBO vo = new WorkflowFromBranchExtendBO();
                    vo.setBranchBOs(bos);
                    vo.setCanSetByExtend(isCanSetByExtend);
                    vo.setType(type);
                    vo.setDisplay(currentFieldBean.getDisplay());
                    return vo;
             } else {
                    throw new BusinessException("没有找到表单控件!");
            }   
        } else {
            throw new BusinessException("没有找到表单控件!");
        }
    }
    /**
     * 检查FormbeanId是不是新的Formbean
     * @param formAppId
     * @return
     */
    @Override
    public boolean isNewFormBean(Long formAppId) {
        // True when the form manager holds an editing copy of this form id, regardless of what
        // that copy contains.
        FormBean fb = cap4FormManager.getEditingForm(formAppId);
        if (fb != null) return true;
        return false;
    }
    /**
     * 
     * @param formApp 表单ID
     * @return key为字段name及字段显示名称
     * 
     */
    @Override
    public Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp) {
        // No type, external-type or table filter and not distinct, so every field is keyed by both
        // display name and field name.
        Map<String, WorkflowFormFieldBO> fieldMap = this.getFormFieldMap(formApp, null, null, null,false);
        return fieldMap;
    }
    /*
     * 流程权限设置
     */
    @Override
    public boolean isFormOperationExist(String formApp, String formName, String operationName) {
        
        FormBean newFormBean = getCurrentEditingForm(formApp);
        
        if(null == newFormBean) {
        	return false;
        }
        List<FormAuthViewBean> operationList = newFormBean.getAllFormAuthViewBeans();
        boolean operationAndFormNameExist = false;

        Long formNameId = Long.parseLong(formName);
        Long operationNameId = Long.parseLong(operationName);
        for (FormAuthViewBean operation : operationList) {
            if (operation.getId().equals(operationNameId) && formNameId.equals(operation.getFormViewId())) {
                operationAndFormNameExist = true;
                break;
            }
        }
        return operationAndFormNameExist;
    }

    
    //选人格式 <option value='字段名' formFieldType='类型' title='显示名'>显示名[类型名称]</option>
    @Override
    public String getFormFieldOptionString(String formField, String formApp, boolean isExternalType) {
        FormBean edittingFormBean = cap4FormManager.getForm(Long.parseLong(formApp),true);
        StringBuilder buffer = new StringBuilder();
        if(null != edittingFormBean){
            List<FormFieldBean> list = edittingFormBean.getAllFieldBeans();
            for(FormFieldBean formFieldBean : list){
                if(isExternalType){
                	//外部组织关联字段  当前字段为内部组织  跳过
                    if(formFieldBean.getExternalType() == OrgConstants.ExternalType.Inner.ordinal()) {
                    	continue;
                    }
                }else{
                	//关联内部组织字段处理时  是外部组织  跳过
                    if(formFieldBean.getExternalType() != OrgConstants.ExternalType.Inner.ordinal()) {
                    	continue;
                    }
                }
            	//关联非主表字段跳过处理
                if(!formFieldBean.isMasterField()) {
                	continue;
                }
                
                switch(formFieldBean.getInputTypeEnum()){
                    case EXTEND_ACCOUNT:
                    case EXTEND_DEPARTMENT:
                    case EXTEND_MULTI_ACCOUNT:
                    case EXTEND_MULTI_DEPARTMENT:
                        buffer.append("<option value='").append(formFieldBean.getName()).append("' formFieldType='").append(formFieldBean.getInputTypeEnum().getKey()).append("' title='").append(formFieldBean.getDisplay()).append("'>").append(formFieldBean.getDisplay()).append("[").append(formFieldBean.getInputTypeEnum().getText()).append("]</option>");
                        break;
                    default: break;
                }
            }
        } 
        return buffer.toString();
    }

    /*
     * 流程权限设置 必填字段列表
     */
    
    @Override
    public Set<String> isFormMustWrite(Long formAppId, Long operationId) {
        // The fields marked not nullable for this permission; an empty set when the form is not in
        // the cache.
        Set<String> isFormMustWrite = new HashSet<String>();
        FormBean formBean = cap4FormCacheManager.getForm(formAppId);
        if(null != formBean){
            isFormMustWrite = formBean.notNullableField(operationId.longValue());
        }
        return isFormMustWrite;
    }

    public Set<String> isFormMustWrite(Long formAppId, String formViewOperation) {
        return null;
    }

    /**
     * Takes the first permission of a "view.permission_view.permission" string and drops its view
     * prefix: "123.456_789.012" gives "456", "456" stays "456", and blank input gives "".
     */
    private String getRealRightId(String rightId) {
        String realRightId = "";
        if(Strings.isNotBlank(rightId)){
            String[] rightArr = rightId.split("_");
            realRightId = rightArr[0];
            if(realRightId.contains(".")){
                realRightId = realRightId.substring(realRightId.indexOf(".")+1);
            }
        }
        return realRightId;
    }

    @Override
    public  Map<String, Object> getFormValueMap(Long formAppId, Long masterId) {
        // Same as the three-argument form without a permission, so no formula recalculation
        // happens.
        return this.getFormValueMap(formAppId, masterId, null);
    }

    /**
     * Key既有displayName也有fieldName
     * @param formAppId
     * @param masterId
     * @return
     */
    @Override
    public  Map<String, Object> getFormValueMap(Long formAppId, Long masterId, String rightId) {
        FormDataMasterBean data = null;
        FormBean formBean = null;
        try {
            //处理字段对应的显示内容
            formBean = getCurrentEditingForm(String.valueOf(formAppId));
            if(formBean == null){
                LOGGER.info("表单为空，表单id："+formAppId);
                return new HashMap<String, Object>(1);
            }
            //优先取会话中的表单数据
            data = cap4FormManager.getSessioMasterDataBean(masterId);
            
            if(null == data){
                data = cap4FormDataDAO.selectDataByMasterId(masterId, formBean, null);
                //需要重新加载一次计算公式
                rightId = getRealRightId(rightId);
                if(Strings.isNotBlank(rightId)){
                    FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightId));
                	//重新加载计算公式的字段
                    cap4FormDataManager.calcAll(formBean, data, formAuthViewBean,false, false, false,true);
                }
            }
        }catch(Exception e){
            LOGGER.error(e.getMessage(),e);
        }
        return this.getFormValueMap(formBean, data);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> getFormValueMap(FormBean formBean, FormDataMasterBean data) {
        Map<String, Object> rowDataDisplayName = new HashMap<String, Object>();
        try{
            if (data != null) {
            	//表单数据
                rowDataDisplayName.put("formDataBean", data);
                //表单定义
                rowDataDisplayName.put("formBean", formBean);
                //获取所有字段数据
                Map<String, Object> displayMap = data.getAllDataMap();
                
                if(displayMap!=null && displayMap.size()>0){
                    Iterator<Map.Entry<String, Object>> it = displayMap.entrySet().iterator();
                    while(it.hasNext()){
                        Map.Entry<String,Object> entry =(Map.Entry<String,Object>) it.next();
                        String fieldName = entry.getKey();
                        Object fieldVaue = entry.getValue();
                        //整数0
                        if(fieldVaue != null && (fieldVaue.equals(new Integer(0)) || fieldVaue.equals(Integer.valueOf(0)))){
                            fieldVaue = 0;
                        }
                        //double
                        if(fieldVaue != null && (fieldVaue.equals(new Double(-0.0)) || fieldVaue.equals(Double.valueOf(0)))){
                            fieldVaue = 0D;
                        }
                        try {
                            //通过FieldName得到fieldDatalBean
                            FormFieldBean fieldBean = data.getFieldBeanByFieldName(fieldName);
                            if(fieldBean != null){
                                String fieldNameKey = fieldBean.getName();
                                String displayName = fieldBean.getDisplay();
                                String displayNameKey = fieldBean.getDisplay().replaceAll("-", "6525302505919040842");
                                switch (fieldBean.getInputTypeEnum()) {
                                // Master fields hold one value; sub-table fields hold a list with
                                // one value per row, and only list values are mapped for them.
                                // Empty, null or "0" becomes "", otherwise the first display value
                                // (index 0) is used.
                                case SELECT:
                                	if(fieldBean.isMasterField()){
                                		Object value = fieldVaue;
                                		if(fieldVaue == null || "".equals(fieldVaue) || "0".equals(fieldVaue)){
                                			value = "";
                                		}else{
                                			Object[] enumValues = fieldBean.getDisplayValue(fieldVaue);
                                			value = enumValues[0];
                                		}
                                		rowDataDisplayName.put(displayNameKey, value);
                                		rowDataDisplayName.put(displayName, value);
                                		rowDataDisplayName.put(fieldNameKey, value);
                                	}else{
                                		if(fieldVaue instanceof List){
                                			List<Object> fieldValueList = (List<Object>) fieldVaue;
                                			List<Object> newFieldValueList = new ArrayList<Object>();
                                			for(Object value : fieldValueList){
                                				if(value == null || "".equals(value) || "0".equals(value)){
                                					newFieldValueList.add("");
                                        		}else{
                                        			Object[] enumValues = fieldBean.getDisplayValue(value);
                                        			newFieldValueList.add(enumValues[0]);
                                        		}
                                			}
                                			rowDataDisplayName.put(displayNameKey, newFieldValueList);
                                			rowDataDisplayName.put(displayName, newFieldValueList);
                                			rowDataDisplayName.put(fieldNameKey, newFieldValueList);
                                		}
                                	}
                                	break;
                                // Unlike select and radio, an empty checkbox becomes "0" and a set
                                // one takes index 2 of the display values instead of index 0.
                                case CHECKBOX:
                                	if(fieldBean.isMasterField()){
                                		Object value = fieldVaue;
                                		if(fieldVaue == null || "".equals(fieldVaue) || "0".equals(fieldVaue)){
                                			value = "0";
                                		}else{
                                			Object[] enumValues = fieldBean.getDisplayValue(fieldVaue);
                                			value = enumValues[2];
                                		}
                                		rowDataDisplayName.put(displayNameKey, value);
                                		rowDataDisplayName.put(displayName, value);
                                		rowDataDisplayName.put(fieldNameKey, value);
                                	}else{
                                		if(fieldVaue instanceof List){
                                			List<Object> fieldValueList = (List<Object>) fieldVaue;
                                			List<Object> newFieldValueList = new ArrayList<Object>();
                                			for(Object value : fieldValueList){
                                				if(value == null || "".equals(value) || "0".equals(value)){
                                					newFieldValueList.add("0");
                                        		}else{
                                        			Object[] enumValues = fieldBean.getDisplayValue(value);
                                        			newFieldValueList.add(enumValues[2]);
                                        		}
                                			}
                                			rowDataDisplayName.put(displayNameKey, newFieldValueList);
                                			rowDataDisplayName.put(displayName, newFieldValueList);
                                			rowDataDisplayName.put(fieldNameKey, newFieldValueList);
                                		}
                                	}
                                	break;
                                case RADIO:
                                    if (fieldBean.isMasterField()) {
                                    	Object value = fieldVaue;
                                		if(fieldVaue == null || "".equals(fieldVaue) || "0".equals(fieldVaue)){
                                			value = "";
                                		}else{
                                			Object[] enumValues = fieldBean.getDisplayValue(fieldVaue);
                                			value = enumValues[0];
                                		}
                                		rowDataDisplayName.put(displayNameKey, value);
                                		rowDataDisplayName.put(displayName, value);
                                		rowDataDisplayName.put(fieldNameKey, value);
                                    }else{
                                    	if(fieldVaue instanceof List){
                                			List<Object> fieldValueList = (List<Object>) fieldVaue;
                                			List<Object> newFieldValueList = new ArrayList<Object>();
                                			for(Object value : fieldValueList){
                                				if(value == null || "".equals(value) || "0".equals(value)){
                                					newFieldValueList.add("");
                                        		}else{
                                        			Object[] enumValues = fieldBean.getDisplayValue(value);
                                        			newFieldValueList.add(enumValues[0]);
                                        		}
                                			}
                                			rowDataDisplayName.put(displayNameKey, newFieldValueList);
                                			rowDataDisplayName.put(displayName, newFieldValueList);
                                			rowDataDisplayName.put(fieldNameKey, newFieldValueList);
                                		}
                                    }
                                    break;
                                // A master multi-member value given as a String and each entry of
                                // a list are turned into the first display value; any other type
                                // is logged and replaced by null.
                                case EXTEND_MULTI_MEMBER:
                                    if (fieldVaue != null) {
                                        if (fieldBean.isMasterField() && fieldVaue instanceof String) {
                                            fieldVaue = fieldBean.getDisplayValue(fieldVaue)[0];
                                        } else if (fieldVaue instanceof List) {
                                            List<Object> fieldVaues = (List<Object>) fieldVaue;
                                            List<Object> newList = new ArrayList<Object>(fieldVaues.size());
                                            for (Object f : fieldVaues) {
                                                newList.add(fieldBean.getDisplayValue(f)[0]);
                                            }
                                            fieldVaue = newList;
                                        } else {
                                            LOGGER.warn("表单中存在不合法的数据  fieldNameKey=" + displayNameKey);
                                            fieldVaue = null;
                                        }
                                    }
                                    rowDataDisplayName.put(displayNameKey, fieldVaue);
                                    rowDataDisplayName.put(displayName, fieldVaue);
                                    rowDataDisplayName.put(fieldNameKey, fieldVaue); 
                                    break;
                                default:
                                	// Fields not handled above keep their raw value, except
                                	// decimal fields, whose values become BigDecimal.
                                	fieldVaue = giveDefaultValueToDecimalField(fieldBean, fieldVaue);
                                    rowDataDisplayName.put(displayNameKey, fieldVaue);
                                    rowDataDisplayName.put(displayName, fieldVaue);
                                    rowDataDisplayName.put(fieldNameKey, fieldVaue);
                                }
                            }
                        } catch (BusinessException e) {
                            if(fieldName.startsWith("field")){
                                LOGGER.warn("转换表单输出出现异常，fieldName="+fieldName);
                            }
                        }
                    }
                }
            } else {
                LOGGER.warn("没有获取到表单数据，masterId="+(data == null ? "" : data.getId())+",formAppId="+formBean.getId());
            }
        }catch(Throwable e){
            LOGGER.warn("get form data error!");
        }
        return rowDataDisplayName;
    }
    
    /**
     * Applies only to fields whose stored type is DECIMAL, ignoring case. Values that
     * StringUtil.checkNull treats as empty become BigDecimal 0, others are parsed from their
     * string form. An unparsable single value is returned unchanged, while an unparsable list
     * entry becomes null.
     */
    private Object giveDefaultValueToDecimalField(FormFieldBean fieldBean, Object fieldVaue) {
    	Object returnValue = fieldVaue;
		if(fieldBean.getFieldType().equalsIgnoreCase(Enums.FieldType.DECIMAL.getKey()) ){
            if(fieldVaue instanceof List){
                    List<Object> fieldValueList = (List<Object>) fieldVaue;
                    List<BigDecimal> newFieldValueList = new ArrayList<BigDecimal>();
                    for(Object value : fieldValueList){
                        BigDecimal newFieldValue = null;
                        // List entries are converted one by one into a new list of the same
                        // length, so row positions in a sub-table stay aligned.
                        if(StringUtil.checkNull(String.valueOf(value))){
                            newFieldValue = new BigDecimal(0);
                        } else {
                            try {
                                newFieldValue = new BigDecimal(String.valueOf(value));
                            } catch (NumberFormatException e) {
                            }
                        }
                        newFieldValueList.add(newFieldValue);
                    }
                    returnValue = newFieldValueList;
            } else {
                    if(StringUtil.checkNull(String.valueOf(fieldVaue))){
                            returnValue = new BigDecimal(0);
                    } else {
                        try {
                            returnValue = new BigDecimal(String.valueOf(fieldVaue));
                        } catch (NumberFormatException e) {
                       }
                    }
            }
    }
		return returnValue;
    }

    @Override
    public boolean isFormOperationReadOnly(Long formAppId, Long operationId) {
        // Reports no permission as read-only for any form or permission.
        return false;
    }
    /*
     * 流程权限设置 只读判断
     */
    
    public boolean isFormOperationReadOnly(Long formAppId, String formViewOperation) {
        return false;
    }

    @Override
    public List<Map<String, Object>> getWorkflowFormCustomFunctionParams (String formApp) {
        return null;
    }
    
    @Override
    public String getFormName(Long formAppId) {
        // "" when the form is not in the cache.
        FormBean formBean = cap4FormCacheManager.getForm(formAppId);
        String name = "";
        if(null != formBean){
            name = formBean.getFormName();
        }
        return name;
    }

    @Override
    public String getStartFormViewId(Long formAppId) {
        return null;
    }

    @Override
    public String getNormalFormViewId(long formId) {
        return null;
    }

    
    /*
     * 发起节点默认权限：pc与移动端的首个新增权限
     */
    @Override
    public String getStartDefualtRightId(long formId) {
    	String result = "";
        FormBean form = this.getCurrentEditingForm(String.valueOf(formId));
        if (form == null) {
        	return result;
        }
        FormAuthViewBean pcAddAuth = form.getFirstPcAddAuth();
        FormAuthViewBean mbAddAuth = form.getFirstMbAddAuth();
        if(null != pcAddAuth){
        	result = pcAddAuth.getFormViewId()+"."+pcAddAuth.getId();
        }else{
            LOGGER.info("表单"+formId+"找不到pc段的新增权限");
        }
        // The mobile part is appended with a leading underscore, so consumers split on "_" and
        // treat a leading empty part as "no PC permission".
        if(null != mbAddAuth){
        	result += "_"+mbAddAuth.getFormViewId()+"."+mbAddAuth.getId();
        }else{
            LOGGER.info("表单"+formId+"找不到移动段的新增权限");
        }
        return result;
    }
    
    
    /*
     * 普通节点默认权限：pc与移动端的首个普通权限
     */
    @Override
    public String getNormalDefualtRightId(long formId) {
    	String result = "";
        FormBean form = this.getCurrentEditingForm(String.valueOf(formId));
        if (form == null) {
        	return result;
        }
        FormAuthViewBean pcAddAuth = form.getFirstPcNormalAuth();
        FormAuthViewBean mbAddAuth = form.getFirstMbNormalAuth();
        if(null != pcAddAuth){
        	result = pcAddAuth.getFormViewId()+"."+pcAddAuth.getId();
        }else{
            LOGGER.info("表单"+formId+"找不到pc段的新增权限");
        }
        if(null != mbAddAuth){
        	result += "_"+mbAddAuth.getFormViewId()+"."+mbAddAuth.getId();
        }else{
            LOGGER.info("表单"+formId+"找不到移动段的新增权限");
        }
        return result;
    }

    @Override
    public boolean isForm(String formApp) {
        return false;
    }
    
	@Override
	public boolean isCompareFieldParam(String fieldParam, String compareParam) {
		return false;
	}
	

	@Override
	public int canBeFormFieldNode(String formApp, String fieldName) {
	    FormBean formBean = getCurrentEditingForm(formApp);
		FormFieldBean fieldBean = null;
		if(null!=formBean){
		    fieldBean = this.getFormFieldBean(formBean, fieldName);
		}
		if(fieldBean == null)
		    return -1;
		int result = 0;
		FormFieldComEnum formFieldComEnum = fieldBean.getInputTypeEnum();
		switch (formFieldComEnum) {
            case EXTEND_MEMBER:
            case EXTEND_ACCOUNT:
            case EXTEND_DEPARTMENT:
            case EXTEND_MULTI_MEMBER:
            case EXTEND_MULTI_ACCOUNT:
            case EXTEND_MULTI_DEPARTMENT:
                result = 1;
                break;
            default:
            break;
        }
		return result;
	}

	@Override
	public int canBeDeadline(String formApp, String fieldName) {
	    FormBean formBean = getCurrentEditingForm(formApp);
	    FormFieldBean fieldBean = null;
	    if(null!=formBean){
	        fieldBean = this.getFormFieldBean(formBean, fieldName);
         }
		if(fieldBean == null)
		    return -1;
		int result = 0;
		FormFieldComEnum formFieldComEnum = fieldBean.getInputTypeEnum();
		switch (formFieldComEnum) {
    		case EXTEND_DATE:
    		case EXTEND_DATETIME:
    		    result = 1;
    		    break;
            default:
            break;
        }
		return result;
	}

    @Override
    public int canBePostMatcherByFormField(String newFormApp, String fieldName) {
        FormBean formBean =  this.getCurrentEditingForm(newFormApp);
        FormFieldBean fieldBean = null == formBean ? null : this.getFormFieldBean(formBean, fieldName);
        if(null == fieldBean)
            return -1;
    	int result = 0;
    	if (!fieldBean.isMasterField())
    		return 0;
    	//是否可以人员、单位、部门
        FormFieldComEnum  formFieldComEnum   = fieldBean.getInputTypeEnum() ;
        switch(formFieldComEnum){
            case EXTEND_MEMBER:
            case EXTEND_ACCOUNT:
            case EXTEND_DEPARTMENT:
            case EXTEND_MULTI_MEMBER:
            case EXTEND_MULTI_ACCOUNT:
            case EXTEND_MULTI_DEPARTMENT:
                result = 1;
                break;
            default:
                break;
        }
    	return result;
    }


    @Override
    public int canBeFormFieldRoleNode(String formApp, String fieldName, String roleName) {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        FormBean formBean = getCurrentEditingForm(formApp);
        FormFieldBean fieldBean = null == formBean ? null : this.getFormFieldBean(formBean, fieldName);
        if(fieldBean == null)
            return -1;
        int result = 0;
        //是否可以人员、单位、部门
        FormFieldComEnum  formFieldComEnum   = fieldBean.getInputTypeEnum() ;
        switch(formFieldComEnum){
            case EXTEND_MEMBER:
            case EXTEND_MULTI_MEMBER:
                result = 1;
                break;
            //校验单位角色
            case EXTEND_ACCOUNT:
            case EXTEND_MULTI_ACCOUNT:
                // AccountLeader is accepted for account fields without a lookup; other roles must
                // be account-bound. Without a current user the answer stays 0.
                if("AccountLeader".equals(roleName)){
                    result = 1;
                }else{
                    User user = AppContext.getCurrentUser();
                    if (null != user) {
                        V3xOrgRole role = null;
                        try {
                            // A numeric roleName is tried as a role id first and, when that finds
                            // nothing, as a name within the login account. Lookup errors are
                            // logged and leave 0.
                            if (Strings.isDigits(roleName))
                                role = orgManager.getRoleById(Long.parseLong(roleName));
                            if (null == role)
                                role = orgManager.getRoleByName(roleName, user.getLoginAccount());
                            if (null != role && role.getBond() == OrgConstants.ROLE_BOND.ACCOUNT.ordinal())
                                result = 1;
                        } catch (Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
                break;
            case EXTEND_DEPARTMENT:
            case EXTEND_MULTI_DEPARTMENT:
                // AccountLeader and ReciprocalRoleReporter give 0 for department fields, and
                // DeptMember gives 1 without any lookup; other roles must be department-bound.
                if("AccountLeader".equals(roleName) || "ReciprocalRoleReporter".equals(roleName)){
                    //这两个角色不按部门字段匹配
                }else if("DeptMember".equals(roleName)){
                    result = 1;
                }else{
                    //校验部门角色
                    User user = AppContext.getCurrentUser();
                    if (null != user) {
                        V3xOrgRole role = null;
                        try {
                            if (Strings.isDigits(roleName))
                                role = orgManager.getRoleById(Long.parseLong(roleName));
                            // A name starting with Vjoin is looked up by code in the joined
                            // organisation, replacing any result of the id lookup.
                            if(roleName.startsWith("Vjoin"))
                                role = joinOrgManagerDirect.getRoleByCode(roleName, null);
                            if (null == role)
                                role = orgManager.getRoleByName(roleName, user.getLoginAccount());
                            if (null != role&&role.getBond() == OrgConstants.ROLE_BOND.DEPARTMENT.ordinal())
                                result = 1;
                        } catch (Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }
    
    /**
     * Turns a wrapped list of enum item ids into a quoted list of show values. The first and last
     * characters are dropped, "(12,34)" becomes "12,34", and the result is "\"A,B\"", with A and B
     * the items' show values. Only blanks inside the wrapper give "''", and on any error the input
     * is returned unchanged.
     */
    private String getCtpEnumItemShowValue(String third){
        EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
        try{
            CtpEnumItem item = null;
            //去除首尾的括号
            String valueId = third.substring(1, third.length() - 1);
            if ("".equals(valueId.trim())) {
                third = "''";
            } else {
                String[] valueIdArr = valueId.split(",");
                String showValue = "\"";
                if(null == valueIdArr){
                    return third;
                }
                for (int i = 0; i < valueIdArr.length; i++) {
                    String valueIdTemp = valueIdArr[i];
                    if(Strings.isDigits(valueIdTemp)){
                        item = enumManagerNew.getCtpEnumItem(Long.valueOf(Long.parseLong(valueIdTemp))); 
                    }else{
                        LOGGER.warn("分支条件翻译，枚举id不是一个long型！id="+valueId);
                    }

                    // The first id appends without a leading comma and every later one with it;
                    // the first id falls back to its raw text when it is not numeric or has no
                    // item.
                    if (i == 0) { 
                        if (item != null) { 
                            showValue += item.getShowvalue(); 
                        } else { 
                            showValue += valueIdTemp; 
                        } 
                    } else { 
                        if (item != null) { 
                            showValue += "," + item.getShowvalue(); 
                        } else {
                            showValue += "," + valueIdTemp;
                        }
                    } 
                }
                
                third = showValue + "\"";
            }
        }catch(Throwable e){
            LOGGER.warn("枚举值获取异常",e);
        }
        return third;
    }
    
    /**
     * Drops the wrapping characters and uses index 1 of the field's display values for the entity
     * id; only blanks inside the wrapper give "''", and errors return the input unchanged.
     */
    private String getFieldDisplayValue(FormFieldBean sourceFieldBean,String third){
        try{
            String entityId = third.substring(1, third.length() - 1);
            if ("".equals(entityId.trim())) {
                third = "''";
            } else {
            	Object[] temps = sourceFieldBean.getDisplayValue(entityId);
                third = temps[1].toString();
            }
        }catch(Throwable e){
            LOGGER.warn("表单字段转换异常",e);
        }
        
        return third;
        
    }
    
    /**
     * 表单集团、单位级别前缀获取
     * @param id
     * @param type，区分职务级别或部门职务
     * @return
     */
    private String getPreWord(Long id, FormFieldComEnum type){
    	OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
    	String result = "";
    	if(id != null){
			V3xOrgAccount account = null;
			try {
				account = orgManager.getAccountById(id);
			} catch (BusinessException e) {
				LOGGER.error("分支翻译时查询单位失败！", e);
			}
			if(account != null && account.isGroup()){
				result = ResourceUtil.getString("workflow.branchGroup.0");
				switch (type) {
				case EXTEND_POST:
				case EXTEND_MULTI_POST:
					result = ResourceUtil.getString("workflow.branchGroup.4.4") + ":";
					break;
				case EXTEND_LEVEL:
				case EXTEND_MULTI_LEVEL:
					result += ResourceUtil.getString("workflow.branchGroup.3") + ":";
					break;
				default:
					break;
				}
			}    		
    	}
    	return result;
    }
    /**
     * 表单职务、职务级别获取
     * @param orgentTypePost
     * @param third
     * @param inputTypeEnum
     * @return
     */
    public String getPostOrLevelFieldValueName(String orgentTypePost,String third,FormFieldComEnum inputTypeEnum){
    	OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        try{
            String entityId = third.substring(1, third.length() - 1);
            if ("".equals(entityId.trim())) {
                third = "''";
            } else {
            	V3xOrgEntity entity = orgManager.getEntity(orgentTypePost+"|"+entityId);
            	if(entity != null){
            		third = getPreWord(entity.getOrgAccountId(), inputTypeEnum) + entity.getName();
                    third = third + getNextWord(entity.getOrgAccountId());
            	}
            }
        }catch(Throwable e){
            LOGGER.info("组织模型表单控件值解析异常", e);
        }
        return third;    
    }
    
    /**
     * Appends the owning account's short name in brackets, except for group accounts and accounts
     * that cannot be found, which add nothing.
     */
    private String getNextWord(Long id) {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        String forth = "";
        if(id != null){
            V3xOrgAccount account = null;
            try{
                    account = orgManager.getAccountById(id);
            }catch(Throwable e){
                    LOGGER.error("单位信息查找异常", e);
            }
            if(account != null){
            	if (account.isGroup()) {
                	//如果是集团，不拼接单位简称
                    forth = "";
                } else {
                    forth="("+account.getShortName()+")";
                }
            }
        }
        return forth;
    }
    
    /**
     * Drops the wrapping characters, reads the id as a project id and returns the project name;
     * blanks inside give "''", and an unknown project or an error returns the input unchanged.
     */
    private String getProjectName(String third){
        ProjectApi projectManager = (ProjectApi) AppContext.getBean("projectApi");
        try{
            String entityId = third.substring(1, third.length() - 1);
            if ("".equals(entityId.trim())) {
                third = "''";
            } else {
            	ProjectBO pro = projectManager.getProject(Long.parseLong(entityId));
            	if(pro != null){
            		third = pro.getProjectName();
                }
            }
        }catch(Throwable e){
            LOGGER.warn("项目信息字段查找异常",e);
        }
        return third;
        
    }

	@Override
	public String translateFormFieldValieDisplayInfo(String first,
			String third, String formApp) {
		FormBean sourceFormBean = this.getCurrentEditingForm(formApp);
		if(null != sourceFormBean){
		    FormFieldBean sourceFieldBean = this.getFormFieldBean(sourceFormBean, first);
		    if(sourceFieldBean == null) {
		    	// The operand may name the field inside wrapping characters, so the first and last
		    	// characters are dropped for a second lookup when the plain lookup fails.
		    	sourceFieldBean = this.getFormFieldBean(sourceFormBean, first.substring(1, first.length()-1));
		    }
			if(sourceFieldBean != null){
	            boolean needLoop = false;
	            do{
	                needLoop = false;
		            switch (sourceFieldBean.getInputTypeEnum()) {
		                case EXTEND_MEMBER:
		                case EXTEND_ACCOUNT:
		                case EXTEND_DEPARTMENT:
		                case CHECKBOX:
		                case EXTEND_MULTI_MEMBER:
		                case EXTEND_MULTI_ACCOUNT:
		                case EXTEND_MULTI_DEPARTMENT:
		                    third = getFieldDisplayValue(sourceFieldBean, third);
		                    break;
		                //职务、职务级别
	                    case EXTEND_POST:
	                    case EXTEND_MULTI_POST:
		                    third = getPostOrLevelFieldValueName("Post", third, sourceFieldBean.getInputTypeEnum());
		                    break;
	                    case EXTEND_LEVEL:
	                    case EXTEND_MULTI_LEVEL:
		                    third = getPostOrLevelFieldValueName("Level", third, sourceFieldBean.getInputTypeEnum());
		                    break;
	                    //select\radio\imageradio\imageselect
	                    case SELECT:
	                    case RADIO:
	                    case IMAGE_RADIO:
	                    case IMAGE_SELECT:
	                        third = getCtpEnumItemShowValue(third);
	                        break;
		                default:
		                    break;
		            }
	            }while(needLoop);
			}
		}
		return third;
	}

    @Override
    public Map<String, Boolean> getFormulaFunctionMethodsMap() {
        return null;
    }

    @Override
    public String getFormulaFunctionContextKey() {
        return null;
    }

    /**
     * 通过比对表单控件字段类型，来确定字段是否符合要求
     * @param formBean
     * @param field
     * @param fieldTypes 控件类型或 控件类型:数据库类型
     * @return 是否匹配
     */
    private boolean getFieldTypeMatchResult(FormBean formBean, FormFieldBean field,List<String> fieldTypes){
        FormFieldComEnum fieldInputTypeEnum;
        String fieldInputType;
        String fieldDbType;
        if(null == fieldTypes || fieldTypes.isEmpty()){
            return true;
        }
        if(field.getExternalType() != OrgConstants.ExternalType.Inner.ordinal()){ //外部字段不做处理
            return false;
        }
        if(field.getExternalType() != OrgConstants.ExternalType.Inner.ordinal()){
            return false;
        }
        if(field.getInputTypeEnum() != null){
            fieldInputTypeEnum = field.getInputTypeEnum();
            fieldInputType = fieldInputTypeEnum.getKey();
            //获取字段类型
            fieldDbType = field.getFinalFieldType().toLowerCase();
            for(String myFieldType : fieldTypes){
                //因为加入了字段对应的数据库类型信息
                if(myFieldType.indexOf(":") >= 0){
                    String[] fieldTypeArr = myFieldType.split(":");
                    String myFieldInputType = fieldTypeArr[0];
                    String myFieldDbType = fieldTypeArr[1];
                    if(myFieldInputType.equalsIgnoreCase(fieldInputType) && myFieldDbType.equalsIgnoreCase(fieldDbType)){
                        return true;
                    }
                //兼容原来的工作流
                } else {
                    // The legacy containment test lets one entry list several database types: an
                    // entry whose text contains "decimal" accepts any field whose lower-cased
                    // final type is decimal.
                    if(myFieldType.equalsIgnoreCase(fieldInputType) || myFieldType.contains(fieldDbType)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp, List<String> fieldTypes, String externalType, List<String> tableTypes,boolean distinct) {//获取流程表单的信息，并将信息放入BO表单中
        FormBean formBean = getCurrentEditingForm(formApp);
        Map<String, WorkflowFormFieldBO> fieldMap = new LinkedHashMap<String, WorkflowFormFieldBO>();
        if(formBean != null){
            List<FormFieldBean> fieldList = getFieldBeanListByTableSort(formBean);
            if(fieldList != null && fieldList.size()>0){
                WorkflowFormFieldBO vo;
                for(FormFieldBean field : fieldList){
                    //如果字段是自定义控件，那么判断字段是否支持内嵌会议触发
                    if (field.isCustomerCtrl()) {
                        FormFieldCustomCtrl customCtrl = (FormFieldCustomCtrl) field.getFieldCtrl();
                        if(null != customCtrl && !customCtrl.canInMeetingTrigger()){
                            continue;
                        }
                    }
                    String tableName = field.getOwnerTableName(); //表名
                    String tableType = "main";
                    // Tables whose name starts with formson_ are sub-tables and count as "son";
                    // all others count as "main".
                    if(tableName.startsWith("formson_")){
                        tableType = "son";
                    }
                    if(null != tableTypes && !tableTypes.isEmpty() && !tableTypes.contains(tableType)){
                        continue;
                    }
                    boolean isFieldTypeMatched = getFieldTypeMatchResult(formBean, field, fieldTypes);
                    if(isFieldTypeMatched){
                        vo = new WorkflowFormFieldBO();
                        vo.setDisplay(field.getDisplay());
                        vo.setEnumId(field.getEnumId());
                        vo.setFieldName(field.getName());
                        vo.setFieldType(field.getFieldType());
                        vo.setInputType(field.getInputType());
                        vo.setMasterField(field.isMasterField());
                        vo.setName(field.getName());
                        vo.setOwnerTableName(field.getOwnerTableName());
                        //displayLabel 真实中文名称
                        String fieldDisplayLabel = getFieldDisplayLabel(field);
                        vo.setFieldDisplayLabel(fieldDisplayLabel);
                        String realType = field.getInputTypeEnum().getKey();
                        vo.setRealType(realType);
                        //distinct为true时不以显示名称作为key
                        if(!distinct){
                            fieldMap.put(field.getDisplay(), vo);
                        }
                        //有重复的displayName 会覆盖
                        fieldMap.put(field.getName(), vo);
                    }
                }
            }
        }
        return fieldMap;
    }
    /**
     * 通过baseFormAppId 获取当前表单的相关信息，包括表单Name，所属人员
     * @param baseFormAppId,表单ID
     * @return
     */

	@Override
	public Map<String, String> getWFDynamicFormInfos(String baseFormAppId) {
		 Map<String, String> map= new HashMap<String, String>();
		 if(Strings.isBlank(baseFormAppId)){
			 return map;
		 }
		 FormBean formBean = this.cap4FormCacheManager.getForm(Long.valueOf(baseFormAppId));
		 if (formBean != null) {
			 map.put("name",formBean.getFormName());
			 long ownerId = formBean.getOwnerId();
			try {
				V3xOrgMember m = this.orgManager.getMemberById(ownerId);
                if(m!=null){
                    map.put("memberName", m.getName());
                }
			} catch (BusinessException e) {
				LOGGER.error(e.getMessage(),e);
			}
		}
		return map;
	}
    /**
     * 通过baseFormId MasterId 获取表单的数据
     * @param baseFormAppId
     * @param formMasterId
     * @param retFormFields，需要获取的字段
     * @return
     */
    @Override
    public List<Map<String,Object>> findMatchBaseFormDatasByIds(Long baseFormAppId,Long formMasterId,List<String> retFormFields) {
        List<Map<String,Object>> retMap=new ArrayList<Map<String,Object>>();
        Map<String,Object> where=new HashMap<String,Object>();
        where.put("id", formMasterId);
        String[] returnFeilds =null ;
        returnFeilds=new String[retFormFields.size()];
        returnFeilds =  retFormFields.toArray(returnFeilds);
        // One page of up to 1000 rows without a total count; the id condition normally selects a
        // single record.
        FlipInfo flipInfo = new FlipInfo();
        flipInfo.setNeedTotal(false);
        flipInfo.setPage(1);
        flipInfo.setSize(1000);
         List<FormDataMasterBean> list = null;
       try {
                FormBean  formBean = this.cap4FormCacheManager.getForm(baseFormAppId);
                list  = this.cap4FormDataDAO.selectMasterDataList(flipInfo, formBean.getMasterTableBean(), returnFeilds, where);
                Map<Long,Map<String,Object>> beanMap = new HashMap<Long,Map<String,Object>>();
                for(FormDataMasterBean bean : list){
                    Map<String,Object> valueMap = this.getFormValueMap(formBean, bean);
                    valueMap.put("id", bean.getId());
                    beanMap.put(bean.getId(), valueMap);
                }
               // Rows are added in the order the query returned them; the map only links each id
               // to its converted values.
               if(Strings.isNotEmpty(list)){
                   for(Iterator<FormDataMasterBean> it = list.iterator();it.hasNext();){
                       FormDataMasterBean bean = it.next();
                       retMap.add(beanMap.get(bean.getId()));
                   }
               }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }
        return retMap;
    }

    @Override
    public boolean validateFormOperation(String formApp, String operationName) {
        if(Strings.isBlank(operationName)){
            return false;
        }
        FormBean formBean = getCurrentEditingForm(formApp);
        String[] rights = FormUtil.paraseOperationIds(operationName);
        if(null != rights && formBean!=null) {
            boolean hasPcAuth = false;
            boolean hasMbAuth = false;
            for (String right : rights) {
                FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(Long.parseLong(right));
                if(authViewBean == null){
                    continue;
                }
                FormViewBean viewBean = formBean.getFormView(authViewBean.getFormViewId());
                if(viewBean.isPc()){
                    hasPcAuth = true;
                }else{
                    hasMbAuth = true;
                }
                // Returns as soon as both kinds of view have been seen, without checking the
                // remaining ids.
                if(hasPcAuth && hasMbAuth){
                    return true;
                }
            }
            return hasMbAuth && hasPcAuth;
        }
        return false;
    }
}
