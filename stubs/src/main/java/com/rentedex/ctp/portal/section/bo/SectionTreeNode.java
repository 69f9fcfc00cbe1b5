/* Stand-in for the platform's portal SectionTreeNode: only the members this module calls. */
package com.rentedex.ctp.portal.section.bo;

public class SectionTreeNode {

    private String id;
    private String sectionName;
    private String parentId;
    private String sectionBeanId;
    private String singleBoardId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getSectionBeanId() {
        return sectionBeanId;
    }

    public void setSectionBeanId(String sectionBeanId) {
        this.sectionBeanId = sectionBeanId;
    }

    public String getSingleBoardId() {
        return singleBoardId;
    }

    public void setSingleBoardId(String singleBoardId) {
        this.singleBoardId = singleBoardId;
    }
}
