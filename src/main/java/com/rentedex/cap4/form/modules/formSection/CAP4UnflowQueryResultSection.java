/*
 * Builds a portal section that shows records chosen by a form query template, named in the
 * singleBoardId preference as "formId|templateId". The singleData style gets an iframe pointing at
 * a controller page; every other style gets an UnWorkFlowTemplete that getTempleteByStyle fills.
 * That method loads one page of master data, works out which fields to show and resolves enum and
 * attachment values and a row image for each record. It then sets rights, edit authority and a
 * "more" button. The managers are injected through setters and must all be set before projection
 * or getName is called, while enumManager is looked up when the object is built.
 */
package com.rentedex.cap4.form.modules.formSection;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.component.ComponentLeft2Right;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.component.impl.Left2RightUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.DynamicFieldUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.portal.section.BaseSectionImpl;
import com.rentedex.ctp.portal.section.templete.BaseSectionTemplete;
import com.rentedex.ctp.portal.section.templete.IframeTemplete;
import com.rentedex.ctp.portal.section.templete.UnWorkFlowTemplete;
import com.rentedex.ctp.portal.util.PortletPropertyContants;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class CAP4UnflowQueryResultSection extends BaseSectionImpl {

	private static final Log LOGGER = CtpLogFactory.getLog(CAP4UnflowQueryResultSection.class);
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormManager cap4FormManager;
	private AttachmentManager attachmentManager;
	private BusinessManager businessManager4;
	private CAPFormManager capFormManager;
	/**
	 * Fetched from AppContext when the section is constructed, unlike the other managers, which
	 * come through setters.
	 */
	private EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");

	public String getId() {
		return "cap4UnflowQueryResultSection";
	}

	/**
	 * A non-blank columnsName preference wins and is resolved as a resource key; otherwise the
	 * bind auth name is returned only when the form is enabled and the auth exists, and null in
	 * every other case.
	 */
	public String getName(Map<String, String> preference) {
		String name = preference.get("columnsName");
		if (Strings.isNotBlank(name)) {
			return ResourceUtil.getString(name);
		}
		String sectionId = preference.get(PortletPropertyContants.PropertyName.singleBoardId.name());
		if (Strings.isNotBlank(sectionId)) {
			// The board id needs both parts, form id before the "|" and bind auth id after it, or
			// ids[1] throws.
			String[] ids = sectionId.split("[|]");
			FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(ids[0]));
			if (this.cap4FormCacheManager.isEnabled(formBean)) {
				FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(ids[1]);
				if (bindAuthBean != null) {
					String templateName = bindAuthBean.getName();
					return templateName;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * @param preference
	 * 栏目配置信息
	 */
	public Integer getTotal(Map<String, String> preference) {
		// No count is offered for this section.
		return null;
	}

	public String getIcon() {
		return null;
	}

	public String getBaseName(Map<String, String> preference) {
		return getName(preference);
	}

	/**
	 * Must agree with the style choice in projection: a blank style counts as listData, and only
	 * singleData maps to the iframe template.
	 */
	public String getResolveFunction(Map<String, String> preference) {
		String queryType = preference.get("_style");
		if (Strings.isBlank(queryType)) {
			queryType = "listData";
		}
		if ("singleData".equals(queryType)) {
			return "iframeTemplete";
		} else {
			return "unWorkFlowTemplete";
		}
	}

	/**
	 * Group administrators are refused; every other user may use the section.
	 */
	public boolean isAllowUsed() {
		User currentUser = AppContext.getCurrentUser();
		if (currentUser.isGroupAdmin()) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the id is non-blank, the form is found and enabled, the bind auth exists and
	 * its checkRight passes for the current user; exceptions inside the try are logged and give
	 * false.
	 */
	public boolean isAllowUserUsed(String singleBoardId) {
		if (Strings.isBlank(singleBoardId)) {
			return false;
		}
		String[] ids = singleBoardId.split("[|]");
		// The form id is parsed before the try, so a non-numeric first part throws instead of
		// returning false.
		FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(ids[0]));
		if (formBean == null) {
			return false;
		}
		try {
			if (this.cap4FormCacheManager.isEnabled(formBean)) {
				FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(ids[1]);
				if (bindAuthBean != null) {
					return bindAuthBean.checkRight(AppContext.currentUserId());
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return false;
	}

	public BaseSectionTemplete projection(Map<String, String> preference) {
		String sectionId = preference.get(PortletPropertyContants.PropertyName.singleBoardId.name());
		IframeTemplete itemp = new IframeTemplete();
		// With no board id an empty iframe template is returned.
		if (Strings.isBlank(sectionId)) {
			return itemp;
		}
		String[] ids = sectionId.split("[|]");
		String formId = ids[0];
		String templateId = ids[1];
		String strCount = preference.get("count");
		String queryType = preference.get("_style");
		// Default page size is 50, cardData lowers it to 3, and an explicit count preference
		// overrides both, e.g. count "10" gives 10 for any style.
		int count = 50;// 默认展示条数
		if ("cardData".equals(queryType)) {
			count = 3;
		}
		if (Strings.isNotBlank(strCount)) {
			count = Integer.parseInt(strCount);
		}
		String height = preference.get("height");// 列表框高度
		if (Strings.isBlank(height)) {
			height = "250";
		}
		String url = "";
		String fieldValue = "";
		// source_value holds a JSON field selection that getTempleteByStyle may use in place of
		// the template's own show list.
		if (null != preference.get("source_value")) {
			fieldValue = preference.get("source_value");
		}
		// The style defaults to listData only after count was chosen, so a blank style keeps 50.
		if (Strings.isBlank(queryType)) {
			queryType = "listData";
		}
		if ("singleData".equals(queryType)) {
			String singleType = preference.get("_style_singleType");
			if (Strings.isBlank(singleType)) {
				singleType = "0";
			}
			// The iframe page receives the query id, form id and singleType, which defaults to
			// "0", plus the CSRF suffix.
			url = SystemEnvironment.getContextPath() + "/cap4/businessTemplateController.do?method=unflowQuerySingleDataSection&queryId=" + templateId + "&formId=" + formId + "&singleType=" + singleType + Functions.csrfSuffix();
			itemp.setScrolling("no");
			itemp.setUrl(url);
			itemp.setFrameborder("0");
			if (Strings.isNotBlank(height)) {
				itemp.setHeight(height);
			}
			if (!"singleData".equals(queryType)) {
				addMoreButton(itemp, formId, templateId);
			}
			return itemp;
		} else {
			// Every style other than singleData takes this path with the form id parsed to a long.
			return this.getTempleteByStyle(preference, templateId, Long.parseLong(formId), fieldValue, queryType, count);
		}
	}

	private BaseSectionTemplete getTempleteByStyle(Map<String, String> preference, String queryId, Long formId, String fieldValue, String queryType, int count) {
		UnWorkFlowTemplete t = new UnWorkFlowTemplete();
		// For listData the page size is count. Other styles take their layout from getPageSize:
		// elements 1 and 2 go to setLayout, and element 0 replaces the size for all but cardData,
		// which keeps count (3 by default).
		int size = count;
		if (!"listData".equals(queryType)) {
			int[] chessBoardInfo = t.getPageSize(preference);
			if (!"cardData".equals(queryType)) {
				size = chessBoardInfo[0];
			}
			t.setLayout(chessBoardInfo[1], chessBoardInfo[2]);
		}
		FormBean formBean = this.cap4FormCacheManager.getForm(formId);
		FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(queryId));
		// flipInfo carries the page size into the query and receives the rows it returns.
		FlipInfo flipInfo = new FlipInfo();
		flipInfo.setSize(size);
		String imgFiledName = "";
		try {
			// A failure leaves the name empty, which turns off all image handling below.
			imgFiledName = getImgFiledName(formBean);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		Map<String, Object> params = new HashMap<>();
		params.put("formId", formId);
		params.put("formTemplateId", queryId);
		// Sorting follows the bind auth's order list; default filter conditions are added only
		// when there are some.
		params.put("sortStr", DynamicFieldUtil.getSortStr(bindAuthBean.getOrderByList()));
		try {
			List<Map<String, Object>> userConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, bindAuthBean);
			if (Strings.isNotEmpty(userConditions)) {
				params.put("userConditions", userConditions);
			}
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(), e);
		}
		if (Strings.isNotBlank(imgFiledName)) {
			Set<String> imgFieldNameSet = new HashSet<>();
			imgFieldNameSet.add(imgFiledName);
			// The image field is passed as customShowFields along with the other query parameters.
			params.put("customShowFields", imgFieldNameSet);
		}
		try {
			// A failed query is only logged; rendering goes on with whatever data flipInfo holds.
			cap4FormManager.getFormMasterDataListByFormId(flipInfo, params);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		Map<String, String> fieldMap = new HashMap<>();
		List<SimpleObjectBean> showList = bindAuthBean.getShowFieldList();
		StringBuilder showName = new StringBuilder();
		StringBuilder showNameValue = new StringBuilder();
		// Builds parallel comma lists of field names and labels; in pictureAndListData any name
		// containing the image field name is left out, since that field becomes the row image.
		for (SimpleObjectBean bean : showList) {
			if (Strings.isNotBlank(imgFiledName) && bean.getName().contains(imgFiledName) && "pictureAndListData".equals(queryType)) {
				continue;
			}
			showName.append(bean.getName() + ",");
			String display = bean.getValue();
			// A label of the form "text(label)" keeps only the part inside the parentheses, e.g.
			// "x(Total)" becomes "Total".
			if (display.contains("(")) {
				display = display.substring(display.indexOf("(") + 1, display.indexOf(")"));
			}
			showNameValue.append(display + ",");
		}
		// A saved selection that has showFieldNameList is intersected with the current show list
		// so fields no longer shown drop out; any other parsed map is used unchanged.
		if (!Strings.isEmpty(fieldValue) && !"null".equals(fieldValue)) {
			Map<String, String> dataMap = (Map) JSONUtil.parseJSONString(fieldValue, Map.class);
			if (dataMap != null && dataMap.containsKey("showFieldNameList")) {
				fieldMap = getIntersect((Map) JSONUtil.parseJSONString(fieldValue, Map.class), showName.substring(0, showName.length() - 1).toString(), showList);
			} else {
				fieldMap = dataMap != null ? dataMap : fieldMap;
			}
		} else {
			// When nothing was appended the builders are empty, so no list keys are put. Without
			// those keys no fields are shown further down.
			if (showName.length() - 1 >= 0) {
				fieldMap.put("showFieldNameList", showName.substring(0, showName.length() - 1).toString());
			}
			if (showNameValue.length() - 1 >= 0) {
				fieldMap.put("showFieldList", showNameValue.substring(0, showNameValue.length() - 1).toString());
			}
		}
		// The page data is round-tripped through JSON so each row can be read as a map of strings
		// keyed by field name.
		String strData = JSONUtil.toJSONString(flipInfo.getData());

		List<Map<String, String>> listData = (List) JSONUtil.parseJSONString(strData, List.class);
		String displayName = fieldMap.get("showFieldNameList");
		String displayNameValue = fieldMap.get("showFieldList");
		// Missing lists become empty arrays, so rows are still added but carry no fields.
		String[] fieldNameArray = displayName == null ? new String[0] : displayName.split(",");
		String[] fieldArray = displayNameValue == null ? new String[0] : displayNameValue.split(",");
		for (Map<String, String> mapData : listData) {
			String id = mapData.get("id");
			UnWorkFlowTemplete.UnWorkflowList unflowList = t.addUnWorkflowList(id);
			// j counts the fields actually added; in pictureAndListData the loop stops once three
			// are added.
			int j = 0;
			for (int i = 0; i < fieldNameArray.length; i++) {
				if (j > 2 && "pictureAndListData".equals(queryType)) {
					break;
				}
				String key = fieldNameArray[i];
				// "table.field" names are cut to the field part because the row maps are keyed by
				// field name.
				if (key.indexOf(".") != -1) {
					key = key.split("\\.")[1];
				}
				FormFieldBean formFieldBean = findFormFieldBean(formBean, key);
				if (formFieldBean == null) {
					continue;
				}
				if (Strings.isNotBlank(imgFiledName) && formFieldBean.getName().equals(imgFiledName) && "pictureAndListData".equals(queryType)) {
					continue;
				}
				UnWorkFlowTemplete.FieldList fieldList = unflowList.addFieldList();
				String formfieldValue = (String) mapData.get(key);
				// fieldArray is read with the same index as fieldNameArray, so both lists must
				// keep the same order and length.
				String inValue = fieldArray[i];
				int fIndex = inValue.indexOf("(");
				int lIndex = inValue.indexOf(")");
				// Parentheses are stripped only when "(" comes after the first character and
				// before ")".
				if (fIndex > 0 && lIndex > 0 && fIndex < lIndex) {
					inValue = inValue.substring(fIndex + 1, lIndex);
				}
				fieldList.setDisplayName(inValue);
				if (Strings.isBlank(formfieldValue)) {
					formfieldValue = "";
				} else {
					try {
						// Only all-digit values are looked up. For image radio or select fields
						// the value is an enum item id: it is shown as the item name, and the
						// item's image id becomes the image URL.
						if (Strings.isDigits(formfieldValue)) {
							if (formFieldBean.getInputType().equals(FormFieldComEnum.IMAGE_RADIO.getKey()) || formFieldBean.getInputType().equals(FormFieldComEnum.IMAGE_SELECT.getKey())) {
								String enumName = this.enumManager.getEItemNameById(Long.parseLong(formfieldValue));
								CtpEnumItem ctpEnumItem = this.enumManager.getCtpEnumItem(Long.valueOf(Long.parseLong(formfieldValue)));
								formfieldValue = enumName;
								if (ctpEnumItem != null) {
									Long imageId = ctpEnumItem.getImageId();
									if (imageId != null) {
										String displayNameValueUrlForImage = "/rentedex/fileUpload.do?method=showRTE&type=image&fileId=" + imageId;
										fieldList.setDisplayNameValueUrlForImage(displayNameValueUrlForImage);
									}
								}
							} else if (formFieldBean.isAttachment() && (formFieldBean.getInputType().equals(FormFieldComEnum.EXTEND_IMAGE.getKey()) || formFieldBean.getInputType().equals(FormFieldComEnum.IMAGE_RADIO.getKey()) || formFieldBean.getInputType().equals(FormFieldComEnum.IMAGE_SELECT.getKey())) || Long.parseLong(id) != 0L && !"*".equals(formfieldValue)) {
								List<Attachment> atts = this.attachmentManager.getByReference(Long.valueOf(Long.parseLong(id)), Long.valueOf(formfieldValue));
								if (atts != null && !atts.isEmpty()) {
									Attachment att = (Attachment) atts.get(0);
									formfieldValue = att.getFilename();
									String displayNameValueUrlForImage = "/rentedex/image.do?method=showImage&id=" + String.valueOf(att.getFileUrl());
									fieldList.setDisplayNameValueUrlForImage(displayNameValueUrlForImage);
								}
							}
						}
					} catch (Exception e) {
						// The value keeps whatever it held when the failure occurred.
						LOGGER.error("", e);
					}
				}
				fieldList.setDisplayNameValue(formfieldValue);
				j++;
			}
			String value = (String) mapData.get(imgFiledName);
			// Each row starts with the placeholder image. A matching attachment replaces it and
			// continue skips the enum fallback; otherwise the value is read as an enum item id
			// whose image attachment is used, and any failure there leaves the placeholder.
			unflowList.setImgUrl("/rentedex/common/form/common/css/img/none.png");
			if (Strings.isNotBlank(value) && Long.parseLong(id) != 0L && !"*".equals(value)) {
				List<Attachment> atts = this.attachmentManager.getByReference(Long.valueOf(Long.parseLong(id)), Long.valueOf(value));
				if (atts != null && !atts.isEmpty()) {
					Attachment att = (Attachment) atts.get(0);
					unflowList.setImgUrl(SystemEnvironment.getContextPath() + "/image.do?method=showImage&id=" + String.valueOf(att.getFileUrl()) + Functions.csrfSuffix());
					continue;
				}
				try {
					CtpEnumItem item = this.enumManager.getCacheEnumItem(Long.parseLong(value));
					Attachment att = this.attachmentManager.getAttachmentByFileURL(item.getImageId());
					String imageUrl = "/rentedex/image.do?method=showImage&id=" + String.valueOf(att.getFileUrl());
					unflowList.setImgUrl(imageUrl);
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		}
		// These identify the form and query so the rendered template can link back to them.
		int moduleType = ModuleType.cap4UnflowForm.getKey();
		t.setModuleType(String.valueOf(moduleType));
		t.setTemplateName(bindAuthBean.getName());
		t.setFormId(String.valueOf(formId));
		t.setFormTemplateId(queryId);
		setRightIdAndEditAuth(formBean, bindAuthBean, t);
		addMoreButton(t, formId.toString(), queryId);
		return t;
	}

	/**
	 * Adds the "more" button only when the form belongs to a business configuration; the tag is
	 * the current time in milliseconds, so each render yields a different URL.
	 */
	private void addMoreButton(BaseSectionTemplete templete, String formId, String templateId) {
		FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(formId));
		try {
			BizConfigBean bizConfigBean = this.businessManager4.findBizConfigByFormId(formBean.getId());
			if (bizConfigBean != null) {
				templete.addBottomButton("common_more_label", "/cap4/businessTemplateController.do?method=capUnflowList&srcFrom=bizconfig&fromModuleType=5&businessId=" + bizConfigBean.getId() + "&moduleId=" + templateId + "&formId=" + formId + "&type=baseInfo" + "&tag=" + new Date().getTime() + Functions.csrfSuffix());
			}
		} catch (BusinessException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Only unflow forms get rights and edit authority; for other form types rightId stays empty.
	 * Example: show auth "t.123|456|" loses its trailing "|", is registered as "t.123_456", and
	 * gives rightId "123".
	 */
	private void setRightIdAndEditAuth(FormBean formBean, FormBindAuthBean bindAuthBean, UnWorkFlowTemplete t) {
		String rightId = "";
		if (formBean.getFormType() == Enums.FormType.unFlowForm.getKey()) {
			String showAuth = bindAuthBean.getShowFormAuth();
			if (Strings.isNotBlank(showAuth) && "|".equals(showAuth.substring(showAuth.length() - 1, showAuth.length()))) {
				showAuth = showAuth.substring(0, showAuth.length() - 1);
			}
			this.capFormManager.addRight(showAuth.replaceAll("[|]", "_"));
			rightId = showAuth.split("[|]")[0];
			if (rightId.indexOf(".") != -1) {
				rightId = rightId.split("[.]")[1];
			}
			List<SimpleObjectBean> editAuth = bindAuthBean.getUpdateAuthList();
			List<SimpleObjectBean> cloneEditAuth = new ArrayList<>();
			// Blank display names are filled on clones rather than on the beans the bind auth
			// holds, and each non-null value is registered as a right with "|" turned into "_". A
			// failed clone still adds a null entry.
			for (SimpleObjectBean s : editAuth) {
				SimpleObjectBean c = null;
				try {
					c = s.clone();
				} catch (CloneNotSupportedException e) {
					LOGGER.error(e.getMessage(), e);
				}
				if (null != c) {
					if (Strings.isEmpty(c.getDisplay())) {
						c.setDisplay(ResourceUtil.getString("application.92.label"));
					}
					if (!StringUtil.checkNull(c.getValue())) {
						this.capFormManager.addRight(c.getValue().replaceAll("[|]", "_"));
					}
				}
				cloneEditAuth.add(c);
			}
			editAuth = cloneEditAuth;
			t.setEditAuth(JSONUtil.toJSONString(editAuth));
		}
		t.setRightId(rightId);
	}

	/**
	 * Scans the showItem field list. The first master-table attachment field wins and its name is
	 * taken after the "."; otherwise the first master field that displays an image is used.
	 * Returns an empty string when neither exists.
	 */
	private String getImgFiledName(FormBean formBean) throws Exception {
		String imgFiledName = "";
		ComponentLeft2Right left2Right = Left2RightUtil.get("showItem");
		List<Left2RightVO> fieldList = left2Right.filterFieldList(formBean);
		FormFieldBean enumImageFormFieldBean = null;
		boolean find = false;
		for (Left2RightVO bean : fieldList) {
			if (Strings.isBlank(bean.getName())) {
				continue;
			}
			FormFieldBean formFieldBean = findFormFieldBean(formBean, bean.getValue());
			if (formFieldBean == null) {
				continue;
			}
			boolean showImg = formFieldBean.isAttachment();
			boolean isMasterField = formFieldBean.isMasterField();
			if (showImg && isMasterField) {
				imgFiledName = bean.getValue().split("\\.")[1];
				find = true;
				break;
			} else if (null == enumImageFormFieldBean && formFieldBean.isDisplayImage() && isMasterField) {
				enumImageFormFieldBean = formFieldBean;
			}
		}
		if (!find && null != enumImageFormFieldBean) {
			imgFiledName = enumImageFormFieldBean.getName();
		}
		return imgFiledName;
	}

	/**
	 * fieldName 可为 formMasterTableName.name 形式，通过 name 找到 FormFieldBean
	 */
	private FormFieldBean findFormFieldBean(FormBean formBean, String fieldName) {
		if (fieldName.contains(".")) {
			fieldName = fieldName.substring(fieldName.indexOf(".") + 1);
		}
		FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
		return formFieldBean;
	}

	/**
	 * Keeps the saved names that also appear in the current list, in saved order, and rebuilds
	 * their labels from showList. For example, saved "a,b,c" and current "b,c,d" give "b,c" with
	 * the labels of b and c. A new map is returned, so any other saved keys are dropped.
	 */
	private Map<String, String> getIntersect(Map<String, String> dataMap, String formFieldNameList, List<SimpleObjectBean> showList) {
		List<String> dataMapName = new ArrayList<>(Arrays.asList(((String) dataMap.get("showFieldNameList")).split(",")));
		List<String> dataMapNameValue = new ArrayList<>();
		List<String> f1 = new ArrayList<>(Arrays.asList(formFieldNameList.split(",")));
		dataMapName.retainAll(f1);
		for (String d : dataMapName) {
			for (SimpleObjectBean s : showList) {
				if (s.getName().equals(d)) {
					dataMapNameValue.add(s.getValue());
				}
			}
		}
		dataMap = new HashMap<>();
		dataMap.put("showFieldNameList", Strings.join(dataMapName, ","));
		dataMap.put("showFieldList", Strings.join(dataMapNameValue, ","));
		return dataMap;
	}

	/**
	 * Container-injected dependencies; these setters must run before the section is rendered.
	 */
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setCapFormManager(CAPFormManager capFormManager) {
		this.capFormManager = capFormManager;
	}
}
