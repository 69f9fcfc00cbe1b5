/*
 * Related-document form field control: it reports its key, icon, label, sort position, VARCHAR
 * column type and business category, and it cannot be batch-updated. For output, getTaoHongValue
 * reads the field's value from the master data bean, uses it as the key for the session
 * attachments and returns their file names as a bracketed list. Defaults come from a
 * formula-variable lookup, and no list defaults are provided.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.filemanager.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 关联文档控件
 *
 */
public class FormFieldDocument extends FormFieldExtendCtrl {

	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_DOCUMENT.getKey();
	}

	/**
	 * The icon is returned by an overriding getter instead of being set in init, as the date and
	 * department controls do.
	 */
	public String getIcon() {
		return "guanlianwendang";
	}

	@Override
	public String getText() {

		return FormFieldComEnum.EXTEND_DOCUMENT.getText();
	}

	/**
	 * 显示顺序<br>
	 */
	public Integer getSort() {
		return FormFieldComEnum.EXTEND_DOCUMENT.ordinal();
	}

    @Override
    public boolean canBathUpdate() {
        // Batch update is turned off for this control.
        return false;
    }

	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[] { Enums.FieldType.VARCHAR };
	}

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return null;
    }

    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // Both slots take the value of the formula variable found by key.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }

    /**
     * 获取控件所属类别
     *
     * @return
     */
    @Override
    public FormFieldCtrl.InputTypeCategory getCategory() {
        // The control is placed in the BUSINESS category.
        return FormFieldCtrl.InputTypeCategory.BUSINESS;
    }

    @Override
    public String getTaoHongValue(FormDataMasterBean masterBean,FormFieldBean fieldBean, Map<String, Object> special) throws BusinessException {
        String fieldName = fieldBean.getName();
        Object value = masterBean.getFieldValue(fieldName);
        if (null != value) {
            // The field's stored value, as a string, is the key used to fetch the attachments from
            // the master bean's session.
            List<Attachment> sessionAttachments = masterBean.getSessionAttachments(String.valueOf(value));
            List<String> list = new ArrayList<String>();
            for (Attachment attachment : sessionAttachments) {
                list.add(attachment.getFilename());
            }
            // List.toString gives a form such as "[a.docx, b.pdf]", and no attachments give "[]".
            return list.toString();
        }
        // A field with no value gives empty text, unlike an empty attachment list, which gives
        // "[]".
        return "";
    }

}
