/*
 * Answers the report engine's questions about custom templates of report designs: whether one
 * exists, copying one to a new design, and reading the PC and mobile template settings. Each entry
 * point first maps the design type to a template type with getDesignType. An unmapped type makes
 * hasCustomTemplate return false and makes the other two throw a BusinessException. Data access
 * goes to the template and download managers set through the setters.
 */
package com.rentedex.cap4.template.api;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPDownloadBaseManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.interfaces.CapTemplateApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;

public class CAPReportTemplateApiImpl implements CapTemplateApi {

	private static final Log logger = CtpLogFactory.getLog(CAPReportTemplateApiImpl.class);
	
	private CAPBusinessTemplateManager capBusinessTemplateManager;

	private CAPDownloadBaseManager capDownloadBaseManager;
	
	/**
	 * 判断是否存在自定义模板
	 */
	@Override
	public boolean hasCustomTemplate(Long bizId, Long designId, String designType, String platform) {
		
		Integer type = getDesignType(designType);
		if(type == null) return false;
		if(platform == null) {//不传入终端类型则只判断至少存在PC或移动的任意一端存在自定义模板
			return capBusinessTemplateManager.isUseCustomTemplate(bizId, designId, type);
		} else {//存在即表示该所登录的终端是否存在自定义模板
			// Only the exact string "PC" selects the PC client; any other non-null platform, such
			// as "pc", is treated as mobile.
			int clientType = "PC".equals(platform) ? CAPBusinessEnum.Platform.PC.getType() : CAPBusinessEnum.Platform.MOBILE.getType();
			return capBusinessTemplateManager.isUseCustomTemplate(bizId, designId, type, clientType);
		}
	}
	
	/**
	 * 复制报表模板到新报表中
	 */
	@Override
	public void reportTemplateSaveAsNew(Long bizId, Long oldDataId, Long newDataId, String designType) throws BusinessException {
		Integer type = getDesignType(designType);
		if(type == null) throw new BusinessException("type not support");
		
		long startDate = System.currentTimeMillis();
		capDownloadBaseManager.reportTemplateSaveAsNew(bizId, oldDataId, newDataId, type);
		// Logs the copy's elapsed time in milliseconds, measured around the manager call only.
		logger.info("reportTemplateSaveAsNew bizId:" + bizId + ", newId:" + newDataId + ", use time: " + (System.currentTimeMillis()-startDate) + " MS");
	}
	
	/**
	 * QUERY maps to the query template type. MULTSTATS, STATISTICS and SCHEDULEDSTATS all map to
	 * the calculation type. Anything else, including null, gives null.
	 */
	private Integer getDesignType(String designType) {
		Integer type = null;
		if(ReportConstants.DesignType.QUERY.name().equals(designType)) {
			type = CAPBusinessEnum.TemplateType.TP_QUERY.getType();
		} else if(ReportConstants.DesignType.MULTSTATS.name().equals(designType) || ReportConstants.DesignType.STATISTICS.name().equals(designType) || ReportConstants.DesignType.SCHEDULEDSTATS.name().equals(designType)) {
			type = CAPBusinessEnum.TemplateType.TP_CACL.getType();
		}
		return type;
	}

	@Override
	public Map<String, Object> getReportTemplateConfig(Long designId, String designType) throws BusinessException {
		Map<String, Object> tplMap = new HashMap();
		int clientType = CAPBusinessEnum.Platform.PC.getType();
		
		// A designType that getDesignType does not map is rejected, as in reportTemplateSaveAsNew.
		Integer type = getDesignType(designType);
		if(type == null) throw new BusinessException("type not support");
		int templateType = type;
		// The PC and mobile lookups sit in separate try blocks, so a logged failure in the PC part
		// still lets the mobile part run. The map may therefore come back partly filled or empty.
		try{
			CAPBusinessTemplate template = capBusinessTemplateManager.getCAPBusinessTemplateByPathIdAndTypeAndClient(designId, templateType, clientType);
			// goodId and goodName are added only when a PC template record exists.
			if(null!=template){
				tplMap.put("goodId", template.getGoodId());
				tplMap.put("goodName", template.getName());
			}
			
			// tplName comes from the name of the first "columns" entry in the template's config
			// under the "base" path. A missing config or an empty list leaves the key out.
			String configPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base", clientType, templateType, designId.toString(), null);
			Map<String, Object> cfg = CAPBusinessUtil.readConfigJSON(configPath);
			if(null!=cfg){
				List<Map<String, Object>> list = (List<Map<String, Object>>) cfg.get("columns");
				if(CollectionUtils.isNotEmpty(list)){
					String name = MapUtils.getString(list.get(0), "name");
					tplMap.put("tplName", name);
				}
			}
		} catch(Exception e) {
			logger.error("获取cap4模板报表pc模板出错" + designId , e);
		}
		
		
		try{
			// The mobile client goes through the same steps, writing the m-prefixed keys mGoodId,
			// mGoodName and mTplName.
			clientType = CAPBusinessEnum.Platform.MOBILE.getType();
			CAPBusinessTemplate template = capBusinessTemplateManager.getCAPBusinessTemplateByPathIdAndTypeAndClient(designId, templateType, clientType);
			if(null!=template){
				tplMap.put("mGoodId", template.getGoodId());
				tplMap.put("mGoodName", template.getName());
			}
			
			String configPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base", clientType, templateType, designId.toString(), null);
			Map<String, Object> cfg = CAPBusinessUtil.readConfigJSON(configPath);
			if(null!=cfg){
				List<Map<String, Object>> list = (List<Map<String, Object>>) cfg.get("columns");
				if(CollectionUtils.isNotEmpty(list)){
					String name = MapUtils.getString(list.get(0), "name");
					tplMap.put("mTplName", name);
				}
			}
		}catch(Exception e){
			logger.error("获取cap4模板报表移动模板出错" + designId , e);
		}
		return tplMap;
	}
	
	public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
		this.capBusinessTemplateManager = capBusinessTemplateManager;
	}
	public void setCapDownloadBaseManager(CAPDownloadBaseManager capDownloadBaseManager) {
		this.capDownloadBaseManager = capDownloadBaseManager;
	}

}
