/*
 * Turns a formula string into a tree of elements, then validates or renders that tree. init splits
 * the string with FormulaValidate.parseToSimpleElement and classifies each token with
 * ExpressionUtil.getElement. An element may absorb the following token through initValue, and
 * addElement attaches each element by asking the current last element to place it, then climbing
 * parent links to the new root. success and errorMsg record the first failure. validate,
 * getFormulaBeanList and the Groove and SQL renderers call straight into root, so they need an
 * init that produced a tree.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionFormulaType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式表达式：将公式按顺序解析为元素，并构建为表达式树
 */
public class Expression {

	/**
	 * root is the top of the tree. last is the most recently attached element, and every new token
	 * is offered to it.
	 */
	private ExpressionElement root;
	private ExpressionElement last;

	private ExpressionType type;

	private ExpressionComponentType componentType;

	// 默认可以使用不使用函数的子表字段-true
	private boolean subFieldCanUseWithoutFunction = true;

	private String expression;
	private boolean success = true;
	private String errorMsg = "";
	private FormBean formBean;
	private FormBean oFormBean;
	private String queryOrReportId;

	/**
	 * 构造方法，传入公式并进行初始化
	 * 
	 * @param expression
	 *            公式
	 * @throws BusinessException
	 */
	public Expression(String expression, FormBean formBean, FormBean oFormBean) throws BusinessException {
		this.expression = expression;
		this.formBean = formBean;
		this.oFormBean = oFormBean;
		// Leaves type and componentType null. For non-condition formulas, validate calls
		// getComponentType().getKey(), so componentType must be set before validating an object
		// built this way.
		this.init(expression, formBean, oFormBean, false, null);
	}

	/**
	 * Builds an empty expression. Nothing is parsed until init(...) is called.
	 */
	public Expression(ExpressionType type, ExpressionComponentType componentType) {
		this.type = type;
		this.componentType = componentType;
	}

	/**
	 * 构造方法，传入表达式以及类型
	 * 
	 * @param type
	 * @param expression
	 * @throws BusinessException
	 */
	public Expression(ExpressionType type, ExpressionComponentType componentType, String expression,
			FormBean formBean, FormBean oFormBean, boolean subFieldCanUseWithoutFunction, String queryOrReportId)
					throws BusinessException {
		this.type = type;
		this.componentType = componentType;
		this.init(expression, formBean, oFormBean, subFieldCanUseWithoutFunction, queryOrReportId);
	}

	/**
	 * Public re-initialisation: it clears the tree and parses a new formula, so one object can be
	 * reused for several formulas.
	 */
	public ResultVO init(String expression, FormBean formBean, FormBean oFormBean,
			boolean subFieldCanUseWithoutFunction, String queryOrReportId) throws BusinessException {
		this.reset();
		this.subFieldCanUseWithoutFunction = subFieldCanUseWithoutFunction;

		this.expression = expression;
		this.setFormBean(formBean);
		this.setoFormBean(oFormBean);
		this.setQueryOrReportId(queryOrReportId);
		return this.init();
	}

	public ResultVO validate() throws BusinessException {
		// exp is null because validation works on the finished tree, not on a single token.
		ElementParamVO vo = new ElementParamVO(null, this.formBean, this.oFormBean, this.queryOrReportId);

		ExpressionResultType resultType = this.root.getResultType();
		ResultVO resultVO = new ResultVO(true);
		// Condition formulas must yield Boolean. Other formulas are type-checked only for the
		// three component keys below, and any other key skips this check.
		if (this.getType() == ExpressionType.condition) {
			if (resultType != ExpressionResultType.Boolean) {
				resultVO.setSuccess(false);
				resultVO.setMsg(ResourceUtil.getString("form.baseinfo.formula.validate.0003", root.toString()));
			}
		} else {
			// For example, a TIMESTAMP component whose root yields DateTime fails here with
			// message key 0004.
			if (getComponentType().getKey().equals(ExpressionFormulaType.TIMESTAMP.getKey())) { // 日期时间-->返回类型为时间戳类型,不进行日期类型的校验
				if (ExpressionResultType.Timestamp != resultType) {
					resultVO.setSuccess(false);
					resultVO.setMsg(ResourceUtil.getString("form.baseinfo.formula.validate.0004", root.toString()));
				}
			} else if (getComponentType().getKey().equals(ExpressionFormulaType.DATETIME.getKey())) {
				if (ExpressionResultType.DateTime != resultType) { // 日期-->返回类型为日期类型,不进行时间戳类型的校验
					resultVO.setSuccess(false);
					resultVO.setMsg(ResourceUtil.getString("form.baseinfo.formula.validate.0005", root.toString()));
				}
			} else if (getComponentType().getKey().equals(ExpressionFormulaType.DECIMAL.getKey())) { // 小数-->返回类型必须为数值类型
				if (ExpressionResultType.Number != resultType) {
					resultVO.setSuccess(false);
					resultVO.setMsg(ResourceUtil.getString("form.baseinfo.formula.validate.0006", root.toString()));
				}
			}
		}

		// Element-level validation runs only when the type check passed, and its result replaces
		// resultVO entirely.
		if (resultVO.isSuccess()) {
			resultVO = this.root.validate(vo, this.type, this.componentType);
		}

		return resultVO;
	}

	public List<FormulaValidateResultBean> validate4BizRedirect() throws BusinessException {
		ElementParamVO vo = new ElementParamVO(null, this.formBean, this.oFormBean, this.queryOrReportId);

		// root is null when nothing was parsed or when the first token failed, and then an empty
		// list is returned.
		if (root != null) {
			return this.root.procValidateFormulaStr4BizImport(vo);
		}

		return new ArrayList<FormulaValidateResultBean>();
	}

	/**
	 * 新表单扩展检校规则数据
	 * @return
	 * @throws BusinessException
	 */
	public String translateFormula4CheckRule() throws BusinessException {
		if (root != null) {
			ElementParamVO vo = new ElementParamVO(null, formBean, oFormBean, queryOrReportId);
			return root.translateFormula(vo);
		}
		return "";
	}

	public List<FormFormulaBean.FormulaBaseBean> getFormulaBeanList() throws BusinessException {
		return this.root.getFormulaBeanList();
	}

	public String getExecuteFormulaForGroove() throws BusinessException {
		// Defaults needProc to true.
		return getExecuteFormulaForGroove(true);
	}

	public String getExecuteFormulaForGroove(boolean needProc) throws BusinessException {
		return this.root.getExecuteFormulaForGroove(needProc);
	}

	public String getExecuteFormulaForSQL(boolean hasIncludeChildDepartment, boolean needTableName)
			throws BusinessException {
		return this.root.getExecuteFormulaForSQL(hasIncludeChildDepartment, needTableName);
	}

	public void reset() {
		// With root and last both null, the next addElement treats its element as a fresh root.
		// errorMsg is left as it was.
		this.setRoot(null);
		this.setLast(null);
		this.setSuccess(true);
	}

	/**
	 * 单个且顺序的初始化
	 * @throws BusinessException
	 *             异常
	 */
	private ResultVO init() throws BusinessException {
		// When the Strings.isNotEmpty check fails, the loop is skipped and success is returned
		// with root still null.
		List<String> expressions = FormulaValidate.parseToSimpleElement(this.expression);
		ResultVO vo;
		if (Strings.isNotEmpty(expressions)) {
			// One parameter object is reused for every token; only exp changes each time round.
			ElementParamVO paramVO = new ElementParamVO(null, this.formBean, this.oFormBean, this.queryOrReportId);
			int len = expressions.size();
			for (int i = 0; i < len; i++) {
				String s = expressions.get(i);
				paramVO.setExp(s);
				ExpressionElement element = ExpressionUtil.getElement(paramVO);
				// Null means no factory accepted the token or the lookup threw. Parsing stops at
				// this token.
				if (element == null) {
					this.errorMsg = ResourceUtil.getString("form.baseinfo.formula.validate.0001") + ": " + s;
					this.success = false;
					vo = new ResultVO(false, errorMsg, null);
					return vo;
				}
				// 各种数据的初始化
				if (i + 1 < len) {
					String nexts = expressions.get(i + 1);
					if (element.initValue(nexts, this.formBean, this.oFormBean)) {
						i += 1;
					}
				}
				vo = this.addElement(element);
				// Stops at the first failure and returns that result unchanged. Most elements
				// fail with an empty message, so the error code or the token names the fault.
				if (!vo.isSuccess()) {
					// Message precedence is the element's own message, then the resource for its
					// error code, then the default key, each resource formatted with the current
					// token.
					this.errorMsg = Strings.isNotBlank(vo.getMsg()) ? vo.getMsg() : ResourceUtil.getString(
							Strings.isNotBlank(vo.getErrorCode()) ? vo.getErrorCode() : "form.baseinfo.formula.validate.0014", s);
					this.success = false;
					return vo;
				}
			}
		}
		return new ResultVO(true);
	}

	/**
	 * 将元素添加到表达式树中
	 * 
	 * @param element
	 *            为空时不做处理，直接返回成功
	 * @throws BusinessException
	 * @return 添加结果
	 */
	private ResultVO addElement(ExpressionElement element) throws BusinessException {
		ResultVO vo = new ResultVO(true);

		// init never passes null here, because it returns on a null element before this call.
		if (element == null) {
			return vo;
		}

		// The first element becomes both root and last.
		if (root == null && last == null) {
			last = element;
			root = element;
			return vo;
		}

		// The last element decides where the new one goes and may re-link the tree. On failure,
		// root and last are left unchanged.
		vo = last.addElement4Last(element);
		if (!vo.isSuccess()) {
			return vo;
		}

		// The new element becomes last, and the root is found by climbing from it to the topmost
		// ancestor.
		root = element;
		last = element;
		ExpressionElement e = element.getParentElement();
		while (e != null) {
			root = e;
			e = root.getParentElement();
		}
		return vo;
	}

	@Override
	public String toString() {
		// Returns an empty string rather than null before anything is parsed.
		if (root == null) {
			return "";
		}
		return root.toString();
	}

	public ExpressionElement getRoot() {
		return root;
	}

	public void setRoot(ExpressionElement root) {
		this.root = root;
	}

	public ExpressionElement getLast() {
		return last;
	}

	public void setLast(ExpressionElement last) {
		this.last = last;
	}

	public ExpressionType getType() {
		return type;
	}

	public void setType(ExpressionType type) {
		this.type = type;
	}

	public ExpressionComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ExpressionComponentType componentType) {
		this.componentType = componentType;
	}

	public boolean isSubFieldCanUseWithoutFunction() {
		return subFieldCanUseWithoutFunction;
	}

	public void setSubFieldCanUseWithoutFunction(boolean subFieldCanUseWithoutFunction) {
		this.subFieldCanUseWithoutFunction = subFieldCanUseWithoutFunction;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public FormBean getFormBean() {
		return formBean;
	}

	public void setFormBean(FormBean formBean) {
		this.formBean = formBean;
	}

	public FormBean getoFormBean() {
		return oFormBean;
	}

	public void setoFormBean(FormBean oFormBean) {
		this.oFormBean = oFormBean;
	}

	public String getQueryOrReportId() {
		return queryOrReportId;
	}

	public void setQueryOrReportId(String queryOrReportId) {
		this.queryOrReportId = queryOrReportId;
	}

}
