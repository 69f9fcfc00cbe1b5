package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * An app logo picture (cap_logo): the uploaded file and its place in the logo list.
 */
public class CAPLogo extends BasePO {

    private static final long serialVersionUID = 399403647399128021L;

    /**
     * A Long, not URL text: the uploaded file is referred to by number.
     */
    private Long fileUrl;
    private Integer sort;
    private Date createDate;

    public Long getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(Long fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
