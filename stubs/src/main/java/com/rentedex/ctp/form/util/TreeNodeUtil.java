/* Stand-in for the platform's older form engine tree helper: only the members this module calls. */
package com.rentedex.ctp.form.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.form.vo.FormTreeNode;

public class TreeNodeUtil {

    /**
     * Adds a node for each template category (keyed by name) to the tree: a category's node has the category name as
     * id, and its parent category's name (when that category is known) or the root's id as parent. Parent categories
     * found in allCategories are added too. prefix is put before each category node's name.
     */
    public static void getTreeNode4Catg(Map<String, CtpTemplateCategory> categories, FormTreeNode root, List<FormTreeNode> nodes,
            String prefix, Map<String, CtpTemplateCategory> allCategories) {
        Set<String> added = new HashSet<String>();
        for (FormTreeNode n : nodes) {
            added.add(n.getId());
        }
        for (CtpTemplateCategory c : categories.values()) {
            addCategory(c, root, nodes, prefix == null ? "" : prefix, allCategories, added);
        }
    }

    private static void addCategory(CtpTemplateCategory c, FormTreeNode root, List<FormTreeNode> nodes, String prefix,
            Map<String, CtpTemplateCategory> all, Set<String> added) {
        if (c == null || c.getName() == null || added.contains(c.getName())) {
            return;
        }
        added.add(c.getName());
        CtpTemplateCategory parent = null;
        if (c.getParentId() != null && all != null) {
            for (CtpTemplateCategory p : all.values()) {
                if (c.getParentId().equals(p.getId()) && p != c) {
                    parent = p;
                    break;
                }
            }
        }
        FormTreeNode node = new FormTreeNode();
        node.setId(c.getName());
        node.setName(prefix + c.getName());
        node.setParentId(parent == null ? root.getId() : parent.getName());
        nodes.add(node);
        if (parent != null) {
            addCategory(parent, root, nodes, prefix, all, added);
        }
    }
}
