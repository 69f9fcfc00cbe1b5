/*
 * Holds one entry of the picker list: a display name, the value submitted for it, its type
 * information and the table it belongs to. One constructor builds an entry from a form field and
 * the other from a system variable placed on the master table. The components return lists of
 * these to the controller's model.
 */
package com.rentedex.cap4.form.modules.component;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.BasePO;

public class Left2RightVO extends BasePO {
	private String name;// 名称
	private String value;// 值
	private String fieldType;
	private String inputType;
	private String formatType;
	private String ownerTable;
	private String ownerTableDisplay;//所属表单的 名称 如：主体  等
	/**
	 * Starts true for every instance, and none of the constructors here change it.
	 */
	private boolean canDelete = true;
	/**
	 * Stays empty for system variables, because only the field constructor sets it.
	 */
	private String subTableIndex = "";//归属于第几个明细表
	
	public Left2RightVO() {
	}
	
	public String getSubTableIndex() {
		return subTableIndex;
	}

	public void setSubTableIndex(String subTableIndex) {
		this.subTableIndex = subTableIndex;
	}

	/**
	 * 由表单字段构造
	 * @param fieldBean 
	 * @param needTableName 如 true情况下 value值显示为 formmain_0101.xinming；
	 */
	public Left2RightVO(FormFieldBean fieldBean,boolean needTableName){
		setName(fieldBean.getDisplay());
		// The value is the bare field name unless needTableName is set;
		// ComponentLeft2Right4BatchUpdate passes true.
		String value = fieldBean.getName();
		if(needTableName){
			value = fieldBean.getOwnerTableName() + "." + value;
		}
		setValue(value);
		setFieldType(fieldBean.getFieldType());
		setInputType(fieldBean.getInputType());
		setFormatType(fieldBean.getFormatType());
		setOwnerTable(fieldBean.getOwnerTableName());
		// The owner table index is stored as text, so an index of 2 becomes "2".
		setSubTableIndex(String.valueOf(fieldBean.getOwnerTableIndex()));
		setOwnerTableDisplay(fieldBean.getOwnerTableDisplay());
	}
	
	/**
	 * 由系统变量构造，归属于主表
	 * @param systemDataField 
	 * @param masterTableName 
	 */
	public Left2RightVO(FormulaEnums.SystemDataField systemDataField,String masterTableName){
		setName(systemDataField.getText());
		// The value is the system variable's key with no table prefix, and formatType stays null.
		setValue(systemDataField.getKey());
		setFieldType(systemDataField.getFieldType());
		setInputType(systemDataField.getInputType());
		setOwnerTable(masterTableName);
		setOwnerTableDisplay(ResourceUtil.getString("form.main.table.label"));
	}
	
	/**
	 * Tests ownerTable for the master table suffix as a substring, so any table name containing
	 * that suffix counts as master. ownerTable must be non-null, or this throws
	 * NullPointerException.
	 */
	public boolean isMasterField(){
		return this.ownerTable.contains(Enums.TableType.MASTER.getTableSufName());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public String getOwnerTable() {
		return ownerTable;
	}

	public void setOwnerTable(String ownerTable) {
		this.ownerTable = ownerTable;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	
	public String getOwnerTableDisplay() {
		return ownerTableDisplay;
	}

	public void setOwnerTableDisplay(String ownerTableDisplay) {
		this.ownerTableDisplay = ownerTableDisplay;
	}
}
