/*
 * Guards form capacity through a lazily built singleton. On first use it takes the form DAO and
 * cache from AppContext and may rewrite the customer name stored in each form's source_type. It
 * then counts forms of checked types and states through BizChicken and passes the returned ids to
 * cacheManager.transDisableForms. After that, validateBiz and its overloads test and adjust the
 * used count held by BizChicken under the instance lock, and a total of -1 switches control off.
 * The other helpers forward encode, decode and name checks to BizChicken, wrapping its exceptions
 * in BusinessException.
 */
package com.rentedex.cap4.form.biz.manager;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.biz.vo.BizValidateResultVO;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormDefinitionDAO;
import com.rentedex.ctp.form.po.FormDefinition;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.form.util.FormUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import www.seeyon.com.biz.BizChicken;
import www.seeyon.com.biz.BizEgg;
import www.seeyon.com.biz.enums.BizOperationEnum;
import www.seeyon.com.biz.enums.FormSourceTypeEnum;

public class BizValidateManager {

	private FormDefinitionDAO definitionDAO;
	private FormCacheManager cacheManager;

	/**
	 * Single shared instance, written only inside the class-locked getInstance.
	 */
	private static BizValidateManager manager;

	private BizValidateManager() {
	}

	private final Log logger = CtpLogFactory.getLog(BizValidateManager.class);

	/**
	 * Plugin id that enables the startup rename, followed by the three plugin keys read for the
	 * old name, the new name and the cut-off date.
	 */
	private String MODIFY_CUSTOMER_NAME_PLUGIN_ID = "MDFCN";
	private String MODIFY_CUSTOMER_NAME_PLUGIN_ID_PARAM_OLD_NAME = "MDFCN.MD1";
	private String MODIFY_CUSTOMER_NAME_PLUGIN_ID_PARAM_NEW_NAME = "MDFCN.MD2";
	private String MODIFY_CUSTOMER_NAME_PLUGIN_ID_PARAM_DATE = "MDFCN.MD3";

	/**
	 * Locks on the class so that concurrent first calls build one instance, and init runs only
	 * while the field is still null.
	 */
	public synchronized static BizValidateManager getInstance() throws BusinessException {
		if (manager == null){
			manager = new BizValidateManager();
			manager.init();
		}
		return manager;
	}

	/**
	 * The DAO and the cache must be set first, because updateFormCustomerName and initUsedCount
	 * both use them.
	 */
	private void init() throws BusinessException {
		setDefinitionDAO((FormDefinitionDAO) AppContext.getBean("formDefinitionDAO"));
		cacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
		updateFormCustomerName();
		initUsedCount();
	}

	/**
	 * 初始化或者重新计算已经使用了的表单数量
	 * @throws BusinessException
	 */
	private void initUsedCount() throws BusinessException {
		List<Map<String, Object>> formDefinitionList = getNeedCheckRightFormList();
		List<Long> ids;
		try {
			// Any failure inside BizChicken is wrapped and propagates out of getInstance, so
			// transDisableForms is not reached.
			ids = BizChicken.initUsedCount(formDefinitionList);
		} catch (Exception e) {
			throw new BusinessException("初始化产能信息异常！", e);
		}
		// 转化系统表单的状态
		cacheManager.transDisableForms(ids);
	}

	/**
	 * 获取所有需要校验表单数量的表单
	 *
	 * @return
	 */
	private List<Map<String, Object>> getNeedCheckRightFormList() throws BusinessException {
		Map<String, Object> map = new HashMap<String, Object>();
		// Collects the keys of form types whose isCheckNum is true as a comma list; keys 1 and 3
		// give "1,3,", and the trailing comma is cut below to "1,3".
		StringBuilder types = new StringBuilder("");
		for (Enums.FormType type : Enums.FormType.values()) {
			if (type.isCheckNum()) {
				types.append(type.getKey()).append(",");
			}
		}
		String typeStr = types.toString();
		// If no type is checked, no query is made and an empty list is returned, so initUsedCount
		// hands an empty list to BizChicken.
		if (Strings.isBlank(typeStr)) {
			return new ArrayList<Map<String, Object>>();
		}
		typeStr = typeStr.substring(0, typeStr.length() - 1);
		map.put("formtype", typeStr);// 需要校验数量的表单类型
		// 草稿、停用、部分可用、发布
		List<Integer> states = new ArrayList<Integer>();
		states.add(Enums.FormStateEnum.draft.getKey());
		states.add(Enums.FormStateEnum.inactive.getKey());
		states.add(Enums.FormStateEnum.partialactivation.getKey());
		states.add(Enums.FormStateEnum.published.getKey());
		map.put("stateList", states);

		// 查询
		List<Map<String, Object>> formDefinitionList = definitionDAO.selectByFlipInfo(null, map);

		return formDefinitionList;
	}

	/**
	 * 是否需要进行产能的校验 产能为 -1 时，不做产能校验
	 *
	 * @return false - 不需要处理 true - 需要处理
	 */
	public boolean needControlCount() {
		// A total of -1 is the sentinel for unlimited capacity; any other value, including 0,
		// turns checking on.
		return getTotalCount() != -1;
	}

	/**
	 * 判断当前是否为本地开发环境
	 *
	 * @return true - 开发环境；false - 正式环境
	 */
	public boolean checkCount4Dev() {
		return SystemEnvironment.isDev() || AppContext.isRunningModeDevelop();
	}

	/**
	 * 预校验产能，并不做任何操作，为了实时告知用户。避免在操作过程中才提示用户。默认校验产能，校验数量为1
	 *
	 * @param operation
	 * @return
	 */
	public synchronized BizValidateResultVO preValidateBiz(BizOperationEnum operation) {
		return preValidateBiz(operation, 1);
	}

	/**
	 * 预校验产能，并不做任何操作，为了实时告知用户。避免在操作过程中才提示用户。
	 *
	 * @param operation
	 * @param addNum
	 * @return
	 */
	public synchronized BizValidateResultVO preValidateBiz(BizOperationEnum operation, int addNum) {
		// Passes isNotPre=false, so an add operation is only tested against the limit and the used
		// count is left unchanged.
		return validateBiz(operation, addNum, false);
	}

	/**
	 * 校验产能，默认校验产能，校验数量为1
	 *
	 * @param operation
	 * @return
	 */
	public synchronized BizValidateResultVO validateBiz(BizOperationEnum operation) {
		return validateBiz(operation, 1);
	}

	/**
	 * 校验产能，并直接修改产能
	 *
	 * @param operation
	 * @param addNum
	 * @return
	 */
	public synchronized BizValidateResultVO validateBiz(BizOperationEnum operation, int addNum) {
		// Passes isNotPre=true, so an add operation that is allowed also raises the used count by
		// addNum.
		return validateBiz(operation, addNum, true);
	}

	/**
	 * 校验产能
	 *
	 * @param operation
	 * @param addNum
	 * @param isNotPre
	 * @return
	 */
	public synchronized BizValidateResultVO validateBiz(BizOperationEnum operation, int addNum, boolean isNotPre) {
		BizValidateResultVO resultVO = new BizValidateResultVO();
		// Returns success at once when control is off, skipping both log lines and any change to
		// the count.
		if (!this.needControlCount()) {
			resultVO.setSuccess(true);
			return resultVO;
		}
		logger.info("产能校验日志，校验前：操作类型：" + operation.getName() + " total:" + getTotalCount() + " used:" + BizChicken.getUsedNum() + " 校验数：" + addNum
				+ " 是否预校验：" + isNotPre);
		// BizChicken.isAllowAdd decides for the whole addNum at once; on refusal nothing is
		// changed and the operation's error code goes into the result.
		if (operation.isAddCount()) { // 涉及到产能增加业务
			if (BizChicken.isAllowAdd(addNum)) { // 判断该业务是否允许进行
				if (isNotPre) { // 是否直接修改产能，预校验则为false；默认true，直接修改产能；
					modifyUsedCount(operation, addNum);
				}
				resultVO.setSuccess(true);
			} else {
				resultVO.setSuccess(false);
				resultVO.setCode(operation.getErrorCode());
			}
		}
		// The three flag checks are separate ifs, not else-if, so an operation carrying several
		// flags runs every matching branch, and a later branch sets success to true again.
		if (operation.isMinusCount()) { // 涉及到产能减少业务
			modifyUsedCount(operation, addNum);
			resultVO.setSuccess(true);
		}
		if (operation.isModifyUpgradeCount()) {
			modifyUsedCount(operation, addNum);
			resultVO.setSuccess(true);
		}
		logger.info("产能校验日志，校验后：操作类型：" + operation.getName() + " total:" + getTotalCount() + " used:" + BizChicken.getUsedNum() + " 是否预校验：" + isNotPre);
		return resultVO;
	}

	/**
	 * 直接修改产能
	 *
	 * @param operation
	 * @param addNum
	 */
	public synchronized void modifyUsedCount(BizOperationEnum operation, int addNum) {
		// Applies one BizChicken change per unit: addNum 3 makes three calls, and 0 or a negative
		// value makes none.
		for (int i = 1; i <= addNum; i++) {
			BizChicken.modifyUsedCount(operation);
		}
	}

	public void setDefinitionDAO(FormDefinitionDAO definitionDAO) {
		this.definitionDAO = definitionDAO;
	}

	/**
	 * 组装
	 *
	 * @param type
	 * @param formId
	 * @return
	 */
	public static String getEncodeString(FormSourceTypeEnum type, Long formId) throws BusinessException {
		// Any exception from BizChicken is rethrown as BusinessException, so callers handle a
		// single type.
		try {
			return BizChicken.getEncodeString(type, formId);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * 根据EGG组装
	 *
	 * @param egg
	 * @param formId
	 * @return
	 */
	public static String getEncodeString(BizEgg egg, Long formId) throws BusinessException {
		try {
			return BizChicken.getEncodeString(egg, formId);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	public int getTotalCount() {
		return BizChicken.getTotalNum();
	}

	/**
	 * 针对本地工程提供的方法，可以方便构造本地需要的数据
	 *
	 * @param operation
	 * @return
	 */
	public FormSourceTypeEnum getCreateSourceType(BizOperationEnum operation) {
		// Uses the same dev-mode test as checkCount4Dev: local runs get create_form_self without
		// consulting BizChicken.
		if (SystemEnvironment.isDev() || AppContext.isRunningModeDevelop()) {
			return FormSourceTypeEnum.create_form_self;
		}
		return BizChicken.getCreateSourceType(operation);
	}

	/**
	 * 根据传送过来的EGG字符串，校验是否可以使用 true:有效，false：无效
	 *
	 * @param sourceStr
	 * @return
	 */
	public boolean isEffectNum(String sourceStr, Long formId) throws BusinessException {
		try {
			return BizChicken.isEffectNum(sourceStr, formId);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * 根据sourceStr获取表单来源类型
	 *
	 * @param sourceStr
	 * @return
	 */
	public static FormSourceTypeEnum getFormSourceType(String sourceStr, Long formId) throws BusinessException {
		try {
			return BizChicken.getFormSourceType(sourceStr, formId);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * Dry run of the rename: it applies the same isSameCustomName test as updateFormCustomerName
	 * to every form but writes nothing, and returns total (all forms) and updateCount (matches).
	 */
	public Map<String, Object> countUpdateFormCustomerName(String customerName) throws BusinessException {
		Map<String, Object> map = new HashMap<String, Object>();
		List<FormDefinition> definitions = definitionDAO.selectAll();
		map.put("total", definitions.size());
		int updateCount = 0;
		for (FormDefinition definition : definitions) {
			if (isSameCustomName(definition.getSourceType(), definition.getId(), customerName)) {
				updateCount++;
			}
		}
		map.put("updateCount", updateCount);
		return map;
	}

	
	private void updateFormCustomerName() {
		// Runs only when the plugin is present; every failure below is logged and swallowed, so
		// init and getInstance still complete.
		if (AppContext.hasPlugin(MODIFY_CUSTOMER_NAME_PLUGIN_ID)) {
			String oldName = AppContext.getPlugin(MODIFY_CUSTOMER_NAME_PLUGIN_ID_PARAM_OLD_NAME);
			String newName = AppContext.getPlugin(MODIFY_CUSTOMER_NAME_PLUGIN_ID_PARAM_NEW_NAME);
			String dateStr = AppContext.getPlugin(MODIFY_CUSTOMER_NAME_PLUGIN_ID_PARAM_DATE);

			try {
				if (Strings.isBlank(oldName) || Strings.isBlank(newName)) {
					logger.warn("更新表单中客户名称时，新名称或者旧名称为空，不执行！oldName:" + oldName + ", newName:" + newName);
					return;
				}
				// A blank date means no cut-off, so the rename repeats on each startup; once the
				// parsed date is earlier than now, the rename stops.
				if (Strings.isBlank(dateStr)) {
					logger.warn("更新表单中客户名称时，有效期限为空，将在每次启动时都更新一次！");
				} else {
					Date date = DateUtil.parse(dateStr);
					if (DateUtil.currentDate().after(date)) {
						logger.warn("更新表单中客户名称时，有效期限已过，不执行！有效期：" + dateStr);
						return;
					}
				}
				Map<String, Object> result = updateFormCustomerName(oldName, newName);
				logger.info("成功将客户名称由 " + oldName + " 修改为 " + newName + ", 修改的表单数为：" + result.get("updateCount"));
			} catch (Exception e) {
				logger.error("更新表单中客户名称时,发生异常，联系致远商务！", e);
			}
		}
	}
	
	
	public Map<String, Object> updateFormCustomerName(String oldName, String newName) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		List<FormDefinition> definitions = definitionDAO.selectAll();
		int updateCount = 0;
		List<List<Object>> params = new ArrayList<List<Object>>();
		for (FormDefinition definition : definitions) {
			// Each match yields a parameter pair in placeholder order: the new source_type first,
			// then the form id.
			if (isSameCustomName(definition.getSourceType(), definition.getId(), oldName)) {
				updateCount++;
				String sourceInfo = updateSourceInfo4CustomName(definition.getSourceType(), newName);
				List<Object> p = new ArrayList<Object>();
				p.add(sourceInfo);
				p.add(definition.getId());
				params.add(p);
			}
		}

		@SuppressWarnings("unchecked")
        Collection<Collection<List<Object>>> coll = FormUtil.splitCollection(params, 800);
		for (Collection<List<Object>> c : coll) {
			exeUpdateBatch(c);
		}
		
		// updateCount counts the matches found, not the rows reported by the database.
		map.put("updateCount", updateCount);
		return map;
	}
	
	/**
	 * 批量更新
	 * 
	 * @param parameters
	 * @throws Exception
	 */
	public void exeUpdateBatch(Collection<List<Object>> parameters) throws Exception {
		// A fresh agent is used for each call; finally closes it whether the batch succeeds or
		// throws, and the catch rethrows the original exception unchanged.
		JDBCAgent jdbcAgent = new JDBCAgent();
		try {
			String sql = "update form_definition set source_type = ? where id = ?";
			// Calls follow the numbered prepare, add, execute sequence, and each list supplies the
			// values for the two placeholders in order.
			jdbcAgent.batch1Prepare(sql);
			for (List<Object> o : parameters) {
				jdbcAgent.batch2Add(o);
			}
			jdbcAgent.batch3Execute();
		} catch (Exception e) {
			throw e;
		} finally {
			jdbcAgent.close();
		}
	}

	public static boolean isSameCustomName(String sourceStr, Long formId, String customerName) {
		return BizChicken.isSameCustomName(sourceStr, formId, customerName);
	}

	/**
	 * Paired with isSameCustomName during the rename, this builds the replacement source_type
	 * string that is written back to the row.
	 */
	public static String updateSourceInfo4CustomName(String sourceStr, String customerName) throws Exception {
		return BizChicken.updateSourceInfo4CustomName(sourceStr, customerName);
	}
}
