/*
 * Relays business template changes across cluster nodes. Each send method packs its arguments into
 * a map under fixed keys and passes that map to the form cache manager's sendNotification with its
 * own FormCacheType. Each receive method reads the same keys back out of the map and repeats the
 * file work on the local node. Most receivers reload templates through the template manager and
 * copy them from the base directory to the runtime directory; delete removes runtime directories
 * and template frames, and modify-config rewrites the template configuration. The sender and
 * receiver of each pair must agree on key names and value types.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAPBusinessTemplateClusterManagerImpl implements CAPBusinessTemplateClusterManager {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessTemplateClusterManagerImpl.class);

	/**
	 * Map keys shared by the send and receive sides of each notification; both sides read them
	 * from these constants, so they stay paired.
	 */
	private static final String BIZ_ID = "bizId";
	private static final String TYPE = "type";

	private static final String TEMPLATE_ID = "templateId";
	private static final String TEMPLATE_IDS = "templateIds";

	private static final String IS_EDIT = "isEdit";
	private static final String UPDATE_COLUMN = "updateColumn";
	private static final String UPDATE_ELEMENT = "updateElement";
	private static final String DATA_IDS = "dataIds";

	private static final String TEMPLATES = "templates";

	private CAPBusinessTemplateManager capBusinessTemplateManager;
	private CAP4FormCacheManager cap4FormCacheManager;

	@Override
	public void sendSaveEditableTemplate(Long templateId, boolean isEdit){
		Map<String, Object> clusterArgs = new HashMap<String, Object>(2);
		clusterArgs.put(TEMPLATE_ID, templateId);
		clusterArgs.put(IS_EDIT, isEdit);
		cap4FormCacheManager.sendNotification(clusterArgs, CAP4FormCache.FormCacheType.CustomTemplate_Save_Editable_Template);
	}
	@Override
	public void sendImportBusiness(Long newEggId){
		Map<String, Object> clusterArgs = new HashMap<String, Object>(1);
		clusterArgs.put(BIZ_ID, newEggId);
		cap4FormCacheManager.sendNotification(clusterArgs, CAP4FormCache.FormCacheType.CustomTemplate_Import_Business);
	}
	@Override
	public void sendCopyTemplate(Object object) {
	}

	@Override
	public void sendDeleteTemplate(Long bizId, List<CAPBusinessTemplate> capBusinessTemplates) {
		// Nothing is sent for a null or empty list. Each template is exported from a BO to a map,
		// and the biz id is sent as a string, so the receiver can rebuild each BO from the map
		// without loading it by id.
		if(Strings.isNotEmpty(capBusinessTemplates)){
			Map<String, Object> map = new HashMap<String, Object>(2);
			List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
			try {
				for(CAPBusinessTemplate template : capBusinessTemplates){
					CAPBusinessTemplateBO bo =new CAPBusinessTemplateBO();
					bo.importFromPO(template);
					mapList.add(bo.exportToJSon());
				}
				map.put(TEMPLATES, mapList);
				map.put(BIZ_ID,String.valueOf(bizId));
				cap4FormCacheManager.sendNotification(map, CAP4FormCache.FormCacheType.CustomTemplate_Delete_Template);
			} catch (BusinessException e) {
				LOGGER.error("sendDeleteTemplate error " + capBusinessTemplates.toString());
				LOGGER.error("sendDeleteTemplate error ", e);
			}
		}
	}

	@Override
	public void sendDownloadTemplate(Long bizId, List<String> clusterTemplateIds) {
		Map<String, Object> clusterArgs = new HashMap<String, Object>(2);
		clusterArgs.put(BIZ_ID, bizId);
		// The ids are sent as strings, and the receiver converts them to longs with
		// convertParamListStringToLong.
		clusterArgs.put(TEMPLATE_IDS, clusterTemplateIds);
		cap4FormCacheManager.sendNotification(clusterArgs, CAP4FormCache.FormCacheType.CustomTemplate_Download_Template);
	}

	@Override
	public void sendModifyConfig(List<Long> templateIds, boolean updateColumn, boolean updateElement) {
		Map<String, Object> clusterArgs = new HashMap<String, Object>();
		clusterArgs.put(TEMPLATE_IDS, templateIds);
		// Booleans travel as the TRUE/FALSE enum keys. receiveModifyConfig reads them back by
		// comparing with the TRUE key, so any other value counts as false.
		clusterArgs.put(UPDATE_COLUMN, updateColumn ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
		clusterArgs.put(UPDATE_ELEMENT, updateElement ? CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
		cap4FormCacheManager.sendNotification(clusterArgs, CAP4FormCache.FormCacheType.CustomTemplate_Modify_Config);
	}
	@Override
	public void sendRemoveCache(List<Long> dataIds, String name){
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put(DATA_IDS, dataIds);
		map.put(TYPE, name);
		cap4FormCacheManager.sendNotification(map, CAP4FormCache.FormCacheType.CustomTemplate_Remove_Cache);
	}

	@Override
	public void receiveSaveEditableTemplate(Object object) {
		// The object is expected to be the map built by sendSaveEditableTemplate; the cast is
		// unchecked.
		Map<String, Object> map = (Map<String, Object>) object;
		Long templateId = CAPParamUtil.getLong(map, TEMPLATE_ID);
		boolean isEdit = CAPParamUtil.getBoolean(map, IS_EDIT);
		// The template is reloaded by id and copied from base to runtime with the sender's isEdit
		// flag. An IOException is only logged, so the notification handling finishes without the
		// copy.
		CAPBusinessTemplateBO capBusinessTemplateBO = capBusinessTemplateManager.getCAPBusinessTemplateBOById(templateId);
		try {
			//复制到运行环境
			CAPBusinessUtil.copyTemplateFromBaseToRuntime(capBusinessTemplateBO, isEdit);
		} catch (IOException e) {
			LOGGER.error("saveEditableTemplate IOException.", e);
		}
	}
	@Override
	public void receiveImportBusiness(Object object) {
		Map<String, Object> map = (Map<String, Object>) object;
		Long bizId = CAPParamUtil.getLong(map, BIZ_ID);
		List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
		try {
			// All templates of the imported business are reloaded and copied with the bizId and a
			// true flag.
			CAPBusinessUtil.copyTemplatesFromBaseToRuntime(bizId, capBusinessTemplateBOS, true);
		} catch (IOException e) {
			LOGGER.error("importBusiness IOException.", e);
		}
	}
	@Override
	public void receiveCopyTemplate(Object object) {
		Map<String, Object> map = (Map<String, Object>) object;
		// Template ids arrive as strings and are converted to longs; the copy passes no bizId and
		// a false flag, unlike the import and download receivers.
		List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(map, TEMPLATE_IDS);
		List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplateBOsByIds(templateIds);
		try {
			CAPBusinessUtil.copyTemplatesFromBaseToRuntime(null, capBusinessTemplateBOS, false);
		} catch (IOException e) {
			LOGGER.error("copyTemplate IOException.", e);
		}
	}
	@Override
	public void receiveDeleteTemplate(Object object) {
		Map<String, Object> map = (Map<String, Object>) object;
		List<Map<String, Object>> mapList = (List<Map<String, Object>>) map.get(TEMPLATES);
		Long bizId = CAPParamUtil.getLong(map,BIZ_ID);
		int deleteDirCount = 0;
		// Client types are collected in a set so that, after all runtime directories are removed,
		// each client's template frame is deleted once for the business: three templates with
		// clients 1, 1 and 2 delete two frames.
		Set<Integer> set = new HashSet<Integer>();
		for(Map<String, Object> tempMap : mapList){
			CAPBusinessTemplateBO bo = new CAPBusinessTemplateBO();
			bo.importFromJSon(tempMap);
			// A map that yields no id is logged and skipped, and it adds nothing to the count or
			// the client set.
			if(bo.getId() == null){
				LOGGER.error("receiveDeleteTemplate bo is null " + tempMap);
				continue;
			}
			String runtimePath = CAPBusinessTemplateUtil.getTemplatePath("runtime", bo, false);
			//删除运行环境
			if(Strings.isNotEmpty(runtimePath)){
				FileUtil.deleteDirectory(runtimePath);
			}
			// The counter includes every template with an id, whether or not it had a runtime path
			// to delete.
			deleteDirCount++;
			set.add(Integer.valueOf(bo.getClient()));
		}
		Iterator<Integer> clientIt = set.iterator();
		while(clientIt.hasNext()){
			int clientType = clientIt.next();
			CAPBusinessUtil.deleteTemplateFrame(bizId, clientType);
		}
		LOGGER.info("receiveDeleteTemplate delete " + deleteDirCount);
	}
	@Override
	public void receiveDownloadTemplate(Object object) {
		Map<String, Object> map = (Map<String, Object>) object;
		Long bizId = CAPParamUtil.getLong(map, BIZ_ID);
		List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(map, TEMPLATE_IDS);
		List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplateBOsByIds(templateIds);
		try {
			// Same copy as the import receiver, but only for the listed template ids under the
			// given business.
			CAPBusinessUtil.copyTemplatesFromBaseToRuntime(bizId, capBusinessTemplateBOS, true);
		} catch (IOException e) {
			LOGGER.error("cluster method downloadTemplate is IOException . ", e);
		}
	}
	
	@Override
	public void receiveModifyConfig(Object object) {
		Map<String, Object> map = (Map<String, Object>) object;
		LOGGER.info("cluster method modifyConfig params " + map.toString());
		// Here templateIds are cast directly to List<Long> rather than converted from strings, and
		// the template manager is looked up from the application context instead of taken from the
		// injected field.
		List<Long> templateIds = (List<Long>) map.get(TEMPLATE_IDS);
		String updateColumn = (String)map.get(UPDATE_COLUMN);
		String updateElement = (String)map.get(UPDATE_ELEMENT);
		CAPBusinessTemplateManager capBusinessTemplateManager = (CAPBusinessTemplateManager) AppContext.getBean("capBusinessTemplateManager");
		// The string flags become booleans by comparison with the TRUE key; the final argument is
		// always false from this path.
		capBusinessTemplateManager.rewriteTemplateConfig(templateIds, CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(updateColumn), CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(updateElement), false);
	}
	public void setCapBusinessTemplateManager(
			CAPBusinessTemplateManager capBusinessTemplateManager) {
		this.capBusinessTemplateManager = capBusinessTemplateManager;
	}
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

}
