/*
 * Lists the current user's enabled CAP3 forms as a flat, depth-first-ordered tree of service
 * summaries grouped under template categories. loadSources filters cached forms by owner, name and
 * installed plugin, wraps them as tree nodes under their category, passes them through
 * TreeNodeUtil, then groups nodes by parent and walks them with sortFormNodes so each parent
 * precedes its children. formCacheManager and templateManager must be injected first.
 */
package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicIncisionSource;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.form.util.TreeNodeUtil;
import com.rentedex.ctp.form.vo.FormTreeNode;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.datamagic.engine.out.service.entry.ServiceQueryCondition;
import com.rentedex.datamagic.engine.out.service.entry.ServiceSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LoadCap3FormManagerImpl implements IincisionSourceManager {

    private FormCacheManager formCacheManager;

    private TemplateManager templateManager;

    private OrgManager orgManager;

    @Override
    public MagicIncisionSource getSourceInfo() {
        MagicIncisionSource source = new MagicIncisionSource();
        source.setDisplayName("业务生成器/表单应用");
        source.setSourceType(MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType());
        source.setSort(2);
        // Enabled when at least one of the two plugins is installed; loadSources repeats this
        // check and returns an empty list when neither is present.
        boolean formBiz = AppContext.hasPlugin("formBiz");
        boolean form = AppContext.hasPlugin("form");
        source.setEnabled(formBiz || form);
        return source;
    }

    @Override
    public List<ServiceSummary> loadSources(int type, ServiceQueryCondition condtion) throws BusinessException {
        List<FormBean> formList = formCacheManager.getFormList();
        List<FormBean> managerInfos = new LinkedList<FormBean>();

        boolean formBiz = AppContext.hasPlugin("formBiz");
        boolean form = AppContext.hasPlugin("form");
        if (!formBiz && !form) {
            return Collections.emptyList();
        }
        // A blank condition disables name filtering; otherwise a form is kept only if its name
        // contains the text, case-sensitively.
        String name = condtion.getCondition();
        for (FormBean fbean : formList) {

            if (!formCacheManager.isEnabled(fbean)) {
                continue;
            }

            if (fbean.getOwnerId() != AppContext.currentUserId()) {
                continue;
            }

            if(Strings.isNotBlank(name) && !fbean.getFormName().contains(name)){
                continue;
            }

            int formType = fbean.getFormType();

            // Process forms need the form plugin and manageInfo forms need formBiz; any other form
            // type is dropped. Example: with only formBiz installed, a processesForm owned by the
            // user is skipped.
            if (formType == Enums.FormType.processesForm.getKey() && form) {
                managerInfos.add(fbean);
            } else if (formType == Enums.FormType.manageInfo.getKey() && formBiz) {
                managerInfos.add(fbean);
            }

        }

        List<FormTreeNode> nodes = new ArrayList<FormTreeNode>();
        FormTreeNode rootNode = new FormTreeNode();
        // sortFormNodes starts from this id, so only nodes whose parent chain reaches it end up in
        // the result.
        rootNode.setId(Enums.FormType.manageInfo.getKey() + "");
        rootNode.setName("表单模版");
        nodes.add(rootNode);

        // Keyed by category name, so two categories with the same name collapse into the last one
        // seen.
        Map<String, CtpTemplateCategory> catgMap = new HashMap<String, CtpTemplateCategory>();

        for (FormBean fbean : managerInfos) {

            CtpTemplateCategory currentTemplate = templateManager.getCtpTemplateCategory(fbean.getCategoryId());
            if (currentTemplate == null) {
                continue;
            }
            catgMap.put(currentTemplate.getName(), currentTemplate);

            FormTreeNode node = new FormTreeNode();
            node.setName(fbean.getFormName());
            // A form node's id is its category id and its parent id is the category name; the form
            // id goes in formId, which later marks the node as a leaf.
            node.setId(currentTemplate.getId().toString());
            node.setParentId(currentTemplate.getName());
            node.setFormId(String.valueOf(fbean.getId()));
            nodes.add(node);
        }

        TreeNodeUtil.getTreeNode4Catg(catgMap, rootNode, nodes, "", catgMap);

        Map<String, List<FormTreeNode>> nodeMapper = new HashMap<String, List<FormTreeNode>>();
        // Groups every node under its parent id; the root is skipped by id, so any other node
        // sharing that id is skipped too.
        for (FormTreeNode node : nodes) {
            if (node.getId().equals(rootNode.getId())) {
                continue;
            }
            List<FormTreeNode> childen = nodeMapper.get(node.getParentId());
            if (childen == null) {
                childen = new LinkedList<FormTreeNode>();
                nodeMapper.put(node.getParentId(), childen);
            }
            childen.add(node);
        }
        // nodes is refilled in depth-first order; nodes left in nodeMapper were unreachable from
        // the root and are dropped.
        nodes.clear();
        sortFormNodes(nodes, rootNode, nodeMapper);

        List<ServiceSummary> result = new LinkedList<ServiceSummary>();
        ServiceSummary summary = new ServiceSummary();

        // With no reachable nodes the result is empty, not a lone root summary.
        if (!nodes.isEmpty()) {
            summary.setName(rootNode.getName());
            summary.setParentId(rootNode.getParentId());
            summary.setCategoryId(rootNode.getId());
            summary.setId(rootNode.getId());
            summary.setIconSkin("treeCustomMenu");
            summary.setCategory(rootNode.getFormId() == null);
            result.add(summary);

            for (FormTreeNode ftn : nodes) {
                summary = new ServiceSummary();
                summary.setName(ftn.getName());
                summary.setParentId(ftn.getParentId());
                // A node without formId is a category and keeps its node id; a form node is
                // emitted with its form id and a formType attribute read back from the cache.
                summary.setCategory(ftn.getFormId() == null);
                if (summary.isCategory()) {
                    summary.setId(ftn.getId());
                } else {
                    summary.setId(ftn.getFormId());
                    summary.getOtherAttr().put("formType", formCacheManager.getForm(Long.valueOf(ftn.getFormId())).getFormType());
                }
                result.add(summary);
            }
        }

        return result;
    }

    /**
     * Pre-order walk: appends each child of root, then that child's subtree. Removing each child
     * list from the map when visited means a parent id is expanded at most once, which also stops
     * a cycle from recursing forever. Example: map {R:[A,B], A:[C]} from root R yields A, C, B.
     */
    public void sortFormNodes(List<FormTreeNode> sortedNodes, FormTreeNode root, Map<String, List<FormTreeNode>> nodes) {
        List<FormTreeNode> childen = nodes.remove(root.getId());
        if (childen == null || childen.isEmpty()) {
            return;
        }
        for (FormTreeNode child : childen) {
            sortedNodes.add(child);
            sortFormNodes(sortedNodes, child, nodes);
        }
    }

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }
}
