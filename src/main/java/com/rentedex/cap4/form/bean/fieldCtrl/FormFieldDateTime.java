/*
 * Date-and-time form field control: it reports its key, label, icon, sort position and DATETIME
 * column type, and converts values between import text, a stored string and display. Import pads
 * short input up to yyyy-MM-dd HH:mm:ss and wraps the parsed value as a java.sql.Timestamp.
 * getDbValue stores values as yyyy-MM-dd HH:mm, so seconds are not kept. The default-value options
 * offer only the system date-time variable, and only when the field has no form conditions.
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日期时间控件
 *
 */
public class FormFieldDateTime extends FormFieldBasicCtrl {

	@Override
	public String getKey() {
		return FormFieldComEnum.EXTEND_DATETIME.getKey();
	}

	@Override
	public void init() {
		this.setIcon("riqishijian");
	}

	@Override
	public String getText() {

		return FormFieldComEnum.EXTEND_DATETIME.getText();
	}

	/**
	 * 显示顺序<br>
	 */
	public Integer getSort() {
		// The sort position is this constant's ordinal in FormFieldComEnum, so it depends on that
		// enum's declaration order.
		return FormFieldComEnum.EXTEND_DATETIME.ordinal();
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
		return new Enums.FieldType[] { Enums.FieldType.DATETIME };
	}

	public ImpResultBean getValue4Import(FormFieldBean fieldBean, Object value,
			boolean isDbValue, boolean isForScan) {
		// A null value turns into the text "null" before the emptiness check; empty text returns
		// null rather than a bean.
		if(StringUtil.checkNull(String.valueOf(value))) return null;
		ImpResultBean impResultBean = new ImpResultBean(value);
	    // 如果只有日期部分，设置时分秒为00:00:00
	    String displayValue = String.valueOf(value);
	    // Padding by length: a 10-character yyyy-MM-dd value becomes 19 characters with midnight
	    // appended, which is too long for the next check, so it is padded only once.
	    if(displayValue.length() == 10){
	        displayValue = displayValue + " 00:00:00";
	    }
	    
	    // 格式为yyyy-MM-dd HH:mm时，补上":00"以按yyyy-MM-dd HH:mm:ss转换
	    if(displayValue.length() > 10 && displayValue.length() <= 16){
	        // Lengths 11 to 16 cover yyyy-MM-dd HH:mm (16 characters), which becomes the full
	        // 19-character form the parse below expects.
	        displayValue = displayValue + ":00";
	    }
	    
        Date datetime = Datetimes.parseNoTimeZone(displayValue, "yyyy-MM-dd HH:mm:ss");
        if(datetime != null) {
        	// Timestamp keeps the time of day, unlike the java.sql.Date used by the date-only
        	// control.
        	impResultBean.setResult(new Timestamp(datetime.getTime()));
        } else {
        	// Input that still does not parse gives a bean with a null result instead of a thrown
        	// error.
        	impResultBean.setResult(null);
        }
	    return impResultBean;
	}

	public void getDisplayValue4Ctrl(FormFieldBean fieldBean,Object[] returnArr,String valueStr,boolean needSub,boolean forExport) throws BusinessException{
		// Only empty input is handled: slot 0 becomes null and slots 1 and 2 become empty, while
		// non-empty input leaves the array untouched.
		if(StringUtil.checkNull(valueStr)){
			returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = "";
		}
	}

    @Override
    public String getDbValue(Object value) {
        String valueStr;
        if(value == null || Strings.isBlank(String.valueOf(value))){
            valueStr = "";
        } else {
            if(value instanceof Date){
                Date date = (Date) value;
                // Date objects are formatted to minute precision, so any seconds are dropped from
                // the stored string.
                valueStr = Datetimes.formatNoTimeZone(date, "yyyy-MM-dd HH:mm");
            } else {
                // 日期时间类型统一采用yyyy-MM-dd HH:mm方式转换
                valueStr = String.valueOf(value);
                if(valueStr.length() == 10){
                    // A date-only string gets a midnight time part so it can meet the HH:mm
                    // pattern used below.
                    valueStr = valueStr + " 00:00:00";
                }
                Date date = Datetimes.parseNoTimeZone(valueStr, "yyyy-MM-dd HH:mm");
                // A parsed value is reformatted to yyyy-MM-dd HH:mm, and text that does not parse
                // is stored as empty.
                valueStr = date == null ? "" : Datetimes.formatNoTimeZone(date, "yyyy-MM-dd HH:mm");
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
        // Both slots get the same value from the formula variable looked up by key.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException{
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> data_system = new ArrayList<String[]>();
        Map<String, String> disableMap;
        // Conditions on the field disable all three options and leave the system list empty;
        // otherwise only the first option is disabled.
        if (fieldBean.getFormConditionList() != null && fieldBean.getFormConditionList().size() >0) {
            disableMap = FormFieldUtil
                    .getDisableMap2AuthDefaultValue("disabled", "disabled", "disabled");
        } else {
            disableMap = FormFieldUtil
                    .getDisableMap2AuthDefaultValue("disabled", "", "");
            //加载系统变量
            data_system.add(new String[]{FormulaEnums.FormulaVar.date_dateTime_systemDateTime.getKey()
                    , FormulaEnums.FormulaVar.date_dateTime_systemDateTime.getText()});
        }
        returnMap.put("disableMap", disableMap);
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
        // The parent's stored value is converted through the field's display logic, and slot 1 of
        // the result is returned.
        String idValue = super.getTaoHongValue(masterBean, fieldBean, special);
        Object[] displayValue = fieldBean.getDisplayValue(idValue, false);
        return displayValue[1].toString();
    }

}
