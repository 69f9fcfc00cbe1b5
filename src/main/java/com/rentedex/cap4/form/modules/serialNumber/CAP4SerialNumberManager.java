package com.rentedex.cap4.form.modules.serialNumber;

import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;

import java.util.Set;

/**
 * Serial number service for forms. It finds the serial numbers that fields and formulas refer to,
 * produces the next formatted value, and resets counters. A value drawn during one form request is
 * cached on the form data, so repeated calls within one trigger return the same number.
 */
public interface CAP4SerialNumberManager {

	/**
	 * 获取流水号运算属性所用到的流水号ID。
	 * @param formula 流水公式
	 * @return 流水号ID
	 * @throws BusinessException
	 */
	public  String getSerialNumberIds4Formula(String formula)throws BusinessException;

	/**
	 * 获取每个表单主表上设置的流水号属性
	 * @param fb
	 * @throws BusinessException
	 */
	public  Set<Long> getSerialNumber4FormBean(FormBean fb)throws BusinessException;

	/**
	 * 计算指定流水，在表单指定主表或者子表中的流水值。
	 * 表单请求上下文session生命周期内。因为在一个触发过程中可能发生多次调用，为了性能提供缓存；否则每次计算时都要存储到数据库。
	 *
	 * @param serialName 流水变量名称
	 * @param formFieldName 流水输入框的字段名
	 * @param dataId 主表数据ID
	 * @param formId 表单ID
	 * @param subId 记录ID，对于子表来说，记录不同所以流水值不同。
	 */
	public String getSerialCalValue(String serialName, String formFieldName, Long dataId, Long formId, Long subId)throws Exception;
	/**
	 * 查询流水号，通过流水变量名，通过表单ID查询相同单位ID下的流水号。
	 * @param name 流水变量名称。
	 * @param formId 表单ID
	 * @throws BusinessException
	 */
	public  FormSerialNumberBean querySerialNumberByFormInSys(String name, Long formId) throws BusinessException;

	/**
	 * 根据流水号ID，获取流水号下一个值。
	 * @param id
	 * @throws BusinessException
	 */
	public  String getSerialNumberValue(long id) throws BusinessException;

	/**
	 * 将表单用到的流水号重置为最小值（未设置最小值时为1）
	 * @param fb 需要重置流水号的表单
	 * @throws BusinessException
	 */
	public  void resetSerialNumber(FormBean fb) throws BusinessException;

	/**
	 * 根据表单权限流水号字段，取流水号表中相应的流水号值显示
	 * @param formAuthViewFieldBean 表单字段
	 * @throws BusinessException
	 */
	public  String getSerialNumber(FormAuthViewFieldBean formAuthViewFieldBean) throws BusinessException;
}
