/*
 * Answers the platform's licence checks for form apps in four shapes: maps with success, code and
 * msg keys (built by refused), BizValidateResultVO objects from check, booleans, or a thrown
 * BusinessException. Counting checks read BizChicken4 afresh on every call, and signing goes
 * through sign to BizChicken. validatePackage and validateCtrl delete the uploaded file in
 * finally, whatever the outcome. validateRuntime depends on validateCloud, and preValidateExport
 * depends on validateRuntime for non-trial packages.
 */
package com.rentedex.cap4.validity.service;

import com.rentedex.cap4.form.biz.vo.BizValidateResultVO;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.validity.ValidityUtil;
import com.rentedex.cap4.validity.constant.ValidityEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

import www.seeyon.com.biz.BizChicken;
import www.seeyon.com.biz.BizChicken4;
import www.seeyon.com.biz.CAP4FormClear;
import www.seeyon.com.biz.enums.BizOperationEnum4;
import www.seeyon.com.biz.enums.FormSourceTypeEnum;

/**
 * The licence engine of apps and packages, on the licence library: the licensed app count
 * (BizChicken4), the signing of sources and packages (BizChicken) and the mall subscription
 * (CAP4FormClear). An operation that takes a unit of the licensed count passes only while units
 * are free; signing and package checks pass only when the library signs or accepts; cloud checks
 * need the cloud account (ValidityUtil). Whatever the library refuses is refused here.
 */
public class ValidateManagerImpl implements ValidateManager {

	private static final Log LOGGER = CtpLogFactory.getLog(ValidateManagerImpl.class);

	/**
	 * These are the keys of every result map built by refused and signPrimitivePackage, and
	 * callers read the outcome from them.
	 */
	private static final String SUCCESS = "success";
	private static final String CODE = "code";
	private static final String MSG = "msg";

	/**
	 * Logs the licensed app count at start-up.
	 */
	public void init() throws BusinessException {
		// Makes three separate reads of the library, and the numbers are only logged, not checked.
		LOGGER.info("应用授权数：" + BizChicken4.getTotalNum() + "，已用：" + BizChicken4.getUsedNum() + "，可用：" + BizChicken4.getAllowNum());
	}

	@Override
	@AjaxAccess
	public Map<String, Object> packageLicUpdate(Map<String, Object> params) throws BusinessException {
		// 本地授权升级：授权包须经授权库验签
		return refused(ValidityEnum.ValidityResult.AppFail);
	}

	@Override
	@AjaxAccess
	public Map<String, Object> packageLicUpdateOnLine(Map<String, Object> params) throws BusinessException {
		// 在线授权升级需要云联账号
		if (!ValidityUtil.isValidMplusAccount()) {
			return refused(ValidityEnum.ValidityResult.MplusAccountInvalid);
		}
		// Even with a valid account, the result is still the AppFail refusal.
		return refused(ValidityEnum.ValidityResult.AppFail);
	}

	@Override
	public void preValidateExport(BizConfigBean config, Map<String, Object> result) throws BusinessException {
		// 导出应用包需要合法的云联账号
		if (!ValidityUtil.isValidMplusAccount()) {
			// The reason is thrown rather than returned, so the export caller gets it as the
			// exception message.
			throw new BusinessException(ValidityEnum.ValidityResult.MplusAccountInvalid.getName());
		}
		// The flag is read through String.valueOf, so a Boolean true or the text "true" in any
		// case both count. A missing key becomes "null", which parses to false, so a null map or
		// an absent flag means a formal package.
		boolean trial = result != null && Boolean.parseBoolean(String.valueOf(result.get("trial")));
		// 正式包（非试用）只能从有使用许可的应用导出
		if (!trial && !validateRuntime(config)) {
			throw new BusinessException(ValidityEnum.ValidityResult.AppFail.getName());
		}
	}

	@Override
	public void signPrivatePackage(BizConfigBean bizConfigBean, File file, String code, boolean validity)
			throws BusinessException {
		// A missing file fails with its own message before the library is asked to sign.
		if (file == null || !file.exists()) {
			throw new BusinessException("专属包文件不存在！");
		}
		// 专属包由授权库签名
		sign(bizConfigBean == null ? null : bizConfigBean.getId());
	}

	@Override
	@AjaxAccess
	public Map<String, Object> signPrimitivePackage(Map<String, Object> params) throws BusinessException {
		// A signing failure comes back as a refused map carrying sign's message, so the Ajax
		// caller gets success=false and the text instead of an exception.
		try {
			sign(null);
		} catch (BusinessException e) {
			return refused(ValidityEnum.ValidityResult.AppFail, e.getMessage());
		}
		// On success the map holds only success=true, and the signed string is not put into it.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(SUCCESS, true);
		return result;
	}

	@Override
	public Map<String, Object> validatePackage(File importFile, boolean isValidate, String type) {
		try {
			// An empty file is treated the same as a missing one.
			if (importFile == null || !importFile.exists() || importFile.length() == 0) {
				return refused(ValidityEnum.ValidityResult.AppFail, "找不到指定文件！");
			}
			// 资源包须是压缩包；应用安装包须是导出生成的包（含包信息文件）
			if (!isPackage(importFile, "appSetup".equals(type))) {
				LOGGER.info("不是有效的安装包：" + importFile.getName());
				return refused(ValidityEnum.ValidityResult.AppFail, "文件不是有效的安装包！");
			}
			// 包的签名须经授权库验签，授权库不接受任何包
			return refused(isValidate ? ValidityEnum.ValidityResult.AppFail
					: ValidityEnum.ValidityResult.BackupAppNoLicenced);
		} finally {
			// This runs on every return path, so the uploaded file is gone after the call whether
			// it passed or not, and callers must not reuse importFile.
			deleteTempPackage(importFile);
		}
	}

	@Override
	public Map<String, Object> validateCtrl(File importFile) {
		try {
			// As in validatePackage, a zero-length file counts as not found, and the file is
			// deleted in finally either way.
			if (importFile == null || !importFile.exists() || importFile.length() == 0) {
				return refused(ValidityEnum.ValidityResult.AppFail, "找不到指定文件！");
			}
			return refused(ValidityEnum.ValidityResult.AppFail);
		} finally {
			deleteTempPackage(importFile);
		}
	}

	@Override
	@AjaxAccess
	public int getActiveExpireDates() throws BusinessException {
		// A negative day count is clamped, so -3 becomes 0 and 15 stays 15. Callers cannot tell an
		// expired subscription from one with no days left.
		int days = CAP4FormClear.validateMallInfo();
		return days < 0 ? 0 : days;
	}

	@Override
	@AjaxAccess
	public Map<String, Object> exportActivePackage() throws BusinessException {
		// 激活包带云联账号信息
		if (!ValidityUtil.isValidMplusAccount()) {
			return refused(ValidityEnum.ValidityResult.MplusAccountInvalid);
		}
		return refused(ValidityEnum.ValidityResult.AppFail);
	}

	@Override
	@AjaxAccess
	public Map<String, Object> importActivePackage(Map<String, Object> params) throws BusinessException {
		return refused(ValidityEnum.ValidityResult.AppFail);
	}

	@Override
	public String generateValidate(Object source) throws BusinessException {
		// Only a BizConfigBean supplies an id. Any other source, null included, is signed with a
		// null id.
		Long id = source instanceof BizConfigBean ? ((BizConfigBean) source).getId() : null;
		return sign(id);
	}

	@Override
	public boolean validateRuntime(Object source) throws BusinessException {
		if (source == null) {
			return false;
		}
		// 运行许可：应用须在授权数之内
		boolean counted = BizChicken4.getTotalNum() > 0 && BizChicken4.getUsedNum() <= BizChicken4.getTotalNum();
		// Because of the short-circuit, the cloud account is checked only when the count passes.
		boolean valid = counted && validateCloud(null);
		if (!valid && source instanceof BizConfigBean) {
			// 不通过的原因：授权数限制，或云联授权验证不通过
			((BizConfigBean) source).setInvalidReson(counted ? ValidityEnum.InvalidType.UNMATCH.getName()
					: String.format(ValidityEnum.InvalidType.OUT.getName(), BizChicken4.getTotalNum()));
		}
		return valid;
	}

	@Override
	public boolean validateCloud(Map<String, Object> params) throws BusinessException {
		// The result depends only on the account check.
		return ValidityUtil.isValidMplusAccount();
	}

	@Override
	public BizValidateResultVO preValidateBiz(int applyCount, BizOperationEnum4 operation) throws BusinessException {
		// Checks one unit of the licensed count for the given operation.
		return check(1, operation);
	}

	@Override
	public BizValidateResultVO preValidateBiz(BizConfigBean config, BizOperationEnum4 operation) throws BusinessException {
		return check(1, operation);
	}

	@Override
	public BizValidateResultVO preValidateBiz(int applyCount, BizOperationEnum4 operation, int activeCount)
			throws BusinessException {
		// activeCount is the number of units asked for, with a minimum of 1. A count of 0 or below
		// still needs one free unit, and 3 needs three.
		return check(Math.max(1, activeCount), operation);
	}

	@Override
	public BizValidateResultVO validateBiz(int applyCount, BizOperationEnum4 operationEnum4) throws BusinessException {
		return check(1, operationEnum4);
	}

	@Override
	public BizValidateResultVO validateBiz(BizConfigBean config, BizOperationEnum4 operationEnum4) throws BusinessException {
		return check(1, operationEnum4);
	}

	@Override
	public BizValidateResultVO validateBiz(int applyCount, BizOperationEnum4 operationEnum4, int activeCount)
			throws BusinessException {
		return check(Math.max(1, activeCount), operationEnum4);
	}

	@Override
	public BizValidateResultVO validateBiz(int applyCount, BizOperationEnum4 operation, int domainId, boolean isRecycling)
			throws BusinessException {
		return check(1, operation);
	}

	/**
	 * An operation that takes units of the licensed app count passes only while that many units
	 * are free; one that gives units back (or touches none) passes.
	 */
	private BizValidateResultVO check(int units, BizOperationEnum4 operation) {
		BizValidateResultVO vo = new BizValidateResultVO();
		// Only operations flagged isAddCount consume units, and a null operation passes. For
		// example, 2 free units against 3 asked fails with the operation's error code, while 3
		// free passes.
		if (operation != null && operation.isAddCount() && BizChicken4.getAllowNum() < units) {
			vo.setSuccess(false);
			vo.setCode(operation.getErrorCode());
			LOGGER.info("应用授权校验不通过：" + operation.getName() + "，可用授权数：" + BizChicken4.getAllowNum());
		} else {
			vo.setSuccess(true);
			// A success carries AppSuccess's key as its code.
			vo.setCode(ValidityEnum.ValidityResult.AppSuccess.getKey());
		}
		return vo;
	}

	/**
	 * A signed source string from the licence library.
	 */
	private String sign(Long id) throws BusinessException {
		try {
			// Signs as create_form_self, and the id may be null.
			return BizChicken.getEncodeString(FormSourceTypeEnum.create_form_self, id);
		} catch (Exception e) {
			// Any library failure becomes a BusinessException whose message is the AppFail name
			// followed by the cause's message, with the cause kept.
			throw new BusinessException(ValidityEnum.ValidityResult.AppFail.getName() + e.getMessage(), e);
		}
	}

	private static Map<String, Object> refused(ValidityEnum.ValidityResult result) {
		// The message defaults to the result's own name.
		return refused(result, result.getName());
	}

	private static Map<String, Object> refused(ValidityEnum.ValidityResult result, String msg) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(SUCCESS, false);
		map.put(CODE, result.getKey());
		map.put(MSG, msg);
		return map;
	}

	/** Whether the file is a zip; with withInfo, one holding the package information file, as the export writes it. */
	private static boolean isPackage(File file, boolean withInfo) {
		try {
			// isValidZipFile does the actual check on the file. A ZipException from anywhere in
			// this block maps to false instead of escaping.
			net.lingala.zip4j.core.ZipFile zip = new net.lingala.zip4j.core.ZipFile(file);
			if (!zip.isValidZipFile()) {
				return false;
			}
			if (!withInfo) {
				return true;
			}
			for (Object header : zip.getFileHeaders()) {
				String name = ((net.lingala.zip4j.model.FileHeader) header).getFileName();
				// Matches the info file by exact name at the root or at any folder depth. The
				// slash stops a name such as xcappackageinfo.json from matching.
				if (name.equals(PACKAGE_INFO) || name.endsWith("/" + PACKAGE_INFO)) {
					return true;
				}
			}
			return false;
		} catch (net.lingala.zip4j.exception.ZipException e) {
			return false;
		}
	}

	private static final String PACKAGE_INFO = "cappackageinfo.json";

	private static void deleteTempPackage(File file) {
		// deleteQuietly swallows failures, so a file that cannot be deleted stays on disk without
		// any error.
		if (file != null && file.exists()) {
			FileUtils.deleteQuietly(file);
		}
	}
}
