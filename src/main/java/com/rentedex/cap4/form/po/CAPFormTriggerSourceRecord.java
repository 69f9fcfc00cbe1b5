/*
 * Holds one row that ties a trigger and one of its actions to the form data that fired it and to
 * the form data it points to: source form, master-data and sub-data ids on one side, and target
 * form, master-data and sub-data ids on the other. It also keeps the module, the source field
 * name, a view-permission string, the creator and the creation time. The id comes from BasePO; the
 * Long constructor sets it, while the no-argument constructor leaves it to the caller. Both
 * constructors end by calling initialize(), so a subclass has one place to set defaults.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

public class CAPFormTriggerSourceRecord extends BasePO{

    private static final long serialVersionUID = -4386482810868756834L;
    private Long _triggerId; // 触发器id

    private Long _actionId; // 动作id

    private Long _moduleId; // 模块id

    /**
     * Kept as a raw String; nothing here checks or parses its content, so any format belongs to
     * the code that reads it.
     */
    private String _viewAuth; // 浏览权限

    private String _fieldName; // 触发源字段名

    private Long _sourceFormId; // 触发源表单id

    private Long _sourceMasterDataId; // 触发源主数据id

    private Long _sourceSubDataId; // 触发源子数据id

    private Long _targetFormId; // 目标表单id

    private Long _targetMasterDataId; // 目标表单主数据id

    private Long _targetSubDataId; // 目标表单子数据id

    private Long _createId; // 创建人id

    private Date _createTime; // 创建时间
    
    public CAPFormTriggerSourceRecord()
    {
        initialize();
    }

    /**
     * The id is set before initialize() runs, so an overriding initialize() can already read
     * getId().
     */
    public CAPFormTriggerSourceRecord(Long _id)
    {
        setId(_id);
        initialize();
    }

    /**
     * Empty hook that both constructors call last. A subclass override runs before that subclass's
     * own field initializers have executed, so it must not rely on them.
     */
    protected void initialize()
    {
    }

    public Long getTriggerId()
    {
        return _triggerId;
    }

    public void setTriggerId(Long _triggerId)
    {
        this._triggerId = _triggerId;
    }

    public Long getActionId()
    {
        return _actionId;
    }

    public void setActionId(Long _actionId)
    {
        this._actionId = _actionId;
    }

    public Long getModuleId()
    {
        return _moduleId;
    }

    public void setModuleId(Long _moduleId)
    {
        this._moduleId = _moduleId;
    }

    public String getViewAuth()
    {
        return _viewAuth;
    }

    public void setViewAuth(String _viewAuth)
    {
        this._viewAuth = _viewAuth;
    }

    public String getFieldName()
    {
        return _fieldName;
    }

    public void setFieldName(String _fieldName)
    {
        this._fieldName = _fieldName;
    }

    public Long getSourceFormId()
    {
        return _sourceFormId;
    }

    public void setSourceFormId(Long _sourceFormId)
    {
        this._sourceFormId = _sourceFormId;
    }

    public Long getSourceMasterDataId()
    {
        return _sourceMasterDataId;
    }

    public void setSourceMasterDataId(Long _sourceMasterDataId)
    {
        this._sourceMasterDataId = _sourceMasterDataId;
    }

    public Long getSourceSubDataId()
    {
        return _sourceSubDataId;
    }

    public void setSourceSubDataId(Long _sourceSubDataId)
    {
        this._sourceSubDataId = _sourceSubDataId;
    }

    public Long getTargetFormId()
    {
        return _targetFormId;
    }

    public void setTargetFormId(Long _targetFormId)
    {
        this._targetFormId = _targetFormId;
    }

    public Long getTargetMasterDataId()
    {
        return _targetMasterDataId;
    }

    public void setTargetMasterDataId(Long _targetMasterDataId)
    {
        this._targetMasterDataId = _targetMasterDataId;
    }

    public Long getTargetSubDataId()
    {
        return _targetSubDataId;
    }

    public void setTargetSubDataId(Long _targetSubDataId)
    {
        this._targetSubDataId = _targetSubDataId;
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

}
