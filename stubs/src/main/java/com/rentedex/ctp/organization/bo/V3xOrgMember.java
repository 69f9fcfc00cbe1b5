/* Stand-in for the platform's organisation member: only the members this module calls. */
package com.rentedex.ctp.organization.bo;

import java.util.LinkedHashMap;
import java.util.Map;

public class V3xOrgMember extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    private String loginName;
    private Long orgDepartmentId;
    private Long orgPostId;
    private Long orgLevelId;
    private String emailAddress;
    private String telNumber;
    /** The member this one reports to. */
    private Long reporter;
    private String avatar;
    /** Further member facts by attribute code (see OrgRelationDataManager). */
    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    @Override
    public String getEntityType() {
        return "Member";
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public Long getOrgDepartmentId() {
        return orgDepartmentId;
    }

    public void setOrgDepartmentId(Long orgDepartmentId) {
        this.orgDepartmentId = orgDepartmentId;
    }

    public Long getOrgPostId() {
        return orgPostId;
    }

    public void setOrgPostId(Long orgPostId) {
        this.orgPostId = orgPostId;
    }

    public Long getOrgLevelId() {
        return orgLevelId;
    }

    public void setOrgLevelId(Long orgLevelId) {
        this.orgLevelId = orgLevelId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

    public Long getReporter() {
        return reporter;
    }

    public void setReporter(Long reporter) {
        this.reporter = reporter;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes == null ? new LinkedHashMap<String, Object>() : attributes;
    }
}
