/*
 * Records one change to a configuration resource: the business it belongs to, the resource id and
 * name, an integer operation type, and the operator with time and organization name. It also keeps
 * the creator and creation time, a free-text note and the client IP. It follows CapRunningLog's
 * layout, with a resource in place of a form and record. The all-fields constructor assigns no id
 * and skips initialize(); the Long constructor sets the id and then calls initialize().
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * 配置操作日志
 * 
 */
public class CapSettingLog extends BasePO
{
    /**
     * Shares its value with CapRunningLog. That has no effect, since serialization checks the
     * value only against the same class.
     */
    private static final long serialVersionUID = -4386482810868756835L;

    private Long _bizId;           // 业务id
    private String _bizName;       // 业务名称
    private Long _resourceId;      // 资源id
    private String _resourceName;  // 资源名称
    /**
     * An Integer code; no values are defined or checked in this class.
     */
    private Integer _operateType;  // 操作类型
    private Long _operator;        // 操作人
    private Date _operateDate;     // 操作时间
    private String _operatorOrgName; // 操作人组织名称
    private Long _creator;         // 创建人
    private Date _createDate;      // 创建时间
    /**
     * The note and the IP address that follows are stored as given, with no length or format
     * checks here.
     */
    private String _description;   // 操作备注
    private String _ipAddress;     // 客户端ip

    public CapSettingLog()
    {
        initialize();
    }

    /**
     * 构建配置操作日志
     */
    public CapSettingLog(Long _bizId, String _bizName, Long _resourceId, String _resourceName,
            Integer _operateType, Long _operator, Date _operateDate, String _operatorOrgName,
            Long _creator, Date _createDate, String _description, String _ipAddress)
    {
        // Unlike CapRunningLog's all-fields constructor, this one generates no id and does not
        // call initialize(). setId must be called separately whenever an id is required.
        this._bizId = _bizId;
        this._bizName = _bizName;
        this._resourceId = _resourceId;
        this._resourceName = _resourceName;
        this._operateType = _operateType;
        this._operator = _operator;
        this._operateDate = _operateDate;
        this._operatorOrgName = _operatorOrgName;
        this._creator = _creator;
        this._createDate = _createDate;
        this._description = _description;
        this._ipAddress = _ipAddress;
    }

    /**
     * Assigns the caller's id before initialize() so that an override can read it.
     */
    public CapSettingLog(Long _id)
    {
        setId(_id);
        initialize();
    }

    /**
     * Empty hook. The no-argument and id constructors call it; the all-fields constructor does
     * not.
     */
    protected void initialize()
    {
    }

    public Long getBizId()
    {
        return _bizId;
    }

    public void setBizId(Long _bizId)
    {
        this._bizId = _bizId;
    }

    public String getBizName()
    {
        return _bizName;
    }

    public void setBizName(String _bizName)
    {
        this._bizName = _bizName;
    }

    public Long getResourceId()
    {
        return _resourceId;
    }

    public void setResourceId(Long _resourceId)
    {
        this._resourceId = _resourceId;
    }

    public String getResourceName()
    {
        return _resourceName;
    }

    public void setResourceName(String _resourceName)
    {
        this._resourceName = _resourceName;
    }

    public Integer getOperateType()
    {
        return _operateType;
    }

    public void setOperateType(Integer _operateType)
    {
        this._operateType = _operateType;
    }

    public Long getOperator()
    {
        return _operator;
    }

    public void setOperator(Long _operator)
    {
        this._operator = _operator;
    }

    public Date getOperateDate()
    {
        return _operateDate;
    }

    public void setOperateDate(Date _operateDate)
    {
        this._operateDate = _operateDate;
    }

    public String getOperatorOrgName()
    {
        return _operatorOrgName;
    }

    public void setOperatorOrgName(String _operatorOrgName)
    {
        this._operatorOrgName = _operatorOrgName;
    }

    public Long getCreator()
    {
        return _creator;
    }

    public void setCreator(Long _creator)
    {
        this._creator = _creator;
    }

    public Date getCreateDate()
    {
        return _createDate;
    }

    public void setCreateDate(Date _createDate)
    {
        this._createDate = _createDate;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String _description)
    {
        this._description = _description;
    }

    public String getIpAddress()
    {
        return _ipAddress;
    }

    public void setIpAddress(String _ipAddress)
    {
        this._ipAddress = _ipAddress;
    }
    
}
