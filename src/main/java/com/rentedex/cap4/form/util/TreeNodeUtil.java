/*
 * Turns template categories into FormTreeNode entries for a category tree; each node's ID and
 * parent ID are the category name plus a suffix the caller gives. Categories whose parent is not
 * yet in the set have that parent fetched through templateManager and added recursively, until
 * every referenced parent has a node. catgMapAll records the names already covered, so each parent
 * is queued only once. Each node carries a zero-padded sort key built from the category's sort
 * number and creation time, and TreeNodeComparator orders these keys as text.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 控制节点树
 * <pre>
 *     根据节点信息生成树结构。
 * </pre>
 */
public final class TreeNodeUtil {

    /**
     * Resolved from AppContext once, when the class is first initialised.
     */
    private static TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");

    private TreeNodeUtil() {
    }

    public static void getTreeNode4Catg(Collection<CtpTemplateCategory> categories, FormTreeNode rootNode, Collection<FormTreeNode> nodes,
                                        String suffix) throws BusinessException {
        // Categories are keyed by name, so a later category with the same name replaces an earlier
        // one; the same map also serves as the record of covered names.
        Map<String, CtpTemplateCategory> catgMap = new HashMap<String, CtpTemplateCategory>();
        for (CtpTemplateCategory category : categories) {
            catgMap.put(category.getName(), category);
        }
        getTreeNode4Catg(catgMap, rootNode, nodes, suffix, catgMap);
    }

    public static void getTreeNode4SortCatg(Map<String, CtpTemplateCategory> catgMap, FormTreeNode rootNode, Collection<FormTreeNode> nodes,
                                            String suffix, Map<String, CtpTemplateCategory> catgMapAll) throws BusinessException {
        List<FormTreeNode> catgNode = new ArrayList<FormTreeNode>();
        getTreeNode4Catg(catgMap, rootNode, catgNode, suffix, catgMapAll);
        // Only the nodes built by this call are sorted, and they are then appended after whatever
        // nodes already holds.
        Collections.sort(catgNode, TreeNodeComparator.getInstance());
        nodes.addAll(catgNode);
    }

    public static void getTreeNode4Catg(Map<String, CtpTemplateCategory> catgMap, FormTreeNode rootNode, Collection<FormTreeNode> nodes,
                                        String suffix, Map<String, CtpTemplateCategory> catgMapAll) throws BusinessException {
        Map<String, CtpTemplateCategory> tempMap = new HashMap<String, CtpTemplateCategory>();
        for (Map.Entry<String, CtpTemplateCategory> map : catgMap.entrySet()) {

            CtpTemplateCategory category = map.getValue();

            FormTreeNode node = new FormTreeNode();
            node.setId(category.getName() + suffix);

            // Base root categories, and categories whose parent cannot be loaded, hang directly
            // under rootNode.
            if (!FormUtil.isBaseRootCatg(category)) {
                CtpTemplateCategory parentCategory = templateManager.getCtpTemplateCategory(category.getParentId());
                if (parentCategory != null) {
                    // Parents not seen before are queued in tempMap for another pass; either way,
                    // the node links to the parent's name plus the suffix.
                    if (!catgMapAll.containsKey(parentCategory.getName())) {
                        tempMap.put(parentCategory.getName(), parentCategory);
                    }
                    node.setParentId(parentCategory.getName() + suffix);
                } else {
                    node.setParentId(rootNode.getId());
                }
            } else {
                node.setParentId(rootNode.getId());
            }

            // A missing creation date is replaced by a fixed fallback text, so every category
            // still gets a sort key.
            node.setSort(getSortStr(category.getSort(), category.getCreateDate() == null ? "1970-01-01 00:00" : DateUtil
                    .formatDateTime(category.getCreateDate()), 20));

            node.setName(category.getName());
            // Relies on FormTreeNode equality to skip a node that is already present.
            if (!nodes.contains(node)) {
                nodes.add(node);
            }
        }
        // 补充未包含的父分类节点
        if (!tempMap.isEmpty()) {
            // Registering the new parents before recursing stops the next pass from queuing them
            // again, and the recursion ends once a pass finds no new parent.
            catgMapAll.putAll(tempMap);
            getTreeNode4Catg(tempMap, rootNode, nodes, suffix, catgMapAll);
        }

    }

    private static String getSortStr(int sort, String date, int maxLength) {
        // Sort 3 followed by a 16-character time string gives 17 characters, which are padded with
        // three leading zeros to 20; results of 20 or more characters are kept as they are.
        String result = sort + date;
        if (result.length() < maxLength) {
            result = getStr(maxLength - result.length(), '0') + result;
        }
        return result;
    }

    private static String getStr(int length, char c) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = c;
        }
        return String.valueOf(chars);
    }

    public static class TreeNodeComparator implements Comparator<FormTreeNode> {

        private static TreeNodeComparator comparator = new TreeNodeComparator();

        private TreeNodeComparator() {

        }

        public static TreeNodeComparator getInstance() {
            return comparator;
        }

        @Override
        public int compare(FormTreeNode o1, FormTreeNode o2) {
            // Keys compare as text, so sort 3 comes ahead of sort 10 because its key has one more
            // leading zero; if either key is null, the nodes count as equal.
            if (o1.getSort() != null && o2.getSort() != null) {
                return o1.getSort().compareTo(o2.getSort());
            }
            return 0;
        }

    }
}
