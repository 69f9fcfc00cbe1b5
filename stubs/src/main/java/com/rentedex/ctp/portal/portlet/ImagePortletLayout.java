/* Stand-in for the platform's portal ImagePortletLayout: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

import java.util.List;

public class ImagePortletLayout {

    private String displayName;
    private String portletName;
    private String id;
    private String category;
    private String subCategory;
    private String portletId;
    private String pluginId;
    private Integer order;
    private List<ImageLayout> imageLayouts;
    private String portletUrl;
    private String portletUrlType;
    private String mobileUrl;
    private String resourceCode;
    private Integer size;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPortletName() {
        return portletName;
    }

    public void setPortletName(String portletName) {
        this.portletName = portletName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getPortletId() {
        return portletId;
    }

    public void setPortletId(String portletId) {
        this.portletId = portletId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<ImageLayout> getImageLayouts() {
        return imageLayouts;
    }

    public void setImageLayouts(List<ImageLayout> imageLayouts) {
        this.imageLayouts = imageLayouts;
    }

    public String getPortletUrl() {
        return portletUrl;
    }

    public void setPortletUrl(String portletUrl) {
        this.portletUrl = portletUrl;
    }

    public String getPortletUrlType() {
        return portletUrlType;
    }

    public void setPortletUrlType(String portletUrlType) {
        this.portletUrlType = portletUrlType;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getResourceCode() {
        return resourceCode;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
