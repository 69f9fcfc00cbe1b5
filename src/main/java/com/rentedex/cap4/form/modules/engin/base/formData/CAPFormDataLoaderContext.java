/*
 * Carries the master record id, form id and form version that loadObject uses to pick a load
 * manager and fetch one form data record.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.ctp.cap.api.constant.CAPFormEnum;

public class CAPFormDataLoaderContext {

    /**
     * 主表master表id
     */
    private Long formMasterId;

    private Long formId;

	/**
	 * Only FOUR selects the version-four manager; any other value, including null, selects the
	 * version-three one.
	 */
	private CAPFormEnum.FormVersion formVersion;

	public Long getFormMasterId() {
		return formMasterId;
	}

	public void setFormMasterId(Long formMasterId) {
		this.formMasterId = formMasterId;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public CAPFormEnum.FormVersion  getFormVersion() {
		return formVersion;
	}

	public void setFormVersion(CAPFormEnum.FormVersion formVersion) {
		this.formVersion = formVersion;
	}
}
