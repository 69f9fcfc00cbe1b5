/*
 * Gathers every BusinessSectionBaseManager bean from the application context, keeps only those
 * whose isEnableUsed returns true, and returns them in the order of the shared
 * FormCollectionAscSortComparator instance. Each call builds a new list, which is empty when no
 * enabled beans exist.
 */
package com.rentedex.cap4.form.modules.formSection;

import com.rentedex.cap4.form.modules.component.FormCollectionAscSortComparator;
import com.rentedex.ctp.common.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BusinessPlatformSectionUtil {
    /**
     * 获得已启用的栏目集合-按照排序号顺序.
     * 
     * @return List - BusinessSectionBaseManager
     */
    public static List<BusinessSectionBaseManager> getManagerBySort(String spaceType) {
        List<BusinessSectionBaseManager> result = new ArrayList<BusinessSectionBaseManager>();
        Map<String, BusinessSectionBaseManager> managerMap = AppContext.getBeansOfType(BusinessSectionBaseManager.class);
        if (!managerMap.isEmpty()) {
            for (Map.Entry<String, BusinessSectionBaseManager> entry : managerMap.entrySet()) {
                BusinessSectionBaseManager manager = entry.getValue();
                if (manager.isEnableUsed()) {
                    result.add(entry.getValue());
                }
            }
        }
        // Sorting after the filter gives callers a fixed order no matter how the bean map iterates
        // its entries.
        Collections.sort(result, FormCollectionAscSortComparator.getInstance());
        return result;
    }
}
