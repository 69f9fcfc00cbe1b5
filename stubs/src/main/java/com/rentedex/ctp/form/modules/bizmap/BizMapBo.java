/* Stand-in for the platform's older form engine BizMapBo: only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap;

import java.util.List;

public class BizMapBo {

    private Long id;
    private String name;
    private Long authId;
    private String authName;
    private Long attId;
    private Long bizId;
    private Long creatorId;
    private Long modifierId;
    private Long orgId;
    private List<com.rentedex.ctp.form.po.CtpBizMapItem> ctpBizMapItemList;
    private List<com.rentedex.ctp.form.po.FormModuleAuth> formModuleAuthList;
    private Integer layoutType;
    private Integer delFlag;
    private String layout;
    private Integer state;
    private String htmlContent;
    private List<BizMapItemBo> bizMapItem;
    private java.util.Date createTime;
    private java.util.Date modifyTime;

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

    public Long getAuthId() {
        return authId;
    }

    public void setAuthId(Long authId) {
        this.authId = authId;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public Long getAttId() {
        return attId;
    }

    public void setAttId(Long attId) {
        this.attId = attId;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<com.rentedex.ctp.form.po.CtpBizMapItem> getCtpBizMapItemList() {
        return ctpBizMapItemList;
    }

    public void setCtpBizMapItemList(List<com.rentedex.ctp.form.po.CtpBizMapItem> ctpBizMapItemList) {
        this.ctpBizMapItemList = ctpBizMapItemList;
    }

    public List<com.rentedex.ctp.form.po.FormModuleAuth> getFormModuleAuthList() {
        return formModuleAuthList;
    }

    public void setFormModuleAuthList(List<com.rentedex.ctp.form.po.FormModuleAuth> formModuleAuthList) {
        this.formModuleAuthList = formModuleAuthList;
    }

    public Integer getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(Integer layoutType) {
        this.layoutType = layoutType;
    }

    public Integer getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(Integer delFlag) {
        this.delFlag = delFlag;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public List<BizMapItemBo> getBizMapItem() {
        return bizMapItem;
    }

    public void setBizMapItem(List<BizMapItemBo> bizMapItem) {
        this.bizMapItem = bizMapItem;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public java.util.Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(java.util.Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
