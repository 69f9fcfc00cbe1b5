/* Stand-in for the platform's comment (an opinion given on a flow, table ctp_comment_all): only the members this module calls. */
package com.rentedex.ctp.common.content.comment;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class Comment extends BasePO {

    private static final long serialVersionUID = 1L;

    private Integer moduleType;

    private Long moduleId;

    private Long affairId;

    private Long pid;

    private Integer clevel;

    private Integer ctype;

    private String content;

    private String title;

    private Boolean hidden;

    private String showToId;

    private String path;

    private Long createId;

    private Date createDate;

    private String extAtt1;

    private String extAtt2;

    private String extAtt3;

    private Boolean praiseToSummary;

    private String relateInfo;

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getAffairId() {
        return affairId;
    }

    public void setAffairId(Long affairId) {
        this.affairId = affairId;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Integer getClevel() {
        return clevel;
    }

    public void setClevel(Integer clevel) {
        this.clevel = clevel;
    }

    public Integer getCtype() {
        return ctype;
    }

    public void setCtype(Integer ctype) {
        this.ctype = ctype;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getShowToId() {
        return showToId;
    }

    public void setShowToId(String showToId) {
        this.showToId = showToId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getExtAtt1() {
        return extAtt1;
    }

    public void setExtAtt1(String extAtt1) {
        this.extAtt1 = extAtt1;
    }

    public String getExtAtt2() {
        return extAtt2;
    }

    public void setExtAtt2(String extAtt2) {
        this.extAtt2 = extAtt2;
    }

    public String getExtAtt3() {
        return extAtt3;
    }

    public void setExtAtt3(String extAtt3) {
        this.extAtt3 = extAtt3;
    }

    public Boolean getPraiseToSummary() {
        return praiseToSummary;
    }

    public void setPraiseToSummary(Boolean praiseToSummary) {
        this.praiseToSummary = praiseToSummary;
    }

    public String getRelateInfo() {
        return relateInfo;
    }

    public void setRelateInfo(String relateInfo) {
        this.relateInfo = relateInfo;
    }

    /** Kinds of comment. */
    public enum CommentType {
        comment(0),
        reply(1),
        draft(2);

        private final int key;

        CommentType(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }
}
