/*
 * Routes form operations to one of two form engines, CAP4 or CAP3, and keeps a per-session set of
 * form right IDs. getCAPFormVersion picks the engine: a form counts as CAP4 when the CAP4 cache or
 * the CAP4 editing copy holds it, and anything else, a null id included, is treated as CAP3. Most
 * public methods resolve that version and then hand the same arguments to the matching manager,
 * cache or static service. addRight and the one-argument addRightId fill the set stored in the
 * session under rightIdSet, and checkRightId reads it, so IDs must be added before they are
 * checked. Several methods parse right-ID strings made of "_"-separated segments, each written
 * either as "id" or as "prefix.id".
 */
package com.rentedex.ctp.cap.api.manager;

import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.service.CAPFormDataService;
import com.rentedex.cap4.template.service.CAPScreenCaptureService;
import com.rentedex.ctp.cap.api.bean.CAPFormBean;
import com.rentedex.ctp.cap.api.constant.CAPFormEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.batch.bo.BatchCheckResult;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.content.mainbody.CtpContentAllBean;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.content.mainbody.MainbodyService;
import com.rentedex.ctp.common.content.mainbody.MainbodyType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.form.api.FormApi4Cap3;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataManager;
import com.rentedex.ctp.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.form.modules.engin.formula.validate.Stack;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationManager;
import com.rentedex.ctp.form.monitor.enums.FormRunTypeEnum;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.form.po.CtpTemplateRelationAuth;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.form.service.FormService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表单服务类
 */
public class CAPFormManagerImpl implements CAPFormManager {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPFormManagerImpl.class);

	/**
	 * Each collaborator below is injected through its setter and stays null until then; CAP3 and
	 * CAP4 managers sit side by side so that every routed method can reach both engines.
	 */
	private FormManager formManager;
	private CAP4FormManager cap4FormManager;
	private FormCacheManager formCacheManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private FormRelationManager formRelationManager;
	private FormDataManager formDataManager;
	private MainbodyManager ctpMainbodyManager;

	private TaskExecuteManager taskExecuteManager;

	private CAP4FormRelationActionManager cap4FormRelationActionManager;

	private CAPFormDataService capFormDataService;
	
	private CAPScreenCaptureService capScreenCaptureService;

	/**
	 * Session attribute key under which the set of allowed right IDs is kept; addRightId creates
	 * that set as a HashSet<Long>, which is why checkRightId can cast it to HashSet.
	 */
	private String rightIdSet = "myRightSetName";

    private JMMonitorService jmMonitorService;
    
    private FormApi4Cap3 formApi4Cap3;
    private FormApi4Cap4 formApi4Cap4;

	/**
	 * The two form API beans are used only by addRightId(formId, rightId), which delegates to one
	 * of them rather than touching the session set.
	 */
	public void setFormApi4Cap3(FormApi4Cap3 formApi4Cap3) {
		this.formApi4Cap3 = formApi4Cap3;
	}
	public void setFormApi4Cap4(FormApi4Cap4 formApi4Cap4) {
		this.formApi4Cap4 = formApi4Cap4;
	}
	
	@Override
	public boolean checkRightId(Long rightId) {
		// Starts as false, so a session without the set, or a set without this ID, both count as a
		// denial and are logged.
		boolean result = false;
		Object o = AppContext.getSessionContext(rightIdSet);
		if(null == o){
			result = false;
		}else{
			// The cast holds as long as the attribute is written only by addRightId in this class,
			// which stores a HashSet.
			Set<Long> rightSet = (HashSet<Long>)o;
			result = rightSet.contains(rightId);
		}
		// Each denied check is logged with the current user's name, so repeated denials show up in
		// the error log per request.
		if(!result){
			LOGGER.error(AppContext.getCurrentUser().getName() + " 访问表单可能存在越权，rightId" + rightId);
		}
		return result;
	}

	@Override
    @Transactional(propagation = Propagation.SUPPORTS, rollbackFor = { BusinessException.class })
    public void addRight(String rightIdStr) {
        // A null or empty string registers nothing; otherwise every non-empty segment is parsed
        // with Long.parseLong, so a non-numeric segment throws NumberFormatException and stops the
        // loop part-way.
        if(!StringUtil.checkNull(rightIdStr)){
            // "|" is turned into "_" first so that both separators are split by the same regex;
            // "1|2_3" and "1_2_3" register the same three IDs.
            rightIdStr = rightIdStr.replace("|", "_");
            if(rightIdStr.contains("_")){
                // Splitting "12.345__678" gives "12.345", "" and "678"; the empty middle segment
                // is skipped by the null check below.
                String[] auths = rightIdStr.split("[_]");
                for(String tempStr : auths){
                    if( !StringUtil.checkNull(tempStr)){
                        if(tempStr.contains(".")){
                            // For a segment "12.345" the part after the first dot is taken, so 345
                            // is registered; for "1.2.3" index 1 gives 2 and the third part is
                            // ignored.
                            addRightId(Long.parseLong(tempStr.split("[.]")[1]));
                        }else{
                            addRightId(Long.parseLong(tempStr));
                        }
                    }
                }
            }else{
                if(rightIdStr.contains(".")){
                    addRightId(Long.parseLong(rightIdStr.split("[.]")[1]));
                }else{
                    addRightId(Long.parseLong(rightIdStr));
                }
            }
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS, rollbackFor = { BusinessException.class })
    public void addRightId(Long rightId) {
        // Read, add, write back: the write-back is needed when the set has just been created,
        // because until then nothing in the session refers to it.
        Object o = AppContext.getSessionContext(rightIdSet);
        Set<Long> rightSet = null;
        if(null == o){
            rightSet = new HashSet<Long>();
        }else{
            rightSet = (Set<Long>)o;
        }
        // The set ignores duplicates, so adding the same ID twice leaves one entry.
        rightSet.add(rightId);
        AppContext.putSessionContext(rightIdSet, rightSet);
    }

	@Transactional(propagation = Propagation.SUPPORTS, rollbackFor = { BusinessException.class })
	public void addRightId(Long formId, Long rightId) {
		// Unlike the single-argument overload, this one does not touch the session set here; the
		// engine-specific API receives both IDs.
		if(isCAP4Form(formId)) {
			formApi4Cap4.addRightId(formId, rightId);
		} else {
			formApi4Cap3.addRightId(formId, rightId);
		}
	}

	@Override
	public void addRightId(List<Long> rightIds){
		// A null list is ignored; each element goes through addRightId(Long), so the set is re-put
		// into the session once per element.
		if(null != rightIds){
			for(Long rightId : rightIds){
				addRightId(rightId);
			}
		}
	}

	public void addRightId(Long [] rightIds){
		// Same as the list overload: null array ignored, each element added through
		// addRightId(Long).
		if(null != rightIds){
			for(Long rightId : rightIds){
				addRightId(rightId);
			}
		}
	}

	public void removeRightId(Long rightId) {
		// Without a stored set there is nothing to remove and the call returns quietly.
		Object o = AppContext.getSessionContext(rightIdSet);
		if(null != o){
			Set<Long> rightSet = (Set<Long>)o;
			// The set taken from the session is changed in place and not written back with
			// putSessionContext.
			rightSet.remove(rightId);
		}
	}

	/**
	 * 判断流程关联某个表单权限是否为只读权限
	 * @param formId
	 * @param rightId
	 * @return
	 * @throws BusinessException 
	 */
	public boolean isReadOnlyAuth(Long formId, Long rightId) throws BusinessException {
		boolean isReadOnly = false;
		// A null form ID or right ID skips all lookups and reports not read-only.
		if(null != formId && null != rightId){
			// Only the CAP4 cache is consulted here, not the CAP4 editing copy; a form missing
			// from it falls through to the CAP3 cache, and a form missing from both caches throws.
			FormBean cap4FormBean = cap4FormCacheManager.getForm(formId);
			if(cap4FormBean != null) {
				FormAuthViewBean authViewBean = cap4FormBean.getAuthViewBeanById(rightId);
	            if (null == authViewBean) {
	            	String errorInfo = "表单:" + formId + "下找不到权限：" + rightId;
	                LOGGER.error(errorInfo);
	                throw new BusinessException(errorInfo);
	            }
	            // Read-only means the auth view's type equals the key of the show authorization
	            // type; any other type, for example an edit type, yields false.
	            isReadOnly = Enums.FormAuthorizationType.show.getKey().equals(authViewBean.getType());
			} else {
				com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
				if (null == cap3FormBean) {
					String errorInfo = "找不到表单：" + formId;
					LOGGER.error(errorInfo);
					throw new BusinessException(errorInfo);
				}
				com.rentedex.ctp.form.bean.FormAuthViewBean authViewBean = cap3FormBean.getAuthViewBeanById(rightId);
				if (null == authViewBean) {
					String errorInfo = "表单:" + formId + "下找不到权限：" + rightId;
					LOGGER.error(errorInfo);
					throw new BusinessException(errorInfo);
				}
				isReadOnly = Enums.FormAuthorizationType.show.getKey().equals(authViewBean.getType());
			}
		}
		return isReadOnly;
	}

	/**
	 * 根据formID获取表单对象
	 * @param formId
	 * @return CAPFormBean
	 */
	@Override
	public CAPFormBean getForm(Long formId) {
        // 先取CAP4表单版本，如果不存在再获取CAP3表单版本
        FormBean cap4FormBean = cap4FormCacheManager.getForm(formId);
        // Only the two caches are searched, CAP4 first; editing copies are not looked at, so a
        // form that exists only as an editing copy returns null.
        if (cap4FormBean != null) {
            return new CAPFormBean(cap4FormBean);
        }
        com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
        if (cap3FormBean != null) {
            return new CAPFormBean(cap3FormBean);
        } else {
            return null;
        }
	}

	/**
	 * 根据表单数据最后修改时间反查表单某个字段展示值
	 */
    public List<Map> getEndedFieldValByModifyDate(Long formId, String fieldName, Date beginTime, Date endTime, FlipInfo flipInfo) throws BusinessException {
		// The wrapper's version tells which cache holds the form: FOUR means it came from the CAP4
		// cache, so the CAP4 re-fetch below finds it again.
		CAPFormBean formBean = getForm(formId);
		JDBCAgent jdbc = new JDBCAgent();
		try {
			// The times become SQL expressions spliced into the statement text rather than bound
			// parameters, which is why findByPaging is later given an empty parameter list.
			String begin = getSqlForDifferentDataBase(jdbc, beginTime);
			String end = getSqlForDifferentDataBase(jdbc, endTime);
			String sql = "";
            // If getForm returned null for an unknown form ID, dereferencing it here throws inside
            // the try, and the catch below rethrows it as BusinessException.
            if (formBean.getFormVersion() == CAPFormEnum.FormVersion.FOUR) {
                FormBean cap4FormBean = cap4FormCacheManager.getForm(formId);
                FormFieldBean formFieldBean = cap4FormBean.getFieldBeanByName(fieldName);
                // Master-table fields are read straight from their own table filtered by
                // modify_date; sub-table fields need a join because only the master row carries
                // modify_date.
                if (formFieldBean.isMasterField()) {
                    if (!formFieldBean.isOrg()) {
                        throw new BusinessException(fieldName + "不是组织机构控件!");
                    }
                    // field字段--formTable主表字段名
					sql = "select " + fieldName + " from " + formFieldBean.getOwnerTableName() +
                        " where modify_date between " + begin + " and " + end;
                } else {
                    // Sub-table rows point to their master row through formmain_id, joined against
                    // the master table's id; distinct collapses values repeated across several
                    // child rows.
                    String masterTableName = cap4FormBean.getMasterTableBean().getTableName();
                    String formsonName = formFieldBean.getOwnerTableName();
                    // For a CAP4 sub-table field, the statement is built only when the field is an
                    // organization control.
                    if (formFieldBean.isOrg()) {
					sql = "select distinct " + fieldName + " from " + formsonName + "," + masterTableName + " where "
                        + formsonName + ".formmain_id = " + masterTableName + ".id and "
                        + masterTableName + ".modify_date between " + begin + " and " + end;
                    }
                }
            } else {
                com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
                com.rentedex.ctp.form.bean.FormFieldBean capFormField = cap3FormBean.getFieldBeanByName(fieldName);
                // CAP3 field beans expose an input type string instead of an isOrg flag, so
                // isOrganizationField does the classification here.
                String fieldInputType = capFormField.getInputType();

				// A CAP3 field that is not an organization control throws BusinessException in
				// both the master and the sub-table branch.
				if (capFormField.isMasterField()) {
					if (!isOrganizationField(fieldInputType)) {
						throw new BusinessException(fieldName + "不是组织机构控件!");
					}
                    // field字段--formTable主表字段名
					sql = "select " + fieldName + " from " + capFormField.getOwnerTableName() + " where modify_date between "
                        + begin + " and " + end;
                } else {
                    // Same join shape as the CAP4 sub-table branch: child rows linked by
                    // formmain_id, filtered on the master's modify_date.
                    String masterTableName = cap3FormBean.getMasterTableBean().getTableName();
                    String formsonName = capFormField.getOwnerTableName();

					if (!isOrganizationField(fieldInputType)) {
						throw new BusinessException(fieldName + "不是组织机构控件!");
                    } else {
					sql = "select distinct " + fieldName + " from " + formsonName + "," + masterTableName + " where "
                        + formsonName + ".formmain_id = " + masterTableName + ".id and "
                        + masterTableName + ".modify_date between " + begin + " and " + end;
                    }
                }
            }
			// findByPaging fills flipInfo with the requested page, and the method returns
			// flipInfo.getData(), so the caller's flipInfo object carries the result as well.
			jdbc.findByPaging(sql.toString(), new ArrayList<Object>(), flipInfo);
		} catch (Exception e) {
			// Every failure, including the BusinessException thrown above, is logged at info level
			// and wrapped in a new BusinessException.
			LOGGER.info(e.getMessage(), e);
			throw new BusinessException(e);
		} finally {
			// The agent is closed in finally so the connection is released on both the success and
			// the failure path.
			jdbc.close();
		}
		
		return flipInfo.getData();
	}

	private String getSqlForDifferentDataBase(JDBCAgent jdbc, Date time){
		// A new SimpleDateFormat is made on each call because that class is not thread-safe; the
		// time is formatted to whole seconds, for example "yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatTime = timeformat.format(time);
		String sql = "";
		
		// Oracle and PostgreSQL get to_char with a pattern that ends at minutes, while the seconds
		// stay in the formatted literal itself.
		if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isPostgreSQLRuntime()) {
			sql = new StringBuilder().append("to_char('").append(formatTime).append("',").append("'yyyy-mm-dd hh24:mi')").toString();
		} else {
			// SQL Server uses convert with style 120, the ODBC canonical yyyy-mm-dd hh:mi:ss form.
			if(ReportDBUtils.isSQLServerRuntime()) {
				sql = new StringBuilder().append("convert(nvarchar(255), '").append(formatTime).append("',").append("120)").toString();
			} else {
				// Any other database gets DATE_FORMAT with a MySQL-style pattern down to seconds.
				sql = "DATE_FORMAT('" + formatTime + "','%Y-%m-%d %H:%i:%s')";
			}
		}
		return sql;
	}
	
	/**
	 * 判断一个字段类型是不是组织模型
	 */
	private boolean isOrganizationField(String fieldInputType) {
		// True only for the ten extended organization input types: member, account, department,
		// post and level, each in single and multi form; any other key, or null, gives false.
		if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_POST.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_LEVEL.getKey().equals(fieldInputType)
				|| FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(fieldInputType)) {
			return true;
		}
		
		return false;
	}

	public List<CAPFormBean> getMyOwnForms(Set<Integer> typeKeys) {
		// CAP3 forms are added before CAP4 forms, so the list keeps that engine order.
		List<CAPFormBean> fbList = new ArrayList<CAPFormBean>();
		
		// 获取所有的CAP3表单
		List<com.rentedex.ctp.form.bean.FormBean> allCap3Forms = new ArrayList<com.rentedex.ctp.form.bean.FormBean>(formCacheManager.getForms().values());
		// typeKeys is copied into a HashSet so that each contains check is a hash lookup.
		Set<Integer> s = new HashSet<Integer>(typeKeys);
		long userId = AppContext.currentUserId();
		for(com.rentedex.ctp.form.bean.FormBean fb:allCap3Forms){
			int state = fb.getState();
			// Inactive and partially activated CAP3 forms are skipped; the CAP4 loop below has no
			// state filter.
			if(state==com.rentedex.ctp.form.util.Enums.FormStateEnum.inactive.getKey() || state==com.rentedex.ctp.form.util.Enums.FormStateEnum.partialactivation.getKey()){
				continue;
			}
			com.rentedex.ctp.form.util.Enums.FormType ft = com.rentedex.ctp.form.util.Enums.FormType.getEnumByKey(fb.getFormType());
			if(fb.getOwnerId()==userId && s.contains(ft.getKey())) {
				fbList.add(new CAPFormBean(fb));
			}
		}
		
		// 获取所有的CAP4表单
		List<FormBean> allCap4Forms = new ArrayList<FormBean>(cap4FormCacheManager.getForms().values());
		// A CAP4 form is kept when the current user owns it and its type key is one of the
		// requested keys.
		for(com.rentedex.cap4.form.bean.FormBean fb:allCap4Forms) {
			Enums.FormType ft = Enums.FormType.getEnumByKey(fb.getFormType());
			if(fb.getOwnerId()==userId && s.contains(ft.getKey())) {
				fbList.add(new CAPFormBean(fb));
			}
		}
		return fbList;
	}

	public boolean isEnabled(Long formId) {
        // The CAP4 editing copy for this ID wins over the cached one, so the enabled flag reflects
        // unsaved design changes.
        FormBean cap4FormBean = cap4FormManager.getEditingForm(false, formId);
        if (null == cap4FormBean) {
            cap4FormBean = cap4FormCacheManager.getForm(formId);
        }
        if (cap4FormBean != null) {
            return cap4FormBean.isEnabled();
        }

		// The CAP3 editing copy is fetched without an ID, so its ID is compared below and the
		// cached bean is used when the editing copy belongs to a different form.
		com.rentedex.ctp.form.bean.FormBean cap3FormBean = formManager.getEditingForm(false);
		if (null == cap3FormBean) {
			cap3FormBean = formCacheManager.getForm(formId);
        } else if (cap3FormBean.getId().longValue() != formId) {
			//取出的formBean不是此表单时
			cap3FormBean = formCacheManager.getForm(formId);
        }
        // A form found in neither engine counts as not enabled.
        if (cap3FormBean != null) {
            return cap3FormBean.isEnabled();
        }

        return false;
	}

	public Object getMasterFieldValue(Long formId, Long masterId, String fieldName, boolean isShowValue)
			throws BusinessException, SQLException {
		// Convenience overload that passes false for isOrgFormulaValue.
		return getMasterFieldValue(formId, masterId, fieldName, isShowValue, false);
	}

	public Object getMasterFieldValue(Long formId, Long masterId, String fieldName, boolean isShowValue,boolean isOrgFormulaValue)
            throws BusinessException, SQLException {
        // getCAPFormVersion returns only FOUR or THREE, so with a non-null ID one branch always
        // runs; the error log below is reached only for a null form ID.
        if (formId != null) {
            CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                return cap4FormManager.getMasterFieldValue(formId, masterId, fieldName, isShowValue, isOrgFormulaValue);
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
                // 保持CAP3原有接口
                return formManager.getMasterFieldValue(formId, masterId, fieldName, isShowValue, isOrgFormulaValue);
            }
        }
        // Returns null to the caller in that case, not an exception.
        LOGGER.error("getMasterFieldValue getForm by formId is not found , formId is " + formId);
        return null;
	}
	
	public String getCollSubjuet(Long formId, String collSubject, Long formRecordid, boolean isForward)
            throws BusinessException {
        // A null form ID marks a non-form subject: the text is handled locally by replacing
        // system-variable tokens instead of being sent to a form engine.
        if (formId != null) {
            CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                return cap4FormManager.getCollSubjuet(formId, collSubject, formRecordid, isForward);
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
                // 保持CAP3原有接口
                return formManager.getCollSubjuet(formId, collSubject, formRecordid, isForward);
            }
            LOGGER.error("getCollSubjuet getForm by formId is not found , formId is " + formId);
            return null;
        } else {
            // 非表单的统一从这里走
            return replaceSysVar4CollSubject(collSubject);
        }
    }
    
	/**
	 * 非表单标题中的系统变量替换
	 */
    private String replaceSysVar4CollSubject(String msg) {
        // Walks the subject once, collecting every "[...]" and "{...}" token, then replaces each
        // token whose inner text names a known formula variable.
        LOGGER.info("开始执行字符串表单数据替换：对象->" + msg + " 当前登录语言 " + AppContext.getLocale());
        String subject = msg;
        char[] msgCharArr = msg.toCharArray();
        // bigBracketStack tracks '[' positions and squareBracketStack tracks '{' positions, so the
        // two kinds of brackets pair only with their own kind.
        Stack<Integer> bigBracketStack = new Stack<Integer>();
        Stack<Integer> squareBracketStack = new Stack<Integer>();
        Set<String> needReplaceStrList = new HashSet<String>();
        // For "A [X] {Y}" the set gets "[X]" and "{Y}"; nested openers each get their own entry,
        // so "[a[b]]" yields both "[b]" and "[a[b]]".
        for (int i = 0; i < msgCharArr.length; i++) {
            char ch = msgCharArr[i];
            switch (ch) {
              case ('[') :
                bigBracketStack.push(i);
                break;
              case (']') :
                // A closer with no pending opener of its kind is ignored, and an opener that is
                // never closed produces no token.
                if (bigBracketStack.isEmpty()) {
                    break;
                }
                // substring runs from the popped opener index to the closer inclusive, so the
                // stored token keeps both brackets and can be matched literally in the subject.
                String temp = msg.substring(bigBracketStack.pop(), i + 1);
                needReplaceStrList.add(temp);
                break;
              case '{' :
                squareBracketStack.push(i);
                break;
              case '}' :
                if (squareBracketStack.isEmpty()) {
                    break;
                }
                String temp1 = msg.substring(squareBracketStack.pop(), i + 1);
                needReplaceStrList.add(temp1);
                break;
            }
        }

        String value = null;
        boolean needReplace = false;
        // Tokens come from a HashSet, so they are replaced in its iteration order, and each
        // distinct token is handled once.
        for (String key : needReplaceStrList) {
            needReplace = false;
            // 去掉前后的{}以及[]
            String tempKey = key.substring(1, key.length() - 1);
            // A token containing "System" is looked up by the text after its first dot; without a
            // dot indexOf gives -1 and the whole inner text is used.
            if (tempKey.contains("System")) {
                // 当前流程的系统变量
                String realKey = tempKey.substring(tempKey.indexOf(".") + 1);
                // A name unknown to FormulaVar leaves needReplace false, so the token stays in the
                // subject unchanged.
                FormulaEnums.FormulaVar var = FormulaEnums.FormulaVar.getEnumByText(realKey);
				// 只有在系统变量列表中的才会存在替换
				if (var != null) {
					needReplace = true;
                    value = var.getValue();
                }
            } else {
                // Tokens without "System" are looked up by their full inner text; a null variable
                // value becomes the empty string.
                FormulaEnums.FormulaVar var = FormulaEnums.FormulaVar.getEnumByText(tempKey);
				// 只有在系统变量列表中的才会存在替换
				if (var != null) {
					needReplace = true;
                    Object obj = var.getValue();
                    if (obj == null) {
                        value = "";
                    } else {
                        value = obj.toString();
                    }
                }
            }

            if (needReplace) {
				// An empty or null value removes the token from the subject.
				if (StringUtil.checkNull(value)) {
                    value = "";
                }
                // String.replace swaps every occurrence of the token, so a token that appears
                // twice is replaced in both places.
                subject = subject.replace(key, value);
            }
        }
        LOGGER.info("结束执行字符串表单数据替换：结果-> " + subject);
        return subject;
    }

    public List<Attachment> getAllFormAttsByModuleId(Long moduleId, Long formId) {
        // 获取表单附件时，取不到formId（无参数传递），就没有办法判断是ncap还是cap。在调用之前应保证正确性。
        if (StringUtil.checkNull(String.valueOf(formId))) {
            return null;
        }
        // The CAP4 manager is called with only the module ID, so the form ID serves solely to
        // choose the engine.
        if(isCAP4Form(formId)) {
            return cap4FormManager.getAllFormAttsByModuleId(moduleId);
        } else {
            return FormService.getAllFormAttsByModuleId(moduleId);
        }
    }

	public void procDefaultValue(Long formId, Long dataId, Long authId, Long moduleId, Object formData) 
			throws SQLException, BusinessException {
		
		// Without a form ID there is no engine to route to, so default values are silently
		// skipped.
		if (formId == null) {
			return;
		}
		
		// Routes to the engine manager that fills default values for the given auth ID.
		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
        if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
            cap4FormManager.procDefaultValue(formId, dataId, authId, moduleId, formData);
        } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
            // 保持CAP3原有接口
            formManager.procDefaultValue(formId, dataId, authId, moduleId, formData);
		}
	}

	public void procDefaultValue(Long formId, Long dataId, String rightId, Long moduleId, Object formData) 
			throws SQLException, BusinessException {

		// rightId may name several operations; the loop picks one auth whose view suits the
		// current login type.
		String[] operations = FormUtil.paraseOperationIds(rightId);
        boolean isMbLogin = FormUtil.isPhoneLogin();
        CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
        // 0 means no suitable auth was found; firstAuthId remembers the first parsed operation as
        // a fallback for mobile logins only.
        Long finalAuthId = 0L;
        Long firstAuthId = null;

        // Example: operations "11" and "22" on a mobile login, where 11's view is PC-only and 22's
        // view is a phone view, select 22; if neither view is a phone view, 11 is used as the
        // fallback.
        if (isMbLogin) {
            for (String operation : operations) {
                if (!StringUtils.isEmpty(operation)) {
                    Long operationId = Long.parseLong(operation);
                    if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                        FormBean formBean = cap4FormCacheManager.getForm(formId);
                        FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(operationId);
                        Long viewId = authViewBean.getFormViewId();
                        FormViewBean viewBean = formBean.getFormView(viewId);
                        // The first parsed operation is recorded even when its view is not a phone
                        // view, so the fallback exists as soon as one operation is seen.
                        if (firstAuthId == null) {
                            firstAuthId = operationId;
                        }
                        // The first operation with a phone view wins and ends the search.
                        if (viewBean.isPhone()) {
                            finalAuthId = operationId;
                            break;
                        }
                    } else {
                        com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(formId);
                        com.rentedex.ctp.form.bean.FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(operationId);
                        Long viewId = authViewBean.getFormViewId();
                        com.rentedex.ctp.form.bean.FormViewBean viewBean = formBean.getFormView(viewId);
                        if (firstAuthId == null) {
                            firstAuthId = operationId;
                        }
                        if (viewBean.isPhone()) {
                            finalAuthId = operationId;
                            break;
                        }
                    }
                }
            }
        } else {
            // PC logins pick the first operation whose view is a PC view and have no fallback.
            for (String operation : operations) {
                if (!StringUtils.isEmpty(operation)) {
                    Long operationId = Long.parseLong(operation);
                    if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                        FormBean formBean = cap4FormCacheManager.getForm(formId);
                        FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(operationId);
                        Long viewId = authViewBean.getFormViewId();
                        FormViewBean viewBean = formBean.getFormView(viewId);
                        // Stops at the first operation with a PC view, so later operations are
                        // never examined.
                        if (viewBean.isPc()) {
                            finalAuthId = operationId;
                            break;
                        }
                    } else {
                        com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(formId);
                        com.rentedex.ctp.form.bean.FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(operationId);
                        Long viewId = authViewBean.getFormViewId();
                        com.rentedex.ctp.form.bean.FormViewBean viewBean = formBean.getFormView(viewId);
                        if (viewBean.isPc()) {
                            finalAuthId = operationId;
                            break;
                        }
                    }
                }
            }
        }
        // The fallback applies only on mobile: a PC login with no PC view keeps 0 and ends in the
        // error log below.
        if (isMbLogin && finalAuthId.equals(0L) && firstAuthId != null) {
            finalAuthId = firstAuthId;
        }
        // Only a real auth ID proceeds, otherwise default values are not processed at all.
        if (!finalAuthId.equals(0L)) {
            // finalAuthId is a Long, so this resolves to the Long overload that dispatches to the
            // engines, not back to this String overload.
            procDefaultValue(formId, dataId, finalAuthId, moduleId, formData);
        } else {
            // 未找到对应状态表单权限，记录错误日志
            LOGGER.error("当前登录状态" + (isMbLogin ? "移动" : "PC") + "下获取不到对应状态权限，表单id：" + formId +
                    " 权限：" + rightId);
        }
	}

    public void updateDataState(Object colSummaryObj, CtpAffair affair, Object typeObj, List<Comment> list)
            throws BusinessException, SQLException {
        // Arguments arrive as Object and are cast here, so passing other types fails with
        // ClassCastException.
        ColSummary colSummary = (ColSummary) colSummaryObj;
        // A summary with no form app ID is not form-based and needs no data-state update.
        if (colSummary.getFormAppid() == null) {
            return;
        }
        ColHandleType type = (ColHandleType) typeObj;

        // The summary's form app ID is the form ID used to pick the engine.
        CAPFormEnum.FormVersion formVersion = getCAPFormVersion(colSummary.getFormAppid());
        if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
            cap4FormManager.updateDataState(colSummary, affair, type, list);
        } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
            formManager.updateDataState(colSummary, affair, type, list);
        }
    }

    public void RelationAuthorityBySummaryId(Long summaryId, int key) {
        // Straight delegate to the CAP3 relation manager with no version check.
        formRelationManager.RelationAuthorityBySummaryId(summaryId, key);
    }

    public Lock getLock(Long masterDataId) {
        // Locks are always read from the CAP4 manager, whatever the form's engine.
        return cap4FormManager.getLock(masterDataId);
    }

    public boolean lockFormData(Long masterDataId, Long userId, String from) {
        // Uses the CAP4 heartbeat variant of locking, also regardless of engine.
        return cap4FormManager.lockFormDataWithHeartbeat(masterDataId, userId, from);
    }

    public void removeSessionMasterDataBean(Long formId, Long formMasterId) {
        // Same effect as removeSessionMasterData with the returned string discarded.
        removeSessionMasterData(formId, formMasterId);
    }

    public String removeSessionMasterData(Long formId, Long formMasterId) {
        if (formId != null) {
            CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
            // Both engine managers receive the data ID wrapped in a map under the key
            // masterDataId.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("masterDataId", formMasterId);
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                return cap4FormManager.removeSessionMasterData(map);
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
                // 保持CAP3原有接口
                return formManager.removeSessionMasterData(map);
            }
        }
        // A null form ID lands here and gives null; with a non-null ID one engine branch always
        // returns first.
        LOGGER.error("移除表单缓存失败，表单id为" + formId + "数据id：" + formMasterId);
        return null;
    }

	public boolean hasRight4UserCol(Long formId, Long member, Long moduleId) throws BusinessException {
    	// A null form ID grants nothing.
    	if(formId != null) {
    		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                return cap4FormRelationActionManager.hasRightForRelation(member, moduleId);
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
    			// For CAP3 forms the CAP4 relation check runs first and the CAP3 relation manager
    			// is asked only when it fails, so either check granting access is enough.
    			boolean checkResult = cap4FormRelationActionManager.hasRightForRelation(member, moduleId);
				return !checkResult ? formRelationManager.hasRight4UserCol(member, moduleId) : checkResult;
        	}
    	}
		return false;
	}

	public boolean checkRight(int moduleTypeKey, long moduleId, Long userId, Long formId) throws BusinessException {
    	if(formId != null) {
    		// The int module type key is turned into each engine's own module-type enum before the
    		// right check.
    		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                return cap4FormManager.checkRight(
                	Enums.FormModuleAuthModuleType.getFormModuleAuthModuleTypeByKey(moduleTypeKey), moduleId, userId, formId);
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
            	// 保持CAP3原有接口
            	return FormService.checkRight(com.rentedex.ctp.form.util.Enums.FormModuleAuthModuleType.getFormModuleAuthModuleTypeByKey(moduleTypeKey), 
            			moduleId, userId, formId);
        	}
    	}
    	LOGGER.error("checkRight 获取权限异常，表单ID为null");
		return false;
	}

	private String splitRightId(Long formId, String formViewOperation, boolean needPhone) {
        // Blank input gives null; callers such as getNotNullableFields then return null.
        if (Strings.isBlank(formViewOperation)) {
            return null;
        }
        // Only the first "_" segment is used: "7.123_8.456" yields "123", "7" yields "7", and
        // "7.8.9" yields "8".
        String[] auths = formViewOperation.split("[_]");
        String rightStr = auths[0];
        // 带"."时只取"."之后的权限ID
        if (rightStr.contains(".")) {
            // split with "[.]" takes the element after the first dot, so anything after a second
            // dot is dropped.
            rightStr = rightStr.split("[.]")[1];
        }
        return rightStr;
    }

    // 根据权限串获取CAP4表单权限对象列表
    private List<FormAuthViewBean> getCAP4FormAuthViewBeansByRightId(FormBean formBean, String rightId) {
        // LinkedList result; blank input gives an empty list rather than null.
        List<FormAuthViewBean> formAuthViewBeans = new LinkedList<FormAuthViewBean>();
        if (null == rightId || Strings.isBlank(rightId)) {
            return formAuthViewBeans;
        }
        String[] operations = FormUtil.paraseOperationIds(rightId);
        for (String operation : operations) {
            if (!StringUtils.isEmpty(operation)) {
                // Whatever the lookup returns is added, null included, so callers iterating the
                // list rely on each parsed ID existing in the form.
                FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(Long.parseLong(operation));
                formAuthViewBeans.add(authViewBean);
            }
        }
        return formAuthViewBeans;
    }

    // 从权限串中取出当前登录端适用的CAP4表单权限ID，移动端优先取有字段的移动视图，否则取第一个
    private String getCAP4SplitRightId(Long formId, String formViewOperation) {
        // Returns null only when no auth view could be parsed; otherwise an ID string is always
        // produced.
        String rightId = null;
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        List<FormAuthViewBean> formAuthViewBeans = getCAP4FormAuthViewBeansByRightId(formBean, formViewOperation);
        boolean isMbLogin = FormUtil.isMobileLogin();

        // On mobile the first phone view that has fields is preferred; a phone view with no fields
        // is passed over.
        if (isMbLogin) {
            for (FormAuthViewBean authViewBean : formAuthViewBeans) {
                Long viewId = authViewBean.getFormViewId();
                FormViewBean viewBean = formBean.getFormView(viewId);
                // Example: parsed auths 10 and 20, where 10's view is a phone view without fields
                // and 20's view is a phone view with fields, select "20".
                if (viewBean.isPhone() && viewBean.hasFields()) {
                    rightId = String.valueOf(authViewBean.getId());
                    break;
                }
            }
        }

        // Without a mobile match, on mobile or PC alike, the first parsed auth view is used.
        if (StringUtil.checkNull(rightId)) {
            rightId = formAuthViewBeans.isEmpty() ? null : String.valueOf(formAuthViewBeans.get(0).getId());
        }
        return rightId;
    }

    public Set<String> getNotNullableFields(Long formId, String formViewOperation) {
        // CAP4 forms weigh every segment of the operation string against the login type, while
        // CAP3 forms take just the first segment.
        CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
        String rightId = null;
        if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
            rightId = getCAP4SplitRightId(formId, formViewOperation);
        } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
            rightId = splitRightId(formId, formViewOperation, false);
        }
        // No resolvable right ID returns null, which differs from the empty set the Long overload
        // returns for a null form ID.
        if (StringUtil.checkNull(rightId)) {
            return null;
        }
        // The string ID is parsed with Long.valueOf before delegating to the Long overload.
        return getNotNullableFields(formId, Long.valueOf(rightId));
    }
	
	public boolean hasNotNullableField(Long formId, String formViewOperation) {
		// A null form ID reports no non-nullable field.
		if(formId != null) {
			CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
			if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
				FormBean formBean = cap4FormCacheManager.getForm(formId);
				// The right ID is resolved the same way as in getNotNullableFields: login-aware
				// for CAP4, first segment for CAP3.
				String rightIdStr = getCAP4SplitRightId(formId, formViewOperation);
				return formBean.hasNotNullableField(Long.valueOf(rightIdStr));
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
				// For CAP3 only the first segment's right ID decides the answer.
				String  rightIdStr = splitRightId(formId, formViewOperation, false);
				com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
				return cap3FormBean.hasNotNullableField(Long.valueOf(rightIdStr));
			}
		}
		return false;
	}
	
	public Set<String> getNotNullableFields(Long formId, Long formRightId) {
		// Starts empty so a null form ID returns an empty set, never null.
		Set<String> notNullFields = new HashSet<String>();
        if(formId != null) {
        	CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
            	FormBean formBean = cap4FormCacheManager.getForm(formId);
                // The CAP4 bean takes the right ID as a primitive long; false is passed as the
                // second argument for both engines.
                notNullFields = formBean.notNullableField(formRightId.longValue(), false);
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
            	com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
                // The CAP3 bean takes the right ID boxed.
                notNullFields = cap3FormBean.notNullableField(formRightId, false);
            }
		}
		return  notNullFields;
	}

    private Map<String, Object> getCheckRuleResult(boolean isPass, boolean isExsitNotStrongValidate, Object formData) {
        // Both flags are stored as the strings "true" or "false", not as booleans, while formData
        // is stored as the bean object itself.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("isPass", String.valueOf(isPass));
        map.put("isExsitNotStrongValidate", String.valueOf(isExsitNotStrongValidate));
        map.put("formData", formData);
        return map;
    }

    public Map<String, Object> checkRule(Long moduleId, Long formId, Long masterDataId, String formViewOperation) {
        // isPass : 校验规则通过与否；isExsitNotStrongValidate ： 是否存在非强制校验规则的标记。
        String rightId = splitRightId(formId, formViewOperation, false);
        // A blank operation string returns an empty map with no isPass key; the null rightId
        // computed just before is then never used.
        if (Strings.isBlank(formViewOperation)) {
            return new HashMap<String, Object>();
        }
        return checkRule(moduleId, formId, masterDataId, Long.valueOf(rightId));
    }

	public Map<String, Object> checkRule(Long moduleId, Long formId, Long masterDataId, Long formRightId) {
        // forceCheck starts at 1 and only the value 2 read from the check rule formula changes the
        // flow; formData stays null until the master bean loads.
        CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
        boolean isPass = true;
        boolean isExsitNotStrongValidate = false;
        // With forceCheck 2 the non-strong flag is set and validation is skipped with a pass, and
        // the same pass without validation applies to a show-type auth.
        int forceCheck = 1;
        Object formData = null;
        try {
            if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
                FormBean formBean = cap4FormCacheManager.getForm(formId);
                FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(formRightId);
                FormDataMasterBean formDataMasterBean = cap4FormManager.getDataMasterBeanById(masterDataId ,formBean, null);
                formData = formDataMasterBean;
                boolean hasCheckRule = cap4FormManager.hasCheckRule(formId);
                if (hasCheckRule) {
                    // The master bean's condition formulas select which check rule formula applies
                    // to this data.
                    Map<String, Object> conditionMap = formDataMasterBean.getFormulaMap("componentType_condition");
                    Map<String, Object> formulaMap = formBean.getCheckRuleFormula(conditionMap);
                    // When the formula map has no forceCheck entry, the CAP4 branch keeps the
                    // default 1.
                    if(formulaMap.get("forceCheck") != null){
                        forceCheck = Integer.valueOf(formulaMap.get("forceCheck").toString());
                    }
                    if (forceCheck == 2) {
                        isExsitNotStrongValidate = true;
                    }
                }
                // Returns early with the loaded bean, so default values are not applied and
                // validate is never called on this path.
                if (forceCheck == 2 || Enums.FormAuthorizationType.show.getKey().equals(formAuthViewBean.getType())) {
                    isPass = true;
                    return getCheckRuleResult(isPass, isExsitNotStrongValidate, formDataMasterBean);
                }

                // Default values for this auth are filled in before validation, so validation sees
                // the data as it would be saved.
                formDataMasterBean = cap4FormManager.procDefaultValueAsValidate(formBean, formDataMasterBean,
                    formAuthViewBean, moduleId);
                // The CAP4 validate reports failure as a non-blank message string; a blank result
                // means the data passed.
                String validateResult = cap4FormManager.validate(formId, formDataMasterBean);
                // 校验结束，设置校验结果
                if (Strings.isNotBlank(validateResult)) {
                    LOGGER.info("checkRule is validate false . " + validateResult);
                    isPass = false;
                } else {
                    isPass = true;
                }
            } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
                com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
                com.rentedex.ctp.form.bean.FormAuthViewBean cap3FormAuthViewBean = cap3FormBean.getAuthViewBeanById(formRightId);
                com.rentedex.ctp.form.bean.FormDataMasterBean cap3FormDataMasterBean = formManager.getDataMasterBeanById(masterDataId ,cap3FormBean, null);
                formData = cap3FormDataMasterBean;
                boolean hasCheckRule = formManager.hasCheckRule(formId);
                if (hasCheckRule) {
                    Map<String, Object> conditionMap = cap3FormDataMasterBean.getFormulaMap("componentType_condition");
                    Map<String, Object> formulaMap = cap3FormBean.getCheckRuleFormula(conditionMap);
                    // The CAP3 branch reads forceCheck from the formula map the same way, then
                    // sets the non-strong flag for 2 and clears it otherwise.
                    forceCheck = Integer.valueOf(formulaMap.get("forceCheck").toString());
                    if (forceCheck == 2) {
                        isExsitNotStrongValidate = true;
                    } else {
                        isExsitNotStrongValidate = false;
                    }
                }
                if (forceCheck == 2 || com.rentedex.ctp.form.util.Enums.FormAuthorizationType.show.getKey()
                        .equals(cap3FormAuthViewBean.getType())) {
                    isPass = true;
                    return getCheckRuleResult(isPass, isExsitNotStrongValidate, cap3FormDataMasterBean);
                }

                cap3FormDataMasterBean = formManager.procDefaultValueAsValidate(cap3FormBean, cap3FormDataMasterBean,
                        cap3FormAuthViewBean, moduleId);
                String validateResult = "";
                try {
                    // CAP3 validate signals failure by throwing BusinessException; its message is
                    // caught here and treated like the CAP4 message string.
                    formManager.validate(formId, cap3FormDataMasterBean);
                } catch (BusinessException e) {
                    validateResult = e.getMessage();
                }
                // 校验结束，设置校验结果
                if (Strings.isNotBlank(validateResult)) {
                    LOGGER.info("checkRule is validate false . " + validateResult);
                    isPass = false;
                } else {
                    isPass = true;
                }
            }
        } catch (BusinessException e) {
            // Lookup or load failures mark the check as failed; formData holds whatever bean was
            // loaded before the exception, possibly null.
            isPass = false;
            LOGGER.error("api checkRule is exception . moduleId:" + moduleId + ",formId:" + formId + ",masterDataId:"
                    + masterDataId + ",formRightId:" + formRightId, e);
        } catch (SQLException e) {
            isPass = false;
            LOGGER.error("api checkRule is sqlException . moduleId:" + moduleId + ",formId:" + formId + ",masterDataId:"
                    + masterDataId + ",formRightId:" + formRightId, e);
        }
        // Normal completion and both caught exceptions end here with the same three-key map.
        return getCheckRuleResult(isPass, isExsitNotStrongValidate, formData);
	}

	/**
	 * 为了兼容3.0和4.0的表单设计的方法，CAP4缓存或编辑中存在该表单则为cap4表单，否则为cap3表单
	 * @param formId
	 * @return
	 */
	private CAPFormEnum.FormVersion getCAPFormVersion(Long formId){
		// The editing-copy check lets a CAP4 form being designed but not yet cached still count as
		// CAP4; a null ID short-circuits to THREE.
		if(formId != null && (cap4FormCacheManager.getForm(formId) != null || cap4FormManager.getEditingForm(false, formId) != null)){
			return CAPFormEnum.FormVersion.FOUR;
		}else{
			return CAPFormEnum.FormVersion.THREE;
		}
	}

	@Override
	public boolean isCAP4Form(Long formId) {
		// Compares the enum with equals, so a null form ID gives false.
		return CAPFormEnum.FormVersion.FOUR.equals(getCAPFormVersion(formId));
	}

	public List<CtpTemplateRelationAuth> getCtpTemplateRelationAuths(Long templateId) throws BusinessException {
		// Template relation auths are read from the CAP3 relation manager only.
		return formRelationManager.getCtpTemplateRelationAuths(templateId);
	}

	public void deleteCtpTemplateRelationAuths(Long templateId) throws BusinessException {
		// Deletes all relation auths of the template through the CAP3 relation manager.
		formRelationManager.deleteCtpTemplateRelationAuths(templateId);
	}

	public void saveCtpTemplateRelationAuths(List<CtpTemplateRelationAuth> list) throws BusinessException {
		// Saves the given relation auths through the CAP3 relation manager.
		formRelationManager.saveCtpTemplateRelationAuths(list);
	}

	public com.rentedex.ctp.form.bean.FormBean getEditingForm() {
		// Returns the CAP3 editing copy; CAP4 editing copies are not reachable through this
		// method.
		return formManager.getEditingForm(false);
	}

	public com.rentedex.ctp.form.bean.FormBean addEditForm(com.rentedex.ctp.form.bean.FormBean bean)
			throws CloneNotSupportedException {
		// Registers a CAP3 form as the editing copy; clone failures propagate as
		// CloneNotSupportedException.
		return formManager.addEditForm(bean);
	}

	/**
	 * @param moduleType
	 * @param moduleId
	 * @param deleteFormData 是否同时删除表单数据
	 * @throws BusinessException
	 */
	public void deleteContentAndFormData(ModuleType moduleType, Long moduleId, boolean deleteFormData) throws BusinessException {
		JMCallingObj jmCallingObj = null;
		// flag decides whether the mainbody content is deleted: it stays true when form data is
		// not to be deleted, and becomes false when it is but no content exists.
		try {
			boolean flag = true;
			if (deleteFormData) {
				// The content row links the module to its form: its template ID is the form ID and
				// its data ID is the form data master ID.
				CtpContentAll content = MainbodyService.getInstance().getContent(moduleType, moduleId.longValue());
				if (content != null) {
					flag = true;
				} else {
					flag = false;
				}

				if (flag) {
					// Example: content with template ID 5 and data ID 9 deletes master row 9 of
					// form 5, then the module's content.
					long formId = content.getContentTemplateId();
					User user = AppContext.getCurrentUser();
		            // A monitor call is opened only when form data is actually deleted; user name
		            // "-" is recorded when no user is logged in.
		            jmCallingObj = jmMonitorService.putJMCall(formId, FormRunTypeEnum.SAVE, "deleteContentAndFormData", user != null ? user.getName() : "-");
					long masterId = content.getContentDataId();
					// Form data is deleted before the content that points to it, so a failure here
					// leaves the content in place.
					deleteFormData(masterId, formId);
					LOGGER.info("deleteFormDataId:" + DateUtil.get19DateAndTime() + "moduleType=" + moduleType.getKey() + " delete formId=" + formId + "formDataId=" + masterId);
				}
			}
			// Also runs when deleteFormData is false, so that case removes the content alone.
			if (flag) {
				ctpMainbodyManager.deleteContentAllByModuleId(moduleType, moduleId);
			}
		} catch (Exception e) {
			// Any failure is logged and rethrown wrapped in BusinessException, after the finally
			// block closes the monitor call.
			LOGGER.error(e.getMessage(), e);
			throw new BusinessException(e);
		} finally {
			// Closes the monitor call only when one was opened above.
			if(jmCallingObj != null) {
				jmMonitorService.endJMCall(jmCallingObj);
			}
		}

	}

	public void deleteFormData(long masterId, long formId) throws SQLException, BusinessException {
		// getForm checks the caches only; an unknown form ID deletes nothing and raises no error.
		CAPFormBean form = getForm(formId);
		if (null != form) {
			// CAP4 deletion goes by IDs alone, while CAP3 deletion needs the form bean itself.
			if (CAPFormEnum.FormVersion.FOUR.equals(form.getFormVersion())) {
				cap4FormManager.deleteFormData(masterId, formId);
			} else {
				// The wrapper's input bean is the CAP3 bean it was built from, hence the cast.
				formDataManager.deleteData(masterId, (com.rentedex.ctp.form.bean.FormBean) form.getInputFormBean());
			}
		}
	}

	public boolean hasFormInCategory(Long categoryId) throws BusinessException {
		// CAP4 is asked first; CAP3 is consulted only when CAP4 finds no form in the category.
		boolean result = cap4FormManager.hasFormInCategory(categoryId);
		if (!result) {
			result = formManager.hasFormInCategory(categoryId);
		}
		return result;
	}

	public BatchCheckResult isCapacityFull(int taskCount) throws BusinessException {
		// Allowed unless the task manager reports that taskCount more tasks would not fit, in
		// which case a localized tip is attached.
		BatchCheckResult batchCheckResult = new BatchCheckResult();
		batchCheckResult.setAllowed(true);
		// Overall capacity check without a form scope.
		if (taskExecuteManager.isCapacityFull(taskCount)) {
			batchCheckResult.setAllowed(false);
			batchCheckResult.setMsg(ResourceUtil.getString("form.cap4.trigger.task.full.tips.batch"));
		}
		return batchCheckResult;
	}

	public BatchCheckResult isCapacityFull(int taskCount, long formId) throws BusinessException {
		BatchCheckResult batchCheckResult = new BatchCheckResult();
		batchCheckResult.setAllowed(true);
		// Same check scoped to one form ID.
		if (taskExecuteManager.isCapacityFull(taskCount, formId)) {
			batchCheckResult.setAllowed(false);
			batchCheckResult.setMsg(ResourceUtil.getString("form.cap4.trigger.task.full.tips.batch"));
		}
		return batchCheckResult;
	}

	public List<String> getFormRightName(long formId, String rightId) {
		List<String> result = new LinkedList<String>();
		// Each parsed ID becomes one "viewName.authName" entry, for example "Main view.Edit".
		String[] authIds = FormUtil.paraseOperationIds(rightId);
		// The CAP4 cache takes priority; a form in neither cache gives an empty list.
		FormBean cap4FormBean = cap4FormCacheManager.getForm(formId);
		if (cap4FormBean != null) {
			for (String authId : authIds) {
				if (!StringUtils.isEmpty(authId)) {
					FormAuthViewBean authBean = cap4FormBean.getAuthViewBeanById(Long.parseLong(authId));
					FormViewBean viewBean = cap4FormBean.getFormView(authBean.getFormViewId());
					// The auth's view ID looks up the view whose name prefixes the entry.
					result.add(viewBean.getFormViewName() + "." + authBean.getName());
				}
			}
		} else {
			com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
			if (cap3FormBean != null) {
				for (String authId : authIds) {
					if (!StringUtils.isEmpty(authId)) {
						com.rentedex.ctp.form.bean.FormAuthViewBean authViewBean = cap3FormBean.getAuthViewBeanById(Long.parseLong(authId));
						com.rentedex.ctp.form.bean.FormViewBean formViewBean = cap3FormBean.getFormView(authViewBean.getFormViewId());
						result.add(formViewBean.getFormViewName() + "." + authViewBean.getName());
					}
				}
			}
		}
		return result;
	}
	
	public Map<String, String> getFieldDisplayName(Long formId, Long recordId, List<String> fieldNams) throws BusinessException{
		// Keys of the result are the display names passed in, not internal field names.
		Map<String,String> ret = new HashMap<String,String>();
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug(new StringBuilder("获取表单显示值传入参数:").append("formId=").append(formId).append(", recordId=").append(recordId).append(", fieldNams=").append(fieldNams));
		}
		// A null or empty list or a null ID returns an empty map at once.
		if(Strings.isEmpty(fieldNams) || formId == null || recordId == null){
			return ret;
		}
		//获取表单
		FormBean cap4FormBean = cap4FormCacheManager.getForm(formId);
		// The session copy of the data is preferred, since it may hold unsaved edits; the database
		// is read only when the session has none.
		if (cap4FormBean != null) {
			//获取表单数据
			FormDataMasterBean cap4FormDataBean = cap4FormManager.getSessioMasterDataBean(recordId);
			// A SQLException while loading is logged and leaves the bean null, which then yields
			// an empty map instead of an error.
			if(null == cap4FormDataBean){
				try {
					cap4FormDataBean = cap4FormManager.getDataMasterBeanById(recordId, cap4FormBean, null);
				} catch (SQLException e) {
					LOGGER.error("获取表单数据出错",e);
				}
			}
			if(null != cap4FormDataBean){
				//获取值
				for (String fieldName : fieldNams) {
					// Fields are looked up by display name; names not found are skipped.
					FormFieldBean fieldBean = cap4FormBean.getFieldBeanByDisplay(fieldName);
					if(fieldBean == null){
						continue;
					}
					String name = fieldBean.getName();
					Object val = cap4FormDataBean.getFieldValue(name);
					// Element 1 of the display-value array is the text that is returned; a null
					// array or null element skips the field.
					Object[] objs = fieldBean.getDisplayValue(val);
					if(objs==null || objs[1] == null){
						continue;
					}
					String value = objs[1].toString();
					ret.put(fieldName, value);
				}
			}
		} else {
			com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
			if(cap3FormBean!=null){
				// The CAP3 path follows the same order: session data first, then
				// FormService.findDataById.
				com.rentedex.ctp.form.bean.FormDataMasterBean dataBean = formManager.getSessioMasterDataBean(recordId);
				if(dataBean==null){
					try {
						// A SQLException here is logged and also ends with an empty result for
						// this form.
						dataBean = FormService.findDataById(recordId, formId);
					} catch (SQLException e) {
						LOGGER.error("获取表单数据为空",e);
					}
				}
				if(dataBean!=null){
					for (String fieldName : fieldNams) {
						com.rentedex.ctp.form.bean.FormFieldBean formFieldBean = cap3FormBean.getFieldBeanByDisplay(fieldName);
						if(formFieldBean == null){
							continue;
					}
					//获取值
						String name = formFieldBean.getName();
						Object val = dataBean.getFieldValue(name);
						Object[] objs = formFieldBean.getDisplayValue(val,false);
						if(objs==null || objs[1] == null){
							continue;
						}
						String value = objs[1].toString();
						ret.put(fieldName, value);
					}
				}
			}
		}
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug(new StringBuilder("返回数据:").append(ret.toString()).toString());
		}
		return ret; 
	}

	public String getFormDataContentForForward(Map<String, Object> params) throws BusinessException {
		String body = "";
		// Parameters are read through String.valueOf, so a missing formId becomes "null" and
		// Long.valueOf throws NumberFormatException.
		Long formId = Long.valueOf(String.valueOf(params.get("formId")));
		String rightId = String.valueOf(params.get("rightId"));

		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
		
		// CAP3 returns the mainbody HTML for the module, while CAP4 returns the service's data map
		// serialized to JSON.
		if(CAPFormEnum.FormVersion.THREE.equals(formVersion)) {
			int moduleType = Integer.valueOf(String.valueOf(params.get("moduleType")));
			Long moduleId = Long.valueOf(String.valueOf(params.get("moduleId")));
			body = MainbodyService.getInstance().getContentHTML(moduleType, moduleId, rightId);
		} else if(CAPFormEnum.FormVersion.FOUR.equals(formVersion)) {
			// The whole params map goes to the CAP4 service, which reads its own keys.
			Map<String, Object> data = capFormDataService.getFormDataContentForForward(params);
			body = JSONUtil.toJSONString(data);
		}
		return body;
	}

	public String getFormDataHtmlForForward(Long formId, int moduleType, Long moduleId, String rightId)
			throws BusinessException {
		String body = "";
		
		// CAP3 uses the mainbody HTML, while CAP4 produces a screen capture from the form data.
		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
		if(CAPFormEnum.FormVersion.THREE.equals(formVersion)) {
			body = MainbodyService.getInstance().getContentHTML(moduleType, moduleId, rightId);
		} else if(CAPFormEnum.FormVersion.FOUR.equals(formVersion)) {
			// The CAP4 service receives every value as a string, so a null moduleId is passed as
			// "null".
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("moduleType", String.valueOf(moduleType));
			map.put("moduleId", String.valueOf(moduleId));
			map.put("rightId", rightId);
			body = capScreenCaptureService.doFormDataContentScreenCapture(map);
		}
		return body;
	}

	public Set<Attachment> getFormAttsByAuthForForward(Long formId, Long moduleId, Long rightId) throws BusinessException {
		Set<Attachment> retAtts = null;
        // Only CAP3 forms have attachments filtered by auth here; CAP4 forms always get an empty
        // set.
        if (CAPFormEnum.FormVersion.THREE.equals(this.getCAPFormVersion(formId))) {
            retAtts = FormService.getFormAttsByAuth(moduleId, rightId);
		}
		// Never returns null: a missing result becomes a new empty HashSet.
		return retAtts == null ? new HashSet<Attachment>() : retAtts;
	}

    @Deprecated
	public boolean hasPhoneView(Long formId, String rightId, CtpContentAllBean ctpContentAllBean) throws BusinessException {
		// CAP3 forms always report a phone view; for CAP4 the answer depends on rightId or, when
		// rightId is blank, on the content JSON.
		boolean result = false;
		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
		if(CAPFormEnum.FormVersion.THREE.equals(formVersion)) {
			result = true;
		} else if(CAPFormEnum.FormVersion.FOUR.equals(formVersion)) {
			// Without a right ID, the HTML content JSON is checked for a non-empty map keyed by
			// the phone login sign value.
			if(Strings.isBlank(rightId)) {
				if (ctpContentAllBean != null && ctpContentAllBean.getContentType().equals(MainbodyType.HTML.getKey())) {
					Map<String, Object> map = (Map<String, Object>) JSONUtil.parseJSONString(ctpContentAllBean.getContent());
					// The phone login sign value is turned into a string because JSON object keys
					// are strings.
					String phoneValue = String.valueOf(Constants.login_sign.phone.value());
					if (map != null && map.get(phoneValue) != null) {
						Map<String, Object> dataMap = (Map<String, Object>) map.get(phoneValue);
						result = !dataMap.isEmpty();
					}
				}
			} else {
				FormBean formBean = cap4FormCacheManager.getForm(formId);
				// 可能会有多个权限ID拼装起来，"流程.表单权限ID_流程.表单权限ID.1_表单权限ID"
				if(rightId.indexOf("_") > -1 || rightId.indexOf(".") > -1) {
					// Example: "5.10_20" checks auth IDs 10 and 20; any one phone view whose first
					// field name is non-blank is enough.
					String[] viewStrs = rightId.split("_");
					for(int i = 0;i<viewStrs.length;i++) {
						// split("\\.")[1] takes the part after the first dot, matching the other
						// right-ID parsers in this class.
						String rightIdStr = viewStrs[i].indexOf(".") > -1 ? viewStrs[i].split("\\.")[1] : viewStrs[i];
						FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightIdStr));
						FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
						// A phone view counts here only when its field list is non-empty and its
						// first entry is non-blank.
						if(formViewBean.isPhone() && Strings.isNotEmpty(formViewBean.getFieldList()) && Strings.isNotBlank((String) formViewBean.getFieldList().get(0))) {
							result = true;
							break;
						}
					}
				} else {
					// A single plain ID needs only its view to be a phone view, with no field
					// check.
					FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightId));
					FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
					result = formViewBean.isPhone();
				}
			}
		}
		return result;
	}

	public Map<String, String> getFormRightInfo(Long formId, String rightId, CtpContentAllBean ctpContentAllBean) throws BusinessException {
		// Stays null when the engine resolves to neither version; CAP3 gets a fresh map and CAP4
		// takes whatever the manager returns.
		Map<String, String> map = null;
		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
		// CAP3 defaults are pc "1" and phone "0"; phone flips to "1" only when a phone view is
		// found.
		if(CAPFormEnum.FormVersion.THREE.equals(formVersion)) {
			map = new HashMap<String, String>();
			// CAP3一般都有PC端
			map.put("pc", "1");
			map.put("phone", "0");
			if(!Strings.isBlank(rightId)) {
				com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
				// 可能会有多个权限ID拼装起来，"流程.表单权限ID_流程.表单权限ID.1_表单权限ID"
				if (rightId.indexOf("_") > -1 || rightId.indexOf(".") > -1) {
					// Example: "100.200_300" first tries view 100 and auth 200, then view 300 and
					// auth 300, stopping at the first phone match.
					String[] rightStrs = rightId.split("_");
					for (int i = 0; i < rightStrs.length; i++) {
						// The part before the dot is treated as a view ID and the part after it as
						// an auth ID; a segment without a dot is tried as both.
						String viewIdStr = rightStrs[i].indexOf(".") > -1 ? rightStrs[i].split("\\.")[0] : rightStrs[i];
						com.rentedex.ctp.form.bean.FormViewBean formViewBean = cap3FormBean.getFormView(Long.parseLong(viewIdStr));
						if(formViewBean!=null && formViewBean.isSettedPhoneView() && Strings.isNotEmpty(formViewBean.getFieldList()) && Strings.isNotBlank((String) formViewBean.getFieldList().get(0))) {
							map.put("phone", "1");
							break;
						}
						// If the view check does not match, the same segment's auth ID is checked
						// for a phone view setting.
						String rightIdStr = rightStrs[i].indexOf(".") > -1 ? rightStrs[i].split("\\.")[1] : rightStrs[i];
						com.rentedex.ctp.form.bean.FormAuthViewBean authViewBean = cap3FormBean.getAuthViewBeanById(Long.parseLong(rightIdStr));
						// Null lookups are tolerated here, so unknown IDs simply leave phone at
						// "0".
						if(authViewBean!=null && authViewBean.isSettedPhoneView()) {
							map.put("phone", "1");
							break;
						}
						
					}
				} else {
					// A single plain ID is tried as an auth ID first and, failing that, as a view
					// ID.
					com.rentedex.ctp.form.bean.FormAuthViewBean authViewBean = cap3FormBean.getAuthViewBeanById(Long.parseLong(rightId));
					if(authViewBean!=null && authViewBean.isSettedPhoneView()) {
						map.put("phone", "1");
					} else {
						// Only reached when the auth lookup failed or the auth has no phone view
						// set.
						com.rentedex.ctp.form.bean.FormViewBean formViewBean = cap3FormBean.getFormView(Long.parseLong(rightId));
						if(formViewBean!=null && formViewBean.isSettedPhoneView()) {
							map.put("phone", "1");
						}
					}
				}
			}
		} else if(CAPFormEnum.FormVersion.FOUR.equals(formVersion)) {
			// The content bean is turned into a content entity for the CAP4 manager; a null bean
			// is passed on as null.
			map = cap4FormManager.getFormDataRightInfo(formId, rightId, (ctpContentAllBean == null ? null : ctpContentAllBean.toContentAll()));
		}
		return map;
	}

	public boolean checkInputData(long formId, long viewId, long operationId, Map<String, String> masterNameValues, List<Map<String, String>> slaveNameValues, long id)
			throws BusinessException {
		// Here the CAP3 cache is checked first, unlike most methods in this class, which try CAP4
		// first.
		com.rentedex.ctp.form.bean.FormBean cap3FormBean = formCacheManager.getForm(formId);
		FormBean cap4FormBean = null;
		// 获取不到CAP3对应的formBean时，再判断CAP4的formBean
		if (cap3FormBean == null) {
			// A form in neither cache fails the check with false rather than an exception.
			cap4FormBean = cap4FormCacheManager.getForm(formId);
			if (null == cap4FormBean) {
				return false;
			}
			return cap4FormManager.checkInputData(formId, viewId, operationId, masterNameValues, slaveNameValues, id);
		} else {
			// CAP3表单
			return FormService.checkInputData(formId, viewId, operationId, masterNameValues, slaveNameValues, id);
		}
	}




	public Long getFormDataMasterBeanByDataJson(Long formId, String rightIdStr, String dataJson, int saveType) throws BusinessException, SQLException {
		// The null test comes first so the -1 and 0 comparisons never unbox a null Long.
		if(formId == null || formId == -1 || formId == 0){
			throw new BusinessException("无效的表单Id！");
		}
		// Only the first segment's ID after its dot is used; a blank string gives null and is
		// rejected just below.
		Long rightId = getRealRightId(rightIdStr);
		if(rightId == null || rightId == 0 || rightId == -1){
			throw new BusinessException("无效的权限Id!");
		}
		// Form validation runs only for the SAVE save type; other types build and store the data
		// without validating.
		boolean validData = saveType == CAPFormEnum.SaveType.SAVE.getType();//是否执行表单校验
		// Both branches follow the same order: build the master bean from JSON, put it in the
		// session, then save it, and return its ID.
		if(isCAP4Form(formId)){
			FormDataMasterBean formDataMasterBean = cap4FormManager.structureFormDataMasterBeanWithJson(formId,rightId,dataJson,validData);
			FormBean formBean = cap4FormCacheManager.getForm(formId);
			// The bean is put into the session before saving, so session-based lookups such as
			// getFieldDisplayName see it while the save runs.
			cap4FormManager.putSessioMasterDataBean(formBean,formDataMasterBean,true,false);
			cap4FormManager.saveOrUpdateFormData(formDataMasterBean, formId, true);
			return formDataMasterBean.getId();
		}else{
			Map<String, Object> extMap = new HashMap<String,Object>();
			// The CAP3 builder takes the validation switch through an extension map under
			// executeValidate.
			extMap.put("executeValidate", validData);
			com.rentedex.ctp.form.bean.FormDataMasterBean formDataMasterBean = formManager.structureFormDataMasterBeanWithJson(formId,rightId,dataJson, extMap);
			//存session
			com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(formId);
			formManager.putSessioMasterDataBean(formBean, formDataMasterBean, true, false);
            FormService.saveOrUpdateFormData(formDataMasterBean, formId, true);
			return formDataMasterBean.getId();
		}
	}

	private Long getRealRightId(String rightId){
		// Returns null for blank input; otherwise the parsed ID or a NumberFormatException.
		String  realRightId = "";
		if(Strings.isNotBlank(rightId)){
			// 取第一个"_"之前的部分，带"."时取"."之后的权限ID
			String[] rightArr = rightId.split("_");
			// Example: "12.345_678" keeps "12.345" and then yields 345.
			realRightId  = rightArr[0];
			// substring keeps everything after the first dot, so "7.8.9" leaves "8.9" and
			// parseLong throws NumberFormatException.
			if(realRightId.contains(".")){
				realRightId = realRightId.substring(realRightId.indexOf(".")+1);
			}
			return  Long.parseLong(realRightId);
		}
		return null;
	}

	public boolean validateFormFlowCanRelive(Long formId) {
		// A flow can be revived only when its form has no triggers: an empty trigger list for
		// CAP4, no trigger set for CAP3.
		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
		if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
			return Strings.isEmpty(cap4FormCacheManager.getForm(formId.longValue()).getFormTriggerIdList());
		} else {
			return !formCacheManager.getForm(formId).hasTriggerSet();
		}
	}

	public void updateDataState4FlowRelive(Object colSummaryObj, CtpAffair affair, Object typeObj, List<Comment> list)
			throws BusinessException, SQLException {
		// Same casts and early return as updateDataState, for summaries that are not form-based.
		ColSummary colSummary = (ColSummary) colSummaryObj;
		if (colSummary.getFormAppid() == null) {
			return;
		}
		CAPFormEnum.FormVersion formVersion = getCAPFormVersion(colSummary.getFormAppid());
		if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
			// The handle type is fixed to stepBack in both branches rather than taken from the
			// caller.
			cap4FormManager.updateDataState(colSummary, affair, ColHandleType.stepBack, list);
		} else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
			formManager.updateDataState(colSummary, affair, ColHandleType.stepBack, list);
		}
	}

    public Map<String, Object> saveFlowFormData(Long formId, Long masterDataId, CAPFormEnum.SaveType saveType, boolean needSn, boolean needCheckRule)
            throws BusinessException, SQLException {

        // Logs the inputs first so every save attempt is traced, even one that fails later.
        LOGGER.info("saveFlowFormData " + formId + " " + masterDataId + " " + saveType.getName() + " " + needSn + " " + needCheckRule);

        CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
        if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
            // SAVE maps to SAVE_AND_CLOSED, SAVE_WAIT to SAVE_AS and SAVE_TEMPLATE to
            // SAVE_AS_TEMPLATE; any other value keeps the SAVE_AND_CLOSED default.
            CAPBusinessEnum.FormSaveType formSaveType = CAPBusinessEnum.FormSaveType.SAVE_AND_CLOSED;
            switch (saveType) {
                case SAVE:
                    formSaveType = CAPBusinessEnum.FormSaveType.SAVE_AND_CLOSED;
                    break;
                case SAVE_WAIT:
                    formSaveType = CAPBusinessEnum.FormSaveType.SAVE_AS;
                    break;
                case SAVE_TEMPLATE:
                    formSaveType = CAPBusinessEnum.FormSaveType.SAVE_AS_TEMPLATE;
                    break;
            }
            // CAP4 returns the service's result map unchanged.
            Map<String, Object> resultMap = capFormDataService.saveOrUpdateFlowFormData(masterDataId, formSaveType.getType(), needSn, needCheckRule);
            return resultMap;
        } else if (CAPFormEnum.FormVersion.THREE.getVersion() == formVersion.getVersion()) {
            AppContext.getCurrentUser();
            // The CAP3 save works on the content held by the session master data bean, so that
            // bean must already be in the session.
            CtpContentAllBean contentAll = formManager.getSessioMasterDataBean(masterDataId).getContentAllBean();

            // Without content the save cannot run, and the method throws instead of returning.
            if (null != contentAll) {
                // 保持CAP3原有接口
                AppContext.putThreadContext("THREAD_CONTEXT_JSONSTR_KEY", JSONUtil.toJSONString(contentAll.toContentAll()));
                // The check-rule and serial-number switches travel to the save in the content's
                // extra map.
                contentAll.getExtraMap().put("needCheckRule", needCheckRule);// 校验规则
                contentAll.getExtraMap().put("needSn", needSn);
                // Save type, notSaveDB false and needDealAttachment true are placed in the request
                // and thread context before the save call runs.
                AppContext.getRawRequest().setAttribute("optType", saveType);
                AppContext.getRawRequest().setAttribute("notSaveDB", false);
                AppContext.putThreadContext("needDealAttachment", true);
                // The thread and request context set above must be in place at this point, since
                // this is the call the save depends on.
                ctpMainbodyManager.transContentSaveOrUpdate(contentAll);
                Map<String, Object> resultMap = new HashMap<String, Object>();
                // 封装SN相关信息
                if (null != contentAll.getAttr("sn")) {
                    // Each serial number entry becomes a map with the display key and its snmu
                    // value, collected under data.snInfo; without sn the result map is empty.
                    Map<String, Object> snInfoMap = new HashMap<String, Object>();
                    List<Object> snInfos = new ArrayList<Object>();
                    DataContainer sns = (DataContainer) contentAll.getAttr("sn");
                    for (String key : sns.keySet()) {
                        Map<String, Object> snInfo = new HashMap<String, Object>();
                        snInfo.put("snmu", sns.get(key));
                        snInfo.put("display", key);
                        snInfos.add(snInfo);
                    }
                    snInfoMap.put("snInfo", snInfos);
                    resultMap.put("data", snInfoMap);
                }
                // The content cache on the session bean is cleared after saving, so a later call
                // rebuilds the content.
                formManager.getSessioMasterDataBean(masterDataId).removeCtpContentAllCache();// 清除ContentAll缓存
                return resultMap != null ? resultMap : null;
            } else {
                throw new BusinessException("contentAll为空！");
            }
        }
        return null;
    }

    public String getFormDataJSONString(Long formId, Long masterDataId) throws BusinessException {
        // Only CAP4 session data is serialized; CAP3 forms and data missing from the session both
        // give null.
        if (isCAP4Form(formId)) {
            FormDataMasterBean formDataMasterBean = cap4FormManager.getSessioMasterDataBean(masterDataId);
            return formDataMasterBean == null ? null : formDataMasterBean.getAllDataJSONString();
        } else {
            return null;
        }
    }

    public boolean isMatchFilterCondition(Long formId, Long dataId, String formulaStr)
            throws BusinessException, SQLException {
        // Either way the formula string is parsed against the form's own bean, then evaluated
        // against the master data loaded by ID.
        CAPFormEnum.FormVersion formVersion = getCAPFormVersion(formId);
        if (CAPFormEnum.FormVersion.FOUR.getVersion() == formVersion.getVersion()) {
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            // The formula bean is bound to the form bean so that field references in formulaStr
            // resolve against this form.
            FormFormulaBean formula4 = new FormFormulaBean(formBean);
            formula4.loadFromFormula(formulaStr);
            FormDataMasterBean formDataMasterBean = cap4FormManager.getDataMasterBeanById(dataId, formBean, null);
            // CAP4 uses FormUtil.isMatchFilterCondition, while CAP3 uses its own
            // FormUtil.isMatchFormCondition.
            return FormUtil.isMatchFilterCondition(formula4, formDataMasterBean);
        } else {
            com.rentedex.ctp.form.bean.FormBean formBean3 = formCacheManager.getForm(formId);
            com.rentedex.ctp.form.bean.FormFormulaBean formula3 = new com.rentedex.ctp.form.bean.FormFormulaBean(formBean3);
            formula3.loadFromFormula(formulaStr);
            com.rentedex.ctp.form.bean.FormDataMasterBean masterBean3 = formManager.getDataMasterBeanById(dataId, formBean3,
                    null);
            return com.rentedex.ctp.form.util.FormUtil.isMatchFormCondition(formula3, masterBean3);
        }
    }

	@Override
	public boolean isUseProc() {
        // Case-insensitive "true" enables stored procedures; a missing property or any other value
        // disables them.
        String property = SystemProperties.getInstance().getProperty("ctp.storageprocedure.enabled");
		return "true".equalsIgnoreCase(property);
	}

	 /**
	  * Setter and getter injection points for the collaborators declared above.
	  */
	 public void setFormManager(FormManager formManager) {
	     this.formManager = formManager;
	 }

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setFormRelationManager(FormRelationManager formRelationManager) {
		this.formRelationManager = formRelationManager;
	}

	public FormDataManager getFormDataManager() {
		return formDataManager;
	}

	public void setFormDataManager(FormDataManager formDataManager) {
		this.formDataManager = formDataManager;
	}

	public TaskExecuteManager getTaskExecuteManager() {
		return taskExecuteManager;
	}

	public void setTaskExecuteManager(TaskExecuteManager taskExecuteManager) {
		this.taskExecuteManager = taskExecuteManager;
	}

	public void setCap4FormRelationActionManager(CAP4FormRelationActionManager cap4FormRelationActionManager) {
		this.cap4FormRelationActionManager = cap4FormRelationActionManager;
	}

	public void setCtpMainbodyManager(MainbodyManager ctpMainbodyManager) {
		this.ctpMainbodyManager = ctpMainbodyManager;
	}

	public void setCapFormDataService(CAPFormDataService capFormDataService) {
		this.capFormDataService = capFormDataService;
	}

	public void setCapScreenCaptureService(CAPScreenCaptureService capScreenCaptureService) {
		this.capScreenCaptureService = capScreenCaptureService;
	}
	
    public JMMonitorService getJmMonitorService() {
		return jmMonitorService;
	}


	public void setJmMonitorService(JMMonitorService jmMonitorService) {
		this.jmMonitorService = jmMonitorService;
	}

}
