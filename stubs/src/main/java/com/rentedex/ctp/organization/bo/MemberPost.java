/* Stand-in for the platform's member post (main or concurrent): only the members this module calls. */
package com.rentedex.ctp.organization.bo;

import java.io.Serializable;

/** A post a member holds in a department. */
public class MemberPost implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long memberId;
    private Long orgAccountId;
    private Long depId;
    private Long postId;

    public MemberPost() {
    }

    public MemberPost(Long memberId, Long orgAccountId, Long depId, Long postId) {
        this.memberId = memberId;
        this.orgAccountId = orgAccountId;
        this.depId = depId;
        this.postId = postId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getDepId() {
        return depId;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }
}
