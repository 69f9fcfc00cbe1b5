/*
 * Field control for a process-handling-opinion field, allowed only on process forms and stored as
 * VARCHAR or LONGTEXT. Stored text can embed signature markers delimited by "@signet@". Screen
 * display passes them through FormUtil when the field's format type includes the signet option.
 * getTaoHongValue rewrites each marker into a bracketed user name with an optional timestamp for
 * red-header output. No enumerated default list is offered, and the default is the value of the
 * formula variable named by the given key.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 环节处理意见
 *
 */
public class FormFieldFlowDealOption extends FormFieldBasicCtrl {

    private static Pattern signetPattern = Pattern.compile("@signet@(.+?)@signet@(?:\\(.*?\\))?(\\s+\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2})?");

    @Override
    public String getKey() {
        return FormFieldComEnum.FLOWDEALOPITION.getKey();
    }

    @Override
    public void init() {
        this.setIcon("liuchengchuliyijian");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.FLOWDEALOPITION.getText();
    }

    public Integer getSort() {
        return FormFieldComEnum.FLOWDEALOPITION.ordinal();
    }

    @Override
    public boolean canBathUpdate() {
        return false;
    }

    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR, Enums.FieldType.LONGTEXT };
    }

    @Override
    public boolean canUse(Enums.FormType formType) {
        // Both the plugin check and the process form type must hold; every other form type returns
        // false.
        return this.canUse() && (Enums.FormType.processesForm == formType);
    }

    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        // Rewriting happens only for a non-empty value whose field format lists the signet option.
        // If FormUtil returns a blank string, returnArr stays as the caller passed it.
        if (!StringUtil.checkNull(valueStr) && fieldBean.getFormatType().contains(Enums.FlowDealOptionsType.signet.getKey())) {
            String dealStr = FormUtil.dealFlowDealSignet(valueStr);
            if (Strings.isNotBlank(dealStr)) {
                returnArr[1] = dealStr;
                returnArr[2] = dealStr;
            }
        }
    }

    /**
     * ctrl默认值枚举信息集合
     *
     * @param externalType 外部类型
     * @return
     */
    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return null;
    }

    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // The same formula variable value fills both the id slot and the display slot. The lookup
        // result is dereferenced directly.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }

    @Override
    public boolean canInjectionWord() {
        return true;
    }

    /**
     * 是否有条码内容，是则条形码内容为fieldName，否则条形码内容为其值
     *
     * @return
     */
    public boolean barcodeContent() {
        return false;
    }

    @Override
    public InputTypeCategory getCategory() {
        return InputTypeCategory.BUSINESS;
    }

    /**
     * <p>
     * 复写父类套红数据取值
     * <p>
     *
     * @param masterBean
     * @param fieldBean
     * @param special
     * @return
     * @throws BusinessException
     */
    @Override
    public String getTaoHongValue(FormDataMasterBean masterBean, FormFieldBean fieldBean, Map<String, Object> special) throws BusinessException {
        String fieldName = fieldBean.getName();
        // The value is read from the master bean by field name. A null value skips all marker
        // processing and returns "".
        Object value = masterBean.getFieldValue(fieldName);
        if (null != value) {
            StringBuffer sb = new StringBuffer();
            Matcher m = signetPattern.matcher(String.valueOf(value));

            while(m.find()) {
                String group = m.group(1);
                String dateTime = m.group(2);
                // The user name is the text before "field", minus the single separator character
                // just before it. For example, group "abc|field7" has "field" at index 4, giving
                // "abc". If "field" is absent or at index 0, the name is empty.
                String userName = group.indexOf("field")<=0?"":group.substring(0,group.indexOf("field")-1);
                if(Strings.isNotEmpty(dateTime)){
                    // A marker followed by a timestamp becomes "[abc <timestamp>]", and one
                    // without becomes "[abc]". Any parenthesised suffix the pattern matched is
                    // dropped from the output.
                    m.appendReplacement(sb, "["+userName+" "+dateTime+"]");
                } else {
                    m.appendReplacement(sb, "["+userName+"]");
                }
            }
            // appendTail copies the text after the last marker. Text with no markers therefore
            // comes back unchanged.
            m.appendTail(sb);
            return sb.toString();
        }
        return "";
    }
}
