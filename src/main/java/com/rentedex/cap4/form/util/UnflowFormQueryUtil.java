/*
 * Groups saved search conditions for form queries without a workflow, and walks a node's ancestor
 * chain in a category tree. Conditions are grouped into an insertion-ordered map, so consecutive
 * checkbox conditions without a front label share one group. getTreeNode collects a node together
 * with all its ancestors, up to a node whose parent ID is "0".
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.vo.FormSearchFieldBaseBo;
import com.rentedex.cap4.form.vo.FormSearchFieldCheckboxVo;
import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理无流程表单查询方案数据
 *
 */
public class UnflowFormQueryUtil {

    /**
     * 表单数据集查询条件转换
     *
     * @param formBean
     * @param firstList
     * @return
     * @throws BusinessException
     */
    public static Map<String, List<FormSearchFieldBaseBo>> contractUnflowFormSearch4First(FormBean formBean, List<FormSearchFieldBaseBo> firstList) throws BusinessException {
        Map<String, List<FormSearchFieldBaseBo>> result = new LinkedHashMap<String, List<FormSearchFieldBaseBo>>();
        String checkboxKey = "";
        for (FormSearchFieldBaseBo bo : firstList) {
            String key = bo.getKey();
            // Keys have the form prefix.field and the text after the first dot names the field, so
            // a key without a dot fails here.
            FormFieldBean fieldBean = formBean.getFieldBeanByName(key.split("[.]")[1]);
            // Checkbox conditions are cast to FormSearchFieldCheckboxVo, and checkboxKey remembers
            // the group that the last labelled checkbox started.
            if (FormFieldComEnum.CHECKBOX.getKey().equals(fieldBean.getInputType())) {
                FormSearchFieldCheckboxVo checkboxVo = (FormSearchFieldCheckboxVo) bo;
                //若前置文本为空  则认为与上条查询内容为并列关系
                if ("".equals(checkboxVo.getFrontlabelVal())) {
                    List<FormSearchFieldBaseBo> list = result.get(checkboxKey);
                    if (list == null) {
                        list = new ArrayList<FormSearchFieldBaseBo>();
                        list.add(checkboxVo);
                        result.put(checkboxVo.getKey(), list);
                        checkboxKey = checkboxVo.getKey();
                        //若是第一条,则为并列查询
                    }
                    list.add(checkboxVo);
                } else {
                    List<FormSearchFieldBaseBo> list = new ArrayList<FormSearchFieldBaseBo>();
                    list.add(checkboxVo);
                    result.put(checkboxVo.getKey(), list);
                    checkboxKey = checkboxVo.getKey();
                }
            } else {
                // Other input types each get a one-item list under their own key and leave
                // checkboxKey unchanged, so a later unlabelled checkbox still joins the earlier
                // checkbox group.
                List<FormSearchFieldBaseBo> list = new ArrayList<FormSearchFieldBaseBo>();
                list.add(bo);
                result.put(bo.getKey(), list);
            }
        }
        return result;
    }

    public static void getTreeNode(FormTreeNode rootNode, Collection<FormTreeNode> allNodes, Collection<FormTreeNode> res) throws BusinessException {
        // The start node and then each ancestor are added once each, in bottom-up order.
        if (!res.contains(rootNode)) {
            res.add(rootNode);
        }
        if ("0".equals(rootNode.getParentId())) {
            return;
        }

        // Parents are found by scanning allNodes for a matching ID; if none matches, the walk
        // stops without an error.
        for (FormTreeNode node : allNodes) {
            if (node.getId().equals(rootNode.getParentId())) {
                getTreeNode(node, allNodes, res);
            }
        }
    }

}
