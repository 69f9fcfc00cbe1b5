/*
 * Adapts form records to the IndexEnable full-text index contract under the form application
 * category. The per-record calls (getIndexInfo, findSourceInfo, isShowIndexSummary) ask the
 * FormIndex4UnFlow bean for a map holding the record's formId, a FormIndexModuleType handler and a
 * moduleType key, then delegate to that handler. The resume calls instead query the mainbody
 * manager for FORM-type content created between two dates, either counting it or paging its module
 * ids. capFormManager must be injected before getIndexInfo runs.
 */
package com.rentedex.ctp.form.modules.index;

import com.rentedex.apps.index.bo.AuthorizationInfo;
import com.rentedex.apps.index.bo.IndexInfo;
import com.rentedex.apps.index.manager.IndexEnable;
import com.rentedex.ctp.cap.api.bean.CAPFormBean;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.content.mainbody.MainbodyType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormIndex4Form implements IndexEnable
{
	private static final Log			log	= CtpLogFactory.getLog(FormIndex4Form.class);

	private FormCacheManager			formCacheManager;

	private CAPFormManager capFormManager;
	
	public CAPFormManager getCapFormManager()
	{
		return capFormManager;
	}
	
	public void setCapFormManager(CAPFormManager capFormManager)
	{
		this.capFormManager = capFormManager;
	}
	
	@Override
	public Integer getAppEnumKey()
	{
		return ApplicationCategoryEnum.form.getKey();
	}
	
	@Override
	public IndexInfo getIndexInfo(Long id) throws BusinessException
	{
		FormIndex4UnFlow formIndex4UnFlow = ((FormIndex4UnFlow) AppContext.getBean("formIndex4UnFlow"));
		// The returned map carries "formId", "formIndex" and "moduleType", and is null when no
		// record matches the id.
		Map<String, Object> map=formIndex4UnFlow.findFormIndexModuleType(id,true);
	
		IndexInfo info = new IndexInfo();
		// Fallback entry returned whenever the record or its form cannot be resolved: it carries
		// the id as both entity and title, the form category, and the current user as the only
		// owner.
		IndexInfo info4Null = new IndexInfo();
		info4Null.setEntityID(id);
		info4Null.setAppType(ApplicationCategoryEnum.form);
		info4Null.setTitle(String.valueOf(id));
		AuthorizationInfo ai = new AuthorizationInfo();
		List<Long> authList = new ArrayList<Long>();
		authList.add(AppContext.currentUserId());
		ai.setOwner(authList);
		info4Null.setAuthorizationInfo(ai);
		
		if(map==null){
			log.info("全文检索入库异常，未找到对应数据。Id=" + id);
			return info4Null;
		}
		String formIdStr = String.valueOf(map.get("formId"));
		// String.valueOf turns a missing formId into the text "null", so that and a blank value
		// both become "0"; for example, an absent formId leads to getForm(0).
		if(Strings.isBlank(formIdStr)||"null".equals(formIdStr)){
			formIdStr = "0";
		}
		Long formId = Long.valueOf(formIdStr);
		CAPFormBean capFormBean = capFormManager.getForm(formId);
		if(null == capFormBean)
		{
			log.info("全文检索入库异常，表单不存在或已被删除。formId = " + formId);
			return info4Null;
		}
		FormIndexModuleType formIndex = (FormIndexModuleType) map.get("formIndex");
		// The map must hold moduleType as an Integer, because the cast unboxes it into an int.
		int moduleType=(int)map.get("moduleType");
		// Without a handler the empty IndexInfo from above is returned, not the fallback entry.
		if(formIndex!=null){
			info = (IndexInfo)formIndex.getIndexInfo(id,ModuleType.getEnumByKey(moduleType));
		}
		return info;
	}
	
	@Override
	public Integer findIndexResumeCount(Date starDate, Date endDate) throws BusinessException
	{
		int count = 0;

		MainbodyManager contentManager = (MainbodyManager) AppContext.getBean("ctpMainbodyManager");
		
		FormIndex4UnFlow formIndex4UnFlow = ((FormIndex4UnFlow) AppContext.getBean("formIndex4UnFlow"));
		List<ModuleType> typeList=formIndex4UnFlow.getAllModuleType();
		// Counting covers every module type FormIndex4UnFlow reports, and a null or empty list
		// adds nothing to the total.
		for(ModuleType type:typeList){
			List<CtpContentAll> list = contentManager.getContentListByCreateTime(type, MainbodyType.FORM.getKey(), starDate,
					endDate);
			if (list != null && !list.isEmpty())
			{
				count += list.size();
			}
		}
		

		return count;
	}
	
	@Override
	public List<Long> findIndexResumeIDList(Date starDate, Date endDate, Integer firstRow, Integer pageSize) throws BusinessException
	{
		List<Long> resultList = new ArrayList<Long>();
		MainbodyManager contentManager = (MainbodyManager) AppContext.getBean("ctpMainbodyManager");
		List<CtpContentAll> contentList = new LinkedList<CtpContentAll>();

        Map<String, Object> param = new HashMap<String, Object>();
        
        // Paging is restricted to these three module types, while findIndexResumeCount sums over
        // getAllModuleType.
        List<Integer> queryType = new ArrayList<Integer>();
        queryType.add(ModuleType.collaboration.getKey());
        queryType.add(ModuleType.unflowBasic.getKey());
        queryType.add(ModuleType.unflowInfo.getKey());
        param.put("moduleType", queryType);
        param.put("contentType", MainbodyType.FORM.getKey());
        param.put("starDate", starDate);
        param.put("endDate", endDate);

        // Converts a zero-based row offset into a one-based page number. For firstRow 40 and
        // pageSize 20 this gives page 3, and firstRow 30 rounds down to page 2. A pageSize of 0
        // throws ArithmeticException.
        int page = (firstRow / pageSize) + 1;

        FlipInfo flipInfo = new FlipInfo(page, pageSize);

        contentList = contentManager.getContentListByFlipInfo(flipInfo, param);
		for (CtpContentAll contentAll : contentList)
		{
			// The result holds one module id per content row, in the order the manager returns
			// them.
			resultList.add(contentAll.getModuleId());
		}
		return resultList;
	}
	
	@Override
	public Map<String, Object> findSourceInfo(Long id) throws BusinessException
	{
		FormIndex4UnFlow formIndex4UnFlow = ((FormIndex4UnFlow) AppContext.getBean("formIndex4UnFlow"));
		Map<String, Object> map=formIndex4UnFlow.findFormIndexModuleType(id,true);
		Map<String, Object> resultMap=new HashMap<String, Object>();
		// An unresolved record yields an empty map rather than null.
		if(map==null){
			return resultMap;
		}
		FormIndexModuleType formIndex = (FormIndexModuleType) map.get("formIndex");
		if(formIndex!=null){
			resultMap=formIndex.findSourceInfo(id);
		}
		return resultMap;
	}
	
	public FormCacheManager getFormCacheManager()
	{
		return formCacheManager;
	}
	
	public void setFormCacheManager(FormCacheManager formCacheManager)
	{
		this.formCacheManager = formCacheManager;
	}

	@Override
	public boolean isShowIndexSummary(Long id,Map<String, String> extendProperties) throws BusinessException {
		// extendProperties must not be null. A formType hint decides without any lookup: "unFlow"
		// and "cap4UnflowForm" give false, and any other non-null value gives true.
		String formType = extendProperties.get("formType");
		if(formType!=null){
			if("unFlow".equals(formType)||"cap4UnflowForm".equals(formType)){
				//formType 表单类型 unFlow:旧表单 cap4UnflowForm:单据
				return false;
			}
			return true;
		}
		FormIndex4UnFlow formIndex4UnFlow = ((FormIndex4UnFlow) AppContext.getBean("formIndex4UnFlow"));
		Map<String, Object> map=formIndex4UnFlow.findFormIndexModuleType(id,true);
		// Records that cannot be resolved, or that have no handler, default to showing the
		// summary.
		if(map==null){
			return true;
		}
		FormIndexModuleType formIndex = (FormIndexModuleType) map.get("formIndex");
		if(formIndex!=null){
			return formIndex.isShowIndexSummary();
		}
		return true;
	}
	
}
