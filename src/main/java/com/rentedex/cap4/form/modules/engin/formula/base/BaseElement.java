/*
 * Base implementation of one node in a formula tree: it stores the token text, links to a left
 * child, a right child and a parent, and a factory that picks an element class for a token.
 * Setting either child also points that child's parent back at this node, and Expression later
 * walks those parent links upward to find the root. getElement(vo, needNew) scans the shared class
 * registry, asks a cached prototype of each class whether it claims the token, and returns a
 * prototype or fresh instance with the token value set and init applied. The default validate
 * returns null, while import-validation recurses through both children.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class BaseElement extends ResultVO implements ExpressionElementExtend, ExpressionElement {

        /**
         * Keyed on the runtime subclass, so log entries name the concrete element class rather
         * than this base class.
         */
        private final Log LOGGER = CtpLogFactory.getLog(this.getClass());
        /**
         * 文本值
         */
        private String value;

        /**
         * 左子树
         */
        private ExpressionElement leftChild;
        /**
         * 右子树
         */
        private ExpressionElement rightChild;
        /**
         * 父节点
         */
        private ExpressionElement parentNode;

        private ExpressionComponentType componentType;

        /**
         * 元素初始化
         */
        @Override
        public void init(ElementParamVO vo) throws BusinessException {

        }

        /**
         * 设置元素的值
         * 
         * @param value
         */
        @Override
        public void setValue(String value) {
                this.value = value;
        }

        /**
         * 获取元素的值
         * 
         * @return
         */
        @Override
        public String getValue() {
                return value;
        }

        /**
         * 获取当前元素的左子树
         * 
         * @return
         */
        @Override
        public ExpressionElement getLeftChild() {
                return leftChild;
        }

        /**
         * 设置左子节点
         * 
         * @param leftChild
         * @throws BusinessException
         */
        @Override
        public void setLeftChild(ExpressionElement leftChild) throws BusinessException {
                // The child is stored first and then told this node is its parent. Passing null
                // only clears this link; the former child is not detached.
                this.leftChild = leftChild;
                if (leftChild != null) {
                        this.leftChild.setParentNode(this);
                }
        }

        @Override
        public ExpressionElement getRightChild() {
                return rightChild;
        }

        /**
         * 设置右子节点
         * 
         * @param rightChild
         * @throws BusinessException
         */
        @Override
        public void setRightChild(ExpressionElement rightChild) throws BusinessException {
                // Same linking rule as setLeftChild: a non-null child gets this node as its
                // parent.
                this.rightChild = rightChild;
                if (rightChild != null) {
                        this.rightChild.setParentNode(this);
                }
        }

        @Override
        public ExpressionElement getParentElement() {
                // Expression.addElement follows this link repeatedly until it reaches null, and
                // the node where it stops becomes the tree root.
                return parentNode;
        }

        @Override
        public void setParentNode(ExpressionElement parentNode) {
                this.parentNode = parentNode;
        }

        public ExpressionComponentType getComponentType() {
                return componentType;
        }

        public void setComponentType(ExpressionComponentType componentType) {
                this.componentType = componentType;
        }

        public Log getLOGGER() {
                return LOGGER;
        }

        @Override
        public void addElement(String key, Class<? extends ExpressionElement> clz) {
                // Writes into the map declared on the interface, so registration is global to
                // every element instance, and reusing a key replaces the class stored before.
                ELEMENT_CLASS_MAP.put(key, clz);
        }

        @Override
        public Class<? extends ExpressionElement> getElement(ElementParamVO vo) throws BusinessException {
                // The first class whose prototype accepts the token wins. Because the map is a
                // HashMap, when several classes accept the same token the chosen one depends on
                // iteration order.
                for (Map.Entry<String, Class<? extends ExpressionElement>> et : ELEMENT_CLASS_MAP.entrySet()) {
                        Class<? extends ExpressionElement> value = et.getValue();
                        // Uses the cached prototype (needNew false), so the is() test does not
                        // construct a new object on every check after the first.
                        ExpressionElement element = getElement(value, false);
                        if (element != null) {
                                if (element.is(vo)) {
                                        return value;
                                }
                        }
                }
                // Reached when the registry is empty or no registered class accepts the token.
                return null;
        }

        @Override
        public ExpressionElement getElement(ElementParamVO vo, boolean needNew) throws BusinessException {
                ExpressionElement element;
                // A null class flows through to a null element, so no value or init is applied and
                // the caller receives null.
                Class<? extends ExpressionElement> clz = getElement(vo);
                element = getElement(clz, needNew);
                if (element != null) {
                        // The value is set before init, so init can already read the token through
                        // getValue.
                        element.setValue(vo.getExp());
                        element.init(vo);
                }
                return element;
        }

        private ExpressionElement getElement(Class<? extends ExpressionElement> clz, boolean needNew) {
                // Prototypes are created lazily, one per class. If creation failed, null is
                // stored, and the next lookup finds null again and retries.
                ExpressionElement element = CLASS_ELEMENT_MAP.get(clz);
                if (element == null) {
                        element = getElement(clz);
                        CLASS_ELEMENT_MAP.put(clz, element);
                }
                // With needNew true, a second, separate instance is built and returned while the
                // prototype stays in the cache. A first call therefore constructs two objects.
                if (needNew) {
                        element = getElement(clz);
                }
                return element;
        }

        /**
         * 获取实例
         * 
         * @param clz
         * @return
         */
        private ExpressionElement getElement(Class<? extends ExpressionElement> clz) {
                if (clz == null) {
                        LOGGER.warn("根据类型获取实例时，传入的类型为空，返回空");
                        return null;
                }
                ExpressionElement element = null;
                try {
                        // Needs an accessible no-argument constructor. Any failure, including an
                        // exception thrown by the constructor, is logged and turned into a null
                        // result.
                        element = clz.newInstance();
                } catch (Exception e) {
                        LOGGER.error("根据元素类型获取实例时，异常：", e);
                }
                return element;
        }

        @Override
        public String toString() {
                // Prints the raw token text. Expression.validate puts the root's string into its
                // error messages.
                return getValue();
        }

        @Override
        public ResultVO validate(ElementParamVO vo, ExpressionType type, ExpressionComponentType componentType)
                        throws BusinessException {
                // A subclass that does not override this returns null, and Expression.validate
                // hands that value straight back to its caller.
                return null;
        }

        @Override
        public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(ElementParamVO vo)
                        throws BusinessException {
                // Collects results depth-first with the left subtree before the right, so the list
                // follows the tree's left-to-right order. A node with no children returns an empty
                // list.
                List<FormulaValidateResultBean> list = new ArrayList<FormulaValidateResultBean>();
                if (leftChild != null) {
                        list.addAll(leftChild.procValidateFormulaStr4BizImport(vo));
                }

                if (rightChild != null) {
                        list.addAll(rightChild.procValidateFormulaStr4BizImport(vo));
                }

                return list;
        }

}
