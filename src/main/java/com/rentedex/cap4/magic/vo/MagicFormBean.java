/*
 * Wraps one form definition, taken from either the CAP4 form cache or the CAP3 form cache
 * according to a MagicEnums.ServiceOwnerType, behind a single API so callers need not know which
 * form engine holds it. The constructor loads at most one underlying bean, and nearly every method
 * switches on the stored type to read that bean. Those methods wrap its fields and tables in
 * MagicFormFieldBean and MagicFormTableBean, or flatten them into maps for JSON output. Other
 * methods gather the form's view operation rights, table names and templates into lists, identity
 * maps or a JSON string. Callers should check isNull first, because most methods dereference the
 * bean for the current type without a null check.
 */
package com.rentedex.cap4.magic.vo;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.interflow.utils.CapInterFlowRelationUtils;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.bean.FormBindAuthBean;
import com.rentedex.ctp.form.bean.FormFieldComBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The type field decides which of the two bean fields is live. The other bean stays null for the
 * object's whole life, since only the constructor assigns them and setType reloads nothing.
 */
public class MagicFormBean {
	/**
	 * Selects the form engine, and every switch in the class keys on it. A null value makes those
	 * switches throw NullPointerException; isNull alone tolerates it.
	 */
	private MagicEnums.ServiceOwnerType type;
	
	/**
	 * Assigned only by the constructor for DEFAULT_FORM, holding whatever the CAP4 cache returned
	 * for the source id. isNull tests it for null.
	 */
	private FormBean cap4FormBean;
	
	/**
	 * Assigned only by the constructor for DEFAULT_FORM_CAP3, holding whatever the CAP3 cache
	 * returned for the source id.
	 */
	private com.rentedex.ctp.form.bean.FormBean cap3FormBean;
	
	/**
	 * Looked up from the application context only for DEFAULT_FORM. After construction no method
	 * here reads it again.
	 */
	private CAP4FormCacheManager cap4FormCacheManager ;
	
	/**
	 * Looked up only for DEFAULT_FORM_CAP3 and, like the CAP4 cache field, used only inside the
	 * constructor.
	 */
	private FormCacheManager formCacheManager;
	
	/**
	 * Resolves the cache manager bean by name and fetches the form for sourceId. Any type other
	 * than the two form types leaves both beans null, so isNull then returns true.
	 */
	public MagicFormBean(MagicEnums.ServiceOwnerType type, long sourceId) {
		super();
		this.type = type;
		switch (type) {
		case DEFAULT_FORM:
			cap4FormCacheManager = (CAP4FormCacheManager)AppContext.getBean("cap4FormCacheManager");
			cap4FormBean = cap4FormCacheManager.getForm(sourceId);
			break;
		case DEFAULT_FORM_CAP3:
			formCacheManager = (FormCacheManager)AppContext.getBean("formCacheManager");
			cap3FormBean = formCacheManager.getForm(sourceId);
		// The CAP3 case reaches default without its own break. Default only ends the switch, so
		// the outcome is the same as breaking.
		default:
			break;
		}
	}
	
	/**
	 * Returns the owner id of the loaded form, or 0 when the bean for the current type is null. A
	 * failed null check does not return. Control falls into the next case instead, so a
	 * DEFAULT_FORM instance with no CAP4 bean also tests the CAP3 bean before reaching default and
	 * the final 0.
	 */
	public Long getOwnerId(){
		switch (type) {
		case DEFAULT_FORM:
			if(cap4FormBean != null){
				return cap4FormBean.getOwnerId();
			}
		case DEFAULT_FORM_CAP3:
			if(cap3FormBean != null){
				return cap3FormBean.getOwnerId();
			}
        default:
            break;
        }
		return 0l;
	}

	/**
	 * Reports whether no usable form is loaded. It is true for a null type, for a type outside the
	 * two form types, or when the bean for the current type is null.
	 */
	public boolean isNull(){
		if(type == null) return true;
		if(MagicEnums.ServiceOwnerType.DEFAULT_FORM.equals(type)){
			return cap4FormBean == null;
		} else if(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.equals(type)){
			return cap3FormBean == null;
		}
		return true;
	}
	
	public MagicEnums.ServiceOwnerType getType() {
		return type;
	}
	
	/**
	 * Only replaces the selector; neither bean is reloaded. After switching type, the methods read
	 * a bean the constructor may never have filled.
	 */
	public void setType(MagicEnums.ServiceOwnerType type) {
		this.type = type;
	}

	public FormBean getCap4FormBean() {
		return cap4FormBean;
	}

	/**
	 * Precondition: the bean for the current type is non-null, as there is no null check. Other
	 * types give 0.
	 */
	public long getId() {
		long id = 0;
		switch (type) {
    	case DEFAULT_FORM:
    		id = cap4FormBean.getId();
            break;
        case DEFAULT_FORM_CAP3:
        	id = cap3FormBean.getId();
            break;
        default:
            break;
        }
		return id;
	}

	/**
	 * CAP4 asks the bean directly, while CAP3 compares the numeric form type with the
	 * processesForm key. The same non-null precondition as getId applies.
	 */
	public boolean isFlowForm(){
		switch (type) {
    	case DEFAULT_FORM:
    		return cap4FormBean.isFlowForm();
        case DEFAULT_FORM_CAP3:
        	return cap3FormBean.getFormType()==Enums.FormType.processesForm.getKey();
        default:
            return false;
        }	
	}
	
	/**
	 * Decides whether a trigger on this form needs a template. For CAP4 only flow forms do, every
	 * CAP3 form answers true whatever its form type, and other types answer false.
	 */
	public boolean triggerNeedTemplate(){
		switch (type) {
    	case DEFAULT_FORM:
    		return cap4FormBean.isFlowForm();
        case DEFAULT_FORM_CAP3:
        	return true;
        default:
            return false;
        }
	}
	
	/**
	 * Gives an empty string, not null, for types outside the two form types.
	 */
	public String getFormName() {
		String name = "";
		switch (type) {
    	case DEFAULT_FORM:
    		name = cap4FormBean.getFormName();
            break;
        case DEFAULT_FORM_CAP3:
        	name = cap3FormBean.getFormName();
            break;
        default:
            break;
        }
		return name;
	}
	
	/**
	 * Wraps every field of the underlying form, in the form's own order, in a new
	 * MagicFormFieldBean of the same type that holds the engine-specific field. Other types get
	 * Collections.emptyList(), which rejects additions, so callers must not add to the result.
	 */
	public List<MagicFormFieldBean> getAllFieldBeans() {
		List<MagicFormFieldBean> result = null;
		switch (type) {
    	case DEFAULT_FORM:
    		List<com.rentedex.cap4.form.bean.FormFieldBean> all = cap4FormBean.getAllFieldBeans();
    		result = new ArrayList<MagicFormFieldBean> (all.size());
    		for(com.rentedex.cap4.form.bean.FormFieldBean ffb: all){
    			MagicFormFieldBean e = new MagicFormFieldBean(this.getType());
    			e.setCap4FormFieldBean(ffb);
    			result.add(e);
    		}
            break;
        case DEFAULT_FORM_CAP3:
        	List<com.rentedex.ctp.form.bean.FormFieldBean> allFieldBeans = cap3FormBean.getAllFieldBeans();
        	result = new ArrayList<MagicFormFieldBean> (allFieldBeans.size());
        	for(com.rentedex.ctp.form.bean.FormFieldBean ffb: allFieldBeans){
    			MagicFormFieldBean e = new MagicFormFieldBean(this.getType());
    			e.setCap3FormFieldBean(ffb);
    			result.add(e);
    		}
            break;
        default:
            result = Collections.emptyList();
            break;
        }
		return result;
	}
	

	/**
	 * 创建流程标题字段数据
	 */
	private com.rentedex.ctp.form.bean.FormFieldBean createFlowTitleNameBean() {
		// Builds a standalone field bean that is not taken from the form's field list, so the flow
		// title can be offered like a regular varchar text field. It is placed in the master table
		// by name, which requires cap3FormBean to be non-null.
		com.rentedex.ctp.form.bean.FormFieldBean fieldBean = new com.rentedex.ctp.form.bean.FormFieldBean();
		fieldBean.setName("flowTitleName");
		fieldBean.setDisplay(ResourceUtil.getString("form.relation.member.attr.flowname.label"));
		fieldBean.setFieldType(com.rentedex.cap4.form.util.Enums.FieldType.VARCHAR.getKey());
		fieldBean.setInputType(com.rentedex.cap4.form.bean.FormFieldComEnum.TEXT.getKey());
		// This second setInputType call overwrites the key set just above, so the CTP TEXT key is
		// the one kept.
		fieldBean.setInputType(FormFieldComBean.FormFieldComEnum.TEXT.getKey());
		fieldBean.setFieldTypeEnum(FormFieldComBean.FormFieldComEnum.TEXT);
		// Length is stored as the string "255" and the decimal count as "0".
		fieldBean.setFieldLength("" + 255);
		fieldBean.setDigitNum("0");
		fieldBean.setOwnerTableName(cap3FormBean.getMasterTableBean().getTableName());
		return fieldBean;
	}

	/**
	 * Flattens the form's fields into maps. handleType 1 means the relation use case, and any
	 * other value means the trigger use case, as the mode string passed in the CAP3 branch shows.
	 * For example, a CAP4 flow form with handleType 1 yields the flow title map first, then every
	 * field that is not a custom control. With handleType 2 it yields every field and no flow
	 * title.
	 */
	public List<Map<String, Object>> getAllFieldBeans(int handleType) throws BusinessException {
		
		List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
		switch (type) {
    	case DEFAULT_FORM:
    		List<FormFieldBean> all = cap4FormBean.getAllFieldBeans();
    		if(cap4FormBean.isFlowForm() && 1 == handleType){
    			//流程标题字段单独处理
    			FormFieldBean flowTitle = FormTriggerUtil.getSourceFieldBean(cap4FormBean, "flowTitleName");
    			// The flow title comes from FormTriggerUtil rather than from the field list, and
    			// is given the master table's display name before conversion.
    			flowTitle.setOwnerTableDisplay(cap4FormBean.getMasterTableBean().getDisplay());
    			result.add(convertCap4FieldBean(flowTitle));
    		}
    		for(FormFieldBean f: all){
    			// Custom controls are left out only when handleType is 1. The else-if admits every
    			// field for other values, so the two branches together never add a field twice.
    			if(handleType == 1 && !f.isCustomerCtrl()){//关联数据那边排除自定控件
    				Map<String, Object> json = convertCap4FieldBean(f);
    				result.add(json);
    			}else if(handleType != 1){
    				Map<String, Object> json = convertCap4FieldBean(f);
    				result.add(json);
    			}
    			
    		}
            break;
        case DEFAULT_FORM_CAP3:
        	// Only processes forms requested with handleType 1 get the created flow title, placed
        	// ahead of the regular fields.
        	if(cap3FormBean.getFormType()==Enums.FormType.processesForm.getKey()
        		&& 1 == handleType ){
        		//关联数据项需要流程标题
        		com.rentedex.ctp.form.bean.FormFieldBean fieldBean = createFlowTitleNameBean();
        		result.add(convertCap3FieldBean(fieldBean));
        	}
        	
        	//排除非法数据
        	List<com.rentedex.ctp.form.bean.FormFieldBean> allFieldBeans = new ArrayList<com.rentedex.ctp.form.bean.FormFieldBean>();
        	// The target list starts empty and is only read after this call, so the converted
        	// fields are exactly what filterCAP3MappingFields puts into it. The mode string is
        	// relation for handleType 1 and trigger otherwise.
        	CapInterFlowRelationUtils.filterCAP3MappingFields(this.cap3FormBean, allFieldBeans, null, 1 == handleType ? "relation" : "trigger");
        	for(com.rentedex.ctp.form.bean.FormFieldBean f: allFieldBeans){
    			Map<String, Object> json = convertCap3FieldBean(f);
    			result.add(json);
    		}
            break;
        default:
            // For other types the LinkedList is replaced with an immutable empty list.
            result = Collections.emptyList();
            break;
        }
		return result;
	}


	/**
	 * Builds detailed field maps through getFormFieldInfo with a null method type, so the
	 * trigger-update marking in that method never applies here. CAP4 custom controls are skipped
	 * while all CAP3 fields are kept, and neither case adds a flow title entry.
	 */
	public List<Map<String, Object>> getAllFieldBeans4JSON() throws BusinessException {
		List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
		switch (type) {
    	case DEFAULT_FORM:
    		List<MagicFormFieldBean> all = this.getAllFieldBeans();
    		for(MagicFormFieldBean f: all){
    			if(f.getCap4FormFieldBean().isCustomerCtrl()){
    				continue;
    			}
    			Map<String, Object> json = this.getFormFieldInfo(f, null);
    			result.add(json);
    		}
            break;
        case DEFAULT_FORM_CAP3:
        	List<MagicFormFieldBean> allFieldBeans = this.getAllFieldBeans();
    		for(MagicFormFieldBean f: allFieldBeans){
    			Map<String, Object> json = this.getFormFieldInfo(f, null);
    			result.add(json);
    		}
            break;
        default:
        	result = Collections.emptyList();
            break;
        }
		return result;
	}
	
	/**
	 * Maps one CAP4 field to the same key set that convertCap3FieldBean produces, so output from
	 * both engines can be read alike.
	 */
	private Map<String, Object> convertCap4FieldBean(FormFieldBean f){
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("ownerTableDisplay", f.getOwnerTableDisplay());
		json.put("digitNum",f.getDigitNum());
		json.put("enumId",f.getEnumId());
		json.put("enumLevel",f.getEnumLevel());
		json.put("fieldLength",f.getFieldLength());
		json.put("fieldType",f.getFieldType());
		// fieldTypeText receives the raw field type value, the same as fieldType, not a display
		// text.
		json.put("fieldTypeText",f.getFieldType());
		json.put("inputType",f.getInputType());
		json.put("isFinalChild",f.getIsFinalChild());
		json.put("name",f.getName());
		json.put("display",f.getDisplay());
		json.put("externalType",f.getExternalType());
		json.put("ownerTableIndex", f.getOwnerTableIndex());
		json.put("ownerTableName", f.getOwnerTableName());
		// Overwrites the ownerTableDisplay written above. Master fields keep their table display,
		// and detail fields become 明细表 plus the table index, so index 2 gives 明细表2.
		if(f.isMasterField()){
			json.put("ownerTableDisplay", f.getOwnerTableDisplay());
		}else{
			json.put("ownerTableDisplay", "明细表" + f.getOwnerTableIndex());
		}
		
		Map<String, Object> extraMap = new HashMap<String, Object>();
		// The input type label goes under extraMap rather than at the top level of the map.
		extraMap.put("inputTypeText", f.getInputTypeEnum().getText());
		json.put("extraMap", extraMap);
		return json;
	}
	
	/**
	 * CAP3 counterpart of convertCap4FieldBean. Master fields show 主表 and repeating-table fields
	 * show 重复表 plus the table index, so index 1 gives 重复表1. The input type comes from
	 * getFinalInputType(true) rather than getInputType, and its label comes from the field's
	 * outwrite input type.
	 */
	private Map<String, Object> convertCap3FieldBean(com.rentedex.ctp.form.bean.FormFieldBean formFieldBean) throws BusinessException{
		Map<String, Object> json = new HashMap<String, Object>();
		if(formFieldBean.isMasterField()){
			json.put("ownerTableDisplay", "主表");
		}else{
			json.put("ownerTableDisplay", "重复表" + formFieldBean.getOwnerTableIndex());
		}
		
		json.put("digitNum",formFieldBean.getDigitNum());
		json.put("enumId",formFieldBean.getEnumId());
		json.put("enumLevel",formFieldBean.getEnumLevel());
		json.put("fieldLength",formFieldBean.getFieldLength());
		json.put("fieldType",formFieldBean.getFieldType());
		json.put("inputType",formFieldBean.getFinalInputType(true));
		json.put("isFinalChild",formFieldBean.getIsFinalChild());
		json.put("name",formFieldBean.getName());
		json.put("display",formFieldBean.getDisplay());
		json.put("ownerTableIndex", formFieldBean.getOwnerTableIndex());
		json.put("ownerTableName", formFieldBean.getOwnerTableName());
		json.put("externalType",formFieldBean.getExternalType());
		
		Map<String, Object> extraMap = new HashMap<String, Object>();
		extraMap.put("inputTypeText", formFieldBean.getOutwriteFieldInputType().getText(formFieldBean));
		json.put("extraMap", extraMap);
		
		return json;
	}
	
	/**
	 * Always returns a wrapper of the current type, whose inner bean is whatever the lookup
	 * returns. The name flowTitleName bypasses the field lookup. CAP4 takes it from
	 * FormTriggerUtil with the master table display, and CAP3 builds it with
	 * createFlowTitleNameBean, matching what getAllFieldBeans(int) emits for relations.
	 */
	public MagicFormFieldBean getFieldBeanByName(String fieldName) {
		MagicFormFieldBean result = new MagicFormFieldBean(this.type);
		switch (type) {
		case DEFAULT_FORM:
			//单独处理流程标题数据项
			if("flowTitleName".equals(fieldName)){
    			FormFieldBean flowTitle = FormTriggerUtil.getSourceFieldBean(cap4FormBean, "flowTitleName");
    			flowTitle.setOwnerTableDisplay(cap4FormBean.getMasterTableBean().getDisplay());
    			result.setCap4FormFieldBean(flowTitle);
			}else{
				result.setCap4FormFieldBean(cap4FormBean.getFieldBeanByName(fieldName));
			}
			break;
		case DEFAULT_FORM_CAP3:
			if("flowTitleName".equals(fieldName)){
				result.setCap3FormFieldBean(this.createFlowTitleNameBean());
			}else{
				result.setCap3FormFieldBean(cap3FormBean.getFieldBeanByName(fieldName));
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Wraps the table found by name. The wrapper itself is never null, even when the lookup finds
	 * nothing.
	 */
	public MagicFormTableBean getTableByTableName(String subTableName) {
		MagicFormTableBean result = new MagicFormTableBean(type);
		switch (type) {
		case DEFAULT_FORM:
			result.setCap4FormTableBean(cap4FormBean.getTableByTableName(subTableName));
			break;
		case DEFAULT_FORM_CAP3:
			result.setCap3FormTableBean(cap3FormBean.getTableByTableName(subTableName));
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Same wrapping for the master table. Other types get a wrapper with no table set.
	 */
	public MagicFormTableBean getMasterTableBean() {
		MagicFormTableBean  result = new MagicFormTableBean(type);
		switch (type) {
		case DEFAULT_FORM:
			result.setCap4FormTableBean(cap4FormBean.getMasterTableBean());
			break;
		case DEFAULT_FORM_CAP3:
			result.setCap3FormTableBean(cap3FormBean.getMasterTableBean());
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * There is no default branch, so other types get an empty list.
	 */
	public List<MagicFormTableBean>	getSubTableBean() {
		List<MagicFormTableBean> result = new ArrayList<MagicFormTableBean>();
		
		switch (type) {
		case DEFAULT_FORM:
			for(com.rentedex.cap4.form.bean.FormTableBean ffb: cap4FormBean.getSubTableBean()){
				MagicFormTableBean  mftb = new MagicFormTableBean(type);
				mftb.setCap4FormTableBean(ffb);
    			result.add(mftb);
    		}
			break;
		case DEFAULT_FORM_CAP3:
			for(com.rentedex.ctp.form.bean.FormTableBean ffb: cap3FormBean.getSubTableBean()){
				MagicFormTableBean  mftb = new MagicFormTableBean(type);
				mftb.setCap3FormTableBean(ffb);
				result.add(mftb);
    		}
			break;
		}
		return result;
	}
	
	/**
	 * Finds the table that owns a field; getFormFieldInfo uses it to label detail-table fields.
	 * Other types get an empty wrapper.
	 */
	public MagicFormTableBean getFormTableBeanByFieldName( String name) {
		MagicFormTableBean result = new MagicFormTableBean(type);
		switch (type) {
		case DEFAULT_FORM:
			result.setCap4FormTableBean(cap4FormBean.getFormTableBeanByFieldName(name));
			break;
		case DEFAULT_FORM_CAP3:
			result.setCap3FormTableBean(cap3FormBean.getFormTableBeanByFieldName(name));
			break;
		}
		
		return result;
	}
	
	
    /**
     * Serializes the form's view rights to JSON through the engine-specific helper. Other types
     * give an empty string.
     */
    public String getDataRight() {
        switch (type) {
            case DEFAULT_FORM:
                return getDataRightForCAP4();
            case DEFAULT_FORM_CAP3:
                return getDataRightForCAP3();
            default: return "";
        }
    }
    
    /**
     * Maps each table name to itself, and duplicate names collapse into one entry. A null bean or
     * another type gives an empty map.
     */
    public Map<String, String> getFormTableMapping() {
    	Map<String, String> result = new HashMap<String, String>();
    	switch (type) {
			case DEFAULT_FORM:
		        if(cap4FormBean != null){
		            for (FormTableBean ftb : cap4FormBean.getTableList()){
		            	result.put(ftb.getTableName(), ftb.getTableName());
		            }
		        }
		        break;
			case DEFAULT_FORM_CAP3:
				if(cap3FormBean != null){
					for (com.rentedex.ctp.form.bean.FormTableBean ftb : cap3FormBean.getTableList()){
						result.put(ftb.getTableName(), ftb.getTableName());
					}
				}
		        break;
			default: 
				break;
		}
    	return result;
	}
    
    /**
     * Lists each non-deleted view operation whose type is in viewType, PC views first and then
     * phone views. Each entry's id and name join the view id and operation id with a dot.
     * displayName prefixes the view name with 电脑端 for PC views and 移动端 otherwise. For example,
     * view 12 named Main with operation 7 named Add gives id 12.7 and displayName 电脑端.Main.Add. A
     * null viewType returns an empty list before the type is examined.
     */
    public List<Map<String, Object>> getDataRight(List<String> viewType) {
    	List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
    	if(viewType == null)
    		return result;
    	switch (type) {
			case DEFAULT_FORM:
		        List<FormViewBean> pcViewList = cap4FormBean.getFormViewList(com.rentedex.cap4.form.util.Enums.ViewType.RentedexForm);
		        List<FormViewBean> phoneViewList = cap4FormBean.getFormViewList(com.rentedex.cap4.form.util.Enums.ViewType.Phone);
		        
		        // Phone views are appended to the list returned for PC views, so one loop covers
		        // both in that order.
		        pcViewList.addAll(phoneViewList);
		        
		        for(FormViewBean b : pcViewList){
		            Long viewId = b.getId();
		            String viewShowName = "";
		            // Any view type text other than the PC one, phone included, gets the mobile
		            // prefix.
		            if (com.rentedex.cap4.form.util.Enums.ViewType.RentedexForm.getText().equals(b.getFormViewType())) {
		                viewShowName = "电脑端." + b.getFormViewName();
		            } else {
		                viewShowName = "移动端." + b.getFormViewName();
		            }
		            
		            for(FormAuthViewBean t : b.getAllOperations()){
		                //去除已删除的权限
		                if(t.isDelete()){
		                    continue;
		                }
		                
		                // Filters by operation type, so an empty viewType list matches nothing.
		                if(!viewType.contains(t.getType())){
		                	continue;
		                }
		                
		                Map<String, Object> i = new HashMap<String, Object>();
		                i.put("id", viewId + "." + t.getId());
		                i.put("name", viewId + "." + t.getId());
		                i.put("viewType", b.getFormViewType());
		                i.put("displayName", viewShowName + "." + t.getName());
		                
		                result.add(i);
		            }
		        }
		        break;
			case DEFAULT_FORM_CAP3:
				// Produces the same entries as the CAP4 branch from the CAP3 view and operation
				// beans. The PC test compares against the CAP4 enum's PC text.
				List<com.rentedex.ctp.form.bean.FormViewBean> cap3pcViewList = cap3FormBean.getFormViewList(Enums.ViewType.RentedexForm);
		        List<com.rentedex.ctp.form.bean.FormViewBean> cap3phoneViewList = cap3FormBean.getFormViewList(Enums.ViewType.Phone);
		        
		        cap3pcViewList.addAll(cap3phoneViewList);
		        
		        for(com.rentedex.ctp.form.bean.FormViewBean b : cap3pcViewList){
		            Long viewId = b.getId();
		            String viewShowName = "";
		            if (com.rentedex.cap4.form.util.Enums.ViewType.RentedexForm.getText().equals(b.getFormViewType())) {
		                viewShowName = "电脑端." + b.getFormViewName();
		            } else {
		                viewShowName = "移动端." + b.getFormViewName();
		            }
		            
		            for(com.rentedex.ctp.form.bean.FormAuthViewBean t : b.getAllOperations()){
		                //去除已删除的权限
		                if(t.isDelete()){
		                    continue;
		                }
		                
		                if(!viewType.contains(t.getType())){
		                	continue;
		                }
		                
		                Map<String, Object> i = new HashMap<String, Object>();
		                i.put("id", viewId + "." + t.getId());
		                i.put("name", viewId + "." + t.getId());
		                i.put("viewType", b.getFormViewType());
		                i.put("displayName", viewShowName + "." + t.getName());
		                
		                result.add(i);
		            }
		        }
				break;
			default: 
		        break;
		}
    	return result;
	}

    /**
     * Collects each non-deleted operation of every PC and phone view into a DataRightEntity,
     * keeping the two groups apart through addPCRight and addPhoneRight, then serializes it with
     * JSONUtils. Unlike getDataRight(List), no operation type filter applies. A null bean gives an
     * empty string.
     */
    private String getDataRightForCAP4() {
        if(cap4FormBean != null){
            //PC端和移动端
            List<FormViewBean> pcViewList = cap4FormBean.getFormViewList(com.rentedex.cap4.form.util.Enums.ViewType.RentedexForm);
            List<FormViewBean> phoneViewList = cap4FormBean.getFormViewList(com.rentedex.cap4.form.util.Enums.ViewType.Phone);

            DataRightEntity dataRightEntity = new DataRightEntity();

            for(FormViewBean fvb : pcViewList){
                String viewId = String.valueOf(fvb.getId());
                String viewName = fvb.getFormViewName();

                for(FormAuthViewBean t : fvb.getAllOperations()){
                    //去除已删除的权限
                    if(t.isDelete()){
                        continue;
                    }

                    // Each right records its own id together with the view id and name, so every
                    // serialized right names the view it belongs to.
                    RightAnnotationEntity rightAnnotationEntity = new RightAnnotationEntity();
                    rightAnnotationEntity.setRightId(String.valueOf(t.getId()));
                    rightAnnotationEntity.setViewId(viewId);
                    rightAnnotationEntity.setViewName(viewName);
                    rightAnnotationEntity.setRightName(t.getName());
                    rightAnnotationEntity.setType(t.getType());

                    dataRightEntity.addPCRight(rightAnnotationEntity);
                }
            }

            for(FormViewBean fvb : phoneViewList){
                String viewId = String.valueOf(fvb.getId());
                String viewName = fvb.getFormViewName();

                for(FormAuthViewBean t : fvb.getAllOperations()){
                    //去除已删除的权限
                    if(t.isDelete()){
                        continue;
                    }

                    RightAnnotationEntity rightAnnotationEntity = new RightAnnotationEntity();
                    rightAnnotationEntity.setRightId(String.valueOf(t.getId()));
                    rightAnnotationEntity.setViewId(viewId);
                    rightAnnotationEntity.setViewName(viewName);
                    rightAnnotationEntity.setRightName(t.getName());
                    rightAnnotationEntity.setType(t.getType());

                    dataRightEntity.addPhoneRight(rightAnnotationEntity);

                }
            }

            return JSONUtils.getJSonString(dataRightEntity);
        }
        return "";
    }

    /**
     * CAP3 counterpart of getDataRightForCAP4, producing the same JSON shape from CAP3 views and
     * operations; a null bean gives an empty string.
     */
    private String getDataRightForCAP3() {
        if(cap3FormBean != null){
            //PC端和移动端
            List<com.rentedex.ctp.form.bean.FormViewBean> pcViewList = cap3FormBean.getFormViewList(Enums.ViewType.RentedexForm);
            List<com.rentedex.ctp.form.bean.FormViewBean> phoneViewList = cap3FormBean.getFormViewList(Enums.ViewType.Phone);

            DataRightEntity dataRightEntity = new DataRightEntity();

            for(com.rentedex.ctp.form.bean.FormViewBean fvb : pcViewList){
                String viewId = String.valueOf(fvb.getId());
                String viewName = fvb.getFormViewName();

                for(com.rentedex.ctp.form.bean.FormAuthViewBean t : fvb.getAllOperations()){
                    //去除已删除的权限
                    if(t.isDelete()){
                        continue;
                    }

                    RightAnnotationEntity rightAnnotationEntity = new RightAnnotationEntity();
                    rightAnnotationEntity.setRightId(String.valueOf(t.getId()));
                    rightAnnotationEntity.setViewId(viewId);
                    rightAnnotationEntity.setViewName(viewName);
                    rightAnnotationEntity.setRightName(t.getName());
                    rightAnnotationEntity.setType(t.getType());

                    dataRightEntity.addPCRight(rightAnnotationEntity);
                }
            }

            for(com.rentedex.ctp.form.bean.FormViewBean fvb : phoneViewList){
                String viewId = String.valueOf(fvb.getId());
                String viewName = fvb.getFormViewName();

                for(com.rentedex.ctp.form.bean.FormAuthViewBean t : fvb.getAllOperations()){
                    //去除已删除的权限
                    if(t.isDelete()){
                        continue;
                    }

                    RightAnnotationEntity rightAnnotationEntity = new RightAnnotationEntity();
                    rightAnnotationEntity.setRightId(String.valueOf(t.getId()));
                    rightAnnotationEntity.setViewId(viewId);
                    rightAnnotationEntity.setViewName(viewName);
                    rightAnnotationEntity.setRightName(t.getName());
                    rightAnnotationEntity.setType(t.getType());

                    dataRightEntity.addPhoneRight(rightAnnotationEntity);

                }
            }
            return JSONUtils.getJSonString(dataRightEntity);
        }
        return "";
    }
	
	/**
	 * Wraps every table, master and detail alike, in the order the form lists them. Other types
	 * get an empty list; for the two form types the bean must be non-null.
	 */
	public List<MagicFormTableBean> getTableList(){
		List<MagicFormTableBean> result = new ArrayList<MagicFormTableBean>();
		switch (type) {
		case DEFAULT_FORM:
			for(com.rentedex.cap4.form.bean.FormTableBean ffb: cap4FormBean.getTableList()){
				MagicFormTableBean mftb = new MagicFormTableBean(type);
				mftb.setCap4FormTableBean(ffb);
    			result.add(mftb);
    		}
            break;
        case DEFAULT_FORM_CAP3:
        	for(com.rentedex.ctp.form.bean.FormTableBean ffb: cap3FormBean.getTableList()){
        		MagicFormTableBean mftb = new MagicFormTableBean(type);
				mftb.setCap3FormTableBean(ffb);
				result.add(mftb);
    		}
            break;
        default:
            break;
        }
		return result;
	}
	
	/**
	 * Maps each system template id of a CAP4 form to itself, fetched through cap4FormManager. CAP3
	 * and other types give an empty map. Any exception is caught and dropped, so the caller
	 * receives whatever entries were added before it, possibly none.
	 */
	public Map<String, String> getTemplateMapping() {
    	Map<String, String> temp = new HashMap<String, String>();
    	try {
    		switch (type) {
    			case DEFAULT_FORM:
	    			// 取表单对应的所有模板
	    			CAP4FormManager cap4FormManager = (CAP4FormManager)AppContext.getBean("cap4FormManager");
	    			List<CtpTemplate> templateList = cap4FormManager.getFormSystemTemplate(cap4FormBean.getId());
	    			for (CtpTemplate template : templateList) {
	    				String key = String.valueOf(template.getId());
	    				temp.put(key, key);
	    			}
	    			break;
    			default: break;
    		}
    	} catch (Exception e) {
    	}
    	return  temp;
    }
	
	/**
	 * Keys every non-deleted operation as view id dot operation id, mapped to itself, across all
	 * views of the form whether PC or phone. For example, view 12 with operation 7 gives key and
	 * value 12.7, the same form as the ids from getDataRight(List). Other types give an empty map.
	 */
	public Map<String, String> getRightMapping() {
    	Map<String, String> right = new HashMap<String, String>();
    	switch (type) {
    		case DEFAULT_FORM:
    			// 取表单对应的视图权限
    	        for(FormViewBean fvb : cap4FormBean.getFormViewList()){
    	            String viewId = String.valueOf(fvb.getId());
    	            for(FormAuthViewBean t : fvb.getAllOperations()){
    	                //去除已删除的权限
    	                if(t.isDelete()){
    	                    continue;
    	                }

    	                String rightId = String.valueOf(t.getId());
    	                right.put(viewId + "." + rightId, viewId + "." + rightId);
    	            }
    	        }
    	        break;
    		case DEFAULT_FORM_CAP3:
    			for(com.rentedex.ctp.form.bean.FormViewBean fvb : cap3FormBean.getFormViewList()){
    	            String viewId = String.valueOf(fvb.getId());
    	            for(com.rentedex.ctp.form.bean.FormAuthViewBean t : fvb.getAllOperations()){
    	                //去除已删除的权限
    	                if(t.isDelete()){
    	                    continue;
    	                }

    	                String rightId = String.valueOf(t.getId());
    	                right.put(viewId + "." + rightId, viewId + "." + rightId);
    	            }
    	        }
    			break;
    		default:
    	}
    	return right;
    }
    
	/**
	 * Builds a detailed map for one field, switching on the field's own type rather than this
	 * form's. Table lookups inside still go through this form, so the field should belong to it.
	 * The local variable named type holds the input type label for the CAP3 display name and hides
	 * the type field within this method.
	 */
	public Map<String, Object> getFormFieldInfo(MagicFormFieldBean field, MagicEnums.BusinessMethodType methodType){
    	Map<String, Object> result= new HashMap<String, Object>();
    	String chName = "";
    	String type = "";
    	switch (field.getType()) {
			case DEFAULT_FORM:
		        FormFieldComEnum cap4FieldInputEnum = field.getCap4FormFieldBean().getInputTypeEnum() ;
		        result.put("inputType", cap4FieldInputEnum.getKey());
		        result.put("inputTypeText", cap4FieldInputEnum.getText());
		        result.put("fieldType", field.getFieldType());
		        com.rentedex.cap4.form.util.Enums.FieldType cap4ft = com.rentedex.cap4.form.util.Enums.FieldType.getEnumByKey(field.getCap4FormFieldBean().getFieldType());
		        if (cap4ft != null) result.put("fieldTypeText", cap4ft.getText());
		        
		        // This displayName is replaced by the bracketed label built at the end of the
		        // case.
		        result.put("displayName", field.getDisplay());
		        // 所属表信息
		        result.put("ownerTableName", field.getOwnerTableName());
		        result.put("ownerTableDisplay", field.getCap4FormFieldBean().getOwnerTableDisplay());
		        result.put("masterField", field.isMasterField() ? "1" : "0");
		        
		        // 相关值信息
		        result.put("enumLevel", field.getEnumLevel());
		        // The field's enum id is exposed under the key value.
		        result.put("value", field.getEnumId());
		        result.put("isFinalChild", field.getIsFinalChild() ? "1" : "0");
		        
		        result.put("name", field.getName());
		        result.put("id",field.getName());
		        result.put("fieldLength", field.getFieldLength());
		        result.put("digitNum", field.getDigitNum());
		        		        
		        // 显示信息
		        chName = "";
		        // The label is the table in brackets, then the field display, then the input type
		        // in brackets. For example, a master field Amount with input label X becomes
		        // [主表]Amount[X]. Detail fields use the owning table's display in place of 主表.
		        if(field.isMasterField()){
		            chName += "[主表]" + field.getDisplay();
		        }
		        else{
		        	MagicFormTableBean subTableBean = getFormTableBeanByFieldName( field.getName());
		            chName += "[" + subTableBean.getDisplay() + "]" + field.getDisplay();
		        }
		        chName += "[" + cap4FieldInputEnum.getText() + "]";
		        result.put("displayName", chName);
		        break;
			case DEFAULT_FORM_CAP3:
				// The input type is resolved with getFinalInputType(true) and turned into the CTP
				// enum. That enum drives inputType, inputTypeText, the radio and select handling
				// and the label below.
				FormFieldComBean.FormFieldComEnum cap3FieldInputEnum = FormFieldComBean.FormFieldComEnum.getEnumByKey(field.getCap3FormFieldBean().getFinalInputType(true));
		        result.put("inputType", cap3FieldInputEnum.getKey());
		        result.put("fieldType", field.getFieldType());
		        
		        result.put("ownerTableName", field.getOwnerTableName());
		        result.put("masterField", field.isMasterField() ? "1" : "0");
		        
		        result.put("inputTypeText", cap3FieldInputEnum.getText());
		        
		        result.put("enumLevel", field.getEnumLevel());
		        result.put("isFinalChild", field.getIsFinalChild() ? "1" : "0");
		        result.put("fieldLength", field.getFieldLength());
		        
		        // The owner table display is looked up by table name on this form rather than read
		        // from the field.
		        result.put("ownerTableDisplay", getTableByTableName(field.getOwnerTableName()).getDisplay());
		        result.put("digitNum", field.getDigitNum());
		        result.put("name", field.getName());
		        result.put("id",field.getName());
		        Enums.FieldType cap3ft = Enums.FieldType.getEnumByKey(field.getCap3FormFieldBean().getFieldType());
		        if (cap3ft != null) result.put("fieldTypeText", cap3ft.getText());
		        
		        // Only radio and select inputs get a value. When the raw input type is OUTWRITE,
		        // the formatted enum id, level and final-child flag are used, overwriting the
		        // enumLevel and isFinalChild written above.
		        switch (cap3FieldInputEnum) {
		            case RADIO:
		            case SELECT:
		                if(FormFieldComBean.FormFieldComEnum.OUTWRITE.getKey().equals(field.getCap3FormFieldBean().getInputType())){
		                    result.put("value", String.valueOf(field.getCap3FormFieldBean().getFormatEnumId()));
		                    result.put("enumLevel", field.getCap3FormFieldBean().getFormatEnumLevel());
		                    result.put("isFinalChild", field.getCap3FormFieldBean().isFormatEnumIsFinalChild() ? "1":"0");
		                }else{
		                    result.put("value", String.valueOf(field.getEnumId()));
		                }
		                break;
		        }
		        
		        // Prepare-write fields are labelled as text in displayName, while inputTypeText
		        // keeps the enum's own label.
		        if(FormFieldComBean.FormFieldComEnum.PREPAREWRITE.equals(cap3FieldInputEnum)){
		            type = FormFieldComBean.FormFieldComEnum.TEXT.getText();
		        }else{
		            type = cap3FieldInputEnum.getText();
		        }

		        // 触发更新时，外写的多附件字段显示为追加
		        if(MagicEnums.BusinessMethodType.TRIGGER_UPDATE.equals(methodType) 
		        		&& FormFieldComBean.FormFieldComEnum.OUTWRITE.getKey().equals(field.getCap3FormFieldBean().getInputType()) 
		        		&& "multiattachment".equals(field.getCap3FormFieldBean().getFormatType())){
		            // Both inputTypeText and the label text gain the 追加 suffix, so the map and
		            // displayName agree in this case.
		            result.put("inputTypeText", cap3FieldInputEnum.getText()+"(追加)");
		            type = cap3FieldInputEnum.getText()+"(追加)";
		        }
		        
		        // 显示信息
		        chName = "";
		        if(field.isMasterField()){
		            chName += "[主表]" + field.getDisplay();
		        }
		        else{
		        	MagicFormTableBean subTableBean = getFormTableBeanByFieldName( field.getName());
		            chName += "[" + subTableBean.getDisplay() + "]" + field.getDisplay();
		        }
		        chName += "[" + type + "]";
		        result.put("displayName", chName);
		        break;
			default: 
				break;
		}
        
        return result;
    }
	
	/**
	 * Returns one list per unique-key group of the form, each holding that group's field maps in
	 * the same shape as getAllFieldBeans(int). CAP4 resolves the names from getUniqueFieldList one
	 * by one, while CAP3 receives field beans already grouped by filterAndConvertUniqueFields.
	 * Other types give an empty list.
	 */
	public List<List<Map<String, Object>>> getUniqueFieldList() throws BusinessException {
        List<List<Map<String, Object>>> uniqueList = new ArrayList<List<Map<String, Object>>>();
        List<List<String>> uniques = null;
        switch (type) {
	        case DEFAULT_FORM:
	        	uniques = cap4FormBean.getUniqueFieldList();
	        	for (List<String> list : uniques) {
	                List<Map<String, Object>> fieldBeanList = new ArrayList<Map<String, Object>>();
	                for (String fieldName : list) {
	                	FormFieldBean f = cap4FormBean.getFieldBeanByName(fieldName);
	                	Map<String, Object> json = convertCap4FieldBean(f);
	                	fieldBeanList.add(json);
	                }
	                uniqueList.add(fieldBeanList);
	            }
	            break;
	        case DEFAULT_FORM_CAP3:
	        	List<List<com.rentedex.ctp.form.bean.FormFieldBean>> fieldBeans = CapInterFlowRelationUtils.filterAndConvertUniqueFields(this.cap3FormBean);
	        	for (List<com.rentedex.ctp.form.bean.FormFieldBean> list : fieldBeans) {
	                List<Map<String, Object>> fieldBeanList = new ArrayList<Map<String, Object>>();
	                for (com.rentedex.ctp.form.bean.FormFieldBean f : list) {
	                	Map<String, Object> json = convertCap3FieldBean(f);
	                	fieldBeanList.add(json);
	                }
	                uniqueList.add(fieldBeanList);
	            }
	            break;
	        default:
	            break;
        }
        return uniqueList;
    }
	
	/**
	 * Lists the templates of this form as maps whose id and name both carry the template or auth
	 * id, with the subject or auth name as displayName. CAP4 flow forms list their system
	 * templates, and CAP4 non-flow forms give an empty list.
	 */
	public List<Map<String, Object>> getTemplates() throws BusinessException{
		List<Map<String, Object>> templates = new ArrayList<Map<String, Object>>();	
		switch (type) {
			case DEFAULT_FORM:
				//流程类型
				if(cap4FormBean.isFlowForm()){	
					 CAP4FormManager cap4FormManager = (CAP4FormManager)AppContext.getBean("cap4FormManager");
					 List<CtpTemplate> templateList = cap4FormManager.getFormSystemTemplate(cap4FormBean.getId());
					for (CtpTemplate template : templateList) {
						// Compares the stored state with the ordinal of normal, so templates in
						// any other state are skipped.
						if(template.getState()!=TemplateEnum.State.normal.ordinal()){
							continue;
						}
						Map<String, Object> object = new HashMap<String, Object>();
						object.put("id", template.getId());
						object.put("name", template.getId());
						object.put("displayName", template.getSubject());
						
						templates.add(object);
					}
				}
	            break;
	        case DEFAULT_FORM_CAP3:
	        	// CAP3 processes forms take every template returned by TemplateManager for the
	        	// form id, with no state filter.
	        	if(cap3FormBean.getFormType()==Enums.FormType.processesForm.getKey()){//流程类型表单权限通过TemplateManager查询
	        		TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
	        		List<CtpTemplate> allTemplate = templateManager.getCtpTemplates(cap3FormBean.getId(), false);
	        		for (CtpTemplate t : allTemplate) {
	        			Map<String, Object> object = new HashMap<String, Object>();
	        			object.put("id", t.getId());
	        			object.put("name", t.getId());
	        			object.put("displayName", t.getSubject());
						templates.add(object);
					}
	        	}else{
	        		// Non-flow CAP3 forms list the bind's unflow auth entries instead, using each
	        		// auth bean's id and name. The map keys are ignored, and the order follows the
	        		// map's iteration.
	        		Map<String, FormBindAuthBean> formAuthBeans = cap3FormBean.getBind().getUnFlowTemplateMap();
	    			for(Map.Entry<String, FormBindAuthBean> entry:formAuthBeans.entrySet()){
	    			    FormBindAuthBean authBean = entry.getValue();
	    			    Map<String, Object> object = new HashMap<String, Object>();
	    			    object.put("id", authBean.getId());
	    			    object.put("name", authBean.getId());
	    			    object.put("displayName", authBean.getName());
	    				templates.add(object);
	    			}
	        	}
	            break;
	        default:
	            break;
		}
		return templates;
	}

}
