/*
 * Form control for a radio field whose stored value is the id of an enum item, kept as a string in
 * VARCHAR columns or as a number in DECIMAL ones. Item lookups go through FormFieldUtil and the
 * enumManagerNew bean. Import maps shown text to an item id, and display maps an id back to id,
 * shown text and numeric enum value. The protected value and getTaoHongValue reuse those lookups.
 * Authorization defaults list the enum's active items as hand-picked options.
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

public class FormFieldRadio extends FormFieldBasicCtrl {
	private static final Log LOGGER = CtpLogFactory.getLog(FormFieldRadio.class);

	public String getKey() {
		return FormFieldComEnum.RADIO.getKey();
	}

	public void init() {
		setIcon("danxuan-xuanzhong");
	}

	public String getText() {
		return FormFieldComEnum.RADIO.getText();
	}

	public Integer getSort() {
		return FormFieldComEnum.RADIO.ordinal();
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
		// Null or empty input yields null rather than a result bean.
		if(value != null && !"".equals(value)){
			ImpResultBean impResultBean = new ImpResultBean(value);
			String displayValue = String.valueOf(value);
			try {
				// Values already in stored form pass through untouched; only shown text is matched
				// against the enum.
				if(!isDbValue){
					EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");
					CtpEnumItem item = null;
					// For final-child fields the text is matched at any level (-1) and an item
					// that still has children is rejected, so only leaf items can be imported.
					// Other fields match at the field's own enum level. Newlines are removed from
					// the text before matching.
					if(fieldBean.getIsFinalChild()) {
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
					// A null or 0 state counts as a disabled item: it is logged and rejected with
					// the same error as a missing one.
					if(item.getState() == null || item.getState()==0) {
						LOGGER.warn(fieldBean.getDisplay()+fieldBean.getName()+" 导入了停用的枚举："+item.getId()+item.getShowvalue());
                        throw new BusinessException("枚举有误或不存在");
                    }
					//更新引用
					FormFieldUtil.updateEnumItemRef(item.getId());
					// VARCHAR fields get the id as a string, other field types the Long id itself.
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
				// Any failure, including the rejections above, marks the bean failed with a null
				// result and the exception's message. Callers therefore find the error in the
				// returned bean instead of a thrown exception.
				impResultBean.setState(false);
				impResultBean.setResult(null);
				impResultBean.setErrorMsg(e.getMessage());
			}
			return impResultBean;
		}
		return null;
	}

	@Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean,Object[] returnArr,String valueStr,boolean needSub, boolean forExport)
			throws BusinessException {
		if (!StringUtil.checkNull(valueStr)) {
		    EnumManager enumManager = (EnumManager)AppContext.getBean("enumManagerNew");
			// If the enumManagerNew bean is absent, returnArr is left exactly as passed in.
			if(enumManager != null){
				// valueStr must be a numeric item id; a non-numeric value throws
				// NumberFormatException out of this method.
				CtpEnumItem enumItem = FormFieldUtil.getItemByEnumId(fieldBean.getName(), Long.parseLong(valueStr), "", -1);
                // For DECIMAL fields, if the id lookup finds nothing or finds an item of another
                // enum, the item is looked up again through the enum manager using the field's
                // enum id and the raw value string.
                if(fieldBean.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())
                        && (enumItem == null || !enumItem.getRefEnumid().equals(fieldBean.getEnumId()))){
                    enumItem = enumManager.getEnumItem(Long.valueOf(fieldBean.getEnumId()), valueStr);
                }
				if(enumItem != null){
                    returnArr[0] = enumItem.getId();
                    returnArr[1] = enumItem.getShowvalue();
                    // Slot 2 holds the item's enum value as a long; an enum value that does not
                    // parse gives 0.
                    try{
                        returnArr[2] = Long.parseLong(enumItem.getEnumvalue());
                    }catch(Exception e){
                        returnArr[2] = 0L;
                    }
                }else{
                    // With no item found, slot 0 still keeps the parsed id while the text is
                    // empty.
                    returnArr[0] = Long.parseLong(valueStr);
                    returnArr[1] = "";
                    returnArr[2] = 0L;
                }
			}
		}else{
			returnArr[0] = null;
			returnArr[1] = "";
			returnArr[2] = 0L;
		}
	}

	@Override
	public String getProtectedValue(Object value) {
		String valueStr = getDbValue(value);
		if(Strings.isNotBlank(valueStr)){
			try{
				EnumManager enumManager = (EnumManager) AppContext.getBean("enumManagerNew");
				CtpEnumItem ctpEnumItem = enumManager.getCtpEnumItem(Long.parseLong(valueStr));
				// The result is the shown text followed by the id in parentheses, e.g. id 123
				// shown as Red gives "Red(123)". On any exception a warning is logged and the
				// stored value is returned unchanged.
				return ctpEnumItem.getShowvalue()+"("+valueStr+")";
			}catch(Exception e){
				LOGGER.warn("获取签章数据失败", e);
			}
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
		// Final-child fields offer the enum's last-level items, others its first-level items.
		if(fieldBean.getIsFinalChild()){
			enumItems = enumManagerNew.getLastCtpEnumItem(fieldBean.getEnumId());
		}else{
			enumItems = enumManagerNew.getFirstLevelItemsByEmumId(fieldBean.getEnumId());
		}
		for (CtpEnumItem eItem : enumItems) {
			// Null and state-0 items are skipped; each kept item becomes a pair of id string and
			// shown text.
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
	public String convertVal4Index(Map<String, Object> params)throws Exception {
		Object value = params.get("value");
		// A null value returns null without calling the superclass.
		return null==value?null: super.convertVal4Index(params);
	}
	@Override
	public String getTaoHongValue(FormDataMasterBean masterBean,FormFieldBean fieldBean, Map<String, Object> special) throws BusinessException {
		// The superclass yields the stored item id, and getDisplayValue turns it into the array
		// whose slot 1 is the shown text.
		String idValue = super.getTaoHongValue(masterBean, fieldBean, special);
		Object[] displayValue = fieldBean.getDisplayValue(idValue, false);
		return displayValue[1].toString();
	}
}
