/*
 * Updates other records of the same form when this trigger fires, writing formula results into
 * their decimal or date/time fields. execute runs a precondition check and then queries the master
 * records that match the configured target condition, leaving out the current record. For each
 * target it can pair the target's detail rows with the current record's detail rows on the
 * configured locator fields. It then evaluates each fill-back formula into a per-target
 * FormTriggerFillBackResultVo, which fillValueMap and dealOtherInfoAndValidate consume. The
 * pairing map built in filterTargetSubBeans is what lets fillFormulaData find the source row for
 * each target row, and the thread context key "fieldChangeTag" is set only while one target is
 * being filled.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 更新其他表单 操作
 */
public class FormTriggerBillOuterAction extends FormTriggerAutoBaseAction {

	private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerBillOuterAction.class);

	@Override
	public String getId() {
		// The id and the action type both come from the same BillOuter trigger type: one from its
		// key, one from its text.
		return FormTriggerBean.TriggerType.BillOuter.getKey();
	}

	@Override
	public String getActionType() {
		return FormTriggerBean.TriggerType.BillOuter.getText();
	}

	@Override
	public void execute(FormTriggerActionContext context) throws BusinessException {
		// This is set before the precondition check, so it is already in place on every return
		// path below.
		context.setLogOperateType(Enums.CapLogType.BILLOUTER);
		FormBean formBean = context.getFormBean();

		// 触发前条件校验
		String msg = beforeExecute(context);
		// A non-blank message means the precondition failed; the message is saved and no target
		// record is touched.
		if (Strings.isNotBlank(msg)) {
			saveCheckErrMsg(context, msg);
			return;
		}

		try {
			FormTriggerActionBean actionBean = context.getActionBean();

			FormTriggerConditionBean targetBillCondition = actionBean.getRelationCondition();
			// Without a condition formula there is no way to select targets, so the action stops
			// here.
			if (targetBillCondition == null || targetBillCondition.getConditionFormula() == null) {
				sendErrorMsg(context, "获取目标单据条件为空", false);
				return;
			}

			// 第一步：主表匹配 程序自动 获取导致更新的表单主表数据
			Map<Long, FormDataMasterBean> toMasterMap = filterTargetMasterBean(context, formBean, targetBillCondition.getConditionFormula());

			// The map is also empty when the only matching row was the current record, because
			// filterTargetMasterBean drops it.
			if (toMasterMap.isEmpty()) {
				sendErrorMsg(context, "没有符合条件的目标单据！", false);
				return;
			}

			// 第二步：明细表子表过滤和配置页面数据匹配 程序自动 get一条 过滤+匹配都完成的明细表数据
			FormDataMasterBean matchConditionDataBean = FormTriggerUtil.cloneNowMasterBean(context, context.getMasterBean());

			// If no locator is configured, this stays empty and fieldNames stays null, so only
			// master-field fill-backs can succeed.
			String toSubTable = "";

			String[] fieldNames = null;
			String targetSub = (String) actionBean.getParam(FormTriggerBean.ActionParam.SubRowLocate.getKey());
			// This branch reports the error but does not return; processing continues without
			// detail pairing, and detail-field fill-backs later report that no rows are available.
			if (Strings.isEmpty(targetSub)) {
				sendErrorMsg(context, "没有进行明细行定位，没有符合条件的明细表数据!", false);
			} else {
				// The locator must contain a dot, and the part before the first dot is the table
				// name. For example, "sub1.a,sub1.b" gives toSubTable "sub1", targetSub "a,b" and
				// fieldNames ["a","b"]; replaceAll treats the table name as a regex.
				toSubTable = targetSub.substring(0, targetSub.indexOf("."));
				targetSub = targetSub.replaceAll(toSubTable + "\\.", "");
				fieldNames = targetSub.split(",");
			}

			// Each target gets its own row list, pairing map and result object, so values from one
			// target never leak into the next.
			for (Map.Entry<Long, FormDataMasterBean> entry : toMasterMap.entrySet()) {
				FormDataMasterBean toMasterBean = entry.getValue();

				// 明细数据集合
				List<FormDataSubBean> targetSubList = new ArrayList<FormDataSubBean>();

				//第三步：如果需要,匹配需要被更新数据的明细行的关联明细行(主单或配置页面)数据(程序自动抛开表)
				Map<Long, Long> targetSub2sourceSubMap = new HashMap<Long, Long>();
				// When there is no locator, targetSubList stays empty and the pairing map stays
				// empty.
				if (fieldNames != null) {
					//主单得到的条件下的明细数据
					List<FormDataSubBean> nowSubDataList = matchConditionDataBean.getSubData(toSubTable);
					List<FormDataSubBean> toSubDataList = toMasterBean.getSubData(toSubTable);
					targetSubList = filterTargetSubBeans(fieldNames, nowSubDataList, toSubDataList, targetSub2sourceSubMap);
				}

				//第四步：更新数据到主表/明细表
				FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();

				//更新关联数据：防止屏蔽了
				AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(toMasterBean.getId()));
				// fillMappingData runs while "fieldChangeTag" is set, and so does
				// dealOtherInfoAndValidate.
				fillMappingData(context, toMasterBean, targetSubList, targetSub2sourceSubMap, resultVo);

				//是否处理OtherInfo值
				dealOtherInfoAndValidate(context, toMasterBean, resultVo);
				// The tag is removed only after both steps, so the next target starts with its own
				// change-tag map.
				AppContext.removeThreadContext("fieldChangeTag");
				resultVo.removeDataChangeTagMap(toMasterBean.getId());
			}

		} catch (Exception e) {
			// Any exception, including a SQLException from the target query or a bad formula id,
			// ends the whole loop, so the remaining targets are skipped.
			LOGGER.error(e.getMessage(), e);
			sendErrorMsg(context, "发生异常:" + e.getMessage(), true);
		}
	}

	/**
	 * 根据配置的条件，过滤出目标主表数据
	 *
	 * @param context
	 * @param formBean
	 * @param targetBill
	 * @return
	 * @throws BusinessException
	 * @throws SQLException
	 */
	private Map<Long, FormDataMasterBean> filterTargetMasterBean(FormTriggerActionContext context, FormBean formBean, FormFormulaBean targetBill) throws BusinessException, SQLException {
		// The current record supplies the values that fill the condition, and its id is the one
		// excluded from the results.
		FormDataMasterBean nowMasterBean = context.getMasterBean();

		if (targetBill == null) {
			return new HashMap<>();
		}

		String whereSb = "";
		// From the casts below, the returned array holds the SQL fragment at index 0 and its bind
		// parameters at index 1.
		Object[] conditionParts = FormUtil.preDealFlowCondition(formBean, nowMasterBean.getRowData(), targetBill, false, false);
		List<Object> param = (List<Object>) conditionParts[1];
		String sql = String.valueOf(conditionParts[0]);
		// An empty fragment leaves whereSb empty; otherwise it is parenthesised before the
		// rewrites below.
		if (Strings.isNotEmpty(sql)){
			whereSb = "(" + sql + ")";
		}

		// The three rewrites run in sequence, and each one works on the previous one's output.
		whereSb = FormUtil.changeAndAddNullWhereSql(whereSb);
		//判断有关枚举字段
		whereSb = FormUtil.changeEnumFieldsCompare(formBean, whereSb);
		whereSb = FormulaUtil.procReplaceNull(whereSb);
		LOGGER.info("==============过滤主表数据sql=========whereSQL=======" + whereSb);
		LOGGER.info("==============过滤主表数据sql=========paramSQL=======" + param);

		// Only the id column is read; each full record is then loaded through the data cache using
		// that id and the form id.
		List<Map> result = cap4FormDataDAO.selectFormDataByTableBean(formBean.getMasterTableBean(), null, new String[]{"id"}, whereSb, param);

		Map<Long, FormDataMasterBean> masterBeanMap = new HashMap<>();
		for (Map map : result) {
			FormDataMasterBean masterData = capFormDataCacheManager.get4Data(Long.valueOf(String.valueOf(map.get("id"))), formBean.getId());
			// Skipping the current record means the action never updates the record that triggered
			// it.
			if (masterData.getId().equals(nowMasterBean.getId())) {
				LOGGER.warn("[更新其他单据]目标单据过滤掉当前单据！");
				continue;
			}
			// Keyed by id, so a duplicate id in the result keeps its first record; HashMap
			// iteration gives no particular target order.
			if (!masterBeanMap.containsKey(masterData.getId())) masterBeanMap.put(masterData.getId(), masterData);
		}
		return masterBeanMap;
	}

	/**
	 * 过滤出明细表数据
	 *
	 * @param fieldNames
	 * @param nowSubDataList
	 * @param toSubDataList
	 * @param targetSub2sourceSubMap
	 * @return
	 */
	private List<FormDataSubBean> filterTargetSubBeans(String[] fieldNames, List<FormDataSubBean> nowSubDataList, List<FormDataSubBean> toSubDataList, Map<Long, Long> targetSub2sourceSubMap) throws BusinessException {
		// A target row matches a source row only when every locator field is equal under equals().
		// Both values null counts as equal, and only one null is a mismatch. For example, target
		// {a=1,b=null} matches source {a=1,b=null} but not {a=1,b=2}.
		List<FormDataSubBean> resultList = new ArrayList<>();
		Map<Long, FormDataSubBean> tempMap = new LinkedHashMap<>();
		//循环更新的明细
		for (FormDataSubBean subBean : toSubDataList) {
			for (FormDataSubBean sSub : nowSubDataList) {
				boolean flag = true;
				for (String field : fieldNames) {
					//暂时不考虑 文本 这个类型
					Object valNow = subBean.getFieldValue(field);
					Object valTo = sSub.getFieldValue(field);

					if (valNow == null && valTo == null) {
						continue;
					} else if (valNow == null || valTo == null) {
						flag = false;
						break;
					}

					// equals() is type-sensitive, so values of different numeric classes with the
					// same number do not match.
					if (!valNow.equals(valTo)) {
						flag = false;
						break;
					}
				}
				if (flag) {
					if (!tempMap.containsKey(subBean.getId()))
						tempMap.put(subBean.getId(), subBean);
					// If several source rows match one target row, each put overwrites the last,
					// so the last matching source row wins. The target row itself is listed only
					// once.
					targetSub2sourceSubMap.put(subBean.getId(), sSub.getId());
				}
			}
		}

		// The LinkedHashMap keeps the target rows in their original order when they are copied to
		// the result.
		if (!tempMap.isEmpty()) {
			for (Map.Entry<Long, FormDataSubBean> map : tempMap.entrySet()) {
				resultList.add(map.getValue());
			}
		}
		return resultList;
	}

	/**
	 * 找到返写的字段，并进行处理
	 *
	 * @param context
	 * @param toMasterBean
	 * @param targetSubList
	 * @param resultVo
	 * @throws BusinessException
	 */
	private void fillMappingData(FormTriggerActionContext context, FormDataMasterBean toMasterBean, List<FormDataSubBean> targetSubList, Map<Long, Long> targetSub2sourceSubMap, FormTriggerFillBackResultVo resultVo) throws BusinessException {
		// The fill-back list is read from the action parameters. Each entry is a target key of the
		// form "table.field", a type, and a value holding either a formula or a field.
		FormBean formBean = context.getFormBean();
		FormTriggerActionBean actionBean = context.getActionBean();

		//返写字段
		List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());

		if (Strings.isNotEmpty(fillBackList)) {
			for (SimpleObjectBean objectBean : fillBackList) {
				//返写类型，formula：计算式，field：返写字段
				String type = objectBean.getType();
				//目标属性，格式：主表名.字段名，任意主/明细表都可用
				String key = objectBean.getName();
				//来源属性（字段/公式）
				String value = objectBean.getValue();
				//获得返写的目标字段 类型，长度   //目标字段：主表字段/明细表字段
				String[] valueTo = key.split("\\.");
				// valueTo[0] names the table (master or detail) and valueTo[1] names the field
				// within it.
				FormTableBean toTableBean = formBean.getTableByTableName(valueTo[0]);
				FormFieldBean toFieldBean = toTableBean.getFieldBeanByName(valueTo[1]);
				// An unknown field is logged and skipped; the other entries still run.
				if (toFieldBean == null) {
					LOGGER.error("字段" + valueTo[1] + " 解析异常，当前编辑表单中未找到此字段！\r\n");
					continue;
				}
				// 目标字段返写类型检查 只允许数字和日期类型
				if (!Enums.FieldType.DECIMAL.getKey().equals(toFieldBean.getFieldType()) && !Enums.FieldType.TIMESTAMP.getKey().equals(toFieldBean.getFieldType()) && !Enums.FieldType.DATETIME.getKey().equals(toFieldBean.getFieldType())) {
					// Only DECIMAL, TIMESTAMP and DATETIME targets get past this check; any other
					// type is logged and skipped.
					LOGGER.info(key + " 字段类型为" + toFieldBean.getFieldType() + " ，不能进行自动更新！");
					continue;
				}

				//计算式
				if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {
					// In this loop only the formula type does any work; entries of any other type
					// produce no value.
					if (Strings.isBlank(value)) {
						sendErrorMsg(context, "目标字段：" + toFieldBean.getName() + " 计算式为空，跳过此行！", false);
					} else {
						// The formula is first looked up in the entry's extra attributes by its
						// value. Failing that, it is loaded from the form cache with the value
						// parsed as a Long id, and a non-numeric value throws.
						FormFormulaBean formula = (FormFormulaBean) objectBean.getExtraAttr(value);
						if (formula == null) {
							formula = cap4FormCacheManager.loadFormFormulaBean(formBean, Long.valueOf(value));
						}
						if (formula == null) {
							sendErrorMsg(context, "目标字段：" + toFieldBean.getName() + " 计算式为空，跳过此行！", false);
							continue;
						}
						fillFormulaData(context, toMasterBean, toFieldBean, formula, targetSubList, targetSub2sourceSubMap, resultVo);
					}
				}
			}
		}
		// This runs once after all entries, even if none produced a value, and hands the collected
		// master and detail values to fillValueMap for the target.
		fillValueMap(toMasterBean, resultVo.getMasterMap(), resultVo.getSubMap());
	}

	/**
	 * 更新计算式数据
	 *
	 * @param context
	 * @param toMasterBean   主表对象MAP
	 * @param toFieldBean    需要更新的主表/明细字段
	 * @param formulaBean
	 * @param targetSubList
	 * @param targetSub2sourceSubMap
	 * @param resultVo
	 * @throws BusinessException
	 */
	private void fillFormulaData(FormTriggerActionContext context, FormDataMasterBean toMasterBean, FormFieldBean toFieldBean, FormFormulaBean formulaBean, List<FormDataSubBean> targetSubList, Map<Long, Long> targetSub2sourceSubMap, FormTriggerFillBackResultVo resultVo) throws BusinessException {
		FormBean formBean = context.getFormBean();
		FormDataMasterBean nowMasterBean = context.getMasterBean();
		Map<String, Object> masterDataMap = resultVo.getMasterMap();
		Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
		// The evaluation map starts from the target record's formula map, chosen by a formula type
		// that comes from the target field's type.
		String formula = FormTriggerUtil.convertFormula4Groovy(formulaBean);
		String formulaType = FormulaEnums.getFormulaTypeByFieldType(toFieldBean.getFieldType());
		Map<String, Object> dataMap = toMasterBean.getFormulaMap(formulaType);

		//返写主表字段
		if (toFieldBean.isMasterField()) {
			//获取groovy的key-value
			Map<String, Object> tempDataMap = convertData2GroovyParamMap4Master(formBean, nowMasterBean, formulaBean);
			// The current record's values are added after the target's, so on a key clash the
			// current record's value wins.
			dataMap.putAll(tempDataMap);
			//执行计算
			Object obj = FormulaUtil.doResult(formula, dataMap);
			//特殊处理
			Object resultValue = FormUtil.formatCalcValue(toFieldBean, obj, formulaType);

			//添加到主表map中
			masterDataMap.put(toFieldBean.getName(), resultValue);

			LOGGER.info("自动更新表单：" + formBean.getFormName() + " 主表字段：" + toFieldBean.getName() + "--" + toFieldBean.getDisplay() + " 从 " + nowMasterBean.getFieldValue(toFieldBean.getName()) + " 被更新为 " + resultValue + "，更新算式：" + formula);

		} else {//返写明细数据
			// This list is empty when no locator was configured or when no target row matched a
			// source row.
			if (Strings.isEmpty(targetSubList)) {
				sendErrorMsg(context, "没有符合明细行定位条件的目标单据明细表数据，不能进行更新!", false);
				return;
			}
			// Only the first row is checked. All rows in the list come from the one locator table,
			// so this tells whether the target field belongs to that table.
			if (toMasterBean.getFormDataSubBeanById(toFieldBean.getOwnerTableName(), targetSubList.get(0).getId()) == null) {
				sendErrorMsg(context, "目标字段：" + toFieldBean.getName() + " 不在明细行定位的明细表中，不能进行更新!", false);
				return;
			}

			for (FormDataSubBean subBean : targetSubList) {
				// Values are grouped by "table,rowId", for example "sub1,42", so several fill-back
				// fields for the same row end up in one map.
				Map<String, Object> tempMap = subMap.get(toFieldBean.getOwnerTableName() + "," + subBean.getId());
				if (tempMap == null) {
					tempMap = new HashMap<>();
					subMap.put(toFieldBean.getOwnerTableName() + "," + subBean.getId(), tempMap);
				}

				// The source row is the current record's row paired by filterTargetSubBeans. If it
				// is not found, the values come from the current master alone.
				FormDataSubBean sourceSubBean = nowMasterBean.getFormDataSubBeanById(toFieldBean.getOwnerTableName(), targetSub2sourceSubMap.get(subBean.getId()));

				//获取groovy的key-value
				Map<String, Object> tempDataMap = convertData2GroovyParamMap4Sub(nowMasterBean, toFieldBean, sourceSubBean);
				// Layering order matters: the current master and source row come first, then the
				// target row's own values override them, and the row object itself is added under
				// "subDataBean".
				dataMap.putAll(tempDataMap);
				//匹配主表，匹配上的明细数据 + 目标次主表的明细数据
				dataMap.putAll(subBean.getFormulaMap(formulaType));
				dataMap.put("subDataBean", subBean);
				Object obj = FormulaUtil.doResult(formula, dataMap);
				Object resultValue = FormUtil.formatCalcValue(toFieldBean, obj, formulaType);

				tempMap.put(toFieldBean.getName(), resultValue);

				LOGGER.info("自动更新表单：" + formBean.getFormName() + " 明细表字段：" + toFieldBean.getName() + "--" + toFieldBean.getDisplay() + " 从 " + subBean.getFieldValue(toFieldBean.getName()) + " 被更新为 " + resultValue + "，更新算式：" + formula);
			}
		}
	}

	/**
	 * 返写字段：主表明细表取值转换，请参考
	 * <pre>
	 * 		1、新增返写字段：主表字段
	 * 		2、配置思路：
	 * 			2.1、复制改动表单的字段数据，用以接收返写的数据
	 * 			2.2、明细数据多行集合，要保存多份
	 * 			2.3、调用groovy情况
	 *
	 *      针对返写公式中明细表取值：参考公式校验，区分汇总和非汇总，汇总-list，非汇总-单个
	 * </pre>
	 *
	 * @param formBean
	 * @param nowMasterBean
	 * @param formulaBean
	 * @return
	 */
	private Map<String, Object> convertData2GroovyParamMap4Master(FormBean formBean, FormDataMasterBean nowMasterBean, FormFormulaBean formulaBean) throws BusinessException {
		Map<String, Object> tempMap = new LinkedHashMap<>();
		// Only field references at the top level, and those one level inside a function item, are
		// collected; anything nested deeper is not visited.
		for (FormFormulaBean.FormulaBaseBean ffb : formulaBean.getFormulaBeanList()) {
			if (ffb instanceof FormFormulaBean.FormulaDataFieldBean) {
				convertValue2GroovyParam(formBean, ((FormFormulaBean.FormulaDataFieldBean) ffb).getValue(), nowMasterBean, tempMap);
			} else if ((Object) ffb instanceof FormFormulaBean.FormulaFunctionBean) {
				List<FormFormulaBean.FormulaBaseBean> list = ((FormFormulaBean.FormulaFunctionBean) (Object) ffb).getList();
				for (FormFormulaBean.FormulaBaseBean fb : list) {
					if (fb instanceof FormFormulaBean.FormulaDataFieldBean) {
						convertValue2GroovyParam(formBean, ((FormFormulaBean.FormulaDataFieldBean) fb).getValue(), nowMasterBean, tempMap);
					}
				}
			}
		}
		return tempMap;
	}

	/**
	 * 获取当前值
	 * <pre>
	 *  在外部定义生成groovy的整体key-value，故方法体中用其余方式
	 * </pre>
	 *
	 * @param formBean
	 * @param display
	 * @param nowMasterBean
	 * @param tempMap
	 * @throws BusinessException
	 */
	private void convertValue2GroovyParam(FormBean formBean, String display, FormDataMasterBean nowMasterBean, Map<String, Object> tempMap) throws BusinessException {
		//groovy 的 数据集： - 还需要修改提取方式
		//key值：需要处理一下点号
		//现在只有主表是用的这个提取数据
		if (display.contains("f.")) {
			// The name is the text after the first dot, so "f.amount" gives "amount" and the keys
			// "f_amount" and "f_amount_fun".
			String name = display.substring(display.indexOf(".") + 1);
			List<Object> dataList = nowMasterBean.getDataList(name);
			FormFieldBean field = formBean.getFieldBeanByName(name);

			Object value;
			// A master field passes its single value (the first element of the list); a detail
			// field passes the whole list.
			if (field.isMasterField()) {
				value = FormTriggerUtil.convertValue2GroovyParam(dataList.get(0), field);
			} else {
				value = FormTriggerUtil.convertValue2GroovyParam(dataList, field);
			}
			String key1 = display.replaceAll("\\.", "_");
			String key2 = display.replaceAll("\\.", "_") + "_fun";
			tempMap.put(key1, value);
			tempMap.put(key2, value);
		}
	}

	/**
	 * 获取明细表格的填充数据
	 * <pre>
	 *  分别拿出主表和明细表格的数据 包括其他软编码数据
	 *  主要用于明细表返写
	 * </pre>
	 *
	 * @param nowMasterBean
	 * @param toFieldBean
	 * @param sourceSubBean
	 * @return
	 */
	private Map<String, Object> convertData2GroovyParamMap4Sub(FormDataMasterBean nowMasterBean, FormFieldBean toFieldBean, FormDataSubBean sourceSubBean) throws BusinessException {
		// Master values go in first, then the source row's values. Both use the same key
		// transform, so a source-row key replaces a master key with the same name.
		Map<String, Object> tempMap = new LinkedHashMap<>();
		String formulaType = FormulaEnums.getFormulaTypeByFieldType(toFieldBean.getFieldType());

		Map<String, Object> masterMap = nowMasterBean.getFormulaMap(formulaType);
		for (Map.Entry<String, Object> entry : masterMap.entrySet()) {
			setGroovyDataMap(entry.getKey(), entry.getValue(), tempMap);
		}

		// A null source row still yields the master values, so a formula without a paired row can
		// run on master data.
		if (sourceSubBean != null) {
			Map<String, Object> subMap = sourceSubBean.getFormulaMap(formulaType);
			for (Map.Entry<String, Object> entry : subMap.entrySet()) {
				setGroovyDataMap(entry.getKey(), entry.getValue(), tempMap);
			}
		}
		return tempMap;
	}

	/**
	 * 设置Groovy的二级数据MAP<br/>
	 * <pre>
	 *     对key进行格式调整：加 f. 前缀，点号替换为下划线，另存一份 _fun 后缀的key
	 * </pre>
	 *
	 * @param key
	 * @param value
	 * @param dataMap
	 */
	private void setGroovyDataMap(String key, Object value, Map<String, Object> dataMap) {
		//key调整
		String key1 = "f." + key;
		// Every dot becomes an underscore, so the key "amount" gives "f_amount" and
		// "f_amount_fun". These match the keys built by convertValue2GroovyParam.
		key1 = key1.replaceAll("\\.", "_");
		String key2 = key1 + "_fun";
		dataMap.put(key1, value);
		dataMap.put(key2, value);
	}
}
