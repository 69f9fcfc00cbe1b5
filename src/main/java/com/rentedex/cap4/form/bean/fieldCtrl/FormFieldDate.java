/*
 * Date-only form field control: it reports its key, label, icon, sort position and TIMESTAMP
 * column type, and converts values for import, storage and display. Import parses yyyy-MM-dd text
 * into a java.sql.Date inside an ImpResultBean. getDbValue reduces a Date or a date string to a
 * yyyy-MM-dd string, and a string may also be in the java.util.Date.toString form.
 * getAuthDefaultValueMap builds the default-value options, offering date system variables only
 * when the field has no form conditions. getTaoHongValue takes the parent's stored value and
 * returns the field's display text for it.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通用日期控件
 *
 */
public class FormFieldDate extends FormFieldBasicCtrl {

	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_DATE.getKey();
	}

	@Override
	public void init() {
		this.setIcon("riqixuanze");
	}

	@Override
	public String getText() {

		return FormFieldComEnum.EXTEND_DATE.getText();
	}

	/**
	 * 显示顺序<br>
	 */
	public Integer getSort() {
		// The sort position is the ordinal of the enum constant, so it follows the declaration
		// order of FormFieldComEnum; reordering that enum reorders the controls.
		return FormFieldComEnum.EXTEND_DATE.ordinal();
	}

	/**
	 * 是否允许扩展系属性<br> 默认为false，如果允许用户扩展系统属性，请返回true
	 *
	 * @return
	 */
	@Override
	public boolean canExtend() {
		return true;
	}

	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[] { Enums.FieldType.TIMESTAMP };
	}

	public ImpResultBean getValue4Import(FormFieldBean fieldBean, Object value,
			boolean isDbValue, boolean isForScan) {
		// A null value becomes the text "null" through String.valueOf before the check; when
		// StringUtil.checkNull judges the text empty, the method returns no bean at all.
		if(StringUtil.checkNull(String.valueOf(value))) return null;
		ImpResultBean resultBean = new ImpResultBean(value);
		String displayValue = String.valueOf(value);
	    // Date类型采用yyyy-MM-dd方式转换
        Date date = Datetimes.parseNoTimeZone(displayValue, "yyyy-MM-dd");
        if(date != null) {
        	// The parsed instant is wrapped as java.sql.Date for the date-only column.
        	resultBean.setResult(new java.sql.Date(date.getTime()));
        }
        else{
        	// Text that does not parse still yields a bean, but with a null result, unlike empty
        	// text, which yields null.
        	resultBean.setResult(null);
        }
	    return resultBean;
	}

	public void getDisplayValue4Ctrl(FormFieldBean fieldBean,Object[] returnArr,String valueStr,boolean needSub,boolean forExport) throws BusinessException{
		// Only empty values are handled here: slot 0 is cleared to null and slots 1 and 2 to empty
		// strings, while a non-empty value leaves returnArr exactly as the caller passed it.
		if(StringUtil.checkNull(valueStr)){
			returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = "";
		}
	}


    @Override
    public String getDbValue(Object value) {
        String valueStr;
        // Null, or any value whose string form is blank, is stored as the empty string.
        if(value == null || Strings.isBlank(String.valueOf(value))){
            valueStr = "";
        } else {
            if(value instanceof Date){
                Date date = (Date) value;
                // Date objects are formatted directly, so any time of day is dropped without a
                // parse step.
                valueStr = Datetimes.formatNoTimeZone(date, "yyyy-MM-dd");
            } else {
                // Date类型（包括String类型转换为时间）采用yyyy-MM-dd方式转换
                // 系统内部传递的String类型一般采用toString方式，格式为Mon Oct 07 00:00:00 GMT+08:00 2013，需要使用对应格式进行转换
                valueStr = String.valueOf(value);
                // 正常类型显示情况
                Date date = Datetimes.parseNoTimeZone(valueStr, "yyyy-MM-dd");
                // 如果转化错误，则需要使用特殊类型进行转换
                if(date == null && Strings.isNotBlank(valueStr)){
                    try {
                        // The pattern matches java.util.Date.toString output, and Locale.US lets
                        // English day and month abbreviations parse whatever the server's default
                        // locale is; a new formatter is built per call because SimpleDateFormat is
                        // not thread-safe.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                        date = simpleDateFormat.parse(valueStr);
                    } catch (ParseException e) {
                        date = null;
                    }
                }
                // Whichever parse succeeded is reformatted to yyyy-MM-dd, so the time part is
                // lost; text that neither parse accepts is stored as empty.
                valueStr = date == null ? "" : Datetimes.formatNoTimeZone(date, "yyyy-MM-dd");
            }
        }
        return valueStr;
    }

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        //实现接口需要显示的通用的值
        return null;
    }

    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // The formula variable found by key supplies its value to both slots, so the stored and
        // the shown default are the same.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException{
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> data_system = new ArrayList<String[]>();
        Map<String, String> disableMap;
        // A field with form conditions gets all three options disabled and no system variables;
        // otherwise only the first option is disabled and date variables are listed.
        if (fieldBean.getFormConditionList() != null && fieldBean.getFormConditionList().size() > 0) {
            disableMap = FormFieldUtil
                    .getDisableMap2AuthDefaultValue("disabled", "disabled", "disabled");
        } else {
            disableMap = FormFieldUtil
                    .getDisableMap2AuthDefaultValue("disabled", "", "");
            //加载系统变量
            for (FormulaEnums.FormulaVar fv : FormulaEnums.FormulaVar.values()) {
                // Only variables whose key starts with date_ and whose field type is TIMESTAMP are
                // kept, added as key/text pairs in enum declaration order.
                if (fv.getKey().startsWith("date_") && Enums.FieldType.TIMESTAMP.getKey().equals(fv.getFieldType())) {
                    data_system.add(new String[]{fv.getKey(), fv.getText()});
                }
            }
        }
        returnMap.put("disableMap", disableMap);
        // This control never offers hand-entered defaults.
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", data_system);
        return returnMap;
    }

    /**
     * 是否可以作为关联条件
     * @return
     */
    @Override
    public boolean canInCap3RelationCondition() {
        return true;
    }

    @Override
    public String getTaoHongValue(FormDataMasterBean masterBean,FormFieldBean fieldBean, Map<String, Object> special) throws BusinessException {
		// The parent's output is passed through the field's own display conversion, and slot 1 of
		// that result is returned as the display text.
		String idValue = super.getTaoHongValue(masterBean, fieldBean, special);
		Object[] displayValue = fieldBean.getDisplayValue(idValue, false);
		return displayValue[1].toString();
	}

}
