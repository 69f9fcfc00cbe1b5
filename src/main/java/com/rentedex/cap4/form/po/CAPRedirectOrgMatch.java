/*
 * Stores one rule that maps an old organization, identified by type plus name, to a replacement
 * person or organization value. It also keeps an owner id, the creator and the create and modify
 * timestamps. The id comes from BasePO through the Long constructor, and both constructors finish
 * by calling the empty initialize() hook.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * Description: 组织重定向匹配配置
 */

public class CAPRedirectOrgMatch extends BasePO{

    private static final long serialVersionUID = -4386482810868756834L;
    private String _oldOrgType; // 原组织类型

    private String _oldOrgName; // 原组织名称
    /**
     * A plain String with no format check here; the same field may hold either a person or an
     * organization value.
     */
    private String _newOrgValue; // 新的人员/组织值
    private Long _ownerId;
    private Long _createId; // 创建者
    private Date _createTime; // 创建时间
    private Date _modifyTime; // 修改时间

    public CAPRedirectOrgMatch()
    {
        initialize();
    }

    /**
     * Sets the id before initialize() so that an override can read it.
     */
    public CAPRedirectOrgMatch(Long _id)
    {
        setId(_id);
        initialize();
    }

    /**
     * Empty extension point. A subclass override runs before that subclass's own field
     * initializers.
     */
    protected void initialize()
    {
    }

    public String getOldOrgType()
    {
        return _oldOrgType;
    }

    public void setOldOrgType(String _oldOrgType)
    {
        this._oldOrgType = _oldOrgType;
    }

    public String getOldOrgName()
    {
        return _oldOrgName;
    }

    public void setOldOrgName(String _oldOrgName)
    {
        this._oldOrgName = _oldOrgName;
    }

    public String getNewOrgValue()
    {
        return _newOrgValue;
    }

    public void setNewOrgValue(String _newOrgValue)
    {
        this._newOrgValue = _newOrgValue;
    }

    public Long getOwnerId()
    {
        return _ownerId;
    }

    public void setOwnerId(Long _ownerId)
    {
        this._ownerId = _ownerId;
    }

    public Long getCreateId()
    {
        return _createId;
    }

    public void setCreateId(Long _createId)
    {
        this._createId = _createId;
    }

    public Date getCreateTime()
    {
        return _createTime;
    }

    public void setCreateTime(Date _createTime)
    {
        this._createTime = _createTime;
    }

    public Date getModifyTime()
    {
        return _modifyTime;
    }

    public void setModifyTime(Date _modifyTime)
    {
        this._modifyTime = _modifyTime;
    }

}
