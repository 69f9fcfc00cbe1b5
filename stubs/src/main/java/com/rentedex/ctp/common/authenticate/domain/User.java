/* Stand-in for the platform's signed-in user: only the members this module calls. A plain holder; the host fills it
 * from its settings and the organisation data. */
package com.rentedex.ctp.common.authenticate.domain;

import java.io.Serializable;
import java.util.Locale;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String loginName;
    private Long accountId;
    private Long loginAccount;
    private String loginAccountName;
    private String loginAccountShortName;
    private Long departmentId;
    private Long levelId;
    private Long postId;
    private Locale locale;
    private String remoteAddr;
    private String userAgentFrom;
    private int loginSign = 1;
    private boolean administrator;
    private boolean admin;
    private boolean groupAdmin;
    private boolean systemAdmin;
    private boolean v5Member = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(Long loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getLoginAccountName() {
        return loginAccountName;
    }

    public void setLoginAccountName(String loginAccountName) {
        this.loginAccountName = loginAccountName;
    }

    public String getLoginAccountShortName() {
        return loginAccountShortName;
    }

    public void setLoginAccountShortName(String loginAccountShortName) {
        this.loginAccountShortName = loginAccountShortName;
    }

    public Long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Long departmentId) {
        this.departmentId = departmentId;
    }

    public Long getLevelId() {
        return levelId;
    }

    public void setLevelId(Long levelId) {
        this.levelId = levelId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getUserAgentFrom() {
        return userAgentFrom;
    }

    public void setUserAgentFrom(String userAgentFrom) {
        this.userAgentFrom = userAgentFrom;
    }

    public int getLoginSign() {
        return loginSign;
    }

    public void setLoginSign(int loginSign) {
        this.loginSign = loginSign;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        this.administrator = administrator;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isGroupAdmin() {
        return groupAdmin;
    }

    public void setGroupAdmin(boolean groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    public boolean isSystemAdmin() {
        return systemAdmin;
    }

    public void setSystemAdmin(boolean systemAdmin) {
        this.systemAdmin = systemAdmin;
    }

    /** True for a member of the organisation itself (not an outside, joined member). */
    public boolean isV5Member() {
        return v5Member;
    }

    public void setV5Member(boolean v5Member) {
        this.v5Member = v5Member;
    }

    @Override
    public String toString() {
        return "User[" + id + ", " + loginName + "]";
    }
}
