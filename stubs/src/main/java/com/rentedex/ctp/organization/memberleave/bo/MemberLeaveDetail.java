/* Stand-in for the platform's member-leave item: only the members this module calls. */
package com.rentedex.ctp.organization.memberleave.bo;

import java.io.Serializable;

/** One thing a leaving member holds that must be handed over (a form, an application ...). */
public class MemberLeaveDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /** The simple class name of the item source that lists and hands over this item. */
    private String dealInterfaceClassName;
    private String type;
    private String title;
    private String content;
    private Long accountId;
    private String accountName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDealInterfaceClassName() {
        return dealInterfaceClassName;
    }

    public void setDealInterfaceClassName(String dealInterfaceClassName) {
        this.dealInterfaceClassName = dealInterfaceClassName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
