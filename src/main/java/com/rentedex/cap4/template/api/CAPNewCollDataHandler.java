/*
 * Supplies, under the handler name "CAP", the parts a new collaboration needs: its parameters,
 * subject, HTML body and attachments. getParams builds the parameter map that the other methods
 * receive. getSubject reads that map's sourceId entry back as the report design id.
 */
package com.rentedex.cap4.template.api;

import com.rentedex.apps.collaboration.api.NewCollDataHandler;
import com.rentedex.cap4.template.service.CAPScreenCaptureService;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.content.mainbody.MainbodyType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * CAP发起A8流程
 */
public class CAPNewCollDataHandler extends NewCollDataHandler {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPNewCollDataHandler.class);
	
	private ReportApi reportApi;
	private CAPScreenCaptureService capScreenCaptureService;
	private static final String SOURCE_ID = "sourceId";
	private static final String TITLE = "title";
	private static final String TYPE = "type";
	
	@Override
	public String getHandlerName() {
		return "CAP";
	}
	
	/**
	 * 获取相关触发参数
	 */
	@Override
	public Map<String, Object> getParams(String sourceId, String extendInfo) {
		Map<String, Object> extendMap;
		if(Strings.isBlank(extendInfo)) {
			extendMap = new HashMap<String, Object>();
		} else {
			// Any sourceId in the JSON is replaced below. For example, extendInfo {"type":"a"}
			// with sourceId "7" gives {type=a, sourceId=7}.
			extendMap = (Map<String, Object>)JSONUtil.parseJSONString(extendInfo);
		}
		
		//放入通用属性
		extendMap.put(SOURCE_ID, sourceId);
		return extendMap;
	}
	
	@Override
	public String getSubject(Map<String, Object> params) {
		Long sourceId = CAPParamUtil.getLong(params, SOURCE_ID);
		String subject = null;
		try {
			//获取到具体的参数后，添加到查询参数
			Map<String, Object> findDesignParam = new HashMap<String, Object>();
			findDesignParam.put("designId", sourceId);
			
			// Looks up the design by id without a permission check. String.valueOf below turns a
			// missing title into the text "null", while an empty result or a BusinessException
			// leaves the subject null.
			List<Map<String, Object>> reports = reportApi.findDesignWithoutAuth(findDesignParam);
			//只需要获取第一个即可
			if(reports != null && reports.size()>=1){
				subject = String.valueOf(reports.get(0).get(TITLE));
			}
			
		} catch (BusinessException e) {
			LOGGER.error("getSubject is exception .",e);
		}
		return subject;
	}
	
	@Override
	public int getBodyType(Map<String, Object> params) {
		return MainbodyType.HTML.getKey();
	}

	@Override
	public String getBodyContent(Map<String, Object> params) {
		// The body is whatever the screen capture service renders from the same parameter map,
		// sent as HTML as getBodyType declares.
		String body = capScreenCaptureService.doScreenCapture(params);
		return body;
	}
	
	@Override
	public List<Attachment> getAttachments(Map<String, Object> params) {
		return super.getAttachments(params);
	}
	
	public void setReportApi(ReportApi reportApi) {
		this.reportApi = reportApi;
	}

	public void setCapScreenCaptureService(
			CAPScreenCaptureService capScreenCaptureService) {
		this.capScreenCaptureService = capScreenCaptureService;
	}
	
}
