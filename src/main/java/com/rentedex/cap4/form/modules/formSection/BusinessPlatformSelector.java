/*
 * Builds a flat tree of selectable sections for business platforms. Each business the current user
 * may access becomes a node with parent id "0". Right after it come the section nodes that every
 * enabled section manager supplies for that business. selectSectionTreeData is the same call with
 * no search word. During a search, businesses with no matching sections are left out.
 * businessManager4 must be injected through its setter before either select method runs.
 */
package com.rentedex.cap4.form.modules.formSection;

import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;
import com.rentedex.ctp.portal.section.manager.BaseAbstractSectionSelector;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessPlatformSelector extends BaseAbstractSectionSelector {

    private BusinessManager businessManager4;

    public List<SectionTreeNode> selectSectionTreeData(String spaceType, String spaceId) throws BusinessException {
        return selectSectionTreeDataSearch(spaceType, spaceId, null);
    }

    public List<SectionTreeNode> selectSectionTreeDataSearch(String spaceType, String spaceId, String searchWord)
            throws BusinessException {
        List<SectionTreeNode> nodes = new ArrayList<SectionTreeNode>();
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("businessType", "0");
        parameterMap.put("businessSource", "businessSelector");
        // Only the "validBusiness" entry of the returned map is read; if it is missing, the method
        // returns an empty list.
        FlipInfo businessList = (FlipInfo) businessManager4.listBusiness(new FlipInfo(1, -1),
                parameterMap).get("validBusiness");
        if (businessList != null) {
            List<Map<String, Object>> listMap = businessList.getData();
            for (Map<String, Object> businessInfo : listMap) {
                Long userId = AppContext.currentUserId();
                String authId = ParamUtil.getString(businessInfo, "authId");
                Long ownerId = ParamUtil.getLong(businessInfo, "ownerId");
                // A business is listed when the user is an administrator, owns it, or passes
                // BusinessUtil.checkRight on its authId. Otherwise the business and its sections
                // are skipped.
                if (AppContext.isAdministrator() || userId.equals(ownerId) || BusinessUtil.checkRight(userId, authId)) {
                    String bizConfigId = ParamUtil.getString(businessInfo, "id");
                    SectionTreeNode node = new SectionTreeNode();
                    node.setId(bizConfigId);
                    node.setSectionName(ParamUtil.getString(businessInfo, "name"));
                    node.setParentId("0");
                    nodes.add(node);
                    // Sub-nodes are appended right after their business node, so the flat list
                    // keeps each business followed by its own sections.
                    List<SectionTreeNode> subNodes = getFormSectionList(bizConfigId, searchWord, spaceType);
                    nodes.addAll(subNodes);
                    // While searching, a business whose managers return no matching sections is
                    // removed again. For example, a search for "abc" with zero hits leaves neither
                    // that business nor any children.
                    if (Strings.isNotBlank(searchWord) && subNodes.size() == 0) {
                        nodes.remove(node);
                    }
                }
            }
        }
        return nodes;
    }

    private List<SectionTreeNode> getFormSectionList(String parentId, String searchKey, String spaceType)
            throws BusinessException {

        List<SectionTreeNode> nodes = new ArrayList<SectionTreeNode>();
        List<BusinessSectionBaseManager> managerList = BusinessPlatformSectionUtil.getManagerBySort(spaceType);
        if (!managerList.isEmpty()) {
            for (BusinessSectionBaseManager manager : managerList) {
                // Nodes are added in the managers' sorted order, and each manager receives the
                // business id as the parent id with null as the third argument.
                nodes.addAll(manager.getTreeNodeList(parentId, searchKey, null));

            }
        }
        return nodes;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }
}
