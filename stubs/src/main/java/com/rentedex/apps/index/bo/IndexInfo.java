/* Stand-in for the other application's IndexInfo: only the members this module calls. */
package com.rentedex.apps.index.bo;

public class IndexInfo {
    private Long entityID;
    private String title;
    private com.rentedex.apps.index.bo.AuthorizationInfo authorizationInfo;
    private com.rentedex.ctp.common.constants.ApplicationCategoryEnum appType;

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

    public com.rentedex.apps.index.bo.AuthorizationInfo getAuthorizationInfo() {
        return authorizationInfo;
    }

    public void setAuthorizationInfo(com.rentedex.apps.index.bo.AuthorizationInfo authorizationInfo) {
        this.authorizationInfo = authorizationInfo;
    }

    public com.rentedex.ctp.common.constants.ApplicationCategoryEnum getAppType() {
        return appType;
    }

    public void setAppType(com.rentedex.ctp.common.constants.ApplicationCategoryEnum appType) {
        this.appType = appType;
    }
}
