/*
 * Records one operation on a form data row: the unit, form and record it touched, an integer
 * operation type, who did it and when, and the operator's organization name. It also keeps a
 * free-text note and the client IP. The three constructors give three id policies: no id, an id
 * supplied by the caller, or a freshly generated one. Only the first two call initialize(); the
 * all-fields constructor skips it.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.util.UUIDLong;

import java.util.Date;

/**
 * 表单数据操作日志  CapRunningLog entity.
 * 
 */
public class CapRunningLog extends BasePO
{
	private static final long serialVersionUID = -4386482810868756835L;

	private Long _bizId;           //单位id
     private String _bizName;       //单位名称
     private Long _formId;          //表单id
     private String _formName;      //表单名称
     private Long _recordId;        //数据id
     /**
      * An Integer code; no values are defined or checked in this class.
      */
     private Integer _operateType;   //操作类型
     private Long _operator;        //操作人
     private Date _operateDate;     //操作时间
     private String _operatorOrgName; //操作人组织名称
     private Long _creator;         //创建人
     /**
      * Independent of _operateDate. Neither date is filled in automatically, not even by the
      * all-fields constructor, which stores whatever it is given.
      */
     private Date _createDate;      //创建时间
     private String _description; // 操作备注
     private String _ipAddress; // 客户端ip

    public CapRunningLog()
    {
        initialize();
    }

  /**
   * Uses the caller's id, in contrast to the all-fields constructor, which generates its own.
   */
  public CapRunningLog(Long _id)
    {
        setId(_id);
        initialize();
    }
    
  /**
   * Builds a complete entry in one call and assigns a new id from UUIDLong.longUUID(), so an
   * instance built this way needs no setId. It does not call initialize(), so any override of that
   * hook is skipped on this path. Arguments are stored as given, with no null checks; a null
   * _formId or _recordId is kept as null.
   */
  public CapRunningLog(Long _bizId, String _bizName, Long _formId, String _formName, Long _recordId,
            Integer _operateType, Long _operator, Date _operateDate, String _operatorOrgName,
            Long _creator, Date _createDate,String _description, String _ipAddress)
    {
        this.id = UUIDLong.longUUID();
        this._bizId = _bizId;
        this._bizName = _bizName;
        this._formId = _formId;
        this._formName = _formName;
        this._recordId = _recordId;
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
     * Empty hook that the no-argument and id constructors run last; the all-fields constructor
     * never calls it.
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

    public Long getFormId()
    {
        return _formId;
    }

    public void setFormId(Long _formId)
    {
        this._formId = _formId;
    }

    public String getFormName()
    {
        return _formName;
    }

    public void setFormName(String _formName)
    {
        this._formName = _formName;
    }

    public Long getRecordId()
    {
        return _recordId;
    }

    public void setRecordId(Long _recordId)
    {
        this._recordId = _recordId;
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
