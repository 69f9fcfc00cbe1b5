package com.rentedex.cap4.form.modules.component;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 
 * <p>Title: 类型选择组件左选右要求的接口</p>
 */
public interface ComponentLeft2Right extends FormCollectionSortInterface {
	//组件名称
	String getName();
	
	//从formBean中筛选出符合条件的输入控件
	List<Left2RightVO> filterFieldList(FormBean formBean) throws BusinessException;
	
	//筛选出符合条件的 系统变量
	List<Left2RightVO> filterSystemVarList(FormBean formBean);
	
	//过滤条件
	Left2RightFilterVO getFilterVO();
	
	/**
	 * 根据formBean以及查询，筛选出符合条件的输入控件
	 * @param formBean
	 * @param queryId
	 * @throws BusinessException
	 */
	List<Left2RightVO> filterFieldList4Portal(FormBean formBean, Long queryId) throws BusinessException;
	
	/**
	 * 根据formBean以及查询，筛选出符合条件的 系统变量
	 * @param formBean
	 * @param queryId
	 * @throws BusinessException
	 */
	List<Left2RightVO> filterSystemVarList4Portal(FormBean formBean, Long queryId) throws BusinessException;
}
