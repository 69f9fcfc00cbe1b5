package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * A custom control from an installed control package. The package declares it as a bean of this
 * type; FormFieldUtil registers it under its own key. It is usable only once its licence was
 * checked (ControlManager.validateFormFieldCtrl sets {@link #setValid(boolean)}).
 */
public abstract class FormFieldCustomCtrl extends FormFieldCtrl {

    /**
     * Volatile so that a licence result written by one thread is seen by request threads without
     * locking. It starts false, so a control that has not been checked yet is unusable.
     */
    private volatile boolean valid = false;

    /** Whether the control's licence check passed. */
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /** Usable only when the licence check passed. */
    @Override
    public boolean canUse() {
        // Short-circuits: super.canUse() is only consulted once the licence check has passed.
        return valid && super.canUse();
    }

    @Override
    public InputTypeCategory getCategory() {
        return InputTypeCategory.CUSTOM;
    }

    @Override
    public Enums.FieldType[] getFieldType() {
        // Custom controls may be bound to either a VARCHAR or a LONGTEXT column.
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR, Enums.FieldType.LONGTEXT };
    }

    /** The control's kind in the form definition: every custom control is a CUSTOM_CONTROL field. */
    public String getInputType() {
        return FormFieldComEnum.CUSTOM_CONTROL.getKey();
    }

    /** JSON of the resources the PC page loads for the control (scripts, styles); blank for none. */
    public String getPCInjectionInfo() {
        return "";
    }

    /** JSON of the resources the mobile page loads for the control; blank for none. */
    public String getMBInjectionInfo() {
        return "";
    }

    /** Whether reports may show the field. */
    public boolean canShowInReport() {
        return false;
    }

    /** Whether a meeting trigger embedded in the flow may use the field. */
    public boolean canInMeetingTrigger() {
        return false;
    }

    @Override
    public boolean canInSearchCondition() {
        return false;
    }

    /**
     * While a package's form is imported: the field's custom parameter (set from fieldInfo) gets
     * the imported form's table names.
     */
    public void importExtInfo(FormBean formBean, FormFieldBean fieldBean, BusinessDataBean businessDataBean, Map<String, Object> fieldInfo)
            throws BusinessException {
        // Without a field, business data or a custom parameter there is nothing to rewrite, and
        // the parameter is left as it is.
        if (fieldBean == null || businessDataBean == null || Strings.isBlank(fieldBean.getCustomParam())) {
            return;
        }
        Map<String, String> names = new HashMap<String, String>();
        // A form without tables leaves the map empty, and remap is still called with it.
        if (formBean != null && formBean.getTableList() != null) {
            for (com.rentedex.cap4.form.bean.FormTableBean t : formBean.getTableList()) {
                String oldName = t.getTableName();
                String newName = businessDataBean.getOldAndNewStringMap(oldName);
                // Only tables the import actually renamed go into the map. Unchanged or unmapped
                // names stay out, so text naming them is left alone.
                if (oldName != null && newName != null && !oldName.equals(newName)) {
                    names.put(oldName, newName);
                }
            }
        }
        // No id map in this pass. Ids are rewritten after the whole package is in, by
        // importInfoAfterBizImport.
        fieldBean.setCustomParam(remap(fieldBean.getCustomParam(), null, names));
    }

    /**
     * After the whole package was imported: the ids the custom parameter names become the ids the
     * import gave those objects.
     */
    public void importInfoAfterBizImport(FormBean formBean, FormFieldBean fieldBean, BusinessDataBean businessDataBean)
            throws BusinessException {
        if (fieldBean == null || businessDataBean == null || Strings.isBlank(fieldBean.getCustomParam())) {
            return;
        }
        // Any run of six or more digits, optionally negative, is a candidate id. For example,
        // "x:-1234567" yields -1234567, while shorter numbers are never touched.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d{6,}").matcher(fieldBean.getCustomParam());
        Map<Long, Long> ids = new HashMap<Long, Long>();
        while (m.find()) {
            try {
                // A digit run too long for a long (e.g. 20 digits) throws here and is skipped.
                Long old = Long.valueOf(m.group());
                // Only ids the import knows are mapped. Others stay as written, and a repeated id
                // just overwrites its own entry.
                if (businessDataBean.isExistIdMap(old)) {
                    ids.put(old, businessDataBean.getNewIdByOldId(old));
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        // No name map here, because table names were already rewritten in importExtInfo.
        fieldBean.setCustomParam(remap(fieldBean.getCustomParam(), ids, null));
    }
}
