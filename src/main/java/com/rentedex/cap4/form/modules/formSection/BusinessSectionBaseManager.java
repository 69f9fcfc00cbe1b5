package com.rentedex.cap4.form.modules.formSection;

import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;

import java.util.List;

/**
 * A provider of portal sections of the business platform (unflow queries, reports …).
 * BusinessPlatformSectionUtil collects every Spring bean of this type that is enabled and orders
 * them by sort number.
 */
public interface BusinessSectionBaseManager extends FormCollectionSortInterface {

    /**
     * 是否启用
     */
    boolean isEnableUsed();

    /**
     * 栏目选择树的节点
     * @param parentId 父节点（业务）id
     * @param searchKey 搜索关键字，可为空
     * @param accountId 单位id，可为空
     */
    List<SectionTreeNode> getTreeNodeList(String parentId, String searchKey, Long accountId) throws BusinessException;

    /**
     * 排序号：未指定排序号的栏目排在最前（1）
     */
    @Override
    default Integer getSort() {
        // All providers that keep this default share the number 1. A provider with a larger number
        // is placed after them.
        return 1;
    }
}
