/* Stand-in for the platform's portal PortalCustomizeMenuParam: only the members this module calls. */
package com.rentedex.ctp.portal.space.bo;

import java.util.Map;
import java.util.Set;

public class PortalCustomizeMenuParam {

    private Long categoryId;
    private Set<String> subCategorySet;
    private String portletIdSet;
    private Map<String,Set<String>> subCateGory2PortletIdsMap;
    private Integer spaceType;

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Set<String> getSubCategorySet() {
        return subCategorySet;
    }

    public void setSubCategorySet(Set<String> subCategorySet) {
        this.subCategorySet = subCategorySet;
    }

    public String getPortletIdSet() {
        return portletIdSet;
    }

    public void setPortletIdSet(String portletIdSet) {
        this.portletIdSet = portletIdSet;
    }

    public Map<String,Set<String>> getSubCateGory2PortletIdsMap() {
        return subCateGory2PortletIdsMap;
    }

    public void setSubCateGory2PortletIdsMap(Map<String,Set<String>> subCateGory2PortletIdsMap) {
        this.subCateGory2PortletIdsMap = subCateGory2PortletIdsMap;
    }

    public Integer getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(Integer spaceType) {
        this.spaceType = spaceType;
    }
}
