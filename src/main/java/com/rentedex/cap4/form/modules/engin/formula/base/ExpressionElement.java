/*
 * Contract for one node in a formula tree. It covers recognising a token (is), taking in token
 * text and form context (setValue, init, initValue), linking into the tree (child and parent
 * accessors, addElement4Last), and reporting or rendering the result (getResultType, validate,
 * translateFormula, getExecuteFormula…). Expression relies on addElement4Last of the last element
 * for each new token and on getParentElement to find the root again.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * 公式表达式中的单个元素
 */
public interface ExpressionElement {

        /**
         * 校验规则单个节点必须实现的方法
         * 
         * @param vo
         * @throws BusinessException
         */
        public void init(ElementParamVO vo) throws BusinessException;

        /**
         * 设置值
         * 
         * @param value
         * @throws BusinessException
         */
        public void setValue(String value) throws BusinessException;

        public String getValue() throws BusinessException;

        /**
         * Returns true when this element type accepts the token in vo. BaseElement.getElement
         * returns the first registered class whose prototype answers true.
         */
        public boolean is(ElementParamVO vo) throws BusinessException;

        /**
         * 右侧添加表达式元素<br>
         * <b>注意</b>：右侧添加元素时，可能会出现报表函数等逻辑，所以需要将执行完成的结果进行返回
         * 
         * @param vo
         *        参数VO
         * @return 如果是报表元素，则返回当前的节点，如果不是，返回一个空节点<br>
         *         如果返回为空，表示当前添加失败
         * @throws BusinessException
         */
        public ResultVO addElement(ExpressionElement vo) throws BusinessException;

        /**
         * Expression.init calls this on the last attached element. A failed result stops parsing,
         * and its msg or errorCode becomes the expression's error message.
         */
        public ResultVO addElement4Last(ExpressionElement vo) throws BusinessException;

        public ResultVO validate(ElementParamVO vo, ExpressionType type, ExpressionComponentType componentType) throws BusinessException;

        /**
         * 对于当前节点，返回结果类型是什么
         * 
         * @return
         * @throws BusinessException
         */
        public ExpressionResultType getResultType() throws BusinessException;

        public ExpressionElementType getElementType();

        /**
         * Expression follows this upward until it reaches null to locate the root.
         */
        public ExpressionElement getParentElement() throws BusinessException;

        /**
         * Receives the following token. Returning true tells Expression.init that the token was
         * consumed, so it is skipped.
         */
        public boolean initValue(String nexts, FormBean formBean, FormBean oFormBea) throws BusinessException;

        public void setLeftChild(ExpressionElement leftChild) throws BusinessException;

        public ExpressionElement getRightChild() throws BusinessException;

        public void setRightChild(ExpressionElement rightChild) throws BusinessException;

        public ExpressionElement getLeftChild() throws BusinessException;

        public void setParentNode(ExpressionElement parentNode) throws BusinessException;

        /**
         * 将原来的条件校验公式转换为标准校验公式
         * @return
         * @throws BusinessException
         */
        public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(ElementParamVO vo)
                        throws BusinessException;

        /**
         * Called on the root by translateFormula4CheckRule with a parameter whose exp is null.
         */
        String translateFormula(ElementParamVO paramVO) throws BusinessException;

        public List<FormFormulaBean.FormulaBaseBean> getFormulaBeanList() throws BusinessException;

        /**
         * 获取执行的公式
         */
        public String getExecuteFormulaForGroove(boolean needProc) throws BusinessException;

        public String getExecuteFormulaForSQL(boolean hasIncludeChildDepartment, boolean needTableName)
                        throws BusinessException;

}
