/*
 * Component named portal that builds the portal column's field lists from a query's bind-auth
 * settings. Both public methods first read the show-field list for queryId. They then keep only
 * the candidates whose value matches a show-field name and rename each kept entry using that show
 * field's value. Form-field candidates come from the inherited filterFieldList, and the system
 * candidates are fixed to creator, create date and modify date.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 栏目设置 中－ 门户－ 内容显示字段设置
 */
public class ComponentLeft2Right4Portal extends SimpleLeft2RightImpl {

	@Override
	public String getName() {
		return "portal";
	}

	/**
	 * 门户中可显示的表单字段
	 * @return
	 */
	@Override
	public List<Left2RightVO> filterFieldList4Portal(FormBean formBean,
			Long queryId) throws BusinessException {
		List<SimpleObjectBean> showFields = getShowFields(formBean, queryId);
		return getFields4Portal(formBean, showFields);
	}

	/**
	 * 系统字段在 portal中只支持 创建者、创建时间、最后修改时间
	 * @return
	 */
	@Override
	public List<Left2RightVO> filterSystemVarList4Portal(FormBean formBean,
			Long queryId) throws BusinessException {
		List<SimpleObjectBean> showFields = getShowFields(formBean, queryId);
		return getSysFields4Portal(formBean, showFields);
	}

	/**
	 * 按字段名查找字段，忽略表名前缀
	 * 
	 * @param formBean
	 * @param fieldName
	 */
	private FormFieldBean findFormFieldBean(FormBean formBean, String fieldName) {
		// Drops everything up to and including the first dot, so formmain_1.name becomes name; a
		// name without a dot is used as it is.
		if (fieldName.contains(".")) {
			fieldName = fieldName.substring(fieldName.indexOf(".") + 1);
		}
		FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
		return formFieldBean;
	}

	private List<SimpleObjectBean> getShowFields(FormBean formBean, Long queryId) throws BusinessException {
		List<SimpleObjectBean> showFields = null;
		// The auth bean is keyed by queryId as a string, and a null queryId becomes "null".
		FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(queryId));
		if (bindAuthBean != null) {
			showFields = bindAuthBean.getShowFieldList();
		}
		if (null != showFields) {
			Iterator<SimpleObjectBean> showField = showFields.iterator();
			while (showField.hasNext()) {
				SimpleObjectBean sob = showField.next();
				findFormFieldBean(formBean, sob.getName());
			}
		}
		// Null when there is no auth bean or it has no show-field list; getRightFileds then
		// returns an empty list.
		return showFields;
	}

	private List<Left2RightVO> getFields4Portal(FormBean formBean,
			List<SimpleObjectBean> showFields) throws BusinessException {
		List<Left2RightVO> allFields = super.filterFieldList(formBean);
		return getRightFileds(allFields, showFields);
	}

	private List<Left2RightVO> getSysFields4Portal(FormBean formBean,
			List<SimpleObjectBean> showFields) {
		List<Left2RightVO> result = new ArrayList<Left2RightVO>();
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.creator, formBean
				.getMasterTableBean().getTableName()));
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.createDate, formBean
				.getMasterTableBean().getTableName()));
		result.add(new Left2RightVO(FormulaEnums.SystemDataField.modify_date, formBean
				.getMasterTableBean().getTableName()));
		return getRightFileds(result, showFields);
	}

	private List<Left2RightVO> getRightFileds(List<Left2RightVO> outLists,
			List<SimpleObjectBean> inLists) {
		// The output keeps the order of outLists, not the order of the show fields, and holds each
		// candidate at most once because of the break.
		List<Left2RightVO> retList = new ArrayList<Left2RightVO>();
		if (inLists == null) {
			return retList;
		}
		for (Left2RightVO out : outLists) {
			for (SimpleObjectBean in : inLists) {
				// Matches on the candidate's value, not on its display name.
				if (in.getName().equals(out.getValue())) {
					String inValue = in.getValue();
					int fIndex = inValue.indexOf("(");
					int lIndex = inValue.indexOf(")");
					// Keeps only the text inside the parentheses when "(" is not the first
					// character: Main(Title) becomes Title, while (Title) and Title stay whole.
					if (fIndex > 0 && lIndex > 0 && fIndex < lIndex) {
						inValue = inValue.substring(fIndex + 1, lIndex);
					}
					// Renames the candidate object itself, so the returned entries are the same
					// objects the candidate lists built.
					out.setName(inValue);
					retList.add(out);
					break;
				}
			}
		}
		return retList;
	}
}
