/*
 * Photo-with-location control. It takes its key, text, icon and sort position from the MAP_PHOTO
 * entry. It reports itself as an attachment, while the other map controls shown do not.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 拍照定位
 *
 */
public class FormFieldMapPhoto extends FormFieldMapCtrl {

    @Override
    public String getKey() {
        return FormFieldComEnum.MAP_PHOTO.getKey();
    }

    @Override
    public void init() {
        this.setIcon("paizhaodingwei");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.MAP_PHOTO.getText();
    }

    public Integer getSort() {
        return FormFieldComEnum.MAP_PHOTO.ordinal();
    }

    @Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        // Delegates directly to the map base class, so the display resolves the stored id to the
        // location record's address, exactly as the other map controls do.
        super.getDisplayValue4Ctrl(fieldBean, returnArr, valueStr, needSub, forExport);
    }

    @Override
    public boolean isAttachment() {
        // This is the only override of the base class's false value, so this control alone is
        // treated as an attachment.
        return true;
    }
}
