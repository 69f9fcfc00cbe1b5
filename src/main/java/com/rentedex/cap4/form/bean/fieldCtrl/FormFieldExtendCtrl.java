/*
 * Abstract base for field controls whose value is a group of attachments. It fixes the capability
 * flags: usable only with the cap4 plugin, kept out of search conditions, calculations and
 * workflow branches, but allowed in sub-tables, relations and word injection. It also supplies the
 * attachment handling its subclasses share. The attachment manager bean finds a value's files by a
 * reference plus sub-reference pair. Those files become filename text for protected display and
 * for indexing, and are deleted when a flow goes back to its starter.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.util.DateUtil;

import java.util.List;
import java.util.Map;

/**
 * PT数据类型外部实现
 *
 */
public abstract class FormFieldExtendCtrl extends FormFieldCtrl {

    public boolean canInSearchCondition() {
        return false;
    }

    /**
     * Availability depends only on the cap4 plugin. The FormType overload below delegates here, so
     * the form type never changes the answer.
     */
    public boolean canUse() {
        return AppContext.hasPlugin("cap4");
    }

    @Override
    public boolean canInCalc() {
        return false;
    }

    public boolean canInjectionWord() {
        return true;
    }

    public boolean canInSubTable() {
        return true;
    }

    public boolean canInWorkFlowBranch() {
        return false;
    }

    public boolean canUse(Enums.FormType formType) {
        return this.canUse();
    }

    public InputTypeCategory getCategory() {
        return InputTypeCategory.BUSINESS;
    }

    @Override
    public boolean canRelation() {
        return true;
    }

    @Override
    public boolean canExtend() {
        return false;
    }

    public boolean isAttachment() {
        return true;
    }

    /**
     * 是否有条码内容，是则条形码内容为fieldName，否则条形码内容为其值
     * @return
     */
    public boolean barcodeContent() {
        return false;
    }

    public void init() {
    }

    @Override
    public String getProtectedValue(Object value) {
        // Each attachment adds "filename(created date)," to the builder. A value that is not a
        // List adds nothing, so the result is an empty string.
        StringBuilder att = new StringBuilder("");
        if (value instanceof List) {
            List<Attachment> attachments = (List<Attachment>) value;
            for (Attachment attachment : attachments) {
                att.append(attachment.getFilename() + "(" + DateUtil.format(attachment.getCreatedate()) + "),");
            }
        }
        String attStr = att.toString();
        // Strips the trailing comma the loop leaves behind. For example, "a.txt(d1),b.txt(d2),"
        // becomes "a.txt(d1),b.txt(d2)", and an empty builder stays "".
        if (attStr.length() > 1) {
            attStr = attStr.substring(0, attStr.length() - 1);
        }
        return attStr;
    }

    @Override
    public String convertVal4Index(Map<String, Object> params) throws Exception {
        AttachmentManager attachmentManager = ((AttachmentManager) AppContext.getBean("attachmentManager"));
        // The reference must be a Long. The value's string form must parse as a number, or
        // Long.valueOf throws NumberFormatException.
        Long reference = (Long) params.get("reference");
        Object value = params.get("value");
        //fieldValue就是subReference
        List<Attachment> attList = attachmentManager.getByReference(reference, Long.valueOf(String.valueOf(value)));
        // Filenames are joined with a single space, and a space also follows the last one. A null
        // list from the manager yields "".
        StringBuilder realDisplay = new StringBuilder();
        if (attList != null) {
            for (Attachment attachment : attList) {
                realDisplay.append(attachment.getFilename()).append(" ");
            }
        }
        return realDisplay.toString();
    }

    @Override
    public void clearWhenBackToStarter(FormBean formBean, Long masterDataId, FormFieldBean fieldBean, Map<String, Object> fillBackMap, Map<String, Long> attachments) throws BusinessException{
        //清空附件、定当前值为归零值
        AttachmentManager attachmentManager = ((AttachmentManager) AppContext.getBean("attachmentManager"));
        // Attachments are deleted only when a sub-reference is present. The fill-back entry is
        // written either way, so the field always returns to its database default for a null
        // input.
        Long subReference = attachments.get("subReference");
        if (null != subReference)
            attachmentManager.deleteByReference(attachments.get("reference"), subReference);
        fillBackMap.put(fieldBean.getName(), fieldBean.getDefaultVal4Db(null));
    }
}
