/*
 * Builds the category nodes of a form section tree. getCatgNode turns each template category into
 * a SectionTreeNode whose id is the category name plus a section-type suffix, and links it to its
 * parent category or to the section node. It then recurses on parent categories not yet seen, so
 * every ancestor also gets a node. The nodes list and catgMapAll are shared accumulators that are
 * mutated throughout the recursion, and isExistsNode keeps duplicate nodes out of the list.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单区块树结构树的分类目录的节点项工具类
 */
public class FormSectionUtil {
    /**
     * These suffixes are appended to category names so that node ids stay distinct between
     * sections.
     */
    public final static String CATG_TYPE_QUERY = "query";
    public final static String CATG_TYPE_REPORT1 = "report1";
    public final static String CATG_TYPE_REPORT2 = "report2";
    public final static String CATG_TYPE_BASEINFO = "baseInfo";// 基础数据
    public final static String CATG_TYPE_MANAGEINFO = "manageInfo";// 管理信息

    // 递归获取分类树节点，父分类不在catgMapAll中时继续向上加载
    public static void getCatgNode(Map<String, CtpTemplateCategory> catgMap, SectionTreeNode bizNode, List<SectionTreeNode> nodes,
            Map<String, CtpTemplateCategory> catgMapAll) throws BusinessException {
        TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
        // The suffix is chosen by matching the section name against localized resource strings;
        // any unmatched name keeps "query".
        String catType = CATG_TYPE_QUERY;
        if (bizNode.getSectionName().equals(ResourceUtil.getString("formsection.homepage.statistic.table")))
            catType = CATG_TYPE_REPORT1;
        else if (bizNode.getSectionName().equals(ResourceUtil.getString("formsection.homepage.statistic.chart")))
            catType = CATG_TYPE_REPORT2;
        else if (bizNode.getSectionName().equals(ResourceUtil.getString("form.base.formtype.basedata")))// 基础表
            catType = CATG_TYPE_BASEINFO;
        else if (bizNode.getSectionName().equals(ResourceUtil.getString("form.base.formtype.message")))// 管理表（信息表）
            catType = CATG_TYPE_MANAGEINFO;

        Map<String, CtpTemplateCategory> tempMap = new HashMap<String, CtpTemplateCategory>();
        for (Map.Entry<String, CtpTemplateCategory> map : catgMap.entrySet()) {
            CtpTemplateCategory category = map.getValue();
            SectionTreeNode node = new SectionTreeNode();
            // Ids are built from names, so two categories with the same name under one section
            // share an id.
            node.setId(category.getName() + catType);

            if (!FormUtil.isBaseRootCatg(category)) {
                // 非根目录
                CtpTemplateCategory parentCategory = templateManager.getCtpTemplateCategory(category.getParentId());
                if (parentCategory != null) {
                    // Only parents absent from catgMapAll are queued, which ends the recursion
                    // once every ancestor has been seen.
                    if (!catgMapAll.containsKey(parentCategory.getName())) {
                        tempMap.put(parentCategory.getName(), parentCategory);
                    }

                    node.setParentId(parentCategory.getName() + catType);// 设置父节点ID
                } else {
                    // When the parent record cannot be loaded, the node is attached directly under
                    // the section node.
                    node.setParentId(bizNode.getId());// 父分类取不到时视为根分类
                }
            } else {
                // 根目录，挂在区块节点下
                node.setParentId(bizNode.getId());// 设置父节点ID
            }

            // 表单文件分类名
            node.setSectionName(category.getName());

            // A node with the same name and id is skipped, because a parent may already have been
            // added as a node, for example from an earlier call on the same list.
            if (!isExistsNode(nodes, node)) {
                nodes.add(node);
            }
        }

        if (!tempMap.isEmpty()) {
            // The new parents are recorded before recursing, so the next level will not queue them
            // again.
            catgMapAll.putAll(tempMap);
            getCatgNode(tempMap, bizNode, nodes, catgMapAll);
        }
    }

    private static boolean isExistsNode(List<SectionTreeNode> nodes, SectionTreeNode node) {
        boolean isExists = false;
        // An empty list counts as no match.
        if (Strings.isEmpty(nodes) || node == null) {
            return false;
        }

        for (SectionTreeNode no : nodes) {
            if (no.getSectionName().equals(node.getSectionName()) && no.getId().equals(node.getId())) {
                isExists = true;
                break;
            }
        }
        return isExists;
    }
}
