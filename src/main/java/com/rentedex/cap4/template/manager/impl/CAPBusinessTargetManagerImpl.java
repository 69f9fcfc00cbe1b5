/*
 * Builds the data for a business-target column element from a request map and returns a result map
 * holding a code (1000 success, 1001 missing parameter, 1002 BusinessException), a message and the
 * data. The calculated-number type reads a report index value after a report permission check on
 * the current user. Every other type gathers the flow template ids for a business, either passed
 * in or found by walking the business's forms, and counts the current user's collaboration affairs
 * in the state that the type selects. All collaborators arrive through setters and must be set
 * before getColumnElementData runs.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.enums.ColQueryCondition;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.StringUtils;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.CAPBusinessTargetManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.report.engine.bean.ReportIndexResult;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPBusinessTargetManagerImpl extends AbstractColumnElementDataManager implements CAPBusinessTargetManager {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessTargetManagerImpl.class);
    private BusinessManager businessManager4;
    private CollaborationApi collaborationApi;
    private ReportApi reportApi;
    private CAP4FormCacheManager cap4FormCacheManager;
    private TemplateManager templateManager;
    
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getColumnElementData(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String type = (String) params.get("type");
		// A blank or missing type is rejected before any lookup, with code 1001 and the parameter
		// name in the message; appId, indexId and bussId below follow the same pattern.
		if(Strings.isBlank(type))
		{
			result.put("code", "1001");
			result.put("message", String.format("this param %s is null!","type"));
			
			return result;
		}
		
		try 
		{
			Map<String, Object> data = new HashMap<String, Object>();
			// The calculated-number branch reads a report index value instead of counting affairs.
			if(CAPBusinessEnum.DataSource.CACL_NUM.getKey().equals(type))
			{
				String appId = (String) params.get("appId");
				if(Strings.isBlank(appId))
				{
					result.put("code", "1001");
					result.put("message", String.format("this param %s is null!","appId"));
					
					return result;
				}
				
				// Long.valueOf throws NumberFormatException for a non-numeric appId, and the
				// BusinessException handler below does not catch that. When checkAuth returns
				// false, data stays empty and the result still carries code 1000.
				if(this.reportApi.checkAuth(Long.valueOf(appId), AppContext.currentUserId())){
					String indexId = (String) params.get("indexId");
					if(Strings.isBlank(indexId))
					{
						result.put("code", "1001");
						result.put("message", String.format("this param %s is null!","indexId"));
						
						return result;
					}
					
					// The report API takes a list, so the single index id is wrapped in one, and
					// only the first returned result is used.
					List<Long> indesIds = new ArrayList<Long>();
					indesIds.add(Long.valueOf(indexId));
					List<ReportIndexResult> reportIndexResults  = this.reportApi.findReportIndexResult(indesIds);
					data.put("name", params.get("name"));
					if(reportIndexResults.size() > 0)
					{
						ReportIndexResult reportIndexResult = reportIndexResults.get(0);
						data.put("realValue", reportIndexResult.getRealValue());
						data.put("display", reportIndexResult.getDisplay());
						data.put("originalField", reportIndexResult.getOriginalField());
					}
					else{
						data.put("realValue", null);
						data.put("display", null);
						data.put("originalField", null);
					}
				}
			}
			else{
				// Every non-report type counts collaboration affairs over the flow templates that
				// use the business given by bussId.
				String bussId = (String) params.get("bussId");
				if(Strings.isBlank(bussId))
				{
					result.put("code", "1001");
					result.put("message", String.format("this param %s is null!","bussId"));
					
					return result;
				}
				//所有使用此业务应用的流程模板Ids
				String templeteIds = "";
				StringBuilder templeteIdSb = new StringBuilder();
				String templateId = (String) params.get("appId");
				// Without an appId the template ids come from the business's forms. Only process
				// forms contribute, and each of their templates appends "id," to the builder: ids
				// 5 and 7 give "5,7,", which replaceLast trims to "5,7".
				if(Strings.isBlank(templateId))
				{
					List<CAPFormDefinition> formList=businessManager4.getCAP4FormByBizId(Long.valueOf(bussId));
					for(CAPFormDefinition formDefine:formList){
						FormBean fb=cap4FormCacheManager.getForm(formDefine.getId());
						if(Enums.FormType.processesForm.getKey()==fb.getFormType()){
							List<CtpTemplate> templateList = templateManager.getCtpTemplates(fb.getId(), false);
							for (CtpTemplate ctpTemplate : templateList) {
								templeteIdSb.append(ctpTemplate.getId()).append(",");
							}
						}
					}
					templeteIds = StringUtils.replaceLast(templeteIdSb.toString(), ",", "");
				}
				else{
					// A given appId is used directly as the template id string.
					templeteIds = templateId;
				}
				// With no template ids there is nothing to count, so data gets only "data" = "0"
				// and no name or value keys.
				if(Strings.isBlank(templeteIds))
				{
					data.put("data", "0");
				}
				else{
					// The condition map, keyed by ColQueryCondition names, limits the count to
					// these templates and the current user; the state key is added per type below.
					Map<String,String> requestMap = new HashMap<String, String>();
					requestMap.put(ColQueryCondition.templeteIds.name(), templeteIds);
					requestMap.put(ColQueryCondition.currentUser.name(), String.valueOf(AppContext.currentUserId()));
					
					int total = 0;
					// Each list type sets its display name and matching affair state before the
					// same count call. A type that matches none of them leaves total at 0 and adds
					// no name.
					if(CAPBusinessEnum.DataSource.LISTPENDING_NUN.getKey().equals(type))
					{
						data.put("name", CAPBusinessEnum.DataSource.LISTPENDING_NUN.getName());
						requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_pending.getKey()));
						total = this.collaborationApi.getColAffairsCountByCondition(requestMap);
					}
					else if(CAPBusinessEnum.DataSource.LISTSENT_NUN.getKey().equals(type)){
						data.put("name", CAPBusinessEnum.DataSource.LISTSENT_NUN.getName());
						requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_sent.getKey()));
						total = this.collaborationApi.getColAffairsCountByCondition(requestMap);
					}
					else if(CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getKey().equals(type)){
						data.put("name", CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getName());
						requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_waitSend.getKey()));
						total = this.collaborationApi.getColAffairsCountByCondition(requestMap);
					}
					else if(CAPBusinessEnum.DataSource.LISTDONE_NUN.getKey().equals(type)){
						data.put("name", CAPBusinessEnum.DataSource.LISTDONE_NUN.getName());
						requestMap.put(ColQueryCondition.state.name(), String.valueOf(StateEnum.col_done.getKey()));
						total = this.collaborationApi.getColAffairsCountByCondition(requestMap);
					}
					// The count goes out as both the real and the display value, and originalField
					// marks it as a decimal shown as text, so callers get the same keys as in the
					// report branch.
					data.put("realValue", String.valueOf(total));
					data.put("display", String.valueOf(total));
					Map<String, Object> originalField = new HashMap<String, Object>();
					originalField.put("dbType", "DECIMAL");
					originalField.put("comType", "TEXT");
					
					data.put("originalField", originalField);
				}
			}
			
			result.put("code", "1000");
			result.put("message", "the operation is success!!!");
			result.put("data", data);
		} 
		catch (BusinessException e) {            
            LOGGER.error("CAPBusinessTargetManagerImpl.BusinessException, params = " + params.toString(), e);
            result.put("code", "1002");
			result.put("message", String.format("%s option exception!", "CAPBusinessTargetManagerImpl.BusinessException"));
        }
		
		return result;
	}
	@Override
	public String getClassId() {
		return String.valueOf(CAPBusinessEnum.ColumnType.BUSINESS_TARGET.getType());
	}
    public void setBusinessManager4(BusinessManager businessManager4){
    	this.businessManager4=businessManager4;
    }
	public void setCollaborationApi(CollaborationApi collaborationApi) {
		this.collaborationApi = collaborationApi;
	}

	public void setReportApi(ReportApi reportApi) {
		this.reportApi = reportApi;
	}
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager){
		this.cap4FormCacheManager=cap4FormCacheManager;
	}
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}
}
