/*
 * Declares a manager that inherits the collection-sort contract of FormCollectionSortInterface and
 * adds initDefinitionAttr, which fills some CAPFormDefinition attributes from a FormBean and may
 * throw BusinessException.
 */
package com.rentedex.cap4.form.modules.engin.base.formBase;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface CAP4FormDefinitionInitManager extends FormCollectionSortInterface{

	/**
	 * 基于JS初始化FormDefinition的部分属性
	 * @param formBean
	 * @param formDefinition
	 */
	void initDefinitionAttr(FormBean formBean,CAPFormDefinition formDefinition) throws BusinessException ;
}
