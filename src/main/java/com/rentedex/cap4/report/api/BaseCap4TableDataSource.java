/*
 * Exposes cached form definitions to the report engine as a table data source. Subclasses pick the
 * forms in scope through findFormBeans. findTableList turns each main and detail table of process
 * or unFlowForm forms into a TableBean, and findFieldList maps each table's columns plus fixed
 * system columns into FieldBeans. The penetration methods build the view rights and the URL that
 * opens a record from a report row. Every lookup goes through the injected CAP4FormCacheManager by
 * form id, so the setters must have run before any query method is called.
 */
package com.rentedex.cap4.report.api;

import com.google.common.collect.Lists;
import com.rentedex.apps.vreport.api.VReportApi;
import com.rentedex.apps.vreport.bo.ReportDataSetAuthBO;
import com.rentedex.apps.vreport.enums.ReportDataSetTypeEnum;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyService;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.bean.TableBean;
import com.rentedex.ctp.report.engine.api.bean.TablePenetrate;
import com.rentedex.ctp.report.engine.api.bo.PenetrateInfo;
import com.rentedex.ctp.report.engine.api.interfaces.AbstractTableDataSource;
import com.rentedex.ctp.util.UniqueList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;

/**
 * Abstract base that declares findFormBeans as abstract and builds the table, field and
 * penetration answers on top of the forms it returns.
 */
public abstract class BaseCap4TableDataSource extends AbstractTableDataSource {
	protected Log loggger = CtpLogFactory.getLog(BaseCap4TableDataSource.class);

	protected BusinessManager businessManager;
	protected CAP4FormCacheManager cap4FormCacheManager;
	protected CAPFormManager capFormManager;
	/**
	 * Optional dependency: findTableList checks it for null and skips the dataset-grant merge when
	 * it is absent.
	 */
	private VReportApi vreportApi;

	/**
	 * The property name ends in 4 but the value lands in businessManager, which findBeansByBiz
	 * needs.
	 */
	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager = businessManager4;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setVreportApi(VReportApi vreportApi) {
		this.vreportApi = vreportApi;
	}

	public void setCapFormManager(CAPFormManager capFormManager) {
		this.capFormManager = capFormManager;
	}

	/**
	 * This name is also stamped as the category of every TableBean built in findTableList.
	 */
	public String getCategory() {
		return ApplicationCategoryEnum.cap4Form.name();
	}

	/**
	 * Returns the candidate forms for a category and id. When appCategory is global and vreportApi
	 * is set, findTableList calls add on the returned list, so the list must accept additions in
	 * that case.
	 */
	abstract public List<FormBean> findFormBeans(String appCategory, String appCategoryId) throws BusinessException ;

	/**
	 * 获取全局作用域下的FormBean
	 * @param ownerId
	 * @return
	 */
	protected List<FormBean> findBeansByOwner(String ownerId) {
		ArrayList<FormBean> formBeans = new ArrayList<FormBean>();
		// ownerId must parse as a long, otherwise Long.parseLong throws NumberFormatException.
		Long userId = Long.parseLong(ownerId);
		ConcurrentMap<Long, FormBean> cap4Forms = cap4FormCacheManager.getForms();
		if (!cap4Forms.isEmpty()) {
			for (FormBean formBean : cap4Forms.values()) {
				// A form is kept only when its owner equals the parsed id and its use flag equals
				// the enabled key, so disabled forms of the same owner are left out.
				if (userId.longValue() == formBean.getOwnerId() && Enums.FormUseFlagEnum.enabled.getKey() == formBean.getUseFlag()) {
					formBeans.add(formBean);
				}
			}
		}
		// A fresh mutable list each call; it is empty when the cache is empty or no form matches.
		return formBeans;
	}


	/**
	 * 获取业务域中的表单
	 * @param bizId
	 * @return
	 */
	protected List<FormBean> findBeansByBiz(String bizId) throws BusinessException {
		// bizId must parse as a long; the business manager supplies the form definitions that
		// belong to that business.
		List<CAPFormDefinition> citems = businessManager.getCAP4FormByBizId(Long.valueOf(bizId));
		if (CollectionUtils.isEmpty(citems)) {
			// Collections.emptyList is the shared immutable empty list, unlike the ArrayList
			// returned on the other path.
			return Collections.emptyList();
		}
		ArrayList<FormBean> formBeans = new ArrayList<FormBean>();
		for (CAPFormDefinition capFormDefinition : citems) {
			// Each definition id is resolved through the form cache, keeping the order given by
			// getCAP4FormByBizId.
			formBeans.add(cap4FormCacheManager.getForm(capFormDefinition.getId().longValue()));
		}
		return formBeans;
	}

	@Override
	public List<TableBean> findTableList(String appCategory, String appCategoryId) throws BusinessException {
		List<FormBean> citems = findFormBeans(appCategory, appCategoryId);
		// Only the global category merges in the forms the current user may manage as report admin
		// through the dataset grants.
		if (ApplicationCategoryEnum.global.name().equals(appCategory) && null != vreportApi) {
			// 获取管理员可管理的9.0表单集合
			List<ReportDataSetAuthBO> dataSetBos = vreportApi.findReportDataSetAuthByMember(ReportDataSetTypeEnum.CAP4_FORM_DATA_SET.getKey(), AppContext.getCurrentUser(),
					OrgConstants.Role_NAME.VReportAdmin.name());
			// Each grant's module id is used as a form id; grants whose form is not in the cache
			// are skipped, and forms already in citems may be added again here.
			for (ReportDataSetAuthBO bo : dataSetBos) {
				Long formId = bo.getModuleId();
				if (null != cap4FormCacheManager.getForm(formId)) {
					citems.add(cap4FormCacheManager.getForm(formId.longValue()));
				}
			}
		}
		if (CollectionUtils.isEmpty(citems)) {
			return Collections.emptyList();
		}
		// Tracks form ids already expanded, so a form that comes both from the scope and from a
		// grant yields its tables once. For example, form 7 appearing twice is expanded on its
		// first occurrence and skipped on the second.
		Set<Long> formIds = new HashSet<Long>();
		// Sized to the number of candidate forms, although one form can contribute several tables.
		UniqueList list = new UniqueList(citems.size());
		for (FormBean formBean : citems) {
			// Only process forms and unFlowForm forms are reported; every other form type is
			// skipped before its id is recorded.
			if (formBean.getFormType() != Enums.FormType.processesForm.getKey() && formBean.getFormType() != Enums.FormType.unFlowForm.getKey()) {
				continue;
			}

			if (formIds.contains(formBean.getId())) {
				continue;
			}
			formIds.add(formBean.getId());

			// Tables are emitted in the form's own table order, so each main table and its detail
			// tables stay together.
			List<FormTableBean> list1 = formBean.getTableList();
			for (FormTableBean formTableBean : list1) {
				TableBean table = new TableBean();
				table.setCategory(ApplicationCategoryEnum.cap4Form.name());
				table.setCategoryId(appCategoryId);
				table.setEntityId(formBean.getId());
				table.setEntityName(formBean.getFormName());
				table.setTableName(formTableBean.getTableName());

				// A main table takes the form name as its display name. A detail table is shown as
				// its own display plus the form name in brackets, e.g. table "Items" in form
				// "Order" becomes "Items[Order]", and it is linked to the master table through
				// formmain_id.
				if (formTableBean.isMainTable()) {
					table.setDisplayName(formBean.getFormName());
					table.setIdField("id");
				} else {
					table.setDisplayName(formTableBean.getDisplay() + "[" + formBean.getFormName() + "]");
					table.setOwnerTableName(formBean.getMasterTableBean().getTableName());
					table.setIdField("id");
					table.setForeignField("formmain_id");
				}

				// The master flag set here decides which column getTablePenetrate uses as the
				// drill-through field.
				table.setMaster(formTableBean.isMainTable());

				list.add(table);
			}
		}
		return list;
	}

	@Override
	public List<FieldBean> findFieldList(TableBean table) throws BusinessException {
		List<FieldBean> fieldBeans = new ArrayList<FieldBean>();
		// Resolves the form by entity id and the table by name; both must exist in the cache for
		// the TableBean passed in.
		FormBean form = cap4FormCacheManager.getForm(table.getEntityId());
		FormTableBean tableBean = form.getTableByTableName(table.getTableName());
		List<FormFieldBean> fields = tableBean.getFields();
		for (FormFieldBean formFieldBean : fields) {
			// getDataSourceFieldBean returns null for columns it cannot show, and addIgnoreNull
			// drops those, so the result holds only mappable columns followed by system columns.
			CollectionUtils.addIgnoreNull(fieldBeans, getDataSourceFieldBean(formFieldBean,tableBean));
		}
		// 3. 如果是主表，在查询相关系统字段
		if (tableBean.isMainTable()) {
			// Which system columns are appended depends on the form type. Type 1 gets twelve (id,
			// four member columns, four date columns and three custom-enum flags); any other main
			// table gets five (id, start and modify member, start and modify date).
			int formType = form.getFormType();
			// 如果表单类型是流程表单

			if (formType == 1) {
				FieldBean fieldBean = null;
				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.LONG.getKey());
				fieldBean.setName(Enums.MasterTableField.id.getKey());
				// Only the id column gets the main-field prefix; the others get just the system
				// suffix from getSystemFieldDisplay.
				fieldBean.setDisplay(ResourceUtil.getString("reportengine.design.main.field")
						+ getSystemFieldDisplay(Enums.MasterTableField.id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.TEXT.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.VARCHAR.getKey());
				fieldBean.setName(Enums.MasterTableField.start_member_id.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.start_member_id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.MEMBER.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.VARCHAR.getKey());
				fieldBean.setName(Enums.MasterTableField.modify_member_id.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.modify_member_id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.MEMBER.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.VARCHAR.getKey());
				fieldBean.setName(Enums.MasterTableField.approve_member_id.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.approve_member_id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.MEMBER.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.VARCHAR.getKey());
				fieldBean.setName(Enums.MasterTableField.ratify_member_id.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.ratify_member_id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.MEMBER.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.DATETIME.getKey());
				fieldBean.setName(Enums.MasterTableField.start_date.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.start_date.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.DATETIME.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.DATETIME.getKey());
				fieldBean.setName(Enums.MasterTableField.modify_date.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.modify_date.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.DATETIME.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.DATETIME.getKey());
				fieldBean.setName(Enums.MasterTableField.approve_date.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.approve_date.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.DATETIME.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.DATETIME.getKey());
				fieldBean.setName(Enums.MasterTableField.ratify_date.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.ratify_date.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.DATETIME.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.INTEGER.getKey());
				fieldBean.setName(Enums.MasterTableField.state.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.state.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.CUSTOMENUM.getComName());
				fieldBean.setSystemField(true);
				// The three custom-enum system columns (state, ratifyflag, finishedflag) are the
				// only fields that record the form type in their properties.
				fieldBean.addProperties("formType", form.getFormType());
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.INTEGER.getKey());
				fieldBean.setName(Enums.MasterTableField.ratifyflag.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.ratifyflag.getText()));
				fieldBean.setSystemField(true);
				fieldBean.setFieldComType(ReportConstants.FieldComType.CUSTOMENUM.getComName());
				fieldBean.addProperties("formType", form.getFormType());
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.INTEGER.getKey());
				fieldBean.setName(Enums.MasterTableField.finishedflag.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.finishedflag.getText()));
				fieldBean.setSystemField(true);
				fieldBean.setFieldComType(ReportConstants.FieldComType.CUSTOMENUM.getComName());
				fieldBean.addProperties("formType", form.getFormType());
				fieldBeans.add(fieldBean);

			} else {
				// 主表查询出来的字段名称默认有一个后缀，主表标识+系统字段
				FieldBean fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.LONG.getKey());
				fieldBean.setName(Enums.MasterTableField.id.getKey());
				fieldBean.setDisplay(ResourceUtil.getString("reportengine.design.main.field")
						+ getSystemFieldDisplay(Enums.MasterTableField.id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.TEXT.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.VARCHAR.getKey());
				fieldBean.setName(Enums.MasterTableField.start_member_id.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.start_member_id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.MEMBER.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.VARCHAR.getKey());
				fieldBean.setName(Enums.MasterTableField.modify_member_id.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.modify_member_id.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.MEMBER.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.DATETIME.getKey());
				fieldBean.setName(Enums.MasterTableField.start_date.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.start_date.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.DATETIME.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);

				fieldBean=new FieldBean();
				fieldBean.setDbType(ReportConstants.FieldType.DATETIME.getKey());
				fieldBean.setName(Enums.MasterTableField.modify_date.getKey());
				fieldBean.setDisplay(getSystemFieldDisplay(Enums.MasterTableField.modify_date.getText()));
				fieldBean.setFieldComType(ReportConstants.FieldComType.DATETIME.getComName());
				fieldBean.setSystemField(true);
				fieldBeans.add(fieldBean);
			}
		} else {
			// 从表默认为系统字段，所以显示名称默认加上系统字段后缀
			FieldBean fieldBean=new FieldBean();
			fieldBean.setDbType(ReportConstants.FieldType.LONG.getKey());
			fieldBean.setDisplay(ResourceUtil.getString("reportengine.design.detail.field") + getSystemFieldDisplay(Enums.SubTableField.id.getText()));
			fieldBean.setFieldComType(ReportConstants.FieldComType.TEXT.getComName());
			fieldBean.setName(Enums.SubTableField.id.getKey());
			fieldBean.setSystemField(true);
			fieldBeans.add(fieldBean);

			FieldBean field2 = new FieldBean();
			field2.setDbType(ReportConstants.FieldType.LONG.getKey());
			// Here the prefix is joined before getSystemFieldDisplay adds the suffix, which gives
			// the same "prefix + text + _ + suffix" shape as the main table's id display.
			field2.setDisplay(getSystemFieldDisplay(ResourceUtil.getString("reportengine.design.main.field") + Enums.SubTableField.id.getText()));
			field2.setFieldComType(ReportConstants.FieldComType.TEXT.getComName());
			field2.setName(Enums.SubTableField.formmain_id.getKey());
			field2.setSystemField(true);
			fieldBeans.add(field2);
		}
		return fieldBeans;
	}

	/**
	 * Appends an underscore and the localized system-field label, e.g. "Start date" becomes "Start
	 * date_" followed by that label.
	 */
	protected String getSystemFieldDisplay(String display) {
		return display + "_" + ResourceUtil.getString("reportengine.design.system.field");
	}

	protected FieldBean getDataSourceFieldBean(FormFieldBean formField, FormTableBean formTableBean)
	{
		// LONGTEXT columns never appear in reports; the type is compared ignoring case.
		if(ReportConstants.FieldType.LONGTEXT.getKey().equalsIgnoreCase(formField.getFieldType())) return null;

		// Column metadata is copied first, but the bean is returned only when one of the
		// input-type branches below matches.
		FieldBean field = new FieldBean();
		field.setDbType(formField.getFieldType());
		field.setDigitNum(formField.getDigitNum());
		field.setDisplay(formField.getDisplay());
		field.setLength(formField.getFieldLength());
		field.setName(formField.getName());
		field.setEnumId(formField.getEnumId());

		String fieldComType = "";
		String sourceInputType = formField.getInputType();
		String sourceFormatType = formField.getFormatType();

		String formatType = "";
		// A custom control is shown only when it has a control object that reports
		// canShowInReport; otherwise the column is dropped.
		if (formField.isCustomerCtrl())
		{
			if (null == formField.getFieldCtrl() || !(((FormFieldCustomCtrl)formField.getFieldCtrl()).canShowInReport()))
			{
				return null;
			}
			fieldComType = ReportConstants.FieldComType.CUSTOMTYPE.getComName();
		}
		else if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(sourceInputType))
		{
			fieldComType = ReportConstants.FieldComType.DATETIME.getComName();
			// Extended datetime columns always use this fixed pattern and ignore the source
			// format.
			formatType = "yyyy-mm-dd-hh-mm";
		}
		else if(FormFieldComEnum.TEXT.getKey().equals(sourceInputType)
			|| (FormFieldComEnum.LINE_NUMBER.getKey().equals(sourceInputType)))
		{
			// Text and line-number inputs always become TEXT. A decimal column also maps its
			// source format: "##,###,###0" becomes format_thousand and "%" becomes format_hundred.
			// Any other format leaves formatType empty.
			if(ReportConstants.FieldType.VARCHAR.getKey().equals(formField.getFieldType()))
			{
				fieldComType = ReportConstants.FieldComType.TEXT.getComName();
			}
			else if(ReportConstants.FieldType.DECIMAL.getKey().equals(formField.getFieldType()))
			{
				fieldComType = ReportConstants.FieldComType.TEXT.getComName();
				if ("##,###,###0".equals(sourceFormatType))
				{
					formatType = "format_thousand";
				}
				else if("%".equals(sourceFormatType))
				{
					formatType = "format_hundred";
				}
			}
			else
			{
				fieldComType = ReportConstants.FieldComType.TEXT.getComName();
			}
		}
		else if(FormFieldComEnum.EXTEND_IMAGE.getKey().equals(sourceInputType))	{
			fieldComType = ReportConstants.FieldComType.IMAGE.getComName();
		}
		else if(FormFieldComEnum.EXTEND_MEMBER.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_POST.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_LEVEL.getKey().equals(sourceInputType)
			|| FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(sourceInputType))
		{
			// Organisation pickers (member, account, department, post, level and their multi
			// forms) pass their input type through unchanged as the component type.
			fieldComType = sourceInputType;
		}
		else if(FormFieldComEnum.RADIO.getKey().equals(sourceInputType)
			|| FormFieldComEnum.SELECT.getKey().equals(sourceInputType))
		{
			fieldComType = sourceInputType;
			// Enum inputs carry the enum level and the final-child flag so the report can treat
			// the enum values accordingly.
			field.addProperties(ReportConstants.AddtionProp.EnumLevel.key, formField.getEnumLevel());
			field.addProperties(ReportConstants.AddtionProp.IsFinalChild.key, formField.getIsFinalChild());
		}
		else if(FormFieldComEnum.IMAGE_RADIO.getKey().equals(sourceInputType)
			|| (FormFieldComEnum.IMAGE_SELECT.getKey().equals(sourceInputType)))
		{
			// Image enums share one component type and always use the showImage format.
			fieldComType = ReportConstants.FieldComType.IMAGEENUM.getComName();
			formatType = "showImage";
			field.addProperties(ReportConstants.AddtionProp.EnumLevel.key, formField.getEnumLevel());
			field.addProperties(ReportConstants.AddtionProp.IsFinalChild.key, formField.getIsFinalChild());
		}
		else if(FormFieldComEnum.TEXTAREA.getKey().equals(sourceInputType)){
			fieldComType = sourceInputType;
		}
		else if(FormFieldComEnum.EXTEND_DATE.getKey().equals(sourceInputType)){
			// Dates keep their source format, falling back to "yyyy-mm-dd" only when it is the
			// empty string; a null source format stays null.
			formatType = sourceFormatType;
			fieldComType = sourceInputType;
			if("".equals(formatType)) formatType = "yyyy-mm-dd";
		}
		else if(FormFieldComEnum.CHECKBOX.getKey().equals(sourceInputType)){
			formatType = sourceFormatType;
			fieldComType = sourceInputType;
		}
		else if(FormFieldComEnum.FLOWDEALOPITION.getKey().equals(sourceInputType)
			&& ReportConstants.FieldType.VARCHAR.getKey().equals(field.getDbType()))
		{
			// Flow opinion columns are accepted only with a VARCHAR database type. They are shown
			// as text and flagged for special formatting under the FLOWDEALOPITION name; with any
			// other type they fall through to the remaining branches.
			fieldComType = ReportConstants.FieldComType.TEXT.getComName();
			field.addProperties(ReportConstants.AddtionProp.NeedSpecialFormat.key, true);
			field.addProperties("specialFormatType", FormFieldComEnum.FLOWDEALOPITION.name());
		}
		else if(FormFieldComEnum.MAP_MARKED.getKey().equals(sourceInputType)
			|| FormFieldComEnum.MAP_LOCATE.getKey().equals(sourceInputType))
		{
			// Marked and located map inputs use the MAP component with showMap; map photos use the
			// same component with showMapAndImage.
			fieldComType = ReportConstants.FieldComType.MAP.getComName();
			formatType = "showMap";
		}
		else if(FormFieldComEnum.MAP_PHOTO.getKey().equals(sourceInputType)){
			fieldComType = ReportConstants.FieldComType.MAP.getComName();
			formatType = "showMapAndImage";
		}
		else
		{
			// Any input type not matched above is excluded from the report.
			return null;
		}

		// formatType stays the empty string for branches that never set it.
		field.setFormatType(formatType);
		field.setFieldComType(fieldComType);
		return field;
	}



	@Override
	public TablePenetrate getTablePenetrate(TableBean table) throws BusinessException {
    	Long entityId = table.getEntityId();
        // Builds one ViewBean per form view in the form's view order.
        FormBean formBean = cap4FormCacheManager.getForm(entityId);
		List<TablePenetrate.ViewBean> views = Lists.newArrayList();
		for (FormViewBean view : formBean.getFormViewList()) {
			List<TablePenetrate.ViewAuthBean> viewAuths = Lists.newArrayList();
			// Only readonly operations become view rights; a view without any keeps an empty right
			// list. getViewRight later reads the first entry of each list, so the order of
			// getOperations decides which right is used.
			for (FormAuthViewBean auth : view.getOperations()) {
				// 展现权限
				if ("readonly".equals(auth.getType())) {
					TablePenetrate.ViewAuthBean tableAuth = new TablePenetrate.ViewAuthBean();
					tableAuth.setId(auth.getId());
					tableAuth.setName(auth.getName());
					viewAuths.add(tableAuth);
				}
			}
			TablePenetrate.ViewBean viewBean = new TablePenetrate.ViewBean();
			viewBean.setId(view.getId());
			viewBean.setName(view.getFormViewName());
			viewBean.setType(view.getFormViewType());
			viewBean.setViewAuthList(viewAuths);
			views.add(viewBean);
		}
		TablePenetrate tp = new TablePenetrate();
		tp.setCategory(table.getCategory());
		tp.setCategoryId(table.getCategoryId());
		tp.setEntityId(entityId);
		tp.setEntityName(formBean.getFormName());
		// A main row drills through by its own id, while a detail row uses formmain_id so that the
		// parent record is opened.
		if (table.isMaster()) {
			// 主表穿透字段为数据ID
			tp.setPropValue("dataFieldName", Enums.MasterTableField.id.getKey());
		} else {
			// 子表穿透字段为父数据ID
			tp.setPropValue("dataFieldName", Enums.SubTableField.formmain_id.getKey());
		}

		tp.setViewList(views);
		return tp;
	}

    @Override
	public List<String> findPenetrateFieldNames(TablePenetrate tablePenet) {
        // Reads the drill-through column set by getTablePenetrate and returns it as a
        // single-element list, or an empty list when it is blank.
        String dataFieldName = MapUtils.getString(tablePenet.getProperties(), "dataFieldName");
        if (StringUtils.isBlank(dataFieldName)) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(dataFieldName);
	}

	@Override
	public List<PenetrateInfo> getTablePenetrateInfo(TablePenetrate tablePenetrate, String dataId) throws BusinessException {
		// The result stays empty when the form is no longer in the cache; otherwise it holds
		// exactly one PenetrateInfo.
		List<PenetrateInfo> ret = new ArrayList<>();
		Long formId = tablePenetrate.getEntityId();
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		if (null != formBean) {
			PenetrateInfo info = new PenetrateInfo();
			// Computed once: the left side is the joined right string used in the URL and for
			// rightId, the right side tells whether non-standard views were included.
			Pair<String, Boolean> rightPair = getViewRight(tablePenetrate.getViewList());
			// Starts as the row id; for process forms it is replaced by the collaboration module
			// id found from the content record.
			String moduleId = dataId;
			StringBuilder urlSb = new StringBuilder();
			// 流程表单
			if (Enums.FormType.processesForm.getKey() == formBean.getFormType()) {
				urlSb.append(SystemEnvironment.getContextPath()
						+ "/collaboration/collaboration.do?method=summary&openFrom=capQuery");
				// 数据穿透
				if (StringUtils.isNotBlank(dataId)) {
					// Finds the content rows stored under the collaboration module for this data
					// id; the first row's module id becomes the summaryId, and no row at all
					// raises a BusinessException.
					List<CtpContentAll> contentList = MainbodyService.getInstance().getContentListByContentDataId(
							ModuleType.collaboration.getKey(), Long.valueOf(dataId));
					if (CollectionUtils.isEmpty(contentList)) {
						throw new BusinessException("非法数据：无法查询到协同数据！表中数据id="+dataId);
					}
					moduleId = String.valueOf(contentList.get(0).getModuleId());
					urlSb.append("&summaryId=").append(moduleId);
				} else {
					// Without a data id the URL keeps a literal {moduleId} placeholder in place of
					// a concrete summary id.
					urlSb.append("&summaryId={moduleId}");
				}
				urlSb.append("&operationId=").append(rightPair.getLeft());
				urlSb.append("&formId=").append(formId);
			}
			// 无流程表单
			else if (Enums.FormType.unFlowForm.getKey() == formBean.getFormType()) {
				// The unFlowForm URL puts the csrf suffix before the "#/browse?" fragment, and the
				// parameters after it each begin with "&".
				int moduleType = ModuleType.cap4UnflowForm.getKey();
				urlSb.append(SystemEnvironment.getContextPath()
						+ "/cap4/businessTemplateController.do?method=formContent"+ Functions.csrfSuffix() + "#/browse?");
				urlSb.append("&rightId=").append(rightPair.getLeft());
				if (StringUtils.isNotBlank(dataId)) {
					urlSb.append("&moduleId=").append(dataId);
				} else {
					urlSb.append("&moduleId={moduleId}");
				}
				urlSb.append("&moduleType=").append(moduleType);
				urlSb.append("&fromModuleType=5");
			}
			// baseUrl is empty when the form type is neither process nor unFlowForm, because
			// neither branch appended anything.
			info.put("baseUrl", urlSb.toString());

			// 非PC端登录时附带权限及轻表单标识
			if (!isLoginAgentFromPc()) {
				info.put("rightId", rightPair.getLeft());
				info.put("includeLight", rightPair.getRight());
			}

			// moduleId可能为空
			if (StringUtils.isNotBlank(moduleId)) {
				info.put("moduleId", moduleId);
			}
			info.put("formType", formBean.getFormType());
			info.put("formId", formId);
			info.put("formName", tablePenetrate.getEntityName());
			info.put("category", tablePenetrate.getCategory());
			ret.add(info);
		}
		return ret;
	}

	/**
	 * Joins "viewId.firstRightId" pairs with underscores. For example, views 11 and 12 with first
	 * rights 21 and 22 build "_11.21_12.22", and removing the leading underscore gives
	 * "11.21_12.22".
	 */
	private Pair<String, Boolean> getViewRight(List<TablePenetrate.ViewBean> viewList) {
		StringBuilder rightSb = new StringBuilder();
		boolean includeLight = false;
		// 记录用到的rightId
		List<Long> rightIds = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(viewList)) {
		    // PC端登录只取普通表单视图的权限
		    if(isLoginAgentFromPc()){
                for (TablePenetrate.ViewBean vr : viewList) {
                    String viewType = vr.getType();
					if (Enums.ViewType.RentedexForm.getText().equals(viewType)) {
                        rightSb.append("_").append(vr.getId()).append(".")
                                .append(vr.getViewAuthList().get(0).getId());
                        rightIds.add(vr.getViewAuthList().get(0).getId());
                    }
                }
            }else{
                for (TablePenetrate.ViewBean vr : viewList) {
                    // For any other login every view is used, and a single view of another type
                    // sets includeLight to true.
                    if (!Enums.ViewType.RentedexForm.getText().equals(vr.getType())) {
                        includeLight = true;
                    }
                    rightSb.append("_").append(vr.getId()).append(".")
                            .append(vr.getViewAuthList().get(0).getId());
                    rightIds.add(vr.getViewAuthList().get(0).getId());
                }
            }

			// The guard keeps deleteCharAt from running on an empty builder when no view
			// contributed.
			if (rightSb.length() > 0) {
				rightSb.deleteCharAt(0);
			}
		}
		// Every right id that was used is registered with the form manager, and this call also
		// happens when the list is empty.
		capFormManager.addRightId(rightIds);
		return Pair.of(rightSb.toString(), includeLight);
	}

	@Override
	public String getDataSourceEntityName(String entityId) {
		// entityId must parse as a long; a form missing from the cache yields an empty name rather
		// than null.
		FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(entityId));
		if (null != formBean) {
			return formBean.getFormName();
		}
		return "";
	}

	@Override
	public Boolean hasDataSource(TableBean table) {
		// True exactly when the table's form id still resolves in the form cache.
		return null != cap4FormCacheManager.getForm(table.getEntityId());
	}
}
