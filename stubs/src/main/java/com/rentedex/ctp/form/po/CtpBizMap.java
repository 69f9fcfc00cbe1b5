/* Stand-in for the platform's older form engine CtpBizMap: only the members this module calls. */
package com.rentedex.ctp.form.po;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.DBAgent;

public class CtpBizMap extends BasePO {

    private static final long serialVersionUID = 1L;
    private String description;
    private Long orgAccountId;
    private Long createMember;
    private Date createDate;
    private Date modifyDate;
    private String layout;
    private Integer layoutType;
    private String htmlContent;
    private Long modifierId;

    private boolean secondLevelMenu;
    private Integer state;
    private Long bizId;
    private String name;
    private boolean enable;
    private Long attId;
    private Integer delFlag;

    public boolean isSecondLevelMenu() {
        return secondLevelMenu;
    }

    public void setSecondLevelMenu(boolean secondLevelMenu) {
        this.secondLevelMenu = secondLevelMenu;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getAttId() {
        return attId;
    }

    public void setAttId(Long attId) {
        this.attId = attId;
    }

    public Integer getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(Integer delFlag) {
        this.delFlag = delFlag;
    }

    /** Whether any of the organisation entities is granted the map (its FormModuleAuth rows of module type BIZMAP). */
    public boolean checkRight(List<Long> orgIds) {
        if (getId() == null || orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("moduleId", getId());
        params.put("moduleType", Enums.FormModuleAuthModuleType.BIZMAP.getKey());
        params.put("orgIds", orgIds);
        return DBAgent.count("from FormModuleAuth where moduleId = :moduleId and moduleType = :moduleType and orgId in (:orgIds)",
                params) > 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getCreateMember() {
        return createMember;
    }

    public void setCreateMember(Long createMember) {
        this.createMember = createMember;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public Integer getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(Integer layoutType) {
        this.layoutType = layoutType;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }
}
