/*
 * Builds the form content text for a collaboration summary, choosing between two form
 * implementations per record. getFormContent reads the form id and record id from the ColSummary
 * and asks capFormManager whether the form is a CAP4 form. It then loads the form definition from
 * the matching cache manager and hands it to the matching index helper, which it looks up from
 * AppContext on every call. capFormManager, cap4FormCacheManager and formCacheManager must be set
 * through their setters before getFormContent is called.
 */
package com.rentedex.ctp.form.modules.index;

import com.rentedex.apps.collaboration.manager.ColIndexFormContentManager;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.index.UnflowFormIndex;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.organization.manager.OrgManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类描述：流程单使用，用isCAP4Form判断表单类型。
 */
public class FormIndex4FlowForm implements ColIndexFormContentManager
{
	private static final Log log = LogFactory.getLog(FormIndex4FlowForm.class);

	private TemplateManager templateManager;
	private FormManager formManager;
	private FormCacheManager formCacheManager;

	private AttachmentManager attachmentManager;

	private OrgManager orgManager;

	private CAPFormManager capFormManager;

	private CAP4FormCacheManager cap4FormCacheManager;

	public CAP4FormCacheManager getCap4FormCacheManager()
	{
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager)
	{
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public CAPFormManager getCapFormManager()
	{
		return capFormManager;
	}

	public void setCapFormManager(CAPFormManager capFormManager)
	{
		this.capFormManager = capFormManager;
	}

	@Override
	public String getFormContent(ColSummary colSummary) throws BusinessException
	{
		// A null summary yields an empty string instead of an exception, so callers always get a
		// non-null String.
		if (null == colSummary)
		{
			return "";
		}
		Long formId = colSummary.getFormAppid();
		// This flag decides both which cache the definition comes from and which helper renders
		// it, so the two branches must stay paired.
		boolean isCap4form = capFormManager.isCAP4Form(formId);

		Long masterId = colSummary.getFormRecordid();
		//CAP4表单
		if (isCap4form)
		{
			FormBean formBean = cap4FormCacheManager.getForm(formId);
			// The helper is fetched by bean name at call time rather than injected, so a missing
			// "unflowFormIndex" bean only fails when a CAP4 summary is processed.
			UnflowFormIndex unflowFormIndex = (UnflowFormIndex) AppContext.getBean("unflowFormIndex");
			// The record id is passed as the master data id and the summary id as the owning
			// entity, and the two trailing options are passed as null.
			return unflowFormIndex.getFormContentFromDataBean(formBean, masterId,
					colSummary.getId(), null, null);
		}
		else
		{
			// Fully qualified because the imported CAP4 FormBean already takes the simple name;
			// this branch uses the other FormBean class.
			com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(formId);
			FormIndex4UnFlow formIndex4UnFlow = (FormIndex4UnFlow) AppContext.getBean("formIndex4UnFlow");
			return formIndex4UnFlow.getFormContentFromDataBean(formBean, masterId, colSummary.getId(),
					null, null);
		}
	}

	public void setTemplateManager(TemplateManager templateManager)
	{
		this.templateManager = templateManager;
	}

	public void setFormManager(FormManager formManager)
	{
		this.formManager = formManager;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager)
	{
		this.formCacheManager = formCacheManager;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager)
	{
		this.attachmentManager = attachmentManager;
	}

	public OrgManager getOrgManager()
	{
		return orgManager;
	}

	public void setOrgManager(OrgManager orgManager)
	{
		this.orgManager = orgManager;
	}

}
