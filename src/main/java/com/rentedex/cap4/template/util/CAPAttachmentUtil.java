/*
 * Converts form attachments between stored Attachment objects and the string maps the front end
 * exchanges, copies them onto new references, and merges stored attachments into a form bean's
 * session store. The copy path starts in the overload that takes a source subReference. It loads
 * that subReference's attachments, drops non-form categories, and passes the rest to the list
 * overload. That overload clones each attachment, and its file unless it is a document type,
 * stamps new ids and references, then either persists the batch or parks it in the form bean's
 * session under the subReference. Managers are looked up from AppContext on each call, and the
 * class holds no state besides its logger.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.Constants;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.po.filemanager.V3XFile;
import com.rentedex.ctp.common.security.SecurityHelper;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAPAttachmentUtil {
	
	private static final Log LOGGER = CtpLogFactory.getLog(CAPAttachmentUtil.class);
	
	/**
	 * Copies the given attachments onto newReference and a subReference, returning the
	 * subReference used, or null when any step throws.
	 */
	public static Long copyAttachment(FormDataMasterBean formDataMasterBean, 
			FormFieldBean formFieldBean,
			Long newReference,
			Long newSubReference,
			List<Attachment> attachments,
			boolean saveDb) {
		AttachmentManager attachmentManager = (AttachmentManager)AppContext.getBean("attachmentManager");
		FileManager fileManager = (FileManager)AppContext.getBean("fileManager");
		
		// A null or empty list returns newSubReference untouched, even when it is null, so no
		// subReference is generated.
		if(Strings.isEmpty(attachments)){
			return newSubReference;
		}
		
		//处理附件
		try {
			// For fields that are not map photos, a missing target subReference falls back to the
			// field's current value, e.g. value "12345" gives 12345L, and only then to a fresh
			// UUID. A non-numeric value throws here and is caught below, returning null.
			if(!formFieldBean.isMapPhoto() && newSubReference == null){
				Object value = formDataMasterBean.getFieldValue(formFieldBean.getName());
				newSubReference = value == null ? null : Long.valueOf(String.valueOf(value));
				if(newSubReference == null){
					newSubReference = UUIDLong.longUUID();
				}
			}
			// One timestamp is shared by every copy in the batch.
			Date now = new Date();
			List<Attachment> newAttachments = new ArrayList<Attachment>();
			for(Attachment attachment : attachments){
				Attachment newAttachment = (Attachment)attachment.clone();
				
				Long newFileId;
				// Document-type attachments keep pointing at the source file id; every other type
				// gets its own cloned file.
				if(attachment.getType() == Constants.ATTACHMENT_TYPE.DOCUMENT.ordinal() 
						|| attachment.getType() == Constants.ATTACHMENT_TYPE.FormDOCUMENT.ordinal()){
					// 文档类附件直接共享原文件
					newFileId = attachment.getFileUrl();
				}
				else{
					// The flag passed is the inverse of saveDb, so session-bound copies and
					// persisted copies clone their files with opposite settings.
					V3XFile file = fileManager.clone(attachment.getFileUrl(), !saveDb);
					newFileId = file.getId();
				}
				// A fresh id keeps the copy from colliding with the source row, which the clone
				// would otherwise share.
				newAttachment.setNewId();
				newAttachment.setFileUrl(newFileId);
				newAttachment.setReference(newReference);
				newAttachment.setSubReference(newSubReference);
				newAttachment.setCreatedate(now);
				newAttachment.setCategory(ApplicationCategoryEnum.cap4Form.getKey());
				newAttachments.add(newAttachment);
			}
			// Persisted copies are created in one batch after the loop. Session copies are stored
			// under the string form of the subReference that is returned.
			if(saveDb){
				attachmentManager.create(newAttachments);
			}
			else{
				formDataMasterBean.putSessionAttachments(String.valueOf(newSubReference), newAttachments);
			}
		} catch (Exception e) {
			LOGGER.error("copyAttachment exception ", e);
			newSubReference = null;
		}
		return newSubReference;
	}
	
	/**
	 * Acts only for attachment fields with a non-null source subReference. Any other call returns
	 * newSubReference as passed.
	 */
	public static Long copyAttachment(FormDataMasterBean formDataMasterBean, 
			FormFieldBean formFieldBean,
			Long subReference,
			Long newReference,
			Long newSubReference,
			boolean saveDb) {
		//附件字段，复制其附件
		if(formFieldBean.isAttachment() && subReference != null){
			AttachmentManager attachmentManager = (AttachmentManager)AppContext.getBean("attachmentManager");
			List<Long> subReferences = new ArrayList<Long>();
			subReferences.add(subReference);
			// The manager lookup takes a list, so the single subReference is wrapped in a
			// one-element list.
			List<Attachment> attachments = attachmentManager.getBySubReference(subReferences);
			//排除非表单分类的附件
			if(Strings.isNotEmpty(attachments)){
				Iterator<Attachment> iterator = attachments.iterator();
				while(iterator.hasNext()){
					Attachment attachment = iterator.next();
					//保留 表单
					if(attachment.getCategory() == null || !(attachment.getCategory() == ApplicationCategoryEnum.cap4Form.getKey()
							 || attachment.getCategory() == ApplicationCategoryEnum.form.getKey())){
						iterator.remove();
					}
				}
			}
			// If filtering leaves nothing, the list overload returns newSubReference unchanged
			// without generating one.
			newSubReference = copyAttachment(formDataMasterBean, formFieldBean, newReference, newSubReference, attachments, saveDb);
		}
		return newSubReference;
	}
	
	/**
	 * 表单moduleId改变时，重新处理转发附件
	 * @param jsonObjectMap
	 * @param moduleId
	 */
	public static void resetForwardAttachmentForCreate(Map<String, Object> jsonObjectMap, Long moduleId) {
		// Assumes data and tableInfo exist; only formmain and the nested lists are null-checked.
		// Every map-valued field on the main table and on each sub-table line is handed to the
		// field rewrite helper.
		Map<String, Object> dataMap = (Map<String, Object>)jsonObjectMap.get("data");
		Map<String, Object> tableInfo = (Map<String, Object>)dataMap.get("tableInfo");
		Map<String, Object> formmain = (Map<String, Object>)tableInfo.get("formmain");
		if(formmain != null && !formmain.isEmpty()){
			Map<String, Object> formmainfieldInfo = (Map<String, Object>)formmain.get("fieldInfo");
			if(formmainfieldInfo != null && !formmainfieldInfo.isEmpty()){
				Iterator<String> iterator = formmainfieldInfo.keySet().iterator();
				String key;
				while (iterator.hasNext()){
					key = iterator.next();
					if(formmainfieldInfo.get(key) instanceof Map) {
						resetForwardAttachmentWithFieldData( (Map<String, Object>)formmainfieldInfo.get(key), moduleId);
					}
				}
			}
		}
		
		List<Map<String, Object>> formsons = CAPParamUtil.getParamsListByKey(tableInfo,"formson");
		// The whole sub-table pass is skipped when the list is empty or its first element is null.
		if(null!= formsons && formsons.size()>0&&formsons.get(0) != null){
			for (Map<String, Object> formson : formsons) {
				if(formson != null && !formson.isEmpty()){
					List<Map<String, Object>> dataSubLineInfos = CAPParamUtil.getParamsListByKey(formson,"dataSubLineInfos");
					if(null!= dataSubLineInfos && dataSubLineInfos.size()>0&&dataSubLineInfos.get(0) != null){
						for (Map<String, Object> subLine : dataSubLineInfos) {
							if(subLine != null && !subLine.isEmpty()){
								Iterator<String> iterator = subLine.keySet().iterator();
								String key;
								while (iterator.hasNext()){
									key = iterator.next();
									if(subLine.get(key) instanceof Map) {
										resetForwardAttachmentWithFieldData( (Map<String, Object>)subLine.get(key), moduleId);
									}
								}
							}
						}
						// Writes the rewritten line list back under its key; the maps inside were
						// changed in place.
						formson.put("dataSubLineInfos", dataSubLineInfos);
					}
				}
			}
			tableInfo.put("formson", formsons);
		}
	}

	/**
	 * Rewrites one field's attachmentInfo so that base info and every entry point at moduleId.
	 * Fields without attachmentInfo are left alone.
	 */
	private static void resetForwardAttachmentWithFieldData(Map<String, Object> jsonObjectMap, Long moduleId) {
		if(jsonObjectMap == null || jsonObjectMap.get("attachmentInfo") == null){
			return;
		}
		Map<String, Object> attachmentInfo = (Map<String, Object>)jsonObjectMap.get("attachmentInfo");
		List<Map<String, String>> attachmentInfos = CAPParamUtil.getParamsListByKey(attachmentInfo, "attachmentInfos");
		Map<String, String> baseAttachmentInfo = (Map<String, String>)attachmentInfo.get("baseAttachmentInfo");
		// Entries are rewritten only when the list's first element is non-null and base info
		// exists. Base info's reference becomes the string form of moduleId.
		if(attachmentInfos != null && attachmentInfos.size()>0&&attachmentInfos.get(0) != null && baseAttachmentInfo != null){
			baseAttachmentInfo.put("reference", String.valueOf(moduleId));
			for (Map<String, String> attachmentMap : attachmentInfos) {
				if(attachmentMap == null || attachmentMap.isEmpty()){
					continue;
				}
				// Type and category come from base info rather than from the entry, so every entry
				// of the field shares them. For example, base type "0" becomes 0.
				Attachment attachment = new Attachment(attachmentMap);
				
				attachment.setType(Integer.valueOf(baseAttachmentInfo.get("type")));
				attachment.setCategory(Integer.valueOf(baseAttachmentInfo.get("category")));
				// A blank id leaves whatever id the map constructor set.
				if(Strings.isNotBlank(attachmentMap.get("id"))){
					attachment.setId(Long.valueOf(attachmentMap.get("id")));
				}
				
				attachment.setReference(moduleId);
				attachment.setDescription(attachmentMap.get("description"));
				String genesisId = attachmentMap.get("genesisId") == null ? null : String.valueOf(attachmentMap.get("genesisId"));
				// A missing or blank genesisId becomes null rather than failing to parse.
				attachment.setGenesisId(Strings.isBlank(genesisId) ? null : Long.valueOf(Long.parseLong(genesisId)));
				
				// Clearing and refilling the same map keeps the list's element identity, so
				// holders of the list see the rewritten entry. Passing true also asks the manager
				// for the office transform flag.
				attachmentMap.clear();
				attachmentMap.putAll(buildAttachmentMap(attachment,true));
			}
		}
		// Runs even when nothing was rewritten, storing back the list read above, which may be
		// null.
		attachmentInfo.put("attachmentInfos", attachmentInfos);
	}
	
	/**
	 * 获取字段对应的附件信息
	 * @param contentDataId
	 * @param formFieldBean
	 * @param fieldValue
	 * @param capFormAttachmentsMap
	 * @return
	 */
	public static Map<String, Object> getFieldAttachmentMap(Long contentDataId, FormFieldBean formFieldBean, Object fieldValue, 
			Map<String, List<Map<String, String>>> capFormAttachmentsMap){
		
		// The field value is the field's subReference, used as a string key into the prebuilt
		// attachment map.
		String subReference = fieldValue == null ? null : String.valueOf(fieldValue);
		List<Map<String, String>> attachmentInfos = null;
		if(subReference != null){
			attachmentInfos = capFormAttachmentsMap.get(subReference);
		}
		else{
			// A field with no value gets a fresh subReference and no attachment list, which
			// getAttachmentMap turns into an empty list.
			subReference = String.valueOf(UUIDLong.longUUID());
		}
		
		return getAttachmentMap(contentDataId, formFieldBean, subReference, attachmentInfos);
	}
	
	/**
	 * 得到附件的前端ＭＡＰ
	 * @param contentDataId
	 * @param formFieldBean
	 * @param subReference
	 * @param attachmentMaps
	 * @return
	 */
	public static Map<String, Object> getAttachmentMap(Long contentDataId, FormFieldBean formFieldBean, 
			String subReference, List<Map<String, String>> attachmentMaps) {
		
		// All base values are strings. The reference is contentDataId and the category is always
		// cap4Form.
		Map<String, Object> baseAttachmentInfo = new HashMap<String, Object>();

		baseAttachmentInfo.put("subReference", subReference);
		baseAttachmentInfo.put("reference", String.valueOf(contentDataId));
		baseAttachmentInfo.put("maxImgSize", String.valueOf(formFieldBean.getMaxImgSize()));
		baseAttachmentInfo.put("category", String.valueOf(ApplicationCategoryEnum.cap4Form.key()));
		// Image-style inputs, including map photo and map locate, are tagged as PNG images and
		// documents as document type. EXTEND_ATTACHMENT and every other input fall back to the
		// generic file type.
		if(formFieldBean.getInputTypeEnum() == FormFieldComEnum.EXTEND_IMAGE 
				|| formFieldBean.getInputTypeEnum() == FormFieldComEnum.MAP_PHOTO
				|| formFieldBean.getInputTypeEnum() == FormFieldComEnum.MAP_LOCATE){
			baseAttachmentInfo.put("mimeType", "image/png");
			baseAttachmentInfo.put("type", String.valueOf(Constants.ATTACHMENT_TYPE.IMAGE.ordinal()));
		}
		else if(formFieldBean.getInputTypeEnum() == FormFieldComEnum.EXTEND_ATTACHMENT){
			baseAttachmentInfo.put("mimeType", "application/octet-stream");
			baseAttachmentInfo.put("type", String.valueOf(Constants.ATTACHMENT_TYPE.FILE.ordinal()));
		}
		else if(formFieldBean.getInputTypeEnum() == FormFieldComEnum.EXTEND_DOCUMENT){
			baseAttachmentInfo.put("mimeType", "document");
			baseAttachmentInfo.put("type", String.valueOf(Constants.ATTACHMENT_TYPE.DOCUMENT.ordinal()));
		}
		else{
			baseAttachmentInfo.put("mimeType", "application/octet-stream");
			baseAttachmentInfo.put("type", String.valueOf(Constants.ATTACHMENT_TYPE.FILE.ordinal()));
		}
		
		Map<String, Object> attachmentInfo = new HashMap<String, Object>();
		// A null list becomes an empty list. A non-null list is stored as given, so later edits to
		// it show in the result.
		attachmentInfo.put("attachmentInfos", attachmentMaps == null ? new ArrayList<Map<String, String>>() : attachmentMaps);
		attachmentInfo.put("baseAttachmentInfo", baseAttachmentInfo);
		
		return attachmentInfo;
	}
	
	/**
	 * 按照subReference映射到附件对象列表Map中
	 * @param attachments
	 * @return
	 */
	public static Map<String, List<Map<String, String>>> buildAttachmentSubReferenceToListMap(List<Attachment> attachments,boolean isSetOfficeTransform) {
		// Groups front-end maps by the string form of subReference; a null subReference groups
		// under "null". Unlike the Attachment-list variant below, no category filter is applied.
		Map<String, List<Map<String, String>>> formAttachmentsMap = new HashMap<String, List<Map<String, String>>>();
		if(Strings.isNotEmpty(attachments)){
			for(Attachment attachment : attachments){
				String subReference = String.valueOf(attachment.getSubReference());
				List<Map<String, String>> formAttachments = formAttachmentsMap.get(subReference);
				if(formAttachments == null){
					formAttachments = new ArrayList<Map<String, String>>();
					formAttachmentsMap.put(subReference, formAttachments);
				}
				formAttachments.add(buildAttachmentMap(attachment,isSetOfficeTransform));
			}
		}
		return formAttachmentsMap;
	}
	
	/**
	 * 按照subReference分类，映射到Attachment对象列表Map中
	 * @param attachments
	 * @return
	 */
	public static Map<String, List<Attachment>> buildAttachmentSubReferenceToList(List<Attachment> attachments) {
		Map<String, List<Attachment>> map = new HashMap<String, List<Attachment>>();
		if(Strings.isNotEmpty(attachments)){
			for(Attachment attachment : attachments){
				// Only cap4Form attachments are grouped; all others are skipped.
				if(attachment.getCategory() != ApplicationCategoryEnum.cap4Form.key()){
					continue;
				}
				String subReference = String.valueOf(attachment.getSubReference());
				List<Attachment> formAttachments = map.get(subReference);
				if(formAttachments == null){
					formAttachments = new ArrayList<Attachment>();
					map.put(subReference, formAttachments);
				}
				formAttachments.add(attachment);
			}
		}
		return map;
	}
	
	/**
	 * 从前端数据解析出来一个附件对象
	 * @param attachmentInfo
	 * @return
	 */
	public static Attachment importAttachmentFromMap(Map<String, String> attachmentInfo){
		// Reverses buildAttachmentMap. Every numeric key except genesisId must be present and
		// parseable or a NumberFormatException is thrown. The "v" and officeTransformEnable keys
		// are ignored.
		Attachment attachment = new Attachment();
		attachment.setId(Long.valueOf(attachmentInfo.get("id")));
		attachment.setFileUrl(Long.valueOf(attachmentInfo.get("fileUrl")));
		attachment.setSize(Long.valueOf(attachmentInfo.get("size")));
		attachment.setCreatedate(DateUtil.toDate(attachmentInfo.get("createdate")));
		attachment.setFilename(attachmentInfo.get("filename"));
		attachment.setMimeType(attachmentInfo.get("mimeType"));
		attachment.setReference(Long.valueOf(attachmentInfo.get("reference")));
		attachment.setSort(Integer.valueOf(attachmentInfo.get("sort")));
		attachment.setSubReference(Long.valueOf(attachmentInfo.get("subReference")));
		attachment.setGenesisId(Strings.isBlank(attachmentInfo.get("genesisId")) ? null : Long.valueOf(attachmentInfo.get("genesisId")));
		attachment.setDescription(attachmentInfo.get("description"));
		attachment.setCategory(Integer.valueOf(attachmentInfo.get("category")));
		attachment.setType(Integer.valueOf(attachmentInfo.get("type")));
		return attachment;
	}
	
	/**
	 * 从附件对象生成前端数据
	 * @param attachment
	 * @return
	 */
	public static Map<String, String> buildAttachmentMap(Attachment attachment,boolean isSetOfficeTransform){
		Map<String, String> attachmentInfo = new HashMap<String, String>();
		attachmentInfo.put("id", String.valueOf(attachment.getId()));
		// fileUrl, genesisId and description map null to "". The other fields go through
		// String.valueOf, so a null there becomes "null".
		attachmentInfo.put("fileUrl", attachment.getFileUrl() == null ? "" : String.valueOf(attachment.getFileUrl()));
		attachmentInfo.put("size", String.valueOf(attachment.getSize()));
		attachmentInfo.put("createdate", DateUtil.format(attachment.getCreatedate(),"yyyy-MM-dd HH:mm:ss"));
		attachmentInfo.put("filename", String.valueOf(attachment.getFilename()));
		attachmentInfo.put("v", getAttachmentRealV(attachment));
		attachmentInfo.put("mimeType", attachment.getMimeType());
		attachmentInfo.put("reference", String.valueOf(attachment.getReference()));
		attachmentInfo.put("sort", String.valueOf(attachment.getSort()));
		attachmentInfo.put("subReference", String.valueOf(attachment.getSubReference()));
		attachmentInfo.put("genesisId", attachment.getGenesisId() == null ? "" : String.valueOf(attachment.getGenesisId()));
		attachmentInfo.put("description", attachment.getDescription() == null ? "" : String.valueOf(attachment.getDescription()));
	
		// The attachment is wrapped in a one-element list because the manager works on lists.
		AttachmentManager attachmentManager = (AttachmentManager)AppContext.getBean("attachmentManager");
		List<Attachment> attachments = new ArrayList<Attachment>();
		attachments.add(attachment);
		// Without the flag, the map carries whatever office transform value the attachment already
		// holds.
		if(isSetOfficeTransform){
			attachmentManager.setOfficeTransformEnable(attachments);
		}
		attachmentInfo.put("officeTransformEnable", attachment.getOfficeTransformEnable());
		return attachmentInfo;
					
	}
	
	/**
	 * A null input returns null rather than an empty list.
	 */
	public static List<Map<String, String>> buildAttachmentMaps(List<Attachment> attachments,boolean isSetOfficeTransform){
		List<Map<String, String>> list = null;
		if(attachments != null){
			list = new ArrayList<Map<String, String>>();
			for(Attachment attachment : attachments){
				list.add(buildAttachmentMap(attachment,isSetOfficeTransform));
			}
		}
		return list;
	}
	
	/**
	 * 已经存的，转发附件处理
	 */
	public static void copyApiForwardFormAttachments(List<Attachment> attachments,
			String newSummaryId,
			Map<String, List<Map<String, String>>> capFormAttachmentsMap) throws BusinessException{

		//旧附件id到新附件id的映射
		Map<Long, Long> attOld2NewId = new HashMap<Long, Long>();
		// Only cap4Form attachments are copied, as new rows with new ids, reference newSummaryId
		// and the fixed subReference 100. The old-to-new id mapping is kept so the front-end maps
		// can be rewritten below.
		if(Strings.isNotEmpty(attachments)){
			List<Attachment> newAtts = new ArrayList<Attachment>();
			for(Attachment att : attachments){
				//只复制表单分类的附件
				if(att.getCategory() != null&&att.getCategory() == ApplicationCategoryEnum.cap4Form.key()){
					Attachment newAtt = null;
					try {
						newAtt = (Attachment)att.clone();
						newAtt.setNewId();
						attOld2NewId.put(att.getId(), newAtt.getId());
						if(att.getType() == Constants.ATTACHMENT_TYPE.FILE.ordinal()
								|| att.getType() == Constants.ATTACHMENT_TYPE.FormFILE.ordinal()) {
							newAtt.setFileUrl(att.getFileUrl());
						}
						
					} catch (CloneNotSupportedException e) {
						LOGGER.warn("copyApiForwardFormAttachments copy file not support clone.", e);
						// An attachment that cannot be cloned is skipped, and its id gets no
						// mapping, so its front-end map keeps the old id.
						continue;
					}
					// newSummaryId must be numeric or this throws.
					newAtt.setReference(Long.valueOf(newSummaryId));
					newAtt.setSubReference(100l);
					newAtts.add(newAtt);
				}
			}
			AttachmentManager attachmentManager = (AttachmentManager)AppContext.getBean("attachmentManager");
			// create is called even when no attachment qualified and newAtts is empty.
			attachmentManager.create(newAtts);
		}
    	//处理表单中的附件数据
    	Iterator<String> iterator = capFormAttachmentsMap.keySet().iterator();
    	String key;
    	List<Map<String, String>> list;
    	// Every front-end map gets the new reference and subReference "100", matching the copied
    	// rows. Ids are swapped only when mapped, e.g. id "5" with mapping 5→9 becomes "9".
    	while(iterator.hasNext()) {
    		key = iterator.next();
    		
    		list = capFormAttachmentsMap.get(key);
    		
    		Long newId;
    		for(Map<String, String> map : list) {
    			map.put("reference", newSummaryId);
    			map.put("subReference", "100");
    			
    			newId = map.get("id") == null ? null : attOld2NewId.get(Long.valueOf(map.get("id")));
    			if(newId != null){
    				map.put("id", String.valueOf(newId));
    			}
    		}
    	}
	}
	/**
	 * 获得附件的真实V
	 * @param attachment
	 * @return
	 */
	public static String getAttachmentRealV(Attachment attachment) {
		// Falls back in order: the attachment's own v, then the "v" extra attribute, then a digest
		// of fileUrl. A null attachment or a still-blank result returns "".
		String v = null;
		if(attachment != null){
			v = attachment.getV();
			//如果v字段为空，取扩展扩展字段有无值
			if(Strings.isBlank(v)){
				v = (String)attachment.getExtraAttr("v");
				//如果扩展属性还没有值，根据fileUrl计算
				if(Strings.isBlank(v) && attachment.getFileUrl() != null){
					v = SecurityHelper.digest(attachment.getFileUrl());
				}
			}
		}
		return Strings.isBlank(v) ? "" : v;
	}
	
	/**
	 * 合并附件
	 * @param attachments
	 * @param waitMergeAttachments
	 * @return
	 */
	public static List<Attachment> mergeAttachments(List<Attachment> attachments, List<Attachment> waitMergeAttachments){
		// Mutates and returns the input list; a null input is replaced by a new list.
		if(attachments == null) attachments = new ArrayList<Attachment>();
		if(Strings.isNotEmpty(waitMergeAttachments)){
			// Against a non-empty list, only cap4Form attachments whose subReference and fileUrl
			// key is not already present are appended. For example, existing key "100_55" blocks
			// an incoming attachment with subReference 100 and fileUrl 55.
			if(!attachments.isEmpty()) {
				Set<String> exitAtts = new HashSet<String>();
				for(Attachment attachment : attachments) {
					exitAtts.add(getUniqueKey(attachment));
				}
				for(Attachment attachment : waitMergeAttachments) {
					if(attachment.getCategory() != ApplicationCategoryEnum.cap4Form.key()) continue;
					if(!exitAtts.contains(getUniqueKey(attachment))){
						attachments.add(attachment);
					}
				}
			}
			else {
				// An empty target takes every waiting attachment, with no category filter.
				attachments.addAll(waitMergeAttachments);
			}
		}

		return attachments;
	}
	
	/**
	 * 将数据库中的附件合并到session中
	 * @param formDataMasterBean
	 * @param map
	 */
	public static void putDbAttachmentsToSession(FormDataMasterBean formDataMasterBean,
			Map<String, List<Attachment>> map){
		
		// For each subReference in the map, the session list is merged with the stored
		// attachments, sorted ascending by sort, and written back. A subReference with no session
		// list starts from a new list.
		Iterator<String> iterator = map.keySet().iterator();
		String subReference;
		List<Attachment> sessionAttachments;
		while (iterator.hasNext()){
			subReference = iterator.next();
			sessionAttachments = formDataMasterBean.getSessionAttachments(subReference);
			sessionAttachments = CAPAttachmentUtil.mergeAttachments(sessionAttachments, map.get(subReference));
			Collections.sort(sessionAttachments, new Comparator<Attachment>() {
				@Override
				public int compare(Attachment o1, Attachment o2) {
					return o1.getSort() - o2.getSort();
				}
			});
			
			formDataMasterBean.putSessionAttachments(subReference, sessionAttachments);
		}
	}
	
	/**
	 * Clears each listed subReference by storing null in the session. A null or empty set does
	 * nothing.
	 */
	public static void  removeSessionAttachmentsBySubReferences(FormDataMasterBean formDataMasterBean,
			Set<String> subReferences){
		if(Strings.isEmpty(subReferences)) return;
		for(String subReference : subReferences){
			formDataMasterBean.putSessionAttachments(subReference, null);
		}
	}
	
	/**
	 * Builds the key as subReference, an underscore and fileUrl, e.g. "100_55"; null parts print
	 * as "null". A null attachment gives "".
	 */
	public static String getUniqueKey(Attachment attachment){
    	String uniqueKey = "";
    	if(attachment != null){
    		uniqueKey = attachment.getSubReference() + "_" + attachment.getFileUrl();
    	}
		return uniqueKey;
	}
}
