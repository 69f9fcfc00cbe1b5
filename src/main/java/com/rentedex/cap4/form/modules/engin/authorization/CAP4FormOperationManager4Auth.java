/*
 * Hooks authorization handling into the form-design operation framework under the id "auth" with
 * sort value 2. Its two working methods guard field edits and copy authorizations during a form
 * save-as. onFieldInfoChange scans every authorization of the form for condition formulas and
 * default values that use a field being changed or deleted. It reports them as hard failures,
 * maintenance tips or a confirmable warning. formSaveAs walks each view, its operations and their
 * condition blocks, and takes every new id from the FormSaveAsBean. It records old-to-new
 * "view.auth" id pairs in that bean and copies phone-view background files. Finally it rewrites
 * field names inside the view content.
 */
package com.rentedex.cap4.form.modules.engin.authorization;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormSaveAsBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class CAP4FormOperationManager4Auth extends CAP4FormOperationBaseManager {

    /**
     * Group 1 captures a hyphen-separated digit date and group 2 a file id that may be negative;
     * it finds background image references in phone view content.
     */
    private static Pattern pattern = Pattern.compile("&createDate=(\\d*-\\d*-\\d*)&fileId=(-?\\d*)");
    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormOperationManager4Auth.class);

	public Integer getSort() {
		return 2;
	}
	
	@Override
	public String getId() {
		return "auth";
	}

	@Override
	public boolean externalBusiness() {
		return false;
	}
	
	@Override
	public boolean canUse() {
		return true;
	}

	@Override
	public boolean canUse4FormType(Enums.FormType formType) {
		return true;
	}

	/**
	 * Reads "name", "handleType" (only "delete" counts as deletion) and "from". A formula hit is a
	 * hard failure, while a default-value hit becomes a confirmable result that is only returned
	 * when no hard failure occurred. Example: if the field is only a default value in
	 * authorization A, the result is success=false, needConfirm=true and code AUTH_DEFAULT.
	 */
	@Override
	public ResultInfoVO onFieldInfoChange(FormBean formBean, Map<String, Object> param) throws BusinessException {
		ResultInfoVO resultInfoVO = new ResultInfoVO(true);
		ResultInfoVO confirmInfoVO = null;
		String fieldName = ParamUtil.getString(param, "name");
		String handleType = ParamUtil.getString(param, "handleType");
		boolean deleteFlag = "delete".equals(handleType);
		String from = ParamUtil.getString(param, "from");
		// A blank field name skips all checks and returns the initial success result.
		if(!StringUtil.checkNull(fieldName)){
			List<FormAuthViewBean> authList = formBean.getAllFormAuthViewBeans(false);
			if(!Strings.isEmpty(authList)){
				for (FormAuthViewBean favb : authList) {
					List<FormConditionActionBean> formulaList = favb.getFormConditionActionBeanList();
					if(formulaList!=null){
						for(FormConditionActionBean formula : formulaList){
							if(formula == null){
								continue;
							}
							FormFormulaBean conditionFormula = formula.getConditionFormulaBean();
							if(conditionFormula!=null){
								if(conditionFormula.isInThisFormula(fieldName)){
									resultInfoVO.setSuccess(false);
									// Maintenance collects one tip per matching formula and keeps
									// scanning; any other source sets the message and breaks out
									// of this authorization's formula list only.
									if("maintenance".equals(from)){
										resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), "高级权限", favb.getName(),
												favb.isApartSetAuth()?"分开条件":"统一条件",formBean.getId().toString(), Enums.CheckCategory.AUTH.getKey()));
									}else{
										String handleTips = deleteFlag ? ResourceUtil.getString("form.datamatch.del.label") : ResourceUtil.getString("form.oper.update.label");
										resultInfoVO.setMsg(ResourceUtil.getString("form.baseinfo.auth.advacecondition.error.label", handleTips));
										break;
									}
								}
							}
						}
					}
					// After a hard failure, the remaining authorizations are skipped only for
					// "design". Other sources keep scanning; only "maintenance" still reports defaults.
					if(resultInfoVO.isSuccess() || !"design".equals(from)){
						FormAuthViewFieldBean favfb = favb.getFormAuthorizationField(fieldName);
						//删除字段或者该字段的初始值为空时，可以不用处理
						if(!deleteFlag && null != favfb && !StringUtil.checkNull(favfb.getDefaultValue()) && (resultInfoVO.isSuccess() || "maintenance".equals(from))) {
							resultInfoVO.setSuccess(false);
							if("maintenance".equals(from)){
								resultInfoVO.addTipsInfo(setTipsInfoObject(formBean.getFormName(), formBean.getId().toString(), String.valueOf(formBean.getFormType()), "操作设置", favb.getName(), "初始值",formBean.getId().toString(), Enums.CheckCategory.AUTH.getKey()));
							} else {
								resultInfoVO.setMsg(ResourceUtil.getString("form.baseinfo.operate.clear.error.label"));
								resultInfoVO.setNeedConfirm(true);
								resultInfoVO.setHandleCode(ResultInfoVO.CodeEnum.AUTH_DEFAULT.getKey());
								confirmInfoVO = resultInfoVO;
								resultInfoVO = new ResultInfoVO(true);
							}
						}
					}else{
						// Reached only for "design" after a hard failure, which stops the scan of
						// further authorizations.
						break;
					}
				}
			}
		}
		// A hard failure takes priority; the parked confirm result is returned only if the final
		// result still reports success.
		if(resultInfoVO.isSuccess() && confirmInfoVO != null){
			resultInfoVO = confirmInfoVO;
		}
		return resultInfoVO;
	}

	/**
	 * Authorizations never block a form deletion here; null is returned.
	 */
	public String validateFormContent4Delete(FormBean formBean) throws BusinessException {
		return null;
	}

	/**
	 * No authorization data is updated on form deletion.
	 */
	public void updateFormContentDelete(FormBean formBean) throws BusinessException {

	}

	/**
	 * Display changes of fields need no authorization update here.
	 */
	@Override
	public void updateFormFieldDisplayChange(FormBean formBean, Map<String, String> editMap) throws BusinessException {

	}

	/**
	 * Mutates the given FormBean's views in place, so the copy shares these objects, whose ids are
	 * replaced with new ones from saveAsBean.
	 */
	@Override
	public void formSaveAs(FormBean formBean, FormSaveAsBean saveAsBean) throws BusinessException {
		List<FormViewBean> formViewList = formBean.getFormViewList();
		for (FormViewBean fvb : formViewList) {
			// The old view id is kept because setId below replaces it, and the htAuthView keys
			// must use the old value.
			Long oldViewId=fvb.getId();
			Long newId = saveAsBean.genNewIdByOldId(fvb.getId());
			fvb.setId(newId);
			fvb.setFormBeanId(formBean.getId());
			if ("phone".equals(fvb.getFormViewType()))
			{
				FileManager fileManager = (FileManager) AppContext.getBean("fileManager");
				String uploadFolder = "";
				Date now = new Date(System.currentTimeMillis());
				String nowStr = DateUtil.format(now, "yyyy-MM-dd");
				try
				{
					// Today's upload folder is the target for copied background files; a failure
					// is logged and rethrown with a fixed message.
					uploadFolder = fileManager.getFolder(now, true);
				}
				catch (BusinessException e)
				{
                    LOGGER.error(e.getMessage(), e);
                    throw new BusinessException("另存移动视图背景图片失败");
				}

				String formViewContent = fvb.getFormViewContent();
				Matcher matcher = pattern.matcher(formViewContent);
				StringBuffer sb = new StringBuffer();
				String newFileName = "";

				// Each match is copied to a new file named by the id mapped from the old one.
				// Example: for "&fileId=-15", the file stored under id -15 and its date is copied
				// to genNewIdByOldId(-15). The reference is then rewritten with today's date,
				// matching the folder chosen above.
				while (matcher.find())
				{
					String oldCreateDate = matcher.group(1);
					String oldFileName = matcher.group(2);

					File oldFile = fileManager.getFile(Long.valueOf(Long.parseLong(oldFileName)), DateUtil.toDate(oldCreateDate,"yyyy-MM-dd"));
					Long newFileNameId = saveAsBean.genNewIdByOldId(Long.parseLong(oldFileName));
					newFileName = String.valueOf(newFileNameId);
					File newAttFile = new File(uploadFolder + File.separator + newFileName);
					try
					{
						// The target file is created empty first and then filled by copyFile.
						newAttFile.createNewFile();
					}
					catch (IOException e)
					{
                        LOGGER.error(e.getMessage(), e);
                        throw new BusinessException("另存移动视图背景图片失败");
                    }
					FileUtil.copyFile(oldFile, newAttFile);
					matcher.appendReplacement(sb, "&createDate=" + nowStr + "&fileId=" + newFileName);
				}
				// Keeps the text after the last match; with no matches the content is unchanged.
				matcher.appendTail(sb);
				fvb.setFormViewContent(sb.toString());
			}

			List<FormAuthViewBean> operations = fvb.getAllOperations();
			for (FormAuthViewBean favb : operations) {
				Long oldAuthViewId=favb.getId();
				Long newFavbId = saveAsBean.genNewIdByOldId(oldAuthViewId);
				favb.setId(newFavbId);
				favb.setFormViewId(fvb.getId());
				// Maps "oldView.oldAuth" to "newView.newAuth" so later steps can translate
				// authorization references.
				saveAsBean.getHtAuthView().put(oldViewId+"."+oldAuthViewId, fvb.getId()+"."+favb.getId());
				for (FormAuthViewFieldBean favfb : favb.getFormAuthorizationFieldList()) {
					favfb.setId(saveAsBean.genNewIdByOldId(favfb.getId()));
					// A serial-number default value holds an id as text. It and its show name are
					// replaced only when saveAsBean has a mapping for that id; otherwise they stay
					// as they are.
					if (favfb.isSerialNumberDefaultValue()) {
						Long newIdByOldId = saveAsBean.getNewIdByOldId(Long.parseLong(favfb.getDefaultValue()));
						if (null != newIdByOldId) {
							favfb.setDefaultValue(String.valueOf(newIdByOldId));
							favfb.setShowName((String) saveAsBean.getOldAndNewStringMap().get(favfb.getShowName()));
						}
					}
				}
				if(favb.isDelete()){
					favb.setAuths(new LinkedHashMap<Long, FormAuthViewBean>());//删除的操作不复制其对应的子条件权限的对象
					favb.setFieldConditionAuths(new LinkedHashMap<String, List<FormAuthViewFieldBean>>());
					continue;//如果是被删除的操作项，则只保存ID，不复制其条件块
				}

				// Separate mode keeps condition blocks per field. Each one gets a new id and a
				// rebuilt condition bean, and only fields with a non-empty list go into the new
				// map, which replaces the old one.
				if(favb.isApartSetAuth()){
					List<FormAuthViewFieldBean> subFieldAuthConditionList = null;
					List<FormAuthViewFieldBean> newSubFieldAuthConditionList = null;
					Map<String, List<FormAuthViewFieldBean>> fieldConditionAuths = new LinkedHashMap<String, List<FormAuthViewFieldBean>>();
					for (FormAuthViewFieldBean favfb : favb.getFormAuthorizationFieldList()) {
						subFieldAuthConditionList = favb.getConditionFieldAuthList(favfb.getFieldName());
						if(subFieldAuthConditionList!=null&&subFieldAuthConditionList.size()>0){
							newSubFieldAuthConditionList = new ArrayList<FormAuthViewFieldBean>();
							for (FormAuthViewFieldBean subCondtionFieldAuth : subFieldAuthConditionList) {
								subCondtionFieldAuth.setId(saveAsBean.genNewIdByOldId(subCondtionFieldAuth.getId()));
										FormConditionActionBean conditionBean = formBean.getFormConditionActionBean(null,
												subCondtionFieldAuth.getFormConditionActionBean().getConditionFormula(), Strings.isBlank(subCondtionFieldAuth.getId()+"")?subCondtionFieldAuth.getFormConditionActionBean().getResultFormula():subCondtionFieldAuth.getId()+"",
												subCondtionFieldAuth.getFormConditionActionBean().getActionType(), null,
												subCondtionFieldAuth.getFormConditionActionBean().getSortNumber(),subCondtionFieldAuth.getFormConditionActionBean().getKeyword(), null, null,subCondtionFieldAuth.getFormConditionActionBean().getForceCheck());
									subCondtionFieldAuth.setFormConditionActionBean(conditionBean);
								newSubFieldAuthConditionList.add(subCondtionFieldAuth);
							}
							fieldConditionAuths.put(favfb.getFieldName(), newSubFieldAuthConditionList);
						}
					}
					favb.setFieldConditionAuths(fieldConditionAuths);

				}else{
					// Unified mode: each condition block gets a new id, the new view id and the
					// operation's new id as parent, and is recorded in htAuthView. Its condition
					// bean is rebuilt with actionId set to the new block id. The block is then
					// stored by its new id in an insertion-ordered map that replaces the old one.
					Map<Long, FormAuthViewBean> auths = new LinkedHashMap<Long, FormAuthViewBean>();
					for (FormAuthViewBean conditionfavb : favb.getConditionFormAuthViewBeanList()) {
						Long oldConAuthViewId=conditionfavb.getId();
						Long newConAuthViewId = saveAsBean.genNewIdByOldId(oldConAuthViewId);
						conditionfavb.setId(newConAuthViewId);
						conditionfavb.setFormViewId(fvb.getId());//设置条件块所属viewId为复制后的新id
						conditionfavb.setParentId(favb.getId());
						saveAsBean.getHtAuthView().put(oldViewId+"."+oldConAuthViewId, fvb.getId()+"."+conditionfavb.getId());

						FormConditionActionBean conditionBean = formBean.getFormConditionActionBean(null,
								conditionfavb.getFormConditionActionBean().getConditionFormula(), Strings.isBlank(conditionfavb.getId()+"")?conditionfavb.getFormConditionActionBean().getResultFormula():conditionfavb.getId()+"", conditionfavb.getFormConditionActionBean()
										.getActionType(), null, conditionfavb.getFormConditionActionBean().getSortNumber(),conditionfavb.getFormConditionActionBean().getKeyword(), null, null,conditionfavb.getFormConditionActionBean().getForceCheck());
						conditionBean.setActionId(conditionfavb.getId());
						conditionfavb.setFormConditionActionBean(conditionBean);
						for (FormAuthViewFieldBean favfb : conditionfavb.getFormAuthorizationFieldList()) {
							favfb.setId(saveAsBean.genNewIdByOldId(favfb.getId()));
						}
						auths.put(conditionfavb.getId(), conditionfavb);
					}
					favb.setAuths(auths);
				}
			}

			// Each htTable entry maps an old name to a new one. PC views replace only id="..." and
			// name="..." attributes, while phone views replace every occurrence. replaceAll treats
			// the old name as a regular expression, and blank content is left alone.
			Iterator<Map.Entry<String, String>> iter1 = saveAsBean.getHtTable().entrySet().iterator();

			if (Strings.isNotBlank(fvb.getFormViewContent())) {
				while (iter1.hasNext()) {
					Map.Entry<String, String> entry = iter1.next();
					String oldname = entry.getKey();
					String newname = entry.getValue();
					if (fvb.isPc()) {
						fvb.setFormViewContent(fvb.getFormViewContent().replaceAll("id=\"" + oldname + "\"", "id=\"" + newname + "\""));
						fvb.setFormViewContent(fvb.getFormViewContent().replaceAll("name=\"" + oldname + "\"", "name=\"" + newname + "\""));
					}else if(fvb.isPhone()){
						fvb.setFormViewContent(fvb.getFormViewContent().replaceAll(oldname, newname));
					}
				}
			}
		}
	}
}
