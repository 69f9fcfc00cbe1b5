/*
 * Map location control. It inherits all map behaviour and only supplies the icon, key, display
 * text and sort position from the MAP_LOCATE entry.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldComEnum;

/**
 * 			地图定位
 *
 */
public class FormFieldMapLocate extends FormFieldMapCtrl {

	@Override
	public String getKey() {
		return FormFieldComEnum.MAP_LOCATE.getKey();
	}

	@Override
	public void init() {
		this.setIcon("weizhidingweibianjitai");
	}

	@Override
	public String getText() {
		return FormFieldComEnum.MAP_LOCATE.getText();
	}

	public Integer getSort() {
		return FormFieldComEnum.MAP_LOCATE.ordinal();
	}
}
