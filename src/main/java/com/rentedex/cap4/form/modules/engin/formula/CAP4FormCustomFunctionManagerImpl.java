/*
 * Serves custom functions attached to forms: it lists, looks up, adds, replaces and removes them,
 * checks name clashes, loads function code from an uploaded file and changes their audit state.
 * Most edits work on the custom function list of the form returned by getEditingForm and change
 * that object in memory, with no DAO call. selectById is the shared lookup that updateCache and
 * delById rely on. Audit changes go to the DAO first, then patch the entries held in the CAP4 and
 * legacy form caches and send a reload notification. All collaborators are injected through
 * setters and must be set before any method runs.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.formula.FormCustomFunctionDAO;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.service.FormCache;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 自定义函数Manager的实现。
 */
public class CAP4FormCustomFunctionManagerImpl implements CAP4FormCustomFunctionManager {

	private static final  Log	LOGGER = CtpLogFactory.getLog(CAP4FormCustomFunctionManagerImpl.class);
	
    private FormCustomFunctionDAO formCustomFunctionDAO; // 自定义函数数据接口。

    private CAP4FormManager cap4FormManager;				// 表单管理。

    private FileManager fileManager;				// 文件管理。
    
    private CAP4FormCacheManager cap4FormCacheManager;
    
    private OrgManager orgManager;
    
    /**
     * Legacy form cache, used when the CAP4 cache holds no form with the requested id.
     */
    private FormCacheManager formCacheManager;
    
    //列表显示自定义函数
    @AjaxAccess
    @Override
    public FlipInfo customFunctionList(FlipInfo fi, 
                                       Map<String, Object> params) throws BusinessException {
        // The "returnType" request value holds a field type string, not a numeric return type; a
        // missing value becomes "" and so selects VARCHAR below.
        String formulaType =
            params.get("returnType") == null ? "" : params.get("returnType").toString();
        String componentType =
            params.get("componentType") == null ? "" : params.get("componentType").toString();
        // Both branches overwrite this default: componentType "componentType_condition" gives
        // BOOLEAN whatever the field type; otherwise "formulaType_number" or "auto_number" gives
        // DECIMAL and anything else VARCHAR.
        int returnType = FormulaEnums.CustomFunctionType.VARCHAR.getKey();
        // 根据传入的字段类型和字段作用域判断返回值类型
        if ("componentType_condition".equals(componentType)) {
            // 作用域是条件
        	returnType = FormulaEnums.CustomFunctionType.BOOLEAN.getKey();
        } else {
            // 作用域是表单公式
        	returnType = "formulaType_number".equals(formulaType) || "auto_number".equals(formulaType) ? FormulaEnums.CustomFunctionType.DECIMAL.getKey()
        	        : FormulaEnums.CustomFunctionType.VARCHAR.getKey();
        }
        // A missing formId becomes 0; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        Long formId =
            params.get("formId") == null ? 0 : Long.parseLong(params.get("formId").toString()); //获取表单
        
        FormBean form = cap4FormManager.getForm(formId);
        List<FormCustomFunction> customList;
        List<FormCustomFunction> newList;
        customList = form == null ? null : form.getCustomFunctionList();
        newList = new ArrayList<FormCustomFunction>(); //新建列表，不修改表单中的列表
        if (form != null) {
            if (customList != null) {
                for (FormCustomFunction custom : customList) {
                    // Only functions whose return type key matches the one chosen above are
                    // offered to the caller.
                    if (custom.getReturnType() == returnType) {
                        newList.add(custom);
                    }
                }
            }
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (FormCustomFunction formCustom : newList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id",formCustom.getId());
            map.put("functionName", formCustom.getFunctionName());
            // functionParam is stored as "select|param"; the -1 limit keeps trailing empty parts,
            // so "a|" splits into two parts and gives selectParam "a" and functionParam "".
            // Without it "a|" would count as having no parameter. Parts after the second are
            // ignored.
            if (formCustom.getFunctionParam() != null
                && formCustom.getFunctionParam().split("\\|", -1).length > 1) { // 判断该自定义函数是否有参数
                map.put("functionParam", formCustom.getFunctionParam().split("\\|", -1)[1]);
                map.put("selectParam", formCustom.getFunctionParam().split("\\|", -1)[0]);
            }
            else {
                map.put("functionParam", "");
                map.put("selectParam", "");
            }
            map.put("codeType","Groovy");
            map.put("returnType",
                FormulaEnums.CustomFunctionType.getEnumByKey(formCustom.getReturnType()).getText());
            // newList holds the form's own objects, so this default audit state is written into
            // the form's entries, not only into the row.
            if(formCustom.getAuditState() == null){
            	formCustom.setAuditState(Enums.FormCustomFuncAuditEnum.AUDITEDPASS.getKey());
            }
            Enums.FormCustomFuncAuditEnum auditEnum = Enums.FormCustomFuncAuditEnum.getAuditEnumByKey(formCustom.getAuditState());
            // An audit key with no matching enum shows as an empty string.
            map.put("auditState", auditEnum == null ? "" : auditEnum.getText());
            list.add(map);
        }
        fi.setData(list);
        // The total is the filtered count; every matching row is returned, with no paging applied.
        fi.setTotal(list.size());
        return fi;
    }

    //检查自定义函数名称是否存在
    @Override
    @AjaxAccess
    public boolean checkFunctionName(Long _id, String functionName, Long formId) throws BusinessException {
        FormBean form = cap4FormManager.getEditingForm(formId);
        // A null id becomes 0, so a function that has no id yet clashes with any saved function of
        // the same name.
        Long id = (_id == null) ? 0l : _id.longValue();
        boolean isExistInDB = false;

        List<FormCustomFunction> customFunctionList = formCustomFunctionDAO.selectByName(
                functionName, form == null ? 0L :  form.getId());

        List<FormCustomFunction> list = form == null ? null : form.getCustomFunctionList();

        // The DB reports a clash when it returns exactly one row whose id differs from this one,
        // or more than one row. Example: one row with id 5 while id is 5 means no DB clash, and
        // the in-memory list is checked next.
        if (customFunctionList != null && customFunctionList.size() == 1 && customFunctionList.get(0) != null
                && customFunctionList.get(0).getId().longValue() != id.longValue()
                || customFunctionList != null && customFunctionList.size() > 1) {
            isExistInDB = true;
        }
        else if (list != null) {
            boolean isExist = false;
            FormCustomFunction custom = null;
            for (FormCustomFunction tempCustom : list) {
                custom = tempCustom;
                // Names are compared with equals, so the match is exact and case-sensitive; the
                // function being edited is skipped by its id.
                if (custom != null && custom.getFunctionName().equals(functionName) && custom.getId().longValue() != id.longValue()) {
                    isExist = true;
                    break;
                }
            }
            // When the DB finds no clash and the form has a list, the result depends only on that
            // list.
            return isExist;
        }

        return isExistInDB;
    }

    //查找自定义函数
	@Override
    public FormCustomFunction selectById(Long id, Long formId) throws BusinessException {
        FormBean form = cap4FormManager.getEditingForm(formId);
        List<FormCustomFunction> list = form == null ? null : form.getCustomFunctionList();
        
        FormCustomFunction result = null;
        if (list != null) {
            FormCustomFunction custom = null;
            // The loop does not break, so if several entries share the id the last one is
            // returned; a null id always gives null.
            for (FormCustomFunction tempCustom : list) {
                custom = tempCustom;
                if (custom != null && id != null && custom.getId().longValue() == id.longValue()) {
                    result = custom;
                }
            }
        }
		return result;
	}

    //保存自定义函数
	@Override
    public void addCache(FormCustomFunction formCustomFunction, Long formId) throws BusinessException {
        // Appends without checking for duplicates; nothing happens when the editing form is not
        // found.
        FormBean form = cap4FormManager.getEditingForm(formId);
        if (form != null) {
            List<FormCustomFunction> oldList = form.getCustomFunctionList();
            // A form without a list gets a new one, set back on the form below so later lookups
            // see it.
            oldList = oldList == null ? new ArrayList() : oldList;
            oldList.add(formCustomFunction);
            form.setCustomFunctionList(oldList);
        }
    }

	@Override
    public void updateCache(FormCustomFunction formCustomFunction, Long formId) throws BusinessException {
        FormBean form = cap4FormManager.getEditingForm(formId);
        // 按照id查出之前保存的对象
        FormCustomFunction oldCustom = selectById(formCustomFunction == null ? 0L : formCustomFunction.getId(), formId);
        if (form != null) {
            List<FormCustomFunction> list = form.getCustomFunctionList();
            // The old entry is removed and the new one appended, so an edited function moves to
            // the end of the list.
            list.remove(oldCustom);
            list.add(formCustomFunction);
            form.setCustomFunctionList(list);
        }
		
	}

	//通过表单ID查询自定义函数
    @Override
    public List<FormCustomFunction> getFormCustomFunctionList(Long formId) {
        // Reads from the CAP4 form cache, not from the editing form used by the other methods.
        return cap4FormCacheManager.getFormCustomFunction(formId);
    }

	@Override
    public void delById(Long id, Long formId) throws BusinessException {
        // Removal uses the instance found by selectById, so only the entry in that editing form's
        // list is taken out.
        FormCustomFunction customFunction = selectById(id, formId);
        FormBean form = cap4FormManager.getEditingForm(formId);
        List<FormCustomFunction> list = form.getCustomFunctionList();
        if (list != null) {
            list.remove(customFunction);
        }
    }

	/**
	 * 预校验groovy代码，不做任何校验，总是返回success
	 */
	@AjaxAccess
	@Override
	public String preGroovyCode(String functionName, String codeText, int returnType){
		String msg="success";
		return msg;
	}



	/**
	 * 根据文件读取内容
	 */
    @AjaxAccess
	@Override
	public Map<String,String> readCodeFromFile(Long fieldId) {
        // The readers are declared outside the try so the finally block can close them.
        InputStreamReader read =null;
        BufferedReader bufferedReader= null;
		Map<String,String> result = new HashMap<String, String>();
		String successTxt = "success";
        try {
        	StringBuilder sb = new StringBuilder();
        	File file = fileManager.getFile(fieldId);
			if(file.isFile() && file.exists()){ //判断文件是否存在  			
				// The file content is decoded as GBK.
				read = new InputStreamReader(new FileInputStream(file), "GBK");
				bufferedReader = new BufferedReader(read);
				String lineTxt = null; 
				while((lineTxt = bufferedReader.readLine()) != null){    
					// Each line gets a "\n" appended; the trim below drops the final newline and
					// any surrounding whitespace.
					sb.append(lineTxt).append("\n");
				}
				// "info" is set only when the file is read; "result" is always set, to "success",
				// a not-found message or an error message.
				result.put("info", sb.toString().trim());
				read.close();
			}
			else{
				successTxt = "找不到该文件！请重新上传！";
			}
        } catch (Exception e) {
        	// Any exception from looking up or reading the file is turned into a message carrying
        	// the exception text.
        	successTxt = "读取文件发生错误:"+e.getMessage();
        	LOGGER.error("读取文件发生错误:", e);
        }finally{
        	try{
        		if(bufferedReader != null){
        			bufferedReader.close();
        		}
        		if(read != null){
        			read.close();
        		}
        	}catch(IOException e){
        		LOGGER.error("读取文件发生错误:", e);
        	}
        }   
        result.put("result",successTxt);
		return result;
	}
	
	/**
	 * 修改审核状态
	 */
	@AjaxAccess
	@Override
	public void updateAuditState(Map<String,Object> param) throws BusinessException {
		// Missing parameters default to 0.
		Long id = ParamUtil.getLong(param, "id", 0L);
		int auditState = ParamUtil.getInt(param, "auditState", 0);
		// The database is updated before any cache, so when neither cache holds the form the
		// method returns with only the database changed.
		formCustomFunctionDAO.updateAuditState(id,auditState);
		List<FormCustomFunction> list = null;
		//更新缓存中的审核状态
		Long formId = ParamUtil.getLong(param, "formId", 0L);
		boolean isCap4 = true;  //标记是否是CAP4表单某个映射表的自定义函数
		// The CAP4 cache is checked first; isCap4 records which cache held the form so the
		// matching notification is sent.
		FormBean cap4Form = cap4FormCacheManager.getForm(formId);
		if(cap4Form != null){
			list = cap4Form.getCustomFunctionList();
		}else{
			com.rentedex.ctp.form.bean.FormBean form = formCacheManager.getForm(formId);
			if(form == null){
				LOGGER.error("表单被删除，"+formId);
				return;
			}
			list = form.getCustomFunctionList();
			isCap4 = false;
		}    		
		// Cache entries are patched and the notification sent only when the form's list is not
		// empty.
		if(Strings.isNotEmpty(list)){
			for(FormCustomFunction function : list){
				if(id.equals(function.getId())){
					function.setAuditState(auditState);
				}
			}
			// The legacy cache's list for the same formId is patched as well, even when the form
			// came from the CAP4 cache.
			list = formCacheManager.getFormCustomFunction(formId);
			if(Strings.isNotEmpty(list)){
				for(FormCustomFunction function : list){
					if(id.equals(function.getId())){
						function.setAuditState(auditState);
					}
				}
			}
    		//一处修改多处生效
			if(isCap4){
				// The message joins formId, function id and state with underscores, e.g. form 12,
				// function 34, state 1 gives "12_34_1".
				cap4FormCacheManager.sendNotification(formId+"_"+id+"_"+auditState, CAP4FormCache.FormCacheType.CustomFunction_Reload);
			}else{
				formCacheManager.sendNotification(formId+"_"+id+"_"+auditState, FormCache.FormCacheType.CustomFunction_Reload);
			}
            LOGGER.info("审核自定义函数："+formId+"_"+id+"_"+auditState);
		}
	}
	
	public void setFormCustomFunctionDAO(FormCustomFunctionDAO formCustomFunctionDAO) {
		this.formCustomFunctionDAO = formCustomFunctionDAO;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	
	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}
	
	@Override
	@AjaxAccess
    public FlipInfo selectCustomFuncByFlipInfo(FlipInfo fi, Map<String, Object> params)
            throws BusinessException {
	    // The DAO applies the filter and paging from fi and params.
	    List<FormCustomFunction> functionList =formCustomFunctionDAO.selectCustomFuncByFlipInfo(fi, params);
	    List<Map<String, Object>> resultList = new ArrayList<Map<String,Object>>();
	    if(Strings.isNotEmpty(functionList)){
	        for (FormCustomFunction func : functionList) {
	            Map<String, Object> rowMap = new HashMap<String, Object>();	            
	            rowMap.put("id", func.getId());
	            rowMap.put("formId", func.getFormId());
	            rowMap.put("functionName", func.getFunctionName());
	            rowMap.put("codeText", func.getCodeText());
	            rowMap.put("returnType", FormulaEnums.CustomFunctionType.getEnumByKey(func.getReturnType()).getText());
	            // As in customFunctionList, a null audit state is defaulted to AUDITEDPASS on the
	            // function object itself.
	            if(func.getAuditState() == null){
	            	func.setAuditState(Enums.FormCustomFuncAuditEnum.AUDITEDPASS.getKey());
	            }
	            Enums.FormCustomFuncAuditEnum auditEnum = Enums.FormCustomFuncAuditEnum.getAuditEnumByKey(func.getAuditState());
	            rowMap.put("auditState", auditEnum == null ? "" : auditEnum.getText());
	            Long formId = func.getFormId();
	            String formName = "";
	            Long ownerId = 0L;
	            Long ownerAccountId = 0L;
	            // Form name and owner come from the CAP4 cache first, then the legacy cache.
	            FormBean cap4Form = cap4FormCacheManager.getForm(formId);
	            if(cap4Form != null){
	            	formName = cap4Form.getFormName();
	            	ownerId = cap4FormCacheManager.getFormOwner(formId).getOwnerId();
	            	ownerAccountId = cap4FormCacheManager.getFormOwner(formId).getOrgAccountId();
	            }else{
	            	com.rentedex.ctp.form.bean.FormBean form = formCacheManager.getForm(formId);
	            	if(form == null){
	            		LOGGER.error("表单被删除，"+formId);
	            		// A function whose form is in neither cache produces no row, so a page can
	            		// hold fewer rows than the DAO returned.
	            		continue;
	            	}
	            	formName = form.getFormName();
	            	ownerId = formCacheManager.getFormOwner(formId).getOwnerId();
	            	ownerAccountId = formCacheManager.getFormOwner(formId).getOrgAccountId();
	            }
	            rowMap.put("formName", formName);
	            // Owner and account ids are turned into display names through the organization
	            // manager.
	            rowMap.put("ownerName", orgManager.getMemberById(ownerId).getName());
	            rowMap.put("ownerAccount", orgManager.getAccountById(ownerAccountId).getName());
	            resultList.add(rowMap);
            }
	    }
	    fi.setData(resultList);
	    return fi;
    }
	
	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}
	
	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}
}
