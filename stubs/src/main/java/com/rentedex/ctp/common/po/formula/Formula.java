/* Stand-in for the platform's constant formula (a named value formulas refer to, table ctp_formula_constant): only the members this module calls. */
package com.rentedex.ctp.common.po.formula;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class Formula extends BasePO {

    private static final long serialVersionUID = 1L;

    private String name;

    private String expression;

    private String description;

    private Integer type;

    private Long orgAccountId;

    private Date createDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
