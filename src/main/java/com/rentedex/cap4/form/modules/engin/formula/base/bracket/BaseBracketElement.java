/*
 * Turns the bracket tokens "(" and ")" into formula element classes and places incoming elements
 * into a binary expression tree around a bracket node. The constructor registers both tokens, and
 * getElement looks up the class registered for the expression text. addElement handles tokens in
 * the middle of an expression. An opening bracket keeps operators, values and nested opening
 * brackets as its left child and a closing bracket as its right child. A closing bracket passes
 * work up to its parent. addElement4Last handles the final token with stricter rules. Most other
 * overrides here return false or null, and isStartBracket returns false in this class.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.bracket;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.BaseElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.ExpressionOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.ExpressionValueElement;
import com.rentedex.cap4.form.modules.engin.formula.bracket.LeftBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.bracket.RightBracketElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public class BaseBracketElement extends BaseElement implements ExpressionBracketElement {

  public BaseBracketElement() {
    this.addElement("(", LeftBracketElement.class);
    this.addElement(")", RightBracketElement.class);
  }

  @Override
  public boolean is(ElementParamVO paramVO) throws BusinessException {
    return false;
  }

  @Override
  public ExpressionResultType getResultType() throws BusinessException {
    return null;
  }

  @Override
  public ResultVO addElement(ExpressionElement element) throws BusinessException {
    // The result starts as success, and only the error branches below change it.
    ResultVO resultVO = new ResultVO(true);
    if (element instanceof ExpressionOperatorElement) {
      ExpressionOperatorElement tmpEle = (ExpressionOperatorElement) element;
      // In an opening bracket, the first operator becomes the left child. Later operators take the
      // current left child as their own left operand and replace it. For example, "(a" followed by
      // "+" gives "(" -> "+" -> a.
      if (this.isStartBracket()) {
        if (this.getLeftChild() == null) {
          this.setLeftChild(element);
        } else {
          if (this.getRightChild() == null) {
            tmpEle.setLeftChild(this.getLeftChild());
            this.setLeftChild(tmpEle);
          } else {
            // Once the bracket already has its closing right child, a root bracket becomes the
            // operator's left operand. A nested one forwards the operator to its parent.
            if (this.getParentElement() == null) {
              tmpEle.setLeftChild(this);
            } else {
              this.getParentElement().addElement(tmpEle);
            }
          }
        }
      } else {
        // A closing bracket never holds an operator. It forwards the operator to its parent, or
        // fails with code 0012 when it has no parent.
        if (this.getParentElement() == null) {
          resultVO.setSuccess(false);
          resultVO.setErrorCode("form.baseinfo.formula.validate.0012");
        } else {
          this.getParentElement().addElement(element);
        }
      }
    } else if (element instanceof ExpressionValueElement) {
      // A value replaces whatever left child the opening bracket had. A closing bracket rejects
      // values with code 0007.
      if (this.isStartBracket()) {
        this.setLeftChild(element);
      } else {
        resultVO = new ResultVO(false, "form.baseinfo.formula.validate.0007", this.toString());
      }
    } else if (element instanceof ExpressionBracketElement) {
      ExpressionBracketElement tmpbe = (ExpressionBracketElement) element;
      if (this.isStartBracket()) {
        if (tmpbe.isStartBracket()) {
          // A nested opening bracket becomes the left child. A closing bracket fills the free
          // right child, otherwise it goes to the parent, or fails with 0014 at the root.
          this.setLeftChild(element);
        } else {
          if (this.getRightChild() == null) {
            this.setRightChild(tmpbe);
          } else if (this.getParentElement() == null) {
            resultVO.setErrorCode("form.baseinfo.formula.validate.0014");
            resultVO.setSuccess(false);
          } else {// 有右子树就就只能添加到父亲上
            this.getParentElement().addElement(tmpbe);
          }
        }
      } else {
        // An opening bracket cannot follow inside a closing bracket, so this fails with 0014. A
        // further closing bracket is forwarded up, or fails at the root.
        if (tmpbe.isStartBracket()) {
          resultVO = new ResultVO(false, "form.baseinfo.formula.validate.0014", this.toString());
        } else {
          if (this.getParentElement() == null) {
            resultVO.setErrorCode("form.baseinfo.formula.validate.0014");
            resultVO.setSuccess(false);
          } else {
            this.getParentElement().addElement(tmpbe);
          }
        }
      }
    }
    // An element that is none of operator, value or bracket is left out of the tree, yet still
    // reported as success.
    return resultVO;
  }

  @Override
  public ResultVO addElement4Last(ExpressionElement element) throws BusinessException {
    // Failures here set an empty message instead of an error code.
    ResultVO resultVO = new ResultVO(true);
    if (element instanceof ExpressionOperatorElement) {
      ExpressionOperatorElement tmpEle = (ExpressionOperatorElement) element;
      if (this.isStartBracket()) {
        // Only an operator that reports isSingle may sit inside an opening bracket as the last
        // token.
        if (tmpEle.isSingle()) {
          this.setLeftChild(element);
        } else {
          resultVO.setSuccess(false);
          resultVO.setMsg("");
        }
      } else {
        // For a closing bracket, an operator follows the same rules as addElement.
        resultVO = this.addElement(element);
      }
    } else if (element instanceof ExpressionValueElement) {
      if (this.isStartBracket()) {
        this.setLeftChild(element);
      } else {
        resultVO.setSuccess(false);
        resultVO.setMsg("");
      }
    } else if (element instanceof ExpressionBracketElement) {
      ExpressionBracketElement tmpbe = (ExpressionBracketElement) element;
      if (this.isStartBracket()) {
        if (tmpbe.isStartBracket()) {
          this.setLeftChild(element);
        } else {
          resultVO.setSuccess(false);
          resultVO.setMsg("");
        }
      } else {
        if (tmpbe.isStartBracket()) {
          resultVO.setSuccess(false);
          resultVO.setMsg("");
        } else {
          // attach the closing bracket to the nearest unclosed opening bracket among the ancestors
          ExpressionElement temp = this.getParentElement();
          boolean find = false;
          // The loop climbs parent links until it finds a match or runs past the root (null). A
          // match is the nearest ancestor bracket that is opening and still has no right child.
          while (true) {
            if (temp == null)
              break;
            if (temp instanceof ExpressionBracketElement) {
              ExpressionBracketElement tmpele = (ExpressionBracketElement) temp;
              if (tmpele.isStartBracket() && tmpele.getRightChild() == null) {
                temp.setRightChild(element);
                find = true;
                break;
              }
            }
            temp = temp.getParentElement();
          }
          // No unclosed opening bracket among the ancestors means the closing bracket is
          // unmatched.
          if (!find) {
            resultVO.setSuccess(false);
            resultVO.setMsg("");
          }
        }
      }
    }
    return resultVO;
  }

  @Override
  public ExpressionElementType getElementType() {
    return ExpressionElementType.bracket;
  }

  @Override
  public boolean initValue(String expression, FormBean formBean, FormBean oFormBean)
      throws BusinessException {
    return false;
  }

  @Override
  public boolean isStartBracket() throws BusinessException {
    return false;
  }

  @Override
  public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(ElementParamVO vo)
      throws BusinessException {
    return super.procValidateFormulaStr4BizImport(vo);
  }

  @Override
  public String translateFormula(ElementParamVO vo) throws BusinessException {
    return null;
  }

  @Override
  public List<FormFormulaBean.FormulaBaseBean> getFormulaBeanList() throws BusinessException {
    return null;
  }

  @Override
  public String getExecuteFormulaForGroove(boolean isRunOnUserClient) throws BusinessException {
    return null;
  }

  @Override
  public String getExecuteFormulaForSQL(boolean needProc, boolean needTable)throws BusinessException
  {
      return null;
  }

   @Override public Class<? extends ExpressionElement> getElement(ElementParamVO vo) {
        return ELEMENT_CLASS_MAP.get(vo.getExp());
    }

}
