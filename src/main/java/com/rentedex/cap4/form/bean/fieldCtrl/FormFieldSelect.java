/*
 * Form control for a drop-down field whose stored value is an enum item id, as a string in VARCHAR
 * columns or a number in DECIMAL ones. Import turns shown text into an item id, and display turns
 * an id into id, shown text and enum value. The protected value and getTaoHongValue reuse these
 * lookups, which run through FormFieldUtil and the enumManagerNew bean. Unlike the radio control,
 * import does not update the item's reference, and display accepts non-numeric values.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormFieldSelect extends FormFieldBasicCtrl {
	private static final Log LOGGER = CtpLogFactory.getLog(FormFieldSelect.class);
	@Override
	public String getKey() {
		return FormFieldComEnum.SELECT.getKey();
	}

	@Override
	public void init() {
		setIcon("xialazujian");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.SELECT.getText();
	}

	@Override
	public Integer getSort() {
		return FormFieldComEnum.SELECT.ordinal();
	}

	@Override
    public boolean canExtend(){
		return true;
	}


	public Enums.FieldType[] getFieldType() {
		return new Enums.FieldType[] { Enums.FieldType.VARCHAR, Enums.FieldType.DECIMAL };
	}

	@Override
	public ImpResultBean getValue4Import(FormFieldBean fieldBean,Object value, boolean isDbValue, boolean isForScan) {
		// Null or empty input yields null; stored-form values pass through, while shown text is
		// matched as described below.
		if(value != null && !"".equals(value)){
			ImpResultBean impResultBean = new ImpResultBean(value);
			String displayValue = String.valueOf(value);
			try{
				if(!isDbValue){
					EnumManager enumManager = (EnumManager)AppContext.getBean("enumManagerNew");
					CtpEnumItem item = null;
					// Final-child fields match at any level and refuse items that have children;
					// other fields match at the field's enum level. Newlines are stripped first.
					if(fieldBean.getIsFinalChild()){
						item = FormFieldUtil.getItemByEnumId(fieldBean.getName(), fieldBean.getEnumId(), displayValue.replaceAll("\n", ""), -1);
						if(item != null){
							boolean hasChildren = enumManager.hasEnumItemChildren(item.getId());
							if(hasChildren) {
								item = null;
							}
						}
					}else{
						item = FormFieldUtil.getItemByEnumId(fieldBean.getName(), fieldBean.getEnumId(), displayValue.replaceAll("\n", ""), fieldBean.getEnumLevel());
					}

					if(item == null) {
						throw new BusinessException("枚举有误或不存在");
					}
					// A null or 0 state means the item is disabled; it is logged and rejected like
					// a missing item.
					if(item.getState() == null || item.getState()==0) {
						LOGGER.warn(fieldBean.getDisplay()+fieldBean.getName()+" 导入了停用的枚举："+item.getId()+item.getShowvalue());
						throw new BusinessException("枚举有误或不存在");
					}
					// VARCHAR stores the id as a string, other types the Long id.
					Enums.FieldType fieldType = Enums.FieldType.getEnumByKey(fieldBean.getFieldType().toUpperCase());
					if(fieldType == Enums.FieldType.VARCHAR){//文本类型，存枚举id的字符串
						impResultBean.setResult(String.valueOf(item.getId()));
					}else{//数值类型，专存枚举id
						impResultBean.setResult(item.getId());
					}
						
				}else{
					impResultBean.setResult(value);
				}
			} catch (Exception e) {
				// Any exception marks the bean failed with a null result and the exception's
				// message.
				impResultBean.setResult(null);
				impResultBean.setState(false);
				impResultBean.setErrorMsg(e.getMessage());
			}
			return impResultBean;
		}
		return null;
	}


	@Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport)
			throws BusinessException {
		CtpEnumItem ctpEnumBean = null;
		boolean errorFlag = false;
		Long itemId = null;
		// "0" and "0.0" are treated like an empty value, so they end in the empty result (null,
		// "", null).
		if(!StringUtil.checkNull(valueStr) && !"0.0".equals(valueStr) && !"0".equals(valueStr)){
			try{
				itemId = Long.parseLong(valueStr);
				ctpEnumBean = FormFieldUtil.getItemByEnumId(fieldBean.getName(), itemId, "", -1);
			}catch(NumberFormatException e){
                // A non-numeric value is shown as it is: slots 0 and 2 get 0 and slot 1 the raw
                // text. errorFlag keeps the code below from overwriting them.
                errorFlag = true;
                returnArr[0] = 0L;
	            returnArr[1] = valueStr;
	            returnArr[2] = 0L;
			}
		}
		if(!errorFlag){
			if(ctpEnumBean != null){
				returnArr[0] = ctpEnumBean.getId();
				returnArr[1] = ctpEnumBean.getShowvalue();
				// Slot 2 is a Long when the enum value is all digits and the raw string otherwise,
				// e.g. "5" gives 5L while "A" stays "A".
				returnArr[2] = Strings.isDigits(ctpEnumBean.getEnumvalue())?Long.valueOf(ctpEnumBean.getEnumvalue()):ctpEnumBean.getEnumvalue();
			}else{
				returnArr[0] = null;
				returnArr[1] = "";
				returnArr[2] = null;
			}
		}
	}


	@Override
	public String getProtectedValue(Object value) {
		String valueStr = getDbValue(value);
		if(Strings.isNotBlank(valueStr)){
			try{
				EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");
				CtpEnumItem ctpEnumItem = enumManager.getCtpEnumItem(Long.parseLong(valueStr));
				// The result is the shown text with the id in parentheses, e.g. "Red(123)". On any
				// exception a warning is logged and the stored value is returned.
				return ctpEnumItem.getShowvalue()+"("+valueStr+")";
			}catch(Exception e){
				LOGGER.warn("获取签章数据失败", e);
			}
		}else{
			// A blank stored value is reported as "0".
			valueStr = "0";
		}
		return valueStr;
	}


	@Override
	public List<String[]> getListShowDefaultVal(Integer externalType) {
		return null;
	}


	@Override
	public String[] getDefaultVal(String defaultValue) {
		String[] returnValue = new String[2];
		returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
		return returnValue;
	}

	@Override
	public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean,Long formId) throws BusinessException {
		Map<String, Object> returnMap = new HashMap<String, Object>(16);
		List<String[]> data_handWork = new ArrayList<String[]>();
		// Only the second of the three flags is set to disabled.
		Map<String, String> disableMap = FormFieldUtil.getDisableMap2AuthDefaultValue("", "disabled", "");
		EnumManager enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
		List<CtpEnumItem> enumItems;
		// Final-child fields offer last-level items, others first-level items. Null or state-0
		// items are skipped below.
		if(fieldBean.getIsFinalChild()){
			enumItems = enumManagerNew.getLastCtpEnumItem(fieldBean.getEnumId());
		}else{
			enumItems = enumManagerNew.getFirstLevelItemsByEmumId(fieldBean.getEnumId());
		}
		for (CtpEnumItem eItem : enumItems) {
			if(eItem == null || eItem.getState()==0) { continue; }
			data_handWork.add(new String[] { eItem.getId() + "", eItem.getShowvalue() });
        }
		
		returnMap.put("disableMap", disableMap);
		returnMap.put("data_handWork", data_handWork);
		returnMap.put("data_system", new ArrayList<String[]>());
		return returnMap;
	}

	@Override
	public boolean canInCap3RelationCondition() {
		return true;
	}

	@Override
	public String getTaoHongValue(FormDataMasterBean masterBean,FormFieldBean fieldBean, Map<String, Object> special) throws BusinessException {
		String idValue = super.getTaoHongValue(masterBean, fieldBean, special);
		// The stored id from the superclass is turned into its shown text, which is slot 1 of the
		// display array.
		Object[] displayValue = fieldBean.getDisplayValue(idValue, false);
		return displayValue[1].toString();
	}
}
