/* Stand-in for the platform's body content bean (a body being edited, with the attributes its save collects): only the
 * members this module calls. */
package com.rentedex.ctp.common.content.mainbody;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.po.content.CtpContentAll;

public class CtpContentAllBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Integer moduleType;

    private Long moduleId;

    private Long moduleTemplateId;

    private Integer contentType;

    private String content;

    private Long contentDataId;

    private Long contentTemplateId;

    private String title;

    private Integer sort;

    private Long createId;

    private Date createDate;

    private Long modifyId;

    private Date modifyDate;

    private final Map<String, Object> extraMap = new HashMap<String, Object>();

    public CtpContentAllBean() {
    }

    /** A bean holding the content's fields. */
    public CtpContentAllBean(CtpContentAll po) {
        if (po != null) {
            id = po.getId();
            moduleType = po.getModuleType();
            moduleId = po.getModuleId();
            moduleTemplateId = po.getModuleTemplateId();
            contentType = po.getContentType();
            content = po.getContent();
            contentDataId = po.getContentDataId();
            contentTemplateId = po.getContentTemplateId();
            title = po.getTitle();
            sort = po.getSort();
            createId = po.getCreateId();
            createDate = po.getCreateDate();
            modifyId = po.getModifyId();
            modifyDate = po.getModifyDate();
        }
    }

    /** The content as a persistent object. */
    public CtpContentAll toContentAll() {
        CtpContentAll po = new CtpContentAll();
        po.setId(id);
        po.setModuleType(moduleType);
        po.setModuleId(moduleId);
        po.setModuleTemplateId(moduleTemplateId);
        po.setContentType(contentType);
        po.setContent(content);
        po.setContentDataId(contentDataId);
        po.setContentTemplateId(contentTemplateId);
        po.setTitle(title);
        po.setSort(sort);
        po.setCreateId(createId);
        po.setCreateDate(createDate);
        po.setModifyId(modifyId);
        po.setModifyDate(modifyDate);
        return po;
    }

    /** Attributes carried with the content (settings for its save, results such as "sn"). */
    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public Object getAttr(String key) {
        return extraMap.get(key);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Long getModuleTemplateId() {
        return moduleTemplateId;
    }

    public void setModuleTemplateId(Long moduleTemplateId) {
        this.moduleTemplateId = moduleTemplateId;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getContentDataId() {
        return contentDataId;
    }

    public void setContentDataId(Long contentDataId) {
        this.contentDataId = contentDataId;
    }

    public Long getContentTemplateId() {
        return contentTemplateId;
    }

    public void setContentTemplateId(Long contentTemplateId) {
        this.contentTemplateId = contentTemplateId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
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

    public Long getModifyId() {
        return modifyId;
    }

    public void setModifyId(Long modifyId) {
        this.modifyId = modifyId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
