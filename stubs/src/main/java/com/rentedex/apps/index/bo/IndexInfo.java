/* Stand-in for the other application's IndexInfo: only the members this module calls. */
package com.rentedex.apps.index.bo;

public class IndexInfo {
    private Long entityID;
    private String title;
    private com.rentedex.apps.index.bo.AuthorizationInfo authorizationInfo;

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

}
