package com.rentedex.cap4.validity.service;

import com.rentedex.cap4.form.biz.vo.BizValidateResultVO;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.io.File;
import java.util.Map;

import www.seeyon.com.biz.enums.BizOperationEnum4;

/**
 * Licence and package validation service. preValidateBiz and validateBiz each come in overloads
 * that take an application count, a BizConfigBean, or a count plus an active count, so changing
 * one overload may require matching changes to the others. validatePackage and validateCtrl delete
 * the temporary package before returning, so callers must not read importFile afterwards.
 */
public interface ValidateManager {

	/**
	 * 本地授权升级
	 * @param params
	 * @throws BusinessException
	 */
	public Map<String,Object> packageLicUpdate(Map<String,Object> params)throws BusinessException;

	/**
	 * 在线授权升级
	 * @param params
	 * @throws BusinessException
	 */
	public Map<String,Object> packageLicUpdateOnLine(Map<String,Object> params)throws BusinessException;

	//包导出前置操作
	public void preValidateExport(BizConfigBean config, Map<String,Object> result) throws BusinessException;


	/**
	 * 导出专属包
	 * @param bizConfigBean
	 * @param file 专属包文件
	 * @param code 编号
	 * @param validity 是否来自商城
	 */
	public void signPrivatePackage(BizConfigBean bizConfigBean,File file, String code,boolean validity)throws BusinessException;

	/**
	 * 包签名
	 * @param params
	 * @throws BusinessException
	 */
	public Map<String,Object> signPrimitivePackage(Map<String,Object> params)throws BusinessException;

	/**
	 * 通用资源包校验
	 * 调用会在返回前执行删除临时包
	 * @param importFile
	 * @param isValidate
	 */
	public Map<String, Object> validatePackage(File importFile, boolean isValidate, String type);

	/**
	 * 控件模板升级包校验
	 * 调用会在返回前执行删除临时包
	 */
	public Map<String, Object> validateCtrl(File importFile);

	/**
	 * 应用类型账号激活 - 查询剩余有效天数
	 *
	 */
	public int getActiveExpireDates() throws BusinessException;

	/**
	 * 账号激活包 导出
	 */
	public Map<String, Object> exportActivePackage() throws BusinessException;

	/**
	 * Counterpart of exportActivePackage. Both exchange plain maps, so the keys are a contract
	 * with the implementation rather than with this signature.
	 */
	public Map<String,Object> importActivePackage(Map<String, Object> params)throws BusinessException;

	/**
	 * 构件/业务流程-云外授权校验
	 */
	public String generateValidate(Object source) throws BusinessException;

	/**
	 * 表单运行时校验
	 */
	public boolean validateRuntime(Object source) throws BusinessException;

	/**
	 * 云内授权校验
	 */
	public boolean validateCloud(Map<String, Object> params) throws BusinessException;

	/**
	 * 保存前校验
	 *
	 * @param applyCount
	 * @throws BusinessException
	 */
	public BizValidateResultVO preValidateBiz(int applyCount, BizOperationEnum4 operation) throws BusinessException;

	/**
	 * 保存前校验
	 *
	 * @param config
	 * @throws BusinessException
	 */
	public BizValidateResultVO preValidateBiz(BizConfigBean config, BizOperationEnum4 operation) throws BusinessException;

	/**
	 * 保存前校验
	 *
	 * @param applyCount
	 * @throws BusinessException
	 */
	public BizValidateResultVO preValidateBiz(int applyCount,BizOperationEnum4 operation, int activeCount) throws BusinessException;

	/**
	 * 校验
	 *
	 * @param applyCount
	 * @throws BusinessException
	 */
	public BizValidateResultVO validateBiz(int applyCount, BizOperationEnum4 operationEnum4) throws BusinessException;

	/**
	 * 校验
	 *
	 * @param config
	 * @throws BusinessException
	 */
	public BizValidateResultVO validateBiz(BizConfigBean config, BizOperationEnum4 operationEnum4) throws BusinessException;

	/**
	 * 校验
	 *
	 * @param applyCount
	 * @throws BusinessException
	 */
	public BizValidateResultVO validateBiz(int applyCount, BizOperationEnum4 operationEnum4, int activeCount) throws BusinessException;

	/**
	 * 校验
	 *
	 * @param applyCount
	 * @throws BusinessException
	 */
	public BizValidateResultVO validateBiz(int applyCount,BizOperationEnum4 operation, int domainId,boolean isRecycling)throws BusinessException;

}
