/* Stand-in for the full-text index application's IndexInfo: only the members this module calls. */
package com.rentedex.apps.index.bo;

public class IndexInfo {

    private Long entityID;
    private String title;
    private AuthorizationInfo authorizationInfo;
    private com.rentedex.ctp.common.constants.ApplicationCategoryEnum appType;
    private String content;
    private java.util.Date createDate;

    public Long getEntityID() {
        return entityID;
    }

    public void setEntityID(Long entityID) {
        this.entityID = entityID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AuthorizationInfo getAuthorizationInfo() {
        return authorizationInfo;
    }

    public void setAuthorizationInfo(AuthorizationInfo authorizationInfo) {
        this.authorizationInfo = authorizationInfo;
    }

    public com.rentedex.ctp.common.constants.ApplicationCategoryEnum getAppType() {
        return appType;
    }

    public void setAppType(com.rentedex.ctp.common.constants.ApplicationCategoryEnum appType) {
        this.appType = appType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public java.util.Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }
}
